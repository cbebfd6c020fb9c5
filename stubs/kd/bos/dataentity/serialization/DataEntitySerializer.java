// Stand-in for the host platform: writes a data object (entity, result) as JSON text.
package kd.bos.dataentity.serialization;

public final class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(value);
    }
}

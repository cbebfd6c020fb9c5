// Stand-in for the host platform: DynamicObjects to text and back (Java serialization in Base64).
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject[] objects, IDataEntityType type) {
        return SerializationUtils.serializeToBase64(objects);
    }

    public static Object[] deserialize(String text, IDataEntityType type) {
        return (Object[]) SerializationUtils.deSerializeFromBase64(text);
    }
}

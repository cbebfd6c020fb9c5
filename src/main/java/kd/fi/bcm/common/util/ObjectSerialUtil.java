package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;

/**
 * Turns objects into strings that fit page caches and show parameters, and back:
 * Java serialization (gzipped, Base64) for whole object graphs, JSON for plain data.
 */
public class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** The object serialized, gzipped and Base64-encoded; null gives null. */
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(gzip(serialize(obj)));
    }

    /**
     * Reverses {@link #toByteSerialized(Object)}; null or empty gives null. An object serialized to Base64 without gzip
     * (SerializationUtils.serializeToBase64, as the extended area setting caches its area) is read as well. Text from
     * outside (an uploaded file, a typed text) names the classes it may hold, as patterns of
     * ObjectInputFilter.Config.createFilter (e.g. "java.util.*;kd.fi.bcm.business.invest.model.InvTemplate"); a class
     * they don't allow is refused (an IllegalStateException).
     */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String serialized, String... allowedClasses) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(serialized);
        boolean gzipped = bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b;
        return (T) deserialize(gzipped ? gunzip(bytes) : bytes, allowedClasses);
    }

    /** Same as {@link #deSerializedBytes(String, String...)}; used where the adjustment forms read their cached spread. */
    public static Object deSerializedBytesAdjust(String serialized) {
        return ObjectSerialUtil.<Object>deSerializedBytes(serialized);
    }

    /** A copy of the whole object graph, made through serialization. */
    public static Object deepCopy(Object obj) {
        if (obj == null) {
            return null;
        }
        return deserialize(serialize(obj));
    }

    /** A data entity (DynamicObject) serialized to a string. */
    public static String toSerializedToDynaObj(Object dynamicObject) {
        return toByteSerialized(dynamicObject);
    }

    /** Reads a data entity written by {@link #toSerializedToDynaObj(Object)}; the entity number names its type. */
    public static Object deSerializedToDynaObj(String entityNumber, String serialized) {
        return ObjectSerialUtil.<Object>deSerializedBytes(serialized);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static String toJson(Object obj, com.alibaba.fastjson.serializer.SerializerFeature... features) {
        return JSON.toJSONString(obj, features);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /** Text gzipped and Base64-encoded. */
    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(gzip(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses {@link #compress4GZip(String)}. */
    public static String uncompress4GZip(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        return new String(gunzip(Base64.getDecoder().decode(compressed)), StandardCharsets.UTF_8);
    }

    /** Reverses {@link #compress4GZip(String)} (a stored sheet carries a "base64" prefix); text that is not compressed comes back as it is. */
    public static String uncompress(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        try {
            return uncompress4GZip(compressed.startsWith("base64") ? compressed.substring("base64".length()) : compressed);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return compressed;
        }
    }

    private static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("serialize failed: " + obj.getClass().getName(), e);
        }
        return bos.toByteArray();
    }

    private static Object deserialize(byte[] bytes, String... allowedClasses) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            if (allowedClasses.length > 0) {
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(String.join(";", allowedClasses) + ";!*"));
            }
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deserialize failed", e);
        }
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    private static byte[] gunzip(byte[] data) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = gz.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

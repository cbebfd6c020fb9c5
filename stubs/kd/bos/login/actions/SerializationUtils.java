// Stand-in for the host platform: JSON and Base64 object (de)serialisation.
package kd.bos.login.actions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value, 0));
    }

    /** A data entity as the platform writes it: its properties by name, a reference or an entry's rows the same way. */
    private static Object plain(Object value, int depth) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject dy = (kd.bos.dataentity.entity.DynamicObject) value;
            java.util.Map<String, Object> properties = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : dy.getDynamicObjectType().getProperties()) {
                Object v = dy.get(property.getName());
                properties.put(property.getName(), depth < 3 ? plain(v, depth + 1) : v instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v);
            }
            return properties;
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject[] || value instanceof java.util.Collection) {
            java.util.List<Object> rows = new java.util.ArrayList<>();
            for (Object row : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                rows.add(plain(row, depth));
            }
            return rows;
        }
        return value;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** Reads a Java-serialised object from its Base64 text. */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot read the serialised object: " + e.getMessage(), e);
        }
    }
}

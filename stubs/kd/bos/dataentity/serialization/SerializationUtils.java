// Stand-in for the host platform: JSON (Jackson) and Base64 Java serialization of values.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        SimpleModule m = new SimpleModule();
        m.addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
            @Override
            public void serialize(DynamicObject value, JsonGenerator gen, SerializerProvider p) throws IOException {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : value.getValueMap().entrySet()) {
                    map.put(e.getKey(), e.getValue());
                }
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : value.getDynamicObjectType().getProperties()) {
                    if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty && !map.containsKey(property.getName())) {
                        map.put(property.getName(), java.util.Collections.emptyList()); // an entry of no rows: []
                    }
                }
                gen.writeObject(map);
            }
        });
        m.addSerializer(DynamicObjectCollection.class, new JsonSerializer<DynamicObjectCollection>() {
            @Override
            public void serialize(DynamicObjectCollection value, JsonGenerator gen, SerializerProvider p) throws IOException {
                gen.writeStartArray();
                for (DynamicObject o : value) {
                    gen.writeObject(o);
                }
                gen.writeEndArray();
            }
        });
        MAPPER.registerModule(m);
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read JSON: " + e.getMessage(), e);
        }
    }

    /** The list of elements of the given class; the list type follows the caller's target type. */
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read JSON: " + e.getMessage(), e);
        }
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize: " + e.getMessage(), e);
        }
    }
}

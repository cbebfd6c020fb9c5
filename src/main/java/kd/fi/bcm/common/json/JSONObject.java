package kd.fi.bcm.common.json;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/** Turns JSON text into an object of the given class. */
public class JSONObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, clazz);
    }
}

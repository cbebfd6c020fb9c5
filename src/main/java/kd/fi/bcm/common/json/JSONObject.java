package kd.fi.bcm.common.json;

// AUTO-SKELETON
import java.io.Serializable;

public class JSONObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object parseObject(String p0, Class<kd.fi.bcm.common.Pair> p1) {
        return null;
    }
}

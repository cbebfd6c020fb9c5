package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CartesianUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void descarteObjs(java.util.List<java.util.List<com.alibaba.fastjson.JSONObject>> p0, java.util.List<java.util.List<com.alibaba.fastjson.JSONObject>> p1, int p2, java.util.ArrayList<Object> p3) {
        
    }
}

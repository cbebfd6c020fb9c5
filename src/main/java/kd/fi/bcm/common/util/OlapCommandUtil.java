package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class OlapCommandUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void addSourceMeasure(String p0, kd.bos.olap.dataSources.SaveCommandInfo p1, kd.fi.bcm.common.enums.OlapSourceEnum p2) {
        
    }

    public static boolean checkMeasure(String p0, String p1) {
        return false;
    }
}

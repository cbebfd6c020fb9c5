package kd.fi.bcm.business.olap.dynamic;

public class DynamicOlapHelper {

    public static boolean ifCanbeDynamicChild(String arg0) {
        // Not done: which aggregation signs a dynamic (calculated-on-read) member allows belongs to the cube engine, not in this repo.
        return false;
    }

    public static void setDynamicModel(long arg0, Object arg1, boolean arg2) {
        // Not done: switching a model to dynamic aggregation is cube-engine work, not in this repo (the in-memory cube stand-in has no such mode).
    }
}

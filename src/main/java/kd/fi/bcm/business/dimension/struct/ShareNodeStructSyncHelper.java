package kd.fi.bcm.business.dimension.struct;

public class ShareNodeStructSyncHelper {

    public static void resyncShareNodeStructure(String arg0, long arg1, long arg2) {
        // TODO behaviour
    }

    public static void resyncShareNodeStructureForAllDimensions(long arg0) {
        // TODO behaviour
    }

    public static void syncICNodeStorageType(long arg0, long arg1) {
        // TODO behaviour
    }
}

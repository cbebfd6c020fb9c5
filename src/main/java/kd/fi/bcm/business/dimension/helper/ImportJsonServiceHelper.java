package kd.fi.bcm.business.dimension.helper;

public class ImportJsonServiceHelper {

    public static void addAllRootPermByUser(String arg0) {
        // TODO behaviour
    }

    public static String changeModelPerm(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void createCube(String arg0) {
        // TODO behaviour
    }

    public static String getCubeName(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void importSave(String arg0) {
        // TODO behaviour
    }

    public static String loadTextFileString(String arg0) {
        // TODO behaviour
        return null;
    }
}

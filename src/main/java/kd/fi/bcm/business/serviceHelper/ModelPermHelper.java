package kd.fi.bcm.business.serviceHelper;

public class ModelPermHelper {

    public static boolean hasModelPerm(long arg0) {
        // TODO behaviour
        return false;
    }
}

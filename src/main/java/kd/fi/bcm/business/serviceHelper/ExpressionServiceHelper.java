package kd.fi.bcm.business.serviceHelper;

public class ExpressionServiceHelper {

    public static boolean checkFactorComplete(int arg0, String arg1) {
        // TODO behaviour
        return false;
    }
}

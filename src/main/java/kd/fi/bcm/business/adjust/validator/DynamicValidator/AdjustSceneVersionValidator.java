package kd.fi.bcm.business.adjust.validator.DynamicValidator;

public class AdjustSceneVersionValidator {

    public AdjustSceneVersionValidator() {
    }

    public static String packErrorMsg(Object arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }
}

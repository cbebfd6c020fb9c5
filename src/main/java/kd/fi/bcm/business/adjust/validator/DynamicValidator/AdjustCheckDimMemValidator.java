package kd.fi.bcm.business.adjust.validator.DynamicValidator;

public class AdjustCheckDimMemValidator {

    public static String acctDirectTextmessage() {
        // TODO behaviour
        return null;
    }

    public static String calAcctTextMessage() {
        // TODO behaviour
        return null;
    }

    public static String labelTextMessage() {
        // TODO behaviour
        return null;
    }

    public static String varTestMessage() {
        // TODO behaviour
        return null;
    }
}

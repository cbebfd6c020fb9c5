package kd.fi.bcm.business.invest.extdim;


public class InvExtDataSaveService {

    public static String getValueField(String index) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2446
        return null;
    }

}

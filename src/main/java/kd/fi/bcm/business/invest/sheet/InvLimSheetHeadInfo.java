package kd.fi.bcm.business.invest.sheet;


public class InvLimSheetHeadInfo {

    public InvLimSheetHeadInfo(String relationType, String categorized) {
        // relationType
        // categorized
    }

    public void setShareholder(long id, String text, String text2) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1001
    }

    public void setInvestedCompany(long id, String text, String text2) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1002
    }

    public void setRelationTypeName(String text) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1003
    }

}

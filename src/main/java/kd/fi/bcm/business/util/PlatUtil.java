package kd.fi.bcm.business.util;


public class PlatUtil {

    public static Object executeWithTX(Object value) {
        // PENDING formplugin/intergration/di/DISchemeEditPlugin.java:1360
        return null;
    }

    public static Object executeWithTXNew(Object value) {
        // PENDING formplugin/adjust/AdjustAttachmentPlugin.java:91
        return null;
    }

    public static String getOpMethod() {
        // PENDING formplugin/papertemplate/innertrade/IntrTmplDimFieldScopePlugin.java:127; formplugin/template/TemplateDimSettingPlugin.java:698
        return null;
    }

}

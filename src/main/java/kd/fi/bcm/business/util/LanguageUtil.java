package kd.fi.bcm.business.util;

import java.util.Map;
import kd.bos.lang.Lang;


public class LanguageUtil {

    public static Object getValue(String text, String text2, String text3) {
        // PENDING formplugin/form/UploadDocumentPlugin.java:321; formplugin/form/DocumentManagePlugin.java:1221
        return null;
    }

    public static Map<Lang, String> getTranslate(String text, String text2, String text3) {
        // PENDING formplugin/dimension/NewSharingTree.java:337; formplugin/dimension/NewExtSharingTree.java:890
        return null;
    }

    public static Object getName(String text, Map<Lang,String> trans) {
        // PENDING formplugin/dimension/NewSharingTree.java:338; formplugin/dimension/NewExtSharingTree.java:891
        return null;
    }

}

package kd.fi.bcm.business.util;

import kd.bos.form.IFormView;

import java.util.Map;

public class DataMutextHelper {

    public static boolean request(String text, String text2, String text3, Boolean value) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:201
        return false;
    }

    public static Map<String, String> getLockInfo(String text, String text2, String text3) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:217; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2866
        return null;
    }

    public static void release(String key, String text, String text2) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:220; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2869
    }

    public static boolean requestMutex(IFormView view, String datakey, String text, String opKey) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2849; formplugin/convertscheme/ConvertSettingPlugin.java:2053
        return false;
    }

}

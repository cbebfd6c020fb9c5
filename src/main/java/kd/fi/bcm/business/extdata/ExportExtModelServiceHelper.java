package kd.fi.bcm.business.extdata;

import com.alibaba.fastjson.JSONArray;
import java.util.List;

public class ExportExtModelServiceHelper {

    public static String downloadTxtFile(String text) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelImportInfoPlugin.java:87
        return null;
    }

    public static JSONArray getModel(List<String> selectRowNums, long modelId) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelListPlugin.java:207
        return null;
    }

    public static String downloadJsonFile(String pretty) {
        // PENDING formplugin/dimensionnew/extend/ExtendsModelListPlugin.java:210
        return null;
    }

}

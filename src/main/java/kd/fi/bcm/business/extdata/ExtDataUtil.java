package kd.fi.bcm.business.extdata;

import java.util.Map;

import java.util.List;

public class ExtDataUtil {
    public static final List<Object> fixDims = null;

    public static Map<String, String> getAllDisableEXTModel(Object value) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:77; formplugin/report/util/ExtDataMergeUtil.java:198
        return null;
    }

    public static List<String> getExtInMergeGroups(Object value) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:199
        return null;
    }

}

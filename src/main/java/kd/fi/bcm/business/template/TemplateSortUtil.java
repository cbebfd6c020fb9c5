package kd.fi.bcm.business.template;

import java.util.List;

public class TemplateSortUtil {

    public static List<String> sort(long modelId, long fyId, long periodId, List<Long> tids) {
        // PENDING formplugin/report/util/DataCollectUtil.java:619
        return null;
    }

}

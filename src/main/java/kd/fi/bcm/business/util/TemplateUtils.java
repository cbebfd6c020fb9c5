package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashSet;

import java.util.Map;
import java.util.Set;

public class TemplateUtils {

    public static Map<Long, Long> getRightTplIdByVersioned(Long value, Long value2, Long value3, Set<Long> idsMap) {
        // PENDING formplugin/intergration/pusheasrpt/ctx/PushRpt2EasContext.java:316; formplugin/intergration/bifetch/BIReportFetchServiceHelper.java:249
        return null;
    }

    public static Collection<Long> getAllVersionTemplateIds(HashSet<Long> hashSet) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:1803
        return null;
    }

}

package kd.fi.bcm.business.util;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class TemplateStartPeriodUtil {

    public static long getTempStartPeriod(Long pkId) {
        // PENDING formplugin/template/version/TplVersionEditPlugin.java:153
        return 0;
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        // PENDING formplugin/template/version/TplVersionEditPlugin.java:521; formplugin/template/version/TplVersionEditPlugin.java:522
        return null;
    }

    public static List<DynamicObject> getPeriodForMRpt(long modelId) {
        // PENDING formplugin/template/version/TplVersionEditPlugin.java:532; formplugin/template/version/TplVersionEditPlugin.java:959
        return null;
    }

    public static boolean isRangeForStartPeriod(long modelId, Date date, Date date2, DynamicObject isscheme, DynamicObject dynamicObject, Object value) {
        // PENDING formplugin/report/ReportMultiExportPlugin.java:1814; formplugin/report/ReportListPlugin.java:3460
        return false;
    }

    public static boolean isEffectStartPeriod(LocalDateTime effectDate, LocalDateTime expiringdate, DynamicObject object) {
        // PENDING formplugin/template/version/TplVersionEditPlugin.java:961
        return false;
    }

}

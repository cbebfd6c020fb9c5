package kd.fi.bcm.business.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The start period of a template version (bcm_temp_startperiod: model, template, startperiod):
 * in the year it takes effect, a version applies from its start period on (earlier periods of that
 * year keep the previous version).
 */
public class TemplateStartPeriodUtil {

    /** The template's start period id; 0 when it has none. */
    public static long getTempStartPeriod(Long pkId) {
        DynamicObject row = pkId == null ? null : QueryServiceHelper.queryOne("bcm_temp_startperiod", "startperiod",
                new QFilter[]{new QFilter("template", "=", pkId)});
        return row == null ? 0L : row.getLong("startperiod");
    }

    public static LocalDateTime dateToLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** The model's month periods (id, number, name, dseq, expmonth, expday), in period order. */
    public static List<DynamicObject> getPeriodForMRpt(long modelId) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_periodmembertree", "id,number,name,dseq,expmonth,expday,isleaf",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (row.getBoolean("isleaf") && row.getInt("expmonth") > 0 && row.getString("number").startsWith("M_M")) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * Whether the version (template or scheme row with id, effectivedate, expiringdate) applies to
     * the period whose dates run from firstDate to lastDate: it must be in effect within those
     * dates, and in its first year only from its start period on (by period order).
     */
    public static boolean isRangeForStartPeriod(long modelId, Date firstDate, Date lastDate, DynamicObject template,
            DynamicObject period, Object unused) {
        if (template == null) {
            return true;
        }
        Date eff0 = template.getDataEntityType().getProperty("effectivedate") == null ? null : template.getDate("effectivedate");
        Date exp0 = template.getDataEntityType().getProperty("expiringdate") == null ? null : template.getDate("expiringdate");
        if ((eff0 != null && lastDate != null && eff0.after(lastDate)) || (exp0 != null && firstDate != null && !exp0.after(firstDate))) {
            return false;
        }
        if (period == null) {
            return true;
        }
        long start = getTempStartPeriod(template.getLong("id"));
        if (start == 0L) {
            return true;
        }
        Date effective = template.getDataEntityType().getProperty("effectivedate") == null ? null : template.getDate("effectivedate");
        LocalDateTime eff = dateToLocalDateTime(effective);
        LocalDateTime first = dateToLocalDateTime(firstDate);
        if (eff != null && first != null && eff.getYear() != first.getYear()) {
            return true;
        }
        DynamicObject startRow = QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter[]{new QFilter("id", "=", start)});
        DynamicObject periodRow = QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter[]{new QFilter("id", "=", period.getLong("id"))});
        return startRow == null || periodRow == null || periodRow.getInt("dseq") >= startRow.getInt("dseq");
    }

    /**
     * Whether the month period can be the start period of a version effective from effectDate
     * (until expiringdate, when set): its month in the effect year ends on or after the effect
     * date and begins before the expiring date.
     */
    public static boolean isEffectStartPeriod(LocalDateTime effectDate, LocalDateTime expiringdate, DynamicObject period) {
        if (effectDate == null || period == null) {
            return false;
        }
        int month = period.getInt("expmonth");
        if (month < 1 || month > 12) {
            return false;
        }
        LocalDateTime monthStart = LocalDateTime.of(effectDate.getYear(), month, 1, 0, 0);
        LocalDateTime monthEnd = monthStart.plusMonths(1).minusNanos(1);
        if (monthEnd.isBefore(effectDate)) {
            return false;
        }
        return expiringdate == null || monthStart.isBefore(expiringdate);
    }
}

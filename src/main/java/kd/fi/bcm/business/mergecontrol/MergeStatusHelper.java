package kd.fi.bcm.business.mergecontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.McStatus;

public class MergeStatusHelper {

    public static Map<Long,McStatus> batchGetMcStatus(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
        // Arguments: model, scenario, year, period, organisations.
        return McStatus.batchGetMcStatus(arg0, arg4, arg1, arg2, arg3);
    }

    public static void batchUpdateCalcStatus(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4) {
        // Marks the organisations' calculation as to be redone ("C") after their structure changed.
        if (arg4 == null || arg4.isEmpty()) {
            return;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", arg1));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", arg2));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", arg3));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", arg4));
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus", new kd.bos.orm.query.QFilter[]{filter});
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("calculatestatus", "C");
        }
        if (rows.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.update(rows);
        }
    }

    public static McStatus getMcStatus(long arg0, Long arg1, Long arg2, Long arg3, Long arg4) {
        // Arguments: model, scenario, year, period, organisation.
        return McStatus.getMcStatus(arg0, arg4 == null ? 0L : arg4, arg1, arg2, arg3);
    }
}

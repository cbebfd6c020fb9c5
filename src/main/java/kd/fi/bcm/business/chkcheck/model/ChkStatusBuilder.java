package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class ChkStatusBuilder {

    /* The organisation and period (context properties modelId, orgId, scenarioId, yearId, periodId) whose check status is kept. */
    private final CalContext ctx;

    public ChkStatusBuilder(CalContext ctx, boolean fromReport) {
        this.ctx = ctx;
    }

    public void syncStatus(boolean saveStatus) {
        // The organisation's check status on the merge control (bcm_mergecontrolstatus checkstatus, as the merge
        // control's check keeps it): "B" while one of its check reports of the period is unpassed, else "C". A status
        // row that does not exist yet is made only with saveStatus.
        long modelId = idOf("modelId");
        long orgId = idOf("orgId");
        kd.bos.orm.query.QFilter period = new kd.bos.orm.query.QFilter("model", "=", modelId)
                .and(new kd.bos.orm.query.QFilter("scenario", "=", idOf("scenarioId")))
                .and(new kd.bos.orm.query.QFilter("year", "=", idOf("yearId")))
                .and(new kd.bos.orm.query.QFilter("period", "=", idOf("periodId")));
        kd.bos.orm.query.QFilter unpassed = period.copy().and(new kd.bos.orm.query.QFilter("org", "=", orgId))
                .and(new kd.bos.orm.query.QFilter("chkresulttype", "=",
                        String.valueOf(kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex())));
        String status = kd.bos.servicehelper.QueryServiceHelper.exists("bcm_chkreport",
                new kd.bos.orm.query.QFilter[]{unpassed}) ? "B" : "C";
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,checkstatus", new kd.bos.orm.query.QFilter[]{period.and(new kd.bos.orm.query.QFilter("entity", "=", orgId))});
        if (rows.length == 0 && saveStatus) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
            row.set("model", modelId);
            row.set("scenario", idOf("scenarioId"));
            row.set("year", idOf("yearId"));
            row.set("period", idOf("periodId"));
            row.set("entity", orgId);
            rows = new kd.bos.dataentity.entity.DynamicObject[]{row};
        }
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("checkstatus", status);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }

    private long idOf(String property) {
        Object value = ctx.getProperty(property);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }
}

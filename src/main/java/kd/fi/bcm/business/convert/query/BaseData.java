/*
 * Carries the model, scenario, fiscal year and period ids of one conversion in final fields, given
 * one by one or read from a FixedItem in that order.
 */
package kd.fi.bcm.business.convert.query;

import kd.fi.bcm.business.model.FixedItem;

public class BaseData {

    private final Long modelId;
    private final Long sceneId;
    private final Long fyId;
    private final Long periodId;

    public BaseData(FixedItem ctx) {
        // Each id is passed on as FixedItem returns it, so any may stay null; unlike SimpleVo,
        // nothing here turns a null id into 0.
        this(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
    }

    public BaseData(Long modelId, Long sceneid, Long fyid, Long periodid) {
        this.modelId = modelId;
        this.sceneId = sceneid;
        this.fyId = fyid;
        this.periodId = periodid;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Long getFyId() {
        return fyId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}

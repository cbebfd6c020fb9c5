/*
 * Holds the five ids a relation log is written for, each fixed at construction; a null id is
 * stored as 0.
 */
package kd.fi.bcm.business.invest.relation;

import java.io.Serializable;

/** Where investment relation changes are logged: model, scenario, year, period and org. */
public class InvRelationLogContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;

    /**
     * All other constructors end here, so each path gets the same null-to-zero mapping.
     */
    public InvRelationLogContext(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        this.modelId = n(modelId);
        this.scenarioId = n(scenarioId);
        this.yearId = n(yearId);
        this.periodId = n(periodId);
        this.orgId = n(orgId);
    }

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, Long orgId) {
        // Primitive ids are boxed and passed on, so callers can mix long and Long arguments
        // without casting.
        this(Long.valueOf(modelId), Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), orgId);
    }

    public InvRelationLogContext(Long modelId, long scenarioId, long yearId, long periodId, Long orgId) {
        this(modelId, Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), orgId);
    }

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        this(Long.valueOf(modelId), Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), Long.valueOf(orgId));
    }

    /**
     * Maps null to 0, so the getters never fail on unboxing and an unknown id reads as 0.
     */
    private static long n(Long v) {
        return v == null ? 0L : v;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getOrgId() {
        return orgId;
    }
}

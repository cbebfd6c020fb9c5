/*
 * Carries the ids one structure table run is built for. Model, scenario, year and period are fixed
 * at construction. Consolidation scheme, share case and merge org are set afterwards and read back
 * by InvStructureTableService.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/** What a shareholding structure table is built for: model, scenario, year, period, consolidation scheme, share case and merge org. */
public class InvStructureContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private long cslschemeId;
    /**
     * Stays 0 until set; generate then uses the model's default share case.
     */
    private long shareCaseId;
    /**
     * Boxed, so a merge org can be absent; null and 0 both count as unset.
     */
    private Long mergeOrgId;

    public InvStructureContext(long modelId, long scene, long year, long period) {
        this.modelId = modelId;
        this.scenarioId = scene;
        this.fyId = year;
        this.periodId = period;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * Looked up through MemberReader on every call, not stored.
     */
    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslScheme) {
        this.cslschemeId = cslScheme;
    }

    public long getShareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long value) {
        this.mergeOrgId = value;
    }

    /** The merge org's member node; the not-found node when none is set or it does not exist. */
    public IDNumberTreeNode queryMergeOrg() {
        // The null test comes first, so the comparison with 0 never unboxes null.
        if (mergeOrgId == null || mergeOrgId == 0L) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, mergeOrgId);
        // A missing member also maps to the NotFoundTreeNode sentinel, which callers test by
        // identity.
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }
}

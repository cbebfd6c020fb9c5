/*
 * Carries the options of a batch creation of adjustments as plain fields: a scope, whether to
 * create adjustments and eliminations, which kinds of papers or templates are selected, and the
 * ids chosen for two of them.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Set;

public class AdjustBatchCreateParam {
    /**
     * An int, so it is 0 until setScope is called.
     */
    private int scope;
    /**
     * The Boolean fields are null until set, and their is… getters return that null as it is, so a
     * caller that unboxes one needs it set first.
     */
    private Boolean createAdjust;
    private Boolean createElim;
    private Boolean commonPaperSelected;
    private Boolean investTempSelected;
    private Boolean invSheetPaperSelected;
    /**
     * The setters keep the reference they are given, so a caller that later changes its set also
     * changes what this object returns.
     */
    private Set<Long> commonPaperIds;
    private Set<Long> investedTemplateIds;

    public AdjustBatchCreateParam() {
    }

    public int getScope() {
        return scope;
    }

    public Boolean isCommonPaperSelected() {
        return commonPaperSelected;
    }

    public Boolean isCreateAdjust() {
        return createAdjust;
    }

    public Boolean isCreateElim() {
        return createElim;
    }

    public Boolean isInvSheetPaperSelected() {
        return invSheetPaperSelected;
    }

    public Boolean isInvestTempSelected() {
        return investTempSelected;
    }

    public Set<Long> getCommonPaperIds() {
        return commonPaperIds;
    }

    public Set<Long> getInvestedTemplateIds() {
        return investedTemplateIds;
    }

    public void setCommonPaperIds(Set<Long> commonPaperIds) {
        this.commonPaperIds = commonPaperIds;
    }

    public void setCommonPaperSelected(Boolean commonPaperSelected) {
        this.commonPaperSelected = commonPaperSelected;
    }

    public void setCreateAdjust(Boolean createAdjust) {
        this.createAdjust = createAdjust;
    }

    public void setCreateElim(Boolean createElim) {
        this.createElim = createElim;
    }

    public void setInvSheetPaperSelected(Boolean invSheetPaperSelected) {
        this.invSheetPaperSelected = invSheetPaperSelected;
    }

    public void setInvestTempSelected(Boolean investTempSelected) {
        this.investTempSelected = investTempSelected;
    }

    public void setInvestedTemplateIds(Set<Long> investedTemplateIds) {
        this.investedTemplateIds = investedTemplateIds;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}

/*
 * Holds the options of one merge run as int codes: a merge scope, plus a condition code for the
 * merge itself and for each rule, check and elimination step, and a confirmed flag. Values are set
 * through the setters; of the codes, only checkCondition can be read back here.
 */
package kd.fi.bcm.business.mergecontrol;

public class MergeCondition {
    /**
     * The codes get no range check, and any int is stored as given.
     */
    private int mergeScope;
    private int mergeCondition;
    private int pcRuleCondition;
    private int ecRuleCondition;
    private int interCheckCondition;
    private int invElimCondition;
    private int commonPaperElimCondition;
    private int intrElimCondition;
    private int checkCondition;
    /** A condition counts as confirmed until the confirm page is cancelled (callers only ever clear it). */
    private boolean confirmed = true;

    /**
     * A new instance starts with every code at 0 and confirmed at true.
     */
    public MergeCondition() {
    }

    public int getCheckCondition() {
        return checkCondition;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setCheckCondition(int checkCondition) {
        this.checkCondition = checkCondition;
    }

    public void setCommonPaperElimCondition(int commonPaperElimCondition) {
        this.commonPaperElimCondition = commonPaperElimCondition;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setEcRuleCondition(int ecRuleCondition) {
        this.ecRuleCondition = ecRuleCondition;
    }

    public void setInterCheckCondition(int interCheckCondition) {
        this.interCheckCondition = interCheckCondition;
    }

    public void setIntrElimCondition(int intrElimCondition) {
        this.intrElimCondition = intrElimCondition;
    }

    public void setInvElimCondition(int invElimCondition) {
        this.invElimCondition = invElimCondition;
    }

    public void setMergeCondition(int mergeCondition) {
        this.mergeCondition = mergeCondition;
    }

    public void setMergeScope(int mergeScope) {
        this.mergeScope = mergeScope;
    }

    public void setPcRuleCondition(int pcRuleCondition) {
        this.pcRuleCondition = pcRuleCondition;
    }
}

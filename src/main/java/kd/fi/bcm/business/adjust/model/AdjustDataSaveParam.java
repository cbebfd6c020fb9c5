/*
 * Holds four save switches for adjustment data, each an unset-able Boolean read back as a plain
 * boolean.
 */
package kd.fi.bcm.business.adjust.model;

public class AdjustDataSaveParam {
    private Boolean autoCreateRiff;
    private Boolean autoSubmit;
    private Boolean rebuildLinkMap;
    private Boolean resetGmSeq;

    public AdjustDataSaveParam() {
    }

    public void setAutoCreateRiff(Boolean autoCreateRiff) {
        this.autoCreateRiff = autoCreateRiff;
    }

    public void setAutoSubmit(Boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public void setRebuildLinkMap(Boolean rebuildLinkMap) {
        this.rebuildLinkMap = rebuildLinkMap;
    }

    public void setResetGmSeq(Boolean resetGmSeq) {
        this.resetGmSeq = resetGmSeq;
    }

    /**
     * Boolean.TRUE.equals turns both null (never set) and false into false, so only an explicit
     * true turns a switch on.
     */
    public boolean isAutoCreateRiff() {
        return Boolean.TRUE.equals(autoCreateRiff);
    }

    public boolean isAutoSubmit() {
        return Boolean.TRUE.equals(autoSubmit);
    }

    public boolean isRebuildLinkMap() {
        return Boolean.TRUE.equals(rebuildLinkMap);
    }

    public boolean isResetGmSeq() {
        return Boolean.TRUE.equals(resetGmSeq);
    }
}

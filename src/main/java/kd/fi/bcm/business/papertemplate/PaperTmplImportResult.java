package kd.fi.bcm.business.papertemplate;

import java.util.Collection;

public class PaperTmplImportResult {
    private Object successTmpls;
    private Collection<?> failTmpls;
    private Object needUpdateTmpls;

    public PaperTmplImportResult() {
    }

    public Collection<?> getFailTmpls() {
        return failTmpls;
    }

    public Object getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }

    public Object getSuccessTmpls() {
        return successTmpls;
    }
}

package kd.fi.bcm.business.papertemplate;

import java.util.List;

public class PaperTmplImportResult {
    private Object successTmpls;
    private List<PaperTmplImportInfo> failTmpls;
    private Object needUpdateTmpls;

    public PaperTmplImportResult() {
    }

    public List<PaperTmplImportInfo> getFailTmpls() {
        return failTmpls;
    }

    public Object getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }

    public Object getSuccessTmpls() {
        return successTmpls;
    }
}

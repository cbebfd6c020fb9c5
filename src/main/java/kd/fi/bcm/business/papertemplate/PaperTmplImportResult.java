package kd.fi.bcm.business.papertemplate;

import java.util.List;

public class PaperTmplImportResult {
    private List<PaperTmplImportInfo> successTmpls;
    private List<PaperTmplImportInfo> failTmpls;
    private List<PaperTmplImportInfo> needUpdateTmpls;

    public PaperTmplImportResult() {
    }

    public List<PaperTmplImportInfo> getFailTmpls() {
        return failTmpls;
    }

    public List<PaperTmplImportInfo> getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }

    public List<PaperTmplImportInfo> getSuccessTmpls() {
        return successTmpls;
    }
}

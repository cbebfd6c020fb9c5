package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * What a template import did: the templates imported, those refused (with the reason) and those imported as a
 * new version of a template the model already has (their effective dates are still to be kept).
 */
public class PaperTmplImportResult {
    private List<PaperTmplImportInfo> successTmpls = new ArrayList<>();
    private List<PaperTmplImportInfo> failTmpls = new ArrayList<>();
    private List<PaperTmplImportInfo> needUpdateTmpls = new ArrayList<>();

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

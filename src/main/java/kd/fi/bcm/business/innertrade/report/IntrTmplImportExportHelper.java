package kd.fi.bcm.business.innertrade.report;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;

public class IntrTmplImportExportHelper {

    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog, String jsonString, Map<String,String> numberMap) {
        // Missing: IntrTemplate and PaperTmplImportInfo have no constructor or setters, so the file can be neither read into templates nor reported on.
        return new PaperTmplImportResult();
    }

    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws java.io.IOException {
        // Missing: IntrTemplate has no constructor or setters (and is not serializable), so no export file can be written.
        return null;
    }

}

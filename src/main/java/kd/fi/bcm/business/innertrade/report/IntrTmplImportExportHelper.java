package kd.fi.bcm.business.innertrade.report;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;

public class IntrTmplImportExportHelper {

    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog, String jsonString, Map<String,String> numberMap) {
        // PENDING formplugin/papertemplate/PaperTmplImportPlugin.java:108
        return null;
    }

    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws java.io.IOException {
        // PENDING formplugin/papertemplate/PaperTemplateListPlugin.java:830
        return null;
    }

}

package kd.fi.bcm.business.innertrade.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplTransferHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Export and import of the inner-trade templates, as the paper template list and its import page run them. */
public class IntrTmplImportExportHelper {

    /** Imports the inner-trade templates of an export file (its text) into the model's catalog, for the scenario. */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog, String jsonString, Map<String,String> numberMap) {
        List<IntrTemplate> tmpls = ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplTransferHelper.FILE_CLASSES);
        return PaperTmplTransferHelper.importTmpls(PaperTemplateTypeEnum.INNERTRADE, modelId, sceneid, catalog, tmpls, numberMap);
    }

    /** The download URL of an export file of the model's inner-trade templates with these ids. */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws java.io.IOException {
        return PaperTmplTransferHelper.exportTmpls(modelId, tmplIds, IntrTemplate::new, "intr_templates.json");
    }

}

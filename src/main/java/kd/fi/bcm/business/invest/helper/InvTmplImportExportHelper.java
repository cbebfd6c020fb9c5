package kd.fi.bcm.business.invest.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplTransferHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Export and import of the elimination (equity) sheet templates, as the paper template list and its import page run them. */
public class InvTmplImportExportHelper {

    /** Imports the elimination templates of an export file (its text) into the model's catalog, for the scenario. */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneid, Long catalog, String jsonString, Map<String,String> numberMap) {
        List<InvTemplate> tmpls = ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplTransferHelper.FILE_CLASSES);
        return PaperTmplTransferHelper.importTmpls(PaperTemplateTypeEnum.INVELIM, modelId, sceneid, catalog, tmpls, numberMap);
    }

    /** The download URL of an export file of the model's elimination templates with these ids. */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws java.io.IOException {
        return PaperTmplTransferHelper.exportTmpls(modelId, tmplIds, InvTemplate::new, "invelim_templates.json");
    }

}

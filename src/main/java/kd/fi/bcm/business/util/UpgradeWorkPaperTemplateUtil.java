package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperUpdataService;

public class UpgradeWorkPaperTemplateUtil {

    /**
     * Upgrades the model's working-paper templates still kept in the old format (isoldtemplate), each as
     * opening it upgrades it: its columns get the new dimension members and it is saved as a new template.
     */
    public static void upgradeWpTemplate(long modelId) {
        QFilter[] oldWorkPapers = new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("templatetype", "in", TemplateTypeEnum.getWPTypes()), new QFilter("isoldtemplate", "=", "1") };
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id", oldWorkPapers)) {
            WorkPaperUpdataService.updateWorkPaperTemplate(TemplateUtil.getTemplateModel(template.getLong("id")));
        }
    }

}

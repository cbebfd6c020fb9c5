package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.upgrade.AbstractUpgradeService;

/**
 * Whether models have been brought up to date by the upgrade services (bcm_upgradestatus rows:
 * model, number, status; "1" is success). A model is upgraded when none of its upgrade rows
 * failed or is still open.
 */
public class UpgradeStatusUtil {

    private static final String SUCCESS = "1";

    public static boolean isModelUpgraded(Long modelId) {
        return !QueryServiceHelper.exists(AbstractUpgradeService.STATUS_ENTITY, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "!=", SUCCESS)});
    }

    /** The ids of all upgraded models. */
    public static Set<Long> getUpgradesModelIds() {
        Set<Long> notUpgraded = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(AbstractUpgradeService.STATUS_ENTITY, "model",
                new QFilter[]{new QFilter("status", "!=", SUCCESS)})) {
            notUpgraded.add(row.getLong("model"));
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id", new QFilter[0])) {
            if (!notUpgraded.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Forms that open whatever the model's upgrade state: the model forms and the upgrade forms themselves. */
    public static boolean isInWhiteList(FormShowParameter fs) {
        String formId = fs == null ? null : fs.getFormId();
        return formId == null || formId.startsWith("bcm_upgrade") || formId.startsWith("bcm_model");
    }
}

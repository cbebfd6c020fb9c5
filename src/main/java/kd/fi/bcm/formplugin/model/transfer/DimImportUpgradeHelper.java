/*
 * Runs the enum value upgrade service and then the scene scheme upgrade service, one after the
 * other; neither receives a model id.
 */
package kd.fi.bcm.formplugin.model.transfer;

import kd.fi.bcm.business.upgrade.EnumValueDseqUpgradeService;
import kd.fi.bcm.business.upgrade.SceneCslschemeUpgradeService;

/**
 * Description: 执行所有涉及到维度枚举属性的升级逻辑
 */
public class DimImportUpgradeHelper {

    public static void upgradeAfterImportModel() {
        new EnumValueDseqUpgradeService().upgrade();
        new SceneCslschemeUpgradeService().upgrade();
    }
}

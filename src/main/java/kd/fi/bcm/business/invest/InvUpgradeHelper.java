package kd.fi.bcm.business.invest;

import kd.fi.bcm.business.upgrade.InvChangeTypeUpgradeService;

public class InvUpgradeHelper {

    /**
     * Brings the investment data of an imported model to the current form: equity change types stored without the
     * enable flag or a display sequence (as older models keep them) are enabled and put in sequence
     * (InvChangeTypeUpgradeService), and the model's change type settings are read afresh.
     */
    public static void upgradeAfterImportModel(long newModelId) {
        InvChangeTypeUpgradeService.upgrade();
        InvestServiceHelper.clearInvChangetypeSettingCache(newModelId);
    }

}

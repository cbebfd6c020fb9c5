package kd.fi.bcm.formplugin.model.transfer;

import kd.fi.bcm.business.invest.InvUpgradeHelper;

/**
 * Description: 执行所有的导入后的升级Service
 */
public class ImportAfterUpgradeHelper {
    /**
     * 执行所有的导入后的升级Service
     */
    public static void upgradeAfterImportModel(long newModelId) {

        // 投资数据相关的升级
        InvUpgradeHelper.upgradeAfterImportModel(newModelId);

        // 枚举值相关的升级
        DimImportUpgradeHelper.upgradeAfterImportModel();

        // 模板相关的升级
        TmplImportUpgradeHelper.upgradeAfterImportModel(newModelId);

        // 通用方案/系统调整的内部交易数据/扩展账相关的升级
        IntrExtDataImportUpgradeHelper.upgradeAfterImportModel(newModelId);
    }

}

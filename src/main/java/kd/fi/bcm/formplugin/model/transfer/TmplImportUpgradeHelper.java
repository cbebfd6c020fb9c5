/*
 * Runs the post-import upgrades for a newly created model: the template scenario upgrade first,
 * then the link-adjust scenario upgrade, each keyed by the new model id.
 */
package kd.fi.bcm.formplugin.model.transfer;

import kd.fi.bcm.business.upgrade.LinkAdjustScenarioUpgradeService;
import kd.fi.bcm.business.upgrade.TemplateScenarioUpgradeService;

public class TmplImportUpgradeHelper {

    /**
     * 导入模型后执行升级处理。
     * @param newModelId 新生成模型id
     */
    public static void upgradeAfterImportModel(long newModelId){
        TemplateScenarioUpgradeService templateUpgradeService = new TemplateScenarioUpgradeService();
        //处理模板场景编码升级
        templateUpgradeService.updateByModelId(newModelId);


        LinkAdjustScenarioUpgradeService linkAdjUpgradeService=new LinkAdjustScenarioUpgradeService();
        //处理联查场景中的变量映射, 换新的编码
        linkAdjUpgradeService.updateByModelId(newModelId);

    }
}

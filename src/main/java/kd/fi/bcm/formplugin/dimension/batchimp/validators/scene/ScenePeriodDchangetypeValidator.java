/*
 * Checks a scene row's change type against the set allowed by the model's CM019 parameter. The
 * parameter is read by the model's number, which is looked up from the model id. With CM019 on,
 * All, YTD_View and Periodic are accepted; with it off, All, YTD and CurrentPeriods. Every failure
 * returns the same message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 场景导入 变动类型校验
 *
 */
public class ScenePeriodDchangetypeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // The parameter lookup needs the model number, so the model id is converted first.
        boolean isextisView = ConfigServiceHelper.getBoolParam(MemberReader.findModelNumberById(getModelId()), "CM019");
        //所有可输入的变动类型
        List<String> alltype = Arrays.asList(DChangeTypeEnum.All.getIndex(), DChangeTypeEnum.YTD.getIndex(), DChangeTypeEnum.CurrentPeriods.getIndex(), DChangeTypeEnum.YTD_View.getIndex(), DChangeTypeEnum.Periodic.getIndex());
        //参数CM019开启时可输入的变动类型
        List<String> viewtype = Arrays.asList(DChangeTypeEnum.All.getIndex(), DChangeTypeEnum.YTD_View.getIndex(), DChangeTypeEnum.Periodic.getIndex());
        //参数CM019关闭时可输入的变动类型
        List<String> notviewtype = Arrays.asList(DChangeTypeEnum.All.getIndex(), DChangeTypeEnum.YTD.getIndex(), DChangeTypeEnum.CurrentPeriods.getIndex());

        // The value is compared against the enums' index strings, so it must match an index
        // exactly.
        String dchangetype = bill.getData().getString("dchangetype");

        // A value outside all five types is refused first, whatever CM019 says.
        if(!alltype.contains(dchangetype)){
            return Optional.of(ResManager.loadKDString("请输入正确的可输入的变动类型。", "ScenePeriodDchangetypeValidator_0",
                    "fi-bcm-formplugin",new Object[0]));
        }
        // For example, with CM019 on, the YTD index is refused here even though it passed the
        // first check.
        if(isextisView && (!viewtype.contains(dchangetype))){
            return Optional.of(ResManager.loadKDString("请输入正确的可输入的变动类型。", "ScenePeriodDchangetypeValidator_0",
                    "fi-bcm-formplugin",new Object[0]));
        }

        // With CM019 off, YTD_View and Periodic are refused instead.
        if(!isextisView && (!notviewtype.contains(dchangetype))){
            return Optional.of(ResManager.loadKDString("请输入正确的可输入的变动类型。", "ScenePeriodDchangetypeValidator_0",
                    "fi-bcm-formplugin",new Object[0]));
        }

        return Optional.empty();
    }

}

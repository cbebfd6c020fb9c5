/*
 * Rejects edits to automatically generated adjustment entries under rule CM003, adding one
 * form-level error when blocked. For the SHEETINV source type the decision comes from the model's
 * CM003 child parameter for INVAUTOCREATE. For the AUTO source type, each effective row's
 * entrysource is handed to the context, which says whether that auto-elimination source may be
 * operated on.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * @Description: 自动校验规则--CM003
 */
public class AdjustCheckCM003SpreadValidator extends AbstractSpreadValidator {
    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void dealValidate() {
        // The header source type is held as a numeric string, and parseInt throws on any other
        // text.
        if ((ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(getAdjustModel().getSourceType()))) {
            if (!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003",
                    ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())) {
                addErrorMessage(-1, ResManager.loadKDString("自动生成的调整抵销分录不支持打回或修改，如需执行该操作，请联系管理员。", "AdjustCheckCommonSpreadValidator_6", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ((ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(getAdjustModel().getSourceType()))) {
            // anyMatch stops at the first blocked row, so one message is added however many rows
            // are blocked; rows whose entrysource cell is empty are ignored.
            boolean b = getEffectRows().stream().anyMatch(integer -> {
                Object value = getCell(integer, "entrysource").getValue();
                return (value != null && !getCtx().checkCanOperAutoElim(Integer.parseInt(value.toString())));
            });
            if (b) {
                addErrorMessage(-1, ResManager.loadKDString("自动生成的调整抵销分录不支持打回或修改，如需执行该操作，请联系管理员。", "AdjustCheckCommonSpreadValidator_6", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckCM003SpreadValidator";
    }
}

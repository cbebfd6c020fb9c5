package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class AdjustSceneVersionValidator extends AbstractValidator {

    public AdjustSceneVersionValidator() {
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionValidator";
    }

    /** Bills of another scenario than the operation's (a quoted scenario's source) may not be changed. */
    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (getCtx() == null || getCtx().getScenarioId() == 0L) {
            return;
        }
        Object scenario = adjust.get("scenario");
        long scenarioId = scenario instanceof DynamicObject ? ((DynamicObject) scenario).getLong("id") : adjust.getLong("scenario");
        if (scenarioId != getCtx().getScenarioId()) {
            addErrorMessage(adjust, ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business"));
        }
    }

    /** "Entity X is not versioned in year Y period Z" for the given entity, year and period numbers. */
    public static String packErrorMsg(Object entityNumber, String fyNumber, String periodNumber) {
        return String.format(ResManager.loadKDString("组织%1$s在%2$s年%3$s期间不是版本化单位，无法操作。", "AdjustSceneVersionValidator_0", "fi-bcm-business"),
                entityNumber, fyNumber, periodNumber);
    }
}

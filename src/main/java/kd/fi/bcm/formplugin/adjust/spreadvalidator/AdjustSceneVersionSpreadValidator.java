/*
 * Blocks changes to adjustment rows in a reference scene unless the organisations involved are
 * versioned. Nothing is checked unless MergeControlHelper reports the scene as a reference scene.
 * If the context scenario is non-zero and differs from the adjustment's scenario, one sheet-level
 * error is added and checking stops. For a related-process adjustment only the merge node is
 * tested. Otherwise each row's Entity member is tested, and each failing row gets its own error
 * built by AdjustSceneVersionValidator.packErrorMsg.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 情景版本校验
 *
 */
public class AdjustSceneVersionSpreadValidator extends AbstractSpreadValidator {

    /**
     * Context property key that getCurrentOpScene reads.
     */
    public static final String CURRENTOPSCENE = "currentOpScene";

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        if (MergeControlHelper.isQuoteScene(getAdjustModel().getModelId(), getCtx().getScenarioId())) {
            // 引用情景，无法操作
            if (getCtx().getScenarioId() != 0L && getAdjustModel().getScenarioId() != getCtx().getScenarioId()) {
                addErrorMessage(-1,
                        ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business"));
                return;
            }
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                // 关联调整，（判断合并节点是否为非版本化单位）
                if (!MergeControlHelper.isVersionedOrg(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
                        getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), getAdjustModel().getMergeId())) {
                    addErrorMessage(-1, AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(getModelId(), getAdjustModel().getMergeId()).getNumber(),
                            getCtx().getFyNum(), getCtx().getPeriodNum()));
                }
            } else {
                // 判断合并单位（如果合并单位不是版本化单位，就不可操作）
                iterator(row -> {
                    // The Entity cell keeps its member id in the "membid" user object, converted
                    // to a Long before the versioned-organisation lookup.
                    Long entityId = LongUtil.toLong(getCell(row, "Entity").getUserObject("membid"));
                    if (!MergeControlHelper.isVersionedOrg(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
                            getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), entityId)) {
                        addErrorMessage(row, AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(getModelId(), entityId).getNumber(), getCtx().getFyNum(), getCtx().getPeriodNum()));
                    }
                });
            }
        }
    }

    private Long getCurrentOpScene() {
        // The cast throws ClassCastException if the property holds a non-Long value.
        return (Long) getCtx().getProperty(CURRENTOPSCENE);
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustSceneVersionSpreadValidator";
    }

}

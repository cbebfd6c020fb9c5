/*
 * Fails the operation when any organization in the adjustment is archived. Organizations come from
 * the "bcm_mergenode" dimension when OrgRelaProcessMembPool reports the process as related,
 * otherwise from "Entity", whether the dimension is a spread column or a head member. Their ids
 * are passed to McStatus.batchGetMcStatus with the document's model, scenario, year and period,
 * and the numbers of archived ones are gathered.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;

/**
 * 校验调整单涉及的组织在智能合并中是否已归档
 * <p>
 * 校验中获取单元格内容约定使用：
 * getCell(row,col)/getCell(row, colKey)
 * setCellError也要使用公共方法，不允许直接
 * iterator提供统一的迭代器
 * </p>
 */
public class AdjustCheckArchiveStatusSpreadValidator extends AbstractSpreadValidator {
    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        Map<Long, String> orgMap = getSpreadMemMapByDimNumFromCache(
                OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()) ? "bcm_mergenode" : "Entity");
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getAdjustModel().getModelId(), orgMap.keySet(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
        Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());
        mcStatusMap.forEach((orgid, mc) -> {
            if (mc.getArchive().isArchive()) {
                isArchiveSet.add(orgMap.get(orgid));
            }
        });
        // All archived organizations go into one error on row -1, which stands for no single row.
        // The set's toString gives a bracketed, comma-separated list whose order is not fixed.
        if (isArchiveSet.size() > 0) {
            this.addErrorMessage(-1,
                    String.format(ResManager.loadKDString("当前操作失败，失败原因：%s组织在智能合并中已归档。", "AdjustCheckArchiveStatusSpreadValidator_2", "fi-bcm-formplugin",
                            new Object[0]), isArchiveSet.toString()));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusSpreadValidator";
    }
}

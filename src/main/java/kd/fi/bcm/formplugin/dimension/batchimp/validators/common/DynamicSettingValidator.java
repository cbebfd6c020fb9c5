/*
 * Refuses the dynamic storage type on leaf members. Leafness is judged from the whole pending
 * import batch and, for members already stored, also from the saved isleaf flag.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 不允许叶子成员的存储类型设置为动态
 */
public class DynamicSettingValidator extends AbstractDimensionImportValidator {
    @Override
    public int getWeight() {
        // Highest weight among the validators shown here.
        return 100;
    }

    @Override
    public Optional<String> validate(ImportBillData billData) {
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(billData);
        Map<String, Object> data = billData.getData();
        List<ImportBillData> allWaiting = ImportContextHolder.getAllWaitingImportData();
        boolean isLeafOfExcel = true;
        // A row counts as a non-leaf once any pending row names its number as parent. Example:
        // with rows A and B, where B's parent is A, A is a non-leaf and B a leaf. Only B is
        // refused when set to dynamic.
        for (ImportBillData importBillData : allWaiting) {
            JSONObject parent = (JSONObject) importBillData.getData().get("parent");
            if (parent != null && data.get("number").equals(parent.getString("number"))) {
                isLeafOfExcel = false;
            }
        }
        if (existingDy.isPresent()) {
            //修改数据则系统里已经是叶子成员且Excel里是叶子成员
            if (isLeafOfExcel && existingDy.get().getBoolean("isleaf") && data.get("storagetype").equals(StorageTypeEnum.DYNAMIC.index)) {
                return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
            }
        } else {
            //新增数据则Excel里是叶子成员
            if (isLeafOfExcel && data.get("storagetype").equals(StorageTypeEnum.DYNAMIC.index)) {
                return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
            }
        }

        return Optional.empty();
    }
}

/*
 * Validates one imported intercompany member row. A dynamic storage type fails at once. After that
 * the parent is checked according to whether the row matches an existing member. A new member must
 * sit under the ICOEntity parent unless the model's isEntAllowImpHier parameter is on, and an
 * existing member may not change its parent. The first failing check returns its message and the
 * later checks are skipped.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.icentity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 内部交易成员导入校验器
 * 校验存储类型及上级成员
 */
public class IcTransactionDuplicateValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        // This runs before any lookup, so a dynamic row fails even when its parent would otherwise
        // be valid.
        if (StorageTypeEnum.DYNAMIC.index.equals(billData.get("storagetype"))) {
            return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
        }
        Optional<DynamicObject> existingMember = RowDataExtUtil.getExistingRecord(bill);
        if (!existingMember.isPresent()) {
            // When the model parameter is true, a new member may have any parent; otherwise its
            // parent number must be exactly ICOEntity.
            if (!ConfigServiceHelper.getBoolParam(Long.valueOf(ImportContextHolder.getModelId()), "isEntAllowImpHier")
                    && !"ICOEntity".equals(((JSONObject) billData.get("parent")).get("number"))) {
                return Optional.of(ImportMsgUtils.iCOCheck());
            }
        } else {
            String newParentNumber = (String) ((JSONObject) billData.get("parent")).get("number");
            // Compares the imported parent number with the stored parent.number, so any change of
            // parent on an existing member fails the row.
            if (existingMember.isPresent() && !newParentNumber.equals(existingMember.get().get("parent.number"))) {
                return Optional.of(ImportMsgUtils.iCOParentCheck());
            }

        }
        return Optional.empty();
    }
}

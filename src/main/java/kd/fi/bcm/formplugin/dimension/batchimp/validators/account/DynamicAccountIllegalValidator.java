/*
 * Import-row validator whose completed paths all return an empty result. Rows without data or
 * without a "parent" value return before the parent is read.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class DynamicAccountIllegalValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        if (data == null || data.get("parent") == null) {
            return Optional.empty();
        }
       // 获取父级节点
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        return Optional.empty();
    }
}

/*
 * Ensures a member number appears at most once under a given parent. It looks up the trimmed
 * number among the parent's stored children.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 同一父成员下的成员编码必须唯一校验
 */
public class LastLogicValidator extends AbstractDimensionImportValidator {
    @Override
    public int getWeight() {
        // Lowest weight among the validators shown here.
        return 0;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Rows whose parent cannot be resolved skip the check entirely.
        Optional<DynamicObject> parentOpt = RowDataExtUtil.getParent(bill);
        // 父成员存在
        if (parentOpt.isPresent()) {
            // 取导入表中的成员编码和父成员ID在DB查询，与当前数据的成员id比较，如果不同，则说明同一父成员下成员编码重复
            String curNumber = bill.getData().getString("number").trim();
            Optional<DynamicObject> sameNumberChild = PersistProxy.instance.getMemberByParent(curNumber, parentOpt.get().getLong("id"));
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            // 无论新增还是修改 所在层级只能存在一个
            if(!existingDy.isPresent()){
                // A new row conflicts with any stored child that has the same number.
                if(sameNumberChild.isPresent()){
                    return Optional.of(ImportMsgUtils.duplicateNumOnSameParent());
                }
            }else{
                // An update conflicts only when the child found is a different record. Example:
                // updating member id 10 "A" under P finds id 10 and passes, but finding id 11
                // means a duplicate.
                if (sameNumberChild.isPresent() && sameNumberChild.get().getLong("id") != RowDataExtUtil.getId(bill)) {
                    return Optional.of(ImportMsgUtils.duplicateNumOnSameParent());
                }
            }
        }
        return Optional.empty();
    }
}

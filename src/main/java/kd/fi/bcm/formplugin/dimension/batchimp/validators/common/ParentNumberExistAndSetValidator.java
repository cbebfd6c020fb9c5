/*
 * Checks that the parent named in an import row exists as a non-share member and, if so, records
 * that member on the row. Later validators such as ShareMemberValidator and SystemMemberValidator
 * read a parent back through RowDataExtUtil.getParent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class ParentNumberExistAndSetValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String,Object> billData = bill.getData();

        //Excel中获取parent number,用于固化到增量数据中。
        String parentNum = SilentJSONUtils.cast(billData.get("parent").toString(),LinkedHashMap.class).get("number").toString();
        // 验证父成员是否存在
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNum,false);
        if (parent.isPresent()) {
            // The parent is attached before returning, so a row that passes this check always
            // carries its resolved parent for the validators after it.
            RowDataExtUtil.addParent(bill, parent.get());
            return Optional.empty();
        }
        return Optional.of(ImportMsgUtils.notExistParentNumber());
    }
}

/*
 * Stops an existing non-share member from switching to a storage type listed in
 * ImportHelper.NOT_PERMIT_SHARED_TYPES while share members with its number exist.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 存储类型判断
 */
public class NonShareMemberValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        // 当前操作的是共享数据
        if (ImportHelper.isShareType(bill.getData())) {
            // Rows of the share type are outside this rule and pass.
            return Optional.empty();
        }
        // 已有共享成员的成员，不允许修改为不支持共享的存储类型
        Optional<DynamicObject> existingMember = RowDataExtUtil.getExistingRecord(bill);
        String waitingUpdateStorageType = ImportHelper.getImportBillProp(bill, "storagetype").toString();
        // Rows with no existing record pass. The share lookup by stored number runs only when the
        // target type is restricted.
        if (existingMember.isPresent() && ImportHelper.NOT_PERMIT_SHARED_TYPES.contains(waitingUpdateStorageType)) {
            if (!PersistProxy.instance.listShareMembers(ImportHelper.getNumber(existingMember.get())).isEmpty()) {
                return Optional.of(ImportMsgUtils.noPermitToChangeStoreType());
            }
        }
        return Optional.empty();
    }
}

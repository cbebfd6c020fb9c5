/*
 * Validates import rows that describe share members. It requires an aggregation algorithm, a
 * parent that is not of unshared storage, and a source member with the same number that exists and
 * has a storage type allowed to be shared. For override imports it also requires an existing
 * record. Rows that are not share type pass straight through.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class ShareMemberValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String,Object> billData = bill.getData();
        // 验证共享成员数据完整性
        if (ImportHelper.isShareType(billData)) {
            // The aggregation algorithm must be present. Blank or whitespace-only text counts as
            // missing.
            Object aggObj = bill.getData().get("aggoprt");
            if (aggObj == null || aggObj.toString().trim().equals("")) {
                return Optional.of(ImportMsgUtils.noSpecificAggAlgorithm());
            }
            // A non-numeric value is reported as a wrong aggregation algorithm.
            int newAgg;
            try {
                newAgg = Integer.parseInt(aggObj.toString());
            } catch (NumberFormatException e) {
                return Optional.of(ImportMsgUtils.wrongAggAlgorithm(aggObj));
            }
            // Only 1 to 6 are accepted. For example, "7" parses and is rejected with 7, while "x"
            // fails parsing and the raw cell value is passed to the message instead.
            if (newAgg < 1 || newAgg > 6) {
                return Optional.of(ImportMsgUtils.wrongAggAlgorithm(newAgg));
            }
            // Assumes a parent was already recorded on the row, for example by
            // ParentNumberExistAndSetValidator. An empty Optional would make get() throw
            // NoSuchElementException.
            Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
            // 父成员类型为非共享，则错误
            if (StorageTypeEnum.UNSHARE.index.equals(parent.get().getString("storagetype"))) {
                return Optional.of(ImportMsgUtils.parentMemberIsNonShareType());
            }
            String memNumber = bill.getData().getString("number");
            // 源成员存在且非共享类型成员
            Optional<DynamicObject> storeMemberDy = PersistProxy.instance.getNonShareMember(memNumber,false);
            if (!storeMemberDy.isPresent()) {
                return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
            }
            String sourceStorageType = storeMemberDy.get().getString("storagetype");
            // A source member whose storage type is in NOT_PERMIT_SHARED_TYPES gets the same
            // message as a missing one.
            if (ImportHelper.NOT_PERMIT_SHARED_TYPES.contains(sourceStorageType)) {
                return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
            }
            DimensionImportContext context = ImportContextHolder.getImportContext();
            // 覆盖导入时，已存在的记录必须存在
            switch (context.getImportType()) {
                case OVERRIDE :
                    Optional<DynamicObject> sourceMember = RowDataExtUtil.getExistingRecord(bill);
                    if (!sourceMember.isPresent()) {
                        return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
                    }
                    break;
                default:
                    break;
            }

        }

        return Optional.empty();
    }
}

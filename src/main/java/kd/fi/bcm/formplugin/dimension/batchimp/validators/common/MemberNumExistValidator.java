/*
 * Checks member numbers against the import mode. NEW rows must use a number not yet present and
 * stay within the entity's length limit. OVERRIDE rows must target an existing member. Other modes
 * are not checked.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 成员编码是否重复
 */
public class MemberNumExistValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData billData) {
        if (ImportOperateType.NEW == ImportContextHolder.getImportType()) {
            if (isExitMemberNumber(billData)) {
                return Optional.of(ImportMsgUtils.existNumber());
            }
            String entityName = ImportContextHolder.getEntityName();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // Length is checked against the metadata of the entity being imported, and only after
            // the duplicate test.
            if (RowDataExtUtil.checkNumberLength(dataEntityType, billData)) {
                return Optional.of(ImportMsgUtils.tooLongOfNumber());
            }
        } else if (ImportOperateType.OVERRIDE == ImportContextHolder.getImportType()) {
            if (!isExitMemberNumber(billData)) {
                return Optional.of(ImportMsgUtils.notExistOverrideMember());
            }
        }
        return Optional.empty();
    }

    /**
     * Share-type rows count as existing when an existing record is resolved for the row. Other
     * rows are matched against every non-share member number, ignoring case.
     */
    private boolean isExitMemberNumber(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        if (ImportHelper.isShareType(data)) {
            return RowDataExtUtil.getExistingRecord(bill).isPresent();
        } else {
            Object number = data.get("number");
            // Example: importing "abc" when "ABC" exists counts as existing. The number column
            // must be non-null here, since toString is called on it.
            return PersistProxy.instance.listAllNonShareMemberNumbers().stream().anyMatch(x -> x.equalsIgnoreCase(number.toString()));
        }
    }
}

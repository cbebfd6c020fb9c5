/*
 * Checks that an imported permission class number exists in the current model. Rows without one
 * and share-type rows are skipped.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 导入的权限分类有效性校验
 */
public class PageHasPermClassAllowInValidator extends AbstractDimensionImportValidator {
    @Override
    public int getWeight() {
        // Middle weight among the validators shown here.
        return 50;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String permClassNumber = String.valueOf(data.get("sectoryclass"));
        //未导入权限分类或共享成员时不校验
        if (StringUtils.isEmpty(permClassNumber) || data.get("sectoryclass") == null || StorageTypeEnum.SHARE.index.equals(data.get("storagetype"))) {
            return Optional.empty();
        }
        DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(permClassNumber, getModelId());
        // The class is looked up by number in the model's read-only cache. No match means the
        // number is invalid.
        if (modelNumberClassEntity == null) {
            return Optional.of(ImportMsgUtils.importInvalidPermClass());
        } else {
            return Optional.empty();
        }
    }
}

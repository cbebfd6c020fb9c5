/*
 * Reads the model's CM006 parameter once per validator instance and then checks every row against
 * it. While the parameter is off, any row whose data is not of storage type is rejected. While it
 * is on, every row passes this check.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Objects;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class StorageValueValidator extends AbstractDimensionImportValidator {
    /**
     * 参数【CM006】未开启时，科目类型只能是存储类型
     */

    private volatile Boolean isDynamic = null;

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (Objects.isNull(isDynamic)) {
            synchronized (this) {
                if (Objects.isNull(isDynamic)) {
                    isDynamic = ConfigServiceHelper.getBoolParam(getModelId(), "CM006");
                }
            }
        }
        // 动态科目
        if (!isDynamic && !ImportHelper.isStorageType(bill.getData())) {
            return Optional.of(ImportMsgUtils.storeTypeShouldBeStoreOnDynamicComputeIsClose());
        }
        return Optional.empty();
    }
}

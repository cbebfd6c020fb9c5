/*
 * Checks the account scale only when the row has one. For storage or dynamic storage types, the
 * scale must be a whole number from -4 to 15. For the label type, any scale is rejected with a
 * storage-type message. Rows of other types pass.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class ScaleValueValidator extends AbstractDimensionImportValidator {
    private static final String ACCOUNTSCALE = "accountscale";
    private static final String STORAGETYPE = "storagetype";

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // The storage type is compared as text against the enum index, so a numeric cell and a
        // string cell with the same digits are treated alike.
        if (bill.getData() != null && (bill.getData().get(ACCOUNTSCALE) != null) && (StorageTypeEnum.STORAGE.index.equals(String.valueOf(bill.getData().get(STORAGETYPE))) ||
                StorageTypeEnum.DYNAMIC.index.equals(String.valueOf(bill.getData().get(STORAGETYPE))))) {
            String scaleString = String.valueOf(bill.getData().get(ACCOUNTSCALE));
            // A decimal point is rejected before parsing. For example, "2.0" fails here with the
            // same message that parseInt would produce.
            if (scaleString.contains(".")) {
                return Optional.of(ImportMsgUtils.scaleValueIllegal());
            }
            try {
                int scale = Integer.parseInt(scaleString);
                // Both ends of the range are inclusive: -4 and 15 pass, while -5 and 16 fail.
                if (scale < -4 || scale > 15) {
                    return Optional.of(ImportMsgUtils.scaleValueIllegal());
                }
                return Optional.empty();
            } catch (NumberFormatException e) {
                return Optional.of(ImportMsgUtils.scaleValueIllegal());
            }
        }else if (bill.getData() != null && (bill.getData().get(ACCOUNTSCALE)!= null)&&  StorageTypeEnum.LABEL.index.equals(String.valueOf(bill.getData().get(STORAGETYPE)))) {
            return Optional.of(ImportMsgUtils.storageTypeIllegal());
        }
        return Optional.empty();
    }
}

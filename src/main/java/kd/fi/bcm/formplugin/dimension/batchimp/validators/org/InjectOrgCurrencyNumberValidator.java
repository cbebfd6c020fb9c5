/*
 * Prepares an imported organization row for later checks by making sure a ctrlorg entry exists and
 * resolving the row's currency. A missing currency defaults to CNY. The number is looked up in the
 * read-only base-data cache, and an unknown code fails the row. For a known currency, a run that
 * is not a dry run also has the cache check and create the model's currency member. In both cases
 * the currency object is attached to the row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class InjectOrgCurrencyNumberValidator extends AbstractDimensionImportValidator {


    @Override
    public Optional<String> validate(ImportBillData bill) {
        injectCtrlOrgNumber(bill);
        Optional<String> checkCurrencyMsg = checkOrInjectCurrencyNumber(bill);
        if (checkCurrencyMsg.isPresent()) return checkCurrencyMsg;
        return Optional.empty();
    }

    //确保数据中存在控制组织键，值为空
    private void injectCtrlOrgNumber(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        // A null value is put under ctrlorg when the key is absent or its value is null, so later
        // reads find the key present.
        if (data.get("ctrlorg") == null) {
            data.put("ctrlorg", null);
        }
    }

    private Optional<String> checkOrInjectCurrencyNumber(ImportBillData bill) {
        String number ="";
        Map<String, Object> data = bill.getData();
        if (data.get("currency") == null) {
            // Only a missing or null cell falls back to CNY; any other value is read for its
            // number instead.
            number="CNY";
        } else {
            number = ImportHelper.getImportBillProp(bill, "currency.number").toString();
        }
        Optional<DynamicObject> currency = BatchImportReadOnlyCache.getBdCurrencyByNumber(number);
        if (currency.isPresent()) {
            // Dry runs skip the member-creation call; the currency is still attached to the row
            // below.
            if(!ImportContextHolder.isDryRun()) {
                BatchImportReadOnlyCache.checkCurrencyAndCreateCurrencyMember(getModelId(), number, currency.get().getString("name"));
            }
            RowDataExtUtil.addCurrency(bill, currency.get());
        } else {
            return Optional.of(ResManager.loadKDString("币别编码不存在。", "InjectOrgCurrencyNumberValidator_0", "fi-bcm-formplugin"));
        }
        return Optional.empty();
    }
}

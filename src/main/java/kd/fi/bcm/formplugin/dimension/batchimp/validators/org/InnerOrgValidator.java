/*
 * Checks the inner and outer intercompany flags of an imported organization row. If either flag is
 * set, bcm_icmembertree must hold the ICEntity and ICOEntity numbers for the model; both existence
 * results are queried once per instance and cached. An existing member may not have either flag
 * switched from yes to no. Finally, an independent legal entity must have exactly one of the two
 * flags, and a non-independent one may not have both.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class InnerOrgValidator extends AbstractDimensionImportValidator {
    private volatile Boolean isInnerExists = null;
    private volatile Boolean isOuterExists = null;

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        // Empty cells count as false; other values are cast straight to boolean.
        boolean isinnerorg = ObjectUtils.isEmpty(billData.get("isinnerorg")) ? false : (boolean)billData.get("isinnerorg");
        boolean isouterorg = ObjectUtils.isEmpty(billData.get("isouterorg")) ? false : (boolean)billData.get("isouterorg");
        boolean isIndepend = ObjectUtils.isEmpty(billData.get("isindependentorg")) ? false : (boolean)billData.get("isindependentorg");
        if(isinnerorg || isouterorg){
            // Both results are computed together under the instance lock, so the first row with
            // either flag set runs two queries and later rows reuse them.
            if (Objects.isNull(isInnerExists) || Objects.isNull(isOuterExists)) {
                synchronized (this) {
                    if (Objects.isNull(isInnerExists) || Objects.isNull(isOuterExists)) {
                        isInnerExists = QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{
                                new QFilter("model", "=", getModelId()), new QFilter("number","=", "ICEntity")
                        });
                        isOuterExists = QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{
                                new QFilter("model", "=", getModelId()), new QFilter("number","=", "ICOEntity")
                        });
                    }
                }
            }
            // Each flag requires only its own node, so an inner-only row passes even when
            // ICOEntity is absent.
            if((isinnerorg && !isInnerExists) || (isouterorg && !isOuterExists))
                return Optional.of(ResManager.loadKDString("往来组织不存在，请按规范填写模板。", "InnerOrgValidator_0", "fi-bcm-formplugin"));
        }
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
        boolean isOverride = existingRecord.isPresent();
        if (isOverride) {
            boolean isChangeYesToNoOnInner =
                    existingRecord.get().getBoolean("isinnerorg") && !isinnerorg;
            DynamicObject entityPart = existingRecord.get().getDynamicObject("entitypart");
            // The outer flag is read from the entitypart sub-object; when that object is null, the
            // outer change is not checked.
            boolean isChangeYesToNoOnOuter =
                    Objects.nonNull(entityPart) && entityPart.getBoolean("isouterorg") && !isouterorg;
            if(isChangeYesToNoOnInner || isChangeYesToNoOnOuter)
                return Optional.of(ImportMsgUtils.notPermitOverrideInnerOrg());
        }
        // Independent with inner only, or with outer only, passes; independent with neither or
        // with both fails. Non-independent passes unless both flags are set.
        if ((isIndepend && ((!isinnerorg && isouterorg) || (isinnerorg && !isouterorg))) ||
                ((!isIndepend) && (!isinnerorg || !isouterorg))) {
            return Optional.empty();
        }
        String msg = ResManager.loadKDString("必须选择组织为外部往来组织或者内部往来组织。", "InnerOrgValidator_1", "fi-bcm-formplugin");
        return Optional.of(msg);
    }
}

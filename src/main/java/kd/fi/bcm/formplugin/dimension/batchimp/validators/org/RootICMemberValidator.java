/*
 * Makes sure the intercompany dimension of the model holds the root member ICEntity before an
 * organization row flagged as an internal organization is imported. The check reads the dimension
 * through the batch import read-only cache and builds a message from the row's model and dimension
 * numbers when the member is missing.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 内部单位维度中往来组织根成员存在性校验
 *
 */
public class RootICMemberValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Only the literal false, in any case, skips the check; a missing flag becomes "0" and is
        // still checked, as is any other value.
        Map<String, Object> billData = bill.getData();
        // 根据体系Id获取内部单位维度Id
        long micDimentionID = ImportHelper.getIcDimensionID(getModelId());
        String isInnerOrg=billData.get("isinnerorg") == null ? "0" :billData.get("isinnerorg").toString();
        if(isInnerOrg.equalsIgnoreCase("FALSE")){
            return Optional.empty();
        }
        // The lookup goes through the import's read-only cache, keyed by dimension id, member
        // number and model id.
        if (!BatchImportReadOnlyCache
                .getIcMemberByNumber(micDimentionID, "ICEntity", getModelId()).isPresent()) {
            String sModelNumber=ImportHelper.getImportBillProp(bill,"model.number").toString();
            String sDimensionNumber=ImportHelper.getImportBillProp(bill, "dimension.number").toString();

            // The placeholders are filled in order with the member number, the model number and
            // the dimension number, both of the latter taken from the bill's properties.
            String msg = String.format(ResManager.loadKDString("往来组织“%1$s”在体系“%2$s”的维度“%3$s”中不存在，请按规范填写模板。",
                    "RootICMemberValidator_0","fi-bcm-formplugin",new Object[0]), "ICEntity",
                    sModelNumber,sDimensionNumber);
            return Optional.of(msg);
        }

        return Optional.empty();
    }

}

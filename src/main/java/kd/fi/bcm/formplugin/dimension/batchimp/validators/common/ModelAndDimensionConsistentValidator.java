/*
 * Rejects a row whose dimension differs from the dimension chosen for the import, comparing the
 * two by number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 导入成员的维度与导入上下文的维度是否一致
 */
public class ModelAndDimensionConsistentValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        Map<String, Object> data = bill.getData();
        // The dimension column holds JSON text, which is parsed into a map to read its number
        // entry. The column must therefore be present.
        Object dimNumber = SilentJSONUtils.cast(data.get("dimension").toString(), LinkedHashMap.class).get("number");
        // Objects.equals treats two nulls as equal, so the row passes when the numbers match or
        // both are missing.
        if (!Objects.equals(context.getImportDimension().getString("number"), dimNumber)) {
            return Optional.of(ImportMsgUtils.inconsistentDimensionWithReportHead());
        }
        return Optional.empty();
    }
}

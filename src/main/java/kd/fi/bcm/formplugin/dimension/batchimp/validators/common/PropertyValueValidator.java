/*
 * Resolves every custom-property column of an import row to a stored property value and attaches
 * the results to the row. The check is skipped when importing new organisation members for a
 * shared group or EPM app context. Any column whose value cannot be found fails the row with a
 * message naming the property and value.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.lang.StringUtils;

public class PropertyValueValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData billData) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // 跳过公共集团基础资料、EpMapp自定义属性值校验
        if ((context.isBGMD() || context.isEPMapp()) && "bcm_entitymembertree".equals(context.getEntityName())
                && ImportOperateType.NEW == context.getImportType()) {
            return Optional.empty();
        }
        return checkPropertyValueNewVersion(billData);
    }

    /**
     * 自定义属性值验证
     */
    private Optional<String> checkPropertyValueNewVersion(ImportBillData bill) {
        Map<String,Object> billData = bill.getData();
        // Keyed by property name. Each entry holds the Integer/Long pair returned by the lookup,
        // and the whole map is handed to the row at the end.
        Map<String, Pair<Integer,Long>> definedPropSeqIdMap = new HashMap<>(3);
        for (Map.Entry<String, Object> entry: billData.entrySet()) {
            String colName = entry.getKey();
            if (ExportUtil.isValueDefinedPropertyColumnName(colName)) {//自定义属性列
                String definedProperty = ExportUtil.extractDefinedPropertyName(colName);
                // A null or empty cell becomes the empty string, and other values are trimmed, so
                // " High " is looked up as "High".
                String propValue = Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString())
                        ? StringUtils.EMPTY
                        : entry.getValue().toString().trim();
                Optional<Pair<Integer,Long>> definedPropId = ImportContextHolder.getDefinedProperty(definedProperty, propValue, getModelId(), getDimensionId());
                if (!definedPropId.isPresent()) {
                    // The first unresolved column ends the loop. Results from columns already
                    // resolved are not attached to the row.
                    return Optional.of(ImportMsgUtils.noSpecificDefinedPropExists(definedProperty,propValue));
                } else {
                    definedPropSeqIdMap.put(definedProperty,definedPropId.get());
                }
            }
        }
        // Reached only when every property column resolved. A row with no property columns still
        // gets an empty map.
        RowDataExtUtil.addDefinedProps(bill,definedPropSeqIdMap);
        return Optional.empty();
    }
}

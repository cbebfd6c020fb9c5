/*
 * Validates the data type column of an imported member. Enum types need a known enum name, which
 * is resolved to an id. Date types may not use aggregation values 1 through 4. Rows without a
 * datatype column pass untouched.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.AccountDataTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote 1. 枚举/日期类型校验
 * 2. 根据枚举类型名称获取枚举类型ID
 * 3. 日期类型的聚合方式校验
 */
public class EnumAndDataTypeValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        if (!billData.containsKey("datatype")) {
            return Optional.empty();
        }

        String dataTypeStr = ImportHelper.getImportBillProp(bill, "datatype").toString();
        // An empty data type is read as 0.
        int dataType = StringUtils.isEmpty(dataTypeStr) ? 0 : Integer.parseInt(dataTypeStr);
        if (AccountDataTypeEnum.ENUM.getIndex() == dataType) {
            // 1. 枚举校验：数据类型为枚举但未填写枚举名称
            String enumValueName = ImportHelper.getImportBillProp(bill, "enumitem.name").toString();
            if (StringUtils.isEmpty(enumValueName)) {
                return Optional.of(ImportMsgUtils.enumTypeError());
            }
            // 2. 根据枚举类型名称获取枚举类型ID
            Optional<Long> enumId = BatchImportReadOnlyCache.mapEnumToId(getModelId(), getDimensionId(), enumValueName);
            // 如果找不到枚举类型ID，则返回错误
            if (!enumId.isPresent()) {
                return Optional.of(ImportMsgUtils.invalidEnumError(enumValueName));
            }
            // Besides checking, the validator hands the resolved enum id to
            // RowDataExtUtil.addValue together with the bill.
            RowDataExtUtil.addValue(bill, enumId.get());
        } else if (AccountDataTypeEnum.DATE.getIndex() == dataType) {
            // 3. 日期类型不允许使用索引 1 至 4 的聚合方式
            Object aggObj = bill.getData().get("aggoprt");
            if (aggObj != null && StringUtils.isNotEmpty(aggObj.toString())) {
                int newAgg = Integer.parseInt(aggObj.toString());
                // Example: aggoprt "2" on a date row is rejected, while "0", "5" or a blank value
                // pass.
                if (newAgg >= 1 && newAgg <= 4) {
                    return Optional.of(ImportMsgUtils.dateTypeError());
                }
            }
        }
        return Optional.empty();
    }
}

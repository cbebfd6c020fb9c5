/*
 * Checks one imported enum-value row and returns the first problem it finds as a message, or empty
 * when the row passes. It reads the row's fields and runs format and length checks. It then
 * compares the row with the enum item held in the import context and with the thread's
 * EnumValueDBCache maps of names, numbers and parent-to-child names. A row that matches a stored
 * record is an update and must not clash with other names or form a cycle; any other row is new
 * and must use an unused number and name.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.enums;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.DemensionEnumImport;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.util.RegexUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>枚举值导入的编码及名称校验</p>
 */
public class EnumNewValueValidator implements IDimensionImportValidator {

    /**
     * Matches digits, a dot and three or more decimals, so for numeric datatypes "12.345" is
     * rejected while "12.34" and "12" pass.
     */
    private final static String pattern = "^\\d+\\.\\d{3,}$";

    /**
     * Checks run in a fixed order and the first failure is returned, so a row with both an empty
     * name and a wrong enum item reports only the name.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {

        DimensionImportContext context = ImportContextHolder.getImportContext();
        // Whether a stored record exists for this row decides below whether it is handled as an
        // update or as a new value.
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);

        Map<String, Object> billData = bill.getData();

        // Both maps come from this import's cache (its thread's), so they reflect rows already saved in this
        // import as well as the loaded data.
        Map<String, DynamicObject> name2Enum = EnumValueDBCache.getName2Enum();

        Map<String, DynamicObject> num2Enum = EnumValueDBCache.getNum2Enum();
        //枚举值编码
        String number = billData.get("number").toString();
        //枚举值名称
        String enumvalue = billData.get("enumvalue").toString();
        //枚举编码
        String eiNumber = ((JSONObject) billData.get("enumitemid")).get("number").toString();
        //枚举数据类型
        String datatype = billData.get("datatype").toString();

        if (StringUtils.isEmpty(number)) {
            return Optional.of(ImportMsgUtils.noNumberOfEnumValue());
        }

        // Number and name limits of 50 and 200 are counted in Java chars, after the number was
        // found non-empty.
        if (number.length() > 50) {
            return Optional.of(ImportMsgUtils.checkLengthOfEnumValueNum());
        }

        if (!RegexUtils.isOnlyNumber(number)) {
            return Optional.of(ImportMsgUtils.numberOfEnumValueNumber());
        }

        if (StringUtils.isEmpty(enumvalue)) {
            return Optional.of(ImportMsgUtils.noNameOfEnumValue());
        }

        if (enumvalue.length() > 200) {
            return Optional.of(ImportMsgUtils.checkLengthOfEnumValueName());
        }

        Object parent = billData.get("parent");
        if (parent != null) {
            // A parent object without an enumvalue is rejected, and the parent must be found by
            // that name.
            Object pEnumValue = ((JSONObject) parent).get("enumvalue");
            if (pEnumValue == null) {
                return Optional.of(ImportMsgUtils.isNullOfPNameOfEnumValue());
            }
            if (!name2Enum.containsKey(pEnumValue)) {
                return Optional.of(ImportMsgUtils.noParentNameOfEnumValue());
            }
            // The parent's number is only checked when it is non-empty, so a parent given by name
            // alone is accepted.
            Object pNumObj = ((JSONObject) parent).get("number");
            if (pNumObj != null && StringUtils.isNotEmpty(pNumObj.toString()) && !num2Enum.containsKey(pNumObj)) {
                return Optional.of(ImportMsgUtils.noParentNumberOfEnumValue());
            }
            //上级枚举值赋值
            RowDataExtUtil.addParent(bill, name2Enum.get(pEnumValue.toString()));
        }

        if (StringUtils.isEmpty(eiNumber)) {
            return Optional.of(ImportMsgUtils.noNumberOfEnumItem());
        }

        //导入关联的枚举项
        DynamicObject enumItemDy = context.getImportDimension();
        String enumNumber = enumItemDy.getString("number");
        String datatypeOld = enumItemDy.getString("datatype");
        // The row's enum item number and datatype must equal those of the enum item this import
        // targets, taken from the import context, so a row can neither move a value to another
        // item nor change its type.
        if (!enumNumber.equals(eiNumber)) {
            return Optional.of(ImportMsgUtils.incorrectNumOfEnumItem());
        }

        if (StringUtils.isEmpty(datatype)) {
            return Optional.of(ImportMsgUtils.noDatatypeOfEnumValue());
        }

        if (!datatypeOld.equals(datatype)) {
            return Optional.of(ImportMsgUtils.incorrectDtOfEnumItem());
        }
        //验证枚举值与放入数据类型是否匹配
        String msg = checkMateOfNameAndDataType(enumvalue, datatype);
        // The check returns an empty string when the value fits its datatype.
        if (StringUtils.isNotEmpty(msg)) {
            return Optional.of(msg);
        }

        if (existingRecord.isPresent()) {
            //若库中不存在传入的枚举值编码
            if (!num2Enum.containsKey(number)) {
                //库中若不存在传入的枚举值名称
                if (!name2Enum.containsKey(enumvalue)) {
                    return Optional.of(ImportMsgUtils.noExistsOfEnumValue());
                }
                //若存在,则根据名称获取枚举值编码并验证其为空
                DynamicObject evDy = name2Enum.get(enumvalue);
                if (evDy == null) {
                    return Optional.of(ImportMsgUtils.noExistsOfEnumValue());
                }
                String oldNum = evDy.getString("number");
                // A row may give a number to a stored value that has none by matching its name; if
                // that value already has a number, the row is a mismatch. For example, a row with
                // number "7" and name "A" fails when the stored "A" already has number "3".
                if (StringUtils.isNotEmpty(oldNum)) {
                    return Optional.of(ImportMsgUtils.notMateNameAndNumberOfEnumValue());
                }
            } else {
                //存在编码，按编码获取枚举值
                DynamicObject evDy = num2Enum.get(number);
                if (evDy == null) {
                    return Optional.of(ImportMsgUtils.notFoundEnumValue());
                }
                //系统枚举值不允许修改
                int issysenumvalue = evDy.getInt("issysenumvalue");
                String localeValue = ResManager.getLocaleString("业务类型", "ExtDimEditPlugin_8", "fi-bcm-formplugin").getLocaleValue();
                // System values are rejected unless their name equals the localized text loaded
                // under ExtDimEditPlugin_8, which stays editable.
                if (issysenumvalue == 1 && !evDy.getString("name").equals(localeValue)) {
                    return Optional.of(ImportMsgUtils.unableOverrideSysEnum());
                }
                String name = evDy.getString("name");
                //过滤掉name
                Set<String> otherNames = new HashSet<>(name2Enum.keySet());
                // Removing the record's own name lets an update keep its name while still
                // rejecting a name held by any other value.
                otherNames.remove(name);
                if (otherNames.contains(enumvalue)) {
                    return Optional.of(ImportMsgUtils.existSameNameOfEnumValue());
                }
            }
            //验证枚举值是否存在循环引用
            if (parent != null) {
                // A parent without a number key is skipped here.
                String pNumber = ((JSONObject) parent).getString("number");
                String pName = ((JSONObject) parent).get("enumvalue").toString();
                if (StringUtils.isNotEmpty(pNumber)) {
                    // pId2Names is keyed by parent id and holds child names, so looking up this
                    // row's id gives its children; if the chosen parent is among them, the row
                    // would become a child of its own child.
                    Set<String> enumValues = EnumValueDBCache.getpId2Names().get(billData.get("id"));
                    //存在循环引用
                    if (CollectionUtils.isNotEmpty(enumValues) && enumValues.contains(pName)) {
                        return Optional.of(ImportMsgUtils.existCircleRefer());
                    }
                }
            }
        } else {
            // For a new row both keys must be free; the number is checked first, so a row that
            // clashes on both reports the number.
            if (num2Enum.containsKey(number)) {
                return Optional.of(ImportMsgUtils.numberExistsOfEnumValue());
            }
            if (name2Enum.containsKey(enumvalue)) {
                return Optional.of(ImportMsgUtils.nameExistsOfEnumValue());
            }
        }
        return Optional.empty();
    }

    /**
     * <p>验证枚举值与放入数据类型是否匹配</p>
     *
     * @return 不匹配时的提示信息，匹配时为空字符串
     */
    private String checkMateOfNameAndDataType(String enumvalue, String datatype) {

        // Datatypes "1" and "5" need a numeric value without three or more decimals, "4" needs a
        // yyyy-MM-dd date, and any other datatype accepts any text.
        switch (datatype) {
            case "1":
            case "5":
                try {
                    // Double.parseDouble also accepts forms such as "1e3" or surrounding spaces,
                    // so those pass this step.
                    Double.parseDouble(enumvalue);
                } catch (Exception e) {
                    return ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                }
                if (enumvalue.matches(pattern)) {
                    return ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                }
                break;
            case "4":
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // SimpleDateFormat is lenient by default and parse(String) may stop before the
                    // end of the text, so short fields, out-of-range parts or trailing text can
                    // still parse; the length tests and DemensionEnumImport.isValid below narrow
                    // that.
                    sdf.parse(enumvalue);
                    //年、月、日的位数须严格符合yyyy-MM-dd
                    int indexOne = enumvalue.indexOf("-");
                    // Both hyphens exist at this point because parse fails without them, so
                    // neither index is -1 when the substrings are cut.
                    int indexTwo = enumvalue.indexOf("-", indexOne + 1);
                    // A value whose month has one digit passes the lenient parse but fails the
                    // second length test, and trailing text after the day fails the third.
                    if (enumvalue.substring(0, indexOne).length() != 4
                            || enumvalue.substring(indexOne + 1, indexTwo).length() != 2
                            || enumvalue.substring(indexTwo + 1).length() != 2
                            || !DemensionEnumImport.isValid(enumvalue, "yyyy-MM-dd")) {
                        return ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                    }
                } catch (ParseException e) {
                    return ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                }
                break;
        }
        // An empty string tells validate that the value matched its datatype.
        return "";
    }
}

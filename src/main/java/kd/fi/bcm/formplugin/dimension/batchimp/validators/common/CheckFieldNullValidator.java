/*
 * Checks an imported row's basic fields in a fixed order and returns the first failure as a
 * localized message. The number must be present and well-formed, and the name present. The parent
 * number must be present except in currency member trees. The name is also normalized in place, a
 * map becoming a LocaleString and a plain value a trimmed string, so later validators see the
 * converted value.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class CheckFieldNullValidator extends AbstractDimensionImportValidator {

    /**
     * This is only Objects.nonNull, so an empty string counts as present.
     */
    private static volatile Predicate<Object> notNull = x -> Objects.nonNull(x);

    //编码规则：不能以小数点、软连字符（-）开头；只能包含数字、字母、小数点和软连字符（.-_）特殊符号；小数点不能连续，且小数点不能位于首字母；不能有空格（包含中间和前后）
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*");

    @Override
    public Optional<String> validate(ImportBillData billData) {
        Map<String, Object> data = billData.getData();
        if (!notNull.test(data.get("number"))) {
            return Optional.of(ResManager.loadKDString("编码为空！", "CheckFieldNullValidator_0", "fi-bcm-formplugin"));
        }
        if (!this.formatYes(data.get("number").toString())) {
            return Optional.of(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和连接符以外的字符，不可以半角小数点和连接符开头，小数点之间必须有其他字符，请修改后重试。", "CheckFieldNullValidator_1", "fi-bcm-formplugin"));
        }
        Object name = data.get("name");
        if (!notNull.test(data.get("name"))) {
            return Optional.of(ResManager.loadKDString("名称为空！", "CheckFieldNullValidator_2", "fi-bcm-formplugin"));
        }
        if (name instanceof Map) {
            data.put("name", LocaleString.fromMap((Map<String, String>) name));
        } else {
            data.put("name", name.toString().trim());
        }
        // The parent value is serialized and parsed back as a map to read its number; currency
        // member trees need no parent.
        if (!ImportContextHolder.getEntityName().equals("bcm_currencymembertree") &&
                (!notNull.test(data.get("parent")) ||
                !notNull.test(SilentJSONUtils.cast(data.get("parent").toString(), LinkedHashMap.class).get("number")))) {
            return Optional.of(ResManager.loadKDString("直接上级编码为空。", "CheckFieldNullValidator_3", "fi-bcm-formplugin"));

        }
        if (ImportOperateType.NEW != ImportContextHolder.getImportType()) {
            Object storageType = data.get("storagetype");
            if (storageType != null && !notNull.test(storageType)) {
                return Optional.of(ResManager.loadKDString("必录项不能为空。", "CheckFieldNullValidator_4", "fi-bcm-formplugin"));
            }
        }

        return Optional.empty();
    }

    /**
     * matches() requires the whole string to fit: a letter or digit first, then only letters,
     * digits, '.', '_' or '-'. The second check rejects consecutive dots, so "A..1" fits the
     * pattern but fails here, "A.1" passes, and "-A" and "A 1" fail the pattern.
     */
    private boolean formatYes(String number) {
        //编码规则：不能以小数点、软连字符（-）开头；只能包含数字、字母、小数点和软连字符（.-_）特殊符号；小数点不能连续，且小数点不能位于首字母；不能有空格（包含中间和前后）
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }
        if (number.contains("..") || number.startsWith(".")) {
            return false;
        }
        return true;
    }
}

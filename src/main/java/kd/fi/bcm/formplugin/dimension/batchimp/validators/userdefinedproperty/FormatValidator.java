/*
 * Checks an imported row's number format, then the number and name lengths against the entity
 * metadata, and returns the first failing message. The entity type comes from the entity name held
 * in the import context, so that context must be set before validate runs.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>公共编码校验</h1>
 */
public class FormatValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 1500;
    }

    /**
     * The whole number must start with a letter or digit, and every later character must be a
     * letter, digit, dot, underscore or hyphen. Because matches() anchors the end, "AB#" fails,
     * and an empty string fails too.
     */
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._-]*");

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();
        if (!formatYes(billData.get("number").toString())) {
            return Optional.of(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和连接符以外的字符，"
                            + "不可以半角小数点和连接符开头，小数点之间必须有其他字符，请修改后重试。",
                    "CheckFieldNullValidator_1", "fi-bcm-formplugin", new Object[0]));
        }
        String entityName = ImportContextHolder.getEntityName();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // The number length is checked before the name length, so a row that is too long in both
        // reports only the number.
        if (RowDataExtUtil.checkNumberLength(dataEntityType, bill)) {
            return Optional.of(ImportMsgUtils.tooLongOfNumber());
        }
        if (RowDataExtUtil.checkNameLength(dataEntityType, bill)) {
            return Optional.of(ImportMsgUtils.tooLongOfName());
        }
        return Optional.empty();
    }

    private boolean formatYes(String number) {
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches()) {
            // Catches consecutive dots, which the pattern allows: "A.B-1" passes but "A..B" fails.
            if (number.contains("..") || number.startsWith(".")) {
                return false;
            }
            return true;
        }
        return false;
    }

}

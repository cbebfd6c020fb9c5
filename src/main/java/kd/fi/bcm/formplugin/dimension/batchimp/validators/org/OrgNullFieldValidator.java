/*
 * Checks the fields of an organization member row in a fixed order and returns the message for the
 * first one that fails. In the consolidation context the row must name an organization view with a
 * non-empty number. Number, name, simple name and description each have a maximum length, and a
 * field that is missing is not checked.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 组织成员空字段校验
 *
 */
public class OrgNullFieldValidator extends AbstractDimensionImportValidator {

    /**
     * Name, simple name and description arrive as locale maps, so their lengths are taken from the
     * value getLocaleValue selects rather than from every language.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {

        Map<String, Object> data = bill.getData();
        // A missing cslscheme value ends the check through the null test first, so the JSON cast
        // runs only when a value is present; its number key is still expected to exist.
        if (ImportContextHolder.getImportContext().isCM()
                && (Objects.isNull(data.get("cslscheme"))
                || StringUtils.isEmpty((SilentJSONUtils.cast(data.get("cslscheme").toString(),
                LinkedHashMap.class)).get("number").toString()))) {
            // 组织视图编码为空
            return Optional.of(ResManager.loadKDString("组织视图编码为空。", "OrgNullFieldValidator_0",
                    "fi-bcm-formplugin",new Object[0]));
        }
        // 长度校验
        if (data.get("number") != null && data.get("number").toString().length() > 50) {
            // For example, a 51-character number fails here before the name is looked at.
            return Optional.of(ResManager.loadKDString("编码长度不得超过50。", "OrgNullFieldValidator_2",
                    "fi-bcm-formplugin",new Object[0]));
        }

        if (data.get("name") != null && LocaleString.fromMap((Map<String, String>) data.get("name"))
                .getLocaleValue().length() > 200) {
            return Optional.of(ResManager.loadKDString("名称长度不得超过200。", "OrgNullFieldValidator_3",
                    "fi-bcm-formplugin",new Object[0]));
        }

        if (data.get("simplename") != null && LocaleString
                .fromMap((Map<String, String>) data.get("simplename")).getLocaleValue().length() > 50) {
            return Optional.of(ResManager.loadKDString("简称长度不得超过50。", "OrgNullFieldValidator_4",
                    "fi-bcm-formplugin",new Object[0]));
        }

        if (data.get("description") != null && LocaleString
                .fromMap((Map<String, String>) data.get("description")).getLocaleValue().length() > 255) {
            return Optional.of(ResManager.loadKDString("说明长度不能超过255。", "OrgNullFieldValidator_5",
                    "fi-bcm-formplugin",new Object[0]));
        }

        return Optional.empty();
    }

    /**
     * Fixed weight 2000, returned to the validator framework and higher than the 1004 used by the
     * parent-number check.
     */
    @Override
    public int getWeight() {
        return 2000;
    }
}

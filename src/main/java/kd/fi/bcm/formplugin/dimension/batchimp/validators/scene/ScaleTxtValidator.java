/*
 * Checks the currency scale text of a scene row in two passes. First every comma-separated entry
 * must match currency-letters, a colon and a scale. Then every currency named must be a member of
 * the model's currency tree, leaving out the four built-in members excluded from the query. Any
 * entry that fails the format stops the check at once; unknown currencies are collected and
 * reported together.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 场景导入 校验币种精度文本是否合法
 *
 */
public class ScaleTxtValidator extends AbstractDimensionImportValidator {

    /**
     * An entry is optional letters, a colon and a scale from -4 to 15 (-1..-4, 0..9 or 10..15),
     * with spaces allowed at either end; for example " CNY:2 " and "USD:-1" match, "CNY:16" does
     * not.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*[A-Za-z]*:(-[1-4]|[0-9]|1[0-5])\\s*$");


    @Override
    public Optional<String> validate(ImportBillData bill) {

        // Empty or missing text skips the whole check.
        String scaletext = bill.getData().getString("scaletext");

        if (StringUtils.isNotEmpty(scaletext)) {
            String[] currencyScale = scaletext.split(",");
            List<String> currencies = new ArrayList<>(currencyScale.length);
            List<String> sysCurrencies = new ArrayList<>();
            for(String currencyScaleStr : currencyScale){
                if (!PATTERN.matcher(currencyScaleStr).find()) {
                    return Optional.of(ImportMsgUtils.scaleTxtNotValid());
                }
                // The pattern allows only one colon, so the first part is always the currency
                // code, trimmed of the spaces the pattern permits.
                String[] curAndScale = currencyScaleStr.split(":");
                currencies.add(curAndScale[0].trim());

            }

            // The query excludes the four built-in members, so naming one of them in the text
            // counts as unsupported.
            DynamicObjectCollection curs = QueryServiceHelper.query("bcm_currencymembertree","id,number",
                    new QFilter("model","=",getModelId())
                            .and("number","not in",new String[]{CurrencyEnum.CURRENCY.number, CurrencyEnum.DC.number, CurrencyEnum.EC.number, CurrencyEnum.PC.number}).toArray());

            curs.forEach(dyn->sysCurrencies.add(dyn.getString("number")));

            // Matching is exact and case-sensitive, so "cny" is reported if the tree holds "CNY".
            List<String> notSupportedCurs = currencies.stream().filter(cur -> !sysCurrencies.contains(cur)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notSupportedCurs)) {
                return Optional.of(ImportMsgUtils.scaleTxtCurNotSupported(String.join(",", notSupportedCurs)));
            }

        }

        return Optional.empty();
    }

}

package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrencyScaleHandler {

    public static Map<String,Integer> getAccountScale(long modelId, List<String> accountnumber) {
        return getAccountScale(modelId, accountnumber == null ? null : new java.util.LinkedHashSet<>(accountnumber));
    }

    public static Map<String,Integer> getAccountScale(long modelId, Set<String> accountnumber) {
        // Account number -> decimal places set for the account in the model (bcm_accountscale); accounts
        // without a setting are absent. When an account appears twice, the first row wins.
        Map<String,Integer> result = new java.util.HashMap<>(16);
        if (accountnumber == null || accountnumber.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("accountnumber", "in", accountnumber));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_accountscale",
                "accountnumber, scale", new kd.bos.orm.query.QFilter[]{filter})) {
            result.putIfAbsent(row.getString("accountnumber"), row.getInt("scale"));
        }
        return result;
    }

    public static int getCurrencyScale(String number, String currency, String cube) {
        // Decimal places of scenario number for currency currency in model cube (numbers), from the scenario's scale
        // entries; 2 when none is set.
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(cube);
        return currencyScale(modelId == null ? 0L : modelId, number, currency);
    }

    private static int currencyScale(long modelId, String scenario, String currency) {
        kd.bos.orm.query.QFilter[] filters = {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("number", "=", scenario),
                new kd.bos.orm.query.QFilter("scaleentry.currency.number", "=", currency)};
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree",
                "scaleentry.scale as scale", filters);
        return row != null && row.get("scale") != null ? row.getInt("scale") : 2;
    }

    public static int getNewCurrencyScale(long modelId, String number, String cvtCurrencyNumber, String accNum) {
        // Arguments: model, scenario, currency, account (numbers). The account's own scale wins; otherwise the
        // scenario's scale for the currency (2 when none is set).
        if (accNum != null && !accNum.isEmpty()) {
            Integer accountScale = getAccountScale(modelId, java.util.Collections.singleton(accNum)).get(accNum);
            if (accountScale != null) {
                return accountScale;
            }
        }
        return currencyScale(modelId, number, cvtCurrencyNumber);
    }

    public static BigDecimal handleByScaleEnum(BigDecimal numVal, int scale) {
        // The value rounded half-up to the scale (decimal places); a negative scale leaves it as it is.
        if (numVal == null || scale < 0) {
            return numVal;
        }
        return numVal.setScale(scale, java.math.RoundingMode.HALF_UP);
    }
}

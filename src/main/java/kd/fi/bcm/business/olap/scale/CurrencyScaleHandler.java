package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrencyScaleHandler {

    public static Map<String,Integer> getAccountScale(long arg0, List<String> arg1) {
        return getAccountScale(arg0, arg1 == null ? null : new java.util.LinkedHashSet<>(arg1));
    }

    public static Map<String,Integer> getAccountScale(long arg0, Set<String> arg1) {
        // Account number -> decimal places set for the account in the model (bcm_accountscale); accounts
        // without a setting are absent. When an account appears twice, the first row wins.
        Map<String,Integer> result = new java.util.HashMap<>(16);
        if (arg1 == null || arg1.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("accountnumber", "in", arg1));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_accountscale",
                "accountnumber, scale", new kd.bos.orm.query.QFilter[]{filter})) {
            result.putIfAbsent(row.getString("accountnumber"), row.getInt("scale"));
        }
        return result;
    }

    public static int getCurrencyScale(String arg0, String arg1, String arg2) {
        // Decimal places of scenario arg0 for currency arg1 in model arg2 (numbers), from the scenario's scale
        // entries; 2 when none is set.
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(arg2);
        return currencyScale(modelId == null ? 0L : modelId, arg0, arg1);
    }

    private static int currencyScale(long modelId, String scenario, String currency) {
        kd.bos.orm.query.QFilter[] filters = {new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("number", "=", scenario),
                new kd.bos.orm.query.QFilter("scaleentry.currency.number", "=", currency)};
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree",
                "scaleentry.scale as scale", filters);
        return row != null && row.get("scale") != null ? row.getInt("scale") : 2;
    }

    public static int getNewCurrencyScale(long arg0, String arg1, String arg2, String arg3) {
        // Arguments: model, scenario, currency, account (numbers). The account's own scale wins; otherwise the
        // scenario's scale for the currency (2 when none is set).
        if (arg3 != null && !arg3.isEmpty()) {
            Integer accountScale = getAccountScale(arg0, java.util.Collections.singleton(arg3)).get(arg3);
            if (accountScale != null) {
                return accountScale;
            }
        }
        return currencyScale(arg0, arg1, arg2);
    }

    public static BigDecimal handleByScaleEnum(BigDecimal arg0, int arg1) {
        // The value rounded half-up to the scale (decimal places); a negative scale leaves it as it is.
        if (arg0 == null || arg1 < 0) {
            return arg0;
        }
        return arg0.setScale(arg1, java.math.RoundingMode.HALF_UP);
    }
}

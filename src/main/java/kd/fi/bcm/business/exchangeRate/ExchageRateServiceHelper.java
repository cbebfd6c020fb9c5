package kd.fi.bcm.business.exchangeRate;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;

import com.google.common.collect.Table;
import java.math.BigDecimal;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

import java.util.Map;
import java.util.Set;

public class ExchageRateServiceHelper {

    public static Map<String,Object> getUserdefinedrateAccount(Long modelId) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:1136
        return null;
    }

    public static Set<String> getUserdefinedrateAccountIgnoreCase(long modelId) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1109
        return null;
    }

    public static void delExchangeRatePlanFilter(QFilter modelFilter, String text) {
        // PENDING formplugin/BCMBaseFunction.java:622; formplugin/BCMBaseFunction.java:625
    }

    public static Map<String, String> getUserdefinedrateNum2NameIgnoreCase(long id) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:537
        return null;
    }

    public static ResultBox sysImportRate(FixedItem context, Table<String,String,BigDecimal> table) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:739; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1777
        return null;
    }

    public static boolean isuserdefinedAcctWithIgnoreCase(String field) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1113
        return false;
    }

    public static ResultBox calcaluateRateFormula(FixedItem ctx) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1128
        return null;
    }

    public static void saveExchangeRate4Rows(List<Pair<String,String>> list, List<DynamicObject> list2, String text, String text2, boolean flag, Set<String> set, OlapSourceEnum olapSourceEnum) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:1125
    }

}

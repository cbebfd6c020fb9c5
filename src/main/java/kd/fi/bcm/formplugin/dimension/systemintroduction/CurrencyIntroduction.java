/*
 * Name sync for currency members, matching their numbers against all platform currency rows
 * instead of a per-member source lookup.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币种导入系统差异处理
 */
public class CurrencyIntroduction extends AbstractIntroduction {
    /**
     * Number and name are loaded for matching and renaming.
     */
    protected String syncField = "number,name";

    public CurrencyIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    @Override
    DynamicObject[] getNeedDimensionMembers() {
        String entityName = "bcm_currencymembertree";
        return BusinessDataServiceHelper.load(entityName, this.syncField, this.getSystemTypeOfBcmTreeMember().toArray());
    }


    /**
     * 获取成员的基础资料信息
     */
    @Override
    public Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        Set<String> bcmNumber = Arrays.stream(dys).map(x -> x.getString("number")).collect(Collectors.toSet());
        String selectFields_A = "number,name";
        QFilter idQf = new QFilter("id", "!=", 0L);
        // Every currency row with a non-zero id goes into a number-to-name map; a duplicate number
        // keeps the last row's name.
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_currency", selectFields_A, new QFilter[]{idQf});
        Map<String, String> curryFromPlatform = new HashMap<>(16);
        for (DynamicObject account : accounts) {
            curryFromPlatform.put(account.getString("number"), account.getString("name"));
        }
        Map<String, Map<String, String>> routeNumber = new HashMap<>(16);
        // Only numbers present on both sides get an entry. Example: member USD named Dollar, with
        // platform name US Dollar, yields USD mapped to name US Dollar, and compareAndUpdate then
        // renames it.
        for (String number : bcmNumber) {
            String name = curryFromPlatform.get(number);
            if (name != null) {
                Map<String, String> ele = new HashMap<>(8);
                ele.put("name",name);
                routeNumber.put(number, ele);
            }
        }
        return routeNumber;
    }

    /**
     * Delegates unchanged to the base rename and sync.
     */
    @Override
    protected int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        return super.compareAndUpdate(dys, routeNumber);
    }
}

package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class OrgCurrencyServiceHelper {

    public static DynamicObject getCurrencyDyn(String arg0, long arg1) {
        // The model's currency member with the number.
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new QFilter("model", "=", arg1).and(new QFilter("number", "=", arg0)).toArray());
    }

    public static DynamicObject getCurrencyDynById(long arg0, Long arg1, Long arg2) {
        // The organisation's currency member (id, number, name); null when it has none.
        return currencyOf(QueryServiceHelper.queryOne("bcm_entitymembertree", "id,currency", new QFilter("id", "=", arg0).toArray()));
    }

    public static DynamicObject getCurrencyDynById(long arg0, String arg1, Long arg2) {
        return getCurrencyDynById(arg0, (Long) null, arg2);
    }

    public static DynamicObject getOrgById(long arg0, long arg1, long arg2) {
        // The organisation with its model and currency (currency.id, currency.number, currency.name).
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id,level,parent",
                new QFilter("id", "=", arg0).toArray());
    }

    public static DynamicObject getOrgCurrency(QFilter[] arg0, long arg1, String arg2, String arg3) {
        // The first organisation the filters select, with its model and currency.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id", arg0);
    }

    public static DynamicObject getOrgDefaultCurrency(long arg0, long arg1, String arg2) {
        // The currency member that the currency code stands for: "EC" the parent organisation's currency,
        // otherwise ("DC") the organisation's own.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,currency,parent", new QFilter("id", "=", arg1).toArray());
        if (org == null) {
            return null;
        }
        if ("EC".equals(arg2)) {
            long parent = org.get("parent") == null ? 0L : org.getLong("parent");
            return parent == 0L ? null : getCurrencyDynById(parent, (Long) null, (Long) null);
        }
        return currencyOf(org);
    }

    public static Map<Long,DynamicObject> getOrgDefaultCurrencys(long arg0, HashSet<Long> arg1) {
        // Organisation id -> its currency member.
        Map<Long, DynamicObject> result = new java.util.HashMap<>(16);
        if (arg1 == null || arg1.isEmpty()) {
            return result;
        }
        Map<Long, Long> orgCurrency = new java.util.HashMap<>(arg1.size() * 2);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,currency", new QFilter("id", "in", new java.util.ArrayList<>(arg1)).toArray())) {
            if (org.get("currency") != null && org.getLong("currency") != 0L) {
                orgCurrency.put(org.getLong("id"), org.getLong("currency"));
            }
        }
        Map<Long, DynamicObject> currencies = currencyRows(orgCurrency.values());
        for (Map.Entry<Long, Long> e : orgCurrency.entrySet()) {
            if (currencies.containsKey(e.getValue())) {
                result.put(e.getKey(), currencies.get(e.getValue()));
            }
        }
        return result;
    }

    public static Map<Long,DynamicObject> getOrgParentCurrencys(long arg0, HashSet<Long> arg1) {
        // Organisation id -> its parent's currency member.
        Map<Long, DynamicObject> result = new java.util.HashMap<>(16);
        if (arg1 == null || arg1.isEmpty()) {
            return result;
        }
        Map<Long, Long> orgCurrency = new java.util.HashMap<>(arg1.size() * 2);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,parent.currency pcurrency", new QFilter("id", "in", new java.util.ArrayList<>(arg1)).toArray())) {
            if (org.get("pcurrency") != null && org.getLong("pcurrency") != 0L) {
                orgCurrency.put(org.getLong("id"), org.getLong("pcurrency"));
            }
        }
        Map<Long, DynamicObject> currencies = currencyRows(orgCurrency.values());
        for (Map.Entry<Long, Long> e : orgCurrency.entrySet()) {
            if (currencies.containsKey(e.getValue())) {
                result.put(e.getKey(), currencies.get(e.getValue()));
            }
        }
        return result;
    }

    public static IDNumberTreeNode getParentCurrencyById(long arg0, long arg1) {
        // The currency member node of the organisation's parent.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.currency pcurrency", new QFilter("id", "=", arg0).toArray());
        if (org == null || org.get("pcurrency") == null || org.getLong("pcurrency") == 0L) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        return MemberReader.findCurrencyMemberById(arg1, org.getLong("pcurrency"));
    }

    public static DynamicObject getParentCurrencyDynByIdThrow(Long arg0, Long arg1, Long arg2) {
        DynamicObject parent = getParentOrgModelAndCurrency(arg0, arg1 == null ? 0L : arg1, arg2 == null ? 0L : arg2);
        if (parent == null || parent.get("currency") == null || parent.getLong("currency") == 0L) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "上级组织没有设置币种。", "OrgCurrencyServiceHelper_1", "fi-bcm-business"));
        }
        return currencyOf(parent);
    }

    public static DynamicObject getParentOrgModelAndCurrency(long arg0, long arg1, long arg2) {
        // The organisation's parent with its model and currency (and level); null for a root.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent", new QFilter("id", "=", arg0).toArray());
        if (org == null || org.get("parent") == null || org.getLong("parent") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id,level",
                new QFilter("id", "=", org.getLong("parent")).toArray());
    }

    private static final String ORG_CURRENCY_FIELDS = "id,number,name,model,currency,currency.number,currency.name";

    /**
     * The organisation with its model and its currency (fields id, number, name, model, currency,
     * currency.number, currency.name). The currency is the organisation's own currency; changes
     * recorded in currencychangerds are not applied.
     */
    public static DynamicObject getOrgModelAndCurrency(long orgId, long yearId, long periodId) {
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "=", orgId)});
    }

    public static DynamicObject getOrgModelAndCurrency(long orgId, String yearNumber, long periodId) {
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "=", orgId)});
    }

    public static DynamicObjectCollection getOrgModelAndCurrency(Set<Long> orgIds, long yearId, long periodId) {
        return QueryServiceHelper.query("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /** The currency member (id, number, name) of the organisation; throws when it has none. */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
        DynamicObject org = getOrgModelAndCurrency(orgId, yearId, periodId);
        if (org == null || org.get("currency") == null || org.getLong("currency") == 0L) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "组织没有设置币种。", "OrgCurrencyServiceHelper_0", "fi-bcm-business"));
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new QFilter[]{new QFilter("id", "=", org.getLong("currency"))});
    }

    public static DynamicObject getCurrencyDynByIdThrow(long orgId, String yearNumber, long periodId) {
        return getCurrencyDynByIdThrow(orgId, 0L, periodId);
    }

    /** The currency member (id, number, name) an organisation row's currency field points at. */
    private static DynamicObject currencyOf(DynamicObject org) {
        if (org == null || org.get("currency") == null || org.getLong("currency") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter("id", "=", org.getLong("currency")).toArray());
    }

    private static Map<Long, DynamicObject> currencyRows(java.util.Collection<Long> ids) {
        Map<Long, DynamicObject> rows = new java.util.HashMap<>(16);
        if (ids.isEmpty()) {
            return rows;
        }
        for (DynamicObject c : QueryServiceHelper.query("bcm_currencymembertree", "id,number,name", new QFilter("id", "in", new java.util.ArrayList<>(new HashSet<>(ids))).toArray())) {
            rows.put(c.getLong("id"), c);
        }
        return rows;
    }
}

/*
 * Resolves organisations in the consolidation organisation tree to currency members: the
 * organisation's own currency, its parent's, or the one a currency code names. Single rows go
 * through currencyOf and sets go through currencyRows. Both look first for a model currency member
 * with the stored id, then treat the id as a platform currency and map it to the model's member
 * through ReportServiceHelper. No shown method uses its year or period arguments in a query, so
 * results do not change with the period. The Throw variants raise KDBizException where the others
 * return null.
 */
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

    public static DynamicObject getCurrencyDyn(String cyNumber, long modelId) {
        // The model's currency member with the number.
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", cyNumber)).toArray());
    }

    /**
     * yearId and periodId are not used; the currency comes straight from the organisation row, and
     * model is selected for currencyOf's fallback.
     */
    public static DynamicObject getCurrencyDynById(long orgId, Long yearId, Long periodId) {
        // The organisation's currency member (id, number, name); null when it has none.
        return currencyOf(QueryServiceHelper.queryOne("bcm_entitymembertree", "id,currency,model", new QFilter("id", "=", orgId).toArray()));
    }

    public static DynamicObject getCurrencyDynById(long orgId, String yearId, Long periodId) {
        // The year text is discarded and a null year is passed on.
        return getCurrencyDynById(orgId, (Long) null, periodId);
    }

    /**
     * Year and period do not narrow the query; level and parent are selected in addition to the
     * shared fields.
     */
    public static DynamicObject getOrgById(long org, long year, long period) {
        // The organisation with its model and currency (currency.id, currency.number, currency.name).
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id,level,parent",
                new QFilter("id", "=", org).toArray());
    }

    /**
     * modelId, year and period are not used; the filters alone pick the row.
     */
    public static DynamicObject getOrgCurrency(QFilter[] filters, long modelId, String year, String period) {
        // The first organisation the filters select, with its model and currency.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id", filters);
    }

    public static DynamicObject getOrgDefaultCurrency(long modelId, long entityId, String currencyNumber) {
        // The currency member that the currency code stands for: "EC" the parent organisation's currency,
        // otherwise ("DC") the organisation's own.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,currency,parent,model", new QFilter("id", "=", entityId).toArray());
        // An unknown organisation gives null for every currency code.
        if (org == null) {
            return null;
        }
        // Any code other than "EC", null included, falls through to the organisation's own
        // currency.
        if ("EC".equals(currencyNumber)) {
            // A missing parent is read as 0, so a root organisation has no "EC" currency and gets
            // null.
            long parent = org.get("parent") == null ? 0L : org.getLong("parent");
            return parent == 0L ? null : getCurrencyDynById(parent, (Long) null, (Long) null);
        }
        return currencyOf(org);
    }

    public static Map<Long,DynamicObject> getOrgDefaultCurrencys(long modelId, HashSet<Long> orgrange) {
        // Organisation id -> its currency member.
        Map<Long, DynamicObject> result = new java.util.HashMap<>(16);
        // A null or empty range returns an empty map without querying.
        if (orgrange == null || orgrange.isEmpty()) {
            return result;
        }
        Map<Long, Long> orgCurrency = new java.util.HashMap<>(orgrange.size() * 2);
        // One query covers the whole range; organisations whose currency is null or 0 never enter
        // the map and are absent from the result.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,currency", new QFilter("id", "in", new java.util.ArrayList<>(orgrange)).toArray())) {
            if (org.get("currency") != null && org.getLong("currency") != 0L) {
                orgCurrency.put(org.getLong("id"), org.getLong("currency"));
            }
        }
        // All distinct currency ids are looked up in the currency member tree in a single query.
        Map<Long, DynamicObject> currencies = currencyRows(orgCurrency.values());
        for (Map.Entry<Long, Long> e : orgCurrency.entrySet()) {
            // An id that is not a member id is treated as a platform currency and resolved one at
            // a time; for example, organisation 11 with currency 7 and no member row 7 becomes the
            // model's member for currency 7, or is left out if none exists.
            if (currencies.containsKey(e.getValue())) {
                result.put(e.getKey(), currencies.get(e.getValue()));
            } else {
                DynamicObject member = (DynamicObject) kd.fi.bcm.business.serviceHelper.ReportServiceHelper.loadCurrencyMemberByDBCurrency(
                        e.getValue(), modelId, "id,number,name");
                if (member != null) {
                    result.put(e.getKey(), member);
                }
            }
        }
        return result;
    }

    public static Map<Long,DynamicObject> getOrgParentCurrencys(long modelId, HashSet<Long> orgrange) {
        // Organisation id -> its parent's currency member.
        Map<Long, DynamicObject> result = new java.util.HashMap<>(16);
        if (orgrange == null || orgrange.isEmpty()) {
            return result;
        }
        Map<Long, Long> orgCurrency = new java.util.HashMap<>(orgrange.size() * 2);
        // The parent's currency is read through the parent link in the same query, so root
        // organisations, which have no parent currency, are absent from the result.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,parent.currency pcurrency", new QFilter("id", "in", new java.util.ArrayList<>(orgrange)).toArray())) {
            if (org.get("pcurrency") != null && org.getLong("pcurrency") != 0L) {
                orgCurrency.put(org.getLong("id"), org.getLong("pcurrency"));
            }
        }
        // The same two-step resolution as for own currencies, applied to the parents' currency
        // ids.
        Map<Long, DynamicObject> currencies = currencyRows(orgCurrency.values());
        for (Map.Entry<Long, Long> e : orgCurrency.entrySet()) {
            if (currencies.containsKey(e.getValue())) {
                result.put(e.getKey(), currencies.get(e.getValue()));
            } else {
                DynamicObject member = (DynamicObject) kd.fi.bcm.business.serviceHelper.ReportServiceHelper.loadCurrencyMemberByDBCurrency(
                        e.getValue(), modelId, "id,number,name");
                if (member != null) {
                    result.put(e.getKey(), member);
                }
            }
        }
        return result;
    }

    public static IDNumberTreeNode getParentCurrencyById(long orgId, long modelId) {
        // The currency member node of the organisation's parent.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.currency pcurrency", new QFilter("id", "=", orgId).toArray());
        // A missing organisation, a root, or a parent without currency returns the
        // NotFoundTreeNode sentinel, not null.
        if (org == null || org.get("pcurrency") == null || org.getLong("pcurrency") == 0L) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode node = MemberReader.findCurrencyMemberById(modelId, org.getLong("pcurrency"));
        // The platform-currency mapping is only tried when the cached member lookup misses; its
        // member id is then looked up in the cache again, and if the mapping also fails the
        // sentinel from the first lookup is returned.
        DynamicObject member = node != IDNumberTreeNode.NotFoundTreeNode ? null : (DynamicObject) kd.fi.bcm.business.serviceHelper.ReportServiceHelper
                .loadCurrencyMemberByDBCurrency(org.getLong("pcurrency"), modelId, "id");
        return member == null ? node : MemberReader.findCurrencyMemberById(modelId, member.getLong("id"));
    }

    public static DynamicObject getParentCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
        // Null year or period become 0; neither narrows the parent lookup.
        DynamicObject parent = getParentOrgModelAndCurrency(orgId, yearId == null ? 0L : yearId, periodId == null ? 0L : periodId);
        // A root organisation, and a parent without currency, both raise the same localized
        // business error.
        if (parent == null || parent.get("currency") == null || parent.getLong("currency") == 0L) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "上级组织没有设置币种。", "OrgCurrencyServiceHelper_1", "fi-bcm-business"));
        }
        // The parent row carries model, which currencyOf needs for its platform-currency fallback.
        return currencyOf(parent);
    }

    public static DynamicObject getParentOrgModelAndCurrency(long orgId, long yearId, long periodId) {
        // The organisation's parent with its model and currency (and level); null for a root.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent", new QFilter("id", "=", orgId).toArray());
        // A parent of 0 is read the same as no parent.
        if (org == null || org.get("parent") == null || org.getLong("parent") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS + ",currency.id,level",
                new QFilter("id", "=", org.getLong("parent")).toArray());
    }

    /**
     * Shared field list; model is included because currencyOf's fallback reads it.
     */
    private static final String ORG_CURRENCY_FIELDS = "id,number,name,model,currency,currency.number,currency.name";

    /**
     * The organisation with its model and its currency (fields id, number, name, model, currency,
     * currency.number, currency.name). The currency is the organisation's own currency; changes
     * recorded in currencychangerds are not applied.
     */
    public static DynamicObject getOrgModelAndCurrency(long orgId, long yearId, long periodId) {
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "=", orgId)});
    }

    /**
     * yearNumber and periodId are not used in the query.
     */
    public static DynamicObject getOrgModelAndCurrency(long orgId, String yearNumber, long periodId) {
        return QueryServiceHelper.queryOne("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "=", orgId)});
    }

    public static DynamicObjectCollection getOrgModelAndCurrency(Set<Long> orgIds, long yearId, long periodId) {
        // Returns one row per organisation found; ids that do not exist are simply absent.
        return QueryServiceHelper.query("bcm_entitymembertree", ORG_CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /** The currency member (id, number, name) of the organisation; throws when it has none. */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
        DynamicObject org = getOrgModelAndCurrency(orgId, yearId, periodId);
        // An organisation that does not exist raises the same error as one without currency.
        if (org == null || org.get("currency") == null || org.getLong("currency") == 0L) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "组织没有设置币种。", "OrgCurrencyServiceHelper_0", "fi-bcm-business"));
        }
        // This can still return null when neither the member lookup nor the platform-currency
        // mapping finds a member.
        return currencyOf(org);
    }

    public static DynamicObject getCurrencyDynByIdThrow(long orgId, String yearNumber, long periodId) {
        // The year text is replaced by 0 and periodId is passed through unchanged.
        return getCurrencyDynByIdThrow(orgId, 0L, periodId);
    }

    /** The currency member (id, number, name) an organisation row's currency field points at. */
    private static DynamicObject currencyOf(DynamicObject org) {
        // Without a currency id there is nothing to resolve, so null is returned and no query is
        // made.
        if (org == null || org.get("currency") == null || org.getLong("currency") == 0L) {
            return null;
        }
        // The stored id is first tried as a currency member id.
        DynamicObject member = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter("id", "=", org.getLong("currency")).toArray());
        // an organisation saved on its page keeps the platform currency (bd_currency): the model's member of its number
        return member != null ? member : (DynamicObject) kd.fi.bcm.business.serviceHelper.ReportServiceHelper.loadCurrencyMemberByDBCurrency(
                org.getLong("currency"), org.getLong("model"), "id,number,name");
    }

    private static Map<Long, DynamicObject> currencyRows(java.util.Collection<Long> ids) {
        Map<Long, DynamicObject> rows = new java.util.HashMap<>(16);
        // An empty id collection returns an empty map without querying.
        if (ids.isEmpty()) {
            return rows;
        }
        // Ids are deduplicated first, so organisations sharing one currency cause only one lookup;
        // the map is keyed by member id.
        for (DynamicObject c : QueryServiceHelper.query("bcm_currencymembertree", "id,number,name", new QFilter("id", "in", new java.util.ArrayList<>(new HashSet<>(ids))).toArray())) {
            rows.put(c.getLong("id"), c);
        }
        return rows;
    }
}

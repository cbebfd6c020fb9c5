package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class OrgCurrencyServiceHelper {

    public static DynamicObject getCurrencyDyn(String arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getCurrencyDynById(long arg0, Long arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getCurrencyDynById(long arg0, String arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getOrgById(long arg0, long arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getOrgCurrency(QFilter[] arg0, long arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getOrgDefaultCurrency(long arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getOrgDefaultCurrencys(long arg0, HashSet<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getOrgParentCurrencys(long arg0, HashSet<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static IDNumberTreeNode getParentCurrencyById(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getParentCurrencyDynByIdThrow(Long arg0, Long arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getParentOrgModelAndCurrency(long arg0, long arg1, long arg2) {
        // TODO behaviour
        return null;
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
}

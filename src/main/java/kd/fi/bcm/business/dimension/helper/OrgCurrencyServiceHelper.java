package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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

    public static DynamicObject getCurrencyDynByIdThrow(long arg0, long arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getCurrencyDynByIdThrow(long arg0, String arg1, long arg2) {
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

    public static DynamicObject getOrgModelAndCurrency(long arg0, long arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getOrgModelAndCurrency(long arg0, String arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getOrgModelAndCurrency(Set<Long> arg0, long arg1, long arg2) {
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
}

package kd.fi.bcm.business.carry;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CarryServiceHelper {
    public static final Set<String> CT_DATAFROMISNULL = java.util.Collections.emptySet();

    public static void carry(CarryContext arg0) {
        // Not done: carrying balances needs the cube (OLAP) engine, which is not in this repo.
    }

    public static void carryYear(Long arg0, Long arg1, Long arg2, Long arg3, Set<Long> arg4) {
        // Not done: carrying a year's balances needs the cube (OLAP) engine, which is not in this repo.
    }

    public static Map<String,Map<String,List<String>>> getCarrySpecialSetting(String arg0, String arg1, String arg2) {
        // Special settings of the carry maps of model arg0, scenario arg1 and year arg2 (numbers):
        // target period number -> source period number -> account scopes. Rows without a scope are dropped.
        Map<String,Map<String,List<String>>> map = new java.util.HashMap<>(16);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model.number", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("scenario.number", "=", arg1));
        filter.and(new kd.bos.orm.query.QFilter("year.number", "=", arg2));
        kd.bos.dataentity.entity.DynamicObjectCollection ids = kd.bos.servicehelper.QueryServiceHelper.query("bcm_carrymap", "id",
                new kd.bos.orm.query.QFilter[]{filter});
        for (kd.bos.dataentity.entity.DynamicObject row : ids) {
            kd.bos.dataentity.entity.DynamicObject dyn = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(
                    row.getLong("id"), "bcm_carrymap");
            if (dyn == null) {
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject carry : dyn.getDynamicObjectCollection("specialentry")) {
                String scope = carry.getString("accountscope");
                kd.bos.dataentity.entity.DynamicObject source = carry.getDynamicObject("sourceperiod");
                if (scope == null || scope.isEmpty() || source == null) {
                    continue;
                }
                String sourceNum = source.getString("number");
                kd.bos.dataentity.entity.DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                if (colls == null) {
                    continue;
                }
                for (kd.bos.dataentity.entity.DynamicObject coll : colls) {
                    Map<String,List<String>> tem = map.computeIfAbsent(coll.getString("fbasedataid.number"),
                            k -> new java.util.LinkedHashMap<>(16));
                    tem.computeIfAbsent(sourceNum, k -> new java.util.ArrayList<>()).add(scope);
                }
            }
        }
        return map;
    }

    public static StringBuilder simpleCarry(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, Set<String> arg8, Set<String> arg9, String arg10) {
        // Not done: copying the closing balances into the opening period needs the cube (OLAP) engine, which is
        // not in this repo; nothing was carried, so there are no messages (callers read the builder's length).
        return new StringBuilder();
    }
}

package kd.fi.bcm.business.dimension.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class AccountMemberUtil {
    public static final Set<String> dimMapEntityIds = java.util.Collections.emptySet();
    public static final Set<String> dimMapNumbers = java.util.Collections.emptySet();

    public static boolean allowAddNew(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return false;
    }

    public static Map<String,Set<Long>> getAccountDimValMapWithCache(long arg0, long arg1, IPageCache arg2) {
        return getAccountDimValMapWithGlobalCache(arg0, arg1);
    }

    public static Map<String,Set<Long>> getAccountDimValMapWithGlobalCache(Long arg0, long arg1) {
        // Dimension number -> ids of the members the account allows there (its dm_entry rows: member ranges,
        // or property-value ranges when pid is set); a share account uses its base account's setting.
        Map<String, Set<Long>> result = new HashMap<>(16);
        if (arg0 == null || arg0 == 0L) {
            return result;
        }
        long accId = QueryMemberDetailsHelper.getBaseMemberId(arg0, "bcm_accountmembertree");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accId, "bcm_accountmembertree");
        if (account == null || !account.containsProperty("dm_entry") || account.getDynamicObjectCollection("dm_entry") == null) {
            return result;
        }
        for (DynamicObject row : account.getDynamicObjectCollection("dm_entry")) {
            String val = row.getString("dm_val");
            DynamicObject dim = row.getDynamicObject("dm_dim");
            if (val == null || val.trim().isEmpty() || dim == null) {
                continue;
            }
            String entity = dim.getString("membermodel");
            Set<Long> ids = result.computeIfAbsent(dim.getString("number"), k -> new HashSet<>());
            for (Object o : com.alibaba.fastjson.JSON.parseArray(val)) {
                Map<?, ?> item = (Map<?, ?>) o;
                long id = Long.parseLong(String.valueOf(item.get("id")));
                int scope = item.get("scope") == null ? 10 : Integer.parseInt(String.valueOf(item.get("scope")));
                Object pid = item.get("pid");
                boolean isProperty = pid != null && !String.valueOf(pid).isEmpty() && !"0".equals(String.valueOf(pid));
                if (isProperty) {
                    ids.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, id, scope, String.valueOf(arg1), DetailTypeEnum.OTHERS));
                } else {
                    ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity, id, scope, String.valueOf(arg1), DetailTypeEnum.OTHERS));
                }
            }
        }
        return result;
    }

    public static Map<String,Set<String>> getNoParentAccountDimValNumberMapWithGlobalCache(Long arg0, long arg1) {
        // The same as numbers, leaving out members that have children.
        Map<String, Set<String>> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> e : getAccountDimValMapWithGlobalCache(arg0, arg1).entrySet()) {
            String entity = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(arg1), e.getKey());
            Set<String> numbers = new HashSet<>();
            for (Long id : e.getValue()) {
                IDNumberTreeNode node = MemberReader.findMemberById(arg1, entity, id);
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.getChildren().isEmpty()) {
                    numbers.add(node.getNumber());
                }
            }
            result.put(e.getKey(), numbers);
        }
        return result;
    }

    public static void rmvAccDimValMapGlobalCache(Long arg0, long arg1) {
        // Nothing is kept between calls: the account settings are read fresh each time.
    }

    public static void updateDimMapMember(Set<String> arg0, long arg1, long arg2) {
        // TODO behaviour
    }
}

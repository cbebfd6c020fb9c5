/*
 * Account-member helpers: a limit on adding user-defined rate accounts, plus reading and pruning
 * the dimension settings stored on accounts. The settings live in each account's dm_entry rows as
 * a dimension and a JSON array of items with an id, an optional scope and an optional pid.
 * getAccountDimValMapWithGlobalCache expands them into member ids per dimension number, the number
 * variant builds on that map, and updateDimMapMember strips deleted ids from them. Nothing is
 * cached, so the cache-named methods read the database on every call.
 */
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
    /**
     * Both sets are empty and immutable; adding to them throws UnsupportedOperationException.
     */
    public static final Set<String> dimMapEntityIds = java.util.Collections.emptySet();
    public static final Set<String> dimMapNumbers = java.util.Collections.emptySet();

    public static boolean allowAddNew(String itemKey, String selectMemberId, String modelIdText) {
        // User-defined rate accounts are limited to UserdefinedRate1..10 (ExchangeEnum): under the
        // UserdefinedRate group (add child on it, add sibling on a rate) a new one is allowed only
        // while fewer than ten exist; a rate itself takes no children. Other members are not limited.
        if (selectMemberId == null || selectMemberId.isEmpty() || modelIdText == null || modelIdText.isEmpty()) {
            return true;
        }
        long memberId;
        long modelId;
        try {
            memberId = Long.parseLong(selectMemberId.trim());
            modelId = Long.parseLong(modelIdText.trim());
        } catch (NumberFormatException e) {
            return true;
        }
        DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_accountmembertree", "id,number,parent",
                new kd.bos.orm.query.QFilter("id", "=", memberId).and(new kd.bos.orm.query.QFilter("model", "=", modelId)).toArray());
        // Only members whose number starts with UserdefinedRate are limited, the group itself
        // included.
        if (member == null || member.getString("number") == null || !member.getString("number").startsWith("UserdefinedRate")) {
            return true;
        }
        boolean isGroup = "UserdefinedRate".equals(member.getString("number"));
        boolean addChild = "baritemaddsub".equals(itemKey);
        if (isGroup != addChild) {
            // A sibling of the group is not limited; a child of a rate is not allowed.
            return isGroup;
        }
        // Group plus add child counts the group's children; a rate plus add sibling counts its
        // parent's children.
        long groupId = isGroup ? memberId : member.getLong("parent");
        int rates = kd.bos.servicehelper.QueryServiceHelper.query("bcm_accountmembertree", "id",
                new kd.bos.orm.query.QFilter("parent", "=", groupId).and(new kd.bos.orm.query.QFilter("model", "=", modelId)).toArray()).size();
        // Every child of the group counts, whatever its number: with 9 the add is allowed, with 10
        // it is not.
        return rates < 10;
    }

    /**
     * pageCache is not used; the result is read fresh, as in the global variant.
     */
    public static Map<String,Set<Long>> getAccountDimValMapWithCache(long accId, long modelId, IPageCache pageCache) {
        return getAccountDimValMapWithGlobalCache(accId, modelId);
    }

    public static Map<String,Set<Long>> getAccountDimValMapWithGlobalCache(Long memberId, long modelId) {
        // Dimension number -> ids of the members the account allows there (its dm_entry rows: member ranges,
        // or property-value ranges when pid is set); a share account uses its base account's setting.
        Map<String, Set<Long>> result = new HashMap<>(16);
        if (memberId == null || memberId == 0L) {
            return result;
        }
        // A share account is first resolved to its base account, so both give the same settings.
        long accId = QueryMemberDetailsHelper.getBaseMemberId(memberId, "bcm_accountmembertree");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accId, "bcm_accountmembertree");
        if (account == null || !account.containsProperty("dm_entry") || account.getDynamicObjectCollection("dm_entry") == null) {
            return result;
        }
        for (DynamicObject row : account.getDynamicObjectCollection("dm_entry")) {
            String val = row.getString("dm_val");
            DynamicObject dim = row.getDynamicObject("dm_dim");
            // Rows without a value or a dimension add nothing; a row that passes gives its
            // dimension a key even if no ids are found.
            if (val == null || val.trim().isEmpty() || dim == null) {
                continue;
            }
            String entity = dim.getString("membermodel");
            Set<Long> ids = result.computeIfAbsent(dim.getString("number"), k -> new HashSet<>());
            for (Object o : com.alibaba.fastjson.JSON.parseArray(val)) {
                Map<?, ?> item = (Map<?, ?>) o;
                long id = Long.parseLong(String.valueOf(item.get("id")));
                // An item without a scope falls back to 10, which is passed to the range query as
                // it is.
                int scope = item.get("scope") == null ? 10 : Integer.parseInt(String.valueOf(item.get("scope")));
                Object pid = item.get("pid");
                // A pid that is missing, empty or "0" marks a plain member range; any other pid
                // marks a property-value range.
                boolean isProperty = pid != null && !String.valueOf(pid).isEmpty() && !"0".equals(String.valueOf(pid));
                if (isProperty) {
                    ids.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, id, scope, String.valueOf(modelId), DetailTypeEnum.OTHERS));
                } else {
                    ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity, id, scope, String.valueOf(modelId), DetailTypeEnum.OTHERS));
                }
            }
        }
        return result;
    }

    public static Map<String,Set<String>> getNoParentAccountDimValNumberMapWithGlobalCache(Long memberId, long modelId) {
        // The same as numbers, leaving out members that have children.
        Map<String, Set<String>> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> e : getAccountDimValMapWithGlobalCache(memberId, modelId).entrySet()) {
            // Each dimension number is mapped to its member entity through the model's number
            // before the cached tree is read.
            String entity = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(modelId), e.getKey());
            Set<String> numbers = new HashSet<>();
            for (Long id : e.getValue()) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, id);
                // Ids missing from the cached tree and members with children are left out, so a
                // dimension can end up with an empty set.
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.getChildren().isEmpty()) {
                    numbers.add(node.getNumber());
                }
            }
            result.put(e.getKey(), numbers);
        }
        return result;
    }

    public static void rmvAccDimValMapGlobalCache(Long successPkId, long modelId) {
        // Nothing is kept between calls: the account settings are read fresh each time.
    }

    public static void updateDimMapMember(Set<String> memberTreeIds, long dimId, long modelId) {
        // Deleted members of dimension dimId leave the accounts' dimension settings (dm_entry.dm_val) of the model.
        if (memberTreeIds == null || memberTreeIds.isEmpty()) {
            return;
        }
        java.util.List<DynamicObject> changed = new java.util.ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load("bcm_accountmembertree", "id,dm_entry",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray())) {
            if (!account.containsProperty("dm_entry") || account.getDynamicObjectCollection("dm_entry") == null) {
                continue;
            }
            boolean dirty = false;
            for (DynamicObject row : account.getDynamicObjectCollection("dm_entry")) {
                DynamicObject dim = row.getDynamicObject("dm_dim");
                String val = row.getString("dm_val");
                // Only rows of the given dimension with a non-blank value are touched.
                if (dim == null || dim.getLong("id") != dimId || val == null || val.trim().isEmpty()) {
                    continue;
                }
                com.alibaba.fastjson.JSONArray items = com.alibaba.fastjson.JSON.parseArray(val);
                int before = items.size();
                // Item ids are compared as text, so memberTreeIds must hold decimal id strings;
                // e.g. "1024" removes an item whose id is 1024.
                items.removeIf(o -> memberTreeIds.contains(String.valueOf(((Map<?, ?>) o).get("id"))));
                if (items.size() != before) {
                    // An array left empty is stored as null rather than as an empty JSON array.
                    row.set("dm_val", items.isEmpty() ? null : items.toJSONString());
                    dirty = true;
                }
            }
            if (dirty) {
                changed.add(account);
            }
        }
        // Only accounts whose settings lost an item are saved, in one batch.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}

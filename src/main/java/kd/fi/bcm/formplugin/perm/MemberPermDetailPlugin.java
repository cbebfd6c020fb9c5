/*
 * Fills two read-only grids that show which users hold which permission values on which members.
 * The member-permission record ids arrive as JSON in the form's custom parameters.
 * afterCreateNewData runs the steps in order: it expands each record's member range and user or
 * user group into two cross maps, orders the members by level and sequence, orders the users by
 * number, and then writes one grid per direction. The maps and order lists are instance state
 * shared by these steps, so the dictionary must be built before either ordering query runs. The
 * viewcombo field switches which grid is visible.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * Description :查看成员授权详情
 */
public class MemberPermDetailPlugin extends AbstractFormPlugin {

    /**
     * Every member id reached by any record, after mapping to base members. It is the filter for
     * the member query.
     */
    private Set<Long> allMemIds = new HashSet<>();
    private Map<Long, String> allUserMap = new HashMap<>();
    private Map<Long, String> allMemMap = new HashMap<>();
    /**
     * Display order lists filled by the ordering queries. setData2MemberEntry walks only these
     * lists, so an id absent from them is not shown.
     */
    private List<Long> userOrder = new ArrayList<>();
    private List<Long> memberOrder = new ArrayList<>();
    private Map<Long, String> allNumberMap = new HashMap<>();
    /**
     * Maps user id to member id to permission value. When several records give a user the same
     * member, the largest value is kept.
     */
    private Map<Long, Map<Long, Integer>> userMemMap = new HashMap<>();
    /**
     * The mirror of userMemMap, keyed by member and then user, with the same keep-the-largest
     * rule.
     */
    private Map<Long, Map<Long, Integer>> memUserMap = new HashMap<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //当前主键列表
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // ids is a JSON array of bcm_memberperm primary keys.
        Object[] disPks = SerializationUtils.fromJsonString((String) params.get("ids"), Object[].class);
        String modelid = (String) params.get("modelid");
        String memberType = (String) params.get("membertype");

        //构建字典
        buildAllDictionary(memberType,disPks, modelid);

        //构建成员排序
        buildMemberDictionary(memberType);

        //构建人员排序
        setUserOrderBys();

        //设置值
        setData2MemberEntry(userOrder, memberOrder, userMemMap, allUserMap, allMemMap, allNumberMap, "userentry", "user1", "member1", "permission1", "number1");
        setData2MemberEntry(memberOrder, userOrder, memUserMap, allMemMap, allUserMap, allNumberMap, "memberentry", "member2", "user2", "permission2", "number2");

        setEntityVisibleByCombo();
    }

    /**
     * Appends every collected user id to userOrder, sorted by user number in bos_user.
     */
    private List<Long> setUserOrderBys() {
        String selectFields = "id";
        QFilter filter = new QFilter("id", "in", allUserMap.keySet());
        String orderBys = "number";
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bos_user", selectFields, new QFilter[]{filter}, orderBys).forEach(p -> userOrder.add(p.getLong("id")));
        return ids;
    }

    /**
     * For each record, the member and range choose the member set. Custom-property records use the
     * defined-range lookup. Other records use the extended-structure or normal range lookup,
     * depending on the membertype parameter. The result is then mapped to base members.
     */
    private void buildAllDictionary(String memberType,Object[] pks, String modelid) {
        Set<Long> memIds = new HashSet<>();
        for (DynamicObject perm : querCollectionByParams("bcm_memberperm", pks)) {
            long memberId = perm.getLong("member");
            int range = perm.getInt("range");
            Integer permValue = perm.getInt("permission");
            boolean iscustomprop=perm.getBoolean("iscustomprop");
            if (!iscustomprop){
                if ("bcm_structofextend".equals(getView().getFormShowParameter().getCustomParam("membertype"))) {
                    memIds = QueryMemberDetailsHelper.queryMemberIdsByRangeOfExt(memberType,memberId, range, modelid, DetailTypeEnum.MEMBERPERM);
                } else {
                    memIds = QueryMemberDetailsHelper.queryMemberIdsByRange(memberType,memberId, range, modelid, DetailTypeEnum.MEMBERPERM);
                }
            }else {
                memIds=QueryMemberDetailsHelper.getMemberIdsByDefinedRange(memberType,memberId,range,modelid,DetailTypeEnum.MEMBERPERM);
            }
            memIds = MemberReader.change2BaseMember((String)getView().getFormShowParameter().getCustomParam("membertype"), memIds);
            allMemIds.addAll(memIds);
            //设置人员数据
            if ("bos_usergroup".equals(perm.getString("usertype"))) {
                DynamicObjectCollection userDoc = UserDistributeServiceHelper.queryAllUsersByGroupId(perm.getLong("users"));
                for (DynamicObject user : userDoc) {
                    setMember2Map(user.getLong("user"), user.getString("name"), user.getString("number"), permValue, memIds);
                }
            } else {
                setMember2Map(perm.getLong("users"), perm.getString("username"), perm.getString("users.number"), permValue, memIds);
            }
            memIds.clear();
        }
    }

    /**
     * Members with storagetype 3 are recorded under their base member id. A put returning null
     * means the id is new, so each id enters memberOrder once, at its first position in level then
     * dseq order.
     */
    private void buildMemberDictionary(String entityName) {
        String selectFields = "id,name,storagetype";
        QFilter filter = new QFilter("id", "in", allMemIds);
        String orderBys = "level,dseq";
        QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter}, orderBys).forEach(p -> {
            if ("3".equals(p.getString("storagetype"))) {
                long baseId = QueryMemberDetailsHelper.getBaseMemberId(p.getLong("id"),entityName);
                if (allMemMap.put(baseId, p.getString("name")) == null) {
                    memberOrder.add(baseId);
                }
            } else {
                if (allMemMap.put(p.getLong("id"), p.getString("name")) == null) {
                    memberOrder.add(p.getLong("id"));
                }
            }
        });
    }

    /**
     * Serves both grids. Head ids fill the name column and body ids fill the content column, so
     * rows group by head in head order and then follow body order. Pairs without a permission
     * value are skipped.
     */
    private void setData2MemberEntry(List<Long> headOrder, List<Long> bodyOrder,
                                     Map<Long, Map<Long, Integer>> dataList, Map<Long, String> nameMap,
                                     Map<Long, String> contentMap, Map<Long, String> numberMap, String tabKey,
                                     String nameKey, String contentKey, String permissionKey, String numberKey) {
        //保存数据
        List<Map<String, Object>> oriDatas = new ArrayList<>();
        //按headOrder顺序，bodyOrder顺序获取每一行数据
        for (Long head : headOrder) {
            Map<Long, Integer> body = dataList.getOrDefault(head, Collections.EMPTY_MAP);
            for (Long b : bodyOrder) {
                if (body.get(b) != null) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(nameKey, nameMap.get(head));
                    dataMap.put(contentKey, contentMap.get(b));
                    dataMap.put(permissionKey, body.get(b));
                    // The number column always shows the user number. The user is the head in the
                    // user grid and the body in the member grid.
                    dataMap.put(numberKey, numberMap.get("userentry".equalsIgnoreCase(tabKey) ? head : b));
                    oriDatas.add(dataMap);
                }
            }
        }
        if(oriDatas.size() < 1) {
            return;
        }
        // Rows are created in one batch and filled in list order through the returned row indexes.
        int[] rows = getModel().batchCreateNewEntryRow(tabKey, oriDatas.size());
        int index = 0;
        for (Map<String, Object> map : oriDatas) {
            getModel().setValue(nameKey, map.get(nameKey), rows[index]);
            getModel().setValue(contentKey, map.get(contentKey), rows[index]);
            getModel().setValue(permissionKey, map.get(permissionKey), rows[index]);
            getModel().setValue(numberKey, map.get(numberKey), rows[index++]);
        }
    }

    /**
     * Records one user's permission over a member set in both directions. Example: if the user
     * already holds member 5 with value 2 and a new record gives 5 with value 1, both maps keep 2.
     */
    private void setMember2Map(long userId, String userName, String userNumber, Integer permValue, Set<Long> memIds) {
        Map<Long, Integer> memMap = new HashMap(16);
        for (Long mid : memIds) {
            //memUserMap
            memMap.put(mid, permValue);
            Map<Long, Integer> resultUserMap = memUserMap.get(mid);
            if (resultUserMap != null) {
                Integer oldPermValue = resultUserMap.get(userId);
                resultUserMap.put(userId, oldPermValue == null ? permValue : (oldPermValue > permValue ? oldPermValue : permValue));
                memUserMap.put(mid, resultUserMap);
            } else {
                Map<Long, Integer> userMap = new HashMap<>();
                userMap.put(userId, permValue);
                memUserMap.put(mid, userMap);
            }
        }

        //userMemMap
        Map<Long, Integer> resultMemMap = userMemMap.put(userId, memMap);
        if (resultMemMap != null) {
            for (Map.Entry<Long, Integer> entry : memMap.entrySet()) {
                Long mid = entry.getKey();
                Integer oldPermValue = resultMemMap.get(mid);
                if (oldPermValue != null) {
                    Integer newPermValue = entry.getValue();
                    memMap.put(mid, newPermValue > oldPermValue ? newPermValue : oldPermValue);
                }
            }
            //覆盖userMemMap
            resultMemMap.putAll(memMap);
            userMemMap.put(userId, resultMemMap);
        }
        // For each user, the last name and number seen are kept.
        allUserMap.put(userId, userName);
        allNumberMap.put(userId, userNumber);
    }

    private DynamicObjectCollection querCollectionByParams(String entityName, Object[] ids) {
        // users.name is aliased to username, which buildAllDictionary reads for direct user
        // grants.
        String selectFields = "usertype,users,users.number,users.name as username,membername,member,iscustomprop,range,permission";
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "viewcombo":
                setEntityVisibleByCombo();
                break;
            default:
                break;
        }
    }

    private void setEntityVisibleByCombo() {
        // A viewcombo value of "1" shows the user grid. Any other value, including null, shows the
        // member grid.
        String value = String.valueOf(getModel().getValue("viewcombo"));
        if ("1".equals(value)) {
            getView().setVisible(false, "memberentry");
            getView().setVisible(true, "userentry");
        } else {
            getView().setVisible(false, "userentry");
            getView().setVisible(true, "memberentry");
        }
    }
}

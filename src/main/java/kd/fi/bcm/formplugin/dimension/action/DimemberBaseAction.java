/*
 * Checks whether an add, cut or paste on a dimension-member tree may go ahead. Every check returns
 * an empty string when the operation is allowed, or a localized message that explains why it is
 * refused. The constructors set `entityid` (the tree entity that every query reads), `actionId`
 * and `modelid`; the five-argument constructor also fills `modelNum`, which the paste check needs
 * to read the member cache. `checkAddEnable` gets a per-dimension action from `DimensionFactory`
 * and reads its `checkEnable` code. `checkPasteOperation` asks `getShareMemberId` for share-member
 * links so it can refuse circular sharing.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimemberBaseAction {
    protected String id;
    protected String dimensionName;
    protected String dimensionNumber;
    protected String actionId;
    protected String entityid;
    protected String memberName;
    protected String modelid;
    protected String AppId;

    /**
     * Numbers of preset members that cannot be cut even in the account tree. `checkCutOperation`
     * consults this set only when the member's `issysmember` is 1.
     */
    protected Set<String> noCutAccountMember = new HashSet<>(Arrays.asList(
            "Account",
            "RPTItem",
            "ExchangeRate",
            "BOYRate",
            "BOYAverageRate",
            "BOYUserdefinedRate",
            "ClosingRate",
            "AverageRate",
            "UserdefinedRate"));

    protected String modelNum;
    protected Long schemeId = 0L;
    /**
     * Preset change-type member numbers under which a child or a share may be added.
     * `checkAddEnable` checks this list for the actions `baritemaddsub` and `baritemaddshare`.
     */
    private static String[] canaddsubStr = {"FYIncrease", "FYDecrease", "CPIncrease", "CPDecrease", "BBOY",
            "ChangeType","FYChanges","CPChanges"};

    /**
     * Preset change-type member numbers beside which a sibling may be added. `checkAddEnable`
     * checks this list for every other action name. For example, "BOP" appears here but not in
     * `canaddsubStr`, so it accepts a sibling but not a child.
     */
    private static String[] canaddlevelStr = {"BBOY", "BOP", "BFLY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "EndingBalance", "YTD", "CurrentPeriod"};

    public DimemberBaseAction() {


    }

    public DimemberBaseAction(final String id, final String dimensionNumber, final String entityName,
                              final String actionId) {
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityid = entityName;
        this.actionId = actionId;
    }

    public DimemberBaseAction(final String entityid, final String memberName, final String modelid) {
        this.entityid = entityid;
        this.memberName = memberName;
        this.modelid = modelid;

    }

    /**
     * Besides storing the fields, resolves `modelNum` from the model id. `Long.valueOf` throws
     * `NumberFormatException` if `modelid` is not numeric.
     */
    public DimemberBaseAction(final String id, final String dimensionNumber, final String entityName, final String actionId, String modelid) {
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityid = entityName;
        this.actionId = actionId;
        this.modelid = modelid;
        // With a null or empty model id, `modelNum` stays null.
        if (!StringUtils.isEmpty(modelid)) {
            modelNum = MemberReader.findModelNumberById(Long.valueOf(modelid));
        }
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    /**
     * Looks up the member by id and applies rules according to `actionId`. When the query does not
     * return exactly one row, or the action is neither add-sub nor add-level, the method returns
     * an empty string and nothing is refused.
     */
    public String checkOpen(String memberId) {


        String selectFields = "storagetype,parent,level,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                this.entityid,
                selectFields,
                filters, "");

        if (dcs != null && dcs.size() == 1) {
            int storagetype = dcs.get(0).getInt("storagetype");
            long parent = dcs.get(0).getLong("parent");
            int level = dcs.get(0).getInt("level");
            if ("baritemaddsub".equals(this.actionId)) {
                // Storage type 3 is the share type here, so a shared member can never receive
                // children.
                if (storagetype == 3)
                    return ResManager.loadKDString("不可创建共享成员的下级成员。", "DimemberBaseAction_0",
                            "fi-bcm-formplugin");
            } else if ("baritemaddlevel".equals(this.actionId)) {
                // A level-1 member with parent 0 is the root, and nothing may be created beside
                // it.
                if (level == 1 && parent == 0L) {
                    return ResManager.loadKDString("不可创建与根成员平级的成员。", "DimemberBaseAction_1",
                            "fi-bcm-formplugin");
                }
                // Only in the date-type tree are the members numbered "Actual" and "Budget" barred
                // from getting siblings.
                if (("eb_datetypemembertree".equals(this.entityid)) && (dcs.get(0).getString("number").equals("Actual") || dcs.get(0).getString("number").equals("Budget")))
                    return ResManager.loadKDString("不可创建平级成员。", "DimemberBaseAction_2",
                            "fi-bcm-formplugin");

            }
        }
        return "";

    }

    /**
     * This version always returns an empty string. None of the codes tested in `checkAddEnable`
     * ("3", or a value starting with "0" or "1") match it, so with this method the add check
     * passes.
     */
    public String checkEnable(String modelid, String selectedRowNumber) {

        return "";
    }

    public String getId() {
        return id;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getActionId() {
        return actionId;
    }

    public String getEntityid() {
        return entityid;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getModelid() {
        return modelid;
    }

    public String getModelNum() {
        return modelNum;
    }

    /**
     * 检查是否能新增子级或新增层级
     */
    public String checkAddEnable(final String number, final String modelId, final String dimNum, String entityName, String actionName, String issysmember, boolean ispaste) {

        // Finds the node through the model number, which is resolved from `modelId`.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(LongUtil.toLong(modelId)), dimNum, number);
        // `NotFoundTreeNode` is a sentinel compared by identity. A found member whose long number
        // contains "!IFRS!" skips every later check and is allowed.
        if (node != IDNumberTreeNode.NotFoundTreeNode && node.getLongNumber().contains("!IFRS!"))
            return "";

        // Applies only to system members of the change-type dimension. For other dimensions, or
        // non-system members, control goes straight to the `checkEnable` code below.
        if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum) && "1".equals(issysmember)) {
            if ("baritemaddsub".equals(actionName) || "baritemaddshare".equals(actionName)) {
                if (!Arrays.asList(canaddsubStr).contains(number)) {
                    return ResManager.loadKDString("该成员不可新增下级或新增共享。", "DimemberBaseAction_4",
                            "fi-bcm-formplugin");
                }
            } else {
                if (!Arrays.asList(canaddlevelStr).contains(number)) {
                    return ResManager.loadKDString("该成员不可新增平级。", "DimemberBaseAction_5",
                            "fi-bcm-formplugin");
                }
            }

        }

        // Only the dimension number and entity name matter for choosing the action, so the id is
        // empty and the action id is null.
        DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimNum, entityName, null);
        String enable = action.checkEnable(modelId, number);
        // Meaning of the code: "3" refuses every action. A code starting with "0" refuses only
        // add-level. A code starting with "1" refuses add-sub and explicitly allows add-level.
        // `ispaste` only picks which message is returned.
        if ("3".equals(enable)) {
            return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6",
                    "fi-bcm-formplugin") : ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
                    "fi-bcm-formplugin");
        } else if (enable.startsWith("0")) {
            if ("baritemaddlevel".equals(actionName)) {
                return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6",
                        "fi-bcm-formplugin") : ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
                        "fi-bcm-formplugin");
            }
        } else if (enable.startsWith("1")) {
            if ("baritemaddsub".equals(actionName)) {
                return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6",
                        "fi-bcm-formplugin") : ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
                        "fi-bcm-formplugin");
            } else if ("baritemaddlevel".equals(actionName)) {
                return "";
            }
        }


        return "";
    }

    /**
     * 校验是否可允许剪切
     */
    public String checkCutOperation(final Long memberId, final Long schemeId) {
        // Scene and "my company" members are refused before any query runs.
        if ("bcm_scenemembertree".equals(this.entityid)) {
            return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切情景成员。", "DimemberBaseAction_13",
                    "fi-bcm-formplugin");
        }
        if ("bcm_mycompanymembertree".equals(this.entityid)) {
            return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切我方组织成员。", "DimemberBaseAction_14",
                    "fi-bcm-formplugin");
        }

        String selectFields = "number,storagetype,issysmember,longnumber,parent.id,parent.storagetype";
        QFilter filter = new QFilter("id", "=", memberId);
        // `isadjust` is selected only for the period tree, which is the only place it is read.
        if ("bcm_periodmembertree".equals(this.entityid)) {
            selectFields += ",isadjust";
        }
        DynamicObject dy = QueryServiceHelper.queryOne(entityid, selectFields, filter.toArray());
        if (dy != null) {

            String longNumber = dy.getString("longnumber");
            // Members under an IFRS path skip every remaining cut rule.
            if (longNumber.contains("!IFRS!"))
                return "";

            if ("bcm_periodmembertree".equals(this.entityid) && dy.getBoolean("isadjust")) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切调整期成员。",
                        "DimemberBaseAction_23", "fi-bcm-formplugin");
            }

            // Storage types are compared as string indexes, so `storagetype` must come back in the
            // same form as `StorageTypeEnum.SHARE.index`.
            if (StorageTypeEnum.SHARE.index.equals(dy.getString("storagetype"))) {
                return ResManager.loadKDString("成员剪切失败，原因：共享成员不允许被剪切。",
                        "DimemberBaseAction_9", "fi-bcm-formplugin");
            }

            // Outside the account tree every preset member is refused. Inside it, only preset
            // members whose number is in `noCutAccountMember` are refused. For example, preset
            // "RPTItem" is refused, while a preset account member not listed there may be cut.
            long sysMember = dy.getInt("issysmember");
            String number = dy.getString("number");
            if (sysMember == 1) {
                if (!"bcm_accountmembertree".equals(this.entityid))
                    return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。"
                            , "DimemberBaseAction_10", "fi-bcm-formplugin");
                if (noCutAccountMember.contains(number))
                    return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。"
                            , "DimemberBaseAction_10", "fi-bcm-formplugin");

            }

            String pType = dy.getString("parent.storagetype");
            long parentId = dy.getLong("parent.id");

            //非法定视图，不支持有明细存储类型的明细成员剪切
            if ("bcm_entitymembertree".equals(this.entityid) && StorageTypeEnum.STORAGE.index.equals(pType)) {
                QFilter qf = new QFilter("id", "=", schemeId);
                DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
                // If the scheme is not found, this rule is skipped.
                if (scheme != null && !scheme.getBoolean("islegalorgview")) {
                    QFilter qModel = new QFilter("model", "=", LongUtil.toLong(modelid));
                    QFilter qMembers = new QFilter("id", "!=", LongUtil.toLong(memberId));
                    QFilter qParent = new QFilter("parent", "=", parentId);
                    if (!QueryServiceHelper.exists(this.entityid, new QFilter[]{qModel, qParent, qMembers})) {
                        return ResManager.loadKDString("成员剪切失败。失败原因如下：非法定视图不允许剪切成员后产生存储类型为存储的明细成员。",
                                "DimemberBaseAction_22", "fi-bcm-formplugin");

                    }
                }
            }

        }
        return "";

    }


    /**
     * 校验是否允许粘贴到某成员下
     */
    public String checkPasteOperation(final Long memberId, String[] pks) {
        // The organization tree also needs `cslscheme`, to compare the target's scheme with that
        // of the pasted members.
        boolean isOrg = "bcm_entitymembertree".equals(this.entityid);
        String selectFields = "number,storagetype,parent,issysmember,level,longnumber" + (isOrg ? ", cslscheme" : "");
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject member = QueryServiceHelper.queryOne(this.entityid,
                selectFields,
                filters);

        if (member != null) {
            int storagetype = member.getInt("storagetype");
            long issysmember = member.getInt("issysmember");
            String parentid = member.getString("parent");
            long level = member.getInt("level");
            String longnumber = member.getString("longnumber");
            // A target under an IFRS path accepts any paste.
            if (longnumber.contains("!IFRS!"))
                return "";
            //选中成员不是根成员时，校验其本身及与待粘贴成员的关系
            if (level != 1) {


                // Preset targets are refused, except those whose long numbers start with the two
                // prefixes checked here.
                if (issysmember == 1 && !longnumber.startsWith("Account!RPTItem") && !longnumber.startsWith("InternalCompany" + "!ICTotal!ICOEntity")) {
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到预置成员下。",
                            "DimemberBaseAction_15", "fi-bcm-formplugin");
                }
                if (storagetype == 3) {
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到共享成员下。",
                            "DimemberBaseAction_16", "fi-bcm-formplugin");
                }

                // These flags record the target itself being among the pasted members, a share of
                // the target being pasted, and the target's parent being pasted.
                boolean containStorageMember = false;
                boolean containSelectedid = false;
                boolean isparentToChrild = false;
                Long orgCslSchemeId = null;

                // The cache is keyed by member id for this entity and `modelNum`. `modelNum` is
                // set only by the five-argument constructor.
                Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityid, modelNum);
                for (int i = 0; i < pks.length; i++) {
                    IDNumberTreeNode dysubTree = allNodeFromCache.get(Long.parseLong(pks[i]));

                    // The scheme is taken from the first pasted node only, and it is later
                    // compared with the target's scheme.
                    if (isOrg && orgCslSchemeId == null) {
                        orgCslSchemeId = (Long) dysubTree.getProperty("cslscheme.id");
                    }
                    // Set when the target is itself among the pasted members and is not a share.
                    // Once a share of the target has also been seen, the loop can stop.
                    if (pks[i].trim().equals(memberId.toString()) && !"3".equals(dysubTree.getStorageType().getOIndex())) {
                        containSelectedid = true;
                        if (containStorageMember)
                            break;
                    }

                    // A pasted share node whose number equals the target's number, when the
                    // target's storage type is "2", means a share is being pasted under its own
                    // base member.
                    if ("3".equals(dysubTree.getStorageType().getOIndex())) {
                        if (dysubTree.getNumber().equals(member.getString("number")) && "2".equals(member.getString("storagetype")))
                            containStorageMember = true;
                        if (containSelectedid)
                            break;
                    }

                    // Pasting the target's parent would put a member under its own descendant. The
                    // raw pk is compared without trimming.
                    if (pks[i].equals(parentid)) {
                        isparentToChrild = true;
                    }
                }
                // `containSelectedid` is already handled here, so the next message is reached only
                // through `containStorageMember`.
                if (isparentToChrild || containSelectedid)
                    return ResManager.loadKDString("不可粘贴到自身成员及其下级成员下。",
                            "DimemberBaseAction_17",
                            "fi-bcm-formplugin");
                if (containStorageMember || containSelectedid)
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将包含共享成员的成员粘贴到其对应的基本成员下。",
                            "DimemberBaseAction_18", "fi-bcm-formplugin");

                // A target that is any member's controlling organization (`ctrlorg`) refuses the
                // paste, as does a target in a different scheme from the pasted members.
                if (isOrg) {
                    QFilter qf = new QFilter("ctrlorg", "=", LongUtil.toLong(memberId));
                    DynamicObjectCollection dys = QueryServiceHelper.query(this.entityid, "id", new QFilter[]{qf});
                    if (dys != null && !dys.isEmpty()) {
                        return ResManager.loadKDString("该组织被设置为控股组织，不能再被剪切粘贴。",
                                "DimemberBaseAction_19", "fi-bcm-formplugin");
                    }
                    if (orgCslSchemeId != null) {
                        // `equals` succeeds only if `cslscheme` comes back as a `Long`, matching
                        // the type of `orgCslSchemeId`.
                        if (!orgCslSchemeId.equals(member.get("cslscheme"))) {
                            return ResManager.loadKDString("不能跨组织视图进行粘贴。",
                                    "DimemberBaseAction_20", "fi-bcm-formplugin");
                        }
                    }
                }

            }
            //校验选中粘贴的成员是否存在共享或其对应的基本成员，有则不允许操作
            List<Long> list = getShareMemberId(memberId);
            // This block runs for root-level targets too. It reads the `member` field of each
            // pasted row and refuses the paste when any of those values is the target id or a
            // member referenced by the target's share children.
            Set<Long> ids = Arrays.stream(pks).map(x -> ConvertUtil.convertStrToLong(x)).collect(Collectors.toSet());
            QFilter qf = new QFilter("id", "in", ids);
            DynamicObjectCollection dys = QueryServiceHelper.query(this.entityid, "member", qf.toArray());
            List<Long> memberlist = new ArrayList<>(dys.size());
            for (DynamicObject dy : dys) {
                memberlist.add(dy.getLong("member"));
            }
            boolean isCircleShare = false;
            for (Long id : memberlist) {
                if (list.contains(id)) {
                    isCircleShare = true;
                    break;
                }
            }
            if (isCircleShare) {
                return ResManager.loadKDString("存在相互共享或循环共享，粘贴不成功。", "DimemberBaseAction_21",
                        "fi-bcm-formplugin");
            }
        }
        return "";
    }

    /**
     * 根据父节点找出所有相关共享成员子节点数据
     */
    private List<Long> getShareMemberId(Long nodeId) {
        // The query asks only for share rows whose parent is `nodeId`. So `treeList` holds only
        // the direct share children, and the recursion adds their `member` values without finding
        // any deeper rows.
        QFilter filter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
        QFilter filter1 = new QFilter("parent", "=", nodeId);
        QFilter[] filters = new QFilter[]{filter, filter1};

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, "id,parent,member", filters, null);

        // Each row is copied into a small map keyed by "id", "parent" and "member" for the
        // recursive walk.
        List<Map<String, Long>> treeList = new ArrayList<>(10);
        for (DynamicObject row : dcs) {
            Map<String, Long> map = new HashMap<>(16);
            map.put("id", row.getLong("id"));
            map.put("parent", row.getLong("parent"));
            map.put("member", row.getLong("member"));
            treeList.add(map);
        }
        List<Long> allnodelist = new ArrayList<Long>();
        // The result starts with `nodeId` itself, so pasting a member that references the target
        // also counts as circular.
        allnodelist.add(nodeId);
        return queryAllChildNodeList2(nodeId, treeList, allnodelist);
    }

    /**
     * Walks depth first. For each row whose parent equals `nodeid`, it appends that row's `member`
     * and recurses on that row's id. The same list is mutated and returned, and it keeps no
     * visited set, so duplicates are kept.
     */
    private List<Long> queryAllChildNodeList2(Long nodeid, List<Map<String, Long>> treeList, List<Long> allnodelist) {
        for (Map<String, Long> m : treeList) {
            if (m.get("parent").equals(nodeid)) {
                allnodelist.add(m.get("member"));
                queryAllChildNodeList2(m.get("id"), treeList, allnodelist);
            }

        }
        return allnodelist;
    }

    //待导入的成员是否可以覆盖选中的成员
    public String checkImpOperation(final String memberId) {

        return "";
    }


}

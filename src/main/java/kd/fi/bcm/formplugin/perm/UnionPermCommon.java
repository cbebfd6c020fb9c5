/*
 * Builds and caches the functional-permission tree for an application type, and answers permission
 * lookups against that tree and the permission tables. getTreeNodeForCache assembles root, cloud,
 * app, group and item nodes from three sources: the permission-tree rows, the cloud/app SQL and
 * the app name map. getUnionPermId walks that cached tree depth-first to turn an entity number and
 * permission item pair into a row id. getPermClassId and getUserAllPermission query permission
 * classes and the auth rows for a user and the user's groups. All members are static and keep no
 * state of their own beyond the shared cache.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 权限公共类
 */
public class UnionPermCommon {

    /**
     * 私有化常量类构造器
     */
    private UnionPermCommon(){
        // Only static members are offered, and throwing from the private constructor also blocks
        // instantiation through reflection, with a localized message naming the class.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。",
                "FormPluginConstant_0", "fi-bcm-formplugin", new Object[]{"UnionPermCommon"}));

    }

    /**
     *  根据「实体标识」和「功能标识」获取权限类组ID
     */
    public static Long getUnionPermId(String[] perm,
                                      ApplicationTypeEnum applicationTypeEnum) {
        // The tree is read from, or built into, the shared cache keyed per application type.
        // perm[0] must be the entity number and perm[1] the permission item id, and null comes
        // back when no item node matches.
        TreeNode tree = getTreeNodeForCache(applicationTypeEnum);
        return bcmUnionPermId(tree, perm);
    }

    /**
     * 递归查找「实体标识」和「功能标识」获取权限类组ID
     */
    private static Long bcmUnionPermId(TreeNode treeNode, String[] perm) {
        // Item nodes carry their DynamicObject row as data, so a node with such data is a leaf and
        // is tested, while root, cloud, app and group nodes are searched through their children.
        // For example, perm {"A","B"} matches the first item whose entitynumber is A and whose
        // permitemid is B, and that row's id is returned.
        Object data = treeNode.getData();
        if (data instanceof DynamicObject) {
            DynamicObject dyData = (DynamicObject) data;
            if (StringUtil.equals(perm[0], (String) dyData.get("entitynumber"))
                    && StringUtil.equals(perm[1],
                    (String) dyData.get("permitemid"))) {
                return (Long) dyData.get("id");
            }
        }
        else {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode child : children) {
                // The walk is depth-first, so when the same pair sits under several app nodes the
                // one under the earliest app in child order is returned.
                Long unionPermId = bcmUnionPermId(child, perm);
                // 返回第一个匹配到的ID
                if (unionPermId != null) {
                    return unionPermId;
                }
            }
        }
        // Reached for a non-matching item and for a branch without a match, so the caller goes on
        // to the next sibling.
        return null;
    }

    /**
     *  根据体系、实体名称和实体ID查询权限类
     */
    public static DynamicObjectCollection getPermClassId(String entityName, Long modelId, Set<Long> entityIds, String bizAppId) {
        // Filters by model, the given entity ids and the entity name, with LongUtil.toLong
        // normalising the model id first.
        QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId))
                .add("entityid", "in", entityIds)
                .and("entityname", "=", entityName);
        String permClassEntity = "bcm_permclass_entity";
        // Each row holds only permclass.id, one per matching record, so the same class id can
        // appear in several rows.
        return QueryServiceHelper.query(permClassEntity, "permclass.id", range.toArray());
    }

    /**
     *  获取用户及其所属用户组在指定权限类下的权限
     */
    public static DynamicObject[] getUserAllPermission(Long permClassId, Long modelId, Long userId) {
        // Users with root permission on the model get an empty array, so no restricting auth rows
        // are loaded for them.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if(adminUserBol) {
            return new DynamicObject[0];
        }

        Set<String> users = new HashSet<String>();
        QFilter qf = new QFilter("user", "=", userId);
        // Collects the groups the user is staff of, then widens them with the related groups from
        // PermClassEntityHelper; the set drops duplicates between the two.
        DynamicObjectCollection dys = QueryServiceHelper.query("bos_usergroupstaff", "usergroup.id", qf.toArray());
        Set<String> groupIds = dys.stream().map(dy -> dy.getString("usergroup.id")).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(groupIds)) {
            users.addAll(PermClassEntityHelper.getRelGroupIds(groupIds));
        }
        // The user's own id shares the set with group ids because the users field of an auth row
        // is matched against both.
        users.add(String.valueOf(userId));

        // Ids are held as strings and turned back into Long here; a non-numeric entry would throw
        // NumberFormatException.
        Long[] allUser = new Long[users.size()];
        int i = 0;
        for(String user : users) {
            allUser[i++] = Long.valueOf(user);
        }
        // Selects id, users and the entry fields entryentity.unionpermid and entryentity.ischeck
        // of each auth record.
        StringJoiner selectFieldsJoiner = new StringJoiner(",").add("id").add("users").
                add(new StringJoiner(".").add("entryentity").add("unionpermid").toString()).
                add(new StringJoiner(".").add("entryentity").add("ischeck").toString());

        // Rows must belong to the model, name one of the collected user or group ids, and point at
        // the given permission class through authclass.id.
        QFilter filter = new QFilter("model", "=", modelId) ;
        filter.and(new QFilter("users", "in", allUser));
        filter.and(new QFilter(new StringJoiner(".").add("authclass").add("id").toString(), "=", permClassId));
        return BusinessDataServiceHelper.load("bcm_auth_info", selectFieldsJoiner.toString(), filter.toArray());
    }

    /**
     * 加载权限树
     */
    public static TreeNode getTreeNodeForCache(ApplicationTypeEnum applicationTypeEnum) {
        // The cache key is the tree entity name plus the application number, so each application
        // type gets its own tree; the lambda builds that tree when the helper has to load it.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(
                BcmUnionPermPlugin.BcmUnionPermTree.getEntityName() + applicationTypeEnum.getAppnum(),
                () -> {
                    /** *********************** Root ********************* */
                    TreeNode root = createRoot();
                    DynamicObject[] permTrees = getPermTrees(applicationTypeEnum);
                    // Without permission-tree rows only the root is returned, and the cloud/app
                    // query never runs.
                    if (permTrees == null || permTrees.length == 0) {
                        return root;
                    }
                    // Rows arrive sorted by cloud sequence, so cloud nodes join the root in that
                    // order.
                    List<CloudNode> rows = getCloudNodes(applicationTypeEnum);
                    Map<String, String> allAppIdNameMap = getAllAppIdNameMap();
                    // Each cloud/app row gets its own cloud node, app node and a fresh nodeMap, so
                    // the same permTrees rows are rebuilt as separate group and item nodes under
                    // every app.
                    for (CloudNode row : rows) {
                        // Cloud nodes name root#tree as parent, the id createRoot gives the root.
                        TreeNode cloudNode = new TreeNode("root#tree", row.getCloudId(), row.getCloudName(), true);
                        cloudNode.setIsOpened(true);
                        root.addChild(cloudNode);

                        // The name is looked up by app id in the master-app map; an absent id
                        // leaves the app node with null text.
                        String appName = allAppIdNameMap.get(row.getAppId());
                        TreeNode appNode = new TreeNode(row.getCloudId(), row.getAppId(), appName, true);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);

                        Map<String, TreeNode> nodeMap = new HashMap<>();
                        /** *********************** Parent Node ********************* */
                        for (DynamicObject perm : permTrees) {
                            // entitynumber is both the id of a group node and the parent id of
                            // every item under it.
                            String parentNodeId = perm.getString("entitynumber");
                            ILocaleString localeString = perm.getLocaleString("nodename");
                            // Node names are taken in the language of the current request.
                            String nodeName = localeString.get(RequestContext.get().getLang().name());
                            // 分组节点
                            if ("0".equals(perm.getString("permitemid"))) {
                                // node数据
                                TreeNode treeNode = getTreeNodeById(nodeMap, parentNodeId);
                                // 设置分组节点名称
                                treeNode.setText(nodeName);
                                treeNode.setIsOpened(true);
                            } else {
                                // An item node keeps its whole row as data, which bcmUnionPermId
                                // uses to recognise leaves. Rows may come in any order because
                                // getTreeNodeById creates the group node on first use, whether
                                // from the group row or from one of its items.
                                TreeNode newNode = new TreeNode(parentNodeId, perm.getString("id"), nodeName, perm);
                                // node数据
                                TreeNode parentNode = getTreeNodeById(nodeMap, parentNodeId);
                                // 设置node数据
                                parentNode.addChild(newNode);
                            }

                        }

                        // 将有子节点的分组节点挂到应用节点下
                        nodeMap.forEach((parentNodeId, parentNode) -> {
                            // Only group nodes with a non-null children list and an opened flag
                            // are attached; their parent id, null from getTreeNodeById, is set to
                            // the app node's id here.
                            if (parentNode.getChildren() != null && parentNode.getIsOpened()) {
                                parentNode.setParentid(appNode.getId());
                                appNode.addChild(parentNode);
                            }
                        });

                    }
                    return root;
                });
    }

    /**
     * 根据ID获取节点，不存在时创建
     */
    @NotNull
    private static TreeNode getTreeNodeById(Map<String, TreeNode> nodeMap, String id) {
        // computeIfAbsent hands back the existing node for a repeated id, so a group row and its
        // items share one node, which starts with a null parent id and null text until a group row
        // names it.
        return nodeMap.computeIfAbsent(id,
                key -> new TreeNode(null, id, null, true));
    }

    /**
     * 获取权限树
     *
     * @param applicationTypeEnum 应用类型枚举
     * @return 权限树数据
     */
    public static DynamicObject[] getPermTrees(ApplicationTypeEnum applicationTypeEnum) {
        // A permitemid of "0" marks a group row and any other value an item row in the tree
        // builder.
        StringJoiner selectFieldJoiner = new StringJoiner(",").add("id").add("permitemid").add("entitynumber").add("nodename");
        // Only rows whose appnumber equals this application type's number are loaded.
        QFBuilder qfBuilder = new QFBuilder().add(new QFilter("appnumber", "=", applicationTypeEnum.getAppnum()));
        return BusinessDataServiceHelper.load(BcmUnionPermPlugin.BcmUnionPermTree.getEntityName(), selectFieldJoiner.toString(), qfBuilder.toArray());
    }

    /**
     * 获取云和应用
     *
     * @param applicationTypeEnum 应用类型枚举
     * @return 按云顺序排序的云应用
     */
    private static List<CloudNode> getCloudNodes(ApplicationTypeEnum applicationTypeEnum) {
        List<CloudNode> rows = new ArrayList<>(8);
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet appDataSet = getAppName(applicationTypeEnum.getAppnum())) {
            while (appDataSet.hasNext()) {
                Row row = appDataSet.next();
                CloudNode cloudNode = new CloudNode(row.getString("cloud_id"), row.getString("cloud_name"),
                        row.getInteger("cloud_seq"), row.getString("app_id"), row.getString("app_number"));
                rows.add(cloudNode);
            }
        }
        // Orders by cloudSeq ascending through CloudNode.compareTo.
        Collections.sort(rows);
        return rows;
    }

    /**
     * 创建根节点
     *
     * @return root tree node
     */
    private static TreeNode createRoot() {
        String roleName = ResManager.loadKDString("功能权限", "UnionPermCommon_1", "fi-bcm-formplugin", new Object[0]);
        return new TreeNode("", "root#tree", roleName, true);
    }
        /**
         * 应用信息
         *
         * @param app 应用编码
         * @return 应用信息
         */
    private static DataSet getAppName(String app) {
        // The language name fills the locale placeholder, so the cloud name comes in the current
        // request's language.
        String langStr = RequestContext.get().getLang().name();
        // Joins each app to its cloud and the cloud's localized row and drops apps whose own id or
        // master id is listed in t_meta_appruntime with falluserapp '1'. It keeps only rows with
        // fdeploystatus '2' and the requested number, and the two placeholders bind in order to
        // the language and the app number.
        StringBuilder sb = new StringBuilder(1400)
                .append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" app.FID app_id, app.fnumber app_number ")
                .append(" from t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                .append(" AND app.fdeploystatus = '2' ")
                .append(" and app.fnumber = ? ");

        // Runs on the metadata route; the returned DataSet must be closed by the caller, as
        // getCloudNodes does.
        return DB.queryDataSet("kd.fi.bcm.common.cache.business.UnionPermTree.getAppName", DBRoute.meta, sb.toString(), new Object[]{langStr, app});
    }

    /**
     * 获取所有母版应用Id和应用名称
     */
    private static Map<String, String> getAllAppIdNameMap() {
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if (null == allBizApps || allBizApps.isEmpty()) {
            // An empty map just leaves every app node without a name.
            return new HashMap<>(1);
        }
        // An app whose id appears as another app's parentid is dropped. For example, with apps P
        // and C where C's parentid is P, only C is kept.
        List<String> allParentIds = allBizApps.stream().map(dobj -> dobj.getString("parentid")).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(allBizApps.size());
        allBizApps.stream().filter(x -> !allParentIds.contains(x.getString("id"))).forEach(dobj -> {
            String id = dobj.getString("id");
            String name = dobj.getString("name");
            String masterId = dobj.getString("masterid");
            // The key is the master id when one is set, otherwise the app's own id; a later app
            // with the same key overwrites the earlier name.
            if (StringUtils.isEmpty(masterId)) {
                map.put(id, name);
            } else {
                map.put(masterId, name);
            }
        });
        return map;
    }

    /**
     * One row of the cloud/app query, ordered by cloud sequence.
     */
    static class CloudNode implements Comparable<CloudNode> {
        private String cloudId;
        private String cloudName;
        private Integer cloudSeq;
        private String appId;
        private String appNumber;

        CloudNode(String cloudId, String cloudName, Integer cloudSeq, String appId, String appNumber) {
            this.cloudId = cloudId;
            this.cloudName = cloudName;
            this.cloudSeq = cloudSeq;
            this.appId = appId;
            this.appNumber = appNumber;
        }

        @Override
        public int compareTo(CloudNode o) {
            // Sorts ascending by cloudSeq: seq 2 comes before seq 5 because 2 - 5 is negative.
            return cloudSeq - o.getCloudSeq();
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getCloudName() {
            return cloudName;
        }

        public Integer getCloudSeq() {
            return cloudSeq;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppNumber() {
            return appNumber;
        }
    }
    
}

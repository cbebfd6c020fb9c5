/*
 * Serves a model's consolidation schemes (bcm_cslscheme) and the organisation members
 * (bcm_entitymembertree) that belong to them. Permission handling rests on getNoPermCslSchemeIds,
 * which fetches the current user's no-permission set; buildSchemeTree, filterByPerm and
 * getCurrUserHavePermCslSchemeIdNotRateScheme subtract that set. Organisation queries flow from a
 * QueryOrgParam: genQueryFilter turns it into a QFilter, getOrgDynamicObjectCollection runs it and
 * narrows the rows by version and by a predicate, and getOrgNodesFromCache maps the survivors to
 * cached tree nodes. Other methods read flags, resolve share nodes, filter share settings and
 * delete schemes.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.QFBuilder;

public class CslSchemeServiceHelper {

    public static TreeNode addTreeNode(long modelId, boolean byPerm, TreeView treeView, boolean expandAll) {
        // The model's scheme tree (only the schemes the user may use when byPerm), added to the view.
        TreeNode root = buildSchemeTree(modelId, byPerm);
        // With a null view the freshly built root is still returned, so callers can use the tree
        // without showing it.
        if (treeView != null) {
            treeView.addNode(root);
        }
        return root;
    }

    public static TreeNode addTreeNode2TreeView(long modelId, boolean byPerm, TreeView treeView) {
        return addTreeNode(modelId, byPerm, treeView, false);
    }

    /**
     * Passes on to addTreeNode and discards the returned root.
     */
    public static void addTreeNode2TreeView(long modelId, boolean byPerm, TreeView treeView, boolean expandAll) {
        addTreeNode(modelId, byPerm, treeView, expandAll);
    }

    public static boolean checkOrgIsRateOrgById(long modelId, Long entityId) {
        // Whether the organisation is an exchange-rate organisation (isexchangerate).
        if (entityId == null) {
            return false;
        }
        // Both id and model are matched, so an id from another model finds no row and the method
        // returns false.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,isexchangerate",
                new QFilter[]{new QFilter("id", "=", entityId), new QFilter("model", "=", modelId)});
        // The flag counts only when stored as "1" or as "true" in any letter case: "TRUE" gives
        // true, "0" or a null field gives false.
        return org != null && org.get("isexchangerate") != null
                && ("1".equals(org.getString("isexchangerate")) || "true".equalsIgnoreCase(org.getString("isexchangerate")));
    }

    public static void filterByPerm(DynamicObjectCollection dyc, long modelId) {
        // Drops the schemes the current user may not use.
        if (dyc == null || dyc.isEmpty()) {
            return;
        }
        // The permission set is fetched once for the whole collection; removeIf then changes the
        // caller's collection in place.
        Set<Long> noPerm = getNoPermCslSchemeIds(modelId);
        dyc.removeIf(row -> noPerm.contains(row.getLong("id")));
    }

    public static DynamicObjectCollection filterOrgSetting(Long model, Long scenario, Long year, Long period, DynamicObjectCollection dynCollection) {
        // The share settings (of model model) that do not apply to scenario scenario, year year and
        // period period: set to another member there (0/empty applies to all). The caller drops them.
        DynamicObjectCollection out = new DynamicObjectCollection();
        if (dynCollection == null) {
            return out;
        }
        for (DynamicObject row : dynCollection) {
            // A criterion rules a row out only when the row holds a nonzero id that differs.
            // Example: scenario 5 wanted, a row with scenario 0 applies and is not returned, a row
            // with scenario 7 is returned.
            if ((model != null && row.containsProperty("model") && settingId(row.get("model")) != 0L && settingId(row.get("model")) != model)
                    || otherMember(row, "scenario", scenario) || otherMember(row, "year", year) || otherMember(row, "period", period)) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Nothing wanted (null or 0) or a missing field never rules a row out.
     */
    private static boolean otherMember(DynamicObject row, String field, Long wanted) {
        if (wanted == null || wanted == 0L || !row.containsProperty(field)) {
            return false;
        }
        long id = settingId(row.get(field));
        return id != 0L && id != wanted;
    }

    /**
     * Accepts a reference object (its id), a number, or numeric text; null or blank text gives 0,
     * which the callers read as "applies to all". Non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    private static long settingId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public static void forceDeleteScheme(List<Long> selectedIds) {
        // Deletes the schemes with their organisation views (members of the schemes) and the
        // share settings that name them, without checking references.
        if (selectedIds == null || selectedIds.isEmpty()) {
            return;
        }
        // The list is copied before building the filters.
        java.util.ArrayList<Long> ids = new java.util.ArrayList<>(selectedIds);
        // Rows that point at the schemes (organisation members, then share settings naming them as
        // source or share scheme) are deleted before the scheme rows.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_entitymembertree", new QFilter("cslscheme", "in", ids).toArray());
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_ajshareglobalsetting",
                new QFilter("sourcecsl", "in", ids).or(new QFilter("sharecsl", "in", ids)).toArray());
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_cslscheme", new QFilter("id", "in", ids).toArray());
    }

    public static QFilter genQueryFilter(QueryOrgParam queryOrgParam) {
        // Organisations of the model in the chosen scheme (or schemes), together with those of no scheme (0),
        // and the extra conditions of the param's builder; the exchange-rate members only when the param asks for them.
        QFilter filter = new QFilter("model", "=", Long.valueOf(queryOrgParam.getModelId()));
        // A single chosen scheme (only the pair's left id is read) wins over the scheme set; with
        // neither, no scheme condition is added and every organisation of the model qualifies.
        // Example: scheme 12 gives cslscheme in (12, 0).
        if (queryOrgParam.getCslScheme() != null && queryOrgParam.getCslScheme().getLeft() != null) {
            filter.and(new QFilter("cslscheme", "in", java.util.Arrays.asList(queryOrgParam.getCslScheme().getLeft(), 0L)));
        } else if (queryOrgParam.getCslSchemeSet() != null) {
            // Copied so that adding 0 leaves the caller's set untouched.
            List<Long> schemes = new java.util.ArrayList<>(queryOrgParam.getCslSchemeSet());
            schemes.add(0L);
            filter.and(new QFilter("cslscheme", "in", schemes));
        }
        if (!queryOrgParam.isIncludeExchangeRateMembers()) {
            kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, "bcm_entitymembertree");
        }
        // An empty builder adds nothing.
        if (queryOrgParam.getBuilder() != null && queryOrgParam.getBuilder().size() > 0) {
            filter.and(queryOrgParam.getBuilder().toOneFilter());
        }
        return filter;
    }

    /**
     * Returns null when the model has no member numbered "Entity".
     */
    public static DynamicObject getEntityOrgId(long modelId) {
        // The root organisation member ("Entity") of the model.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", "Entity")).toArray());
    }

    /**
     * The param must carry a model, since genQueryFilter parses it with Long.valueOf.
     */
    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam modelid) {
        // The organisations genQueryFilter selects, in tree order; with year and period given, only those in force then.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,isleaf,longnumber,level,dseq,storagetype,copyfrom,cslscheme,currency,model",
                new QFilter[]{genQueryFilter(modelid)}, "level,dseq");
        // Version filtering runs only when year, period and scenario are all set; the scenario is
        // converted through its text form.
        if (modelid.getYearNum() != null && modelid.getPeriodId() != null && modelid.getSceneId() != null) {
            kd.fi.bcm.business.model.FilterOrgStructParam param = new kd.fi.bcm.business.model.FilterOrgStructParam(
                    Long.valueOf(modelid.getModelId()), Long.valueOf(modelid.getSceneId().toString()), modelid.getYearNum(), Long.valueOf(modelid.getPeriodId()));
            orgs = kd.fi.bcm.business.dimension.util.EntityVersioningUtil.filterOrgsByVersion(orgs, param);
        }
        if (modelid.getFilterCondition() != null) {
            // The model number is resolved once, before the loop, and each row is then tested on
            // its cached tree node.
            String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(Long.parseLong(modelid.getModelId()));
            java.util.function.Predicate<IDNumberTreeNode> condition = modelid.getFilterCondition();
            orgs.removeIf(row -> !condition.test(kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelNum, row.getLong("id"))));
        }
        return orgs;
    }

    public static Map<Long,IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam modelid) {
        // id -> tree node of the organisations getOrgDynamicObjectCollection selects.
        Map<Long, IDNumberTreeNode> nodes = new java.util.LinkedHashMap<>(64);
        // Rows whose id is missing from the member cache come back as NotFoundTreeNode and are
        // left out; the LinkedHashMap keeps the query's level,dseq order.
        long modelId = Long.parseLong(modelid.getModelId());
        for (DynamicObject row : getOrgDynamicObjectCollection(modelid)) {
            IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, row.getLong("id"));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.put(row.getLong("id"), node);
            }
        }
        return nodes;
    }

    public static DynamicObjectCollection getTreeAllEntityContainShare(Set<Long> allOrgSetting) {
        // Every tree node of the organisations (the nodes themselves and all share nodes of the same base member), with
        // id, number, longnumber, cslscheme and member (the base member's id).
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (allOrgSetting == null || allOrgSetting.isEmpty()) {
            return result;
        }
        Set<Long> bases = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom", new QFilter[]{new QFilter("id", "in", new java.util.ArrayList<>(allOrgSetting))})) {
            // Each given node maps to its base member: copyfrom when nonzero, else its own id.
            // Example: share node 30 with copyfrom 10 and stored node 10 both give base 10.
            long copyfrom = row.get("copyfrom") == null ? 0L : row.getLong("copyfrom");
            bases.add(copyfrom != 0L ? copyfrom : row.getLong("id"));
        }
        // Empty when none of the given ids exist.
        if (bases.isEmpty()) {
            return result;
        }
        // Fetches the base members themselves and every node copied from them, so node 10 and all
        // nodes whose copyfrom is 10 come back.
        QFilter filter = new QFilter("id", "in", new java.util.ArrayList<>(bases)).or(new QFilter("copyfrom", "in", new java.util.ArrayList<>(bases)));
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,cslscheme,copyfrom,copyfrom member", new QFilter[]{filter})) {
            long copyfrom = row.get("copyfrom") == null ? 0L : row.getLong("copyfrom");
            // The "member" alias first holds copyfrom; it is overwritten with the base id, so
            // share node 30 gets 10 and stored node 10 gets 10 instead of 0.
            row.set("member", copyfrom != 0L ? copyfrom : row.getLong("id"));
            result.add(row);
        }
        return result;
    }

    /* Consolidation schemes are bcm_cslscheme rows of a model; "DefaultScheme" is the report
     * application's scheme and "DefaultRateScheme" the exchange-rate scheme. */
    private static final String CSL_SCHEME = "bcm_cslscheme";
    private static final String DEFAULT_SCHEME = "DefaultScheme";
    private static final String RATE_SCHEME = "DefaultRateScheme";

    private static DynamicObject schemeByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne(CSL_SCHEME, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The id of the model's DefaultScheme, or 0. */
    public static long getRptDefaultSchemeId(long modelId) {
        DynamicObject scheme = schemeByNumber(modelId, DEFAULT_SCHEME);
        // 0 when the model has no DefaultScheme.
        return scheme == null ? 0L : scheme.getLong("id");
    }

    public static DynamicObject getRateCslScheme(Long modelId) {
        return schemeByNumber(modelId, RATE_SCHEME);
    }

    /**
     * True when the model has at least one scheme of any number.
     */
    public static boolean existScheme(Long modelId) {
        return QueryServiceHelper.exists(CSL_SCHEME, new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /** The schemes of the model the current user may not use (no-permission class). */
    public static Set<Long> getNoPermCslSchemeIds(long modelId) {
        // The permission map is keyed by permission class; only the NOPERM entry is read, and it
        // is copied into a new set the caller may change.
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(CSL_SCHEME, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }

    /**
     * The schemes of the model that the current user may use.
     * @param includeRateScheme whether the exchange-rate scheme stays in (callers asked to filter
     *        the rate scheme pass false)
     */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean includeRateScheme) {
        // The rate scheme is excluded by number before the permission set is subtracted. Example:
        // schemes {1,2,3} with 3 the rate scheme and no permission on 2, includeRateScheme false
        // gives {1}.
        long model = Long.parseLong(modelId);
        QFilter filter = new QFilter("model", "=", model);
        if (!includeRateScheme) {
            filter.and(new QFilter("number", "!=", RATE_SCHEME));
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CSL_SCHEME, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        ids.removeAll(getNoPermCslSchemeIds(model));
        return ids;
    }

    /**
     * Holds what to query; model, scenario, year and period live in the values map, the rest in
     * typed fields read by genQueryFilter and getOrgDynamicObjectCollection.
     */
    public static class QueryOrgParam {

        /* Which organisations to query: named values ("model", "scenario", "year", "period") and options. */
        private final java.util.Map<String, Object> values = new java.util.HashMap<>(8);
        private org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme;
        private java.util.Set<Long> cslSchemeSet;
        /**
         * Extra conditions; genQueryFilter adds them as one filter only when the builder is
         * non-empty.
         */
        private QFBuilder builder;
        /**
         * Tested against each organisation's cached tree node; rows failing it are dropped after
         * the query.
         */
        private java.util.function.Predicate<IDNumberTreeNode> filterCondition;
        private boolean includeExchangeRateMembers;
        private boolean needSchemeFilter;
        private boolean needSchemeModelFilter;

        /**
         * Starts a param with one named value, typically "model"; the rest are added through set
         * or the setters.
         */
        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam p = new QueryOrgParam();
            p.values.put(key, value);
            return p;
        }

        public void set(String key, Object value) {
            values.put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }

        /**
         * Stored values come back as text, so a Long model 100 is returned as "100"; an absent key
         * gives null.
         */
        public String getModelId() {
            return values.get("model") == null ? null : String.valueOf(values.get("model"));
        }

        /**
         * Returned as stored, unlike the other getters, and turned into a long by its caller.
         */
        public Object getSceneId() {
            return values.get("scenario");
        }

        public String getYearNum() {
            return values.get("year") == null ? null : String.valueOf(values.get("year"));
        }

        /**
         * Stored as text under "year", so it replaces any value put there through set.
         */
        public void setYearNum(String yearNum) {
            values.put("year", yearNum);
        }

        public String getPeriodId() {
            return values.get("period") == null ? null : String.valueOf(values.get("period"));
        }

        public void setPeriodId(String periodId) {
            values.put("period", periodId);
        }

        public org.apache.commons.lang3.tuple.Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }

        public java.util.Set<Long> getCslSchemeSet() {
            return cslSchemeSet;
        }

        public void setCslSchemeSet(java.util.Set<Long> cslSchemeSet) {
            this.cslSchemeSet = cslSchemeSet;
        }

        public QFBuilder getBuilder() {
            return builder;
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }

        public java.util.function.Predicate<IDNumberTreeNode> getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(java.util.function.Predicate<IDNumberTreeNode> filterCondition) {
            this.filterCondition = filterCondition;
        }

        public boolean isIncludeExchangeRateMembers() {
            return includeExchangeRateMembers;
        }

        public void setIncludeExchangeRateMembers(boolean includeExchangeRateMembers) {
            this.includeExchangeRateMembers = includeExchangeRateMembers;
        }

        public boolean isNeedSchemeFilter() {
            return needSchemeFilter;
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public boolean isNeedSchemeModelFilter() {
            return needSchemeModelFilter;
        }

        public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
            this.needSchemeModelFilter = needSchemeModelFilter;
        }
    }

    /** The model's schemes as a tree (by parent); a single top scheme is the root, else a root "0" holds them. */
    private static TreeNode buildSchemeTree(long modelId, boolean byPerm) {
        // Rows come in longnumber order, and the map keeps it, so children join their parent in
        // that order.
        DynamicObjectCollection rows = QueryServiceHelper.query(CSL_SCHEME, "id,number,name,parent,nodetype,isenable",
                new QFilter[]{new QFilter("model", "=", modelId)}, "longnumber");
        if (byPerm) {
            Set<Long> noPerm = getNoPermCslSchemeIds(modelId);
            // Only nodes of nodetype 1 are removed by permission; other node types stay even when
            // their id is in the no-permission set. Children of a removed node lose their parent
            // in the map and become tops.
            rows.removeIf(row -> row.getInt("nodetype") == 1 && noPerm.contains(row.getLong("id")));
        }
        Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            // A null parent becomes "0", as does a parent id of 0; neither names a scheme node, so
            // such rows become tops.
            String parent = row.get("parent") == null ? "0" : String.valueOf(row.getLong("parent"));
            TreeNode node = new TreeNode(parent, String.valueOf(row.getLong("id")), row.getString("name"));
            node.setIsOpened(true);
            nodes.put(node.getId(), node);
        }
        List<TreeNode> tops = new java.util.ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                tops.add(node);
            }
        }
        // A single top is returned as the root with its parent id unchanged.
        if (tops.size() == 1) {
            return tops.get(0);
        }
        // Otherwise a root with id "0", empty parent and a fixed display name collects every top,
        // each re-parented to "0"; with no rows it has no children.
        TreeNode root = new TreeNode("", "0", "组织视图");
        root.setIsOpened(true);
        for (TreeNode top : tops) {
            top.setParentid("0");
            root.addChild(top);
        }
        return root;
    }
}

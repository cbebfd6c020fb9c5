/*
 * Works out which left-tree catalogs and right-side bills the current user may only read or may
 * not see in one model, and keeps the read-only id lists as JSON in the view's page cache. A
 * caller sets the model and both entity names through the chained setters and calls cacheReadOnly
 * when the form loads. Later, the static isReadOnlyCatalog and isReadOnlyEntry only read that
 * cache. A catalog's permission class passes to all its descendants, and bills filed under those
 * catalogs take it on as well. Users with root permission on the model skip every check.
 */
package kd.fi.bcm.formplugin.invest.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

import static kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.NOPERM;
import static kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.READONLY;

@SuppressWarnings({"unused", "rawtypes", "DuplicatedCode"})
public class TreeBillPermUtil {

    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    private static final String L_TREE = "l_tree_readOnly";
    private static final String R_BILL = "r_bill_readOnly";

    private IFormView view;
    private String modelId;
    private String entityNameLTree;
    private String entityNameRBill;
    private String billCatalogFieldName = "templatecatalog";
    private String treeParentFieldName = "parent";
    private String treeModelFieldName = "model";
    // Hook applied to the bill query filter; as initialized it returns the filter unchanged.
    private UnaryOperator<QFilter> billFilter = qFilter -> qFilter;


    public TreeBillPermUtil(IFormView view) {
        this.view = view;
    }

    /**
     * 判断是否为当前用户可操作树
     *
     * @param view      视图
     * @param catalogId 树id
     * @return true 不可操作, false 可操作
     */
    public static boolean isReadOnlyCatalog(IFormView view, Long catalogId, String modelId) {
        // The admin check comes before the cache read. cacheReadOnly writes nothing for such
        // users, so they never reach the missing-cache error.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (adminUserBol) {
            return false;
        }
        //获取缓存数据
        List<Long> treeList = SerializationUtils.fromJsonString(view.getPageCache().get(L_TREE), List.class);
        // Throws when cacheReadOnly has not run on this view, instead of treating the catalog as
        // editable.
        pleaseCache(treeList);
        return treeList.contains(catalogId);
    }

    /**
     * 判断是否为当前用户可操作投资单据
     *
     * @param view  视图
     * @param id    投资单id
     * @param modelId 模型id
     * @return true 不可操作, false 可操作
     */
    public static boolean isReadOnlyEntry(IFormView view, Long id,String modelId) {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (adminUserBol) {
            return false;
        }
        //获取缓存数据
        List<Long> treeList = SerializationUtils.fromJsonString(view.getPageCache().get(R_BILL), List.class);
        pleaseCache(treeList);
        return treeList.contains(id);
    }

    // Bills the user may not see: those denied directly plus every bill under a no-permission
    // catalog or any of its descendants. Unlike cacheReadOnly it does not validate its settings
    // first, so modelId and both entity names must already be set.
    public List<Long> noPermEntryIds() {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (adminUserBol) {
            return Collections.emptyList();
        }
        ArrayListMultimap<String, Long> permissionMapBill = getPermissionMap(entityNameRBill);
        // Guava's ArrayListMultimap returns an empty list, not null, for a missing key.
        List<Long> noPermBill = permissionMapBill.get(NOPERM.getValue());
        List<Long> noPermTree = collectTreePerm(NOPERM);
        noPermBill.addAll(queryBillByCatalog(noPermTree));
        return noPermBill;
    }

    public void cacheReadOnly() {
        // Validation runs before the admin shortcut, so missing settings fail even for admins. The
        // catalog list is cached before the bills because the bill list is derived from it.
        validateBeforeCache();
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (adminUserBol) {
            return;
        }
        //缓存只读大树id
        List<Long> readOnlyTree = cacheLTree();
        //缓存单据权限只读的单据id+只读大树下的单据id-无权限单据=只读单据清单
        cacheRBill(readOnlyTree);

    }

    private void validateBeforeCache() {
        if (view == null || modelId == null || entityNameLTree == null || entityNameRBill == null) {
            throw new KDBizException(ResManager.loadKDString("视图、体系、左树标识、右表标识等不能为空。", "TreeBillPermUtil_0", FI_BCM_FORM_PLUGIN));
        }
    }

    private static void pleaseCache(List<Long> treeList) {
        if (Objects.isNull(treeList)) {
            throw new KDBizException(ResManager.loadKDString("请在加载左树右表时缓存。", "TreeBillPermUtil_1", FI_BCM_FORM_PLUGIN));
        }
    }

    // Read-only bills are those marked read-only directly, plus bills under read-only catalogs
    // that are not denied directly. Example: read-only {5}, under read-only catalogs {7, 9},
    // denied {9} gives [5, 7].
    private void cacheRBill(List<Long> readOnlyLTree) {
        ArrayListMultimap<String, Long> permissionMapBill = getPermissionMap(entityNameRBill);
        //只读单据
        List<Long> readOnlyBill = permissionMapBill.get(READONLY.getValue());
        //只读大树下的单据
        Collection<Long> readOnlyCase = queryBillByCatalog(readOnlyLTree);
        //无权限单据
        List<Long> noPermBill = permissionMapBill.get(NOPERM.getValue());
        //只读大树下的单据 - 无权限单据
        readOnlyCase.removeAll(noPermBill);
        //只读单据 + 只读大树下的单据
        readOnlyBill.addAll(readOnlyCase);
        String jsonReadOnly = ObjectSerialUtil.toJson(readOnlyBill);
        view.getPageCache().put(R_BILL, jsonReadOnly);
    }

    private List<Long> cacheLTree() {
        //只读大树
        List<Long> readOnly = collectTreePerm(READONLY);
        String json = ObjectSerialUtil.toJson(readOnly);
        view.getPageCache().put(L_TREE, json);
        return readOnly;
    }

    private List<Long> collectTreePerm(PermClassEnum permClassEnum) {
        //1. 获取大树权限
        //（１）可管理大树
        //（２）只读大树
        //（３）无权限大树
        ArrayListMultimap<String, Long> permissionMap = getPermissionMap(entityNameLTree);
        //2. 大树id、大树父id
        QFBuilder qfBuilder = new QFBuilder(treeModelFieldName, "=", Long.parseLong(modelId));
        // For read-only, denied catalogs and their direct children are left out of the query. The
        // walk from the top therefore never enters a denied subtree, and read-only status is not
        // passed down into it.
        if (permClassEnum == READONLY) {
            //只读大树要过滤无权限大树及其父为无权限大树的节点
            List<Long> noPerm = permissionMap.get(NOPERM.getValue());
            qfBuilder.and("id", "not in", noPerm)
                    .and(treeParentFieldName, "not in", noPerm);
        }
        //通过实体字段父id、id封装父子节点构建树关系
        DynamicObjectCollection catalogMap = QueryServiceHelper.query(entityNameLTree, "id," + treeParentFieldName, qfBuilder.toArray());

        // Child lists keyed by parent id; the walk starts at key 0, so only catalogs whose parent
        // chain ends at 0 are visited.
        Map<Long, List<Long>> parent2Children = new HashMap<>(16);
        for (DynamicObject task : catalogMap) {
            long id = task.getLong("id");
            long parent = task.getLong(treeParentFieldName);
            parent2Children.computeIfAbsent(parent, value -> new ArrayList<>()).add(id);
        }
        //3. 获取指定权限的大树及其下级.
        List<Long> collector = new ArrayList<>(permissionMap.get(permClassEnum.getValue()));
        //死循环校验
        Set<Long> deadCycleUtil = new HashSet<>(16);
        //已收集大树的下级一并收集
        collectAll(collector, 0L, parent2Children, deadCycleUtil);
        return collector;
    }

    // Depth-first walk that appends a child whenever its parent is already collected. A child is
    // added before its own children are visited, so the class reaches every level below. Example:
    // chain 0→1→2→3 with 2 seeded: at parent 1 nothing is added, at parent 2 child 3 is added,
    // giving [2, 3].
    private void collectAll(List<Long> collector, long parent, Map<Long, List<Long>> parent2Children, Set<Long> deadCycleUtil) {
        List<Long> children = parent2Children.getOrDefault(parent, Collections.emptyList());
        for (Long child : children) {
            // Parent 0 is skipped, so top-level catalogs count only when they are seeded.
            if (collector.contains(parent) && parent != 0L) {
                collector.add(child);
            }
            // Each node is descended into at most once, which stops endless recursion if parent
            // links form a cycle.
            if (deadCycleUtil.add(child)) {
                collectAll(collector, child, parent2Children, deadCycleUtil);
            }
        }
    }

    private Collection<Long> queryBillByCatalog(List<Long> treeIds) {
        QFilter filter = new QFilter(this.billCatalogFieldName, "in", treeIds);

        QFilter finalFilter = this.billFilter.apply(filter);

        return QueryServiceHelper.query(this.entityNameRBill, "id", new QFilter[]{finalFilter})
                .stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
    }

    private ArrayListMultimap<String, Long> getPermissionMap(String entityNameRBill) {
        // Permission classes for the given entity, current user and model, with ids grouped under
        // the class value, such as the read-only or no-permission constant.
        return PermClassEntityHelper.getPermissionMap(entityNameRBill, modelId, String.valueOf(RequestContext.get().getCurrUserId()));
    }

    public TreeBillPermUtil setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public TreeBillPermUtil setEntityNameLTree(String entityNameLTree) {
        this.entityNameLTree = entityNameLTree;
        return this;
    }

    public TreeBillPermUtil setEntityNameRBill(String entityNameRBill) {
        this.entityNameRBill = entityNameRBill;
        return this;
    }
}

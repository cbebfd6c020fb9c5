package kd.fi.bcm.business.template;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplatePermCrossUtil {

    /** The templates among the ids (of the model) the current user may see; the period arguments are not used for narrowing. */
    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, long modelId, Long fyId, Long scId, Long periodId) {
        Set<Long> noPerm = noPermTemplateIds(modelId);
        List<Long> ids = new java.util.ArrayList<>(templateIds == null ? 0 : templateIds.size());
        if (templateIds != null) {
            for (Long id : templateIds) {
                if (!noPerm.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return kd.fi.bcm.business.util.TemplateUtil.batchGetTemplateModel(ids, modelId, true);
    }

    private static Set<Long> noPermTemplateIds(long modelId) {
        return kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelId, TEMPLATE_ENTITY,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO);
    }

    private static final String TEMPLATE_ENTITY = "bcm_templateentity";
    private static final String CATALOG_ENTITY = "bcm_templatecatalog";

    /**
     * The model's templates; with checkPerm, without those the current user has no permission on.
     * The last flag is accepted for the callers' sake and narrows nothing further.
     */
    public static QFilter getCommonTemplateQfilter(boolean checkPerm, long modelid, boolean flag2) {
        QFilter f = new QFilter("model", "=", modelid);
        if (checkPerm) {
            Set<Long> noPerm = noPermTemplateIds(modelid);
            if (!noPerm.isEmpty()) {
                f.and(new QFilter("id", "not in", noPerm));
            }
        }
        return f;
    }

    /** The model's template catalogs the current user has permission on. */
    public static QFilter getTemplateCatalogFilter(long modelId) {
        QFilter f = new QFilter("model", "=", modelId);
        Set<Long> noPerm = kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelId, CATALOG_ENTITY,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO);
        if (!noPerm.isEmpty()) {
            f.and(new QFilter("id", "not in", noPerm));
        }
        return f;
    }

    /** The model's template catalogs (id, number, name, parent, longnumber), by long number. */
    public static DynamicObjectCollection getCatalogDyos(Long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.query(CATALOG_ENTITY, "id,number,name,parent,longnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "longnumber");
    }

    /**
     * Narrows the report list to templates the current user has permission on (through the filter
     * and the id set of the templates shown); the model is the map's "modelf7id" entry; the other selected members are not used.
     */
    public static void getTemplateQFilterForReportList(QFilter qFilter, Set<Long> rTempIds, HashMap<String, Long> f7IdMap) {
        Long modelId = f7IdMap == null ? null : f7IdMap.get("modelf7id");
        if (modelId == null) {
            return;
        }
        Set<Long> noPerm = noPermTemplateIds(modelId);
        if (noPerm.isEmpty()) {
            return;
        }
        if (rTempIds != null) {
            rTempIds.removeAll(noPerm);
        }
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "not in", noPerm));
        }
    }

    /** The ids of all the model's templates. */
    public static Set<Long> getAllTemplateIds(long modelId, boolean flag, boolean flag2) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(TEMPLATE_ENTITY, "id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Drops the templates the current user has no permission on, from the id set and through the filter. */
    public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTables, boolean flag, boolean flag2) {
        Set<Long> noPerm = noPermTemplateIds(modelId);
        if (noPerm.isEmpty()) {
            return;
        }
        if (rTempIds != null) {
            rTempIds.removeAll(noPerm);
        }
        if (qFilter != null) {
            qFilter.and(new QFilter("id", "not in", noPerm));
        }
    }

    /** The model's catalogs of the catalog entity the current user has permission on. */
    public static DynamicObjectCollection hasPermCatalogs(Long modelid, String catalogEntity, Object value) {
        return hasPermCatalogsByDB(modelid, catalogEntity, null);
    }

    /** As hasPermCatalogs, narrowed by the extra filter when given. */
    public static DynamicObjectCollection hasPermCatalogsByDB(Long modelid, String catalogEntity, QFilter qFilter) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        filters.add(new QFilter("model", "=", modelid));
        if (qFilter != null) {
            filters.add(qFilter);
        }
        Set<Long> noPerm = kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelid == null ? 0L : modelid,
                catalogEntity, kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO);
        if (!noPerm.isEmpty()) {
            filters.add(new QFilter("id", "not in", noPerm));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(catalogEntity, "id,number,name,parent,longnumber",
                filters.toArray(new QFilter[0]), "longnumber");
    }

    /**
     * Fills the root node with the catalog tree of the entity (rows id, name, parent, ...): the
     * model's catalogs matching the filter, the user's no-permission catalogs left out. The root
     * node takes the id and name of the catalog without parent; each other catalog hangs under its
     * parent, in the order read.
     */
    public static void buildOldTemplateTree(IPageCache iPageCache, Long modelId, TreeNode root, String algoKey, String entityName,
            String selectFields, QFilter qFilter, Map<String, Object> extendParam) {
        buildCatalogTree(iPageCache, modelId == null ? 0L : modelId, root, entityName, qFilter, null);
    }

    /** Fills the root node with the model's adjustment template catalogs (see buildOldTemplateTree). */
    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode root) {
        buildCatalogTree(pageCache, modelId, root, CATALOG_ENTITY, new QFilter("catalogtype", "=",
                String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.ADJCATALOG.type)).or("parent.id", "=", 0L), null);
    }

    public static void buildAdjustCalogTree(IPageCache pageCache, Long modelID, TreeNode root) {
        buildAdjustCalogTree(pageCache, modelID == null ? 0L : modelID.longValue(), root);
    }

    /** A catalog row as a tree item map: id, name, number, parentid. */
    public static Map<String, String> getSingeleCataLogMap(DynamicObject e) {
        Map<String, String> map = new HashMap<>(8);
        map.put("id", e.getString("id"));
        map.put("name", e.getString("name"));
        map.put("number", e.getString("number"));
        map.put("parentid", String.valueOf(e.getLong("parent")));
        return map;
    }

    /** Narrows the filter to templates the current user has permission on. */
    public static void dealTemplatePermClassFilter(Long modelId, QFilter qFilter, boolean flag) {
        Set<Long> noPerm = noPermTemplateIds(modelId == null ? 0L : modelId);
        if (!noPerm.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", noPerm));
        }
    }



    public static void buildOldTemplateTree(IPageCache iPageCache, long modelId, TreeNode root, String algoKey, String entityName,
            String selectFields, QFilter qFilter, Map<Object, Object> extendParam) {
        buildCatalogTree(iPageCache, modelId, root, entityName, qFilter, null);
    }

    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode root, Object catalogIds) {
        buildTemplateTree(pageCache, modelId, root, catalogIds instanceof List ? (List<Long>) catalogIds : null);
    }

    /** The ids of the model's templates the current user has some permission on. */
    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
        Set<Long> ids = getAllTemplateIds(modelId, false, false);
        ids.removeAll(noPermTemplateIds(modelId));
        return new java.util.ArrayList<>(ids);
    }

    /**
     * Fills the root node with the model's report template catalogs the user may see; with catalog
     * ids given, only those (and the root) are shown.
     */
    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode root, List<Long> catalogIds) {
        buildCatalogTree(pageCache, modelId, root, CATALOG_ENTITY, kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.getTemplateCalcogFilter(),
                catalogIds == null ? null : new java.util.HashSet<>(catalogIds));
    }

    private static void buildCatalogTree(IPageCache pageCache, long modelId, TreeNode root, String entityName, QFilter qFilter, Set<Long> onlyIds) {
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        if (qFilter != null) {
            filters.add(qFilter);
        }
        Set<Long> noPerm = kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelId, entityName,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO);
        Map<String, java.util.List<DynamicObject>> byParent = new java.util.LinkedHashMap<>();
        DynamicObject top = null;
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entityName, "id,number,name,parent",
                filters.toArray(new QFilter[0]), "number")) {
            long parent = row.getLong("parent");
            if (parent == 0L) {
                if (top == null) {
                    top = row;
                }
                continue;
            }
            long id = row.getLong("id");
            if (noPerm.contains(id) || (onlyIds != null && !onlyIds.contains(id))) {
                continue;
            }
            byParent.computeIfAbsent(String.valueOf(parent), k -> new java.util.ArrayList<>()).add(row);
        }
        if (top == null) {
            return;
        }
        root.setId(top.getString("id"));
        root.setText(top.getString("name"));
        root.setParentid("");
        addChildren(root, byParent, new java.util.HashSet<>());
        if (pageCache != null) {
            // The tree plug-ins read the shown catalogs (id, name, number, parentid) and the root's id back from the page cache.
            java.util.List<Map<String, String>> treeList = new java.util.ArrayList<>();
            treeList.add(getSingeleCataLogMap(top));
            for (java.util.List<DynamicObject> rows : byParent.values()) {
                for (DynamicObject row : rows) {
                    treeList.add(getSingeleCataLogMap(row));
                }
            }
            pageCache.put(kd.fi.bcm.spread.common.TemplateConstant.TREELIST, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeList));
            pageCache.put(kd.fi.bcm.spread.common.TemplateConstant.HEADNODEID, top.getString("id"));
        }
    }

    private static void addChildren(TreeNode node, Map<String, java.util.List<DynamicObject>> byParent, Set<String> seen) {
        if (!seen.add(node.getId())) {
            return;
        }
        java.util.List<DynamicObject> kids = byParent.get(node.getId());
        if (kids == null) {
            return;
        }
        for (DynamicObject k : kids) {
            TreeNode child = new TreeNode(node.getId(), k.getString("id"), k.getString("name"));
            node.addChild(child);
            addChildren(child, byParent, seen);
        }
    }

}

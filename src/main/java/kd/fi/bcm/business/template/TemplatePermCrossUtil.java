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
    public static List<TemplateModel> hasPermTemplates(List<Long> list, long modelId, Long fyId, Long scId, Long periodId) {
        Set<Long> noPerm = noPermTemplateIds(modelId);
        List<Long> ids = new java.util.ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (Long id : list) {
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

    public static Object getTemplateCatalogFilter(long modelId) {
        // PENDING formplugin/template/TemplateEditPlugin.java:307
        return null;
    }

    /** The model's template catalogs (id, number, name, parent, longnumber), by long number. */
    public static DynamicObjectCollection getCatalogDyos(Long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.query(CATALOG_ENTITY, "id,number,name,parent,longnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "longnumber");
    }

    public static Object getTemplateQFilterForReportList(QFilter qFilter, Set<Long> rTempIds, HashMap<String,Long> f7IdMap) {
        // PENDING formplugin/report/ReportListPlugin.java:1420
        return null;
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

    public static void buildOldTemplateTree(IPageCache iPageCache, Long value, TreeNode treeNode, String text, String text2, String text3, QFilter qFilter, Map<String,Object> map) {
        // PENDING formplugin/template/TemplateMovePlugin.java:144
    }

    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode treeNode) {
        // PENDING formplugin/adjust/report/RptAdjustdListPlugin.java:380
    }

    public static void buildAdjustCalogTree(IPageCache pageCache, Long modelID, TreeNode templatecatalog) {
        // PENDING formplugin/adjust/AdjustTemplateMovePlugin.java:24
    }

    /** A catalog row as a tree item map: id, name, number, parentid. */
    public static Map<String, String> getSingeleCataLogMap(DynamicObject e) {
        Map<String, String> map = new HashMap<>(8);
        map.put("id", e.getString("id"));
        map.put("name", e.getString("name"));
        map.put("number", e.getString("number"));
        map.put("parentid", e.getString("parent"));
        return map;
    }

    /** Narrows the filter to templates the current user has permission on. */
    public static void dealTemplatePermClassFilter(Long modelId, QFilter qFilter, boolean flag) {
        Set<Long> noPerm = noPermTemplateIds(modelId == null ? 0L : modelId);
        if (!noPerm.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", noPerm));
        }
    }



    public static void buildOldTemplateTree(IPageCache iPageCache, long id, TreeNode treeNode, String text, String text2, String text3, QFilter qFilter, Map<Object,Object> map) {
        // PENDING formplugin/template/CycleTableDisEntityPlugin.java:632
    }

    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, Object value) {
        // PENDING formplugin/template/AbstractTemplateTreePlugin.java:149
    }

    /** The ids of the model's templates the current user has some permission on. */
    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
        Set<Long> ids = getAllTemplateIds(modelId, false, false);
        ids.removeAll(noPermTemplateIds(modelId));
        return new java.util.ArrayList<>(ids);
    }

    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, List<Long> catalogIds) {
        // PENDING formplugin/template/TemplateTreeListPlugin.java:342
    }

}

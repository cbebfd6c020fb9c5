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

    public static List<TemplateModel> hasPermTemplates(List<Long> list, long modelId, Long fyId, Long scId, Long periodId) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:1473
        return null;
    }

    public static QFilter getCommonTemplateQfilter(boolean flag, long modelid, boolean flag2) {
        // PENDING formplugin/taskmanage/TaskTplDistributionPlugin.java:324; formplugin/taskmanage/TaskRecordCreateTplCheckPlugin.java:99
        return null;
    }

    public static Object getTemplateCatalogFilter(long modelId) {
        // PENDING formplugin/template/TemplateEditPlugin.java:307
        return null;
    }

    public static DynamicObjectCollection getCatalogDyos(Long value) {
        // PENDING formplugin/guidemenu/GuidePageUtils.java:597; formplugin/report/ReportListPlugin.java:8308
        return null;
    }

    public static Object getTemplateQFilterForReportList(QFilter qFilter, Set<Long> rTempIds, HashMap<String,Long> f7IdMap) {
        // PENDING formplugin/report/ReportListPlugin.java:1420
        return null;
    }

    public static Set<Long> getAllTemplateIds(long modelId, boolean flag, boolean flag2) {
        // PENDING formplugin/report/ReportListPlugin.java:1432; formplugin/report/ReportListPlugin.java:9112
        return null;
    }

    public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTables, boolean flag, boolean flag2) {
        // PENDING formplugin/report/ReportListPlugin.java:1467
    }

    public static DynamicObjectCollection hasPermCatalogs(Long modelid, String text, Object value) {
        // PENDING formplugin/report/ReportListPlugin.java:8310
        return null;
    }

    public static DynamicObjectCollection hasPermCatalogsByDB(Long modelid, String text, QFilter qFilter) {
        // PENDING formplugin/report/ReportListPlugin.java:8351
        return null;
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

    public static Object getSingeleCataLogMap(DynamicObject e) {
        // PENDING formplugin/taskmanage/TaskTplDistributionPlugin.java:446
        return null;
    }

    public static void dealTemplatePermClassFilter(Long modelId, QFilter qFilter, boolean flag) {
        // PENDING formplugin/template/TemplateListOrderPopupPlugin.java:102
    }

    public static void dealTemplatePermClassFilter(long modelId, QFilter qFilter1, boolean flag) {
        // PENDING formplugin/template/MyTemplatePlugin.java:928
    }

    public static void buildOldTemplateTree(IPageCache iPageCache, long id, TreeNode treeNode, String text, String text2, String text3, QFilter qFilter, Map<Object,Object> map) {
        // PENDING formplugin/template/CycleTableDisEntityPlugin.java:632
    }

    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, Object value) {
        // PENDING formplugin/template/AbstractTemplateTreePlugin.java:149
    }

    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
        // PENDING formplugin/template/AbstractTemplateListPlugin.java:402
        return null;
    }

    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, List<Long> catalogIds) {
        // PENDING formplugin/template/TemplateTreeListPlugin.java:342
    }

}

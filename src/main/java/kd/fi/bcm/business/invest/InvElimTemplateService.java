package kd.fi.bcm.business.invest;

import java.util.function.BiConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.form.IFormView;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InvElimTemplateService {

    public static DynamicObjectCollection getTemplateColls(long modelId) {
        // PENDING formplugin/invest/sheet/InvGenerateSheetSetPlugin.java:110
        return null;
    }

    public static void deleteDistRecord(Object[] rows, Long modelId) {
        // PENDING formplugin/invest/InvElimDistributePlugin.java:244
    }

    /** The model's investment template catalogs (bcm_templatecatalog of type INVCATALOG, and the root): id, number, name, parent, longnumber. */
    public static DynamicObjectCollection getTemplatecatalogList(Long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent,longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("catalogtype", "=", String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.INVCATALOG.type))
                                .or("parent.id", "=", 0L)}, "longnumber");
    }

    /** Hands number and name of each process member of the model to the consumer. */
    public static void getProcessCombo(long modelId, BiConsumer<String, String> consumer) {
        for (DynamicObject p : QueryServiceHelper.query("bcm_processmembertree", "number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            consumer.accept(p.getString("number"), p.getString("name"));
        }
    }

    public static void initLinkCreateTypeCombo(IFormView view) {
        // PENDING formplugin/invest/sheet/InvsheetEntrySetPlugin.java:1272; formplugin/invest/InvelimTemplatePlugin.java:707
    }

    public static void initBalanceTypeCombo(IFormView view) {
        // PENDING formplugin/invest/sheet/InvsheetEntrySetPlugin.java:1273
    }

    /** The long number of the catalog with the id; "" when there is none. */
    public static String getTemplateLongNumber(String catalogId) {
        if (catalogId == null || catalogId.isEmpty()) {
            return "";
        }
        long id;
        try {
            id = Long.parseLong(catalogId.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", id)});
        return row == null || row.getString("longnumber") == null ? "" : row.getString("longnumber");
    }

    public static void saveDistributeRecord(List<DynamicObject> orgList, List<Long> tplIds, Long modelId) {
        // PENDING formplugin/invest/InvElimDistributePlugin.java:490
    }

    public static TreeNode getTemplateTree(Long modelId, DynamicObject[] dynamicObjects, ArrayList<Object> arrayList, String text, TreeNode treeNode) {
        // PENDING formplugin/invest/InvElimDistributePlugin.java:554
        return null;
    }

}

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

    private static final String ASSIGN = "bcm_invelimtplassign";

    /**
     * The model's elimination sheet templates (paper templates under the root.InvElim catalog, or the INVELIM catalog
     * that a new model's preset catalogs have): id, number, name, group.
     */
    public static DynamicObjectCollection getTemplateColls(long modelId) {
        return QueryServiceHelper.query("bcm_papertemplate", "id,number,name,group",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("templatecatalog.longnumber", "like", "root.InvElim%").or(new QFilter("templatecatalog.longnumber", "like",
                                kd.fi.bcm.common.enums.TemplateCatalogEnum.INVELIM.getLongnumber() + "%"))}, "number");
    }

    /** Removes the template assignments (bcm_invelimtplassign rows) with the ids. */
    public static void deleteDistRecord(Object[] rows, Long modelId) {
        if (rows == null || rows.length == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "in", rows);
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ASSIGN, filter.toArray());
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

    /** Fills the "linkcreatetype" combo of the view with the entry generation types (AdjustLinkCreateEnum). */
    public static void initLinkCreateTypeCombo(IFormView view) {
        kd.bos.form.field.ComboEdit combo = view.getControl("linkcreatetype");
        if (combo == null) {
            return;
        }
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>(3);
        for (kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum e : kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum.values()) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(e.getName()), e.getStatus()));
        }
        combo.setComboItems(items);
    }

    /** Fills the "balancetype" combo of the view with the balance types (BalanceTypeEnum, stored by index). */
    public static void initBalanceTypeCombo(IFormView view) {
        kd.bos.form.field.ComboEdit combo = view.getControl("balancetype");
        if (combo == null) {
            return;
        }
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>(2);
        for (kd.fi.bcm.common.enums.BalanceTypeEnum e : kd.fi.bcm.common.enums.BalanceTypeEnum.values()) {
            items.add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(e.getName()), String.valueOf(e.getIndex())));
        }
        combo.setComboItems(items);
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

    /**
     * Assigns the templates to the selected organisations: an org row (blank pid) is kept under its
     * base member (copyfrom, else itself) in entity, a property row under propertyvalue; existing
     * assignments are not repeated.
     */
    public static void saveDistributeRecord(List<DynamicObject> orgList, List<Long> tplIds, Long modelId) {
        if (orgList == null || orgList.isEmpty() || tplIds == null || tplIds.isEmpty()) {
            return;
        }
        java.util.Set<Long> orgIds = new java.util.HashSet<>();
        for (DynamicObject org : orgList) {
            orgIds.add(org.getLong("oid"));
        }
        java.util.Map<Long, Long> baseOf = new java.util.HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            long base = row.getLong("copyfrom.id");
            baseOf.put(row.getLong("id"), base != 0L ? base : row.getLong("id"));
        }
        java.util.Set<String> existing = new java.util.HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ASSIGN, "template,entity,propertyvalue",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "in", tplIds)})) {
            existing.add(row.getLong("template") + "|" + row.getLong("entity") + "|" + row.getLong("propertyvalue"));
        }
        List<DynamicObject> toSave = new java.util.ArrayList<>();
        for (DynamicObject org : orgList) {
            String pid = org.getString("pid");
            boolean isProperty = pid != null && !pid.trim().isEmpty();
            long oid = org.getLong("oid");
            long entity = isProperty ? 0L : baseOf.getOrDefault(oid, oid);
            long property = isProperty ? oid : 0L;
            for (Long tpl : tplIds) {
                if (!existing.add(tpl + "|" + entity + "|" + property)) {
                    continue;
                }
                DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ASSIGN);
                row.set("model", modelId);
                row.set("template", tpl);
                row.set("range", org.get("rangevalue"));
                if (isProperty) {
                    row.set("propertyvalue", property);
                } else {
                    row.set("entity", entity);
                }
                toSave.add(row);
            }
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The catalog tree of the templates: the model's template catalogs (getTemplatecatalogList) as
     * nodes under their parents, each template (id, number, name, templatecatalog) as a leaf under its
     * catalog. The given node is the root and gets the id rootId; catalogs holding no template, directly
     * or below, are left out.
     */
    public static TreeNode getTemplateTree(Long modelId, DynamicObject[] templates, ArrayList<Object> arrayList, String rootId, TreeNode treeNode) {
        treeNode.setId(rootId);
        treeNode.setParentid("");
        treeNode.setIsOpened(true);
        java.util.Map<Long, TreeNode> catalogNodes = new java.util.LinkedHashMap<>(16);
        java.util.Map<Long, Long> parentOf = new java.util.HashMap<>(16);
        for (DynamicObject catalog : getTemplatecatalogList(modelId)) {
            long id = catalog.getLong("id");
            TreeNode node = new TreeNode("", String.valueOf(id), catalog.getString("name"));
            node.setType("catalog");
            catalogNodes.put(id, node);
            parentOf.put(id, catalog.getLong("parent"));
        }
        java.util.Set<Long> used = new java.util.HashSet<>(16);
        java.util.Map<Long, List<TreeNode>> leaves = new java.util.HashMap<>(16);
        List<TreeNode> loose = new ArrayList<>(10);
        for (DynamicObject tpl : templates) {
            long catalogId = tpl.getLong("templatecatalog");
            TreeNode leaf = new TreeNode(String.valueOf(catalogId), tpl.getString("id"), tpl.getString("name"));
            leaf.setLeaf(true);
            leaf.setType("template");
            if (catalogNodes.containsKey(catalogId)) {
                leaves.computeIfAbsent(catalogId, k -> new ArrayList<>(10)).add(leaf);
                for (Long c = catalogId; c != null && c != 0L && used.add(c); c = parentOf.get(c)) {
                    // marks the catalog and its ancestors as holding templates
                }
            } else {
                leaf.setParentid(rootId);
                loose.add(leaf);
            }
        }
        for (java.util.Map.Entry<Long, TreeNode> e : catalogNodes.entrySet()) {
            if (!used.contains(e.getKey())) {
                continue;
            }
            TreeNode node = e.getValue();
            Long parent = parentOf.get(e.getKey());
            TreeNode parentNode = parent == null ? null : catalogNodes.get(parent);
            if (parentNode != null && used.contains(parent)) {
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            } else {
                node.setParentid(rootId);
                treeNode.addChild(node);
            }
            List<TreeNode> tplNodes = leaves.get(e.getKey());
            if (tplNodes != null) {
                for (TreeNode leaf : tplNodes) {
                    node.addChild(leaf);
                }
            }
        }
        for (TreeNode leaf : loose) {
            treeNode.addChild(leaf);
        }
        return treeNode;
    }

}

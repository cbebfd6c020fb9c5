package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.model.ResultBox;

public class PaperTemplateService {

    public static Map<Long,List<DynamicObject>> buildTemp2RelationBy(HashSet<Long> arg0) {
        // Template id -> its relation types (the invrelationtype rows of bcm_papertemplate, with the
        // type's id, number, name and category under invrelationtype.fbasedataid).
        Map<Long, List<DynamicObject>> result = new java.util.HashMap<>(16);
        if (arg0 == null || arg0.isEmpty()) {
            return result;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", TEMPLATE_RELATION_FIELDS,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg0)})) {
            if (row.getLong("invrelationtype.fbasedataid.id") == 0L) {
                continue;
            }
            result.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    private static final String TEMPLATE_RELATION_FIELDS = "id,number,invrelationtype.fbasedataid.id,invrelationtype.fbasedataid.number,"
            + "invrelationtype.fbasedataid.name,invrelationtype.fbasedataid.categorized";

    public static void checkRelationTypeUsed(Set<Long> arg0, BiConsumer<String,Long> arg1) {
        // Calls arg1 (template number, relation type id) for every template that lists one of the
        // relation types arg0.
        if (arg0 == null || arg0.isEmpty() || arg1 == null) {
            return;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", TEMPLATE_RELATION_FIELDS,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("invrelationtype.fbasedataid.id", "in", arg0)})) {
            long relationTypeId = row.getLong("invrelationtype.fbasedataid.id");
            if (arg0.contains(relationTypeId)) {
                arg1.accept(row.getString("number"), relationTypeId);
            }
        }
    }

    public static ResultBox copyTemplate(String arg0, Object[] arg1) {
        // Copies the selected templates as new templates of their own (new id and group, number
        // "<number>_copy[n]", first version, disabled), with their scenario settings. The result data
        // is source id -> copy id.
        ResultBox box = ResultBox.of();
        Map<Object, Long> copies = new java.util.LinkedHashMap<>(16);
        if (arg1 == null || arg1.length == 0) {
            box.setData(copies);
            return box;
        }
        List<DynamicObject> created = new ArrayList<>(arg1.length);
        List<DynamicObject> scenes = new ArrayList<>();
        for (Object pk : arg1) {
            DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, "bcm_papertemplate");
            if (source == null) {
                box.addError(String.format("Template %s does not exist.", pk));
                continue;
            }
            DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(source, false, true);
            long newId = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            long newGroup = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            long modelId = source.getLong("model");
            String baseNumber = source.getString("number") + "_copy";
            String number = baseNumber;
            for (int i = 1; kd.bos.servicehelper.QueryServiceHelper.exists("bcm_papertemplate",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", number)}); i++) {
                number = baseNumber + i;
            }
            copy.set("id", newId);
            copy.set("number", number);
            copy.set("group", newGroup);
            copy.set("versionnumber", java.math.BigDecimal.ONE);
            copy.set("status", "0");
            copy.set("createtime", new java.util.Date());
            copy.set("modifytime", new java.util.Date());
            created.add(copy);
            copies.put(pk, newId);
            for (DynamicObject scene : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_tmplscenario",
                    "id,model,scenario,scope,isexcept,groupid,type", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("groupid", "=", source.getLong("group"))})) {
                DynamicObject sceneCopy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(scene, false, true);
                sceneCopy.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
                sceneCopy.set("groupid", newGroup);
                scenes.add(sceneCopy);
            }
        }
        if (!created.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
        if (!scenes.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(scenes.toArray(new DynamicObject[0]));
        }
        box.setData(copies);
        return box;
    }

    public static void deleteDistRecord(Object[] arg0, Long arg1) {
        // Removes the selected assignment records (bcm_templateassignrecord) of the model.
        if (arg0 == null || arg0.length == 0) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ASSIGN_RECORD, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "in", arg0), new kd.bos.orm.query.QFilter("model", "=", arg1)});
    }

    private static final String ASSIGN_RECORD = "bcm_templateassignrecord";

    public static boolean existsByExtMem(Set<Long> arg0) {
        // Whether an elimination sheet template uses one of the extended-dimension members, as its
        // extended data model (extdimid) or as its extended field (extfield).
        if (arg0 == null || arg0.isEmpty()) {
            return false;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_papertemplate",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extdimid", "in", arg0).or(new kd.bos.orm.query.QFilter("extfield", "in", arg0))});
    }

    public static void filterVersionTemplateTree(DynamicObjectCollection arg0) {
        // Keeps only the latest version (highest versionnumber) of each template number.
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> latest = new java.util.HashMap<>(arg0.size());
        for (DynamicObject row : arg0) {
            String number = row.getString("number");
            DynamicObject kept = latest.get(number);
            java.math.BigDecimal version = row.getBigDecimal("versionnumber");
            if (kept == null || (version != null && (kept.getBigDecimal("versionnumber") == null
                    || version.compareTo(kept.getBigDecimal("versionnumber")) > 0))) {
                latest.put(number, row);
            }
        }
        Set<DynamicObject> keep = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        keep.addAll(latest.values());
        arg0.removeIf(row -> !keep.contains(row));
    }

    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String arg0) {
        // The catalog kind of a paper-template catalog: its top catalog under "root" (e.g. "root.InnerTrade.X").
        if (arg0 == null || arg0.isEmpty()) {
            return null;
        }
        String[] parts = arg0.split("\\.");
        if (parts.length == 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return TemplateCatalogEnum.ROOT;
        }
        String kind = parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0]) ? parts[1] : parts[0];
        for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
            if (e == TemplateCatalogEnum.ROOT) {
                continue;
            }
            String eKind = e.getLongnumber().substring(e.getLongnumber().lastIndexOf('.') + 1);
            if (kind.equalsIgnoreCase(e.getNumber()) || kind.equalsIgnoreCase(eKind)
                    || kind.replace("_", "").equalsIgnoreCase(e.getNumber().replace("_", ""))) {
                return e;
            }
        }
        return null;
    }

    private static final String PAPER_CATALOG = "bcm_papertemplatecatalog";

    private static String catalogLongnumber(String catalogId) {
        if (catalogId == null || !catalogId.trim().matches("-?\\d+")) {
            return null;
        }
        DynamicObject catalog = kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER_CATALOG, "id,longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(catalogId.trim()))});
        return catalog == null ? null : catalog.getString("longnumber");
    }

    public static String getCatalogPrefixByLongnumber(String arg0) {
        // The longnumber of the catalog kind's top catalog ("root.InnerTrade" for "root.InnerTrade.A.B").
        if (arg0 == null) {
            return null;
        }
        String[] parts = arg0.split("\\.");
        if (parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return parts[0] + "." + parts[1];
        }
        return parts[0];
    }

    public static String getDefaultRelationTypeNumber(long arg0) {
        // The number of the template's first relation type of the "relation" category; the direct
        // investment type when it has none.
        List<DynamicObject> rows = buildTemp2RelationBy(new HashSet<>(java.util.Collections.singleton(arg0)))
                .getOrDefault(arg0, new ArrayList<>());
        DynamicObjectCollection relations = kd.fi.bcm.business.invest.helper.InvRelationTypeHelper.categorizedRelationDysInIds(rows,
                kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum.relation,
                dy -> dy.getLong("invrelationtype.fbasedataid.id"));
        if (relations != null && !relations.isEmpty()) {
            return relations.get(0).getString("number");
        }
        return kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.DirectRelaType.getType();
    }

    public static List<Long> getSameGroup(List<String> arg0, Long arg1) {
        // The ids of all templates (of the model) that share a group with one of the given templates.
        List<Long> result = new ArrayList<>();
        if (arg0 == null || arg0.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(arg0.size());
        for (String id : arg0) {
            if (id != null && id.trim().matches("-?\\d+")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            if (row.getLong("group") != 0L) {
                groups.add(row.getLong("group"));
            } else {
                result.add(row.getLong("id"));
            }
        }
        if (!groups.isEmpty()) {
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg1),
                            new kd.bos.orm.query.QFilter("group", "in", groups)})) {
                if (!result.contains(row.getLong("id"))) {
                    result.add(row.getLong("id"));
                }
            }
        }
        return result;
    }

    public static String getTemplateLongnumber(String arg0) {
        // The longnumber of the catalog with the given id (text), or null.
        return catalogLongnumber(arg0);
    }

    public static Map<Long,DynamicObject> getTemplateStatus(Object[] arg0) {
        // Template id -> its id, number, name and status (bcm_papertemplate).
        Map<Long, DynamicObject> result = new java.util.LinkedHashMap<>(16);
        if (arg0 == null || arg0.length == 0) {
            return result;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,number,name,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg0)})) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    public static TreeNode getTemplateTree(DynamicObject arg0, Long arg1, DynamicObject[] arg2, ArrayList<Object> arg3, String arg4, TreeNode arg5, List<Long> arg6) {
        // Fills arg5 as the node of catalog arg0 under parent id arg4: its sub-catalogs (of model arg1,
        // without the catalogs of arg6), recursively, then the templates of arg2 that sit in it
        // (leaf nodes, id = template id). arg3 collects the ids of the catalogs visited.
        if (arg0 == null || arg5 == null) {
            return arg5;
        }
        long catalogId = arg0.getLong("id");
        arg5.setParentid(arg4);
        arg5.setId(String.valueOf(catalogId));
        arg5.setText(arg0.getString("name"));
        arg5.setIsOpened(true);
        if (arg3 != null) {
            arg3.add(catalogId);
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(3);
        filters.add(new kd.bos.orm.query.QFilter("model", "=", arg1));
        filters.add(new kd.bos.orm.query.QFilter("parent", "=", catalogId));
        if (arg6 != null && !arg6.isEmpty()) {
            filters.add(new kd.bos.orm.query.QFilter("id", "not in", arg6));
        }
        for (DynamicObject sub : kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number,name,longnumber",
                filters.toArray(new kd.bos.orm.query.QFilter[0]), "number")) {
            if (sub.getLong("id") == catalogId) {
                continue;
            }
            TreeNode child = new TreeNode();
            getTemplateTree(sub, arg1, arg2, arg3, arg5.getId(), child, arg6);
            arg5.addChild(child);
        }
        if (arg2 != null) {
            for (DynamicObject tmpl : arg2) {
                if (tmpl.getLong("templatecatalog") == catalogId) {
                    TreeNode leaf = new TreeNode(arg5.getId(), tmpl.getString("id"), tmpl.getString("name"));
                    leaf.setLeaf(true);
                    arg5.addChild(leaf);
                }
            }
        }
        return arg5;
    }

    public static String getTemplateType(String arg0) {
        // The template type code of the catalog (by id) from its kind, or null.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(arg0));
        return kind == null ? null : kind.getTemplatetype();
    }

    public static Object getTemplateTypeByLongnumber(String arg0) {
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(arg0);
        return kind == null ? null : kind.getTemplatetype();
    }

    public static DynamicObjectCollection getTemplatecatalogList(Long arg0, List<Long> arg1) {
        // The model's paper-template catalogs, without those of arg1 (catalogs the user may not see).
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(2);
        filters.add(new kd.bos.orm.query.QFilter("model", "=", arg0));
        if (arg1 != null && !arg1.isEmpty()) {
            filters.add(new kd.bos.orm.query.QFilter("id", "not in", arg1));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number,name,parent,longnumber",
                filters.toArray(new kd.bos.orm.query.QFilter[0]), "longnumber");
    }

    public static void initPresetCatalog(String arg0) {
        // Creates the model's preset catalogs (root and one per template kind, under root) that it
        // does not have yet.
        if (arg0 == null || !arg0.trim().matches("-?\\d+")) {
            return;
        }
        Long modelId = Long.valueOf(arg0.trim());
        Map<String, Long> existing = new java.util.HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            existing.put(row.getString("number"), row.getLong("id"));
        }
        Long rootId = existing.get(TemplateCatalogEnum.ROOT.getNumber());
        if (rootId == null) {
            DynamicObject root = newPresetCatalog(modelId, TemplateCatalogEnum.ROOT, 0L, 1, false);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{root});
            rootId = root.getLong("id");
        }
        List<DynamicObject> created = new ArrayList<>();
        for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
            if (e != TemplateCatalogEnum.ROOT && !existing.containsKey(e.getNumber())) {
                created.add(newPresetCatalog(modelId, e, rootId, 2, true));
            }
        }
        if (!created.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject newPresetCatalog(Long modelId, TemplateCatalogEnum kind, long parentId, int level, boolean leaf) {
        DynamicObject catalog = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PAPER_CATALOG);
        catalog.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        catalog.set("model", modelId);
        catalog.set("number", kind.getNumber());
        catalog.set("name", kind.getName());
        catalog.set("longnumber", kind.getLongnumber());
        catalog.set("parent", parentId == 0L ? null : parentId);
        catalog.set("level", level);
        catalog.set("isleaf", leaf);
        return catalog;
    }

    public static boolean isTemplateType(String arg0, String arg1) {
        // Whether the catalog (by id) is of the catalog kind with the given number.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(arg0));
        return kind != null && kind.getNumber().equals(arg1);
    }

    public static void moveAllVersion2Catalog(ArrayList<Long> arg0, long arg1, long arg2, Set<Long> arg3, Consumer<Object> arg4) {
        // The other versions (same groups, same model) of the saved templates arg0 follow them into
        // catalog arg2; arg4 saves the changed DynamicObject[].
        if (arg3 == null || arg3.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject t : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate", "id,group,templatecatalog",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg1), new kd.bos.orm.query.QFilter("group", "in", arg3)})) {
            if (arg0 != null && arg0.contains(t.getLong("id"))) {
                continue;
            }
            if (t.getLong("templatecatalog") != arg2) {
                t.set("templatecatalog", arg2);
                changed.add(t);
            }
        }
        if (!changed.isEmpty() && arg4 != null) {
            arg4.accept(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void moveTemplateForCatalog(long arg0, Long arg1, List<Object> arg2) {
        // Moves the selected templates of model arg0, with all their versions (groups), to catalog arg1.
        if (arg1 == null || arg2 == null || arg2.isEmpty()) {
            return;
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg2)})) {
            groups.add(row.getLong("group"));
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject t : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate", "id,group,templatecatalog",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg0), new kd.bos.orm.query.QFilter("id", "in", arg2).or(new kd.bos.orm.query.QFilter("group", "in", groups))})) {
            t.set("templatecatalog", arg1);
            changed.add(t);
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void saveDistributeRecord(List<DynamicObject> arg0, List<Long> arg1, Long arg2, String arg3) {
        // One assignment record (bcm_templateassignrecord) per template and selected organisation row
        // (oid = organisation, rangevalue = range, pid = property); pairs already recorded are skipped.
        // arg3 is the caller's note about skipped templates and is not stored.
        if (arg0 == null || arg0.isEmpty() || arg1 == null || arg1.isEmpty()) {
            return;
        }
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ASSIGN_RECORD, "template,entity,range,property",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg2),
                        new kd.bos.orm.query.QFilter("template", "in", arg1)})) {
            existing.add(row.getLong("template") + "|" + row.getLong("entity") + "|" + row.getString("range") + "|" + row.getLong("property"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Long template : arg1) {
            for (DynamicObject org : arg0) {
                long orgId = org.getLong("oid");
                long propertyId = org.getLong("pid");
                String range = org.getString("rangevalue");
                if (orgId == 0L && propertyId == 0L) {
                    continue;
                }
                if (!existing.add(template + "|" + orgId + "|" + range + "|" + propertyId)) {
                    continue;
                }
                DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ASSIGN_RECORD);
                record.set("model", arg2);
                record.set("template", template);
                record.set("entity", orgId == 0L ? null : orgId);
                record.set("range", range);
                record.set("property", propertyId == 0L ? null : propertyId);
                record.set("isexcept", "0");
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    public static Pair<Set<Long>,Set<Long>> updateTemplateStatus(String arg0, Object[] arg1, boolean arg2) {
        // Sets status arg0 on the templates. When enabling ("1"), templates without an effective date
        // (checked only when arg2) or without any scenario setting of their group are left as they
        // are and returned: p1 = no effective date, p2 = no scenario setting.
        Set<Long> noEffectiveDate = new java.util.LinkedHashSet<>();
        Set<Long> noScene = new java.util.LinkedHashSet<>();
        if (arg1 == null || arg1.length == 0) {
            return Pair.onePair(noEffectiveDate, noScene);
        }
        DynamicObject[] templates = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,status,group,effectivedate", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", arg1)});
        boolean enabling = "1".equals(arg0);
        Set<Long> groupsWithScene = new HashSet<>();
        if (enabling) {
            Set<Long> groups = new HashSet<>();
            for (DynamicObject t : templates) {
                groups.add(t.getLong("group"));
            }
            if (!groups.isEmpty()) {
                for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_tmplscenario", "groupid",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("groupid", "in", groups)})) {
                    groupsWithScene.add(row.getLong("groupid"));
                }
            }
        }
        List<DynamicObject> changed = new ArrayList<>(templates.length);
        for (DynamicObject t : templates) {
            long id = t.getLong("id");
            if (enabling) {
                if (arg2 && t.getDate("effectivedate") == null) {
                    noEffectiveDate.add(id);
                    continue;
                }
                if (!groupsWithScene.contains(t.getLong("group"))) {
                    noScene.add(id);
                    continue;
                }
            }
            t.set("status", arg0);
            changed.add(t);
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return Pair.onePair(noEffectiveDate, noScene);
    }
}

/*
 * Service operations for paper templates (bcm_papertemplate), their catalogs
 * (bcm_papertemplatecatalog), their scenario rows and their assignment records. Templates that
 * share a non-zero group are versions of one template. Copies get a fresh group, moves carry the
 * whole group along, filterVersionTemplateTree keeps the highest versionnumber of each number, and
 * enabling looks for scenario rows by group. A catalog's kind comes from its longnumber, read
 * after an optional root segment. Several methods first turn catalog id text into a longnumber,
 * then into a TemplateCatalogEnum. Writes go through SaveServiceHelper or DeleteServiceHelper,
 * except in moveAllVersion2Catalog, which hands its changes to the caller's saver.
 */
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

    public static Map<Long,List<DynamicObject>> buildTemp2RelationBy(HashSet<Long> templateIds) {
        // Template id -> its relation types (the invrelationtype rows of bcm_papertemplate, with the
        // type's id, number, name and category under invrelationtype.fbasedataid).
        Map<Long, List<DynamicObject>> result = new java.util.HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        // Each row is one relation-type entry of a template, so a template with three relation
        // types contributes three rows.
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", TEMPLATE_RELATION_FIELDS,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)})) {
            // A template without relation types comes back with a zero id here; it is skipped and
            // so has no key in the map.
            if (row.getLong("invrelationtype.fbasedataid.id") == 0L) {
                continue;
            }
            result.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * Shared with checkRelationTypeUsed, so both methods read rows of the same shape.
     */
    private static final String TEMPLATE_RELATION_FIELDS = "id,number,invrelationtype.fbasedataid.id,invrelationtype.fbasedataid.number,"
            + "invrelationtype.fbasedataid.name,invrelationtype.fbasedataid.categorized";

    public static void checkRelationTypeUsed(Set<Long> relationTypeIds, BiConsumer<String,Long> usedBy) {
        // Calls usedBy (template number, relation type id) for every template that lists one of the
        // relation types relationTypeIds.
        if (relationTypeIds == null || relationTypeIds.isEmpty() || usedBy == null) {
            return;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", TEMPLATE_RELATION_FIELDS,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("invrelationtype.fbasedataid.id", "in", relationTypeIds)})) {
            long relationTypeId = row.getLong("invrelationtype.fbasedataid.id");
            // The contains check limits callbacks to the requested types, whatever entry rows the
            // query returns; a template that uses two of them is reported twice.
            if (relationTypeIds.contains(relationTypeId)) {
                usedBy.accept(row.getString("number"), relationTypeId);
            }
        }
    }

    public static ResultBox copyTemplate(String catalogId, Object[] templateIds) {
        // Copies the selected templates as new templates of their own (new id and group, number
        // "<number>_copy[n]", first version, disabled), with their scenario settings. The result data
        // is source id -> copy id.
        ResultBox box = ResultBox.of();
        Map<Object, Long> copies = new java.util.LinkedHashMap<>(16);
        if (templateIds == null || templateIds.length == 0) {
            box.setData(copies);
            return box;
        }
        List<DynamicObject> created = new ArrayList<>(templateIds.length);
        List<DynamicObject> scenes = new ArrayList<>();
        Set<String> assignedNumbers = new HashSet<>();
        for (Object pk : templateIds) {
            // A missing template adds an error to the box and is skipped; the others are still
            // copied.
            DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, "bcm_papertemplate");
            if (source == null) {
                box.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("模板 %s 不存在。", "PaperTemplateService_0", "fi-bcm-business"), pk));
                continue;
            }
            DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(source, false, true);
            long newId = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            // A fresh group makes the copy a template of its own rather than another version of
            // the source.
            long newGroup = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            long modelId = source.getLong("model");
            String baseNumber = source.getString("number") + "_copy";
            String number = baseNumber;
            // The loop tries baseNumber, then baseNumber1, baseNumber2 and so on. assignedNumbers
            // covers copies made earlier in this call that exists() cannot see yet. For example,
            // copying T01 twice gives T01_copy and T01_copy1.
            for (int i = 1; assignedNumbers.contains(modelId + "|" + number) || kd.bos.servicehelper.QueryServiceHelper.exists("bcm_papertemplate",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", number)}); i++) {
                number = baseNumber + i;
            }
            assignedNumbers.add(modelId + "|" + number);
            copy.set("id", newId);
            copy.set("number", number);
            copy.set("group", newGroup);
            copy.set("versionnumber", java.math.BigDecimal.ONE);
            copy.set("status", "0");
            copy.set("createtime", new java.util.Date());
            copy.set("modifytime", new java.util.Date());
            created.add(copy);
            // Keyed by the pk exactly as passed; the LinkedHashMap keeps input order.
            copies.put(pk, newId);
            // Every scenario row of the source group, of any type, is cloned with a new id and
            // attached to the copy's group.
            for (DynamicObject scene : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_tmplscenario",
                    "id,model,scenario,scope,isexcept,groupid,type", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("groupid", "=", source.getLong("group"))})) {
                DynamicObject sceneCopy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(scene, false, true);
                sceneCopy.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
                sceneCopy.set("groupid", newGroup);
                scenes.add(sceneCopy);
            }
        }
        // Both saves run after the loop, so nothing is written until every template has been read;
        // templates are saved before their scenario rows.
        if (!created.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
        if (!scenes.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(scenes.toArray(new DynamicObject[0]));
        }
        box.setData(copies);
        return box;
    }

    public static void deleteDistRecord(Object[] recordIds, Long modelId) {
        // Removes the selected assignment records (bcm_templateassignrecord) of the model.
        if (recordIds == null || recordIds.length == 0) {
            return;
        }
        // The model filter keeps ids of other models from being deleted.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(ASSIGN_RECORD, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "in", recordIds), new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }

    private static final String ASSIGN_RECORD = "bcm_templateassignrecord";

    public static boolean existsByExtMem(Set<Long> extMemberIds) {
        // Whether an elimination sheet template uses one of the extended-dimension members, as its
        // extended data model (extdimid) or as its extended field (extfield).
        if (extMemberIds == null || extMemberIds.isEmpty()) {
            return false;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_papertemplate",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extdimid", "in", extMemberIds).or(new kd.bos.orm.query.QFilter("extfield", "in", extMemberIds))});
    }

    public static void filterVersionTemplateTree(DynamicObjectCollection templates) {
        // Keeps only the latest version (highest versionnumber) of each template number.
        if (templates == null || templates.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> latest = new java.util.HashMap<>(templates.size());
        for (DynamicObject row : templates) {
            String number = row.getString("number");
            DynamicObject kept = latest.get(number);
            java.math.BigDecimal version = row.getBigDecimal("versionnumber");
            // A null version wins only when it is seen first, and any non-null version replaces
            // it; ties keep the earlier row. For example, A v1, A v2, A v2 keeps the first A v2.
            if (kept == null || (version != null && (kept.getBigDecimal("versionnumber") == null
                    || version.compareTo(kept.getBigDecimal("versionnumber")) > 0))) {
                latest.put(number, row);
            }
        }
        // Membership is by reference, so exactly the kept objects survive, whatever
        // DynamicObject's equals does; the collection is changed in place.
        Set<DynamicObject> keep = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        keep.addAll(latest.values());
        templates.removeIf(row -> !keep.contains(row));
    }

    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longnumber) {
        // The catalog kind of a paper-template catalog: its top catalog under "root" (e.g. "root.InnerTrade.X").
        if (longnumber == null || longnumber.isEmpty()) {
            return null;
        }
        String[] parts = longnumber.split("\\.");
        // A bare root longnumber maps to ROOT itself.
        if (parts.length == 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return TemplateCatalogEnum.ROOT;
        }
        // The kind is the segment after root when root leads, otherwise the first segment.
        String kind = parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0]) ? parts[1] : parts[0];
        for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
            if (e == TemplateCatalogEnum.ROOT) {
                continue;
            }
            String eKind = e.getLongnumber().substring(e.getLongnumber().lastIndexOf('.') + 1);
            // Matching ignores case and accepts the enum number, the last segment of its
            // longnumber, or the number without underscores; the first match in enum order wins,
            // and no match gives null.
            if (kind.equalsIgnoreCase(e.getNumber()) || kind.equalsIgnoreCase(eKind)
                    || kind.replace("_", "").equalsIgnoreCase(e.getNumber().replace("_", ""))) {
                return e;
            }
        }
        return null;
    }

    private static final String PAPER_CATALOG = "bcm_papertemplatecatalog";

    private static String catalogLongnumber(String catalogId) {
        // Only integer text, with an optional minus sign, is queried; anything else gives null.
        if (catalogId == null || !catalogId.trim().matches("-?\\d+")) {
            return null;
        }
        DynamicObject catalog = kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER_CATALOG, "id,longnumber",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(catalogId.trim()))});
        return catalog == null ? null : catalog.getString("longnumber");
    }

    public static String getCatalogPrefixByLongnumber(String longnumber) {
        // The longnumber of the catalog kind's top catalog ("root.InnerTrade" for "root.InnerTrade.A.B").
        if (longnumber == null) {
            return null;
        }
        String[] parts = longnumber.split("\\.");
        // A longnumber without the root prefix yields its first segment, so "X.Y" gives "X".
        if (parts.length > 1 && TemplateCatalogEnum.ROOT.getLongnumber().equalsIgnoreCase(parts[0])) {
            return parts[0] + "." + parts[1];
        }
        return parts[0];
    }

    public static String getDefaultRelationTypeNumber(long templateId) {
        // The number of the template's first relation type of the "relation" category; the direct
        // investment type when it has none.
        List<DynamicObject> rows = buildTemp2RelationBy(new HashSet<>(java.util.Collections.singleton(templateId)))
                .getOrDefault(templateId, new ArrayList<>());
        DynamicObjectCollection relations = kd.fi.bcm.business.invest.helper.InvRelationTypeHelper.categorizedRelationDysInIds(rows,
                kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum.relation,
                dy -> dy.getLong("invrelationtype.fbasedataid.id"));
        if (relations != null && !relations.isEmpty()) {
            // "First" follows the order of the helper's result.
            return relations.get(0).getString("number");
        }
        return kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.DirectRelaType.getType();
    }

    public static List<Long> getSameGroup(List<String> templateIds, Long modelId) {
        // The ids of all templates (of the model) that share a group with one of the given templates.
        List<Long> result = new ArrayList<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(templateIds.size());
        for (String id : templateIds) {
            // Entries that are not integer text are dropped silently.
            if (id != null && id.trim().matches("-?\\d+")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
            // Group 0 marks a template outside any group; it is returned on its own.
            if (row.getLong("group") != 0L) {
                groups.add(row.getLong("group"));
            } else {
                result.add(row.getLong("id"));
            }
        }
        if (!groups.isEmpty()) {
            // Group members are looked up within the model; ids already added are not repeated,
            // and ungrouped ids come first.
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("group", "in", groups)})) {
                if (!result.contains(row.getLong("id"))) {
                    result.add(row.getLong("id"));
                }
            }
        }
        return result;
    }

    public static String getTemplateLongnumber(String catalogId) {
        // The longnumber of the catalog with the given id (text), or null.
        return catalogLongnumber(catalogId);
    }

    public static Map<Long,DynamicObject> getTemplateStatus(Object[] templateIds) {
        // Template id -> its id, number, name and status (bcm_papertemplate).
        Map<Long, DynamicObject> result = new java.util.LinkedHashMap<>(16);
        if (templateIds == null || templateIds.length == 0) {
            return result;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,number,name,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)})) {
            // Ids with no template are simply absent.
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    public static TreeNode getTemplateTree(DynamicObject catalog, Long modelId, DynamicObject[] templates, ArrayList<Object> visitedCatalogIds, String parentId, TreeNode node, List<Long> hiddenCatalogIds) {
        // Fills node as the node of catalog catalog under parent id parentId: its sub-catalogs (of model modelId,
        // without the catalogs of hiddenCatalogIds), recursively, then the templates of templates that sit in it
        // (leaf nodes, id = template id). visitedCatalogIds collects the ids of the catalogs visited.
        if (catalog == null || node == null) {
            return node;
        }
        long catalogId = catalog.getLong("id");
        node.setParentid(parentId);
        node.setId(String.valueOf(catalogId));
        node.setText(catalog.getString("name"));
        node.setIsOpened(true);
        if (visitedCatalogIds != null) {
            visitedCatalogIds.add(catalogId);
        }
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(3);
        filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
        filters.add(new kd.bos.orm.query.QFilter("parent", "=", catalogId));
        if (hiddenCatalogIds != null && !hiddenCatalogIds.isEmpty()) {
            filters.add(new kd.bos.orm.query.QFilter("id", "not in", hiddenCatalogIds));
        }
        for (DynamicObject sub : kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number,name,longnumber",
                filters.toArray(new kd.bos.orm.query.QFilter[0]), "number")) {
            // A catalog that names itself as parent is skipped, which stops the recursion from
            // looping on it.
            if (sub.getLong("id") == catalogId) {
                continue;
            }
            TreeNode child = new TreeNode();
            // The child is filled recursively before it is attached, so the whole subtree is built
            // depth-first.
            getTemplateTree(sub, modelId, templates, visitedCatalogIds, node.getId(), child, hiddenCatalogIds);
            node.addChild(child);
        }
        if (templates != null) {
            // Templates are matched by catalog id on each visit, so a template in a hidden or
            // unreached catalog appears nowhere in the tree.
            for (DynamicObject tmpl : templates) {
                if (tmpl.getLong("templatecatalog") == catalogId) {
                    // Leaf ids are template ids, so catalog and template nodes share one id space.
                    TreeNode leaf = new TreeNode(node.getId(), tmpl.getString("id"), tmpl.getString("name"));
                    leaf.setLeaf(true);
                    node.addChild(leaf);
                }
            }
        }
        return node;
    }

    public static String getTemplateType(String catalogId) {
        // The template type code of the catalog (by id) from its kind, or null.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(catalogId));
        return kind == null ? null : kind.getTemplatetype();
    }

    public static Object getTemplateTypeByLongnumber(String longnumber) {
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(longnumber);
        // Same lookup as getTemplateType, but from a longnumber.
        return kind == null ? null : kind.getTemplatetype();
    }

    public static DynamicObjectCollection getTemplatecatalogList(Long modelId, List<Long> hiddenCatalogIds) {
        // The model's paper-template catalogs, without those of hiddenCatalogIds (catalogs the user may not see).
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(2);
        filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
        if (hiddenCatalogIds != null && !hiddenCatalogIds.isEmpty()) {
            filters.add(new kd.bos.orm.query.QFilter("id", "not in", hiddenCatalogIds));
        }
        // Sorting by longnumber puts each catalog before its descendants, because a prefix sorts
        // before its extensions.
        return kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number,name,parent,longnumber",
                filters.toArray(new kd.bos.orm.query.QFilter[0]), "longnumber");
    }

    public static void initPresetCatalog(String modelIdText) {
        // Creates the model's preset catalogs (root and one per template kind, under root) that it
        // does not have yet.
        if (modelIdText == null || !modelIdText.trim().matches("-?\\d+")) {
            return;
        }
        Long modelId = Long.valueOf(modelIdText.trim());
        Map<String, Long> existing = new java.util.HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(PAPER_CATALOG, "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            // Existing catalogs are keyed by number; if two share a number, the later row wins.
            existing.put(row.getString("number"), row.getLong("id"));
        }
        Long rootId = existing.get(TemplateCatalogEnum.ROOT.getNumber());
        if (rootId == null) {
            DynamicObject root = newPresetCatalog(modelId, TemplateCatalogEnum.ROOT, 0L, 1, false);
            // Root is saved on its own first, so it exists as the parent of the kind catalogs; its
            // id was set in newPresetCatalog before the save.
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{root});
            rootId = root.getLong("id");
        }
        List<DynamicObject> created = new ArrayList<>();
        for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
            // Only missing kinds are created; existing kind catalogs are not moved under root.
            if (e != TemplateCatalogEnum.ROOT && !existing.containsKey(e.getNumber())) {
                created.add(newPresetCatalog(modelId, e, rootId, 2, true));
            }
        }
        if (!created.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The longnumber comes from the enum and is not built from the parent's. A parentId of 0 is
     * stored as no parent.
     */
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
        catalog.set("catalogtype", String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType()));
        return catalog;
    }

    public static boolean isTemplateType(String catalogId, String typeNumber) {
        // Whether the catalog (by id) is of the catalog kind with the given number.
        TemplateCatalogEnum kind = getCatalogEnumByLongnumber(catalogLongnumber(catalogId));
        // This comparison is exact and case-sensitive, unlike the matching in
        // getCatalogEnumByLongnumber.
        return kind != null && kind.getNumber().equals(typeNumber);
    }

    public static void moveAllVersion2Catalog(ArrayList<Long> templateIds, long modelId, long catalogId, Set<Long> groupIds, Consumer<Object> saver) {
        // The other versions (same groups, same model) of the saved templates templateIds follow them into
        // catalog catalogId; saver saves the changed DynamicObject[].
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject t : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate", "id,group,templatecatalog",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("group", "in", groupIds)})) {
            // Ungrouped rows and the templates in templateIds are skipped, since the caller saves
            // those itself; a null templateIds skips nothing.
            if (t.getLong("group") == 0L || templateIds != null && templateIds.contains(t.getLong("id"))) {
                continue;
            }
            // Only rows whose catalog actually changes reach the saver.
            if (t.getLong("templatecatalog") != catalogId) {
                t.set("templatecatalog", catalogId);
                changed.add(t);
            }
        }
        if (!changed.isEmpty() && saver != null) {
            saver.accept(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void moveTemplateForCatalog(long modelId, Long catalogId, List<Object> templateIds) {
        // Moves the selected templates of model modelId, with all their versions (groups), to catalog catalogId.
        if (catalogId == null || templateIds == null || templateIds.isEmpty()) {
            return;
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)})) {
            // Ungrouped templates move alone, through the id filter below.
            if (row.getLong("group") != 0L) {
                groups.add(row.getLong("group"));
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject t : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate", "id,group,templatecatalog",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), groups.isEmpty() ? new kd.bos.orm.query.QFilter("id", "in", templateIds)
                        : new kd.bos.orm.query.QFilter("id", "in", templateIds).or(new kd.bos.orm.query.QFilter("group", "in", groups))})) {
            t.set("templatecatalog", catalogId);
            changed.add(t);
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void saveDistributeRecord(List<DynamicObject> orgRows, List<Long> templateIds, Long modelId, String skippedNote) {
        // One assignment record (bcm_templateassignrecord) per template and selected organisation row
        // (oid = organisation, rangevalue = range, pid = property); pairs already recorded are skipped.
        // skippedNote is the caller's note about skipped templates and is not stored.
        if (orgRows == null || orgRows.isEmpty() || templateIds == null || templateIds.isEmpty()) {
            return;
        }
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ASSIGN_RECORD, "template,entity,range,property",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("template", "in", templateIds)})) {
            // Each record's key has four parts joined by "|"; a null range becomes the text "null"
            // on both sides, so such pairs still match.
            existing.add(row.getLong("template") + "|" + row.getLong("entity") + "|" + row.getString("range") + "|" + row.getLong("property"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Long template : templateIds) {
            for (DynamicObject org : orgRows) {
                long orgId = org.getLong("oid");
                long propertyId = org.getLong("pid");
                String range = org.getString("rangevalue");
                // Rows with neither an organisation nor a property make no record.
                if (orgId == 0L && propertyId == 0L) {
                    continue;
                }
                // add returns false for a key already present, so pairs repeated within this call
                // are also written once.
                if (!existing.add(template + "|" + orgId + "|" + range + "|" + propertyId)) {
                    continue;
                }
                DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ASSIGN_RECORD);
                record.set("model", modelId);
                record.set("template", template);
                // Zero ids are stored as empty references.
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

    public static Pair<Set<Long>,Set<Long>> updateTemplateStatus(String status, Object[] templateIds, boolean checkEffectiveDate) {
        // Sets status status on the templates. When enabling ("1"), templates without an effective date
        // (checked only when checkEffectiveDate) or without any scenario setting of their group are left as they
        // are and returned: p1 = no effective date, p2 = no scenario setting.
        Set<Long> noEffectiveDate = new java.util.LinkedHashSet<>();
        Set<Long> noScene = new java.util.LinkedHashSet<>();
        if (templateIds == null || templateIds.length == 0) {
            return Pair.onePair(noEffectiveDate, noScene);
        }
        DynamicObject[] templates = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,status,group,effectivedate", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)});
        // Only "1" triggers the checks; any other status is set without them.
        boolean enabling = "1".equals(status);
        Set<Long> groupsWithScene = new HashSet<>();
        if (enabling) {
            Set<Long> groups = new HashSet<>();
            for (DynamicObject t : templates) {
                groups.add(t.getLong("group"));
            }
            if (!groups.isEmpty()) {
                // Any scenario row of the group counts, whatever its model or type.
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
                // The effective-date check comes first, so a template missing both appears only in
                // p1.
                if (checkEffectiveDate && t.getDate("effectivedate") == null) {
                    noEffectiveDate.add(id);
                    continue;
                }
                if (!groupsWithScene.contains(t.getLong("group"))) {
                    noScene.add(id);
                    continue;
                }
            }
            // Ids with no template appear in neither set, and nothing changes for them.
            t.set("status", status);
            changed.add(t);
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return Pair.onePair(noEffectiveDate, noScene);
    }
}

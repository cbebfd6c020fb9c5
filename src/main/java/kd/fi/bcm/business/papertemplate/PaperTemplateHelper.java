/*
 * Keeps two kinds of paper-template settings. The first is the template's effective-period entry,
 * rebuilt from a map of range keys. The second is the scenario settings of template groups, stored
 * in bcm_tmplscenario and keyed by model, template type code and group id. resolveScenes turns
 * setting items (member id, range code, exception flag) into member ids by walking the model's
 * scenario member tree. findTmplScene4Setting produces items in the same shape that resolveScenes
 * and saveTmplScene accept. saveTmplScene deletes a group's rows before inserting new ones, so
 * each save replaces the settings as a whole.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class PaperTemplateHelper {

    private static final String TMPL_SCENE_ENTITY = "bcm_tmplscenario";
    /**
     * findTmplScene reads these fields; the scenario.id, scenario.number and scenario.name fields
     * come from the linked scenario member and feed findTmplScene4Setting.
     */
    private static final String TMPL_SCENE_FIELDS = "id,model,scenario,scenario.id,scenario.number,scenario.name,scope,isexcept,groupid,type";

    public static void buildTemplateEffectDate(Map<String,Set<Long>> effectPeriods, DynamicObject template) {
        // Rebuilds the template's "effective" entry from the edited ranges: key "seq@yearId@applytype@yearscope"
        // -> period ids; one row per period, or one row without period when the group has none.
        if (effectPeriods == null || template == null) {
            return;
        }
        // The entry is cleared and refilled, so rows missing from effectPeriods are dropped; the
        // template is changed in place and not saved here.
        kd.bos.dataentity.entity.DynamicObjectCollection effectives = template.getDynamicObjectCollection("effective");
        effectives.clear();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = effectives.getDynamicObjectType();
        // The TreeMap orders rows by comparing keys as strings, so "10@..." comes before "2@...".
        new java.util.TreeMap<>(effectPeriods).forEach((key, periodIds) -> {
            // A key needs at least three parts, or the index reads fail; part 3 (yearscope) is
            // optional.
            String[] split = key.split("@");
            // The literal text "null" stands for no year, which is stored as a null effectiveyear.
            Object year = "null".equals(split[1]) ? null : Long.valueOf(split[1]);
            java.util.List<Long> periods = periodIds == null ? new ArrayList<>() : new ArrayList<>(periodIds);
            // A null placeholder makes one row with an empty period, so a group with no periods
            // still keeps its year and apply type.
            if (periods.isEmpty()) {
                periods.add(null);
            }
            for (Long period : periods) {
                DynamicObject effective = new DynamicObject(type);
                // seq must be integer text, or parseInt throws and the entry is left partly
                // refilled.
                effective.set("seq", Integer.parseInt(split[0]));
                effective.set("effectiveyear", year);
                effective.set("effectiveperiod", period);
                effective.set("applytype", split[2]);
                effective.set("yearscope", split.length > 3 ? split[3] : null);
                effectives.add(effective);
            }
        });
    }

    public static boolean checkEffectiveScenario(long modelId, List<Map<String,Object>> sceneSettings) {
        // The settings resolve to: members of the non-exception rows (by their range) minus the
        // members of the exception rows ("isexcept" = "1"). Effective when something is left.
        if (sceneSettings == null || sceneSettings.isEmpty()) {
            // With no settings, no member is resolved and the tree is not read.
            return false;
        }
        return !resolveScenes(modelId, sceneSettings).isEmpty();
    }

    /** The scenario member ids that scenario settings ({id, scope, isexcept}) take in. */
    public static Set<Long> resolveScenes(long modelId, List<Map<String,Object>> sceneSettings) {
        Set<Long> included = new java.util.HashSet<>();
        Set<Long> excluded = new java.util.HashSet<>();
        for (Map<String,Object> item : sceneSettings) {
            Object idValue = item.get("id");
            // Items whose id is neither a number nor text are skipped; non-numeric id text throws
            // at Long.valueOf.
            if (!(idValue instanceof Number) && !(idValue instanceof String)) {
                continue;
            }
            Long id = Long.valueOf(idValue.toString());
            Object scopeValue = item.get("scope");
            // A missing or empty scope means 10, which resolveSceneRange reads as the member
            // itself only.
            int scope = scopeValue == null || scopeValue.toString().isEmpty() ? 10 : Integer.parseInt(scopeValue.toString());
            Set<Long> members = resolveSceneRange(modelId, id, scope);
            // String.valueOf lets both "1" and the Integer 1 mark an exception row; a missing flag
            // becomes "null" and the row counts as an inclusion.
            if ("1".equals(String.valueOf(item.get("isexcept")))) {
                excluded.addAll(members);
            } else {
                included.addAll(members);
            }
        }
        // Exclusions are applied after all rows are read, so row order does not matter. For
        // example, member 5 with scope 50 (children 6 and 7) minus member 6 with scope 10 gives
        // {5, 7}.
        included.removeAll(excluded);
        return included;
    }

    /**
     * Maps one member and range code to ids. Codes 10/30/50/70/110 add the member itself. 20/30
     * add its direct children, 40/50 every node from getAllChildren, and 60/70/90/110 only the
     * leaf nodes among them. A code outside these lists yields an empty set.
     */
    private static Set<Long> resolveSceneRange(long modelId, Long memberId, int scope) {
        Set<Long> result = new java.util.HashSet<>();
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, "bcm_scenemembertree", memberId);
        // A member the tree does not know yields just its own id, whatever the scope.
        if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            result.add(memberId);
            return result;
        }
        boolean self = scope == 10 || scope == 30 || scope == 50 || scope == 70 || scope == 110;
        if (self) {
            result.add(node.getId());
        }
        if (scope == 20 || scope == 30) {
            for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getChildren()) {
                result.add(child.getId());
            }
        } else if (scope == 40 || scope == 50) {
            for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getAllChildren()) {
                result.add(child.getId());
            }
        } else if (scope == 60 || scope == 70 || scope == 90 || scope == 110) {
            for (kd.fi.bcm.common.cache.IDNumberTreeNode child : node.getAllChildren()) {
                if (child.isLeaf()) {
                    result.add(child.getId());
                }
            }
        }
        return result;
    }

    public static void deleteTmplScene(long modelId, Set<Long> groupIds) {
        // Removes the scenario settings (bcm_tmplscenario) of the given template groups.
        if (groupIds == null || groupIds.isEmpty()) {
            return;
        }
        // There is no type filter, so the rows of every template type in these groups are removed.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(TMPL_SCENE_ENTITY, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("groupid", "in", groupIds)});
    }

    public static List<DynamicObject> findTmplScene(long modelId, PaperTemplateTypeEnum templateType, Set<Long> groupIds) {
        // Scenario setting rows of the given template groups of one template type.
        List<DynamicObject> result = new ArrayList<>();
        // Returns an empty, mutable list without querying.
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        result.addAll(kd.bos.servicehelper.QueryServiceHelper.query(TMPL_SCENE_ENTITY, TMPL_SCENE_FIELDS,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("type", "=", templateType.getCode()),
                        new kd.bos.orm.query.QFilter("groupid", "in", groupIds)}));
        return result;
    }

    public static Map<String,Object> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum templateType, long groupId) {
        // The group's settings as the scenario picker returns them: "items" ({id, scope, isexcept})
        // and "name" (the display texts joined with ";").
        Map<String,Object> result = new java.util.HashMap<>(4);
        List<Map<String,Object>> items = new ArrayList<>();
        java.util.StringJoiner names = new java.util.StringJoiner(";");
        for (DynamicObject row : findTmplScene(modelId, templateType, java.util.Collections.singleton(groupId))) {
            Map<String,Object> item = new java.util.HashMap<>(4);
            item.put("id", row.getLong("scenario.id"));
            item.put("scope", row.getString("scope"));
            item.put("isexcept", row.getString("isexcept"));
            items.add(item);
            names.add(kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper.formateDisplay(row.getString("scenario.number"),
                    row.getString("scenario.name"), row.getString("scope"), row.getString("isexcept")));
        }
        // With no rows, the result holds an empty name and an empty items list.
        result.put("name", names.toString());
        result.put("items", items);
        return result;
    }

    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum templateType, long groupId, List sceneSettings) {
        // Replaces the group's scenario settings by the picker items ({id, scope, isexcept}).
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(TMPL_SCENE_ENTITY, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("groupid", "=", groupId),
                new kd.bos.orm.query.QFilter("type", "=", templateType.getCode())});
        // The delete has already run, so a null or empty list clears this group's settings for the
        // type.
        if (sceneSettings == null || sceneSettings.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(sceneSettings.size());
        for (Object o : sceneSettings) {
            // Entries that are not maps, or that have no id, are skipped silently.
            if (!(o instanceof Map)) {
                continue;
            }
            Map<?,?> item = (Map<?,?>) o;
            Object id = item.get("id");
            if (id == null) {
                continue;
            }
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(TMPL_SCENE_ENTITY);
            row.set("model", modelId);
            row.set("scenario", Long.valueOf(id.toString()));
            // The defaults "10" (the member only) and "0" (inclusion) match how resolveScenes
            // reads missing values.
            row.set("scope", item.get("scope") == null ? "10" : item.get("scope").toString());
            row.set("isexcept", item.get("isexcept") == null ? "0" : item.get("isexcept").toString());
            row.set("groupid", groupId);
            row.set("type", templateType.getCode());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The cast to raw List selects the other overload; without it this call would resolve to
     * itself and recurse endlessly.
     */
    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum templateType, long groupId, ArrayList<Map<String,Object>> sceneSettings) {
        saveTmplScene(modelId, templateType, groupId, (List) sceneSettings);
    }
}

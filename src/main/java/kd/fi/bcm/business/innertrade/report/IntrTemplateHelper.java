package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import com.google.common.collect.LinkedHashMultimap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;

public class IntrTemplateHelper {

    private static final String PAPER = "bcm_papertemplate";
    private static final String FULL = "id,number,name,data,spreadjson,areapoint,group,versionnumber,mergenode.id,mergenode.number,mergenode.name";

    /**
     * The version of the template's group in force at the end of the year and period: the enabled
     * version whose effective date is the latest not after that day (and not expired by then); the
     * template itself when its group has no such version.
     */
    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        DynamicObject self = kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER, FULL, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)});
        if (self == null || self.getLong("group") == 0L) {
            return self;
        }
        java.util.Date day = kd.fi.bcm.business.util.TemplateUtil.periodEnd(yearId == null ? 0L : yearId, periodId == null ? 0L : periodId);
        DynamicObject best = null;
        java.util.Date bestDate = null;
        for (DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id,effectivedate,expiringdate,status", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("group", "=", self.getLong("group")), new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            if (!"1".equals(dy.getString("status"))) {
                continue;
            }
            java.util.Date eff = dy.getDate("effectivedate");
            java.util.Date exp = dy.getDate("expiringdate");
            if ((eff != null && day != null && eff.after(day)) || (exp != null && day != null && !exp.after(day))) {
                continue;
            }
            java.util.Date e = eff == null ? new java.util.Date(0L) : eff;
            if (bestDate == null || e.after(bestDate)) {
                bestDate = e;
                best = dy;
            }
        }
        return best == null ? self : kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER, FULL, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", best.getLong("id"))});
    }



    /** The template's spread (id, spreadjson, data). */
    public static DynamicObject getTemplateSpread(Long modelId, Long templateId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER, "id,number,name,spreadjson,data", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)});
    }

    /** The template with its spread and area (id, number, name, data, spreadjson, areapoint, group, merge node). */
    public static DynamicObject getAllTemplateInfo(Long modelId, Long tmplId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(PAPER, FULL, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", tmplId)});
    }

    /**
     * Field number -> member scope of the template's dimension fields, from the template's field
     * scope rows (bcm_papertemplate's dimscope, set on bcm_intrdimfieldscope: extendfield, dimension, memberid, scope, isfix,
     * fixvalueid, displaymode): a fixed field allows only its fixed member, any other the members
     * its member and range cover; an enum field's scope is the text of its values (its enum list).
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        Map<String, IntrTplDimScope> map = new java.util.HashMap<>(16);
        if (templateId == null) {
            return map;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate",
                "dimscope.extendfield.number,dimscope.dimension.membermodel,dimscope.memberid,dimscope.scope,dimscope.isfix,dimscope.fixvalueid,dimscope.displaymode,model",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)})) {
            String field = row.getString("dimscope.extendfield.number");
            if (field == null) {
                continue;
            }
            IntrTplDimScope scope = map.computeIfAbsent(field, k -> new IntrTplDimScope());
            String mode = row.getString("dimscope.displaymode");
            for (kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum e : kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum.values()) {
                if (e.getValue().equals(mode)) {
                    scope.setDisplayMode(e);
                }
            }
            if (row.getBoolean("dimscope.isfix")) {
                scope.setFix(true);
                scope.getMemberIds().add(row.getLong("dimscope.fixvalueid"));
            } else if (row.getLong("dimscope.memberid") != 0L && row.getString("dimscope.dimension.membermodel") != null) {
                scope.getMemberIds().addAll(kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange(
                        row.getString("dimscope.dimension.membermodel"), row.getLong("dimscope.memberid"), row.getInt("dimscope.scope"),
                        String.valueOf(row.getLong("model")), null));
            }
            // an enum field's row (no dimension) holds one of its enum values, which its readers take by the value's text
            DynamicObject enumValue = row.getString("dimscope.dimension.membermodel") != null ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_enumvalue", "enumvalue",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", row.getLong(row.getBoolean("dimscope.isfix") ? "dimscope.fixvalueid" : "dimscope.memberid"))});
            if (enumValue != null) {
                scope.getEnumList().add(enumValue.getString("enumvalue"));
            }
        }
        return map;
    }

    /**
     * The inner-trade template (bcm_papertemplate) of the model: id, number, name, usage, group and
     * the merge node (mergenode.id/number/name); null when there is none.
     */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        if (templateId == null) {
            return null;
        }
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate",
                "id,number,name,usage,group,seller.id,purchaser.id,mergenode.id,mergenode.number,mergenode.name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId),
                        new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }

    /** For each template, the id of its version in force in the year and period (see getRightVerionTemplate). */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        Map<Long, Long> map = new java.util.LinkedHashMap<>();
        for (Long id : templateIds) {
            DynamicObject right = getRightVerionTemplate(modelId, yearId, periodId, id);
            if (right != null) {
                map.put(id, right.getLong("id"));
            }
        }
        return map;
    }

    /**
     * Org id -> ids of the templates (of filterIds) assigned to it in the model (bcm_templateassignrecord:
     * an org member with its range, less the excepted ones), for the selected orgs only (all when none). Assignments by
     * org property are not resolved (the property values of orgs are not kept here).
     */
    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long value, Set<Long> selectOrgIdSet, Set<Long> filterIds) {
        LinkedHashMultimap<Long, Long> result = LinkedHashMultimap.create();
        if (selectOrgIdSet == null || filterIds == null || filterIds.isEmpty()) {
            return result;
        }
        com.google.common.collect.HashMultimap<Long, Long> excepted = com.google.common.collect.HashMultimap.create();
        java.util.List<DynamicObject> assigned = new java.util.ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateassignrecord", "template,entity,range,isexcept,property",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", value),
                        new kd.bos.orm.query.QFilter("template", "in", filterIds)})) {
            if (row.getLong("property") != 0L || row.getLong("entity") == 0L) {
                continue;
            }
            if ("1".equals(row.getString("isexcept"))) {
                for (Long org : orgsOf(value, row)) {
                    excepted.put(org, row.getLong("template"));
                }
            } else {
                assigned.add(row);
            }
        }
        for (DynamicObject row : assigned) {
            long tmpl = row.getLong("template");
            for (Long org : orgsOf(value, row)) {
                // no organisation chosen (the Entity root picked) is every organisation
                if ((selectOrgIdSet.isEmpty() || selectOrgIdSet.contains(org)) && !excepted.containsEntry(org, tmpl)) {
                    result.put(org, tmpl);
                }
            }
        }
        return result;
    }

    private static Set<Long> orgsOf(Long modelId, DynamicObject assignRow) {
        return new HashSet<>(kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                assignRow.getLong("entity"), assignRow.getInt("range"), String.valueOf(modelId), null));
    }

    /** The ids of all versions of the given templates' groups (the templates themselves included). */
    public static Set<Long> getGroupTmplIds(long modelId, Set<Long> templateIds) {
        Set<Long> ids = new HashSet<>(templateIds);
        Set<Long> groups = new HashSet<>();
        for (DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id,group", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)})) {
            if (dy.getLong("group") != 0L) {
                groups.add(dy.getLong("group"));
            }
        }
        if (!groups.isEmpty()) {
            for (DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("group", "in", groups), new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
                ids.add(dy.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The extended data models already used as merge-side model by the model's templates of other
     * groups than the given one: model id -> the (first) template using it.
     */
    public static Map<Long, DynamicObject> queryUsedExtDataModelIds(long modelId, Long value) {
        Map<Long, DynamicObject> used = new java.util.LinkedHashMap<>();
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        if (value != null && value != 0L) {
            filter.and(new kd.bos.orm.query.QFilter("group", "!=", value));
        }
        for (DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id,number,group,mergenode.id",
                new kd.bos.orm.query.QFilter[]{filter})) {
            long ext = dy.getLong("mergenode.id");
            if (ext != 0L) {
                used.putIfAbsent(ext, dy);
            }
        }
        return used;
    }

    /** The extended field group (id) of the extended data model; null when the model is unknown. */
    public static Long getGroupIdByExtModelId(Long newExtModnewelId) {
        if (newExtModnewelId == null) {
            return null;
        }
        DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", newExtModnewelId)});
        return model == null ? null : model.getLong("extendsgroup");
    }

    /**
     * Repairs the rows of the model's sheets before values are put into them: every row gets a cell in each column of
     * its sheet, and each cell carries the row and column of the place it holds.
     */
    public static void repairTableRow(SpreadManager sm) {
        if (sm == null || sm.getBook() == null) {
            return;
        }
        for (kd.fi.bcm.spread.domain.view.Sheet sheet : sm.getBook().getSheets()) {
            java.util.List<java.util.List<kd.fi.bcm.spread.domain.Cell>> table = sheet.getTable();
            int columns = sheet.getMaxColumnCount();
            for (java.util.List<kd.fi.bcm.spread.domain.Cell> row : table) {
                columns = Math.max(columns, row.size());
            }
            for (int r = 0; r < table.size(); r++) {
                java.util.List<kd.fi.bcm.spread.domain.Cell> row = table.get(r);
                for (int c = 0; c < columns; c++) {
                    if (c >= row.size()) {
                        row.add(new kd.fi.bcm.spread.domain.Cell(r, c));
                    } else if (row.get(c) == null) {
                        row.set(c, new kd.fi.bcm.spread.domain.Cell(r, c));
                    }
                    row.get(c).setRow(r);
                    row.get(c).setCol(c);
                }
            }
            if (columns > 0) {
                sheet.ensureMaxCol(columns - 1);
            }
        }
    }

    /**
     * The model's template (bcm_papertemplate) whose merge-side model is the extended data model, in
     * the version in force in the year and period (see getRightVerionTemplate); null when there is none.
     */
    public static DynamicObject getExtTemplate(long modelId, long mergeNodeId, long yearId, long periodId) {
        DynamicObjectCollection tmpls = kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("mergenode", "=", mergeNodeId)}, "versionnumber");
        if (tmpls.isEmpty()) {
            return null;
        }
        return getRightVerionTemplate(modelId, yearId, periodId, tmpls.get(0).getLong("id"));
    }

    /** The versions of a template group (id, number, versionnumber, mergenode.id), oldest first. */
    public static DynamicObjectCollection getTemplateByGroup(Long modelId, long group) {
        return kd.bos.servicehelper.QueryServiceHelper.query(PAPER, "id,number,versionnumber,mergenode.id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("group", "=", group), new kd.bos.orm.query.QFilter("model", "=", modelId)}, "versionnumber");
    }

}

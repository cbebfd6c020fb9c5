package kd.fi.bcm.business.invest;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InvSheetTemplateService {

    private static final String ENTRY_ENTITY = "bcm_invsheetttplentrys";

    /** The entries (bcm_invsheetttplentrys, every field) of the sheet template, by number. */
    public static DynamicObjectCollection getSheetEntryList(long modelId, long templateId) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTRY_ENTITY,
                String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType(ENTRY_ENTITY).getAllFields().keySet()),
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("sheettemplate", "=", templateId)}, "number");
    }

    /**
     * The next free entry suffix of the template: entries are numbered template number + a
     * three-digit sequence ("001", "002", ...); this is one above the highest in use.
     */
    public static String getMaxEntrySeq(long modelId, long templateId, String templateNumber) {
        int max = 0;
        String prefix = templateNumber == null ? "" : templateNumber;
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ENTRY_ENTITY, "number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("sheettemplate", "=", templateId)})) {
            String n = row.getString("number");
            if (n != null && n.startsWith(prefix)) {
                try {
                    max = Math.max(max, Integer.parseInt(n.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
        }
        return String.format("%03d", max + 1);
    }

    /** The extended dimensions laid out on the template (id, number, name of each), from bcm_invsheetacclayout. */
    public static DynamicObject[] getInvSheetAccLayout(Long templateId) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("bcm_invsheetacclayout",
                "extdimid.id as id,extdimid.number as number,extdimid.name as name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("template.id", "=", templateId)});
        return rows.toArray(new DynamicObject[0]);
    }

    /** The relation types (ids) used by the entries of the sheet template. */
    public static List<Long> getInvSheetTempRelationType(Long templateId) {
        List<Long> ids = new java.util.ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ENTRY_ENTITY, "relationtype.id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("sheettemplate", "=", templateId)})) {
            long id = row.getLong("relationtype.id");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static String getMaxEntrySeq(long modelId, Long templateId, String templateNumber) {
        return getMaxEntrySeq(modelId, templateId == null ? 0L : templateId.longValue(), templateNumber);
    }

    /**
     * The model's elimination sheet templates (paper templates under the root.InvElim catalog) in
     * the version valid for the year and period: id, number, name, group.
     */
    public static DynamicObjectCollection querySheetTemp(long modelId, long yearId, long periodId) {
        DynamicObjectCollection all = kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id,number,name,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("templatecatalog.longnumber", "like", "root.InvElim%")}, "number");
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject dy : all) {
            ids.add(dy.getLong("id"));
        }
        java.util.Collection<Long> right = kd.fi.bcm.business.innertrade.report.IntrTemplateHelper
                .getRightTplIdByVersioned(modelId, yearId, periodId, ids).values();
        all.removeIf(dy -> !right.contains(dy.getLong("id")));
        return all;
    }

    /** As querySheetTemp, only the templates with an entry of the relation type (number and category). */
    public static DynamicObjectCollection querySheetTemp(Long modelId, Long yearId, Long periodId, String relationTypeNumber, String relationCategory) {
        DynamicObjectCollection temps = querySheetTemp(modelId == null ? 0L : modelId, yearId == null ? 0L : yearId, periodId == null ? 0L : periodId);
        if (temps.isEmpty()) {
            return temps;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject dy : temps) {
            ids.add(dy.getLong("id"));
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("sheettemplate", "in", ids);
        if (relationTypeNumber != null) {
            filter.and(new kd.bos.orm.query.QFilter("relationtype.number", "=", relationTypeNumber));
        }
        if (relationCategory != null) {
            filter.and(new kd.bos.orm.query.QFilter("relationtype.categorized", "=", relationCategory));
        }
        java.util.Set<Long> withType = new java.util.HashSet<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ENTRY_ENTITY, "sheettemplate.id", filter.toArray())) {
            withType.add(row.getLong("sheettemplate.id"));
        }
        temps.removeIf(dy -> !withType.contains(dy.getLong("id")));
        return temps;
    }

    /** The sheet template of the version group (or, without a group, with the number) valid in the year and period. */
    public static DynamicObject queryPeriodUseTempDyByGroupIdAndNumber(Long groupId, String tempNumber, long modelId, long yearId, long periodId) {
        for (DynamicObject dy : querySheetTemp(modelId, yearId, periodId)) {
            if (groupId != null && groupId != 0L ? groupId == dy.getLong("group")
                    : tempNumber != null && tempNumber.equals(dy.getString("number"))) {
                return dy;
            }
        }
        return null;
    }

}

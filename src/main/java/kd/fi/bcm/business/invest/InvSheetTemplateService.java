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
                        new kd.bos.orm.query.QFilter("template", "=", templateId)}, "number");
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
                        new kd.bos.orm.query.QFilter("template", "=", templateId)})) {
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

    public static List<Long> getInvSheetTempRelationType(Long templateId) {
        // PENDING formplugin/invest/InvSheetTemplatetSettingImportPlugin.java:398
        return null;
    }

    public static String getMaxEntrySeq(long modelId, Long templateId, String templateNumber) {
        return getMaxEntrySeq(modelId, templateId == null ? 0L : templateId.longValue(), templateNumber);
    }

    public static DynamicObjectCollection querySheetTemp(long modelId, long yearId, long periodId) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:308; formplugin/invest/InvRelationSearchImportNewPlugin.java:493
        return null;
    }

    public static DynamicObjectCollection querySheetTemp(Long value, Long value2, Long value3, String text, String text2) {
        // PENDING formplugin/invest/InvRltEffectTempPlugin.java:108
        return null;
    }

    public static DynamicObject queryPeriodUseTempDyByGroupIdAndNumber(Long groupId, String tempNumber, long modelId, long yearId, long periodId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:4662
        return null;
    }

}

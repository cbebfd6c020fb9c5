package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import java.util.Collection;

public class InvElimPaperGenerateService {

    public InvElimPaperGenerateService(long modelId, long scenarioId, long yearId, long periodId, Long orgId) {
        // modelId
        // scenarioId
        // yearId
        // periodId
        // orgId
    }

    public InvElimPaperGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        // modelId
        // sceneId
        // yearId
        // periodId
        // orgId
    }

    /** Whether this service may work on the template with this id; subclasses narrow it to one sheet's template. */
    public boolean idCheck(long templateId) {
        return templateId != 0L;
    }

    public void deletePaperNormal(Collection<Long> collection) {
        // PENDING formplugin/invest/sheet/InvelimSheetListPlugin.java:914
    }

    public Object delSheetCount() {
        // PENDING formplugin/invest/sheet/InvelimSheetListPlugin.java:916
        return null;
    }

    public Object delEntryCount() {
        // PENDING formplugin/invest/sheet/InvelimSheetListPlugin.java:916
        return null;
    }

    /** The sheet's spread type: its "spreadtype" user object, else the template's (bcm_papertemplate.spreadtype). */
    public static String getSpreadType(Sheet sheet, Long templateId) {
        Object t = sheet == null ? null : sheet.getUserObject("spreadtype");
        if (t != null && !t.toString().isEmpty()) {
            return t.toString();
        }
        if (templateId == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject tpl = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate",
                "id,spreadtype", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)});
        return tpl == null ? null : tpl.getString("spreadtype");
    }

    public static Object getSheetExtMember(Sheet effectiveSheet, long modelId, Long templateId) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:319
        return null;
    }

    public List<DynamicObject> getTemplateAssignRule(List<Long> list, String execType) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:710
        return null;
    }

    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:713
        return null;
    }

    public void saveExtData(DynamicObject template, SpreadManager spreadModel) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1643
    }



    public static Object getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2350
        return null;
    }

    public void saveExtData(DynamicObject template, SpreadManager spreadModel, InvSheetDeleteInfo deleteInfo) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2420
    }

}

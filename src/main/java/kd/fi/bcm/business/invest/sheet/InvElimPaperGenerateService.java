package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import java.util.Collection;

public class InvElimPaperGenerateService {

    private final long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final Long orgId;
    private int delSheetCount;
    private int delEntryCount;

    public InvElimPaperGenerateService(long modelId, long scenarioId, long yearId, long periodId, Long orgId) {
        this(modelId, Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), orgId);
    }

    public InvElimPaperGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        this.modelId = modelId;
        this.scenarioId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
    }

    /** Whether this service may work on the template with this id; subclasses narrow it to one sheet's template. */
    public boolean idCheck(long templateId) {
        return templateId != 0L;
    }

    /**
     * Deletes the elimination sheets (bcm_invlimsheetentity) with these ids of the service's model,
     * scenario, year and period, and counts them. The generated elimination entries stay: how an entry
     * is linked to its sheet (through the extended data rows) is not kept in this repo, so none is
     * deleted and the entry count stays 0.
     */
    public void deletePaperNormal(Collection<Long> collection) {
        delSheetCount = 0;
        delEntryCount = 0;
        if (collection == null || collection.isEmpty()) {
            return;
        }
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(5);
        filters.add(new kd.bos.orm.query.QFilter("id", "in", collection));
        filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
        if (scenarioId != null) {
            filters.add(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        }
        if (yearId != null) {
            filters.add(new kd.bos.orm.query.QFilter("year", "=", yearId));
        }
        if (periodId != null) {
            filters.add(new kd.bos.orm.query.QFilter("period", "=", periodId));
        }
        kd.bos.orm.query.QFilter[] qfs = filters.toArray(new kd.bos.orm.query.QFilter[0]);
        delSheetCount = kd.bos.servicehelper.QueryServiceHelper.query("bcm_invlimsheetentity", "id", qfs).size();
        if (delSheetCount > 0) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_invlimsheetentity", qfs);
        }
    }

    /** The number of sheets the last deletePaperNormal deleted. */
    public Object delSheetCount() {
        return delSheetCount;
    }

    /** The number of elimination entries the last deletePaperNormal deleted. */
    public Object delEntryCount() {
        return delEntryCount;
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

    /** The members (of the template's extended model) the sheet's account cells carry, by their numbers. */
    public static Object getSheetExtMember(Sheet effectiveSheet, long modelId, Long templateId) {
        java.util.Set<String> extNumbers = new java.util.HashSet<>(16);
        new InvPaperSheetIteratorService(effectiveSheet, getSpreadType(effectiveSheet, templateId)).iterationAccCell(accCell -> {
            Object number = accCell.getUserObject("number");
            if (number != null && !number.toString().isEmpty()) {
                extNumbers.add(number.toString());
            }
        });
        return kd.fi.bcm.business.dimension.helper.ExtDimensionHelper.getSheetExtMemberByTemplate(modelId, extNumbers, templateId);
    }

    public List<DynamicObject> getTemplateAssignRule(List<Long> list, String execType) {
        // Missing: where the business rules are assigned to sheet templates (by execution type) is kept nowhere in this repo.
        return new java.util.ArrayList<>(0);
    }

    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        // Missing: the business rule engine (bcm_bizruleentity execution) is not in this repo; no execution record.
        return new Object[0];
    }

    public void saveExtData(DynamicObject template, SpreadManager spreadModel) {
        // Missing: the storage columns of sheet values in the equity extended data are laid down by the sheet generation engine, not in this repo.
    }



    /**
     * The relation type of a relation row: the type the relation cell carries (its "InvRelaTypeEnum"
     * user object), else the template's relation type; null while the row lacks shareholder or investee.
     */
    public static Object getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        if (shareholder == null || investOrg == null) {
            return null;
        }
        Object type = rltCell == null ? null : rltCell.getUserObject("InvRelaTypeEnum");
        return type != null && !type.toString().isEmpty() ? type.toString() : relationTypeFromPaper;
    }

    public void saveExtData(DynamicObject template, SpreadManager spreadModel, InvSheetDeleteInfo deleteInfo) {
        // Missing: as saveExtData above (storage layout of sheet values in the extended data is not in this repo).
    }

}

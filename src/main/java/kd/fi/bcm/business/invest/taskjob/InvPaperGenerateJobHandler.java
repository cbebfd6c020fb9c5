/*
 * Generates investment elimination sheets in a background job. execute reads the serialized
 * request, works out which templates apply to each organisation, gathers that organisation's
 * shareholdings once with relationsBelow, and passes them to generate for each template. generate
 * replaces only sheets still marked automatic. It lays out one relation slot per shareholding
 * through InvestSpreadFormulaHandler, copies and calculates the first slot's formulas, stores the
 * extended data and saves a new record. relationsBelow cuts off the shareholdings at periodEnd,
 * which takes its date from the year and period member numbers.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The sheet list's "generate papers" job: for each chosen organisation (a merge node), an elimination sheet
 * (bcm_invlimsheetentity) of each template, laid out from the template with a relation slot for each shareholding
 * between the organisations below it, for the scenario, year and period; its result goes back to the list as
 * {success, message: {organisation id: text}}.
 */
public class InvPaperGenerateJobHandler extends AbstractTask {

    /**
     * One entity name shared by the existence check, the delete and the new record, so all three
     * act on the same sheets.
     */
    private static final String SHEET = "bcm_invlimsheetentity";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        FixedItem fixedItem = ObjectSerialUtil.deSerializedBytes((String) params.get("paperGenerateParam"));
        // Only a deserialized Boolean.TRUE counts as set; a missing or non-boolean flag falls back
        // to the user's chosen template numbers.
        boolean investWay = Boolean.TRUE.equals(ObjectSerialUtil.deSerializedBytes((String) params.get("isGenerateEmptySheet")));
        Set<String> chosenTemplates = ObjectSerialUtil.deSerializedBytes((String) params.get("templates"));
        boolean success = true;
        Map<String, String> messages = new LinkedHashMap<>(16);
        for (SimpleItem org : fixedItem.getOrgList()) {
            // With the flag set, the numbers come from each organisation's own template
            // assignment; otherwise every organisation uses the same chosen set.
            Set<String> numbers = investWay ? InvTemplateDistributionService.queryTemplateByEntityId(fixedItem.getModelId(), org.getId(),
                    "bcm_invelimtplassign") : chosenTemplates;
            List<DynamicObject> templates = new ArrayList<>(numbers.size());
            // Keeps the model's templates whose number is in the set, in the order
            // getTemplateColls returns them; a number with no matching template is dropped without
            // notice.
            for (DynamicObject template : InvElimTemplateService.getTemplateColls(fixedItem.getModelId())) {
                if (numbers.contains(template.getString("number"))) {
                    templates.add(template);
                }
            }
            // One organisation without templates makes the whole job report failure, but the loop
            // still goes on to the next organisation, and success is never set back to true.
            if (templates.isEmpty()) {
                success = false;
                messages.put(String.valueOf(org.getId()), ResManager.loadKDString("没有可生成底稿的模板。", "InvPaperGenerateJobHandler_0",
                        "fi-bcm-business", new Object[0]));
                continue;
            }
            // Queried once per organisation and shared by all its templates, so every sheet of one
            // organisation gets the same slots in the same order.
            List<DynamicObject> relations = relationsBelow(fixedItem, org.getId());
            int count = 0;
            for (DynamicObject template : templates) {
                // Counts only sheets actually written: a template whose existing sheet is not AUTO
                // returns false and adds nothing.
                count += generate(fixedItem, org.getId(), template.getLong("id"), relations) ? 1 : 0;
            }
            // For example, 3 templates with one of them kept by the user and 5 shareholdings
            // report 2 sheets and 5 relations for that organisation.
            messages.put(String.valueOf(org.getId()), String.format(ResManager.loadKDString("生成%1$s个底稿，%2$s个投资关系。",
                    "InvPaperGenerateJobHandler_1", "fi-bcm-business", new Object[0]), count, relations.size()));
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("success", success);
        data.put("message", messages);
        feedbackCustomdata(data);
    }

    /**
     * Lays the template out for the organisation's relations and keeps it as the organisation's sheet of the period:
     * a sheet generated before is replaced, one the user saved is kept (false).
     */
    private boolean generate(FixedItem fixedItem, Long orgId, long templateId, List<DynamicObject> relations) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,spreadtype,data,spreadjson",
                new QFilter("id", "=", templateId).toArray());
        // These six filters pin down a single sheet (model, scenario, year, period, organisation,
        // template) and serve both the check and the delete below.
        QFilter[] sameSheet = { new QFilter("model", "=", fixedItem.getModelId()), new QFilter("scenario", "=", fixedItem.getScenarioId()),
                new QFilter("year", "=", fixedItem.getFyId()), new QFilter("period", "=", fixedItem.getPeriodId()),
                new QFilter("entity", "=", orgId), new QFilter("template", "=", templateId) };
        for (DynamicObject sheet : QueryServiceHelper.query(SHEET, "id,from", sameSheet)) {
            // Any matching sheet not marked AUTO blocks regeneration, and nothing is deleted or
            // written in that case.
            if (!SheetStatusEnum.AUTO.status().equals(sheet.getString("from"))) {
                return false;
            }
        }
        // Reached only when every matching sheet is AUTO, so only generated sheets are removed
        // before the new one is saved.
        DeleteServiceHelper.delete(SHEET, sameSheet);
        String data = template.getString("data");
        // A template with blank data starts from an empty spread named after its number; otherwise
        // its stored JSON is parsed.
        SpreadManager spread = data == null || data.trim().isEmpty() ? new SpreadManager(template.getString("number"), null)
                : JsonSerializerUtil.toSpreadManager(data);
        Sheet sheet = spread.getBook().getSheet(0);
        String spreadType = template.getString("spreadtype");
        // Each falls back to 0 when the template sheet has no numeric user object of that name.
        int startRow = sheet.getUserObject("startRow") instanceof Number ? ((Number) sheet.getUserObject("startRow")).intValue() : 0;
        int startCol = sheet.getUserObject("startCol") instanceof Number ? ((Number) sheet.getUserObject("startCol")).intValue() : 0;
        InvestFormulaContext context = new InvestFormulaContext(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(),
                fixedItem.getPeriodId());
        context.setSheet(spread);
        context.setMergeOrgId(orgId);
        // Float-row templates give each relation slot its own row; any other spread type gives it
        // a column, and headCell and addEndRowOrCol follow this flag.
        context.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        InvestSpreadFormulaHandler handler = new InvestSpreadFormulaHandler(context);
        // The template's default relation type goes into the head of every slot.
        String relationType = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
        // Slots are 1-based. Slot 1 reuses the template's existing row or column, and each later
        // slot first inserts one at start+slot. For example, with 3 relations, float rows and
        // startRow 4, rows 6 and 7 are inserted and the heads land on rows 5, 6 and 7. With no
        // relations, no head is written.
        for (int slot = 1; slot <= relations.size(); slot++) {
            if (slot > 1) {
                handler.addEndRowOrCol(slot, startRow, startCol);
            }
            handler.updateInvestRelaHead(startRow, startCol, slot, headInfo(fixedItem.getModelId(), relationType, relations.get(slot - 1)));
        }
        // Stored on the sheet itself, so the serialized data carries the layout and the slot
        // count.
        sheet.putUserObject("spreadtype", spreadType);
        sheet.putUserObject("inv_relation_count", relations.size());
        // Must follow the heads, since formulas are copied from slot 1's cells into the later
        // slots; with fewer than 2 relations it changes nothing.
        handler.floatSheetFormula(spread, orgId, spreadType, relations.size());
        // its values calculated and kept in the extended data, as the sheet page keeps them (saveExtData): no upgrade to ask for
        handler.calculateSpreadManagerFormulas(orgId, spread);
        // The template is queried again with the full select field list for saveExtData, not the
        // narrower row read at the start.
        new InvElimPaperGenerateService(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), orgId)
                .saveExtData(QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()),
                        new QFilter("id", "=", templateId).toArray()), spread);
        // Cleared just before serialization, so the stored JSON carries this user object as null.
        sheet.putUserObject("NEWDATA_2.0", null);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SHEET);
        record.set("model", fixedItem.getModelId());
        record.set("scenario", fixedItem.getScenarioId());
        record.set("year", fixedItem.getFyId());
        record.set("period", fixedItem.getPeriodId());
        record.set("entity", orgId);
        record.set("template", templateId);
        record.set("number", template.getString("number"));
        record.set("name", template.getString("name"));
        // AUTO lets a later run of this job replace the sheet; once its status changes to anything
        // else, generate leaves it alone.
        record.set("from", SheetStatusEnum.AUTO.status());
        // Serialized after the slots are inserted and the formulas calculated, so the saved data
        // includes both.
        record.set("data", JsonSerializerUtil.toJson(spread));
        record.set("spreadjson", template.getString("spreadjson"));
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { record });
        return true;
    }

    /**
     * The shareholdings of the merge organisation's group in the period: for each shareholder (the organisation or one
     * below it) and investee below it, the latest row up to the period's end with a share (with their numbers and names).
     */
    private static List<DynamicObject> relationsBelow(FixedItem fixedItem, Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter("id", "=", orgId).toArray());
        // Wraps the number in separators so it matches only as a whole segment: for number G01 the
        // pattern %!G01!% matches A!G01!B but not A!G010!B.
        String below = "%!" + org.getString("number") + "!%";
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId());
        filter.and(new QFilter("investeecompany.longnumber", "like", below));
        // Investments dated after the last day of the period are left out.
        filter.and(new QFilter("investdate", "<=", java.sql.Date.valueOf(periodEnd(fixedItem))));
        Map<String, DynamicObject> latest = new LinkedHashMap<>(16);
        // Rows come sorted by investdate ascending, so a later row for the same shareholder and
        // investee overwrites the earlier one and the latest wins. The LinkedHashMap keeps the
        // position at which each pair was first seen.
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela", "shareholder,shareholder.number,shareholder.name,investeecompany,"
                + "investeecompany.number,investeecompany.name,sharescale,investdate", filter.toArray(), "investdate")) {
            String holder = row.getString("shareholder.number");
            // The shareholder must be the organisation itself or a member whose long number lies
            // below it; each row that is not the organisation runs its own exists query.
            if (holder.equals(org.getString("number")) || QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] {
                    new QFilter("model", "=", fixedItem.getModelId()), new QFilter("number", "=", holder), new QFilter("longnumber", "like", below) })) {
                latest.put(row.getString("shareholder.number") + "|" + row.getString("investeecompany.number"), row);
            }
        }
        // Runs after the latest row is picked, so a later row with a zero or null share removes an
        // earlier non-zero holding entirely.
        latest.values().removeIf(row -> row.getBigDecimal("sharescale") == null || row.getBigDecimal("sharescale").signum() == 0);
        return new ArrayList<>(latest.values());
    }

    private static InvLimSheetHeadInfo headInfo(long modelId, String relationType, DynamicObject relation) {
        InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(relationType, "1");
        headInfo.setShareholder(relation.getLong("shareholder"), relation.getString("shareholder.number"), relation.getString("shareholder.name"));
        headInfo.setInvestedCompany(relation.getLong("investeecompany"), relation.getString("investeecompany.number"),
                relation.getString("investeecompany.name"));
        // Looked up again for every relation, so this query repeats once per slot.
        DynamicObject type = QueryServiceHelper.queryOne("bcm_invrelatype", "name", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", relationType) });
        InvRelaTypeEnum preset = type == null ? InvRelaTypeEnum.valueof(relationType) : null;
        // The name is taken from the model's own relation type record, else the preset enum's
        // description, else the raw number when neither matches.
        headInfo.setRelationTypeName(type != null ? type.getString("name") : preset == null ? relationType : preset.getDesc());
        return headInfo;
    }

    /** The last day of the period (M_Mnn) of the fiscal year (FYyyyy); of the year's last month for other periods. */
    private static LocalDate periodEnd(FixedItem fixedItem) {
        String year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", fixedItem.getFyId()).toArray()).getString("number");
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number", new QFilter("id", "=", fixedItem.getPeriodId()).toArray())
                .getString("number");
        // The year is the number after its first two characters. An M_M period gives the month
        // after M_M, capped at 12, and any other period uses December. For example, FY2023 with
        // M_M02 gives 2023-02-01.
        LocalDate first = LocalDate.of(Integer.parseInt(year.substring(2)), period.startsWith("M_M") ? Math.min(Integer.parseInt(period.substring(3)), 12) : 12, 1);
        // lengthOfMonth covers leap years: FY2024 with M_M02 ends on 2024-02-29.
        return first.withDayOfMonth(first.lengthOfMonth());
    }
}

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
     * scenario, year and period, with the elimination entries generated from them (those of their
     * templates' entry settings for the service's organisation), and counts both.
     */
    public void deletePaperNormal(Collection<Long> sheetIds) {
        delSheetCount = 0;
        delEntryCount = 0;
        if (sheetIds == null || sheetIds.isEmpty()) {
            return;
        }
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(5);
        filters.add(new kd.bos.orm.query.QFilter("id", "in", sheetIds));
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
        java.util.List<DynamicObject> sheets = kd.bos.servicehelper.QueryServiceHelper.query("bcm_invlimsheetentity", "id,template", qfs);
        delSheetCount = sheets.size();
        java.util.List<Object> templateIds = new java.util.ArrayList<>(sheets.size());
        sheets.forEach(sheet -> templateIds.add(sheet.getLong("template")));
        java.util.List<Object> settingIds = new java.util.ArrayList<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_invsheetttplentrys", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("sheettemplate", "in", templateIds)})
                .forEach(setting -> settingIds.add(setting.getLong("id")));
        delEntryCount = InvElimSpreadGenerateService.deleteGenerated(modelId, scenarioId, yearId, periodId, orgId, settingIds);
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

    /**
     * The business rules assigned to the templates (bcm_brallocateentity, as the rule allocation page keeps them for
     * paper templates) that run the given way, in their execution order: on opening (execwhenopen) or by hand
     * (assigned to run neither on opening nor on saving).
     */
    public List<DynamicObject> getTemplateAssignRule(List<Long> templateIds, String execType) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("papertemplate", "in", templateIds);
        filter.and(new kd.bos.orm.query.QFilter("model", "=", modelId));
        if (kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode().equals(execType)) {
            filter.and(new kd.bos.orm.query.QFilter("execwhenopen", "=", true));
        } else {
            filter.and(new kd.bos.orm.query.QFilter("execwhenopen", "=", false)).and(new kd.bos.orm.query.QFilter("execwhensave", "=", false));
        }
        return new java.util.ArrayList<>(kd.bos.servicehelper.QueryServiceHelper.query("bcm_brallocateentity",
                "id,papertemplate,bizrule,bizrule.number,execseq", new kd.bos.orm.query.QFilter[]{filter}, "execseq"));
    }

    /**
     * Runs the assigned rules (BizRuleExecStarter) on the service's organisation, scenario, year and period in the
     * template's process; the execution records (bcm_brexecuteinfoentity) of the rules that ran.
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        kd.fi.bcm.computing.bizrule.BizRuleExecParam param = new kd.fi.bcm.computing.bizrule.BizRuleExecParam(modelNumber);
        addMember(param, kd.fi.bcm.common.enums.DimTypesEnum.ENTITY, "bcm_entitymembertree", orgId);
        addMember(param, kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO, "bcm_scenemembertree", scenarioId);
        addMember(param, kd.fi.bcm.common.enums.DimTypesEnum.YEAR, "bcm_fymembertree", yearId);
        addMember(param, kd.fi.bcm.common.enums.DimTypesEnum.PERIOD, "bcm_periodmembertree", periodId);
        param.addCommonParamPair(kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber(),
                kd.fi.bcm.common.cache.MemberReader.findProcessMemberByNum(modelNumber, processNumber).getId(), processNumber);
        param.setPaperTemplateNumber(template.getString("number"));
        param.setExecuteType(kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum.EQUITY_ONLY);
        java.util.ArrayList<Long> ruleIds = new java.util.ArrayList<>(templateRule.size());
        for (DynamicObject assigned : templateRule) {
            ruleIds.add(assigned.getLong("bizrule"));
        }
        java.util.Date start = new java.util.Date(System.currentTimeMillis() - 1L);
        kd.fi.bcm.business.computing.BizRuleExecStarter.execBizRule(ruleIds, param, false, false);
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_brexecuteinfoentity", "id,bizrule,execstatus,errorinfo",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("bizrule", "in", ruleIds),
                        new kd.bos.orm.query.QFilter("starttime", ">=", start)}).toArray();
    }

    private void addMember(kd.fi.bcm.computing.bizrule.BizRuleExecParam param, kd.fi.bcm.common.enums.DimTypesEnum dimension,
            String memberEntity, Long memberId) {
        kd.fi.bcm.common.cache.IDNumberTreeNode member = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, memberEntity, memberId);
        param.addCommonParamPair(dimension.getNumber(), memberId, member == null ? null : member.getNumber());
    }

    /** Keeps the sheet's values in the template's extended data (as saveExtData with deleteInfo), removing nothing. */
    public void saveExtData(DynamicObject template, SpreadManager spreadModel) {
        saveExtData(template, spreadModel, null);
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

    /**
     * Keeps the values of the sheet in the extended data of the template's extended model, one row a value: its
     * account (extended member) and relation (unit org, shareholder, investee, relation type and category) for the
     * service's organisation, scenario, year and period. A value cell gets the id of its row ("eid"), as the sheet
     * reads it back (InvElimSpreadGenerateService.getTemp2CalValueTable). With the delete info's clearing on, the rows
     * of the relations, accounts and cells the user removed go.
     */
    public void saveExtData(DynamicObject template, SpreadManager spreadModel, InvSheetDeleteInfo deleteInfo) {
        String dataModel = template == null ? null : template.getString("extdimid.number");
        if (dataModel == null || !idCheck(template.getLong("id")) || spreadModel == null || spreadModel.getBook() == null) {
            return;
        }
        java.util.Map<String, DynamicObject> stored = new java.util.HashMap<>(64);
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(SHEET_DATA, "*", sheetDataFilter(dataModel))) {
            stored.put(row.getString("account") + "#" + relationKeyOf(row), row);
        }
        if (deleteInfo != null && !Boolean.FALSE.equals(deleteInfo.getClearExtData())) {
            java.util.List<Object> removed = new java.util.ArrayList<>(16);
            java.util.Set<String> relations = toText(deleteInfo.getDeleteRelas());
            java.util.Set<String> accounts = toText(deleteInfo.getDeleteExts());
            java.util.Set<String> cells = new java.util.HashSet<>(16);
            for (Object cell : deleteInfo.getDeleteCells() == null ? java.util.Collections.emptyList() : deleteInfo.getDeleteCells()) {
                Object account = cell instanceof kd.fi.bcm.common.Pair ? ((kd.fi.bcm.common.Pair<?, ?>) cell).p1 : ((java.util.Map<?, ?>) cell).get("p1");
                Object relation = cell instanceof kd.fi.bcm.common.Pair ? ((kd.fi.bcm.common.Pair<?, ?>) cell).p2 : ((java.util.Map<?, ?>) cell).get("p2");
                cells.add(account + "#" + relation);
            }
            java.util.Iterator<java.util.Map.Entry<String, DynamicObject>> it = stored.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, DynamicObject> e = it.next();
                DynamicObject row = e.getValue();
                if (relations.contains(relationKeyOf(row)) || accounts.contains(row.getString("account")) || cells.contains(e.getKey())) {
                    removed.add(row.getPkValue());
                    it.remove();
                }
            }
            if (!removed.isEmpty()) {
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete(SHEET_DATA, new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("id", "in", removed)});
            }
        }
        Sheet sheet = spreadModel.getBook().getSheet(0);
        long templateId = template.getLong("id");
        String defaultRelation = kd.fi.bcm.business.papertemplate.PaperTemplateService.getDefaultRelationTypeNumber(templateId);
        java.util.List<DynamicObject> toSave = new java.util.ArrayList<>(64);
        new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId)).iterationValueCellAxis(
                (rltCell, unitOrgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                    Object shareholder = shareholderCell.getUserObject("number");
                    Object investOrg = investedCell.getUserObject("number");
                    Object accountId = accCell.getUserObject("id");
                    if (shareholder == null || investOrg == null || accountId == null) {
                        return;
                    }
                    Object relationType = getRelationType(defaultRelation, rltCell, shareholder, investOrg);
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    String unitOrg = (String) unitOrgCell.getUserObject("number");
                    String key = accountId + "#" + InvElimSpreadGenerateService.packRelaKeyEid(unitOrg, (String) shareholder,
                            (String) investOrg, (String) relationType, categorized);
                    DynamicObject row = stored.get(key);
                    if (row == null) {
                        if (valueCell.getValue() == null) {
                            return;
                        }
                        row = newSheetDataRow(dataModel);
                        row.set("account", String.valueOf(accountId));
                        row.set("unitorg", unitOrg);
                        row.set("shareholder", shareholder);
                        row.set("investee", investOrg);
                        row.set("relationtype", relationType);
                        row.set("categorized", categorized);
                        stored.put(key, row);
                    }
                    row.set("value", valueCell.getValue());
                    valueCell.setUserObject("eid", row.getLong("id"));
                    toSave.add(row);
                });
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /** Where the values of elimination sheets are kept (chosen: no caller names the store of the equity extended data). */
    static final String SHEET_DATA = "bcm_invsheetextdata";

    /** The filter of the sheet values of the extended model for the organisation, scenario, year and period. */
    static kd.bos.orm.query.QFilter[] sheetDataFilter(long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String dataModel) {
        return new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                new kd.bos.orm.query.QFilter("extmodel", "=", dataModel), new kd.bos.orm.query.QFilter("scenario", "=", scenarioId),
                new kd.bos.orm.query.QFilter("year", "=", yearId), new kd.bos.orm.query.QFilter("period", "=", periodId),
                new kd.bos.orm.query.QFilter("entity", "=", orgId)};
    }

    private kd.bos.orm.query.QFilter[] sheetDataFilter(String dataModel) {
        return sheetDataFilter(modelId, scenarioId, yearId, periodId, orgId, dataModel);
    }

    /** The relation of a stored sheet value, as packRelaKeyEid gives it. */
    static String relationKeyOf(DynamicObject row) {
        return InvElimSpreadGenerateService.packRelaKeyEid(row.getString("unitorg"), row.getString("shareholder"), row.getString("investee"),
                row.getString("relationtype"), row.getString("categorized"));
    }

    private DynamicObject newSheetDataRow(String dataModel) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(SHEET_DATA);
        row.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        row.set("model", modelId);
        row.set("extmodel", dataModel);
        row.set("scenario", scenarioId);
        row.set("year", yearId);
        row.set("period", periodId);
        row.set("entity", orgId);
        return row;
    }

    private static java.util.Set<String> toText(java.util.List<Object> values) {
        java.util.Set<String> texts = new java.util.HashSet<>(16);
        if (values != null) {
            values.forEach(v -> texts.add(String.valueOf(v)));
        }
        return texts;
    }

}

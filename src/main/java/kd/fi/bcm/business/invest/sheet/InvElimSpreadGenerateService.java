package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;

import java.util.Set;
import kd.fi.bcm.common.Tuple;

public class InvElimSpreadGenerateService {

    private final long modelId;
    private final Long sceneId;
    private final Long yearId;
    private final Long periodId;
    private final Long orgId;
    private final List<DynamicObject> sheetList;

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        this(modelId, sceneId, yearId, periodId, orgId, new java.util.ArrayList<>(0));
    }

    /** The key of one relation row of the sheet: unit org, shareholder, investee, relation type and category joined by "|". */
    public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("|", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    /**
     * Makes the elimination entries of the sheets: for each sheet, its investment formulas calculated, for each entry
     * setting of its template (bcm_invsheetttplentrys) and each relation slot of the setting's relation type, an
     * elimination entry (bcm_rptadjust, temporarily saved, source SHEETINV) whose data rows (bcm_rptadjustdata) take
     * the setting rows' accounts and members and, as debit (ruleexpr) or credit (ruleexprdept), the slot's value of the
     * sheet account the row names, the balance row ("bn") what balances the others; the entries this generation made
     * before for the same settings, organisation and period are replaced. (count of entries, ids of the templates whose
     * sheets made entries, the sheets' errors one a line).
     */
    public Tuple<Integer, Set<Long>, String> generate() {
        int count = 0;
        Set<Long> templateIds = new java.util.HashSet<>(8);
        StringBuilder errors = new StringBuilder();
        for (DynamicObject sheet : sheetList) {
            long templateId = sheet.getLong("template.id");
            DynamicObject template = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate",
                    "id,number,name,spreadtype,process,extdimid,extdimid.number", new kd.bos.orm.query.QFilter("id", "=", templateId).toArray());
            try {
                int made = generate(sheet, template);
                count += made;
                if (made > 0) {
                    templateIds.add(templateId);
                }
            } catch (kd.bos.exception.KDBizException e) {
                errors.append(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("底稿【%1$s】生成分录失败：%2$s",
                        "InvElimSpreadGenerateService_1", "fi-bcm-business", new Object[0]), template == null ? sheet.getString("number")
                        : template.getString("number"), e.getMessage())).append("\n");
            }
        }
        return new Tuple<>(count, templateIds, errors.toString().trim());
    }

    private int generate(DynamicObject sheetRecord, DynamicObject template) {
        String data = sheetRecord.getString("data");
        if (template == null || data == null || data.trim().isEmpty()) {
            return 0;
        }
        kd.fi.bcm.spread.domain.view.SpreadManager spread = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data);
        kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext context = new kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext(
                modelId, sceneId, yearId, periodId);
        context.setMergeOrgId(orgId);
        new kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler(context).calculateSpreadManagerFormulas(orgId, spread);
        // the values get their rows in the extended data (their "eid"), to which the entry rows are linked
        new InvElimPaperGenerateService(modelId, sceneId, yearId, periodId, orgId).saveExtData(template, spread);
        kd.fi.bcm.spread.domain.view.Sheet sheet = spread.getBook().getSheet(0);
        long templateId = template.getLong("id");
        String defaultRelation = kd.fi.bcm.business.papertemplate.PaperTemplateService.getDefaultRelationTypeNumber(templateId);
        DynamicObject[] settings = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invsheetttplentrys", "*",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("sheettemplate", "=", templateId)});
        java.util.List<Object> settingIds = new java.util.ArrayList<>(settings.length);
        for (DynamicObject setting : settings) {
            settingIds.add(setting.getLong("id"));
        }
        deleteGenerated(modelId, sceneId, yearId, periodId, orgId, settingIds);
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        java.util.List<DynamicObject> entries = new java.util.ArrayList<>(8);
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(32);
        for (DynamicObject setting : settings) {
            String relationType = memberNumber(setting.get("relationtype"), "bcm_invrelatype");
            String processNumber = memberNumber(setting.get("process"), "bcm_processmembertree");
            if (processNumber == null) {
                processNumber = template.getString("process");
            }
            java.util.Map<String, java.util.List<Cell[]>> slots = new java.util.LinkedHashMap<>(8);
            new InvPaperSheetIteratorService(sheet, InvElimPaperGenerateService.getSpreadType(sheet, templateId)).iterationValueCellAxis(
                    (rltCell, unitOrgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                        Object slotType = InvElimPaperGenerateService.getRelationType(defaultRelation, rltCell,
                                shareholderCell.getUserObject("number"), investedCell.getUserObject("number"));
                        if (slotType != null && (relationType == null || relationType.equals(slotType))) {
                            slots.computeIfAbsent(shareholderCell.getUserObject("number") + "|" + investedCell.getUserObject("number"),
                                    key -> new java.util.ArrayList<>(16)).add(new Cell[]{shareholderCell, investedCell, accCell, valueCell});
                        }
                    });
            for (java.util.List<Cell[]> slot : slots.values()) {
                DynamicObject entry = newEntry(setting, processNumber, slot.get(0));
                java.util.List<DynamicObject> entryRows = entryRows(modelNumber, setting, entry, processNumber, slot);
                if (!entryRows.isEmpty()) {
                    entries.add(entry);
                    rows.addAll(entryRows);
                }
            }
        }
        if (entries.isEmpty()) {
            return 0;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection dataRows = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.get(0).getDynamicObjectType(), null);
        dataRows.addAll(rows);
        kd.fi.bcm.business.check.helper.CheckRecordHelper.resetAdjustBalance(modelId, new java.util.ArrayList<>(entries), dataRows);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        saveLinks(rows);
        return entries.size();
    }

    /**
     * The elimination entry of a setting for one relation (its first value's shareholder and investee): in the service's
     * model, scenario, year and period for the sheet's organisation, named as the setting, numbered by the entry's
     * numbering rule; it keeps the setting it was made from (checkrecord, as the sheet's link to its entries reads it).
     */
    private DynamicObject newEntry(DynamicObject setting, String processNumber, Cell[] value) {
        DynamicObject entry = kd.fi.bcm.business.adjust.util.AdjustOperationHelper.newTempSavedAdjustment(modelId, sceneId, yearId, periodId,
                orgId, processNumber, kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum.SHEETINV);
        entry.set("name", setting.getString("name"));
        entry.set("description", value[0].getUserObject("number") + "->" + value[1].getUserObject("number"));
        entry.set("adjustcatalog", setting.get("adjustcatalog"));
        entry.set("journaltype", setting.get("journaltype"));
        entry.set("checkrecord", setting.getLong("id"));
        kd.fi.bcm.business.adjust.util.AdjustOperationHelper.stampNewAdjustment(entry);
        return entry;
    }

    /**
     * The data rows of the entry, one a setting row with an amount, in one group: the row's account and members, the
     * own-party and counterparty variables (MCInvUnit, MCSubUnit) as the members numbered as the relation's shareholder
     * and investee; the row's organisation is the one it names, else the investee for an own party MCSubUnit and the
     * shareholder otherwise (chosen: no caller names the organisation of a generated row). Each row keeps the extended
     * data row (eid) of the value it took.
     */
    private java.util.List<DynamicObject> entryRows(String modelNumber, DynamicObject setting, DynamicObject entry, String processNumber,
            java.util.List<Cell[]> slot) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(8);
        DynamicObject balanceRow = null;
        java.math.BigDecimal balance = java.math.BigDecimal.ZERO;
        Object shareholder = slot.get(0)[0].getUserObject("number");
        Object investee = slot.get(0)[1].getUserObject("number");
        for (DynamicObject settingRow : setting.getDynamicObjectCollection("invelimtplentry")) {
            String debitExpr = settingRow.get("ruleexpr") == null ? null : String.valueOf(settingRow.get("ruleexpr"));
            String creditExpr = settingRow.get("ruleexprdept") == null ? null : String.valueOf(settingRow.get("ruleexprdept"));
            boolean isBalance = "bn".equalsIgnoreCase(debitExpr) || "bn".equalsIgnoreCase(creditExpr);
            boolean debitSide = debitExpr != null && !debitExpr.trim().isEmpty();
            Cell[] value = isBalance ? null : valueOf(slot, debitSide ? debitExpr : creditExpr);
            java.math.BigDecimal amount = value == null ? java.math.BigDecimal.ZERO : amountOf(value[3].getValue());
            if (!isBalance && amount.signum() == 0) {
                continue;
            }
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            row.set("model", modelId);
            row.set("adjust", entry.getLong("id"));
            row.set("scenario", sceneId);
            row.set("year", yearId);
            row.set("period", periodId);
            row.set("merge", orgId);
            row.set("process", memberId(modelNumber, "Process", processNumber));
            String myCompany = memberNumber(settingRow.get("mycompany"), "bcm_mycompanymembertree");
            long entity = idOf(settingRow.get("entity"));
            Object unit = kd.fi.bcm.common.enums.dimension.SystemVarsEnum.MC_SUB_UNIT.getNumber().equals(myCompany) ? investee : shareholder;
            row.set("entity", entity != 0L ? entity : kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(modelNumber, String.valueOf(unit)).getId());
            row.set("mycompany", varMember(modelNumber, "MyCompany", settingRow.get("mycompany"), myCompany, shareholder, investee));
            row.set("internalcompany", varMember(modelNumber, "InternalCompany", settingRow.get("internalcompany"),
                    memberNumber(settingRow.get("internalcompany"), "bcm_icmembertree"), shareholder, investee));
            long accountId = idOf(settingRow.get("account"));
            row.set("account", accountId);
            row.set("changetype", idOf(settingRow.get("changetype")));
            row.set("audittrail", idOf(settingRow.get("audittrail")));
            row.set("datasort", idOf(settingRow.get("datasource")));
            row.set("multigaap", idOf(settingRow.get("multigaap")));
            for (int i = 1; i <= 6; i++) {
                if (settingRow.containsProperty("userdefine" + i) && settingRow.get("userdefine" + i) != null) {
                    row.set("dim" + i, idOf(settingRow.get("userdefine" + i)));
                }
            }
            row.set("description", settingRow.getString("description"));
            row.set("groupnum", "G1");
            row.set("entrysource", kd.fi.bcm.common.enums.EntrySourceEnum.MANUAL.getValue());
            row.set("ischanged", "0");
            row.set("isdefaultcurrency", 1);
            if (value != null && value[3].getUserObject("eid") != null) {
                row.set("linkid", value[3].getUserObject("eid"));
            }
            if (isBalance) {
                balanceRow = row;
            } else {
                kd.fi.bcm.business.adjust.util.AdjustOperationHelper.setRowAmount(row, accountId, debitSide ? amount : java.math.BigDecimal.ZERO, debitSide ? java.math.BigDecimal.ZERO : amount);
                balance = balance.add(debitSide ? amount : amount.negate());
            }
            rows.add(row);
        }
        return kd.fi.bcm.business.adjust.util.AdjustOperationHelper.closeDataRows(modelNumber, processNumber, rows, balanceRow, balance);
    }

    /** The value of the relation on the sheet account (extended member id) the expression names. */
    private static Cell[] valueOf(java.util.List<Cell[]> slot, String extMemberId) {
        for (Cell[] value : slot) {
            if (String.valueOf((Object) value[2].getUserObject("id")).equals(extMemberId.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * The member a setting row's own-party or counterparty field names: for the variable MCInvUnit the dimension's member
     * numbered as the shareholder, for MCSubUnit as the investee (0 when the dimension has none), else the member itself.
     */
    private static long varMember(String modelNumber, String dimension, Object member, String memberNumber, Object shareholder, Object investee) {
        if (kd.fi.bcm.common.enums.dimension.SystemVarsEnum.MC_INV_UNIT.getNumber().equals(memberNumber)) {
            return memberId(modelNumber, dimension, String.valueOf(shareholder));
        }
        if (kd.fi.bcm.common.enums.dimension.SystemVarsEnum.MC_SUB_UNIT.getNumber().equals(memberNumber)) {
            return memberId(modelNumber, dimension, String.valueOf(investee));
        }
        return idOf(member);
    }

    private static long memberId(String modelNumber, String dimension, String number) {
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimension, number);
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /** The number of the member (or base data) a field holds (a reference or an id of the entity); null when none. */
    private static String memberNumber(Object member, String memberEntity) {
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getString("number");
        }
        long id = idOf(member);
        DynamicObject stored = id == 0L ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne(memberEntity, "number",
                new kd.bos.orm.query.QFilter("id", "=", id).toArray());
        return stored == null ? null : stored.getString("number");
    }

    /**
     * Deletes the entries (with their data rows and links) that the generation made of the entry settings (their ids) for
     * the organisation in the scenario, year and period; their count.
     */
    static int deleteGenerated(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId, java.util.Collection<Object> settingIds) {
        java.util.List<Object> earlier = new java.util.ArrayList<>(8);
        for (DynamicObject entry : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("scenario", "=", sceneId),
                new kd.bos.orm.query.QFilter("year", "=", yearId), new kd.bos.orm.query.QFilter("period", "=", periodId),
                new kd.bos.orm.query.QFilter("entity", "=", orgId), new kd.bos.orm.query.QFilter("checkrecord", "in", settingIds),
                new kd.bos.orm.query.QFilter("sourcetype", "=", String.valueOf(kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum.SHEETINV.getValue()))})) {
            earlier.add(entry.getLong("id"));
        }
        if (!earlier.isEmpty()) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_linkadjust_mapping", new kd.bos.orm.query.QFilter("elim", "in", earlier).toArray());
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjustdata", new kd.bos.orm.query.QFilter("adjust", "in", earlier).toArray());
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjust", new kd.bos.orm.query.QFilter("id", "in", earlier).toArray());
        }
        return earlier.size();
    }

    /** The link (bcm_linkadjust_mapping, business type 1) of each data row to the sheet value it took (linkid: its eid), as the sheet's link to its entries reads it. */
    private static void saveLinks(java.util.List<DynamicObject> rows) {
        java.util.List<DynamicObject> links = new java.util.ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (!row.containsProperty("linkid") || row.get("linkid") == null) {
                continue;
            }
            DynamicObject link = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            link.set("model", row.get("model"));
            link.set("scenario", row.get("scenario"));
            link.set("year", row.get("year"));
            link.set("period", row.get("period"));
            link.set("biztype", "1");
            link.set("elim", row.get("adjust"));
            link.set("elimentry", row.getLong("id"));
            link.set("linkid", row.get("linkid"));
            links.add(link);
        }
        if (!links.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }

    /** The amount a value cell holds; zero when it holds none or no number. */
    private static java.math.BigDecimal amountOf(Object value) {
        if (value instanceof java.math.BigDecimal) {
            return (java.math.BigDecimal) value;
        }
        try {
            return value == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString().trim());
        } catch (NumberFormatException notANumber) {
            return java.math.BigDecimal.ZERO;
        }
    }

    private static long idOf(Object value) {
        return kd.fi.bcm.business.adjust.util.AdjustOperationHelper.memberIdOf(value);
    }

    /** As packRelaKey, for a relation row addressed by its elimination (entry) ids; joined by "_". */
    public static String packRelaKeyEid(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("_", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    /**
     * Account id -> relation key (packRelaKey / packRelaKeyEid) -> stored value / entry id of the sheet's
     * extended data model for the org, scenario, year and period (as InvElimPaperGenerateService.saveExtData keeps them).
     */
    public com.google.common.collect.Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
        com.google.common.collect.Table<String, String, Object> table = com.google.common.collect.HashBasedTable.create();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(InvElimPaperGenerateService.SHEET_DATA,
                "id,account,unitorg,shareholder,investee,relationtype,categorized,value",
                InvElimPaperGenerateService.sheetDataFilter(modelId, sceneId, yearId, periodId, orgId, dataModel))) {
            String account = row.getString("account");
            if (row.get("value") != null) {
                table.put(account, packRelaKey(row.getString("unitorg"), row.getString("shareholder"), row.getString("investee"),
                        row.getString("relationtype"), row.getString("categorized")), row.get("value"));
            }
            table.put(account, InvElimPaperGenerateService.relationKeyOf(row), row.getLong("id"));
        }
        return table;
    }

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId, List<DynamicObject> sheetList) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.sheetList = sheetList == null ? new java.util.ArrayList<>(0) : sheetList;
    }

    /**
     * The category of the relation the cell stands for: its "categorized" user object (relation or
     * change type, InvRelationTypeConstant.CatalogEnum), a plain relation when it carries none.
     */
    public static String getCategorized(Cell rltCell) {
        Object categorized = rltCell == null ? null : rltCell.getUserObject("categorized");
        return categorized == null || categorized.toString().isEmpty() ? "1" : categorized.toString();
    }

}

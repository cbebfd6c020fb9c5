package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaCalculator;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The batch creation of automatic entries (the entry list's btn_createauto) for the organisations in scope: the selected
 * organisation alone (scope 1) or it and its organisations below, as the list counts them. For each organisation, in the
 * context's scenario, year and period: the chosen common adjustment paper templates (bcm_papertemplate) make an
 * adjustment each (an elimination template only at an organisation with organisations below it), their debit and credit
 * formulas calculated; the organisation's investment sheets make their elimination entries (InvElimSpreadGenerateService).
 * The chosen invested-company templates (bcm_invelimtemplate) assigned to an organisation with organisations below it make an
 * elimination each for each shareholding between them, their investment formulas calculated for the relation.
 * Each organisation done counts as a success of the progress record, one that fails as a failure with its reason.
 */
public class AdjustBatchOrgTreeNodeThreadExcute {
    private final AdjustOperationContext actx;
    private final Long selectedNodeId;
    private final AdjustBatchCreateParam adjustBatchCreateParam;
    private final AdjRecordLog log;
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext actx, Long selectedNodeId, AdjustBatchCreateParam adjustBatchCreateParam, AdjRecordLog log) {
        this.actx = actx;
        this.selectedNodeId = selectedNodeId;
        this.adjustBatchCreateParam = adjustBatchCreateParam;
        this.log = log;
    }

    public void excute() {
        List<DynamicObject> templates = Boolean.TRUE.equals(adjustBatchCreateParam.isCommonPaperSelected()) ? commonPapers()
                : new ArrayList<>(0);
        for (Long orgId : orgsInScope()) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(actx.getModelNum(), orgId);
            try {
                for (DynamicObject template : templates) {
                    createFromTemplate(template, org);
                }
                if (Boolean.TRUE.equals(adjustBatchCreateParam.isInvSheetPaperSelected()) && !org.isLeaf()) {
                    createFromSheets(orgId);
                }
                if (Boolean.TRUE.equals(adjustBatchCreateParam.isInvestTempSelected()) && Boolean.TRUE.equals(adjustBatchCreateParam.isCreateElim())
                        && !org.isLeaf()) {
                    createFromInvestTemplates(org);
                }
                log.addSuccess(1);
            } catch (RuntimeException e) {
                log.addFailed(1, org.getNumber() + ": " + e.getMessage());
            }
        }
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    /** The selected organisation, with (any scope but 1) the organisations below it in the list's tree, to the depth the list counts. */
    private List<Long> orgsInScope() {
        List<Long> orgIds = new ArrayList<>(8);
        if (orgTreeNode == null || adjustBatchCreateParam.getScope() == 1) {
            orgIds.add(selectedNodeId);
            return orgIds;
        }
        orgTreeNode.iterate(10, (ITreeNode<Object> node) -> orgIds.add(Long.valueOf(node.getId())));
        return orgIds;
    }

    /** The chosen enabled common adjustment templates of the model; all of them when none is chosen. */
    private List<DynamicObject> commonPapers() {
        QFilter filter = new QFilter("model", "=", actx.getModelId()).and(new QFilter("status", "=", "1"))
                .and(new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()));
        Set<Long> chosen = adjustBatchCreateParam.getCommonPaperIds();
        if (chosen != null && !chosen.isEmpty()) {
            filter.and(new QFilter("id", "in", chosen));
        }
        List<DynamicObject> templates = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id", filter.toArray(), "executeorder")) {
            templates.add(BusinessDataServiceHelper.loadSingle(row.get("id"), "bcm_papertemplate"));
        }
        return templates;
    }

    /** The elimination entries of the organisation's investment sheets in the scenario, year and period. */
    private void createFromSheets(Long orgId) {
        List<DynamicObject> sheets = new ArrayList<>(QueryServiceHelper.query("bcm_invlimsheetentity", "id,template,template.id,data",
                new QFilter[]{new QFilter("model", "=", actx.getModelId()), new QFilter("scenario", "=", actx.getScenarioId()),
                        new QFilter("year", "=", actx.getFyId()), new QFilter("period", "=", actx.getPeriodId()), new QFilter("entity", "=", orgId)}));
        if (sheets.isEmpty()) {
            return;
        }
        Tuple<Integer, Set<Long>, String> result = new InvElimSpreadGenerateService(actx.getModelId(), actx.getScenarioId(), actx.getFyId(),
                actx.getPeriodId(), orgId, sheets).generate();
        if (!result.p3.isEmpty()) {
            throw new kd.bos.exception.KDBizException(result.p3);
        }
    }

    /**
     * The adjustment a common template makes for the organisation (none when its business type is not chosen, an
     * elimination at an organisation without organisations below it, or when no row gets an amount): the template's rows
     * with their members, its common dimensions' members, and as debit or credit the cell's amount or its formula
     * calculated; a BN() row takes what balances its group. The adjustment this creation made before of the template for
     * the organisation in the period is replaced.
     */
    private void createFromTemplate(DynamicObject template, IDNumberTreeNode org) {
        BusinessTypeEnum businessType = BusinessTypeEnum.searchByName(template.getString("bussnesstype"));
        String processNumber = businessType == null ? "ADJ" : businessType.getProcessNumber();
        boolean elimination = businessType != null && businessType.name().startsWith("OFFSET");
        if (elimination ? !Boolean.TRUE.equals(adjustBatchCreateParam.isCreateElim()) || org.isLeaf()
                : !Boolean.TRUE.equals(adjustBatchCreateParam.isCreateAdjust())) {
            return;
        }
        String data = template.getString("data");
        if (data == null || data.trim().isEmpty()) {
            return;
        }
        Sheet sheet = ((SpreadManager) ObjectSerialUtil.deSerializedBytes(data)).getBook().getSheet(0);
        Map<String, Integer> columns = new HashMap<>(16);
        Map<Integer, String> dimensionColumns = new LinkedHashMap<>(8);
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            String sign = head == null ? null : head.getUserObject("entitysign");
            if (sign != null && head.getDimensions() != null && !head.getDimensions().isEmpty()) {
                dimensionColumns.put(col, fieldOf(head.getDimensions().get(0).getNumber()));
            } else if (sign != null) {
                columns.put(sign, col);
            }
        }
        Map<String, Long> commonMembers = new HashMap<>(8);
        for (DynamicObject common : template.getDynamicObjectCollection("commembentry")) {
            Dimension dimension = actx.getSctx().getDimensionById(idOf(common.get("comdimension")));
            long member = idOf(common.get("commembid"));
            if (dimension != null && member > 0L) {
                commonMembers.put(fieldOf(dimension.getNumber()), member);
            }
        }
        DynamicObject entry = newEntry(template, org, processNumber);
        List<DynamicObject> rows = new ArrayList<>(16);
        Map<String, DynamicObject> balanceRows = new LinkedHashMap<>(4);
        Map<String, BigDecimal> balances = new HashMap<>(4);
        for (int rowIndex = 1; rowIndex < sheet.getMaxRowCount(); rowIndex++) {
            Cell debitCell = cellOf(sheet, rowIndex, columns.get("debit"));
            Cell creditCell = cellOf(sheet, rowIndex, columns.get("credit"));
            boolean debitSide = debitCell != null && (debitCell.hasFormula() || debitCell.getValue() != null && !debitCell.getValue().toString().trim().isEmpty());
            Cell amountCell = debitSide ? debitCell : creditCell;
            if (amountCell == null || !amountCell.hasFormula() && (amountCell.getValue() == null || amountCell.getValue().toString().trim().isEmpty())) {
                continue;
            }
            Object groupValue = cellOf(sheet, rowIndex, columns.get("groupnum")) == null ? null : cellOf(sheet, rowIndex, columns.get("groupnum")).getValue();
            String group = groupValue == null || groupValue.toString().trim().isEmpty() ? "1" : groupValue.toString().trim();
            boolean balanceRow = amountCell.hasFormula() && amountCell.getFormula().toUpperCase(java.util.Locale.ENGLISH).contains("BN(");
            BigDecimal amount = balanceRow ? BigDecimal.ZERO : amountOf(amountCell, org);
            if (!balanceRow && amount.signum() == 0) {
                continue;
            }
            DynamicObject row = newRow(entry, org, processNumber, group);
            row.set("description", valueOf(cellOf(sheet, rowIndex, columns.get("description"))));
            commonMembers.forEach(row::set);
            for (Map.Entry<Integer, String> dimensionColumn : dimensionColumns.entrySet()) {
                Object member = sheet.getCell(rowIndex, dimensionColumn.getKey()).getUserObject("membid");
                if (member != null && idOf(member) != 0L) {
                    row.set(dimensionColumn.getValue(), idOf(member));
                }
            }
            if (idOf(row.get("entity")) == 0L) {
                row.set("entity", org.getId());
            }
            if (balanceRow) {
                balanceRows.put(group, row);
            } else {
                setAmount(row, debitSide ? amount : BigDecimal.ZERO, debitSide ? BigDecimal.ZERO : amount);
                balances.merge(group, debitSide ? amount : amount.negate(), BigDecimal::add);
            }
            rows.add(row);
        }
        deleteCreated(template.getLong("id"), org.getId());
        saveEntry(entry, rows, balanceRows, balances, processNumber);
    }

    /**
     * Saves the adjustment with its rows, numbered in their order, each BN() row taking what balances its group (left out
     * where the group balances); nothing when no row is left.
     */
    private void saveEntry(DynamicObject entry, List<DynamicObject> rows, Map<String, DynamicObject> balanceRows, Map<String, BigDecimal> balances,
            String processNumber) {
        balanceRows.forEach((group, row) -> {
            BigDecimal balance = balances.getOrDefault(group, BigDecimal.ZERO);
            if (balance.signum() == 0) {
                rows.remove(row);
            } else {
                setAmount(row, balance.signum() < 0 ? balance.negate() : BigDecimal.ZERO, balance.signum() > 0 ? balance : BigDecimal.ZERO);
            }
        });
        if (rows.isEmpty()) {
            return;
        }
        String modelNumber = actx.getModelNum();
        AdjustOperationHelper.numberDataRows(modelNumber, processNumber, rows);
        DynamicObjectCollection dataRows = new DynamicObjectCollection(rows.get(0).getDynamicObjectType(), null);
        dataRows.addAll(rows);
        CheckRecordHelper.resetAdjustBalance(actx.getModelId(), new ArrayList<>(Collections.singletonList(entry)), dataRows);
        SaveServiceHelper.save(new DynamicObject[]{entry});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The eliminations of the audited invested-company templates assigned to the merge organisation (bcm_invelimtplassign),
     * those chosen (all when none is chosen): for each template and each shareholding (of the template's relation type, when it names one) between the organisation and
     * those below it, an adjustment whose rows are the template's entry rows with their members (MCInvUnit/MCSubUnit as the
     * shareholder's/investee's) and as debit (ruleexpr) or credit (ruleexprdept) the row's formula (ruleexprsource) calculated
     * for the relation (InvestFormulaCalculator); a BN row takes what balances the others. The ones this creation made before are replaced.
     */
    private void createFromInvestTemplates(IDNumberTreeNode org) {
        // an organisation's assignments are kept under its base member (copyfrom), as the distribution page saves them
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_entitymembertree", "copyfrom.id", new QFilter("id", "=", org.getId()).toArray());
        long baseId = stored == null || stored.getLong("copyfrom.id") == 0L ? org.getId() : stored.getLong("copyfrom.id");
        List<Long> assigned = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_invelimtplassign", "template", new QFilter[]{new QFilter("model", "=", actx.getModelId()),
                new QFilter("entity", "=", baseId)})) {
            assigned.add(row.getLong("template"));
        }
        if (assigned.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", actx.getModelId()).and(new QFilter("billstatus", "=", "C")).and(new QFilter("id", "in", assigned));
        Set<Long> chosen = adjustBatchCreateParam.getInvestedTemplateIds();
        if (chosen != null && !chosen.isEmpty()) {
            filter.and(new QFilter("id", "in", chosen));
        }
        List<String[]> relations = relationsBelow(org, baseId);
        InvestFormulaContext context = new InvestFormulaContext(actx.getModelId(), actx.getScenarioId(), actx.getFyId(), actx.getPeriodId());
        context.setMergeOrgId(org.getId());
        for (DynamicObject row : QueryServiceHelper.query("bcm_invelimtemplate", "id", filter.toArray(), "number")) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(row.get("id"), "bcm_invelimtemplate");
            String processNumber = numberOf(template.get("process"), "bcm_processmembertree");
            deleteCreated(template.getLong("id"), org.getId());
            // a template of a relation type (invrelatypebase) eliminates the relations of that type only
            String relationType = numberOf(template.get("invrelatypebase"), "bcm_invrelatype");
            for (String[] relation : relations) {
                if (relationType != null && !relationType.equals(relation[2])) {
                    continue;
                }
                // chosen: the template page's default process (EOE) where the template names none
                createFromInvestTemplate(template, processNumber == null ? "EOE" : processNumber, org, relation,
                        new InvestFormulaCalculator(context, null, relation[0], relation[1]));
            }
        }
    }

    private void createFromInvestTemplate(DynamicObject template, String processNumber, IDNumberTreeNode org, String[] relation,
            InvestFormulaCalculator calculator) {
        DynamicObject entry = newEntry(template, org, processNumber);
        entry.set("description", relation[0] + "->" + relation[1]);
        List<DynamicObject> rows = new ArrayList<>(8);
        Map<String, DynamicObject> balanceRows = new LinkedHashMap<>(2);
        Map<String, BigDecimal> balances = new HashMap<>(2);
        for (DynamicObject templateRow : template.getDynamicObjectCollection("invelimtplentry")) {
            String debitExpr = templateRow.getString("ruleexpr") == null ? "" : templateRow.getString("ruleexpr").trim();
            String creditExpr = templateRow.getString("ruleexprdept") == null ? "" : templateRow.getString("ruleexprdept").trim();
            boolean debitSide = !debitExpr.isEmpty();
            String expr = debitSide ? debitExpr : creditExpr;
            if (expr.isEmpty()) {
                continue;
            }
            // the side's field shows the formula's name; the template page and import keep the formula in ruleexprsource
            String source = templateRow.getString("ruleexprsource");
            expr = source == null || source.trim().isEmpty() ? expr : source.trim();
            boolean balanceRow = "BN".equalsIgnoreCase(expr) || expr.toUpperCase(java.util.Locale.ENGLISH).startsWith("BN(");
            BigDecimal amount = balanceRow ? BigDecimal.ZERO : calculator.calculate(expr);
            if (!balanceRow && amount.signum() == 0) {
                continue;
            }
            DynamicObject row = newRow(entry, org, processNumber, "1");
            row.set("description", templateRow.getString("description") == null ? "" : templateRow.getString("description"));
            String myCompany = numberOf(templateRow.get("mycompany"), "bcm_mycompanymembertree");
            row.set("mycompany", varMember("MyCompany", templateRow.get("mycompany"), myCompany, relation));
            row.set("internalcompany", varMember("InternalCompany", templateRow.get("internalcompany"),
                    numberOf(templateRow.get("internalcompany"), "bcm_icmembertree"), relation));
            // as the sheets' entries: the investee's row for an own party MCSubUnit, else the shareholder's
            long unit = memberId("Entity", SystemVarsEnum.MC_SUB_UNIT.getNumber().equals(myCompany) ? relation[1] : relation[0]);
            row.set("entity", templateRow.containsProperty("entity") && idOf(templateRow.get("entity")) != 0L ? idOf(templateRow.get("entity")) : unit);
            String[][] fields = {{"account", "account"}, {"changetype", "changetype"}, {"audittrail", "audittrail"}, {"datasort", "datasource"},
                    {"multigaap", "multigaap"}};
            for (String[] field : fields) {
                row.set(field[0], idOf(templateRow.get(field[1])));
            }
            for (int i = 1; i <= 6; i++) {
                if (templateRow.containsProperty("userdefine" + i) && idOf(templateRow.get("userdefine" + i)) != 0L) {
                    row.set("dim" + i, idOf(templateRow.get("userdefine" + i)));
                }
            }
            if (balanceRow) {
                balanceRows.put("1", row);
            } else {
                setAmount(row, debitSide ? amount : BigDecimal.ZERO, debitSide ? BigDecimal.ZERO : amount);
                balances.merge("1", debitSide ? amount : amount.negate(), BigDecimal::add);
            }
            rows.add(row);
        }
        saveEntry(entry, rows, balanceRows, balances, processNumber);
    }

    /**
     * The shareholdings (shareholder and investee numbers, relation type) between the merge organisation (its base member
     * baseId) and the organisations below it: for each pair the latest row dated up to the period's end, where it holds a share.
     */
    private List<String[]> relationsBelow(IDNumberTreeNode org, long baseId) {
        List<Long> below = new ArrayList<>(8);
        collectBelow(org, below);
        List<String> holders = new ArrayList<>(below.size() + 1);
        holders.add(org.getNumber());
        for (Long id : below) {
            holders.add(MemberReader.findEntityMemberById(actx.getModelNum(), id).getNumber());
        }
        String period = actx.getPeriodNum();
        java.util.Date end = PeriodUtils.getPeriodLastDate(actx.getModelId(), actx.getFyNum(), period);
        Map<String, DynamicObject> latest = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,investeecompany.number,sharescale,investdate",
                new QFilter[]{new QFilter("model", "=", actx.getModelId()), new QFilter("investeecompany", "in", below),
                        new QFilter("shareholder.number", "in", holders), new QFilter("investdate", "<=", end)},
                "investdate")) {
            latest.put(row.getString("shareholder.number") + "|" + row.getString("investeecompany.number"), row);
        }
        // the relation type of each: as the organisation's relations of the period (bcm_invrelation, the relation search's) give it,
        // else a direct investment, as a shareholding is
        Map<String, String> types = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_invrelation", "shareholder.number,investeecompany.number,invrelatype", new QFilter[]{
                new QFilter("model", "=", actx.getModelId()), new QFilter("orgunit", "=", baseId), new QFilter("scenario", "=", actx.getScenarioId()),
                new QFilter("year", "=", actx.getFyId()), new QFilter("period", "=", actx.getPeriodId()), new QFilter("isdelete", "=", "0")})) {
            types.put(row.getString("shareholder.number") + "|" + row.getString("investeecompany.number"), row.getString("invrelatype"));
        }
        List<String[]> relations = new ArrayList<>(latest.size());
        for (Map.Entry<String, DynamicObject> pair : latest.entrySet()) {
            DynamicObject row = pair.getValue();
            if (row.getBigDecimal("sharescale") != null && row.getBigDecimal("sharescale").signum() != 0) {
                relations.add(new String[]{row.getString("shareholder.number"), row.getString("investeecompany.number"),
                        types.getOrDefault(pair.getKey(), InvRelaTypeEnum.DirectRelaType.getType())});
            }
        }
        return relations;
    }

    /** The member a row's own-party or counterparty field names: MCInvUnit the shareholder's, MCSubUnit the investee's, else itself. */
    private long varMember(String dimensionNumber, Object member, String memberNumber, String[] relation) {
        if (SystemVarsEnum.MC_INV_UNIT.getNumber().equals(memberNumber)) {
            return memberId(dimensionNumber, relation[0]);
        }
        if (SystemVarsEnum.MC_SUB_UNIT.getNumber().equals(memberNumber)) {
            return memberId(dimensionNumber, relation[1]);
        }
        return idOf(member);
    }

    /** The number of the member a field holds (a reference or an id of the entity); null when none. */
    private static String numberOf(Object member, String memberEntity) {
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getString("number");
        }
        long id = idOf(member);
        DynamicObject stored = id == 0L ? null : QueryServiceHelper.queryOne(memberEntity, "number", new QFilter("id", "=", id).toArray());
        return stored == null ? null : stored.getString("number");
    }

    /** The adjustment of the template for the organisation: in the context's period, temporarily saved, of automatic source. */
    private DynamicObject newEntry(DynamicObject template, IDNumberTreeNode org, String processNumber) {
        DynamicObject entry = AdjustOperationHelper.newTempSavedAdjustment(actx.getModelId(), actx.getScenarioId(), actx.getFyId(),
                actx.getPeriodId(), org.getId(), processNumber, ElimRptAdjSourceTypeEnum.AUTO);
        entry.set("name", template.get("name"));
        entry.set("description", template.getString("description") == null ? "" : template.getString("description"));
        entry.set("template", template.getLong("id"));
        entry.set("templatecatalog", template.get("templatecatalog"));
        entry.set("adjustcatalog", template.get("adjustcatalog"));
        entry.set("bussnesstype", template.get("bussnesstype"));
        entry.set("journaltype", template.get("journaltype"));
        entry.set("balancetype", template.get("balancetype"));
        entry.set("linkcreatetype", template.get("linkcreatetype"));
        copyDimensionRows(template, entry, "commembentry", "comdimension", "commembid");
        copyDimensionRows(template, entry, "spreadmembentry", "spreaddimension", "spreadmembid");
        AdjustOperationHelper.stampNewAdjustment(entry);
        return entry;
    }

    /**
     * The template's rows of common or sheet dimensions onto the adjustment, as its entry page lays out its sheet from them: each
     * dimension in its order with the template's member; a common dimension the template leaves open (scenario, year, period) with
     * the adjustment's own member.
     */
    private void copyDimensionRows(DynamicObject template, DynamicObject entry, String entryName, String dimensionField, String memberField) {
        if (template.getDataEntityType().getProperty(entryName) == null) {
            return;
        }
        for (DynamicObject templateRow : template.getDynamicObjectCollection(entryName)) {
            Dimension dimension = actx.getSctx().getDimensionById(idOf(templateRow.get(dimensionField)));
            if (dimension == null) {
                continue;
            }
            long member = idOf(templateRow.get(memberField));
            String field = fieldOf(dimension.getNumber());
            if (member == 0L && "commembentry".equals(entryName) && entry.getDataEntityType().getProperty(field) != null) {
                member = idOf(entry.get(field));
            }
            DynamicObject row = entry.getDynamicObjectCollection(entryName).addNew();
            row.set(dimensionField, dimension.getId());
            row.set(memberField, member);
            row.set("seq", templateRow.get("seq"));
        }
    }

    /** A data row of the adjustment in its group, in the process of its business type and the organisation's default currency (EC). */
    private DynamicObject newRow(DynamicObject entry, IDNumberTreeNode org, String processNumber, String group) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", GlobalIdUtil.genGlobalLongId());
        row.set("model", actx.getModelId());
        row.set("adjust", entry.getLong("id"));
        row.set("scenario", actx.getScenarioId());
        row.set("year", actx.getFyId());
        row.set("period", actx.getPeriodId());
        row.set("merge", org.getId());
        row.set("process", memberId("Process", processNumber));
        row.set("currency", memberId("Currency", "EC"));
        row.set("groupnum", group);
        row.set("entrysource", EntrySourceEnum.MANUAL.getValue());
        row.set("ischanged", "0");
        row.set("isdefaultcurrency", 1);
        return row;
    }

    /** Deletes the adjustments (with their rows) that this creation made of the template for the organisation in the period. */
    private void deleteCreated(long templateId, long orgId) {
        List<Object> earlier = new ArrayList<>(4);
        for (DynamicObject entry : QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("model", "=", actx.getModelId()),
                new QFilter("scenario", "=", actx.getScenarioId()), new QFilter("year", "=", actx.getFyId()),
                new QFilter("period", "=", actx.getPeriodId()), new QFilter("entity", "=", orgId), new QFilter("template", "=", templateId),
                new QFilter("sourcetype", "=", String.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue()))})) {
            earlier.add(entry.getLong("id"));
        }
        if (!earlier.isEmpty()) {
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", earlier).toArray());
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", earlier).toArray());
        }
    }

    /**
     * The amount of a debit or credit cell: its number, or its formula calculated by the formula calculation service, each
     * GETJLENTRY call the amount of the adjustments it names and each V call the cube's value of its members, both for the
     * organisation in the context's scenario, year and period.
     */
    private BigDecimal amountOf(Cell cell, IDNumberTreeNode org) {
        if (!cell.hasFormula()) {
            return new BigDecimal(cell.getValue().toString().trim());
        }
        String formula = cell.getFormula();
        Map<String, Object> values = new HashMap<>(8);
        for (IFormula call : new ExpressParser().parse(formula, null).p2) {
            String name = call.getName().toUpperCase(java.util.Locale.ENGLISH);
            if ("GETJLENTRY".equals(name)) {
                values.put(call.toString(), adjustedAmount(call.getParamList(), org));
            } else if ("V".equals(name)) {
                values.put(call.toString(), cubeValue(call.getParamList(), org));
            }
        }
        CalContext context = new CalContext();
        context.setProperty(CalculateService.FUNCTION_VALUES, values);
        Object value = new CalculateService(context).singleCalculate(formula);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * GETJLENTRY(merge node, merge scope, dimension members, compute type): the amount (summoney) of the rows of the adjustments
     * in the context's scenario, year and period whose organisation is the merge node (the organisation when none is
     * named; with scope 110 also the organisations below it) and whose members are the named ones ("A.1001,C.EC"); compute
     * type "-" (the editor's default) takes audited adjustments, "0" those not audited, "1" all.
     */
    private BigDecimal adjustedAmount(List<ParamItem> params, IDNumberTreeNode org) {
        String mergeNumber = params.isEmpty() ? "" : params.get(0).toString().trim();
        IDNumberTreeNode merge = mergeNumber.isEmpty() ? org : MemberReader.findEntityMemberByNum(actx.getModelNum(), mergeNumber);
        List<Long> orgIds = new ArrayList<>(8);
        orgIds.add(merge.getId());
        if (params.size() > 1 && "110".equals(params.get(1).toString().trim())) {
            collectBelow(merge, orgIds);
        }
        QFilter filter = new QFilter("model", "=", actx.getModelId()).and(new QFilter("adjust.scenario", "=", actx.getScenarioId()))
                .and(new QFilter("adjust.year", "=", actx.getFyId())).and(new QFilter("adjust.period", "=", actx.getPeriodId()))
                .and(new QFilter("adjust.entity", "in", orgIds));
        if (params.size() > 2 && !params.get(2).toString().trim().isEmpty()) {
            for (String item : params.get(2).toString().split(",")) {
                String[] dimAndMember = GetJLEntryFormula.splitDimAndMemb(item);
                Dimension dimension = actx.getSctx().getDimensionByShortNum(dimAndMember[0]);
                if (dimension != null) {
                    filter.and(new QFilter(fieldOf(dimension.getNumber()), "=", memberId(dimension.getNumber(), dimAndMember[1])));
                }
            }
        }
        String computeType = params.size() > 3 ? params.get(3).toString().trim() : "";
        if (computeType.isEmpty() || "-".equals(computeType)) {
            filter.and(new QFilter("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status()));
        } else if ("0".equals(computeType)) {
            filter.and(new QFilter("adjust.status", "!=", RptAdjustStatusEnum.AUDIT.status()));
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "summoney", filter.toArray())) {
            amount = amount.add(row.getBigDecimal("summoney") == null ? BigDecimal.ZERO : row.getBigDecimal("summoney"));
        }
        return amount;
    }

    private static void collectBelow(IDNumberTreeNode node, List<Long> orgIds) {
        for (IDNumberTreeNode child : node.getChildren()) {
            orgIds.add(child.getId());
            collectBelow(child, orgIds);
        }
    }

    /** V("short.member", ...): the cube's value (FMONEY) of the named members, in the organisation, scenario, year and period. */
    private BigDecimal cubeValue(List<ParamItem> params, IDNumberTreeNode org) {
        Map<String, String> cell = new LinkedHashMap<>(8);
        cell.put("Entity", org.getNumber());
        cell.put("Scenario", actx.getScenariodNum());
        cell.put("Year", actx.getFyNum());
        cell.put("Period", actx.getPeriodNum());
        for (ParamItem param : params) {
            String[] dimAndMember = GetJLEntryFormula.splitDimAndMemb(param.toString());
            Dimension dimension = actx.getSctx().getDimensionByShortNum(dimAndMember[0]);
            cell.put(dimension == null ? dimAndMember[0] : dimension.getNumber(), dimAndMember[1]);
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        cell.forEach((dimension, member) -> select.addFilter(dimension, new String[]{member}));
        select.addMeasures("FMONEY");
        Object value = kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, actx.getModelNum()).get("");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private void setAmount(DynamicObject row, BigDecimal debit, BigDecimal credit) {
        row.set("debit", debit);
        row.set("credit", credit);
        long accountId = idOf(row.get("account"));
        row.set("summoney", accountId != 0L && CheckRecordHelper.isDc(actx.getModelId(), accountId) ? debit.subtract(credit) : credit.subtract(debit));
    }

    /** The field that holds the dimension's member in data rows (SchemeContext's field map). */
    private String fieldOf(String dimensionNumber) {
        for (Map.Entry<String, Dimension> field : actx.getSctx().getFieldMap().entrySet()) {
            if (field.getValue().getNumber().equalsIgnoreCase(dimensionNumber)) {
                return field.getKey();
            }
        }
        return dimensionNumber.toLowerCase(java.util.Locale.ENGLISH);
    }

    private long memberId(String dimensionNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(actx.getModelNum(), dimensionNumber, memberNumber);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    private static Cell cellOf(Sheet sheet, int row, Integer col) {
        return col == null ? null : sheet.getCell(row, col);
    }

    private static String valueOf(Cell cell) {
        return cell == null || cell.getValue() == null ? "" : cell.getValue().toString();
    }

    private static long idOf(Object value) {
        return kd.fi.bcm.business.adjust.util.AdjustOperationHelper.memberIdOf(value);
    }
}

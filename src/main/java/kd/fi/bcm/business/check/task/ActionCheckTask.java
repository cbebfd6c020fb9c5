package kd.fi.bcm.business.check.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * The reconciliation run that the check main page starts (对账, 对账并抵销): for each of its organisations, the check
 * templates assigned to it and effective in the period are read against the cube, each organisation with each
 * intercompany organisation of a template's rows, and every pair with data becomes a check record (bcm_checkrecord):
 * its rows the cells of both sides, its amounts their sums and its difference. The result goes back to the page as
 * the task's data ({@code CheckHelper.handleCheckResult}).
 */
public class ActionCheckTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ActionCheckTask.class);

    /** Sign of a template row's detail scope that holds its accounts, its intercompany organisations, its audit trail. */
    private static final String SIGN_ACCOUNT = "accounttree";
    private static final String SIGN_COMPANY = "company";
    private static final String SIGN_AUDITTRAIL = "audittrail";
    /** entrymyop of a template row: "0" both sides; chosen: "1" the own side only, "2" the opposite side only. */
    private static final String MYOP_BOTH = "0";
    private static final String MYOP_MY = "1";
    private static final String MYOP_OPPOSITE = "2";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message = ResManager.loadKDString("正在对账，请稍后。", "ActionCheckTask_0", "fi-bcm-business");
        feedbackProgress(0, message, null);
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
        List<Tuple<Long, String, String>> entities = ObjectSerialUtil.deSerializedBytes((String) params.get("entities"));
        Map<String, Object> result = new HashMap<>(8);
        result.put("isAdjust", params.get("isAdjust"));
        result.put("modelId", checkParam.getModel().p1);
        result.put("permInfo", params.get("permInfo"));
        result.put("unOpenPeriodOrg", params.get("unOpenPeriodOrg"));
        try {
            Map<String, Set<Long>> executeCheckRes = new LinkedHashMap<>(entities.size());
            int done = 0;
            for (Tuple<Long, String, String> entity : entities) {
                checkIsStop();
                checkParam.setEntity(Pair.onePair(entity.p1, entity.p2));
                executeCheckRes.put(entity.p2, checkEntity(checkParam));
                feedbackProgress(++done * 100 / entities.size(), message, null);
            }
            result.put("success", true);
            result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        } catch (RuntimeException e) {
            log.error(e);
            result.put("success", false);
            result.put("message", ThrowableHelper.toString(e));
        }
        feedbackCustomdata(result);
    }

    /**
     * Checks one organisation of the run (the parameter's entity) and gives its control flags
     * (CheckConstant.CHECKCONTEXT_CONTROL_*): no template assigned and effective, or none.
     */
    public static Set<Long> checkEntity(CheckParam checkParam) {
        Set<Long> flags = new HashSet<>(2);
        long modelId = checkParam.getModel().p1;
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, checkParam.getEntity().p1);
        Set<String> orgNumbers = new LinkedHashSet<>(8);
        orgNumbers.add(org.getNumber());
        for (IDNumberTreeNode child : org.getAllChildren()) {
            orgNumbers.add(child.getNumber());
        }
        Set<Long> chosen = checkParam.getCheckTmpl() == null || checkParam.getCheckTmpl().p1 == null ? null
                : new HashSet<>(Arrays.asList(checkParam.getCheckTmpl().p1));
        Set<Long> templateIds = CheckUtil.queryEffectiveTmpls(modelId, checkParam.getYear().p1, checkParam.getPeriod().p1,
                CheckUtil.queryDispensedTmpls(modelId, checkParam.getScene().p1, chosen, null, orgNumbers));
        DynamicObject[] templates = templateIds.isEmpty() ? new DynamicObject[0] : BusinessDataServiceHelper.load("bcm_checktmpl",
                "id,number,isenable,templatecatalog,diffmode,diffmodeformula,entryentity", new QFilter("id", "in", templateIds).and("isenable", "=", true).toArray());
        if (templates.length == 0) {
            flags.add((long) CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE);
            return flags;
        }
        // the own organisations: the organisation itself, or the leaves under a merge node
        List<IDNumberTreeNode> mine = new ArrayList<>(8);
        if (org.isLeaf()) {
            mine.add(org);
        } else {
            for (IDNumberTreeNode child : org.getAllChildren()) {
                if (child.isLeaf()) {
                    mine.add(child);
                }
            }
        }
        Set<String> icNumbers = checkParam.getIcNumbers() instanceof String[]
                ? new HashSet<>(Arrays.asList((String[]) checkParam.getIcNumbers())) : null;
        for (DynamicObject template : templates) {
            for (IDNumberTreeNode my : mine) {
                for (String opposite : companiesOf(modelNumber, template)) {
                    if (opposite.equals(my.getNumber()) || icNumbers != null && !icNumbers.contains(opposite)
                            || !org.isLeaf() && !orgNumbers.contains(opposite)) {
                        continue;
                    }
                    IDNumberTreeNode op = MemberReader.findEntityMemberByNum(modelNumber, opposite);
                    if (op != null && op != IDNumberTreeNode.NotFoundTreeNode) {
                        checkPair(checkParam, modelNumber, template, my, op);
                    }
                }
            }
        }
        return flags;
    }

    /** The numbers of the intercompany members (leaves) that the template's rows check against. */
    private static Set<String> companiesOf(String modelNumber, DynamicObject template) {
        Set<String> numbers = new LinkedHashSet<>(8);
        for (DynamicObject row : template.getDynamicObjectCollection("entryentity")) {
            for (IDNumberTreeNode company : scopeMembers(modelNumber, row, SIGN_COMPANY, "bcm_icmembertree")) {
                if (company.isLeaf()) {
                    numbers.add(company.getNumber());
                }
            }
        }
        return numbers;
    }

    /** The members that a row's detail scope of the sign covers, each picked member by its range. */
    private static List<IDNumberTreeNode> scopeMembers(String modelNumber, DynamicObject row, String sign, String memberEntity) {
        List<IDNumberTreeNode> members = new ArrayList<>(8);
        DynamicObjectCollection details = row.getDynamicObjectCollection("detailscope");
        if (details == null) {
            return members;
        }
        for (DynamicObject detail : details) {
            if (sign.equals(detail.getString("sign"))) {
                IDNumberTreeNode member = MemberReader.findMemberById(modelNumber, memberEntity, detail.getLong("memberid"));
                members.addAll(CheckUtil.rangeNodes(member, detail.getInt("scope")));
            }
        }
        return members;
    }

    /**
     * The check record of a template for the own organisation and the opposite one: each row of the template read on
     * the side(s) it belongs to, the own side's cells with the opposite as intercompany member and the other way round.
     * An unconfirmed record of the same check is replaced; a confirmed one is kept; no record is made without data.
     */
    private static void checkPair(CheckParam checkParam, String modelNumber, DynamicObject template, IDNumberTreeNode my,
            IDNumberTreeNode opposite) {
        long modelId = checkParam.getModel().p1;
        String createType = (checkParam.getCreateType() == null ? CheckCreateTypeEnum.CHECK_CREATE : checkParam.getCreateType()).getValue();
        IDNumberTreeNode process = MemberReader.findProcessMemberByNum(modelNumber, checkParam.isIncludeAdj() ? "ARPT" : "Rpt");
        QFilter same = new QFilter("model", "=", modelId).and("scene", "=", checkParam.getScene().p1)
                .and("year", "=", checkParam.getYear().p1).and("period", "=", checkParam.getPeriod().p1)
                .and("checktmpl", "=", template.getLong("id")).and("myentity", "=", my.getId())
                .and("oppositeentity", "=", opposite.getId()).and("createtype", "=", createType);
        if (QueryServiceHelper.exists("bcm_checkrecord", same.copy().and("status", "=", "2").toArray())) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        BigDecimal myMoney = BigDecimal.ZERO;
        BigDecimal opMoney = BigDecimal.ZERO;
        boolean hasData = false;
        for (DynamicObject templateRow : template.getDynamicObjectCollection("entryentity")) {
            if (templateRow.getBoolean("diffitem")) {
                continue;
            }
            String myop = templateRow.getString("entrymyop") == null ? MYOP_BOTH : templateRow.getString("entrymyop");
            List<IDNumberTreeNode> audittrails = scopeMembers(modelNumber, templateRow, SIGN_AUDITTRAIL, "bcm_audittrialmembertree");
            for (IDNumberTreeNode account : scopeMembers(modelNumber, templateRow, SIGN_ACCOUNT, "bcm_accountmembertree")) {
                int sign = CheckRecordHelper.isDc(modelId, account.getId()) ? 1 : -1;
                for (boolean mySide : new boolean[]{true, false}) {
                    if (mySide && MYOP_OPPOSITE.equals(myop) || !mySide && MYOP_MY.equals(myop)) {
                        continue;
                    }
                    IDNumberTreeNode side = mySide ? my : opposite;
                    IDNumberTreeNode other = mySide ? opposite : my;
                    BigDecimal value = cellValue(checkParam, modelNumber, side.getNumber(), other.getNumber(), account.getNumber());
                    if (value.signum() == 0) {
                        continue;
                    }
                    hasData = true;
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    row.set("entryorg", side.getId());
                    row.set("entrycompany", memberId(modelNumber, "InternalCompany", other.getNumber()));
                    row.set(sign > 0 ? "entrydebitaccout" : "entrycreditaccout", account.getId());
                    row.set("entrydebit", sign > 0 ? value : BigDecimal.ZERO);
                    row.set("entrycredit", sign > 0 ? BigDecimal.ZERO : value);
                    row.set("entryocmoney", value);
                    row.set(mySide ? "entrymyecmoney" : "entryopecmoney", value);
                    row.set(mySide ? "entrymycvtmoney" : "entryopcvtmoney", value);
                    if (mySide) {
                        row.set("entrymyaccount", account.getId());
                    }
                    row.set("entrychangetype", templateRow.get("changetype"));
                    row.set("entryaudittrail", audittrails.isEmpty() ? null : audittrails.get(0).getId());
                    row.set("entryscene", checkParam.getScene().p1);
                    row.set("entryyear", checkParam.getYear().p1);
                    row.set("entryperiod", checkParam.getPeriod().p1);
                    row.set("entryprocess", process.getId());
                    row.set("entrymyop", myop);
                    row.set("entrygroup", templateRow.getString("entrygroup"));
                    row.set("checktmplentry", templateRow.getLong("id"));
                    row.set("entrydebelimval", BigDecimal.ZERO);
                    row.set("entrycreelimval", BigDecimal.ZERO);
                    if (mySide) {
                        myMoney = myMoney.add(value.multiply(BigDecimal.valueOf(sign)));
                    } else {
                        opMoney = opMoney.subtract(value.multiply(BigDecimal.valueOf(sign)));
                    }
                }
            }
        }
        DeleteServiceHelper.delete("bcm_checkrecord", same.toArray());
        if (!hasData) {
            return;
        }
        record.set("model", modelId);
        // chosen: a record is numbered by its template and its two organisations
        record.set("number", template.getString("number") + "_" + my.getNumber() + "_" + opposite.getNumber());
        record.set("scene", checkParam.getScene().p1);
        record.set("year", checkParam.getYear().p1);
        record.set("period", checkParam.getPeriod().p1);
        record.set("entity", mergeNode(my, opposite).getId());
        record.set("myentity", my.getId());
        record.set("oppositeentity", opposite.getId());
        record.set("checktmpl", template.getLong("id"));
        record.set("process", process.getId());
        record.set("currency", checkParam.getCurrency() == null ? null : checkParam.getCurrency().p1);
        record.set("status", "1");
        record.set("isautoelim", "0");
        record.set("createtype", createType);
        record.set("myecmoney", myMoney);
        record.set("opecmoney", opMoney);
        record.set("mycvtmoney", myMoney);
        record.set("opcvtmoney", opMoney);
        record.set("cvtdifmoney", myMoney.subtract(opMoney));
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = new Date();
        record.set("creator", userId);
        record.set("createtime", now);
        record.set("modifier", userId);
        record.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{record});
        if (checkParam.isGenerateElim()) {
            eliminate(checkParam, template, record);
        }
    }

    /**
     * The automatic elimination of a check-and-adjust run: the template's difference mode (its custom formula's mode for
     * the record's amounts) takes both sides' rows out at one amount, BIG the larger side's, SMALL the smaller's,
     * ABSBIG and ABSSMALL by absolute size, DEBIT the debit side's, CREDIT the credit side's; the record is confirmed as
     * eliminated automatically with its elimination entry, as the difference processing page's confirm makes it. A
     * manual mode's record is marked so (isautoelim 1, diffmode 3: that page opens its elimination amounts to typing);
     * the other modes (zero, direction) stay for that page.
     */
    private static void eliminate(CheckParam checkParam, DynamicObject template, DynamicObject record) {
        DiffModeEnum mode = DiffModeEnum.getEnum(template.getInt("diffmode"));
        if (mode == DiffModeEnum.CUSTOM) {
            mode = DiffModeEnum.getEnum(formulaMode(template.getString("diffmodeformula"), record));
        }
        BigDecimal my = record.getBigDecimal("myecmoney");
        BigDecimal op = record.getBigDecimal("opecmoney");
        List<DynamicObject> myRows = new ArrayList<>(4);
        List<DynamicObject> opRows = new ArrayList<>(4);
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            (row.getLong("entryorg") == record.getLong("myentity") ? myRows : opRows).add(row);
        }
        boolean myDebit = !myRows.isEmpty() && myRows.get(0).getBigDecimal("entrydebit").signum() != 0;
        BigDecimal amount;
        if (mode == DiffModeEnum.BIG || mode == DiffModeEnum.SMALL) {
            amount = my.compareTo(op) > 0 == (mode == DiffModeEnum.BIG) ? my : op;
        } else if (mode == DiffModeEnum.ABSBIG || mode == DiffModeEnum.ABSSMALL) {
            amount = my.abs().compareTo(op.abs()) > 0 == (mode == DiffModeEnum.ABSBIG) ? my : op;
        } else if (mode == DiffModeEnum.DEBIT || mode == DiffModeEnum.CREDIT) {
            amount = myDebit == (mode == DiffModeEnum.DEBIT) ? my : op;
        } else {
            if (mode == DiffModeEnum.MANUAL) {
                record.set("isautoelim", "1");
                record.set("diffmode", String.valueOf(mode.getValue()));
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
            return;
        }
        takeOut(myRows, amount.abs());
        takeOut(opRows, amount.abs());
        record.set("status", "2");
        record.set("isautoelim", "1");
        record.set("diffmode", String.valueOf(mode.getValue()));
        SaveServiceHelper.save(new DynamicObject[]{record});
        CheckContext ctx = new CheckContext(checkParam);
        DynamicObject elimination = CheckRecordHelper.buildElimDynamicObject(ctx, record);
        DynamicObjectCollection rows = CheckRecordHelper.buildElimDataDynamicObject(record, elimination, EntrySourceEnum.CHECKAUTOCREATE, ctx);
        CheckRecordHelper.resetAdjustBalance(checkParam.getModel().p1, new ArrayList<>(Collections.singletonList(elimination)), rows);
        if (rows.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(elimination.getDynamicObjectType(), new Object[]{elimination});
        SaveServiceHelper.save(rows.getDynamicObjectType(), rows.toArray(new Object[0]));
        CheckRecordHelper.saveAdjustMapping(rows);
        record.set("adjustnumber", elimination.getString("number"));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** A side's rows eliminated up to the amount, each on the other column than its own; the last row takes what is left. */
    private static void takeOut(List<DynamicObject> rows, BigDecimal amount) {
        BigDecimal left = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            boolean debit = row.getBigDecimal("entrydebit").signum() != 0;
            BigDecimal own = (debit ? row.getBigDecimal("entrydebit") : row.getBigDecimal("entrycredit")).abs();
            BigDecimal taken = i == rows.size() - 1 ? left : own.min(left);
            row.set(debit ? "entrycreelimval" : "entrydebelimval", taken);
            left = left.subtract(taken);
        }
    }

    /**
     * The difference mode a template's custom formula gives for a record: its factors (CVT("check@diff"), the own and
     * opposite amounts, CVT("diffmodetype@n") the mode n) put in, if/abs and the comparisons calculated as JavaScript.
     */
    private static int formulaMode(String formula, DynamicObject record) {
        if (formula == null || formula.trim().isEmpty()) {
            return 0;
        }
        java.util.regex.Matcher factor = java.util.regex.Pattern.compile("(?i)CVT\\(\"([^\"]*)\"\\)").matcher(formula);
        String prefix = "function iff(c,a,b){return c?a:b;} ";
        StringBuffer script = new StringBuffer(prefix);
        while (factor.find()) {
            String[] sign = factor.group(1).split("@");
            BigDecimal value = BigDecimal.ZERO;
            if ("diffmodetype".equals(sign[0])) {
                value = new BigDecimal(sign[1]);
            } else if ("diff".equals(sign[1])) {
                value = record.getBigDecimal("cvtdifmoney");
            } else if ("myoc".equals(sign[1]) || "absum".equals(sign[1])) {
                value = record.getBigDecimal("myecmoney");
            } else if ("opoc".equals(sign[1]) || "basum".equals(sign[1])) {
                value = record.getBigDecimal("opecmoney");
            }
            factor.appendReplacement(script, "(" + value.toPlainString() + ")");
        }
        factor.appendTail(script);
        String expression = script.toString().replaceAll("(?i)\\bif\\(", "iff(").replaceAll("(?i)\\babs\\(", "Math.abs(")
                .replace("<>", "!=").replaceAll("(?<![<>!=])=(?!=)", "==");
        if (!expression.substring(prefix.length()).replace("Math.abs(", "(").replace("iff(", "(")
                .matches("[0-9.\\s()+\\-*/<>=!&|?:,]*")) {
            return 0;
        }
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            Object value = cx.evaluateString(cx.initStandardObjects(), expression, "diffmode", 1, null);
            return (int) org.mozilla.javascript.Context.toNumber(value);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * The cube value of an organisation's account against an intercompany member in the check's scenario, year and period:
     * the cells of the report's processes, not those of the eliminations made from check records (the record's process). The
     * processes are named by their totals, ERpt (over EIRpt and ERAdj) and Rpt (over IRpt and RAdj), as the cube adds a member into its parent.
     */
    private static BigDecimal cellValue(CheckParam checkParam, String modelNumber, String entity, String company, String account) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Process", new String[]{"ERpt", "Rpt"});
        select.addFilter("Entity", new String[]{entity});
        select.addFilter("InternalCompany", new String[]{company});
        select.addFilter("Account", new String[]{account});
        select.addFilter("Scenario", new String[]{checkParam.getScene().p2});
        select.addFilter("Year", new String[]{checkParam.getYear().p2});
        select.addFilter("Period", new String[]{checkParam.getPeriod().p2});
        if (checkParam.getCurrency() != null) {
            select.addFilter("Currency", new String[]{checkParam.getCurrency().p2});
        }
        select.addMeasures("FMONEY");
        Object value = OlapServiceHelper.queryData(select, modelNumber).get("");
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static Long memberId(String modelNumber, String dimension, String number) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimension, number);
        return member == null || member == IDNumberTreeNode.NotFoundTreeNode ? null : member.getId();
    }

    /** The nearest organisation above both (the merge node whose check the record is). */
    private static IDNumberTreeNode mergeNode(IDNumberTreeNode my, IDNumberTreeNode opposite) {
        Set<Long> above = new HashSet<>(8);
        for (IDNumberTreeNode node = my.getParent(); node != null; node = node.getParent()) {
            above.add(node.getId());
        }
        IDNumberTreeNode node = opposite.getParent();
        while (node != null && !above.contains(node.getId()) && node.getParent() != null) {
            node = node.getParent();
        }
        return node == null ? my : node;
    }
}

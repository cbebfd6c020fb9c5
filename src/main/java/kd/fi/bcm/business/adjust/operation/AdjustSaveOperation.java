/*
 * Saves a batch of stored adjustments for the list's save dialog. excute loads them in one query
 * and, for each, checks in turn that its status is still editable, that it has entry rows, and
 * that every balance group balances after the optional renumbering. The first failing check is
 * reported through addError, and that adjustment is not written. A passing adjustment gets the
 * saved or committed status and its modifier and time, and is written together with its rows.
 * asynexcute runs the same excute on a pool thread under a progress record.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The batch save of stored adjustments (bcm_rptadjust) that the adjustment list's save dialog
 * (bcm_adjust_save) asks for: an adjustment still being edited is saved (or submitted, with the
 * dialog's auto submit) when each balance group of its entry rows (bcm_rptadjustdata) balances;
 * with the dialog's reset, its groups are numbered again G1, G2, ... in the order of its rows.
 */
public class AdjustSaveOperation {
    /** The source types an adjustment keeps when its entry page saves it: automatic and investment-sheet entries. */
    public static final Set<Integer> NOCHANGESOURCETYPESET = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
            ElimRptAdjSourceTypeEnum.AUTO.getValue(), ElimRptAdjSourceTypeEnum.SHEETINV.getValue())));
    /**
     * Set by each excute run and returned to the background task in asynexcute, which passes it to
     * the progress record.
     */
    private OperationResult operationResult;
    private final AdjustOperationContext ctx;
    private final List<Long> adjustIds;
    private final AdjustDataSaveParam saveParam;

    public AdjustSaveOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustDataSaveParam saveParam) {
        this.ctx = ctx;
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
        // A null parameter is replaced by a new AdjustDataSaveParam, so the flag reads below never
        // meet null.
        this.saveParam = saveParam == null ? new AdjustDataSaveParam() : saveParam;
    }

    /** Saves in the background under a progress record of the save. */
    public void asynexcute() {
        Object record = AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.SAVEOPERATION, ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId(), adjustIds.size());
        AdjustOperationThreadHelper.runUnderRecord("bcm-adjustsave", record, adjustIds.size(), () -> {
            excute();
            return operationResult;
        });
    }

    public void excute() {
        operationResult = new OperationResult();
        operationResult.setBillCount(adjustIds.size());
        // Read once, so every adjustment saved in this run carries the same modifier and modify
        // time.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = new Date();
        // Adjustments are handled in the order the query returns them; an id with no stored
        // adjustment produces neither a success nor an error.
        for (DynamicObject adjust : BusinessDataServiceHelper.load("bcm_rptadjust", "*", new QFilter("id", "in", adjustIds).toArray())) {
            RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status") == null ? null : adjust.getString("status").trim());
            // Only temporarily saved, saved, sent-back and submit-cancelled adjustments may be
            // saved. Any other status, including an unknown one, is reported with its stored text.
            if (status != RptAdjustStatusEnum.TEMPSAVE && status != RptAdjustStatusEnum.SAVE && status != RptAdjustStatusEnum.BACK
                    && status != RptAdjustStatusEnum.CANCEL_COMMIT) {
                addError(adjust, String.format(ResManager.loadKDString("分录%1$s状态为“%2$s”，不能保存。", "AdjustSaveOperation_0", "fi-bcm-business"),
                        adjust.getString("number"), status == null ? adjust.getString("status") : status.text()));
                continue;
            }
            // Loading the rows ordered by seq fixes both the order in which renumberGroups numbers
            // the groups and the order in which groups are checked for balance.
            DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new QFilter("adjust", "=", adjust.getPkValue()).toArray(), "seq");
            if (rows.length == 0) {
                addError(adjust, String.format(ResManager.loadKDString("分录%s没有分录行，不能保存。", "AdjustSaveOperation_1", "fi-bcm-business"),
                        adjust.getString("number")));
                continue;
            }
            // Renumbering changes only the loaded rows, which are written only if the balance
            // check passes, so a refused adjustment keeps its stored group numbers.
            if (saveParam.isResetGmSeq()) {
                renumberGroups(rows);
            }
            String unbalanced = unbalancedGroup(adjust, rows);
            if (unbalanced != null) {
                addError(adjust, String.format(ResManager.loadKDString("分录%1$s的组%2$s借贷不平衡，不能保存。", "AdjustSaveOperation_2", "fi-bcm-business"),
                        adjust.getString("number"), unbalanced));
                continue;
            }
            // With auto submit the adjustment goes straight to committed and also gets the
            // submitter fields; otherwise it becomes saved.
            adjust.set("status", saveParam.isAutoSubmit() ? RptAdjustStatusEnum.COMMIT.status() : RptAdjustStatusEnum.SAVE.status());
            adjust.set("modifier", userId);
            adjust.set("modifytime", now);
            if (saveParam.isAutoSubmit()) {
                adjust.set("submitter", userId);
                adjust.set("submittime", now);
            }
            // Each adjustment is written as soon as it passes, rows first and then the header,
            // rather than in one batch after the loop.
            SaveServiceHelper.save(rows);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
            operationResult.addSuccessPkId(adjust.getPkValue());
        }
        // The result succeeds only when no adjustment was refused.
        operationResult.setSuccess(operationResult.getAllErrorInfo().isEmpty());
    }

    /** Numbers the rows' groups G1, G2, ... in the order in which they first appear. */
    private static void renumberGroups(DynamicObject[] rows) {
        Map<String, String> renamed = new LinkedHashMap<>(8);
        for (DynamicObject row : rows) {
            String group = row.getString("groupnum");
            if (group != null && !group.trim().isEmpty()) {
                // For example, rows grouped B, A, " B " and blank become G1, G2, G1 and blank.
                // Trimmed names share a number, and size() is read before the new name is stored,
                // so the first group gets G1.
                row.set("groupnum", renamed.computeIfAbsent(group.trim(), g -> "G" + (renamed.size() + 1)));
            }
        }
    }

    /** The first group whose debit and credit sums differ, of an adjustment that must balance; null when all balance. */
    static String unbalancedGroup(DynamicObject adjust, DynamicObject[] rows) {
        Object balanceType = adjust.get("balancetype");
        // An adjustment whose balance type is null or not the balancing one is not checked and
        // counts as balanced.
        if (balanceType == null || !String.valueOf(BalanceTypeEnum.BALANCE.getIndex()).equals(balanceType.toString().trim())) {
            return null;
        }
        Map<String, BigDecimal> difference = new LinkedHashMap<>(8);
        for (DynamicObject row : rows) {
            // Rows without a group are checked together under G0.
            String group = row.getString("groupnum") == null || row.getString("groupnum").trim().isEmpty() ? "G0" : row.getString("groupnum").trim();
            BigDecimal debit = row.getBigDecimal("debit") == null ? BigDecimal.ZERO : row.getBigDecimal("debit");
            BigDecimal credit = row.getBigDecimal("credit") == null ? BigDecimal.ZERO : row.getBigDecimal("credit");
            // Each group keeps the sum of debit minus credit, with a missing amount counting as
            // zero.
            difference.merge(group, debit.subtract(credit), BigDecimal::add);
        }
        for (Map.Entry<String, BigDecimal> group : difference.entrySet()) {
            // signum is used instead of equals, so 100.00 against 100 still balances. For example,
            // G1 rows of debit 100 and credit 60 leave 40, so G1 is returned; groups are tried in
            // the order they first appear.
            if (group.getValue().signum() != 0) {
                return group.getKey();
            }
        }
        return null;
    }

    private void addError(DynamicObject adjust, String message) {
        // Errors are keyed by the adjustment's primary key and always carry the save operation.
        OperateErrorInfo error = new OperateErrorInfo(AdjustOperTypeEnum.SAVEOPERATION.getOperation(), ErrorLevel.Error, adjust.getPkValue());
        error.setMessage(message);
        operationResult.addErrorInfo(error);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}

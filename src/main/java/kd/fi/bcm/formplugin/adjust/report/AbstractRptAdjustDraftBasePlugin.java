package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * Report adjustment draft form: routes edited spread cells into dimension, amount and plain
 * updates, fills balancing rows and recalculates money columns.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    /**
     * Typing this symbol into a debit, credit or summoney cell marks that row as the balancing row
     * of its group instead of entering an amount.
     */
    public static final String CAL_BALANCE_DATA_SYMBLE = "+";

    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";
    protected static final String SPREAD_KEY = "adjustreport";

    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";

    private static final String[] pro = { "adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity",
            "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany", "dim1", "dim2",
            "dim3", "dim4", "dim5", "dim6" };
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";

    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";

    // 排序标识
    public static final String CACHE_SORT_FLAG = "sortFlag";

    protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        // When the parent page id starts with "copyFrom", the create-linkage button is hidden.
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(Boolean.FALSE, "btn_createlinkage");
        }
    }

    /**
     * Edits to these columns are not counted as manual changes to a row.
     */
    private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16){
        private static final long serialVersionUID = 1L;
    {
        add("entryrowtype");
        add("entrysource");
        add("linksource");
        add("ischanged");
    }});

    @Override
    protected Set<String> getNoNeedManualChangedColNumSet() {
        return noNeedManualChangedColNumSet;
    }

    /**
     * 多值并集事件处理
     */
    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
        Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
        // dimMemDataTable每列存储的是某个维度下在每行的值
        Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();
        // summoryDataTable每列存储的是某个数据纬度行的值
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();
        Map<Integer, String> balanceRows = new LinkedHashMap<>(16);
        String sign = null;
        Object value = null;
        Set<Integer> rows = new HashSet<>(16);
        Set<Integer> autoFillEntityColumSet = getAutoFillEntityColum();
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            if (sign != null) {
                // A cleared cell arrives as null and is turned into "" so it still overwrites the
                // old value.
                value = Objects.isNull(postDataInfo.get("v")) ? "" : postDataInfo.get("v");
                if (sctx.getNumberMap().containsKey(sign)) {
                    // A Currency edit is applied only under the RAdj process; otherwise it is
                    // dropped and nothing is written for it.
                    if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(sign)) {
                        dimMemDataTable.put(row, col, value);
                        if ("Account".equals(sign) || "ChangeType".equals(sign) || "Entity".equals(sign)
                                || "Currency".equals(sign)) {
                            summoryDataTable.put(row, col, value);
                        }
                    }
                } else if (sign.startsWith("credit")) {
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        balanceRows.put(row, "credit");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("debit")) {
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        balanceRows.put(row, "debit");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("summoney")) {
                    if (CAL_BALANCE_DATA_SYMBLE.equals(value)) {
                        // computeIfAbsent lets a debit or credit "+" in the same row take priority
                        // over summoney, while debit and credit overwrite each other.
                        balanceRows.computeIfAbsent(row, k -> "summoney");
                    }
                    summoryDataTable.put(row, col, value);
                } else if (sign.startsWith("cvtbefore")
                        || sign.startsWith("rate")) {
                    summoryDataTable.put(row, col, value);
                } else {
                    otherDataTable.put(row, col, value);
                }
                rows.add(row);
                // For RADJ offset entries, entering a dimension or money value in a row whose
                // entity cell is empty fills the entity with the merge node.
                if (autoFillEntityColumSet.contains(col) && getAdjustModel().isRADJ()
                        && !"Entity".equals(sign) && !"".equals(value)
                        && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
                    Integer entityCol = (Integer) AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet())
                            .get("Entity");
                    // 实体列为空时，自动填入合并节点
                    if (getEffectiveSheet().getCell(row, entityCol).getValue() == null) {
                        dimMemDataTable.put(row, entityCol, getAdjustModel().getMergeId());
                    }
                }
            }
        }
        List<Colmun> hiddenColmun = new ArrayList<>(16);
        // 挂维度的字段
        Set<String> toUpdateDimSet = new LinkedHashSet<String>() {
            {
                add("Account");
                add("Entity");
                add("Currency");
                getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null)
                        .forEach(colmun -> {
                            if (colmun.isHidden()) {
                                hiddenColmun.add(colmun);
                            } else {
                                add(colmun.getDim().getNumber());
                            }
                        });
            }
        };
        Integer dimIndex = 0;
        for (String dimNum : toUpdateDimSet) {
            // Dimension numbers without a column in the index map are skipped.
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
            }
        }
        Object userValue = null;
        // Rows considered empty get 0 in hidden dimension columns rather than the column default,
        // so a blank row does not gain member values.
        Set<Integer> emptyRowSet = rows.stream().filter(r -> isEmptyRow(r, true)).collect(Collectors.toSet());
        for (Colmun colmun : hiddenColmun) {
            for (Integer r : rows) {
                userValue = dimMemDataTable.get(r,
                        getAreaPositionManger().getColIndexBySign(colmun.getColKey()));
                // The default applies only where the user left the hidden cell blank in this edit.
                if (userValue == null || StringUtils.isEmpty(userValue.toString())) {
                    dimMemDataTable.put(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()),
                            emptyRowSet.contains(r) ? Long.valueOf(0L) : colmun.getDefaultValue());
                }
            }
            if ((dimIndex = createOrGetIndexMap().get(colmun.getColKey())) != null) {
                handleMutiUpdateDimensionValue(colmun.getColKey(), dimMemDataTable.column(dimIndex));
            }
        }
        handleMutiUpdateSummuryValue(summoryDataTable);
        calculateGroupBalanceData(balanceRows);
        otherDataTable.cellSet().forEach(
                p -> getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue()));
        addChangeDataSign(rows.toArray(new Integer[] {}));
        setModifyStatus(true);
    }

    private Set<Integer> getAutoFillEntityColum() {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<Integer> colSet = getAreaPositionManger().createOrGetColmunMap().values().stream()
                .filter(colmun -> colmun.getDim() != null).map(c -> indexmap.get(c.getColKey()))
                .collect(Collectors.toSet());
        // Money columns missing from the index map add null, which never equals a posted column.
        colSet.add(indexmap.get("debit"));
        colSet.add(indexmap.get("credit"));
        colSet.add(indexmap.get("summoney"));
        colSet.add(indexmap.get("cvtbeforedebit"));
        colSet.add(indexmap.get("cvtbeforecredit"));
        colSet.add(indexmap.get("cvtbeforesummoney"));
        return colSet;
    }

    /**
     * Sets each balancing row so its group nets to zero. The balancing amount is the negated sum
     * of the group's other effective rows, with signs flipped per row where the dimension
     * combination requires it.
     */
    private void calculateGroupBalanceData(Map<Integer, String> balanceRows) {
        if (balanceRows == null || balanceRows.isEmpty()) {
            return;
        }
        AreaPositionManger positionManger = getAreaPositionManger();
        int groupNmIndex = positionManger.getColIndexBySign("groupnum");
        // Keyed by group number, so if two balancing rows share one number only the last is kept.
        // A blank group number counts as "".
        Map<String, Integer> gNum2RowMap = new HashMap<>(balanceRows.size());
        for (Integer row : balanceRows.keySet()) {
            gNum2RowMap.put(Optional
                    .ofNullable(getAdjustSheetHandler().getCellValue(row, groupNmIndex, String.class))
                    .orElse(""), row);
        }
        if (gNum2RowMap.isEmpty()) {
            return;
        }
        // With multi-currency save, amounts are balanced on the pre-conversion columns.
        int sumIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforesummoney" : "summoney");
        // Balancing dimensions plus Account, limited to those that have a column in the sheet.
        Set<String> dimNumSet = AdjustOperationHelper.getUseBalanceDims(getModelId()).stream().map(Dimension::getNumber)
                .collect(Collectors.toSet());
        dimNumSet.add("Account");
        dimNumSet.retainAll(positionManger.createOrGetIndexMap().keySet());
        Map<String, Long> rowDimData = new HashMap<>(16);
        // groupNum -> 维度对应的维度值
        Map<String, Map<String, Long>> groupDataMap = new HashMap<>(16);
        Map<String, BigDecimal> groupSumMap = new HashMap<>(16);
        // If any effective row lacks a valid member id for one of these dimensions, an error is
        // collected and nothing is written for any group.
        for (Integer row : getRealEffectRows()) {
            for (String dimNum : dimNumSet) {
                Object membid = getAdjustSheetHandler()
                        .getUserObject(row, positionManger.getColIndexBySign(dimNum))
                        .get("membid");
                if (LongUtil.isvalidLong(membid)) {
                    rowDimData.put(dimNum, LongUtil.toLong(membid));
                } else {
                    getErrorCatcher().collectErrorMsg(row,
                            String.format(
                                    ResManager.loadKDString("%1$s为空，请检查数据。", "RptAdjustOffsetPlugin_58",
                                            "fi-bcm-formplugin", new Object[0]),
                                    dimNum));
                    return;
                }
            }
            String groupNum = (String) Optional
                    .ofNullable(getAdjustSheetHandler().getCellValue(row,
                            createOrGetIndexMap().get("groupnum"), String.class))
                    .orElse("");
            // The balancing row only records its dimension members for the sign check. It is not
            // added to the group sum.
            if (gNum2RowMap.containsValue(row)) {
                groupDataMap.put(groupNum, new HashMap<>(rowDimData));
            } else {
                BigDecimal oldSum = groupSumMap.computeIfAbsent(groupNum, k -> BigDecimal.ZERO);
                BigDecimal sum = Optional
                        .ofNullable(getAdjustSheetHandler().getCellValue(row, sumIndex, BigDecimal.class))
                        .orElse(BigDecimal.ZERO);
                // Example: rows of 100 and 30, where the second needs negating, give a group sum
                // of 70.
                groupSumMap.put(groupNum, AdjustOperationHelper.isRedirectNegate(getModelId(), rowDimData)
                        ? oldSum.add(sum.negate()) : oldSum.add(sum));
                rowDimData.clear();
            }
        }
        int debitIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforedebit" : "debit");
        int crebitIndex = positionManger.getColIndexBySign(isMultiCurrencySave()
                ? "cvtbeforecredit" : "credit");
        Table<Integer, Integer, Object> updateValue = HashBasedTable.create();
        gNum2RowMap.forEach((gNum, groupRow) -> {
            String balPos = balanceRows.get(groupRow);
            if (balPos != null) {
                BigDecimal sumVal = groupSumMap.getOrDefault(gNum, BigDecimal.ZERO);
                // Example: a group sum of 70 with no flip for the balancing row gives -70 in
                // summoney or debit. Credit is negated once more and gets 70.
                sumVal = AdjustOperationHelper.isRedirectNegate(getModelId(), groupDataMap.get(gNum)) ? sumVal.negate()
                        : sumVal;
                sumVal = sumVal.negate();
                switch (balPos) {
                case "summoney":
                    updateValue.put(groupRow, sumIndex, sumVal);
                    break;
                case "debit":
                    updateValue.put(groupRow, debitIndex, sumVal);
                    break;
                case "credit":
                    updateValue.put(groupRow, crebitIndex, sumVal.negate());
                    break;
                default:
                    break;
                }
            }
        });
        handleMutiUpdateSummuryValue(updateValue);
    }

    /**
     * Resolves money for each row in the table, writes the results back, then recalculates once
     * for the whole sheet. Without an index map, nothing happens.
     */
    protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
        if (CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
            return;
        }
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        Integer summoneyIndex = createOrGetIndexMap().get("summoney");
        Integer rateIndex = createOrGetIndexMap().get("rate");

        Map<String, Long> dimComb = createCommonDimComb();
        List<DimMember> mutiCurrList = null;
        // One node is reused for all rows and cleared at the end of each row, so no values carry
        // over.
        ConvertMoneyNode moneyNode = new ConvertMoneyNode();
        for (Integer row : groupDataTable.rowKeySet()) {
            Map<Integer, Object> rowData = groupDataTable.row(row);
            fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
            if (this.isMultiCurrencySave()) {
                CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
                fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
                // The currency list is loaded only once, and only when a multi-currency row is
                // present.
                if (mutiCurrList == null) {
                    mutiCurrList = getMultipleCurrency(false);
                }
                for (DimMember curMem : mutiCurrList) {
                    CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
                    fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
                }
                // The conversion needs the full member combination: common dimensions plus this
                // row's spread dimension members.
                moneyNode.getDimComb().putAll(dimComb);
                for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
                    Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
                    moneyNode.getDimComb().put(spread.getDimension().getNumber(), (Long) getEffectiveSheet()
                            .getCell(row, dimIndex).getUserObject("membid"));
                }
                // The reader returns the node that is written back below. Its error message is
                // collected against the row.
                moneyNode = getInputMemberReader().resolveConvertInputMoney(moneyNode);
                getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"),
                        moneyNode.getCvtBeforMoneyNode().getRealDebit());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"),
                        moneyNode.getCvtBeforMoneyNode().getRealCredit());
                getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"),
                        moneyNode.getCvtBeforMoneyNode().getRealSummoney());

                getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
                getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());

                // Each extra currency writes to columns named by suffix, e.g. "debit_" plus the
                // currency number.
                moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode) -> {
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("debit_" + curNum), otherNode.getRealDebit());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("credit_" + curNum), otherNode.getRealCredit());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("summoney_" + curNum), otherNode.getRealSummoney());
                    getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate_" + curNum), otherNode.getRate());
                });

            } else {
                // Without multi-currency save, the pre-conversion and rate cells are cleared
                // before single-currency money is resolved.
                getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforedebit"),
                        null);
                getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("cvtbeforecredit"),
                        null);
                getAdjustSheetHandler().setCellValue(row
                        , (Integer) createOrGetIndexMap().get("cvtbeforesummoney"),
                        null);
                getAdjustSheetHandler().setCellValue(row, (Integer) createOrGetIndexMap().get("rate"),
                        null);
                getInputMemberReader().resolveInputMoney(moneyNode);
                getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
            }
            moneyNode.clear();
        }
        calMoney();
    }

    private Map<String, Long> createCommonDimComb() {
        Map<String, Long> commonMemMap = new HashMap<>(16);
        for (CommDimensionEntry commdim : getAdjustModel().getCommDimensionEntries()) {
            // A common dimension without a member is put in as 0.
            commonMemMap.put(commdim.getDimension().getNumber(), commdim.getMember() == null ? 0L : commdim.getMember().getId());
        }
        return commonMemMap;
    }
}

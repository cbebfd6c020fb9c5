/*
 * Keeps the linked amount cells of one spreadsheet row of an adjustment voucher in step after the
 * user edits a single cell. dealCellUpdateValue reads the edited column's entitysign from the
 * header row and picks one of three routines. A debit or credit edit recomputes the summoney
 * columns, a summoney edit recomputes debit or credit, and any other column, such as a rate, is
 * taken as a new rate. Each routine writes new values into the Sheet, appends row, column and
 * value maps to a shared cellValues list for the client, and records changed fields in
 * changeDataMap under the row index. Before-conversion columns carry the cvtbefore prefix and no
 * currency suffix, while converted columns may end in an underscore plus a currency number;
 * converted equals before times rate and before equals converted divided by rate, rounded HALF_UP
 * to the scale from getNewCurrencyScale.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;

/**
 * @Description 处理二维偏移量凭证的公共类
 */
public class AdjustOffsetHelper {

    public static final String SHOW_NUMBER = "showNumber";

    public static final Integer MONEY_PRECISION = 38;

    public static final Integer MONEY_SCALE = 20;

    /**
     * 处理单元格联动值
     *
     * @param adjustmodel 调整上下文
     * @param selectCell  当前选中单元格
     * @param indexmap    列数字段对应唯一标识索引
     * @param sheet       当前数据Sheet
     * @param spreadKey   反写值控件标识
     * @param view        页面模型
     * @param changeDataMap 单元格脏数据
     * @return 联动返回值
     */
    public static List<Map<String, Object>> dealCellUpdateValue(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, Map<Integer, Map<String, BigDecimal>> changeDataMap) {
        // The result list collects every cell touched by the edit, with the edited cell itself
        // appended last, so the caller can send them all to the client in one batch.
        int row = selectCell.getRow();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // An emptied cell needs no recalculation: clearMoney blanks the row's converted amounts
        // and rates, and its updates are returned as this method's result.
        if (selectCell.getValue() == null) {
            cellValues.addAll(clearMoney(indexmap, sheet, spreadKey, view, row, changeDataMap));
            return cellValues;
        }
        int col = selectCell.getCol();
        // Row 0 is the header row, and its cell in the edited column must carry an entitysign user
        // object, or toString throws.
        Cell cell = sheet.getCell(0, col);
        String entitySign = cell.getUserObject("entitysign").toString();
        Cell accountCell = sheet.getCell(row, indexmap.get("Account"));
        List<DimMember> memList = (List<DimMember>) accountCell.getUserObject("KEY_DIM_FLAG");
        Long memid = (Long) accountCell.getUserObject("membid");
        // Linkage runs only when the row's account cell has at least one dimension member and a
        // non-zero member id; otherwise the edit is undone by the else branch at the end.
        if (memList != null && memList.size() > 0 && memid != 0L) {
            QFilter qFilter = new QFilter("id", "=", memid);
            // The row's dirty-data map must exist before the update routines run, because both of
            // them fetch it with get and write into it without a null check.
            if(changeDataMap != null){
                changeDataMap.putIfAbsent(row,new HashMap<>(16));}
            // Only drcrdirect is read from this record by the routines below; the value "1" is
            // treated as a debit-side account, "2" as credit-side, and any other value stops the
            // summoney linkage.
            DynamicObject mem = QueryServiceHelper.queryOne("bcm_accountmembertree", "id,number,name,isleaf,drcrdirect,accounttype", new QFilter[]{qFilter});
            BigDecimal money = (BigDecimal) selectCell.getValue();
            // startsWith also matches the suffixed converted columns, so "debit_USD" goes to the
            // same routine as "debit".
            if (entitySign.startsWith("cvtbeforecredit")
                    || entitySign.startsWith("cvtbeforedebit")
                    || entitySign.startsWith("credit")
                    || entitySign.startsWith("debit")) {
                updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
            } else if (entitySign.startsWith("cvtbeforesummoney")
                    || entitySign.startsWith("summoney")) {
                updateDebitBySummoney(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);

            } else {
                // Any other column is treated as a rate column and the entered value as the new
                // rate. For "rate_USD" the split gives curNumber "USD"; for a plain "rate"
                // curNumber stays null and getNewCurrencyScale falls back to the entity's
                // currency.
                String[] split = entitySign.split("_");
                String curNumber = null;
                if (split.length > 1) {
                    // 当前选中的列是多币种转换列
                    curNumber = split[1];
                }
                updateByRate(adjustmodel, indexmap, sheet, selectCell.getRow(), cellValues, money, curNumber);
            }

            // The edited cell is reported with the value the user typed, after the linked cells.
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, money));

        } else {
            // With no usable account on the row the entered value is discarded in the sheet and a
            // null is sent back for the same cell.
            selectCell.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, selectCell.getCol(), null));
        }
        return cellValues;
    }

    /**
     * Blanks every converted debit, credit, summoney and rate cell in the row, pushes those
     * updates to the client right away, and records null amounts in the dirty-data map.
     */
    private static List<Map<String, Object>> clearMoney(Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, int row, Map<Integer, Map<String, BigDecimal>> changeDataMap) {
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
            String key = entry.getKey();
            // Keys with the cvtbefore prefix match none of these prefixes, so before-conversion
            // amounts survive the clear.
            if (key == null || (!key.startsWith("debit") && !key.startsWith("credit") && !key.startsWith("summoney") && !key.startsWith("rate"))) {
                continue;
            }
            sheet.getCell(row, entry.getValue()).setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, entry.getValue(), null));
        }
        // The updates are sent here directly, and the same list is also returned to the caller.
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);

        // Only the unsuffixed field names are recorded, even when suffixed currency columns were
        // cleared.
        if(changeDataMap != null){
            Map<String, BigDecimal> fieldMap = new HashMap<>(16);
            fieldMap.put("summoney", null);
            fieldMap.put("debit", null);
            fieldMap.put("credit", null);
            // The nulls are merged into the row's dirty-data map, creating it when absent.
            changeDataMap.computeIfAbsent(row, k -> new HashMap<>(16)).putAll(fieldMap);
        }

        return cellValues;
    }

    /**
     * 汇总金额变单元格，借贷（正算）、折前借贷及折前汇总金额（反算）
     * @param adjustmodel 调整上下文
     * @param selectCell  当前选中单元格
     * @param indexmap    列数字段对应唯一标识索引
     * @param sheet       当前数据Sheet
     * @param changeDataMap 单元格脏数据
     * @param entitySign  当前列字段标识
     * @param mem         当前科目信息
     * @param cellValues  回传值
     */
    private static void updateDebitBySummoney(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet, Map<Integer,Map<String,BigDecimal>> changeDataMap, String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {
        String drcrdirect;
        String drcrdirect2;
        // A cvtbefore prefix means the user edited the before-conversion summoney; otherwise the
        // edit was on a converted summoney, possibly with a currency suffix.
        boolean isBefore = entitySign.startsWith("cvtbefore");
        int row = selectCell.getRow();
        if (isBefore) {
            // The account's normal side receives the amount and the other side is cleared, so a
            // debit-side account maps the total to cvtbeforedebit.
            if ("1".equals(mem.getString("drcrdirect"))) {
                //汇总金额
                drcrdirect = "cvtbeforedebit";
                drcrdirect2 = "cvtbeforecredit";
            } else if ("2".equals(mem.getString("drcrdirect"))) {
                //汇总金额
                drcrdirect = "cvtbeforecredit";
                drcrdirect2 = "cvtbeforedebit";
            } else {
                // For an account with neither direction the method returns without touching other
                // cells or the dirty-data map.
                return;
            }
            Cell resultCell = sheet.getCell(row, indexmap.get(drcrdirect));
            BigDecimal money = (BigDecimal) selectCell.getValue();
            Cell delCell = sheet.getCell(row, indexmap.get(drcrdirect2));
            // If the opposite side already holds a value, the total lands there negated and the
            // normal side is cleared. Example: debit-side account, cvtbeforecredit holds 50, user
            // enters 80 → cvtbeforecredit becomes -80 and cvtbeforedebit is cleared.
            if (delCell.getValue() != null) {
                delCell.setValue(money.negate());
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), money.negate()));
                resultCell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), null));
            } else {
                resultCell.setValue(money);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), money));
                delCell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), null));
            }

            // 处理多币种
            for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
                String colSign = entry.getKey();
                if (colSign != null && colSign.startsWith("rate")) {
                    //汇总金额
                    if ("1".equals(mem.getString("drcrdirect"))) {
                        // The two names are reset on each pass because the previous pass stripped
                        // the cvtbefore prefix and appended a currency suffix to them.
                        drcrdirect = "cvtbeforedebit";
                        drcrdirect2 = "cvtbeforecredit";
                    } else if ("2".equals(mem.getString("drcrdirect"))) {
                        drcrdirect = "cvtbeforecredit";
                        drcrdirect2 = "cvtbeforedebit";
                    } else {
                        return;
                    }
                    String[] numberSplit = colSign.split("_");
                    String multiCurNumber = null;
                    if (numberSplit != null && numberSplit.length > 1) {
                        // 当前汇率列是多币种转换列
                        multiCurNumber = numberSplit[1];
                    }
                    Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
                    // A currency whose rate cell is empty is left unchanged.
                    if (rateCell.getValue() != null) {
                        Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
                        // The converted key is the before key without its prefix plus the suffix,
                        // e.g. "cvtbeforedebit" with "USD" gives "debit_USD".
                        drcrdirect = drcrdirect.substring("cvtbefore".length());
                        drcrdirect = StringUtils.isEmpty(multiCurNumber) ? drcrdirect : drcrdirect + "_" + multiCurNumber;
                        resultCell = sheet.getCell(row, indexmap.get(drcrdirect));
                        drcrdirect2 = drcrdirect2.substring("cvtbefore".length());
                        drcrdirect2 = StringUtils.isEmpty(multiCurNumber) ? drcrdirect2 : drcrdirect2 + "_" + multiCurNumber;
                        delCell = sheet.getCell(row, indexmap.get(drcrdirect2));
                        // Example: before total 100 at rate 6.5 with scale 2 gives 650.00.
                        BigDecimal value = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
                        // The same side rule as for the before columns decides whether the
                        // converted amount goes negated to the opposite side.
                        if (delCell.getValue() != null) {
                            delCell.setValue(value.negate());
                            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), value.negate()));
                            resultCell.setValue(null);
                            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), null));
                        } else {
                            resultCell.setValue(value);
                            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), value));
                            delCell.setValue(null);
                            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), null));
                        }
                        // 联动汇总金额
                        String summoneyKey = "summoney";
                        summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : (summoneyKey + "_" + multiCurNumber);
                        Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
                        // The converted summoney gets the same product, so it equals the converted
                        // debit or credit in absolute value.
                        BigDecimal linkageSummoneyValue = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
                        linkageSummoneyCell.setValue(linkageSummoneyValue);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
                    }

                }
            }
        } else {

            // A suffix after the underscore names the currency whose converted columns were
            // edited; without one the unsuffixed columns are used.
            String[] numberSplit = entitySign.split("_");
            String multiCurNumber = null;
            if (numberSplit != null && numberSplit.length > 1) {
                // 当前选中的列是多币种转换列
                multiCurNumber = numberSplit[1];
            }
            String debit = StringUtils.isEmpty(multiCurNumber) ? "debit" : ("debit" + "_" + multiCurNumber);
            String credit = StringUtils.isEmpty(multiCurNumber) ? "credit" : ("credit" + "_" + multiCurNumber);
            if ("1".equals(mem.getString("drcrdirect"))) {
                //借贷
                drcrdirect = debit;
                drcrdirect2 = credit;
            } else if ("2".equals(mem.getString("drcrdirect"))) {

                //借贷
                drcrdirect = credit;
                drcrdirect2 = debit;
            } else {
                return;
            }

            // 联动借贷
            Cell delCell = sheet.getCell(row, indexmap.get(drcrdirect2));
            Cell resultCell = sheet.getCell(row, indexmap.get(drcrdirect));
            BigDecimal money = (BigDecimal) selectCell.getValue();
            // Same side rule as the before-conversion branch: an existing value on the opposite
            // side receives the negated amount.
            if (delCell.getValue() != null) {
                delCell.setValue(money.negate());
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), money.negate()));
                resultCell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), null));
            } else {
                resultCell.setValue(money);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), money));
                delCell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), null));
            }

            Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
            // An empty or zero rate leaves the before-conversion columns untouched, which also
            // avoids division by zero.
            if (rateCell.getValue() != null && ((BigDecimal) rateCell.getValue()).signum() != 0) {
                Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
                // 联动折前借贷
                drcrdirect = "cvtbefore" + drcrdirect;
                if (drcrdirect.contains("_"))drcrdirect = drcrdirect.substring(0, drcrdirect.indexOf("_"));
                Cell linkageCell = sheet.getCell(row, indexmap.get(drcrdirect));
                // Before amount = converted amount ÷ rate, rounded HALF_UP to the scale. For
                // example, 650 ÷ 6.5 at scale 2 gives 100.00.
                BigDecimal value = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
                drcrdirect2 = "cvtbefore" + drcrdirect2;
                if (drcrdirect2.contains("_"))
                    drcrdirect2 = drcrdirect2.substring(0, drcrdirect2.indexOf("_"));
                delCell = sheet.getCell(row, indexmap.get(drcrdirect2));
                if (delCell.getValue() != null) {
                    delCell.setValue(value.negate());
                    // The client receives money here while the sheet cell receives the divided
                    // value.
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), money.negate()));
                    linkageCell.setValue(null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), null));
                } else {
                    linkageCell.setValue(value);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect), money));
                    delCell.setValue(null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(drcrdirect2), null));
                }

                // 联动折前汇总金额
                String summoneyKey = "cvtbeforesummoney";

                Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
                BigDecimal linkageSummoneyValue = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
                linkageSummoneyCell.setValue(linkageSummoneyValue);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
                // The before-conversion summoney cell becomes the new edited cell and the method
                // is re-entered with "cvtbeforesummoney", so the isBefore branch rederives before
                // debit or credit and recomputes every currency's converted columns from it; that
                // branch does not recurse, so the chain stops after one level.
                selectCell = sheet.getCell(row, indexmap.get(summoneyKey));
                updateDebitBySummoney(adjustmodel, selectCell, indexmap, sheet, changeDataMap, summoneyKey, mem, cellValues);
            }
        }
        // The row's map is assumed to exist, created by dealCellUpdateValue. Debit and credit are
        // recorded from the row's cells after linkage.
        if(changeDataMap != null){
            Map<String, BigDecimal> fieldMap = changeDataMap.get(row);

            // The total and the edited field are recorded under the same value taken from
            // selectCell.
            if (selectCell.getValue() == null) {
                fieldMap.put("summoney", null);
                fieldMap.put(entitySign, null);
            } else {
                fieldMap.put("summoney", (BigDecimal) selectCell.getValue());
                fieldMap.put(entitySign, (BigDecimal) selectCell.getValue());

            }
            // Only the unsuffixed debit and credit columns are read here, whatever currency was
            // edited.
            fieldMap.put("debit", (BigDecimal) sheet.getCell(row, indexmap.get("debit")).getValue());
            fieldMap.put("credit", (BigDecimal) sheet.getCell(row, indexmap.get("credit")).getValue());

        }

    }

    /**
     * 出表的借贷金额变联动汇总金额以及折算前借贷金额（反计算），以及借贷（反算）
     * @param adjustmodel 调整上下文
     * @param selectCell  当前选中单元格
     * @param indexmap    列数字段对应唯一标识索引
     * @param sheet       当前数据Sheet
     * @param changeDataMap 单元格脏数据
     * @param entitySign  当前列字段标识
     * @param mem         当前科目信息
     * @param cellValues  回传值
     */
    private static void updateSummoneyByDebit(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet,
                                              Map<Integer, Map<String, BigDecimal>> changeDataMap, String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {
        // An empty amount leaves every cell and the dirty-data map as they are.
        BigDecimal money = (BigDecimal) selectCell.getValue();
        if(money == null )return;
        String drcrdirect;
        // The summoney sign follows the account side: on a debit-side account a credit entry
        // counts negative, on a credit-side account a debit entry does. Example: debit-side
        // account, credit 30 → summoney -30.
        if ("1".equals(mem.getString("drcrdirect"))) {
            if (entitySign.startsWith("credit") || entitySign.startsWith("cvtbeforecredit")) {
                money = BigDecimal.ZERO.subtract(money);
            }

        } else if ("2".equals(mem.getString("drcrdirect"))) {
            if (entitySign.startsWith("debit") || entitySign.startsWith("cvtbeforedebit")) {
                money = BigDecimal.ZERO.subtract(money);
            }

        }
        int row = selectCell.getRow();
        boolean isBefore = entitySign.startsWith("cvtbefore");
        // Converted debit or credit edited: update its summoney, then derive the before-conversion
        // values from the rate.
        if (!isBefore) {
            String[] numberSplit = entitySign.split("_");
            String multiCurNumber = null;
            if (numberSplit != null && numberSplit.length > 1) {
                // 当前选中的列是多币种转换列
                multiCurNumber = numberSplit[1];
            }
            String summoney = StringUtils.isEmpty(multiCurNumber) ? "summoney" : "summoney" + "_" + multiCurNumber;
            Cell summoneyCell = sheet.getCell(row, indexmap.get(summoney));
            // The summoney gets the signed amount, not the raw entry.
            summoneyCell.setValue(money);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoney), money));
            // 联动折前借贷
            Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
            // Without a non-zero rate only the converted summoney changes.
            if (rateCell.getValue() != null && ((BigDecimal) rateCell.getValue()).signum() != 0) {
                Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber);
                if(entitySign.contains("_")){
                    // The currency suffix is dropped because before-conversion columns are shared
                    // by all currencies.
                    entitySign = entitySign.substring(0, entitySign.indexOf("_"));
                }
                String key = "cvtbefore" + entitySign ;
                Cell linkageCell = sheet.getCell(row, indexmap.get(key));
                // The before side keeps the entered sign while the before summoney uses the signed
                // amount. Example: debit-side account, credit_USD 65 at rate 6.5, scale 2 →
                // cvtbeforecredit 10.00 and cvtbeforesummoney -10.00.
                BigDecimal value = ((BigDecimal) selectCell.getValue()).divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
                linkageCell.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));
                // 联动折前汇总金额
                String summoneyKey = "cvtbeforesummoney";
                Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
                BigDecimal linkageSummoneyValue = money.divide((BigDecimal) rateCell.getValue(), scale, RoundingMode.HALF_UP);
                linkageSummoneyCell.setValue(linkageSummoneyValue);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));

                // 联动借贷
                if (entitySign.contains("credit")) {
                    entitySign = "cvtbeforecredit";
                    selectCell = sheet.getCell(row, indexmap.get(entitySign));
                    updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
                    // The opposite before-conversion cell is cleared and reported so only one side
                    // holds an amount.
                    AdjustModelUtil.setBigDecimalValue(sheet.getCell(row, indexmap.get("cvtbeforedebit")), null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforedebit"), null));
                } else if (entitySign.contains("debit")){
                    entitySign = "cvtbeforedebit";
                    selectCell = sheet.getCell(row, indexmap.get(entitySign));
                    updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem, cellValues);
                    AdjustModelUtil.setBigDecimalValue(sheet.getCell(row, indexmap.get("cvtbeforecredit")), null);
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforecredit"), null));
                }
            }
        } else {
            // 联动折前汇总金额
            drcrdirect = "cvtbeforesummoney";
            Cell summoneyCell = sheet.getCell(row, indexmap.get((drcrdirect)));
            summoneyCell.setValue(money);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get((drcrdirect)), money));

            //清除借贷
            String key = entitySign.substring("cvtbefore".length());
            // Any key other than "credit" clears the credit side, so a debit edit clears
            // cvtbeforecredit.
            String clearKey = "credit".equals(key) ? "debit" : "credit";
            Cell clearCell = sheet.getCell(row, indexmap.get("cvtbefore" + clearKey));
            clearCell.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbefore" + clearKey), null));

            // 处理多币种
            for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
                String colSign = entry.getKey();
                if (colSign != null && colSign.startsWith("rate")) {
                    String[] numberSplit = colSign.split("_");
                    String multiCurNumber = null;
                    if (numberSplit != null && numberSplit.length > 1) {
                        // 当前汇率列是多币种转换列
                        multiCurNumber = numberSplit[1];
                    }
                    Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
                    if (rateCell.getValue() != null) {
                        // 联动借贷
                        Integer scale = getNewCurrencyScale(adjustmodel, indexmap, sheet, row, multiCurNumber) ;

                        // Both keys are rebuilt on each pass because the previous pass appended a
                        // currency suffix to them.
                        key = entitySign.substring("cvtbefore".length());
                        clearKey = "credit".equals(key) ? "debit" : "credit";
                        key = StringUtils.isEmpty(multiCurNumber) ? key : key + "_" + multiCurNumber;
                        clearKey = StringUtils.isEmpty(multiCurNumber) ? clearKey : clearKey + "_" + multiCurNumber;
                        if (key.startsWith("cvtbefore") && key.contains("_")) {
                            key = key.substring(0, key.indexOf("_"));
                        }
                        if (clearKey.startsWith("cvtbefore") && clearKey.contains("_")) {
                            clearKey = clearKey.substring(0, clearKey.indexOf("_"));
                        }
                        Cell linkageCell = sheet.getCell(row, indexmap.get(key));
                        // The converted side keeps the entered sign while the converted summoney
                        // uses the signed amount. Example: debit-side account, cvtbeforecredit 10
                        // at rate 6.5, scale 2 → credit 65.00 and summoney -65.00.
                        BigDecimal value = ((BigDecimal) selectCell.getValue()).multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
                        linkageCell.setValue(value);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));

                        //清除借贷
                        clearCell = sheet.getCell(row, indexmap.get(clearKey));
                        clearCell.setValue(null);
                        // The opposite converted side of this currency is cleared so it cannot
                        // hold a stale amount.
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearKey), null));

                        // 联动汇总金额
                        String summoneyKey = "summoney";
                        summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : summoneyKey + "_" + multiCurNumber;
                        Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
                        BigDecimal linkageSummoneyValue = money.multiply((BigDecimal) rateCell.getValue()).setScale(scale, RoundingMode.HALF_UP);
                        linkageSummoneyCell.setValue(linkageSummoneyValue);
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));

                    }
                }
            }
        }
        // After the recursive call entitySign and selectCell point at the before-conversion cell,
        // so the amount is recorded under that cvtbefore key; summoney is always the signed
        // amount.
        if(changeDataMap != null){
            Map<String, BigDecimal> fieldMap = changeDataMap.get(row);
            if (selectCell.getValue() == null) {
                fieldMap.put(entitySign, null);
            } else {
                fieldMap.put(entitySign, (BigDecimal) selectCell.getValue());
            }
            fieldMap.put("summoney", money);
        }
    }

    private static int getNewCurrencyScale(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, String cvtCurrencyNumber) {
        // Both lookups go through the model number resolved from the model id.
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()), adjustmodel.getScenarioId());

        // The account number comes from the row's Account cell and is one of the inputs to the
        // scale lookup.
        String accNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Account")).getUserObject("membnumber");
        // A null currency number means the entity's own currency, used for the unsuffixed
        // converted columns.
        if (cvtCurrencyNumber == null) {
            IDNumberTreeNode orgNode;
            // For the processes OrgRelaProcessMembPool.isRelaProcess accepts, the entity comes
            // from the model's belonging org; otherwise from the Entity column of this row.
            if (OrgRelaProcessMembPool.isRelaProcess(adjustmodel.getProcess())) {
                orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()),adjustmodel.getBelongOrg());
            } else {
                String orgNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Entity")).getUserObject("membnumber");
                orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(adjustmodel.getModelId()), orgNum);
            }

            cvtCurrencyNumber = orgNode.getCurrency();
        }
        // The scale is resolved from model, scenario number, currency and account together, so
        // different accounts in one currency can round differently.
        return CurrencyScaleHandler.getNewCurrencyScale(adjustmodel.getModelId(), sceneNode.getNumber(), cvtCurrencyNumber, accNum);
    }

    /**
     * 根据汇率取得对应的汇总金额与具体币种的借贷金额的联动值
     */
    public static void updateByRate(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, List<Map<String, Object>> cellValues, BigDecimal rate, String cvtCurrencyNumber) {
        // Before-conversion cells are always the unsuffixed ones; converted cells get the currency
        // suffix when a currency number is given.
        Cell beforeDebitCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforedebit"));
        Cell beforeCreditCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforecredit"));
        Cell beforeSummoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforesummoney"));
        Cell debitCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)));
        Cell creditCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)));
        Cell summoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)));
        // Clearing the rate blanks only the converted amounts and keeps the before-conversion
        // ones.
        if (rate == null) {
            debitCol.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), null));
            creditCol.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), null));
            summoneyCol.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)), null));
        } else {
            Integer scale = getNewCurrencyScale(adjustmodel, indexmap, effectiveSheet, rowIndex, cvtCurrencyNumber);
            // A before-conversion value wins: it is multiplied out to the converted side, e.g. 100
            // at rate 6.5, scale 2 → 650.00. Only when it is empty is the converted value divided
            // back, and that step is skipped for a zero rate.
            if (beforeDebitCol.getValue() != null) {
                BigDecimal value = ((BigDecimal) beforeDebitCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                debitCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), value));
                // The opposite converted side is reported to the client as null, but its sheet
                // cell keeps its value.
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), null));
            } else if (debitCol.getValue() != null && rate.signum() != 0) {
                BigDecimal value = ((BigDecimal) debitCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
                beforeDebitCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), value));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), null));
            }

            // Credit follows the same rule as debit, with the before-conversion value taking
            // precedence.
            if (beforeCreditCol.getValue() != null) {
                BigDecimal value = ((BigDecimal) beforeCreditCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                creditCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit" : getColumnKey("credit", cvtCurrencyNumber)), value));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit" : getColumnKey("debit", cvtCurrencyNumber)), null));
            } else if (creditCol.getValue() != null && rate.signum() != 0) {
                BigDecimal value = ((BigDecimal) creditCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
                beforeCreditCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), value));
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), null));
            }

            // Summoney follows the same rule; unlike debit and credit no opposite cell is
            // reported.
            if (beforeSummoneyCol.getValue() != null) {
                BigDecimal value = ((BigDecimal) beforeSummoneyCol.getValue()).multiply(rate).setScale(scale, RoundingMode.HALF_UP);
                summoneyCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney" : getColumnKey("summoney", cvtCurrencyNumber)), value));
            } else if (summoneyCol.getValue() != null && rate.signum() != 0) {
                BigDecimal value = ((BigDecimal) summoneyCol.getValue()).divide(rate, scale, RoundingMode.HALF_UP);
                beforeSummoneyCol.setValue(value);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforesummoney"), value));
            }
        }
    }

    /**
     * Joins name and currency with an underscore, e.g. "debit" and "USD" give "debit_USD".
     */
    public static String getColumnKey(String columnName, String cvtCurrencyNumber) {
        return columnName + "_" + cvtCurrencyNumber;
    }


    /**
     * True only for a non-empty sign starting with debit, credit, rate or summoney, including
     * suffixed ones; cvtbefore columns give false.
     */
    public static boolean isMultiCurrencyCol(String entitySign) {
        if (StringUtils.isEmpty(entitySign))return false;
        if(!entitySign.startsWith("debit") && !entitySign.startsWith("credit") && !entitySign.startsWith("rate") && !entitySign.startsWith("summoney"))return false;
        return true;
    }

    /**
     * Maps "1", "2" and "3" to the rate names; any other value maps the row to "1". A null rate
     * string makes the switch throw NullPointerException.
     */
    public static void getRateNumberByEnumValue(int rowIndex, String rate, Map<Integer, String> row2Rate) {
        switch (rate) {
            case "1": row2Rate.put(rowIndex, "ClosingRate");break;
            case "2": row2Rate.put(rowIndex, "AverageRate");break;
            case "3": row2Rate.put(rowIndex, "UserdefinedRate");break;
            default: row2Rate.put(rowIndex, "1");break;
        }
    }
    /**
     * Process numbers for which getLockedF7 also locks the currency field.
     */
    private static final List<String> processList = Lists.newArrayList("ERAdj","ADJ", "CADJ", "CCADJ", "EJE", "EICA", "EIT", "EOE", "ECF", "EOther", "DADJ", "DEJE");
    /**
     * Returns fixed-size lists from Arrays.asList, so callers cannot add or remove entries.
     */
    public static List<String> getLockedF7(String process) {
        boolean isLockCurrency = processList.contains(process);
        if (isLockCurrency) {
            return Arrays.asList("scenario", "year", "period", "process", "currency");
        }
        return Arrays.asList("scenario", "year", "period", "process");
    }
}

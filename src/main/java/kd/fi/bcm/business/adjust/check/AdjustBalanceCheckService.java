/*
 * Checks whether an adjustment's entry rows in a spreadsheet balance debit against credit within
 * each balance group. checkAdjustBalance finds the amount and group columns from markers in the
 * header row and adds each row's amounts into an AdjustBalanceCheckModel per group.
 * getNonBalanceDataWithInfo takes that map and turns every unbalanced group into a localized
 * message listing its rows and both sums. The four-argument overload only reads the balance type
 * from the adjustment before delegating.
 */
package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AdjustBalanceCheckService {

    private final long modelId;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    /** As the five-argument check, with the balance type that the adjustment keeps. */
    public Map<String,AdjustBalanceCheckModel> checkAdjustBalance(boolean calcBefore, AdjustModel adjust, Sheet sheet, List<Integer> rows) {
        return checkAdjustBalance(calcBefore, adjust.getBalancetype(), adjust, sheet, rows);
    }

    /**
     * The debit and credit sums of the given entry rows of the sheet, by balance group (the group
     * number column); amounts before conversion when calcBefore. Of a balanced adjustment, rows
     * without a group (or in G0) are kept under "G0" when they balance, else under "" (the caller
     * gives them a group of their own); an unbalanced adjustment keeps them under "G0".
     */
    public Map<String,AdjustBalanceCheckModel> checkAdjustBalance(boolean calcBefore, int balanceType, AdjustModel adjust, Sheet sheet, List<Integer> rows) {
        // Header cells in row 0 carry an "entitysign" user object naming the field their column
        // shows; if two columns carry the same sign, the later column wins.
        Map<String, Integer> columns = new HashMap<>(16);
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell header = sheet.getCell(0, col);
            Object sign = header == null ? null : header.getUserObject("entitysign");
            if (sign != null) {
                columns.put(sign.toString(), col);
            }
        }
        // With calcBefore the pre-conversion columns are used, e.g. "cvtbeforedebit" instead of
        // "debit"; the group column is the same in both cases.
        String prefix = calcBefore ? "cvtbefore" : "";
        Integer debitCol = columns.get(prefix + "debit");
        Integer creditCol = columns.get(prefix + "credit");
        Integer sumCol = columns.get(prefix + "summoney");
        Integer groupCol = columns.get("groupnum");
        Map<String, AdjustBalanceCheckModel> groups = new LinkedHashMap<>(8);
        for (Integer row : rows) {
            // Each amount is null when its column is absent, its cell is empty, or its text is not
            // a number.
            BigDecimal debit = amount(sheet, row, debitCol);
            BigDecimal credit = amount(sheet, row, creditCol);
            if (debit == null && credit == null) {
                // The sum column is read only when both debit and credit are missing, and the row
                // is skipped only when all three are missing.
                BigDecimal sum = amount(sheet, row, sumCol);
                if (sum == null) {
                    continue;
                }
                // A sum of -150 becomes debit 0 and credit 150; a sum of 0 adds zero to both sides
                // but still records the row in its group.
                debit = sum.signum() > 0 ? sum : BigDecimal.ZERO;
                credit = sum.signum() < 0 ? sum.negate() : BigDecimal.ZERO;
            }
            Object group = groupCol == null || sheet.getCell(row, groupCol) == null ? null : sheet.getCell(row, groupCol).getValue();
            // A blank group cell and an explicit "G0" fall into the same group, and keys are
            // trimmed, so " G1" and "G1" match.
            String key = group == null || group.toString().trim().isEmpty() ? "G0" : group.toString().trim();
            groups.computeIfAbsent(key, k -> new AdjustBalanceCheckModel()).add(row, debit, credit);
        }
        AdjustBalanceCheckModel ungrouped = groups.get("G0");
        // Only the "G0" group is moved. Its debit 100 against credit 80 would move it, and because
        // the entry is removed and re-added, it ends up last in the insertion-ordered map.
        if (balanceType == BalanceTypeEnum.BALANCE.getIndex() && ungrouped != null && ungrouped.getDebitSum().compareTo(ungrouped.getCreditSum()) != 0) {
            groups.remove("G0");
            groups.put("", ungrouped);
        }
        return groups;
    }

    /**
     * Parse failures are swallowed and yield null, so a stray text cell never aborts the check.
     */
    private static BigDecimal amount(Sheet sheet, int row, Integer col) {
        Cell cell = col == null ? null : sheet.getCell(row, col);
        Object value = cell == null ? null : cell.getValue();
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum balanceType, Map<String,AdjustBalanceCheckModel> groups) {
        // One message per balance group whose debit and credit sums differ; nothing is checked when
        // the adjustment need not balance.
        List<String> infos = new java.util.ArrayList<>(8);
        // A null map also yields an empty list, never null.
        if (balanceType != BalanceTypeEnum.BALANCE || groups == null) {
            return infos;
        }
        for (Map.Entry<String, AdjustBalanceCheckModel> e : groups.entrySet()) {
            AdjustBalanceCheckModel m = e.getValue();
            // compareTo is used rather than equals, so 100 and 100.00 count as balanced; a missing
            // sum counts as zero.
            java.math.BigDecimal debit = m.getDebitSum() == null ? java.math.BigDecimal.ZERO : m.getDebitSum();
            java.math.BigDecimal credit = m.getCreditSum() == null ? java.math.BigDecimal.ZERO : m.getCreditSum();
            if (debit.compareTo(credit) != 0) {
                StringBuilder rows = new StringBuilder();
                if (m.getRows() != null) {
                    for (Integer row : m.getRows()) {
                        if (rows.length() > 0) {
                            rows.append(',');
                        }
                        // Row indexes are shown one higher, so rows 0 and 2 are listed as "1,3".
                        rows.append(row + 1);
                    }
                }
                // The group key is empty for the ungrouped rows that the balance check moved under
                // "".
                infos.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                        "第%1$s行分录借贷不平衡（%2$s）：借方合计%3$s，贷方合计%4$s。", "AdjustBalanceCheckService_0", "fi-bcm-business"),
                        rows, e.getKey(), debit.toPlainString(), credit.toPlainString()));
            }
        }
        return infos;
    }
}

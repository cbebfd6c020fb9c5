package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.List;

public class AdjustBalanceCheckModel {
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;
    private List<Integer> rows = new java.util.ArrayList<>(8);

    /** Adds an entry row of the group with its debit and credit amounts (null for none). */
    public void add(int row, BigDecimal debit, BigDecimal credit) {
        rows.add(row);
        debitSum = debit == null ? debitSum : debitSum.add(debit);
        creditSum = credit == null ? creditSum : creditSum.add(credit);
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    public BigDecimal getDebitSum() {
        return debitSum;
    }

    public List<Integer> getRows() {
        return rows;
    }
}

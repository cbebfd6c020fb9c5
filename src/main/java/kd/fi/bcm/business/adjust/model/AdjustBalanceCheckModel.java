package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.List;

public class AdjustBalanceCheckModel {
    private BigDecimal debitSum;
    private BigDecimal creditSum;
    private List<Integer> rows;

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

package kd.fi.bcm.common.adjust;

import java.io.Serializable;
import java.math.BigDecimal;

/** Amount rules of adjustment entries. */
public class AdjustOperationUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The net amount of an entry row: debit minus credit, a missing side counting as zero. */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        return d.subtract(c);
    }
}

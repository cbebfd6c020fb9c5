/*
 * Records the changed amounts of one tab keyed by cell position, in insertion order. It is
 * serializable so it can be stored in the page cache.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;

/**
 * 调整抵销单数据
 *
 */
public class AdjustTabDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 界面发生更改的内容
     */
    private final Map<String, BigDecimal> updateEntryList = new LinkedHashMap<>(16);


    public BigDecimal updateEntryList(int row, int col, Object value) {
        BigDecimal result = InvestUtils.convertToBigDecimal(value);
        // Zero is tested with compareTo, so 0.00 counts as zero too. A zero or null result removes
        // the cell and returns null. Keys are built column first, then row.
        if (result == null || BigDecimal.ZERO.compareTo(result) == 0) {
            updateEntryList.remove(ExcelUtils.xy2Pos(col, row));
            result = null;
        } else {
            updateEntryList.put(ExcelUtils.xy2Pos(col, row), result);
        }
        return result;
    }

    public boolean isEmpty() {
        return updateEntryList.isEmpty();
    }


    public void forEach(BiConsumer<String, BigDecimal> action) {
        this.updateEntryList.forEach(action);
    }
}

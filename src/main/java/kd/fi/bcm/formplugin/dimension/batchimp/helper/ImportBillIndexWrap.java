/*
 * Pairs an import row with its position in the source list. Wrapped rows can then be regrouped and
 * later sorted back into their original order through compareTo.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;

public class ImportBillIndexWrap implements Comparable<ImportBillIndexWrap> {
    /**
     * importData
     */
    private ImportBillData bill;
    /**
     * data index in loop body list
     */
    private int listIndex;

    public ImportBillIndexWrap(ImportBillData bill, int listIndex) {
        this.bill = bill;
        this.listIndex = listIndex;
    }

    /**
     * Element i gets index i. A null or empty input returns the shared immutable empty list, so
     * callers must not add to the result in that case.
     */
    public static List<ImportBillIndexWrap> buildWrapList(List<ImportBillData> bills) {
        if (CollectionUtils.isEmpty(bills)) {
            return Collections.EMPTY_LIST;
        }
        List<ImportBillIndexWrap> wraps = new ArrayList<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            wraps.add(new ImportBillIndexWrap(bills.get(i), i));
        }

        return wraps;
    }

    public ImportBillData getBill() {
        return bill;
    }

    public void setBill(ImportBillData bill) {
        this.bill = bill;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    @Override
    public int compareTo(ImportBillIndexWrap another) {
        // Sorts by ascending list index, so the wrapper at index 3 sorts before the one at index
        // 7. Integer.compare avoids the overflow a subtraction could give.
        return Integer.compare(listIndex, another.listIndex);
    }
}

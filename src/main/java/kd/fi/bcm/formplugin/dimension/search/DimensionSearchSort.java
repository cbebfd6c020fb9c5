/*
 * Holds a search hit's row index and long number, optionally with a pair of Long values, through
 * plain getters and setters. STORAGE, LABEL and NOT_SHARE all equal 2, so a stored code alone
 * cannot tell them apart.
 */
package kd.fi.bcm.formplugin.dimension.search;

import kd.fi.bcm.common.Pair;

public class DimensionSearchSort {

    public static final int DYNAMIC = 1;

    public static final int STORAGE = 2;

    public final static int LABEL = 2;

    public final static int NOT_SHARE = 2;

    public final static int SHARE = 3;

    private int index;

    private String longNumber;

    private Pair<Long, Long> pair;

    public DimensionSearchSort(int index, String longNumber) {
        this.index = index;
        this.longNumber = longNumber;
    }

    /**
     * The two-argument constructor leaves pair null.
     */
    public DimensionSearchSort(int index, String longNumber, Pair<Long, Long> pair) {
        this.index = index;
        this.longNumber = longNumber;
        this.pair = pair;
    }

    public Pair<Long, Long> getPair() {
        return pair;
    }

    public void setPair(Pair<Long, Long> pair) {
        this.pair = pair;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}

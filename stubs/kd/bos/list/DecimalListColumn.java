// Stand-in for the host platform: a number column of a list.
package kd.bos.list;

/**
 * Holds a number column's display settings and formats nothing itself; zeros are shown unless
 * turned off.
 */
public class DecimalListColumn extends ListColumn {
    private boolean zeroShow = true;
    private boolean noDisplayScaleZero;
    private String displayFormatString;

    public DecimalListColumn() {
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}

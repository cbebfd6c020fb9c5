package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.spread.domain.view.Sheet;


public class PositionInfo {

    public boolean formulaStartCol() {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2136; formplugin/invest/sheet/InvLimSheetPlugin.java:2137
        return false;
    }

    public boolean formulaStartRow() {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2136
        return false;
    }

    public boolean endRow() {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2137
        return false;
    }

    public PositionInfo(Sheet effectiveSheet, boolean isFloatRow) {
        // PENDING ctor formplugin/invest/sheet/InvLimSheetPlugin.java:2132
    }

}

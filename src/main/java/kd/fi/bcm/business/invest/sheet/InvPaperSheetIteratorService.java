package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.spread.domain.view.Sheet;


public class InvPaperSheetIteratorService {

    public Object newCellsFromCell(Object value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:271
        return null;
    }

    public void iterationRelationCell(Object value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:637
    }

    public Object findHeadCells(int index, int index2, Object value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1304; formplugin/invest/sheet/InvLimSheetPlugin.java:1313
        return null;
    }

    public void iterationAccCell(Object value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1825
    }

    public Object iterationValueCellAxis(Object value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2285
        return null;
    }

    public InvPaperSheetIteratorService(Sheet effectiveSheet, String spreadType) {
        // PENDING ctor formplugin/invest/sheet/InvLimSheetPlugin.java:218
    }

}

package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;


public class InvPaperSheetIteratorService {

    public void newCellsFromCell(QuadraConsumer<Integer, Integer, Integer, Integer> value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:271
    }

    public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:637
    }

    public void findHeadCells(int index, int index2, PentaConsumer<Cell, Cell, Cell, Cell, Cell> value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1304; formplugin/invest/sheet/InvLimSheetPlugin.java:1313
    }

    public void iterationAccCell(Consumer<Cell> value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1825
    }

    public void iterationValueCellAxis(HexaConsumer<Cell, Cell, Cell, Cell, Cell, Cell> value) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:2285
    }

    /** An operation on the six cells of one value: relation, unit org, shareholder, invested company, account and value cell. */
    @FunctionalInterface
    public interface HexaConsumer<A, B, C, D, E, F> {

        void accept(A a, B b, C c, D d, E e, F f);
    }

    public InvPaperSheetIteratorService(Sheet effectiveSheet, String spreadType) {
        // PENDING ctor formplugin/invest/sheet/InvLimSheetPlugin.java:218
    }

}

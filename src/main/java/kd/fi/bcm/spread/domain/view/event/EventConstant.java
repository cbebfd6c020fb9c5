package kd.fi.bcm.spread.domain.view.event;

/**
 * Names of the spread's client actions that plug-ins listen for.
 */
public class EventConstant {

    private EventConstant() {
    }

    public enum ActionName {
        UPDATE_VALUE, UPDATE_MULVALUE, UPDATE_FORMULA, UPDATE_MULFORMULA, ADD_ROW, ADD_COL, REMOVE_ROW, REMOVE_COL,
        INSERT_COPIED_CELL, CELL_SELECT
    }
}

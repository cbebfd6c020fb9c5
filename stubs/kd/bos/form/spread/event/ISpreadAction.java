// Stand-in for the host platform: the service that handles the actions a form's spreadsheets send; each action has its method.
package kd.bos.form.spread.event;

public interface ISpreadAction {

    default void selectedSpread(SpreadEvent event) {
    }

    default void updateCellValue(SpreadEvent event) {
    }

    default void updateFormula(SpreadEvent event) {
    }

    default void askExecute(SpreadEvent event) {
    }

    default void showCellDimInfo(SpreadEvent event) {
    }

    default void getLookupData(SpreadEvent event) {
    }

    default void invokePluginMethod(SpreadEvent event) {
    }

    /** The button of a cell of the F7 type was clicked (invoke parameters r, c). */
    default void f7Click(SpreadEvent event) {
    }

    /** The f(x) of the sheet was clicked on a cell (invoke parameters r, c): the formula panel of that cell. */
    default void showFormulaPanel(SpreadEvent event) {
    }

    default void addRows(SpreadEvent event) {
    }

    default void addColumns(SpreadEvent event) {
    }

    default void deleteRows(SpreadEvent event) {
    }

    default void deleteColumns(SpreadEvent event) {
    }

    default void insertRangeRow(SpreadEvent event) {
    }

    default void insertRangeCols(SpreadEvent event) {
    }

    default void delRangeRow(SpreadEvent event) {
    }

    default void delRangeCols(SpreadEvent event) {
    }

    /** Calls the method of the named action; false for an unknown action. */
    default boolean dispatch(String action, SpreadEvent event) {
        switch (action) {
            case "selectedSpread": selectedSpread(event); return true;
            case "updateCellValue": updateCellValue(event); return true;
            case "updateFormula": updateFormula(event); return true;
            case "askExecute": askExecute(event); return true;
            case "showCellDimInfo": showCellDimInfo(event); return true;
            case "getLookupData": getLookupData(event); return true;
            case "invokePluginMethod": invokePluginMethod(event); return true;
            case "f7Click": f7Click(event); return true;
            case "showFormulaPanel": showFormulaPanel(event); return true;
            case "addRows": addRows(event); return true;
            case "addColumns": addColumns(event); return true;
            case "deleteRows": deleteRows(event); return true;
            case "deleteColumns": deleteColumns(event); return true;
            case "insertRangeRow": insertRangeRow(event); return true;
            case "insertRangeCols": insertRangeCols(event); return true;
            case "delRangeRow": delRangeRow(event); return true;
            case "delRangeCols": delRangeCols(event); return true;
            default: return false;
        }
    }
}

package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;

import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;

public class InvestSpreadFormulaHandler {

    private final InvestFormulaContext context;

    public InvestSpreadFormulaHandler(InvestFormulaContext context) {
        this.context = context;
    }

    public InvestFormulaContext getContext() {
        return context;
    }

    /**
     * The investment formula a cell carries: its "investformula" user object when set, else its
     * own formula; "" when it has neither.
     */
    public static String getCellFormula(kd.fi.bcm.spread.domain.Cell cell) {
        if (cell == null) {
            return "";
        }
        Object f = cell.getUserObject("investformula");
        if (f != null && !f.toString().isEmpty()) {
            return f.toString();
        }
        return cell.getFormula() == null ? "" : cell.getFormula();
    }

    public void addEndRowOrCol(int index, int startRow, int startCol) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1010
    }

    public void updateInvestRelaHead(int startRow, int startCol, int index, InvLimSheetHeadInfo headInfo) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1014
    }

    public void floatSheetFormula(SpreadManager spreadModel, Long orgId, String spreadType, int floatCount) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1431
    }

    public void calculateSpreadManagerFormulas(long id, SpreadManager spreadModel) {
        // PENDING formplugin/invest/sheet/InvLimSheetPlugin.java:1634
    }

}

package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;

import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;

public class InvestSpreadFormulaHandler {

    public InvestSpreadFormulaHandler(InvestFormulaContext context) {
        // context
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

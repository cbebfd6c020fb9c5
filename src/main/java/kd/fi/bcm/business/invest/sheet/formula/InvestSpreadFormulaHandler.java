package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.spread.domain.view.SpreadManager;

import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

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

    /**
     * Makes room for relation slot index at the end of the relation area of the context's sheet: a row
     * below the head row (relations floating by row) or a column right of the head column.
     */
    public void addEndRowOrCol(int index, int startRow, int startCol) {
        Sheet sheet = effectiveSheet();
        if (sheet == null) {
            return;
        }
        if (context.isFlowRow()) {
            sheet.insertRow(startRow + index);
        } else {
            sheet.insertColumn(startCol + index);
        }
    }

    /**
     * Writes the head of relation slot index into the context's sheet: shareholder, invested company and
     * relation type (with its category) and, in the "dimSetting_V2.0" layout, the unit org (the
     * context's org), each as shown name with number, id and name user objects.
     */
    public void updateInvestRelaHead(int startRow, int startCol, int index, InvLimSheetHeadInfo headInfo) {
        Sheet sheet = effectiveSheet();
        if (sheet == null || headInfo == null) {
            return;
        }
        int headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        setHead(headCell(sheet, startRow, startCol, index, 0), headInfo.getShareholderId(), headInfo.getShareholderNumber(),
                headInfo.getShareholderName());
        setHead(headCell(sheet, startRow, startCol, index, 1), headInfo.getInvestedCompanyId(), headInfo.getInvestedCompanyNumber(),
                headInfo.getInvestedCompanyName());
        Cell rlt = headCell(sheet, startRow, startCol, index, 2);
        rlt.setValue(headInfo.getRelationTypeName());
        rlt.setUserObject("number", headInfo.getRelationType());
        rlt.setUserObject("name", headInfo.getRelationTypeName());
        rlt.setUserObject("InvRelaTypeEnum", headInfo.getRelationType());
        rlt.setUserObject("categorized", headInfo.getCategorized());
        if (headLength > 3 && context.getMergeOrgId() != null) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(context.getModelId(), context.getMergeOrgId());
            if (org != null) {
                setHead(headCell(sheet, startRow, startCol, index, 3), org.getId(), org.getNumber(), org.getName());
            }
        }
    }

    /**
     * Applies the investment formulas to the floating relation slots: each value cell of the relations after the first
     * takes the formula (and its "investformula") of the first relation's cell of the same account, unless it has one
     * of its own; the investment functions read the relation of the slot they stand in.
     */
    public void floatSheetFormula(SpreadManager spreadModel, Long orgId, String spreadType, int floatCount) {
        if (spreadModel == null || spreadModel.getBook() == null || floatCount < 2) {
            return;
        }
        Sheet sheet = spreadModel.getBook().getSheet(0);
        boolean floatRow = kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        int startRow = sheet.getUserObject("startRow") instanceof Number ? ((Number) sheet.getUserObject("startRow")).intValue() : 0;
        int startCol = sheet.getUserObject("startCol") instanceof Number ? ((Number) sheet.getUserObject("startCol")).intValue() : 0;
        int accounts = floatRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        int headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        for (int account = (floatRow ? startCol : startRow) + headLength; account < accounts; account++) {
            Cell first = floatRow ? sheet.getCell(startRow + 1, account) : sheet.getCell(account, startCol + 1);
            String formula = getCellFormula(first);
            if (formula.isEmpty()) {
                continue;
            }
            for (int slot = 2; slot <= floatCount; slot++) {
                Cell cell = floatRow ? sheet.getCell(startRow + slot, account) : sheet.getCell(account, startCol + slot);
                if (getCellFormula(cell).isEmpty()) {
                    cell.setFormula(first.getFormula());
                    cell.setUserObject("investformula", first.getUserObject("investformula"));
                }
            }
        }
    }

    /**
     * Calculates the investment formulas of the sheet of the merge organisation orgId: each value cell of a relation slot
     * that carries one (getCellFormula) takes its value, evaluated for the slot's shareholder and investee in the
     * context's period (InvestFormulaCalculator).
     */
    public void calculateSpreadManagerFormulas(long orgId, SpreadManager spreadModel) {
        if (spreadModel == null || spreadModel.getBook() == null) {
            return;
        }
        Sheet sheet = spreadModel.getBook().getSheet(0);
        String spreadType = kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService.getSpreadType(sheet, null);
        if (context.getMergeOrgId() == null) {
            context.setMergeOrgId(orgId);
        }
        new kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService(sheet, spreadType).iterationValueCellAxis(
                (rltCell, unitOrgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                    String formula = getCellFormula(valueCell);
                    Object shareholder = shareholderCell.getUserObject("number");
                    Object investee = investedCell.getUserObject("number");
                    if (formula.isEmpty() || shareholder == null || investee == null) {
                        return;
                    }
                    valueCell.setValue(new InvestFormulaCalculator(context, sheet, shareholder.toString(), investee.toString()).calculate(formula));
                });
    }

    private Sheet effectiveSheet() {
        SpreadManager sm = context.getSheet();
        return sm == null || sm.getBook() == null ? null : sm.getBook().getSheet(0);
    }

    private Cell headCell(Sheet sheet, int startRow, int startCol, int index, int offset) {
        return context.isFlowRow() ? sheet.getCell(startRow + index, startCol + offset) : sheet.getCell(startRow + offset, startCol + index);
    }

    private static void setHead(Cell cell, Long id, String number, String name) {
        cell.setValue(name);
        cell.setUserObject("id", id);
        cell.setUserObject("number", number);
        cell.setUserObject("name", name);
    }

}

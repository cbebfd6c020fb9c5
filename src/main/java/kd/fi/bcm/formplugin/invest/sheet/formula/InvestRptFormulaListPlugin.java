/*
 * Shows a list of formulas passed in through the "formulas" custom parameter. The user picks one
 * with OK or a double-click, and the plugin returns its row index and text to the parent form,
 * then closes. afterCreateNewData parses the string into function expressions and writes one grid
 * row per expression. The OK click and the row double-click both end in openLinkQuery.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 报表公式列表界面
 */
public class InvestRptFormulaListPlugin extends AbstractFormPlugin {
    private static final String KEY_FORMULALIST = "formulalist";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String FORMULA = "formula";

    @Override
    public void initialize() {
        super.initialize();
        // The buttons must be registered here, or click would never receive their events.
        this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL});
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        // A double-click on a row takes the same return path as OK, using the clicked row.
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                InvestRptFormulaListPlugin.this.rowDoubleClick(evt);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 展现公式
        String formulas = (String) this.getView().getFormShowParameter().getCustomParam("formulas");
        // Rows follow the order returned by analyticFun. An empty result creates no rows.
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulas);

        IDataModel dataModel = this.getModel();
        int rowCount = lstFormula.size();
        this.getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
        for (int i = 0; i < rowCount; i++) {
            dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);
            StringBuffer stringBuffer = new StringBuffer();
            // Each expression is rendered back to text, and that text is what gets stored and
            // later returned.
            lstFormula.get(i).output(stringBuffer, null);
            dataModel.setValue(FORMULA, stringBuffer.toString(), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(KEY_BTNOK)) {
            EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
            int[] rowSelect = entryGrid.getSelectRows();
            // With no row selected, a tip is shown and the form stays open.
            if (rowSelect.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择公式", "RptFormulaListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // When several rows are selected, only the first is used.
            this.openLinkQuery(rowSelect[0]);
        } else if (control.getKey().equals(KEY_BTNCANCEL)) {
            this.getView().close();
        }
    }

    private void rowDoubleClick(RowClickEvent evt) {
        this.openLinkQuery(evt.getRow());

    }

    private void openLinkQuery(int rowSelect) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        String formulaStr = entryGrid.getModel().getValue(FORMULA, rowSelect).toString();
        Map<String, Object> result = new HashMap<String, Object>();
        // The parent receives the grid row index under "rowSelect" and the formula text under
        // "formula".
        result.put("rowSelect", rowSelect);
        result.put(FORMULA, formulaStr);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

}

/*
 * Lists the formulas parsed from the "formulas" custom parameter, one grid row per parsed function
 * expression. Pressing OK with a row selected, or double-clicking a row, returns that row's index
 * and formula text to the parent form and closes the dialog. Cancel closes it without returning
 * data.
 */
package kd.fi.bcm.formplugin.report;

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

public class RptFormulaListPlugin extends AbstractFormPlugin {
	
	private static final String KEY_FORMULALIST = "formulalist";
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	private static final String FORMULA = "formula";

	@Override
	public void initialize() {
		
		super.initialize();
		addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
		
	}
	
	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getControl("formulalist");
		// A double click goes down the same return path as OK, using the clicked row.
		entryGrid.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowDoubleClick(RowClickEvent evt) {
				rowDoubleClick(evt);
			}
			
		});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String formulas = (String) getView().getFormShowParameter().getCustomParam("formulas");
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulas);
		IDataModel dataModel = this.getModel();
		int rowCount = lstFormula.size();
		// All rows are created first, then filled by index, so row i holds the text of lstFormula
		// element i.
		this.getModel().batchCreateNewEntryRow("formulalist", rowCount);
		for (int i=0;i<rowCount;i++) {
			dataModel.setEntryCurrentRowIndex("formulalist", i);
			StringBuffer stringBuffer = new StringBuffer();
			// output writes the expression's text form into the buffer, and that text is what the
			// row stores.
			lstFormula.get(i).output(stringBuffer, null);
			dataModel.setValue(FORMULA, stringBuffer.toString(), i);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		if(control.getKey().equals(KEY_BTNOK)) {
			EntryGrid entryGrid = this.getControl("formulalist");
			// Only the first selected row is used, even when several are selected.
			int[] rowSelect = entryGrid.getSelectRows();
			if (rowSelect.length <= 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择公式","RptFormulaListPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			openLinkQuery(rowSelect[0]);
		} else if(control.getKey().equals(KEY_BTNCANCEL)) {
			getView().close();
		}
	}
	
	private void rowDoubleClick(RowClickEvent evt) {
		openLinkQuery(evt.getRow());
	}
	
	private void openLinkQuery(int rowSelect) {
		EntryGrid entryGrid = this.getControl("formulalist");
		// The text comes back from the grid's formula column, not from the parsed list.
		String formulaStr = entryGrid.getModel().getValue(FORMULA, rowSelect).toString();
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("rowSelect", rowSelect);
		result.put(FORMULA, formulaStr);
		getView().returnDataToParent(result);
		getView().close();
	}

}

/*
 * A read-only spreadsheet view shows the formulas behind a template's cells. The spread model
 * comes from the page cache or the sm custom parameter, and the sheet JSON comes from the json
 * parameter. On new data, handelTemplate turns each formula cell not marked isChanged into a
 * display string and pushes the JSON and then those values to the client; afterwards the effective
 * sheet is locked. F7 lookups do nothing. A formula returned by a child dialog is written to the
 * selected cell on the server and the client.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class SheetFormulaViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {
    private static final String SPREADKEY = "template_spread";
    /**
     * getSpreadModel fills this lazily, and cacheSpreadModel replaces it.
     */
    private SpreadManager spreadManager;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Cell texts are prepared and sent before the sheet is locked below.
        handelTemplate();
        SpreadEasyInvoker spreadInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        spreadInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
        Sheet st = this.getEffectiveSheet();
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(),
                "template_spread", Collections.singletonList(st.getSheetName()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without an orgid parameter, the toolbar is hidden.
        if (this.getFormCustomParam("orgid") == null) {
            this.getView().setVisible(false,"toolbarap");
        }
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(),
                "template_spread", MapInitHelper.ofMap("isHide",true));
    }

    private void handelTemplate() {
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        // In batch mode, calls are queued until startToInvoke at the end of the method.
        spreadEasyInvoker.setBatch(true);
        SpreadManager sm = getSpreadModel();
        List<Map<String, Object>> contents = new ArrayList<>(10);

        // Only the first sheet is scanned.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula() && ! isChanged(cell)) {
                // The three parts are joined with "=" after a leading "=". Example: the handler
                // returns A, the formula is B and fp is C, giving "=A=B=C"; a missing fp appears
                // as "null".
                String formula = "=" + String.join("=",InvestSpreadFormulaHandler.getCellFormula(cell) ,  cell.getFormula() , cell.getUserObject("fp")+"");
                // The server-side value is overwritten with the display text so that the model
                // matches the client.
                cell.setValue(formula);
                contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), formula));

            }
        });
        // The sheet JSON is sent before the cell values, so the values land on the loaded sheet
        // and are not replaced by it.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),
                "template_spread",getJson());
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),
                "template_spread", contents);

        spreadEasyInvoker.lockAllToolbarItems(true,SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
                SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
        // This sends the queued toolbar lock.
        spreadEasyInvoker.startToInvoke();
    }

    private String getJson() {
        return (String) this.getView().getFormShowParameter().getCustomParam("json");
    }

    private boolean isChanged(Cell cell){
        //单元格的userObject中带有isChanged标记即视为已修改
        return cell.getUserObject().get("isChanged") != null;
    }

    @Override
    public void spreadF7Click(int r, int c) {
        //禁止弹出F7，什么也不用做
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        //禁止弹出F7，什么也不用做
    }

    @Override
    public SpreadManager getSpreadModel() {
        // The page cache is checked first. The sm parameter is used only until cacheSpreadModel
        // has stored a model.
        if (spreadManager == null) {
            String cacheModel = getPageCache().get(KEY_SPREAD_MODEL);
            if (cacheModel == null) {
                spreadManager = JsonSerializerUtil.toSpreadManager(
                        (String) getView().getFormShowParameter().getCustomParam("sm"));
            } else {
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
            }
        }
        return spreadManager;
    }

    @Override
    public String toSerialSpreadModel(SpreadManager sm) {
        return toByteSerialized(sm);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // A null model skips the cache write but still clears the field, so the next
        // getSpreadModel call reloads from the cache or the parameter.
        if (sm != null) {
            getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
        }
        this.spreadManager = sm;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // If the child closes without returning data, nothing changes.
        if (evt.getReturnData() != null) {
            handleCallBackFormula(evt.getReturnData().toString());
        }
    }

    private void handleCallBackFormula(String returndata) {
        // The target is the top-left cell of the current selection; any other selected cells are
        // ignored.
        Cell currentCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        //把公式赋值到cell,界面也赋值,然后调用setFormulaMethod对单元格赋值、重算、然后赋值
        currentCell.setFormula(returndata);
        // The value is cleared so that the server cell holds only the new formula.
        currentCell.setValue("");
        Map<String, Object> formula = new HashMap<>(16);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), currentCell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), currentCell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),
                "template_spread", Lists.newArrayList(formula));

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        spreadEasyInvoker.setBatch(true);
        // After the formula is set, the client cell gets "=" plus the returned text as its value,
        // and its formula is emptied, in the same form handelTemplate uses.
        spreadEasyInvoker.updataValue(currentCell.getRow(), currentCell.getCol(),
                "=" + returndata);
        spreadEasyInvoker.setFormula(currentCell.getRow(), currentCell.getCol(), "");
        spreadEasyInvoker.startToInvoke();
        cacheSpreadModel();
    }

}

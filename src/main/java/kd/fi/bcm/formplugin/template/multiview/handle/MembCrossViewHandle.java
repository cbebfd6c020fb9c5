/*
 * Renders the combination view from a copy of the spread. It loads the style JSON, locks the
 * toolbar and builds combinations on the copy. It then colours edited combination cells, writes
 * combination names or member messages into data cells, and locks the sheet. Last, it copies
 * cross_nums from the copy back into the original first sheet and re-caches the model. The copy is
 * fetched once per handle and shared by the build, display and sync steps, so buildCrossMember
 * must run before the two steps that read it.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MembCrossViewHandle extends AbstractViewHandle {
	/**
	 * Lazily filled by getCopySpreadManager; because ViewFactory creates a new handle for each
	 * switch, every switch fetches its own copy.
	 */
	private SpreadManager copySpread;
	
	@Override
	public void doHandleView() {
		displayStyle();
		controlWholeToolBarItems(true);
		buildCrossMember();
		drawEditCrossColor();
		displayCrossMemberInfo();
		lockSheet();
		syncroCopySpread2copyOriginalSpread();
		MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false, true);
	}
	
	private SpreadManager getCopySpreadManager() {
        if (copySpread == null) {
        	copySpread = plugin.getCopyOfSpread();
        }
        return copySpread;
	}
	
	/**
	 * Walks every area range on the copy's first sheet and sends formula clears before value
	 * updates; the model is re-cached only if a formula cell was seen.
	 */
	private void displayCrossMemberInfo() {
		SpreadManager sm = getCopySpreadManager();
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Object>> cellValues = new ArrayList<>();
        List<Map<String, Object>> formulas = new ArrayList<>();
        Recorder<Boolean> hasFormula = new Recorder<>(false);
        sm.getAreaManager().forEach(area -> {
            sheet.iteratorRangeCells(new RangeModel(area.getKey().getAreaRange()), (cell) -> {
                if (cell.isMdDataDomain()) {
                    // Cells flagged not_cross show their cross_name user object, or a localized
                    // placeholder when that object is absent.
                    if (cell.getUserObject("not_cross",false)){
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getUserObject("cross_name", ResManager.loadKDString("找不到组合名称", "MembCrossViewHandle_0", "fi-bcm-formplugin", new Object[0]))));
                    }else{
                        Map<String, Object> map = updateMemberMessage(cell);
                        // An empty member message adds no update, so that cell keeps whatever the
                        // client already shows.
                        if(!map.isEmpty()){
                            cellValues.add(map);
                        }
                    }
                } else {
                    // Non-data cells inside an area that carry a value are blanked by sending a
                    // null value.
                    if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                }
                if (StringUtils.isNotEmpty(cell.getFormula())) {
                    // The formula is sent as null, so formulas in area cells are cleared on the
                    // client while the server model keeps them.
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                    hasFormula.setRecord(true);
                }
            });
        });
        if (!formulas.isEmpty()) {
        	SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
        	SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
		}
        // 重新缓存模板
        if (hasFormula.getRecord()) {
        	plugin.cacheSpreadModel();
        }	
	}
	
	private void syncroCopySpread2copyOriginalSpread() {
		// 将副本中的组合编号同步到原模板的第一个sheet
		SpreadManager copySpread = getCopySpreadManager();
		Sheet copySheet = copySpread.getBook().getSheet(0);
		Sheet sheet = getEffectiveSheet();
		copySpread.getAreaManager().forEach((area) -> {
			// Uses the same row and column on the original sheet, so both sheets must share the
			// area layout built on the copy.
			copySheet.iteratorRangeCells(new RangeModel(area.getKey().getAreaRange()), (cell) -> {
				if (cell.isMdDataDomain()) {
					// Data-domain cells take the copy's cross_nums, including a null when the copy
					// has none.
					sheet.getCell(cell.getRow(), cell.getCol()).setUserObject("cross_nums", cell.getUserObject("cross_nums"));
				} else {
					// Non-data cells lose any cross_nums, so after the sync only cells the copy
					// marks as data domain hold the value.
					sheet.getCell(cell.getRow(), cell.getCol()).removeUserObject("cross_nums");
				}
			});
		});
        // 重新缓存模板
        plugin.cacheSpreadModel();
	}
	
	private void buildCrossMember() {
		// The builder works on the copy, not on the plugin's spread model that the client sheet
		// reflects.
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(getCopySpreadManager(), plugin.getTemplateModel());
		builder.doBuildReport(false, true);
	}
	
	private void drawEditCrossColor() {
		// Paints the background only of cells in the plugin's own spread model whose edit_cross
		// user object is true; a missing object counts as false.
		SpreadEasyInvoker.setCellStyleMethod(plugin.getSpreadModel(), plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#AAD4FF") ,true,(cell)->(cell.getUserObject("edit_cross",false)));
	}

	@Override
	protected String getViewTabKey() {
		return ViewSwitchers.TAB_CROSS_VIEW;
	}

	@Override
	protected String[] getVisibleCtrlKeys() {
		// Only the three combination buttons show here; btn_component stays hidden in this view.
		return new String[] {"btn_clearcross", "btn_restorecross", "btn_modifycross"};
	}

}

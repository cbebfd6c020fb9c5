/*
 * Renders the member view on the plugin's own spread model. It loads the style JSON and locks the
 * toolbar, then colours dimension header cells. It writes member messages into each area's header
 * row and column and blanks other area cells. It sets F7 cell types for fuzzy or exact lookup,
 * then locks the sheet. Last, it unlocks the header cells and applies float-area locks. Each step
 * walks the area manager independently, so areas are visited several times, once per step.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

public class MemberViewHandle extends AbstractViewHandle {

	@Override
	public void doHandleView() {
		displayStyle();
		controlWholeToolBarItems(true);
		drawDimMemAreaColor();
		displayMemberInfo();
		setF7TypeCellOnSpreadJS();
		lockSheet();
		// Runs after lockSheet so the header cells are reopened inside the locked sheet, and
		// lockFloatColOrRow then runs after this unlock.
		unlockDimCell();
		lockFloatColOrRow();
		MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false, true);
	}
	
	// 解锁各区域的维度行与维度列
	private void unlockDimCell() {
		SpreadManager sm = plugin.getSpreadModel();
		List<Map<String, Object>> cells = new ArrayList<>(16);
		// Every area is included here, even those with extendInfo that drawDimMemAreaColor skips.
		sm.getAreaManager().forEach( (area) -> {
			dealDataAreaCells(area.getKey(), cells);
		});
		if (!cells.isEmpty()) {
			SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
		}
	}
	
    /**
     * Appends the header row and the header column below it. For x 2..5 and y 3..7 it adds row 3,
     * col 2, 1 row by 4 cols, and since rowCount is 5 it also adds row 4, col 2, 4 rows by 1 col.
     * A one-row area adds only the first range.
     */
    private void dealDataAreaCells(PositionInfo ps, List<Map<String, Object>> cells) {
    	RangeModel rangeModel = new RangeModel(ps.getAreaRange());
		//维度
		cells.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(),rangeModel.getX_start() ,1, rangeModel.getX_end()-rangeModel.getX_start()+1));
		int rowCount = rangeModel.getY_end()-rangeModel.getY_start()+1;
		if (rowCount > 1) {
			//维度列
			cells.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start()+1,rangeModel.getX_start(),rowCount-1, 1));
		}
	}

	
	private void drawDimMemAreaColor() {
		SpreadManager sm = plugin.getSpreadModel();
		List<Map<String, Object>> rangeList = new ArrayList<>();
		sm.getAreaManager().forEach((area)->{
			PositionInfo positionInfo = area.getKey();
			// Areas carrying extendInfo get no colour.
			if (null == positionInfo.getExtendInfo()) {
			   dealDataAreaCells(positionInfo, rangeList);
			}
		});
		if (!rangeList.isEmpty()) {
			Map<String, Object> features = new HashMap<>();
			Map<String, Object> styleMap = new HashMap<>();
			styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
			features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
			features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
			// All header ranges go in one style request with a single shared style.
			List<Map<String, Object>> featuresList = Lists.newArrayList(features);
			SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, featuresList);
		}
	}

	private void displayMemberInfo() {
		SpreadManager sm = plugin.getSpreadModel();
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Object>> cellValues = new ArrayList<>();
        List<Map<String, Object>> formulas = new ArrayList<>();
        Recorder<Boolean> hasFormula = new Recorder<>(false);
        sm.getAreaManager().forEach(area -> {
        	RangeModel rangeModel = new RangeModel(area.getKey().getAreaRange());
        	sheet.iteratorRangeCells(rangeModel, cell -> {
                if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                    // Member cells on the area's first row or first column show the member
                    // message; member cells deeper in the area are blanked.
                    if (cell.getRow() == rangeModel.getY_start() || cell.getCol() == rangeModel.getX_start()) {
                        Map<String, Object> map = updateMemberMessage(cell);
                        if(!map.isEmpty()){
                            cellValues.add(map);
                        }
                        // Header member cells also set the flag, so the model is re-cached even
                        // when no formula exists.
                        hasFormula.setRecord(true);
                    } else {
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                } else {
                    if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                }
                if (StringUtils.isNotEmpty(cell.getFormula())) {
                    // Formulas are cleared on the client by sending null, the same as in the
                    // combination view.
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
		
	private void setF7TypeCellOnSpreadJS() {
		SpreadManager sm = plugin.getSpreadModel();
		List<Map<String, Object>> supportFuzQuery = new ArrayList<>(16);
		List<Map<String, Object>> noSupportFuzQuery = new ArrayList<>(16);
		sm.getAreaManager().forEach(area -> {
			// 设置F7类型
			// 规则
			// 一，浮动单元格不能设置
			// 二，左上角单元格设置为不能模糊查询的F7类型
			// 三，如果设置了行或者列组合，比如，描述和年度组合，行符合的纬度为每个年度对应一个描述，这个特殊，需要设置F7类型为不能模糊查询
			// 四，剩下的是可模糊查询的
			if (area.getKey().getExtendInfo() == null) {
				AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange());
				if (entry == null) {
					// Inside the forEach lambda this return only skips this area, so an area with
					// no matching entry gets no F7 type at all.
					return;
				}
				RangeModel rangeModel = new RangeModel(area.getKey().getAreaRange());
				// 左上角
				noSupportFuzQuery.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(),rangeModel.getX_start() ,1,1));
				// 列宽
				if (rangeModel.getX_start() != rangeModel.getX_end()) {
					//非特殊维度，如果只有一个维度就可以不用拆分行列了
					addF7TypeCellRange(entry.getColDimEntries().size(), supportFuzQuery, noSupportFuzQuery, 
							SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(),rangeModel.getX_start()+1,1, rangeModel.getX_end()-(rangeModel.getX_start()+1)+1));
				}
				// 行高
				if (rangeModel.getY_start() != rangeModel.getY_end()) {
					// Example: with two row dimensions, rows y_start+1 to y_end in the first
					// column go to the no-fuzzy list; with one, they go to the fuzzy list.
					addF7TypeCellRange(entry.getRowDimEntries().size(), supportFuzQuery, noSupportFuzQuery, 
							SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start()+1,rangeModel.getX_start() ,rangeModel.getY_end()-(rangeModel.getY_start()+1)+1, 1));
				}
			}
		});
		setF7TypeCell(supportFuzQuery, 0);
		setF7TypeCell(noSupportFuzQuery, 1);
	}
	
	private void addF7TypeCellRange(int dimSize, List<Map<String, Object>> supportFuzQuery, List<Map<String, Object>> noSupportFuzQuery,
			Map<String, Object> rangeMap) {
		// Exactly one dimension allows fuzzy query; zero or two or more fall to the no-fuzzy list.
		if (dimSize == 1) {
			supportFuzQuery.add(rangeMap);
		} else {
			noSupportFuzQuery.add(rangeMap);
		}
	}
	
	private void setF7TypeCell(List<Map<String, Object>> cells, int selectType) {
		// An empty list sends no client call. Callers pass 0 for fuzzy-capable cells and 1 for the
		// rest.
		if (CollectionUtils.isNotEmpty(cells)) {
			Map<String, Object> features = new HashMap<>(16);
			features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), cells);
			features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
			SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
		}
	}
	
	private AreaRangeEntry getOverlapAreaRange(String tarArea) {
		// Requires an exact string match on the area range and returns the first match, or null
		// when none matches.
		for (AreaRangeEntry e : plugin.getTemplateModel().getAreaRangeEntries()) {
			if (tarArea.equals(e.getAreaRange())) {
				return e;
			}
		}
		return null;
	}

	@Override
	protected String getViewTabKey() {
		return ViewSwitchers.TAB_MEMB_VIEW;
	}

	@Override
	protected String[] getVisibleCtrlKeys() {
		// A circular definition returns its fixed list early, so the three extended buttons never
		// show in that case, even when isCM is true.
		if (plugin.getTemplateModel().getIsCircularDefine()) {
			return new String[] {"btn_dimsetting", "btn_areasetting", "btn_membsetting","btn_floatsetting","btn_circularsetting","btn_seqsetting"};
		}
		List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting","btn_floatsetting","btn_seqsetting");
		if (plugin.isCM()) {
			list.add("btn_extendareasetting");
			list.add("btn_extdatasetting");
			list.add("btn_extdatacalsetting");
		}
		return list.toArray(new String[0]);
	}
	
	private void lockFloatColOrRow() {
		// Every area, including extended ones, goes to the float lock helper.
		for (PositionInfo ps : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			TemplateFloatUtil.setFloatAreaCellLock(plugin.getView(), spreadKey, ps, null);
		}
	}

}

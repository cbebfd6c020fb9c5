/*
 * Decides when spreadsheet extension areas need refreshing and builds the client update payloads
 * that mark or unmark them. Areas are position infos held by the spread manager's area manager.
 * Their extend info carries a column-change flag: adjustExtendColChange and updateOldExtPos set
 * it, and markSingleExtDataAreaCells reads it before rewriting an area's header row.
 * markExtDataAreaCells queries field names for all referenced extension models once. It then
 * gathers formula, value and red-point entries for each area into three lists, returned together
 * as a tuple.
 */
package kd.fi.bcm.formplugin.template.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

public class TemplateExtDataAreaUtil {

	/**
	 * Returns true when the manager holds no areas, when no stored area matches, when the stored
	 * area has no extend info, or when the column sequence differs. It returns false otherwise,
	 * including when the new position has no extend info.
	 */
	public static boolean isAddPosForMemView(PositionInfo ps, SpreadManager sm) {
		if (sm.getAreaManager().getPostionInfoSet().isEmpty()) {
			return true;
		}
		PositionInfo oldPs = sm.getAreaManager().searchStorePositionInfo(ps);
		if (oldPs == null) {
			return true;
		}
		// At this point a stored position exists; a stored area without extend info counts as a
		// change, which also keeps the next check from reading a null extend info.
		if (oldPs != null && oldPs.getExtendInfo() == null) {
			return true;
		}
		if(ps.getExtendInfo() != null && isChangeForColSeq(oldPs.getExtendInfo().getCols(true), ps.getExtendInfo().getCols(true))) {
			return true;
		}
		return false;
	}
	
	/**
	 * The comparison depends on order: ["a","b"] against ["b","a"] is a change, and so is any
	 * difference in length.
	 */
	public static boolean isChangeForColSeq(List<String> cols, List<String> selectFields ) {
		if(cols.size() != selectFields.size()) {
			return true;
		}		
		for(int i = 0; i < cols.size(); i++) {
			if(!cols.get(i).equals(selectFields.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the given flag to each area that has extend info and reports whether any area was
	 * touched. A null manager or an empty set gives false.
	 */
	public static boolean adjustExtendColChange(SpreadManager sm, boolean isChange) {
		AtomicBoolean flag = new AtomicBoolean(false);
		if(sm == null || sm.getAreaManager().getPostionInfoSet().isEmpty()) {
			return flag.get();
		}
		sm.getAreaManager().getPostionInfoSet().forEach(ps ->{
			ExtendInfo extendInfo = ps.getExtendInfo();
			if(extendInfo != null) {
				extendInfo.setColChange(isChange);
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**
	 * Flags only the manager's areas that have extend info and are equal to an entry of the given
	 * set; the result tells whether any matched.
	 */
	public static boolean updateOldExtPos(Set<PositionInfo> positionInfoSet, SpreadManager sm) {
		AtomicBoolean flag = new AtomicBoolean(false);
		if(positionInfoSet.isEmpty()) {
			return flag.get();
		}
		sm.getAreaManager().getPostionInfoSet().forEach(ps ->{
			if(ps.getExtendInfo() != null) {
				if(positionInfoSet.stream().anyMatch(e -> e.equals(ps))) {
					ps.getExtendInfo().setColChange(true);//修改，后续需要刷新下扩展区域字段名显示
					flag.set(true);
				}
			}
		});
		return flag.get();
	}

    /**
     *
     * @param positionInfos 扩展区域
     * @param newspread 模板
     * @param mark true标记，false取消标记
     * @param modelId 模型id
     * @param isFromTemplate true增量模板，false成员视图
     */
	public static Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> markExtDataAreaCells(Set<PositionInfo> positionInfos, SpreadManager newspread, boolean mark, long modelId, boolean isFromTemplate) {
		// The tuple is returned as (formulas, cellValues, markRedPoints), which is not the order
		// these lists are declared in.
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		List<Map<String, Object>> formulas = new ArrayList<>(16);
		List<Map<String, Object>> markRedPoints = new ArrayList<>(16);
		if(positionInfos.isEmpty()) {
			return Tuple.create(formulas, cellValues, markRedPoints);
		}
		// Field names for every referenced extension model are loaded in one pass, so each area
		// does not need its own query.
		Map<String, Map<String, String>> extModelMap = getExtModelMap(positionInfos, modelId);
		positionInfos.forEach(ps ->{
			if(ps.getExtendInfo() != null) {
				Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> listTuple = markSingleExtDataAreaCells(ps, newspread, mark, extModelMap, isFromTemplate, modelId);
				formulas.addAll(listTuple.p1);
				cellValues.addAll(listTuple.p2);
				markRedPoints.addAll(listTuple.p3);
			}
		});
		return Tuple.create(formulas, cellValues, markRedPoints);
	}

    /**
     *
     * @param newspread 模板
     * @param mark true标记，false取消标记
     * @param isFromTemplate true增量模板，false成员视图
     */
    private static Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> markSingleExtDataAreaCells(PositionInfo ps, SpreadManager newspread, boolean mark, Map<String, Map<String, String>> extModelMap, boolean isFromTemplate, long modelId) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        List<Map<String, Object>> markRedPoints = new ArrayList<>(16);
        ExtendInfo extendInfo = ps.getExtendInfo();
        if(extendInfo == null) {
            return Tuple.create(formulas, cellValues, markRedPoints);
        }
        // Only the first sheet of the book is edited.
        Sheet sheet = newspread.getBook().getSheet(0);
        String areaRange = ps.getAreaRange();
        RangeModel rangeModel = new RangeModel(areaRange);
        List<String> cols = extendInfo.getCols(true);
        // The header is the row directly above the area, over the same columns. For an area
        // starting at row 0 its row becomes -1, which the check below skips.
        RangeModel extHeadModel = new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), rangeModel.getY_start()-1, rangeModel.getY_start()-1);
        //构建sheet不会对成员视图扩展区域构建时进行标记，只会在选择附加模型后新增或替换时进行标记
        if(isFromTemplate && extHeadModel.getY_start() >= 0 && extendInfo.isColChange()) {
            //刷新区域标记字段名
            if(mark) {
                // When the model is cached, this is the cached map itself, so the entity entry
                // added next is shared with other areas of the same model.
                Map<String, String> map = getExtModelForNumber(extendInfo.getExtModelNumber(), extModelMap);
                map.put(DimTypesEnum.ENTITY.getNumber(), TemplateUtil.getDimName(modelId, DimTypesEnum.ENTITY.getNumber()));//固定的实体维度
                AtomicInteger index = new AtomicInteger(0);
                // Header cells are paired with cols by position: with cols ["A","B"] the first
                // cell gets A's name and the second B's. The header must not have more cells than
                // cols has entries.
                sheet.iteratorRangeCells(extHeadModel, true, cell ->{
                    String key = cols.get(index.get());
                    index.getAndIncrement();
                    // A column with no known name yields null, which blanks the header cell.
                    String value = map.get(key);
                    cell.setValue(value);
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value));
                    if(cell.hasFormula()) {
                        cell.setFormula(null);
                        formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                    }
                    // The field number is kept on the cell apart from the displayed name.
                    cell.setUserObject("ext_col", key);
                });
                //清空区域内的值和公式
                sheet.iteratorRangeCells(rangeModel, true, cell ->{
                    // Only cells that actually held a value or formula add entries to the payload.
                    if(cell.getValue() != null) {
                        cell.setValue(null);
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                    if(cell.hasFormula()) {
                        cell.setFormula(null);
                        formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                    }
                });
            } else {
                // Unmarking clears the header cell's field key, its value and any formula, but
                // leaves the area's body untouched.
                sheet.iteratorRangeCells(extHeadModel, true, cell ->{
                    //清空字段名
                    cell.removeUserObject("ext_col");
                    cell.setValue(null);
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    if(cell.hasFormula()) {
                        cell.setFormula(null);
                        formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                    }
                });
            }
        }
        //获取区域左上、右下两个顶点信息
        List<Map<String, Object>> redMarkPointParms = getRedMarkPointParms(rangeModel, mark);
        // Red points are added for each area with extend info, even when the header rewrite above
        // was skipped.
        markRedPoints.addAll(redMarkPointParms);
        return Tuple.create(formulas, cellValues, markRedPoints);
    }

	/**
	 * Builds a map from extension model number to a map of field number to display name. Dimension
	 * fields go in first, so an extension field with the same number replaces that dimension's
	 * name. Numbers not found under modelId are left out.
	 */
	private static Map<String, Map<String, String>> getExtModelMap(Set<PositionInfo> positionInfoSet, Long modelId) {
		Map<String, Map<String, String>> map = new HashMap<>(16);
		Set<String> extModelNumbers = new HashSet<>();
		positionInfoSet.forEach(ps -> {
			ExtendInfo extendInfo = ps.getExtendInfo();
			if(extendInfo != null) {
				extModelNumbers.add(extendInfo.getExtModelNumber());
			}
		});
		if(extModelNumbers.isEmpty()) {
			return map;
		}
		// Only models belonging to the given model id are matched.
		QFilter qFilter = new QFilter("number", "in", extModelNumbers);
		qFilter.and("model", "=", modelId);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number", qFilter.toArray());
		if(dynamicObjects == null || dynamicObjects.isEmpty()) {
			return map;
		}
		dynamicObjects.forEach(dyo ->{
			Map<String, String> fieldMap = new HashMap<>(16);
			ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(dyo.getLong("id"));
			List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
			dimFieldEntryList.forEach(dimFieldEntry ->fieldMap.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName()));
			List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
			extFieldEntrys.forEach(extFieldEntry ->fieldMap.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName()));
			map.put(dyo.getString("number"), fieldMap);
		});
		return map;
	}

	/**
	 * Gives the cached field map when the number is present, otherwise a new empty map.
	 */
	private static Map<String, String> getExtModelForNumber(String extModelNumber, Map<String, Map<String, String>> extModelMap) {
		Map<String, String> map = new HashMap<>(16);
		if(extModelMap.get(extModelNumber) != null) {
			map = extModelMap.get(extModelNumber);
		}
		return map;
	}

	//获取附加模型区域左上、右下两个顶点信息
	public static List<Map<String, Object>> getRedMarkPointParms(RangeModel rangeModel, boolean mark) {
		List<Map<String, Object>> markRedPoints = new ArrayList<>(16);
		// Row comes from y and column from x. An area with x 2..4 and y 5..7 gives r5,c2 with pos
		// [0] and r7,c4 with pos [2].
		markRedPoints.add(packedCellMap(rangeModel.getY_start(), rangeModel.getX_start(), mark, 0));
		markRedPoints.add(packedCellMap(rangeModel.getY_end(), rangeModel.getX_end(), mark, 2));
		return markRedPoints;
	}

	/**
	 * Packs one point as keys r, c, st (the mark state) and pos, a single-element list holding the
	 * given index.
	 */
	public static Map<String, Object> packedCellMap(int r, int c , boolean isNeedMark, int index) {
		Map<String, Object> features = new HashMap<>(16);
		features.put("r", r);
		features.put("c", c);
		features.put("st", isNeedMark);
		features.put("pos", Lists.newArrayList(index));
		return features;
	}

	/**
	 * Same layout as packedCellMap, but pos lists all four indices 0 to 3.
	 */
	public static Map<String, Object> packedCellMap4AllPoint(int r, int c , boolean isNeedMark) {
		Map<String, Object> features = new HashMap<>(16);
		features.put("r", r);
		features.put("c", c);
		features.put("st", isNeedMark);
		features.put("pos", Lists.newArrayList(0,1,2,3));
		return features;
	}

}

/*
 * Checks formulas entered in a report template's spreadsheet against the template's area and
 * dimension layout, and rejects cells where a formula is not allowed. checkFormulaForImport and
 * correctFormulaForSave are the batch entry points: both call collectRangeModels and then run
 * singleCellFormulaCheck on each cell, through collectTipsForSingleCell. singleCellFormulaCheck
 * finds the cell's area with getPosForCell and gathers its row, column and dynamic members with
 * getCellDimMember and getCellFixedDimMember. It passes those members to TempFormulaUtil for the
 * dimension-combination check. The three range lists must be filled by collectRangeModels before
 * any per-cell check, or the range tests pass vacuously. The tips buffer collects one message line
 * per rejected cell across all calls.
 */
package kd.fi.bcm.formplugin.template.multiview.validators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 检测录入格式校验
 */
public class TemplateEntryFormulaCheck {

	/**
	 * Supplies the area range entries, view point entries, number, version and save-by-dimension
	 * flag; the constructor and collectRangeModels tolerate null, the other methods dereference
	 * it.
	 */
	private TemplateModel tm;

	/**
	 * Sheet 0 of its book is the only sheet read or written here, and its area manager supplies
	 * the PositionInfo objects.
	 */
	private SpreadManager sm;

	/**
	 * Set from tm in the constructor and left null when tm is null; it is passed to every
	 * TempFormulaUtil and MemberReader lookup.
	 */
	private Long modelid;

	/**
	 * Sequence areas of the positions, where formulas are refused; filled by collectRangeModels.
	 */
	private List<RangeModel> seqRangeModels = new ArrayList<>(16);

	/**
	 * Full ranges of extended positions, without the one-row widening that getPosForCell applies.
	 */
	private List<RangeModel> extRangeModels = new ArrayList<>(16);

	/**
	 * Parts of floating areas beyond the first dynamic row or column, where formulas are refused.
	 */
	private List<RangeModel> floatRangeModels = new ArrayList<>(16);
	
	/**
	 * Appended to by every rejection and never cleared here, so it accumulates across calls on the
	 * same instance.
	 */
	private StringBuilder tips = new StringBuilder();
	
	public TemplateEntryFormulaCheck(TemplateModel tm, SpreadManager sm) {
		this.tm = tm;
		this.sm =sm;
		if(tm != null) {
			this.modelid = tm.getModelId();
		}
	}

	public SpreadManager getSm() {
		return sm;
	}
	
	public StringBuilder getTips() {
		return tips;
	}
	
	@SuppressWarnings("rawtypes")
	public Map<String,String> checkFormulaForImport(Map<String,String> formulas){
		Map<String,String> map = filterNoIllegalFormula(formulas);
		collectRangeModels();
		if(!formulas.isEmpty()) {
			formulas.forEach((k,f)->{
				// pos2Point gives x as the column and y as the row, while getCell takes row first.
				Point point = ExcelUtils.pos2Point(k);
				Cell cell = getEffectiveSheet().getCell(point.y, point.x);
				boolean notEmpty = StringUtils.isNotEmpty(f);
				// The lock and weave-info checks are enabled here (isAdd and isImport true). The
				// weave-info test reads the formula already stored in the cell, before f is
				// written below.
				if (notEmpty&&!StringUtils.isEmpty(collectTipsForSingleCell(cell,true,true))) {
					map.put(k, f);
				}else {
					cell.setValue(0);//因为使用了Cell.setFormula方法，若原单元格类型未知，则需要设置为数值类型,无论是什么类型，都先设置为0来进行覆盖
					cell.setFormula(f);
				}
			});
			// Removal waits until forEach has finished, because changing a standard JDK map inside
			// its own forEach fails.
			if(!map.isEmpty()) {
				map.forEach((k,v)-> formulas.remove(k));
			}
		}
		return formulas;
	}
	
	/**
	 * 过滤掉非法公式
	 * @param formulas
	 * @return
	 */
	private Map<String, String> filterNoIllegalFormula(Map<String, String> formulas){
		Map<String, String> map = new HashMap<>(16);
		formulas.forEach((k,v)->{
			if(StringUtils.isNotEmpty(v)) {
				String message = "";
				try {
					if(TempFormulaUtil.isCycleRefrenceCal(v, k)) {
						message = ResManager.loadKDString("公式存在循环引用。", "TemplateEntryFormulaCheck_4", "fi-bcm-formplugin", new Object[0]);
					}
				}catch (Exception e) {
					message = ResManager.loadKDString("公式存在语法错误，无法识别。", "TemplateEntryFormulaCheck_2", "fi-bcm-formplugin", new Object[0]);
				}
				if(StringUtils.isNotEmpty(message)) {
					tips.append(String.format(
							ResManager.loadKDString("模板编码【%1$s】模板版本【%2$s】单元格【%3$s】无法导入公式原因【%4$s】。%5$s",
							"TemplateEntryFormulaCheck_0", "fi-bcm-formplugin", new Object[0]),tm.getNumber(),getTemplateVersionNumber(),k,message,"\n"));
							map.put(k, v);
				}
			}
		});
		if(!map.isEmpty()) {
			map.forEach((k,v)-> formulas.remove(k));
		}
		return map;
	}
	
	/**
	 * 保存时维度校验单元格内公式正误
	 * @return
	 */
	public List<Map<String,Object>> correctFormulaForSave(){
		List<Map<String,Object>> fCellValues = new ArrayList<>(16);
		if(tm.isSaveByDim()) {
			collectRangeModels();
			getEffectiveSheet().iteratorCells(cell->{
				if(cell.hasFormula()&&StringUtils.isNotEmpty(collectTipsForSingleCell(cell,false,false))) {
					cell.setFormula(null);
					cell.setValue(null);
					fCellValues.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(),null));
				}
			});
		}
        return fCellValues;
	}
	
	@SuppressWarnings("rawtypes")
	private String collectTipsForSingleCell(Cell cell,boolean isAdd,boolean isImport) {
		String msg = singleCellFormulaCheck(cell,isAdd,isImport);
		if(StringUtils.isNotEmpty(msg)) {
			tips.append(String.format(
					ResManager.loadKDString("模板编码【%1$s】模板版本【%2$s】单元格【%3$s】无法导入公式原因【%4$s】。%5$s",
					"TemplateEntryFormulaCheck_0", "fi-bcm-formplugin", new Object[0]),tm.getNumber(),getTemplateVersionNumber(),ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),msg,"\n"));
		}
		return msg;
		
	}
	
	/**
	 * 模板版本的格式化字符串
	 * @return
	 */
	private String getTemplateVersionNumber() {
		// Formats the version with one decimal place, so a version of 3 becomes "V3.0".
		return String.format("V%.1f", tm.getVersionNumber().floatValue());
	}
	
	/**
	 * 单元格取值校验
	 */
	public boolean singleCellValueCheck(Cell cell) {
		if(!tm.isSaveByDim()) {
			return true;
		}
		PositionInfo ps = getPosForCell(cell, true);
		if(ps == null) {
			return true;
		}
		if( ps.getExtendInfo() != null) {
			return false;
		}
		if(!isCompleteRowColDim(cell.getRow(),cell.getCol(),ps)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 单元格公式校验
	 * 
	 */
	public String singleCellFormulaCheck(Cell cell,boolean isAdd,boolean isImport){
		String formula = cell.getFormula();
		//是否锁定添加提示
		if(cell.isLock()&&isImport) {
			return ResManager.loadKDString("单元格锁定，不可添加公式。","TemplateEntryFormulaCheck_3", "fi-bcm-formplugin", new Object[0]);
		}
		//是否设置了编制信息提示
		if(formula != null&&isAdd && (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
				|| formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua()))) {
			return ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "MultiViewTemplateProcess_42", "fi-bcm-formplugin", new Object[0]);
		}
		if(!tm.isSaveByDim()) {//对非按维度录入的情况下不校验
			return null;
		}
		// With isCheckValue false, extended areas are widened one row upward. A cell in that extra
		// row is therefore found here but lies outside extRangeModels, so it passes
		// checkRangModels and returns null at the extend-info test.
		PositionInfo ps = getPosForCell(cell, false);
		if(ps == null) {
			return null;
		}
		String msg = checkRangModels(cell);
		if(StringUtils.isNotEmpty(msg)) {
			return msg;
		}
		if(ps.getExtendInfo() != null) {
			return null;
		}
		
		// Float, view and combination checks apply only to cells whose members are complete;
		// incomplete cells pass.
		if(isCompleteRowColDim(cell.getRow(), cell.getCol(), ps)) {
			if(!floatRangeModels.isEmpty()) {
				if(floatRangeModels.stream().anyMatch(rangeModel->rangeModel.checkIsInArea(cell))) {
					return ResManager.loadKDString("报表模板中浮动数据区域首行或首列之外的区域不可填写公式。","TemplateEntryFormulaCheck_1", "fi-bcm-formplugin", new Object[0]);
				}
			}
			msg = checkCanAddFormulaForView();
			if(StringUtils.isNotEmpty(msg)) {
				return msg;
			}
			msg = checkRowAndCol(cell.getRow(),cell.getCol(),ps);
			if(StringUtils.isNotEmpty(msg)) {
				return msg;
			}

		}
		return null;
	}
	
	/**
	 * 某个行与列维度组合校验提示生成
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String checkRowAndCol(int row,int col,PositionInfo e) {
		Pair<List<DimMember>,List<DynaMembScopeInfo>> pair = getCellDimMember(row, col, e,false);
		List<DimMember> memberFromUserObject = pair.p1;
		List<DynaMembScopeInfo> dynaMembScopeInfos = pair.p2;
		String entry = null;
		for (IDimMember member : memberFromUserObject) {
			entry = TempFormulaUtil.checkDimCombinationForFormula(member.getDimension().getNumber(), member.getNumber(),modelid);
			if (entry != null) {
				return entry;
			}
		}
		if (!dynaMembScopeInfos.isEmpty()) {
			for (DynaMembScopeInfo membScopeInfo : dynaMembScopeInfos) {
				IDimMember member = membScopeInfo.getMember();
				entry = TempFormulaUtil.checkDimCombinationForFormula(member.getDimension().getNumber(), member.getNumber(),modelid);
				if (entry  != null) {
					return entry;
				}
			}
		}
		return entry;
	}
	
	/**
	 * 某单元格所设置的行列维度成员记录是否完整
	 * @param e
	 * @return
	 */
	public boolean isCompleteRowColDim(int row,int col,PositionInfo e) {
		if( e.getExtendInfo() != null) {
			return true;
		}
		Pair<List<DimMember>,List<DynaMembScopeInfo>> cellDimMember = getCellDimMember(row,col,e,true);
		List<Tuple<String, String,String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(col, row), true);
		if((cellDimMember.p1.size()+cellDimMember.p2.size())!=rowColDimList.size()) {
			return false;
		}
		return true;
	}
	
	/**
	 * 查找报表区域
	 * @param position
	 * @return List<Tuple<String,String,String>>  item1：维度实体编码；item2:维度编码；item3维度名称
	 */
	public List<Tuple<String,String,String>> findRowColDimList(String position,boolean isCross) {
		List<Tuple<String,String,String>> rowColDimMesList = new ArrayList<>(16);
		for (AreaRangeEntry e : tm.getAreaRangeEntries()) {
			PositionInfo spreadPositionInfo = sm.getAreaManager().findPositionInfo(e.getStartPosition(), e.getAreaRange());
			if(spreadPositionInfo == null) {
				continue;
			}
			String spreadArea = spreadPositionInfo.getAreaRange();
			if(ExcelUtils.isWithInScope(spreadArea, position)) {
				if(isCross) {
					fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONROW);
					fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONCOL);
				}else {
					Point point = ExcelUtils.pos2Point(position);
					int row = point.y;
					int col = point.x;
					Point startPonit = ExcelUtils.pos2Point(spreadPositionInfo.getStartPosition());
					if(startPonit.x == col&&startPonit.y == row) {
						fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONROW);
						fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONCOL);
					}else if(col == startPonit.x) {
						fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONROW);
					}else if(row == startPonit.y) {
						fillDimTupleList(e,rowColDimMesList, PositionTypeEnum.ONCOL);
					}
				}
				break;
			}
		}
		return rowColDimMesList;
	}
	
	/**
	 * 
	 * @param e
	 * @param rowColDimMesList
	 * @param positionTypeEnum
	 * @param isUpdateCellDimMems// 是否修维度显示值，即维度名称
	 */
	public void fillDimTupleList(AreaRangeEntry e,List<Tuple<String,String,String>> rowColDimMesList,PositionTypeEnum positionTypeEnum,boolean isUpdateCellDimMems) {
		Map<String, String> map = MemberReader.getDimNumberMapNameById(modelid);
		if (PositionTypeEnum.ONCOL==positionTypeEnum) {
			e.getColDimEntries().forEach(colDimensionEntry->{
				Dimension dimension = colDimensionEntry.getDimension();
				String dimNumber = dimension.getNumber();
				String name = map.get(dimNumber)!=null?map.get(dimNumber):dimension.getName();
				rowColDimMesList.add(Tuple.create(dimension.getMemberEntityNumber(),dimNumber,isUpdateCellDimMems?positionTypeEnum.getName():name));
			});
		}else if(PositionTypeEnum.ONROW == positionTypeEnum) {
			e.getRowDimEntries().forEach(rowDimensionEntry->{
				Dimension dimension = rowDimensionEntry.getDimension();
				String dimNumber = dimension.getNumber();
				String name = map.get(dimNumber)!=null?map.get(dimNumber):dimension.getName();
				rowColDimMesList.add(Tuple.create(dimension.getMemberEntityNumber(),dimNumber,isUpdateCellDimMems?positionTypeEnum.getName():name));
			});
		}
	}
	
	/**
	 * Same as the four-argument form with isUpdateCellDimMems false, so the third item is the
	 * dimension name.
	 */
	public void fillDimTupleList(AreaRangeEntry e,List<Tuple<String,String,String>> rowColDimMesList,PositionTypeEnum positionTypeEnum) {
		this.fillDimTupleList(e,rowColDimMesList, positionTypeEnum,false);
	}

	/**
	 * 根据行列坐标及动态区域范围获取该所在单元格的行列维度和动态维度成员，用来便捷判断是否完整DynaMembScopeInfo 中的Member为null；
	 * @param r 行
	 * @param c 列
	 * @param e
	 * @return Pair<行列成员(已去重)，动态区域成员>
	 */
	@SuppressWarnings({ "rawtypes" })
	public Pair<List<DimMember>, List<DynaMembScopeInfo>> getCellDimMember(int r, int c, PositionInfo e,boolean isComplete) {
		String[] split = e.getAreaRange().split(":");
		Point startPoint = ExcelUtils.pos2Point(split[0]);
		List<DynaMembScopeInfo> dynaMembScopeInfos = new ArrayList<>(16);
		boolean isDirect = false;
		boolean isFloatArea = false;
		if(e.isFloatPosition()) {
			List<BasePointInfo> basePoints = e.getBasePoints();
			for (BasePointInfo basePointInfo : basePoints) {
				isDirect = basePointInfo.isDirectHoriz();
				split = basePointInfo.getDynaRange().split(":");
				Point startDyn = ExcelUtils.pos2Point(split[0]);
				Point endDyn = ExcelUtils.pos2Point(split[1]);
				if(isDirect) {
					isFloatArea = (c>=startDyn.x&&c<=endDyn.x);
				}else {
					isFloatArea = (r>=startDyn.y&&r<=endDyn.y);
				}
				if(isFloatArea) {
					basePointInfo.getBasePointInnerLineInfo().forEach(basePointInnerLineInfo->{
						if (isComplete) {
							dynaMembScopeInfos.add(new DynaMembScopeInfo(null));
						}else {
							if(!basePointInnerLineInfo.isFloated()) {
								dynaMembScopeInfos.add(basePointInnerLineInfo.getDynaMembScopes().get(0));
							}
						}
					});
					break;
				}
			}
		}
		return Pair.onePair(getCellFixedDimMember(r, c, e, isFloatArea, isDirect, startPoint),dynaMembScopeInfos);
	}
	
	/**
	 * Every cell read and write in this class goes through sheet 0.
	 */
	private Sheet getEffectiveSheet() {
		return sm.getBook().getSheet(0);
	}
	
	/**
	 * Uses the first template area entry that overlaps the position's range, returning an empty
	 * list when there is none. The entry's row and column dimension numbers limit which members
	 * each header cell may contribute. In a floating area, only the row header (horizontal) or
	 * only the column header (vertical) is read. The dynamic side comes from getCellDimMember.
	 */
	private List<DimMember> getCellFixedDimMember(int r, int c, PositionInfo e, boolean isFloatArea, boolean isDirect,
			Point startPoint) {
		List<DimMember> memberList = new ArrayList<>(16);
		Cell cell = getEffectiveSheet().getCell(r, c);
		AreaRangeEntry areaRange = getOverlapAreaRange(e.getAreaRange());
		if(areaRange == null) {
			return memberList;
		}
		Set<String> rowDim = new HashSet<>(16);
		Set<String> colDim = new HashSet<>(16);
		Set<String> emptySet = new HashSet<>(16);
		areaRange.getRowDimEntries().forEach(rowDimensionEntry->rowDim.add(rowDimensionEntry.getDimension().getNumber()));
		areaRange.getColDimEntries().forEach(colDimensionEntry->colDim.add(colDimensionEntry.getDimension().getNumber()));
		if(isFloatArea) {
			if(isDirect) {
				Cell rowCell = getEffectiveSheet().getCell(r, startPoint.x);
				addDimMember(memberList, rowCell, rowDim,emptySet);
			}else {
				Cell colCell = getEffectiveSheet().getCell(startPoint.y, c);
				addDimMember(memberList, colCell, emptySet, colDim);
			}
		}else {
			// A cell marked not_cross yields no fixed members unless edit_cross is also set.
			if((boolean) cell.getUserObject("not_cross", false)&&!((boolean) cell.getUserObject("edit_cross", false))) {
				return memberList;
			}
			// Edited cross cells take their members from cross_nums instead of from the header
			// cells.
			if (cell.getUserObject("cross_nums") != null&&(boolean) cell.getUserObject("edit_cross", false)) {
				memberList.addAll(getCrossDimMember(cell));
				return memberList;
			}
			// The area's start cell supplies both sides itself. A first-column cell supplies row
			// members, and the start cell supplies column members; a first-row cell is the mirror
			// case. An interior cell reads its row header at the area's start column and its
			// column header at the area's start row.
			if(c == startPoint.x&&r == startPoint.y) {
				addDimMember(memberList, cell, rowDim, colDim);
			}else if(c == startPoint.x) {
				addDimMember(memberList, cell, rowDim, emptySet);
				Cell colCell = getEffectiveSheet().getCell(startPoint.y, startPoint.x);
				addDimMember(memberList, colCell, emptySet, colDim);
			}else if(r == startPoint.y) {
				addDimMember(memberList, cell, emptySet, colDim);
				Cell rowCell = getEffectiveSheet().getCell(startPoint.y, startPoint.x);
				addDimMember(memberList, rowCell, rowDim, emptySet);
			}else {
				Cell rowCell = getEffectiveSheet().getCell(r, startPoint.x);
				addDimMember(memberList, rowCell, rowDim,emptySet);
				Cell colCell = getEffectiveSheet().getCell(startPoint.y, c);
				addDimMember(memberList, colCell, emptySet, colDim);
			}
		}
		return memberList;
	}
	
	/**
	 * Splits cross_nums with SerialSpliter into dimension/member number pairs and skips pairs
	 * whose dimension is not in the model's dimension map. The system CURRENT variable takes its
	 * enum name, and other members take their name from MemberReader. An empty serial gives an
	 * empty list.
	 */
	public List<DimMember> getCrossDimMember(Cell cell) {
		List<DimMember> dimMembers = new ArrayList<>();
		if (cell.getUserObject("cross_nums") != null) {
			String serial = cell.getUserObject("cross_nums", "");
			if(StringUtils.isNotEmpty(serial) ) {
				String modelNumber = MemberReader.findModelNumberById(modelid);
				SerialSpliter spliter = new SerialSpliter(serial);
				Map<String, String> dimMaps = MemberReader.getDimNumberMapNameById(modelid);
				spliter.getPairs().forEach(pair->{
					String dimNumber = pair.p1;
					if(dimMaps.containsKey(dimNumber)) {
						kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(dimMaps.get(dimNumber), dimNumber, DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
						String memNumber = pair.p2;
						String name = "";
						if(SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
							name = SystemVarsEnum.CURRENT.getName();
						}else {
							IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber,dimNumber,memNumber);
							name = node.getName();
						}
						dimMembers.add(new DimMember(name, memNumber, "", dimension));
					}
				});
			}
		}
		return dimMembers;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes" })
	private void addDimMember(List<DimMember> memberList,Cell cell,Set<String> rowDim,Set<String> colDim) {
		List<DimMember> fromUserObject = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
		if(fromUserObject != null && !fromUserObject.isEmpty()) {
			fromUserObject.forEach(userObj->{
				String dimNumber = userObj.getDimension().getNumber();
				boolean isExit = false;
				for (IDimMember member : memberList) {
					if(dimNumber.equals(member.getDimension().getNumber())) {
						isExit = true;
						break;
					}
				}
				if(!isExit&&(rowDim.contains(dimNumber)||colDim.contains(dimNumber))) {
					memberList.add(userObj);
				}
			});
		}
	}
	
	/**
	 * 范围校验：是否在拓展区域，是否在序号区域
	 * @param cell
	 * @return
	 */
	private String checkRangModels(Cell cell) {
		String msg = null;
		if(!extRangeModels.isEmpty()&&extRangeModels.stream().anyMatch(rangeModel->rangeModel.checkIsInArea(cell))) {
			return ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]);
		}
		if(!seqRangeModels.isEmpty()&&seqRangeModels.stream().anyMatch(rangeModel->rangeModel.checkIsInArea(cell))) {
			return ResManager.loadKDString("报表模板中行次设置区域不可填写公式。", "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]);
		}
		return msg;
	}

	/**
	 * Returns the first position in the area manager's set whose range contains the cell, or null.
	 * For formula checks, an extended area starting at row 5 is tested as starting at row 4, so
	 * its row just above is also matched.
	 */
	public PositionInfo getPosForCell(Cell cell, boolean isCheckValue) {
		String areaRange;
		for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
			areaRange  = e.getAreaRange();
			//非取值校验时，拓展区域向上放开一行
			if(e.getExtendInfo() != null && !isCheckValue) {
				RangeModel rangeModel = new RangeModel(areaRange);
				rangeModel.setY_start(rangeModel.getY_start()-1);
				areaRange = rangeModel.toString();
			}
			if(ExcelUtils.isWithInScope(areaRange,ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first template area entry overlapping the given range, or null.
	 */
	private AreaRangeEntry getOverlapAreaRange(String tarArea) {
		for (AreaRangeEntry e : tm.getAreaRangeEntries()) {
			if(ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Checks each view point dimension/member pair of the template and returns the first non-empty
	 * message, or null. The result does not depend on the cell.
	 */
	public String checkCanAddFormulaForView() {
		Iterator<ViewPointDimensionEntry> iter =  tm.getViewPointDimensionEntries().iterator();
		String msg;
		while (iter.hasNext()) {
			ViewPointDimensionEntry viewentry = iter.next();
			String number = viewentry.getMember().getNumber();
			msg =  TempFormulaUtil.checkDimCombinationForFormula(viewentry.getDimension().getNumber(), number,modelid);
			if(StringUtils.isNotEmpty(msg)) {
				return msg;
			}
		}
		return null;
	}
	
	/**
	 * With tm or sm null, the lists are reset to empty. Otherwise it appends to the existing lists
	 * without clearing them: the full range of each extended position, each sequence area, and the
	 * non-first parts of each floating area.
	 */
	public void collectRangeModels() {
		if(tm == null||sm == null) {
			this.extRangeModels = new ArrayList<>(16);
			this.seqRangeModels = new ArrayList<>(16);
			this.floatRangeModels = new ArrayList<>(16);
			return;
		}
		sm.getAreaManager().getPostionInfoSet().forEach(ps->{
			if(ps.getExtendInfo() != null) {
				extRangeModels.add(new RangeModel(ps.getAreaRange()));
			}
			SequenceInfo sequenceInfo = ps.getSequenceInfo();
			if(sequenceInfo != null) {
				seqRangeModels.add(new RangeModel(sequenceInfo.getSeqArea()));
			}
			floatRangeModels.addAll(getRangeModelsFromFloat(ps));
		});
	}
	
	/**
	 * 获取不可填写区域，即浮动区域首行或首列之外的区域
	 * @param ps
	 * @return
	 */
	private List<RangeModel> getRangeModelsFromFloat(PositionInfo ps) {
		List<RangeModel> floatRangeModels = new ArrayList<>(16);
		List<BasePointInfo> basePoints = ps.getBasePoints();
		if(basePoints == null || basePoints.isEmpty()) {
			return floatRangeModels;
		}
		String[] split = ps.getAreaRange().split(":");
		RangeModel rangeModel;
		Point startPoint = ExcelUtils.pos2Point(split[0]);
		Point endPoint = ExcelUtils.pos2Point(split[1]);
		for (BasePointInfo basePointInfo : basePoints) {
			String[] floatSplit = basePointInfo.getDynaRange().split(":");
			Point fsPoint = ExcelUtils.pos2Point(floatSplit[0]);
			Point fePoint = ExcelUtils.pos2Point(floatSplit[1]);
			if(basePointInfo.isDirectHoriz()&&fsPoint.x != fePoint.x) {
				//基于行的浮动，跳过浮动区域首列
				rangeModel = new RangeModel(fsPoint.x+1,fePoint.x,startPoint.y,endPoint.y);
				floatRangeModels.add(rangeModel);
			}else if(!basePointInfo.isDirectHoriz()&&fsPoint.y != fePoint.y){
				//基于列的浮动，跳过浮动区域首行
				rangeModel = new RangeModel(startPoint.x,endPoint.x,fsPoint.y+1,fePoint.y);
				floatRangeModels.add(rangeModel);
			}
		}
		return floatRangeModels;
	}

	
	/**
	 * 获取所录入行或列的维度集合
	 * @param cell
	 * @return
	 */
	public List<Tuple<String, String, String>> getEnterRowOrColDims(Cell cell) {
		List<Tuple<String, String, String>> dimTuples = new ArrayList<>(16);
		PositionInfo pos = getPosForCell(cell, true);
		if(pos != null&& pos.getExtendInfo() == null) {
		    Predicate<AreaRangeEntry> rangeEntryPredicate = new Predicate<AreaRangeEntry>() {
                @Override
                public boolean test(AreaRangeEntry areaRangeEntry) {
                    return areaRangeEntry.getAreaRange().equals(pos.getAreaRange());
                }
            };
            Optional<AreaRangeEntry> optionalAreaRangeEntry = tm.getAreaRangeEntries().stream().filter(rangeEntryPredicate).findFirst();
		    if (!optionalAreaRangeEntry.isPresent())
				return dimTuples;
			AreaRangeEntry areaRangeEntry = optionalAreaRangeEntry.get();
			PositionTypeEnum positionTypeEnum = null;
			RangeModel rangeModel = new RangeModel(pos.getAreaRange());
			if (cell.getRow() == rangeModel.getY_start() && cell.getCol() == rangeModel.getX_start()) {
			    positionTypeEnum = PositionTypeEnum.ONCROSS;
            } else if (cell.getRow() == rangeModel.getY_start()) {
                positionTypeEnum = PositionTypeEnum.ONCOL;
            } else if (cell.getCol() == rangeModel.getX_start()) {
                positionTypeEnum = PositionTypeEnum.ONROW;
            }
			if (positionTypeEnum == null) return dimTuples;
			// At a floating start cell, a base point whose dynamic range begins at this column
			// (horizontal) or row (vertical) turns the cell into ONROW or ONCOL respectively.
			if (pos.isFloatPosition() && positionTypeEnum == PositionTypeEnum.ONCROSS) {
			    Predicate<BasePointInfo> predicate = new Predicate<BasePointInfo>() {
                    @Override
                    public boolean test(BasePointInfo basePointInfo) {
                        RangeModel floatRangeModel = new RangeModel(
                                basePointInfo.getDynaRange());
                        return basePointInfo.isDirectHoriz() ? floatRangeModel
                                .getX_start() == cell.getCol() : floatRangeModel
                                        .getY_start() == cell.getRow();
                    }
                };
                Optional<BasePointInfo> optional = pos.getBasePoints().stream()
                        .filter(predicate).findFirst();
                if (optional.isPresent())
                    positionTypeEnum = optional.get().isDirectHoriz() ? PositionTypeEnum.ONROW : PositionTypeEnum.ONCOL;
            }
			// A cross cell lists row dimensions first, then column dimensions.
			if(positionTypeEnum == PositionTypeEnum.ONCROSS) {
				fillDimTupleList(areaRangeEntry, dimTuples, PositionTypeEnum.ONROW, true);
				fillDimTupleList(areaRangeEntry, dimTuples, PositionTypeEnum.ONCOL, true);
			}else {
				fillDimTupleList(areaRangeEntry, dimTuples, positionTypeEnum, true);
			}
		}
		return dimTuples;
	}

}

package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import org.apache.commons.collections.MapUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener{

	/**
	 * Assigns each operated row or column to the base point whose dynamic range contains it, and
	 * removes it from operationdata as it goes, so the caller's list is changed and an index goes
	 * only to the first base point in iteration order that holds it. Whatever is left at the end
	 * goes into a last entry with null position and base point, and that entry shares the same
	 * list. The result is kept in ThreadCache so adjustPositonInfo can reuse it in the same
	 * thread.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,List<Integer> operationdata,AskExcuteInfo excuteinfo){
		List<MatchBaseInfo> matchbaseinfos = new ArrayList<MatchBaseInfo>();
		// 1. matching operation data with position's basepoint;
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position-> {
			position.getBasePoints().forEach(basepoint->{
				MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position,basepoint,new ArrayList<>());
				RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				Iterator<Integer> dataiterator = operationdata.iterator();
				while (dataiterator.hasNext())
				{
					Integer data1 = dataiterator.next();
					// direct selects the X range, otherwise the Y range. The single-line flag is
					// only set while there is still data left to scan.
					if(direct){
						if(data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data1);
							dataiterator.remove();
						}
						if(rangemodel1.getX_start() == rangemodel1.getX_end()) matchbaseinfo.setOnlyOneRowCol(true);
					}else{
						if(data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data1);
							dataiterator.remove();
						}
						if(rangemodel1.getY_start() == rangemodel1.getY_end()) matchbaseinfo.setOnlyOneRowCol(true);
					}

				}
				if(!matchbaseinfo.getRowOrcols().isEmpty()) matchbaseinfos.add(matchbaseinfo);

				// Batch positions are tested against every base point and never removed, so one
				// batch position can match several base points.
				for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()){
					MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position,basepoint,new ArrayList<>());
					rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
					Integer data1 = opInfo.getOprtPosition();
					if(direct){
						if(data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end())
							batchOpMatchbaseinfo.getRowOrcols().add(data1);
						if(rangemodel1.getX_start() == rangemodel1.getX_end()) batchOpMatchbaseinfo.setOnlyOneRowCol(true);
					}else{
						if(data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end())
							batchOpMatchbaseinfo.getRowOrcols().add(data1);
						if(rangemodel1.getY_start() == rangemodel1.getY_end()) batchOpMatchbaseinfo.setOnlyOneRowCol(true);
					}
					if(!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) matchbaseinfos.add(batchOpMatchbaseinfo);
				}
			});

			// 2. deal with extended positions.
			if(position.getExtendInfo() != null){
				// Extended positions always test the Y range, whatever the direction, and are
				// added even when nothing matched.
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
				MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position,new ArrayList<>());
				Iterator<Integer> it = operationdata.iterator();
				while (it.hasNext()){
					Integer data = it.next();
					if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()){
						matchBaseInfo.getRowOrcols().add(data);
						it.remove();
					}
					if(rangemodel.getY_start() == rangemodel.getY_end())matchBaseInfo.setOnlyOneRowCol(true);
				}
				matchbaseinfos.add(matchBaseInfo);
			}
		});
		// 3. deal with the remaining data in no position.
		matchbaseinfos.add(new MatchBaseInfo(null,null,operationdata));
		ThreadCache.put("matchbaseinfowithrowcol",matchbaseinfos);
		return matchbaseinfos;
	}

	/**
	 * Uses the first base point of the first float position only, and returns null when there is
	 * no float position, so callers must not unbox the result directly.
	 */
	private Boolean isDirectHoriz(){
		for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(position.isFloatPosition()){
				return position.getBasePoints().get(0).isDirectHoriz();
			}
		}
		return null;
	}

	/**
	 * @param selrows
	 * @return whether any of the rows or cols lies in a float area
	 */
	private boolean isClickOnFloatArea(List<Integer> selrows){
		// The holder object lets the lambdas set the result. Horizontal base points test the X
		// range and vertical ones test the Y range. A hit only ends the scan of the current base
		// point; the other base points are still checked.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			position.getBasePoints().forEach(basepoint->{
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				//check if it's horiz
				if(basepoint.isDirectHoriz()){
					for (Integer it : selrows) {
						if(it >= rangemodel.getX_start() && it <= rangemodel.getX_end())
						{
							record.ison = true;
							return;
						}
					}
				}else{
					//check if it's vertical
					for (Integer it : selrows) {
						if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
						{
							record.ison = true;
							break;
						}
					}
				}
			});

		});
		return record.ison;
	}

	/**
	 * Only extended positions are tested, always against the Y range of the whole area.
	 */
	private boolean isInExtAreaRecord(List<Integer> selrows){
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			if(position.getExtendInfo() == null) return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			for (Integer it : selrows) {
				if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
				{
					record.ison = true;
					break;
				}
			}
		});
		return record.ison;
	}
	/**
	 * Fixed areas are the positions that are neither extended nor float.
	 */
	private boolean isInFixAreaRecord(List<Integer> selrows){
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			if(position.getExtendInfo() != null || position.isFloatPosition()) return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			for (Integer it : selrows) {
				if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
				{
					record.ison = true;
					break;
				}
			}
		});
		return record.ison;
	}

	private void returndatatoView(AskExcuteInfo excuteinfo)
	{
		SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
	}

	public void adjustPositonInfo(AskExcuteInfo excuteinfo){
		// The match list is built once per thread and reused; it is removed at the end so the next
		// operation builds a fresh one. Operation 1 is treated as horizontal.
		List<MatchBaseInfo> matchbaseinfos = ThreadCache.get("matchbaseinfowithrowcol", ()-> {
			boolean isdirectHoriz = excuteinfo.getOperation() == 1;
			return this.matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
		});

		//mark positions before adjusting ranges
		matchbaseinfos.forEach(matchbaseinfo->{
			// Marks are applied with false at the old ranges before they move, then applied again
			// with true once the ranges have been adjusted.
			BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
			if(null != currentbasepositinfo) {
				MarkSpecialCell.markSpecialCells(currentbasepositinfo,false,getView(),"report");
			}
		});

		for(PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(posInfo.getExtendInfo() != null) MarkSpecialCell.markSpecialCells(posInfo,false, getView(), "report");
		}

		this.returndatatoView(excuteinfo);
		// Deletes shrink ranges and inserts grow them. Each single index shifts by 1 and each
		// batch entry by its size; for example, deleting a batch of 3 gives a delta of -3.
		final boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW ? true: false;
		//model and cache part,adjust actual range
		excuteinfo.getOperationdata().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata,excuteinfo.getOperation(),deleteOrAdd? -1:1);
			adjust.setCheck(excuteinfo.isCheck());
			adjust.setRev(excuteinfo.isRev());
			// Every position receives every event, so a range after the operation point is shifted
			// even when it did not match.
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->pos.adjustRange(adjust));
		});
		excuteinfo.getBatchOperationData().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(),excuteinfo.getOperation(),dealdata.getSize()  * (deleteOrAdd? -1:1));
			adjust.setCheck(excuteinfo.isCheck());
			adjust.setRev(excuteinfo.isRev());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->pos.adjustRange(adjust));
		});

		//mark position
		matchbaseinfos.forEach(matchbaseinfo->{
			BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
			if(null != currentbasepositinfo) {
				// F7 cells are only set up after inserts.
				if(!deleteOrAdd) setF7CellByBaseInfo(currentbasepositinfo);
				MarkSpecialCell.markSpecialCells(currentbasepositinfo,true,getView(),"report");
			}
		});

		for(PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(posInfo.getExtendInfo() != null) MarkSpecialCell.markSpecialCells(posInfo,true, getView(), "report");
		}
		findPositionOfUnit(excuteinfo.getOperation() +1);
		
		//处理对应行列中公式除了动态行列的单元格锁定不可编辑
		ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(),"report",getView());
		viewHandle.lockExtSourceCols(getSpreadModel());
		
		//处理设置公式的行列扩展问题
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss
				= extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
		invokeExtendInsertRowCol(RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod(), opIndex2Poss);

		ThreadCache.remove("matchbaseinfowithrowcol");
	}


	/**
	 * Only non-empty row or column inserts give results; every other case returns an empty list.
	 * Each tuple holds the locked column (or row), its area, and the insert index used as a key.
	 * Keys that lie outside every area are skipped.
	 */
	private List<Tuple<Integer, PositionInfo, Integer>> extendsInsertRowColInfo(RowColExcuteEnum extuteInfo, List<Integer> operatedatas) {
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Pos = new ArrayList<>(16);
		if (extuteInfo == RowColExcuteEnum.INSERTROW && !operatedatas.isEmpty()) {
			//计算连续的行索引
			Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);

			//获取对应的区域
			Map<Integer, PositionInfo> row2Pos = getSpreadModel().getInAreaPosition(index2Sum.keySet());

			for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
				PositionInfo pos = row2Pos.get(entry.getKey());
				if (pos == null) continue;
				//计算实际的区
				RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos,entry.getKey(), true);
				Set<Integer> lockedCols = new HashSet<>(16);
				for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
					// A cell counts as locked only when its "locked" user object is true; missing
					// values default to false.
					lockedCols.addAll(getEffectiveSheet().getRow(i).stream().filter(c ->
							c.getUserObject() != null && (Boolean)  c.getUserObject("locked", false)
					).map(c -> c.getCol()).collect(Collectors.toSet()));
				}

				for (Integer lockedCol : lockedCols) {
					//区域，插入的索引
					opIndex2Pos.add(Tuple.create(lockedCol, pos, entry.getKey()));
				}
			}
			return opIndex2Pos;
		} else if (extuteInfo == RowColExcuteEnum.INSERTCOL && !operatedatas.isEmpty()) {
			Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);

			Map<Integer, PositionInfo> col2Pos = getSpreadModel().getInAreaPosition(index2Sum.keySet());

			for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
				PositionInfo pos = col2Pos.get(entry.getKey());
				if (pos == null) continue;
				//计算实际的区
				RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey(),false);
				Set<Integer> lockedRows = new HashSet<>(16);
				for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
					lockedRows.addAll(getEffectiveSheet().getCol(i).stream().filter(c ->
							c.getUserObject() != null && (Boolean)  c.getUserObject("locked", false)
					).map(c -> c.getRow()).collect(Collectors.toSet()));
				}

				for (Integer lockedRow : lockedRows) {
					//区域，插入的索引
					opIndex2Pos.add(Tuple.create(lockedRow, pos, entry.getKey()));
				}
			}
			return opIndex2Pos;
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * Asks the client for all formulas on sheet 0. The reply comes back through invokeAction into
	 * updateFormula.
	 */
	protected void updateFrontFormulaToData(){
		Map<String, String> params = new HashMap<>(4);
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(),"0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(),"all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(),"invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(),"updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
	}

	/**
	 * Input that is not a string, or is empty, is ignored. The payload is a compressed JSON array
	 * of row, column and formula entries, all written to sheet 0 before the model is cached once.
	 * fastjson returns 0 for a missing row or column.
	 */
	public void updateFormula(Object formulaJson) {
		if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			for(int i = 0; i< objArray.size(); ++i) {
				JSONObject json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			this.cacheSpreadModel();
		}
	}

	/**
	 * For each deleted index this collects one member per dimension: from the non-floated inner
	 * lines, from the cross cells except the offset line, from the seq object, and from the fixed
	 * members. A later source overwrites an earlier one for the same dimension, and the map
	 * carries over from one index to the next.
	 */
	private void deleteOlapData(MatchBaseInfo matchbaseinfo)
	{
		PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
		RangeModel posRangeModel = new RangeModel(currentpositinfo.getAreaRange());
		Map<String,String> mem2dim = new HashMap<>(16);
		matchbaseinfo.getRowOrcols().forEach(val->{
			int offset =-1;
			for(BasePointInnerLineInfo lineinfo:currentbasepositinfo.getBasePointInnerLineInfo()){
				if(lineinfo.isFloated()==false){
					// Only the offset of the last non-floated line is kept.
					offset = lineinfo.getOffset();
					mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
				}
			}
			RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
			int direct = currentbasepositinfo.getDirect();
			Cell seqCell = null;
			// Direct 1 means the base point spans rows, and val is a column.
			if(direct==1){
				seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
				for(int i = basepoint.getY_start();i<=basepoint.getY_end();i++){
					if(i!=basepoint.getY_start()+offset){
						if(this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject()!=null)
							this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e->{
								mem2dim.put(e.getDimension().getNumber(), e.getNumber());
							});
					}
				}
			}else{
				seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
				for(int i = basepoint.getX_start();i<=basepoint.getX_end();i++){
					if(i!=basepoint.getX_start()+offset){
						if(this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject()!=null)
							this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e->{
								mem2dim.put(e.getDimension().getNumber(), e.getNumber());
							});
					}
				}
			}
			if(seqCell!=null&&seqCell.getUserObject("seqobject")!=null){
				DimMember seqmem = (DimMember)seqCell.getUserObject("seqobject");
				mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
			}
			// The fixed member map is copied so that filterIllegalData does not alter the base
			// point's own map.
			Map<Integer, List<IDimMember>> memberposition = new HashMap<>(MapUtils.isNotEmpty(currentbasepositinfo.getFixMemberPosition())? currentbasepositinfo.getFixMemberPosition() : new HashMap<>(16));

			TemplateFloatUtil.filterIllegalData(memberposition);

			memberposition.forEach((key,value)->{
				value.forEach(member->{
					mem2dim.put(member.getDimension().getNumber(), member.getNumber());
				});
				PositionInfo ps = this.getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
				// A delete value is only recorded once every row and column dimension has a
				// member, and none of the resulting members is null.
				if (this.getColAndRowNum() == mem2dim.size() ) {
					List<String> newmems = FloatLogicImpl.sortMemByDim(this.getSpreadModel(), mem2dim, ps);
					Cell cell = this.getEffectiveSheet().getCell(direct == 1? posRangeModel.getY_start()+key:val
							,direct == 1?val :posRangeModel.getX_start()+key);
					newmems = myCompanyRedirect(ps, cell, this.getSpreadModel(), newmems, true);
					if (!newmems.stream().anyMatch(e->e == null))
						this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, false);
				}
			});

		});
	}

	/**
	 * Counts the dimensions of the first area range entry only.
	 */
	private int getColAndRowNum() {
		return this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size()
				+ this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
	}
}

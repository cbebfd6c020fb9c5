package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Handles row and column insert and delete requests for the template spread. Operation 0 is the
 * row axis and 1 is the column axis. Operation indexes are 0-based.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Runs before an insert or delete and cancels it when extended data areas would be broken. The
	 * old float marks are cached first, even when the request is then cancelled.
	 */
	private void operationCheck(NotifyEvent notifyEvent) {
		// 缓存旧的特殊标志
		MarkSpecialCell.cacheOldFloat(getPageCache(),getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		// 删列
		if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
			Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
			// The column check runs before any extended field is removed, so a cancelled delete
			// leaves every area unchanged.
			if (!postionInfoSet.isEmpty()) {
				List<Integer> operationdata = info.getOperationdata();
				// 校验待删列是否允许删除
				String tips = checkColField(operationdata);
				if(StringUtils.isNotEmpty(tips)) {
					notifyEvent.setCancel(true);
					this.getView().showTipNotification(tips);
					return;
				}
				// 删除各区域中对应列的拓展字段
				postionInfoSet.forEach(ps -> {
					if(ps != null) {
						operationdata.forEach(index -> {
							deleteExtColField(ps, index);
						});
					}
				});
			}
		}
		// 拓展行数小于2时，删除行给提示
		else if(info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
			// Row deletes on operation 0 that leave fewer than two rows in an extended area are
			// blocked. Other row deletes then fall through to the header-row check below.
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("\u5220\u884c\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u81f3\u5c11\u4fdd\u7559\u4e24\u884c\u3002", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
		}
		// 选中行包含拓展数据区域列头
		else if(info.getMethod() == RowColExcuteEnum.DELETEROW) {
			if(isDeleteExtColHeaderRow(info.getOperationdata())) {
				notifyEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u5220\u884c\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u5217\u5934\u884c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "MultiViewTemplateProcess_86", "fi-bcm-formplugin", new Object[0]));
			}
		}
		// 拓展数据区域，暂不允许插列
		else if(info.getMethod() == RowColExcuteEnum.INSERTCOL) {
			if(isInsetExtDataAreaCol(info)) {
				notifyEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u63d2\u5217\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e0d\u5141\u8bb8\u63d2\u5165\u5217\u3002", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * True when any selected column index falls inside an extended area's column range, ends
	 * included.
	 */
	private boolean isInsetExtDataAreaCol(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			for (PositionInfo ps : postionInfoSet) {
				if(ps.getExtendInfo() != null) {
					// 拓展区域的列范围
					RangeModel rangeModel = new RangeModel(ps.getAreaRange());
					// 选中的列，只要有落在拓展数据区域列下标范围内就不允许插列
					if (info.getOperationdata().stream().anyMatch(index -> {
						return index >= rangeModel.getX_start() && index <= rangeModel.getX_end();
					})) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return false;
		} else {
			return postionInfoSet.stream().anyMatch(positionInfo -> {
				return positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true);
			});
		}
	}

	/**
	 * For rows, the area's row serials are 1-based and operationdata is 0-based, hence the -1.
	 * Example: an area over rows 3..5 with indexes 2 and 3 selected leaves 1 row, so this returns
	 * true.
	 */
	private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
		if (isDoRow) {
			String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
			int count = 0;
			for (String row : rows) {
				if (operationdata.contains(Integer.parseInt(row) - 1)) {
					count ++;
				}
			}
			return rows.length - count < 2 ;
		} else {
			// The column branch assumes operationdata is ascending and non-empty. It is true only
			// when the whole selection lies inside the area.
			String[] split = ps.getAreaRange().split(":");
			int minCol = ExcelUtils.pos2X(split[0]);
			int maxCol = ExcelUtils.pos2X(split[1]);
			return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
		}
	}
	
	/**
	 * Order matters here. Sequence info is refreshed before adjustPosition, and the list it
	 * returns is extended by adjustExtRange before adjustSeqArea reads it. The model is cached
	 * before the special cells are re-marked.
	 */
	private void invokeAddOrRemove(NotifyEvent notifyEvent) {
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		//选中记录并恢复之前选择的旧特殊标志
		MarkSpecialCell.dealSpecialCells(getModelId(),this.getView(),getSpreadModel(),"template_spread",false);
		// 是否支持撤销
		boolean isSupportUndo = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportUndo");
		// This starts true, so a request that is neither a row nor a column method keeps it true.
		// The loop stops at the first area the selection touches.
		boolean isMatchArea = true;
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (RowColExcuteEnum.DELETECOL == info.getMethod()
					|| RowColExcuteEnum.INSERTCOL == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
			} else if (RowColExcuteEnum.DELETEROW == info.getMethod()
					|| RowColExcuteEnum.INSERTROW == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
			}
			if (isMatchArea) {
				break;
			}
		}
		//只有保存维度的模板才能够撤销
		if(!getTemplateModel().isSaveByDim()) {
			// When the template is not saved by dimension, area matching is ignored, so undo can
			// still be flagged.
			isMatchArea = false;
		}
		
		boolean notAnyArea = getSpreadModel().getAreaManager().getPostionInfoSet().isEmpty();
		if(notAnyArea) {
			isMatchArea = false;
		}
		// Both branches send the same payload. The client call is skipped only when the request
		// was already an undo. Undo is flagged only when the option is on and no area was matched.
		if (isSupportUndo && !info.isUndo() && !isMatchArea) {
			info.setUndo(true);
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread",
					info.getMethod().getMethod(), new Object[] { map });
		} else {
			if(!info.isUndo()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("status", true);
				map.put("data", info.getOperationdata());
				map.put("isUndo", info.isUndo());
				if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
					map.put("copyStyle", false);
				}
				getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread",
						info.getMethod().getMethod(), new Object[] { map });
			}
		}
		// 更新区域连号信息
		TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
		//增删行列，需要更新模板KEY映射的行列
		List<SequenceInfo> removeSequenceInfo = adjustPosition(info);
		//更新右浮动列的行列对应关系
		TemplateFloatUtil.setRightFloatModel(getSpreadModel(),getTemplateModel());
		//调整拓展区域
		adjustExtRange(removeSequenceInfo);
		//调整连号区域
		TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);
		//缓存模型
		cacheTemplateModel();
		//标记外部的特殊单元格
		MarkSpecialCell.dealSpecialCells(getModelId(),this.getView(),getSpreadModel(),"template_spread",true);
		updateFrontFormulaToData();
		uodateOffset(notifyEvent);
		copyCellsTo(info);
		//标记模板数据变化更新
		getPageCache().put("isModified", "true");
	}
	
	/**
	 * Drops extended areas whose model has no drill fields, or whose displayed columns match none
	 * of those fields by number. Sequence info of dropped areas is appended to removeSequenceInfo,
	 * which the caller reads afterwards.
	 */
	private void adjustExtRange(List<SequenceInfo> removeSequenceInfo) {
		SpreadManager newspread = getSpreadModel();
		Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
		if(postionInfoSet.isEmpty()) {
			return;
		}
		boolean isExtArea = postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null);
		if(isExtArea) {
			//获取体系下所有拓展模型
			Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
			Set<PositionInfo> removeList = new HashSet<>(16);
			postionInfoSet.forEach(ps -> {
				ExtendInfo extendInfo = ps.getExtendInfo();
				if(extendInfo != null) {
					String extModelNumber = extendInfo.getExtModelNumber();
					ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
					List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
					if(extFieldEntry.isEmpty()) {
						//该拓展模型已无下钻字段，将区域删除
						ps.getExtendInfo().setColChange(true);
						removeList.add(ps);
					}else {
						List<String> cols = extendInfo.getCols(true);
						if(cols == null || cols.isEmpty() || !cols.stream()
								.anyMatch(col -> extFieldEntry.stream()
										.anyMatch(extField -> extField.getExtField().getNumber().equals(col)))) {
							//该拓展模型下钻字段已无匹配的显示字段，将区域删除
							ps.getExtendInfo().setColChange(true);
							removeList.add(ps);
						}
					}
				}
			});
			// Areas are removed from the spread before their cells are unmarked and before the
			// matching template range entries are removed below.
			newspread.getAreaManager().getPostionInfoSet().removeAll(removeList);
			if(!removeList.isEmpty()) {
				cacheSpreadModel(newspread);
				MarkSpecialCell.markExtDataAreaCells(removeList, false, getView(), "template_spread", newspread, getModelId(),true);
			}
			//将区域范围删除
			List<AreaRangeEntry> removetmplist = new ArrayList<>(16);
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				removeList.forEach(postionInfo -> {
					if(postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
						removetmplist.add(areaRangeEntry);
					}
					SequenceInfo sequenceInfo = postionInfo.getSequenceInfo();
					if(sequenceInfo != null) {
						removeSequenceInfo.add(sequenceInfo);
					}
				});
			});
			getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
		}
	}

	// 是否删除拓展列头行
	private boolean isDeleteExtColHeaderRow(List<Integer> operationdata) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			return postionInfoSet.stream().anyMatch(ps -> {
				if (ps.getExtendInfo() != null) {
					Point point = ExcelUtils.pos2Point(ps.getStartPosition());
					// The start position's row is 1-based while operationdata is 0-based. Only the
					// first row of each extended area, its column header, is checked.
					return operationdata.contains(point.y - 1);
				} else {
					return false;
				}
			});
		}
		return false;
	}
	
	private void copyCellsTo(AskExcuteInfo info) {
		if(EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
			Map<String, Object> data = new HashMap<String, Object>(10);
			List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
			rangeList.add(adjustRange(info));
			data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
			data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
			data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
			SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread", data);
		}
	}
	
	/**
	 * The stored operation map is modified in place. When the insertion point is at or before the
	 * copy source, the source is shifted by the number of inserted lines. Example: with fromRow 5,
	 * inserting 2 rows at index 3 gives fromRow 7.
	 */
	private Map<String, Object> adjustRange(AskExcuteInfo info) {
		Map<String, Object> operationDataMap = info.getOperationDataMap();
		operationDataMap.remove("area");
		List<Integer> operationdata = info.getOperationdata();
		int fromRow = (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
		int fromCol = (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
		if(0 == info.getOperation()) {
			if(operationdata.get(0) <= fromRow) {
				operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
			}
		}else {
			if(operationdata.get(0) <= fromCol) {
				operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
			}
		}
		return operationDataMap;
	}
	
	/**
	 * After a row or column removal, an inner-line offset that is no longer inside its dynamic
	 * range is reset to 0. Direct 1 measures by rows, any other value by columns. Example: with 3
	 * rows left, an offset of 3 becomes 0.
	 */
	private void uodateOffset(NotifyEvent notifyEvent) {
		if(notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
			for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePointInfo : p.getBasePoints()) {
					List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
					List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
					for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if(basePointInfo.getDirect() == 1) {
							if(rows.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}else {
							if(cols.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Asks the client for all formulas of sheet 0. The client is told to answer through
	 * invokeAction, calling updateFormula.
	 */
	private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(),
				"template_spread", params);
	}
	
	
	/**
	 * Client callback, so it must stay public. The payload is a compressed JSON array of row,
	 * column and formula entries. A non-string or empty payload is ignored.
	 */
	public void updateFormula(Object formulaJson) {
		if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			JSONObject json;
			for (int i = 0; i < objArray.size(); i++) {
				json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			// Cached once after all cells are written, and only when a payload was applied.
			cacheSpreadModel();
		}
	}
	
}

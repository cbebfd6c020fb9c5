package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	private boolean unnum = false,
			overlimit = false,
			isTip = true;

	@Override
	protected void handleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		if (isView() && template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
			// The tip is shown once per plugin instance. The cancel below still applies to every
			// edit.
			if (isTip) { // 提示一次
				getView().showTipNotification(ResManager.loadKDString("报表查询页面录入值或者删除的值不会保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin", new Object[0]));
				isTip = false;
			}
			if (!isCsl()) {
				e.setCancel(true);
			}
		}
		// This runs for every edit, including ones already cancelled above.
		checkAndFixHideMember(cell, true);

		if (cell.isMdDataDomain()) {
			Variant val = new Variant(e.getParam());
			DataTypeEnum celldt = getCellDataType(cell);
			// Text, enum and date cells skip the numeric and size checks.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;
			}
			if (!val.isNull() && !val.isNumeric()) {
				cell.setValue(null);
				e.setCancel(true);
				// Formula cells are cleared silently, and no rollback command is sent for them.
				if (!cell.hasFormula()) {
					String message = ResManager.loadKDString("不支持填入非数值内容!", "AbstractMultiSheetPlugin_33", "fi-bcm-formplugin", new Object[0]);
					// The rollback is sent on every rejection. The tip appears only for the first
					// one.
					showMessage(message, e, !unnum);
					unnum = true;
					rptAdjustOffsetTemplateUpdateNullValue(cell);
				}
				return;
			} else {
				// 限制值超长
				if (!isPassValue(e)) {
					e.setCancel(true);
					String message = ResManager.loadKDString("超过限制数值！", "AbstractMultiReportPlugin_9", "fi-bcm-formplugin", new Object[0]);
					showMessage(message, e, !overlimit);
					overlimit = true;
				}
			}
		} else {
			DataTypeEnum datatype = getCellDataType(cell);
			PositionInfo ps = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
			if (ps != null && ps.getExtendInfo() != null) {
				if (DataTypeEnum.DEFAULT == datatype || DataTypeEnum.CURRENCY == datatype) {
					// Columns holding extension float dimensions accept non-numeric text.
					if (!getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol())) {
						Variant val = new Variant(e.getParam());
						if (!val.isNull() && !val.isNumeric()) {
							cell.setValue(null);
							e.setCancel(true);
							if (!cell.hasFormula()) {
								String message = ResManager.loadKDString("不支持填入非数值内容!", "AbstractMultiSheetPlugin_33", "fi-bcm-formplugin", new Object[0]);
								showMessage(message, e, !unnum);
								unnum = true;
							}
							return;
						}
					}
				}
			}
			// Dates are converted to OA date form only when the cell already holds a value.
			if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
				Object param = e.getParam();
				String dateStr = param != null ? param.toString() : "";
				try {
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException ex) {
					try {
						Date date = DateTimeUtils.parseStrDate2(dateStr);
						dateStr = DateTimeUtils.convertToOADate(date);
					} catch (ParseException ex2) {
						try {
							Date date = DateTimeUtils.parseStrDate3(dateStr);
							dateStr = DateTimeUtils.convertToOADate(date);
						} catch (ParseException ex3) {
							log.error(ex3);
						}
					}
				} finally {
					// This runs even when all three date formats fail to parse. In that case the
					// raw text, or an empty string for a null param, becomes the check param.
					e.setCheckParam(dateStr);
				}
			}
		}
	}

	@Override
	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		return false;
	}

	/**
	 * 弹出提示消息
	 */
	private void showMessage(String message, NotifyEvent e, boolean isShowTip) {
		Cell cell = (Cell) e.getSource();
		// 触发表格回退数据
		Map<String, Object> data = packedUpdateCellMap(cell.getRow(), cell.getCol(), null);
		// Writing null back to the cell makes the spread drop the rejected input.
		mergeInvokeUpdateValueCommands(Lists.newArrayList(data));
		if (isShowTip) {
			getView().showTipNotification(message);
		}
	}

	private boolean isPassValue(NotifyEvent e) {
		BigDecimal bd = checkUpdateCellValByUnit(e);
		int xsws = bd.scale();
		// A scale above 14 is cut to 10 places, rounded half up, before the range check. For
		// example, 0.123456789012345 (scale 15) becomes 0.1234567890, while a scale of 14 or less
		// is kept as it is.
		xsws = xsws > 14 ? 10 : xsws;
		bd = bd.setScale(xsws, RoundingMode.HALF_UP);
		// Only the integer range of a long is enforced. Any value above Long.MAX_VALUE or below
		// Long.MIN_VALUE after rounding is rejected.
		if (bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
			return false;
		} else
			if (bd.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0) {
				return false;
			}
		return true;
	}

	/**
	 * 行列插入删除前的状态检查
	 */
	private void checkRowColCanDeal(final NotifyEvent e) {
		if (!isView() && !this.isOnlyReadTemplate()) {
			if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {//NOSONAR
				getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52",
						"fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			if (reportStyleHandle.isCommitOrCompleteForReport()) {
				getView().showTipNotification(ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business", new Object[0]));
				e.setCancel(true);
				return;
			}
			if (checkECSubmitStatus()) {
				getView().showTipNotification(
						ResManager.loadKDString("当前组织的报表流程状态为“已提交”或“已归档”，不可执行此操作。", "AbstractMultiReportPlugin_843", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Without save-by-dimension, no area, float or extension checks run and the spread
			// model is not cached.
			if (!getTemplateModel().isSaveByDim()) { // 不按维度保存时不做校验
				return;
			}
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if (isInFixAreaRecord(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Forbidden extension deletes are cancelled before cacheDeleteEXTIDs runs, so row ids
			// are cached only for deletes that go ahead.
			if (checkCanDelExtRC(excuteinfo)) {
				e.setCancel(true);
				return;
			}
			// A click inside an extension area returns here and skips the float-direction and
			// base-point checks below.
			if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
				cacheDeleteEXTIDs(excuteinfo);
				return; // 点击在拓展区域内
			}
			if (!isClickOnFloatArea(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// The reverse flag must be set before checkFloatAddOrDelRC, because adjustInsertIndex
			// reads isRev to decide whether to shift the insert position.
			excuteinfo.setRev(AutoFloatLogicImpl.isRev);
			if (checkFloatAddOrDelRC(e, excuteinfo)) {
				return;
			}
			// 缓存spread模板
			cacheSpreadModel();
		} else {
			getView().showTipNotification(ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business", new Object[0]));
			e.setCancel(true);
		}
	}

	/**
	 * 拓展区域的列头行或全部行不允许删除。
	 */
	private boolean checkCanDelExtRC(AskExcuteInfo excuteinfo) {
		// A holder object is needed because the lambda cannot assign a local boolean.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		List<Integer> selrows = excuteinfo.getOperationdata();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
			if (position.getExtendInfo() == null) {
				return;
			}
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			// 区域上一行为拓展维列头行
			if (selrows.contains(rangemodel.getY_start() - 1)) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维列头行。", "AbstractMultiReportPlugin_259", "fi-bcm-formplugin", new Object[0]));
				// This return only leaves the lambda for the current area. The remaining areas are
				// still checked, and each may add its own tip.
				return;
			}
			boolean isAllExtDelete = true;
			for (int i = rangemodel.getY_start(); i <= rangemodel.getY_end(); i++) {
				isAllExtDelete = isAllExtDelete && selrows.contains(i);
				if (!isAllExtDelete) {
					break;
				}
			}
			if (isAllExtDelete) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维区域所有行。", "AbstractMultiReportPlugin_247", "fi-bcm-formplugin", new Object[0]));
			}
		});
		return record.ison;
	}

	/**
	 * 缓存需要删除的扩展行。
	 */
	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
		if (excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
			Sheet sheet = getEffectiveSheet();
			Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);// 删除的行-原始位置
			String str = getPageCache().get("delExts");
			if (!StringUtils.isEmpty(str)) {
				// Ids cached by earlier deletes are merged in under the same original area range
				// key, not replaced.
				oriPos2DelRows = SerializationUtils.fromJsonString(str, Map.class);
			}
			for (PositionInfo pos : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (pos.getExtendInfo() != null) {
					List<Integer> deleteRows = new ArrayList<>(16);
					RangeModel rangeModel = new RangeModel(pos.getAreaRange());
					excuteinfo.getOperationdata().forEach(p -> {
						if (rangeModel.getY_start() <= p && rangeModel.getY_end() >= p) {
							deleteRows.add(p);
						}
					});
					excuteinfo.getBatchOperationData().forEach(p -> {
						for (int i = 0; i < p.getSize(); i++) {
							// A batch entry covers getSize() rows starting at getOprtPosition().
							// For example, position 10 with size 3 gives rows 10, 11 and 12.
							int row = p.getOprtPosition() + i;
							if (rangeModel.getY_start() <= row && rangeModel.getY_end() >= row) {
								deleteRows.add(row);
							}
						}
					});
					List<Long> delRowIds = oriPos2DelRows.get(pos.getOriginalAreaRange());
					if (delRowIds == null) {
						delRowIds = new ArrayList<>(16);
					}
					for (Integer deleteRow : deleteRows) {
						List<Cell> cells = sheet.getRow(deleteRow, false);
						for (Cell cell : cells) {
							// Only the first cell in the row with a non-zero extension row id is
							// taken, and a row with none adds nothing.
							if (cell.getEXTROWPKID() != 0L) {
								delRowIds.add(cell.getEXTROWPKID());
								break;
							}
						}
					}
					oriPos2DelRows.put(pos.getOriginalAreaRange(), delRowIds);
				}
			}
			getPageCache().put("delExts", SerializationUtils.toJsonString(oriPos2DelRows));
		}
	}

	/**
	 * 处理点击浮动区域，浮动区域的插入删除行列
	 */
	private boolean checkFloatAddOrDelRC(NotifyEvent e, AskExcuteInfo excuteinfo) {
		// A null result means no float direction is set, so any row or column change is refused.
		if (isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15", "fi-bcm-formplugin", new Object[0]));
			e.setCancel(true);
			return true;
		} else {
			boolean direct = isDirectHoriz();
			// 按照浮动模式和坐标位置判断
			if (((direct && excuteinfo.getOperation() == 0))) { // 横向时不允许操作行
				getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。", "AbstractMultiReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
			} else if (!direct && excuteinfo.getOperation() == 1) { // 纵向时不允许操作列
				getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。", "AbstractMultiReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
			}
			List<MatchBaseInfo> matchbaseinfos = matchBasePositonWithOperationdata(direct, excuteinfo); // 依据坐标位置及维度模式匹配含动态基准行列
			if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
				matchbaseinfos.forEach(match -> {
					if (match.getBasepoint() != null) {
						// 如果只有一行, 则提示不能操作
						if (match.isOnlyOneRowCol) {
							getView().showTipNotification(String.format(ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。", "AbstractMultiReportPlugin_12", "fi-bcm-formplugin",
									new Object[0]), match.getBasepoint().getDynaRange()));
							e.setCancel(true);
							getSpreadModel().getAreaManager().getDynaDelVal().clear();
							// This return leaves only the lambda for the current match. The cancel
							// takes effect through the isCancel check after the loop.
							return;
						} else {
							// 按维度权限禁止删除行
							match.getRowOrcols().forEach(rowcol -> {
								if (checkDelRowColByPerm(rowcol)) {
									e.setCancel(true);
									// The thread cache key keeps the permission tip to one per
									// match, however many rows are denied. It is cleared after
									// each match.
									if (ThreadCache.get("tipshow") == null) {
										ThreadCache.put("tipshow", 1);
										getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
									}
									return;
								}
							});
							ThreadCache.remove("tipshow");
							// 删除数据
							deleteOlapData(match);
						}
					}
				});
			}
			// Cancels raised inside the lambdas above are only acted on here.
			if (e.isCancel()) {
				return true;
			}
			if ((RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod())) {
				for (MatchBaseInfo match : matchbaseinfos) {
					if (match.getBasepoint() != null) {
						adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
					}
				}

			}

			if (RowColExcuteEnum.DELETEROW == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
				for (MatchBaseInfo match : matchbaseinfos) {
					if (match.getBasepoint() != null) {
						RangeModel rm = new RangeModel(match.getBasepoint().getDynaRange());
						List<Integer> idx = new ArrayList<>();
						if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
							for (int i = rm.getX_start(); i <= rm.getX_end(); i++) {
								idx.add(i);
							}
						} else {
							for (int i = rm.getY_start(); i <= rm.getY_end(); i++) {
								idx.add(i);
							}
						}
						// Selecting every index of a base range is refused, which keeps at least
						// one row or column in the dynamic area.
						if (excuteinfo.getOperationdata().containsAll(idx)) {
							getView().showTipNotification(ResManager.loadKDString("请不要删除全部区域行/列。", "AbstractMultiReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
							e.setCancel(true);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 插入位置为区域起始行列时，后移一格
	 */
	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if (excuteinfo.isRev()) {
			return;
		} else {
			if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
				return;
			}
			String startPoint = range.split(":")[0];
			int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
			// Only a single insert exactly at the area's first row or column is moved one step
			// into the area. Multi-position inserts are left unchanged.
			if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
				excuteinfo.getOperationdata().clear();
				excuteinfo.getOperationdata().add(start + 1);// 移动一格
			}
		}
	}

	/**
	 * 根据动态浮动逻辑，获取动态基准点。
	 *
	 * @param direct         横向判断
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		// A list rebuilt by a byte serialization round trip is handed on in place of the list held
		// by excuteinfo.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct, operationdata, excuteinfo);
	}
}

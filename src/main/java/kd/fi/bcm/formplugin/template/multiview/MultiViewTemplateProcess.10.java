package kd.fi.bcm.formplugin.template.multiview;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * Template design page. closedCallBack dispatches each child form's return by its action id.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin
		implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Reads the "vardim" object of the selector's start cell on the first sheet. Returns null when
	 * it is not set.
	 */
	private String getLockDim() {
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		if (cell.getUserObject("vardim") != null) {
			return (String) cell.getUserObject("vardim");
		}
		return null;
	}

	/**
	 * True when any area entry has at least one row dimension entry.
	 */
	private boolean hasSplit() {
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			if (entry.getRowDimEntries() != null && !entry.getRowDimEntries().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the first area whose spread range contains the cell and classifies the cell against
	 * that area's start cell. Example: with the start at column 2, row 3, cell (r=3, c=2) is
	 * ONCROSS, (r=5, c=2) is ONROW and (r=3, c=4) is ONCOL. Areas are checked in entry order, so
	 * the first match wins.
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {// 是否是交叉点单元格
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			// xy2Pos takes the column first, then the row.
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo postionInfo = this.getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),
					e.getAreaRange());
			// 找到对应的点位pagedataentry
			String spreadArea = postionInfo.getAreaRange();
			if (ExcelUtils.isWithInScope(spreadArea, position)) {// 落在维度范围内，判断选择的位置
				// 判断是否是交叉单元格
				int[] xy = ExcelUtils.pos2XY(postionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				}
				if (c == xy[0]) {
					return PositionTypeEnum.ONROW;
				}
				return PositionTypeEnum.ONCOL;
			}
		}
		// Also reached when the template has no area entries at all.
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Set to true in changePageViewDim just before the model data is recreated.
	 */
	private boolean isMockCreateNewData = false;

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// actionId must not be null: a switch on a null String throws NullPointerException.
		switch (actionId) {
			case "areafloat":
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4DimSetting":
				cacheReturnTemplateSerial(closedCallBackEvent);
				if (closedCallBackEvent.getReturnData() != null) {
					this.changePageViewDim();
				}
				break;
			case "callBack4MembSetting":
				cacheReturnTemplateSerial(closedCallBackEvent);
				String area = this.getPageCache().get("current_area");
				List<PositionInfo> positions = getOverlapPositions(area);
				PositionInfo ps = null;
				if (!positions.isEmpty()) {
					// Only the first overlapping position is used.
					ps = positions.get(0);
				}
				if (closedCallBackEvent.getReturnData() != null && ps != null) {
					// A template without "isChange" counts as unchanged.
					boolean isChange = getTemplateModel().containsKey("isChange")
							? (boolean) getTemplateModel().get("isChange")
							: false;
					if (isChange) {// 维度变化则清空之前的相关信息
						ps.getBasePoints().clear();
						// 清除ps中关联的格式
						cleanCrossCellInfo(ps.getAreaRange());
						ps.setSplit(true);
					}
					this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
					new ViewSwitchers().switchView("tab_memb", this, "template_spread", true);
					this.cacheSpreadModel();
					PrintLogger.outputLogFile(getEffectiveSheet());
				} else {
					// An empty return from a changed area undoes it, removing it from both the
					// spread and template models.
					if (getPageCache().get("isFromChangeArea") != null) {// 模态框返回为空，则需要还原之前的设置
						AreaRangeEntry overlapAreaRange = getOverlapAreaRange(area);
						if (ps != null) {
							this.getSpreadModel().getAreaManager().removeArea(ps);
							this.cacheSpreadModel();
						}
						if (overlapAreaRange != null) {
							getTemplateModel().getAreaRangeEntries().remove(overlapAreaRange);
							this.cacheTemplateModel();
						}
					}
				}
				// Both keys are removed whatever the outcome, so the next callback starts without
				// them.
				getPageCache().remove("isFromChangeArea");
				getPageCache().remove("current_area");
				break;
			case "callBack4BaseSetting":
				// Read before the returned template is cached, because caching replaces the model
				// and the old flag is needed for the checks below.
				boolean oldDim = getTemplateModel().isSaveByDim();
				cacheReturnTemplateSerial(closedCallBackEvent);
				// 是否按视图保存，决定视图维度分组设置的显示与否
				if (getTemplateModel().isSaveByDim()) {
					// 显示视图维度分组设置
					this.getView().setVisible(true, "tab_view");
				} else {
					// 隐藏视图维度分组设置
					this.getView().setVisible(false, "tab_view");
					TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
					// The extend columns are adjusted and the old float marks cached before the
					// entries are cleared. drawMarkPoint then redraws from that cached state.
					if (!getTemplateModel().getAreaRangeEntries().isEmpty()) {// 之前设置了维度，清空区域并重绘标记
						SpreadManager spreadModel = this.getSpreadModel();
						TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, true);
						MarkSpecialCell.cacheOldFloat(getPageCache(), spreadModel);
						this.getTemplateModel().getAreaRangeEntries().clear();
						this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
						MarkSpecialCell.drawMarkPoint(getPageCache(), this.getView(), this.getSpreadModel(), "template_spread");
					}
					// Values and members are synced only when leaving save-by-dim mode.
					if (getTemplateModel().getSpreadJson() != null && oldDim) {
						doSyncValueAndMember(getTemplateModel().getSpreadJson());
					}
					this.cacheSpreadModel();
					this.cacheTemplateModel(getTemplateModel());
					TemplateModel template = this.getTemplateModel();
					// In this branch isSaveByDim is false, so this holds exactly when oldDim was
					// true.
					if (getTemplateModel().isSaveByDim() != oldDim) {
						template.getViewPointDimensionEntries().clear();
						template.getPagePropEntries().clear();
						template.getPageDimensionEntries().clear();
						getPageCache().remove("allPoint");
						clearProps();
						TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
						TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
						changePageViewDim();
					}
				}
				break;
			case "cellF7":
				handleCellF7ReturnValues(closedCallBackEvent, false);
				this.cacheSpreadModel();
				break;
			case "modifyCrossCellF7":
				handleCellF7ReturnValues(closedCallBackEvent, true);
				this.cacheSpreadModel();
				break;
			case "callBackweaveinfo":
				handleCallBackWeaveInfo(closedCallBackEvent);
				break;
			case "callBack4BaseweaveSetting":
				cacheReturnTemplateSerial(closedCallBackEvent);
				break;
			case "setFormula":
				if (closedCallBackEvent.getReturnData() != null) {
					this.handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
				}
				break;
			case "selectFormula":// 引用公式
				if (closedCallBackEvent.getReturnData() != null) {
					this.handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
				}
				break;
			case "callBack4FloatSetting":
				if (closedCallBackEvent.getReturnData() != null) {
					if (String.class.isAssignableFrom(closedCallBackEvent.getReturnData().getClass())) {
						String meassage = (String) closedCallBackEvent.getReturnData();
						if (StringUtils.isNotEmpty(meassage)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围","MultiViewTemplateProcess_97",
									"fi-bcm-formplugin", new Object[0]), meassage));
						}
					}
				}
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4SeqSetting":
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4paramSetting":
				if (closedCallBackEvent.getReturnData() != null) {
					Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
					getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
					getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
					getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
					this.getSpreadModel().getBook().getSheet(0).putUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD,
							(Boolean) map.get(SheetConstant.ISONLYSHOWBEFCURPERIOD));
					AutoFloatUtil.setAlternateFloat(this.getSpreadModel().getBook().getSheet(0),
							(Boolean) map.get("alternatefloat"));
					getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
					getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
					boolean oldDefault = getTemplateModel().getIsDefaultHasAuth();
					// isdefaulthasauth must be present, because toString is called on it. It is
					// compared as text here and stored cast to Boolean below.
					if (oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())) {
						getPageCache().put("isChangeDefault", Boolean.TRUE.toString());
					}
					boolean templateisModified = false;
					// A missing or non-Boolean value leaves the flag false.
					if (map.get("templateisModified") instanceof Boolean) {
						templateisModified = (Boolean) map.get("templateisModified");
					}
					if (templateisModified) {
						getPageCache().put("isModified", "true");
					}
					getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
					this.cacheTemplateModel();
					this.cacheSpreadModel();
				}
				break;
			case "bcm_sync_template":
				// Every branch here returns, so the destory at the end of the method is skipped
				// and each branch calls destory itself. A null result returns without calling
				// destory.
				Integer returnData = (Integer) closedCallBackEvent.getReturnData();
				if (null == returnData) {
					return;
				}
				switch (returnData) {
					case 1:
						Map<String, String> params = new HashMap<>(16);
						// The client sends the spread JSON back and then invokes the method named
						// in "invokemethod".
						params.put("callback", "invokeAction");
						params.put("invokemethod", "doSyncFormulasBySample");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
						destory();
						return;
					case 2:
						Map<String, String> params1 = new HashMap<>();
						params1.put("callback", "invokeAction");
						params1.put("invokemethod", "doSyncValueAndMember");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params1);
						destory();
						return;
					case 3:
						doSyncByModel();
						destory();
						return;
					default:
						destory();
						return;
				}
			case "callBack4ExtendAreaSetting":// 添加扩展数据区域
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4ExtendMembSetting":// 添加扩展数据区域成员后返回
				if (closedCallBackEvent.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();
					ExtendInfo extendInfo = positionInfo.getExtendInfo();
					// Treated as a column change when the area has no extend info.
					boolean isColChange = true;// 默认为列
					if (extendInfo != null) {
						isColChange = extendInfo.isColChange();
					}
					// 记录新老成员维度用于更新标尺
					SpreadManager manager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					// isColChange was read from extendInfo, so in practice this only turns the
					// flag on when the member view adds a position.
					if (extendInfo != null
							&& (TemplateExtDataAreaUtil.isAddPosForMemView(positionInfo, manager) || isColChange)) {
						extendInfo.setColChange(true);
					}
					SpreadManager newspread = getSpreadModel();
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					// The template entries are matched against oldInfo's current range and start,
					// so this loop has to run before oldInfo is overwritten below. Otherwise the
					// entries would no longer match.
					if (oldInfo != null) {// 修改维度、成员,要先清空旧区域缓存的信息
						// 处理维度虚拟 重设场景，修改其中一个维度区域成员,导致的位置替换问题
						getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
							if (areaRangeEntry.getAreaRange().equals(oldInfo.getAreaRange()) && areaRangeEntry
									.getStartPosition().equals(oldInfo.getStartPosition())) {
								areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
								areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
							}
						});

						// Old rulers and area marks are cleared with the spread deserialized from
						// "oldspread", before the new marks are drawn further down.
						if (oldInfo.getExtendInfo() != null && isColChange) {
							oldInfo.getExtendInfo().setColChange(true);
							// 清除旧有区域的标尺
							if (TemplateExtDataAreaUtil.updateOldExtPos(Collections.singleton(oldInfo), manager)) {
								MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
							}
							// 清除旧区域的需要区域数据
							MarkSpecialCell.markExtDataAreaCells(Collections.singleton(oldInfo), false, this.getView(),
									"template_spread", newspread, this.getTemplateModel().getModelId(), true);
							// Sequence info is only rewritten when the range has actually moved.
							if (!positionInfo.getAreaRange().equals(oldInfo.getAreaRange())) {// 区域变化时更新分录区编号信息
								TemplateSeqUtil.updateSequenceInfoByPs(newspread, oldInfo, positionInfo, this.getView(),
										"template_spread");
							}
						}
						// 覆盖旧有区域
						oldInfo.setAreaRange(positionInfo.getAreaRange());
						oldInfo.setExtendInfos(extendInfo);
					} else {
						// 新缓存扩展区范围与维度信息
						newspread.getAreaManager().addArea(positionInfo, null, null);
						AreaRangeEntry areaRangeEntry = new AreaRangeEntry(this.getTemplateModel());
						areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
						areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
						this.getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
					}
					MarkSpecialCell.markExtDataAreaCells(Collections.singleton(positionInfo), true, this.getView(), "template_spread",
							newspread, this.getTemplateModel().getModelId(), true);
					// 更新模型和模板
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
				}
				break;
			case "callBack4ExtDataCalSetting":
				if (closedCallBackEvent.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();
					PositionInfo info = this.getSpreadModel().getAreaManager()
							.searchStorePositionInfo(positionInfo.getAreaRange());
					// Only the calculate infos are copied onto the stored area. Its other settings
					// stay as they are.
					info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
					this.cacheSpreadModel();
				}
				break;
			case "component_confirm": // 组件保存后提示
				if (closedCallBackEvent.getReturnData() != null
						&& "true".equals(closedCallBackEvent.getReturnData())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case "importFormulas": // 导入公式后重新加载模板
				if(closedCallBackEvent.getReturnData()!=null) {
					refreshFromulas();
				}
				break;
			case "bcm_celldifference":
				// 同步单元格值
				if (closedCallBackEvent.getReturnData() != null) {
					// The payload is a serialized Tuple. p1 holds cell changes keyed "r", "c" and
					// "v", and p3 gives the direction. Any other p3 shows no tip.
					Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil
							.deSerializedBytes((String) closedCallBackEvent.getReturnData());
					String p3 = result.p3;
					List<Map<String, Object>> maps = result.p1;
					String tips = null;
					if ("newentry".equals(p3)) {
						for (Map<String, Object> map : maps) {
							// r and c are parsed from toString, so both numbers and numeric
							// strings are accepted.
							Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()),
									Integer.parseInt(map.get("c").toString()));
							cell.setValue(map.get("v"));
							// The cell now matches the client, so it is no longer marked as
							// changed.
							cell.setChangeVal(false);
						}
						this.cacheSpreadModel();
						tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120",
								"fi-bcm-formplugin", new Object[0]);
					}
					if ("option".equals(p3)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", maps);
						tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin",
								new Object[0]);
					}
					if (StringUtils.isNotEmpty(tips)) {
						this.getView().showTipNotification(tips);
					}
				}
				break;
			default:
				break;
		}
        // Runs after every case except bcm_sync_template.
        this.destory();
	}

	/**
	 * 从数据库重新加载模板数据到内存并刷新前端表格
	 */
	protected void refreshFromulas() {
		TemplateModel templateModel = getTemplateModel();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,data,rptdata,spreadjson,rptspreadjson",
				new QFilter[] { new QFilter("id", "=", templateModel.getId()) });
		// When no row matches the template id, the cached models and the client are left
		// unchanged.
		if (dynamicObject != null) {
			templateModel.setData(dynamicObject.getString("data"));
			templateModel.setSpreadJson(dynamicObject.getString("spreadjson"));
			this.cacheTemplateModel(templateModel);
			// The spread model is rebuilt from the "data" column, while the client gets
			// "spreadjson". Lock cells are resent afterwards because the client sheet was
			// replaced.
			this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data")));
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", dynamicObject.getString("spreadjson"));	
			this.sendShowLockCell();
		}
	}

	/**
	 * Replaces the view's entity properties with the snapshot serialized under "mainProp". Nothing
	 * changes when that key is empty.
	 */
	private void clearProps() {
		String pc = this.getPageCache().get("mainProp");
		if (StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}

	private void changePageViewDim() {
		isMockCreateNewData = true;
		this.getModel().createNewData();
		// 模板界面重设页分组维度成员，线程缓存该标识
		ThreadCache.put("noChangeType", true);
		this.rebuildPageViewPanel();
	}

}

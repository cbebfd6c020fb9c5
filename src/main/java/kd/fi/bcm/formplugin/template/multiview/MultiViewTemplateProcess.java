package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);

	private static final String PAGEID = "pageId";
	protected static final String TAB_VIEW = "tab_view";
	protected static final String MAPPOS = "mapposforeb";
	private static final String convert2scenarioid = "convert2scenarioid";
	private static final String convert2scenarionumber = "convert2scenarionumber";
	private static final String DIM_CACHE_KEY = "diminfo";

	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
	private static final String PAGECACHE_LOCKED="pageCache_locked";
	private static final String sfr="sfr";
	private static final String sfc="sfc";
	private static final String PAGECACHE_ISMODIFIED="isModified";
	private static final String PAGECACHE_DELETE_CELLMEMBER = "deleteCellMember";
	private static String getOperationSave() {
		return ResManager.loadKDString("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		dealOldHistoryTemplate();
		// While the thread cache holds "unbind", control mapping is skipped.
		if (Objects.isNull(ThreadCache.get("unbind"))) {
			bindCtrlMapping();
		}
		getView().setVisible(false, "btn_stylefill");
		getView().setVisible(false, "btn_yearvar");

		if(BlackListUtils.hasFeatureInCm("CMTra")){
			getView().setVisible(false, "tab_formula");
		}
		if(BlackListUtils.hasFeatureInCm("CMMerge")){
			getView().setVisible(false, "btn_extdatacalsetting", "btn_extendareasetting");
		}
		String platFormVersion = BcmLicenceControl.getPlatFormVersion();
		if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0")<0) {
			getView().setVisible(false, "btn_component");
		}
	}

	/**
	 * 适配老报表
	 */
	private void dealOldHistoryTemplate(){
		TemplateModel template = getTemplateModel();
		if(!template.isSaveByDim()) {
			// 老模板的维度个数
			int oldDimSize = template.getPageDimensionEntries().size() + template.getPagePropEntries().size() + template.getViewPointDimensionEntries().size();
			// The set only feeds the account and change type checks; the count above uses raw
			// entry sizes, so a dimension listed twice is counted twice.
			Set<String> oldDimNumber = new HashSet<>(16);
			template.getPageDimensionEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));
			template.getViewPointDimensionEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));
			template.getPagePropEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));

			// 当前模型维度的个数
			int dimSize = MemberReader.getDimNumberMapNameById(template.getModelId()).size();
			// 老模板打开后不一致了，则使用最新锁定的维度
			if(dimSize - oldDimSize != 2 || oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) || oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber())){
				// Rebuilt only when the model's dimension count is not exactly two more than the
				// old template's entry count, or when account or change type is already among the
				// old dimensions. The cached "allPoint" is dropped so the defaults set next start
				// from nothing.
				getPageCache().remove("allPoint");
				// 设置默认值
				TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, template,false);
				this.cacheTemplateModel(template);
			}
		}
	}
	/**
	 * 绑定主界面监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");

		Tab reporttab = this.getControl(TAB_VIEW);
		reporttab.addTabSelectListener(this::reportTabSelected);

		this.initSpreadListener();
	}
	protected void reportTabSelected(TabSelectEvent evt){
		String tabKey=evt.getTabKey();
		// 按所选页签切换场景控件的可见性
		if(getPageCache().get(convert2scenarioid)!=null){
			String scenarioKey=getPageCache().get("scenariof7key");
			if("tab_formula".equals(tabKey)){
				this.getView().setVisible(true,scenarioKey+"4formula");
				this.getView().setVisible(false,scenarioKey);
			}else{
				this.getView().setVisible(false,scenarioKey+"4formula");
				this.getView().setVisible(true,scenarioKey);
			}
		}
		//对齐宽度
		if ("tab_style".equals(getCurrentViewTab())){
			adjustExtendColChange();
			MarkSpecialCell.cacheOldFloat(getPageCache(), this.getSpreadModel());
			Map<String, String> params = new HashMap<>();
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
		} else {
			new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
			// "dosave" lives for a single tab selection; it is removed at the end of this method
			// either way.
			if(isTrueFlagInCache("dosave")){
				invokeSaveEvent();
			}
		}
		if(isIncludeViewsOnCurrView("tab_memb")){
			StatusBarModel statusBarModel= new StatusBarModel();
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
		}

		if(isIncludeViewsOnCurrView("tab_style")) {
			// 绑定表样
			setViewSpreadJs();
			// When a save is pending, data area values are left in place.
			if(!isTrueFlagInCache("dosave")) {
				// 除掉数据区的值
				Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = TemplateVerification
						.clearValueOfDataArea(this.getTemplateModel(), this.getSpreadModel());
				if (null != pair) {
					if (CollectionUtils.isNotEmpty(pair.p1)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", pair.p1);
					}
					if (CollectionUtils.isNotEmpty(pair.p2)) {
						SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", pair.p2);
					}
					// The client was just changed, so the server spread model is cached again to
					// match it.
					this.cacheSpreadModel();
				}
			}
			sendShowLockCell();
		}

		getPageCache().remove("dosave");
		// 互斥控制，重新渲染按钮状态
		this.mutexControl();
	}

	private void adjustExtendColChange() {
		SpreadManager spreadModel = this.getSpreadModel();
		if(this.getTemplateModel().isSaveByDim() && TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, false)){
			this.cacheSpreadModel(spreadModel);
		}
	}

	/**
	 * Called back by name from the client ("syncroStyle2Model" in reportTabSelected), so renaming
	 * it breaks the style sync.
	 */
	public void syncroStyle2Model(String spreadJson){
		getTemplateModel().setSpreadJson(spreadJson);
		this.cacheTemplateModel();
		// 切换回来后,进行表卡和表样的同步
		Tab reporttab = this.getControl(TAB_VIEW);
		new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		// 重新渲染按钮状态
		this.mutexControl();
	}

	private void beforeCleanCellDimMember(Cell cell){
		PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(), this.getSpreadModel());
		if(position != null){
			cell.clearMembersOfUserObject();
		}
	}

	protected void initSpreadListener(){

		// Cancelled edits only set page cache flags here. The tips are shown once, by the
		// UPDATE_MULVALUE handler, which then clears them.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Object result = e.getParam();
			Cell cell = (Cell)e.getSource();
			if (isIncludeViewsOnCurrView("tab_style")) {
				// 只在表样里判断 校验不通过 要取消设值
				// 只判断单元格是否有公式+值不为空
				if(!new TemplateEntryFormulaCheck(getTemplateModel(),getSpreadModel()).singleCellValueCheck(cell) && result != null && !cell.hasFormula()) {
					cell.setValue(null);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);
					getPageCache().put("update_value_fail", "true");
				}
				// This check is independent of the one above, so both flags can be set by one
				// edit.
				if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())) {
					Object value = cell.getValue();
					// 取消原值
					cell.setValue(value);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), value)));
					// 验证不通过进行取消
					e.setCancel(true);
					getPageCache().put("update_value_fail_for_seq", "true");
				}
			} else {
				// 清除维度的时候会走这里
				if(Objects.isNull(result) || kd.bos.util.StringUtils.isEmpty(result.toString())){
					beforeCleanCellDimMember(cell);
				}
			}
		});

		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell=(Cell)e.getSource();

			String colNumber = cell.getEXTUserObject();

			// A cell marked as an extension column header loses that mark once it no longer maps
			// to an extension position. The later steps are then skipped.
			if(kd.bos.util.StringUtils.isNotEmpty(colNumber) && isIncludeViewsOnCurrView("tab_style")){
				PositionInfo position = TemplateUtil.getExtPosByExtHeader(cell.getRow(), cell.getCol(), this.getSpreadModel());
				if(position == null){
					cell.removeUserObject("ext_col");
					return;
				}
			}

			// 修改的值在维度界面回显
			if(isIncludeViewsOnCurrView("tab_memb")) {
				this.handleUpdateValueEvent(cell);
			}
			// 清空单元格公式
			if(isIncludeViewsOnCurrView("tab_style") && cell.hasFormula() && (cell.getValue() == null || kd.bos.util.StringUtils.isEmpty(cell.getValue().toString()))) {
				cell.setFormula(null);
			}
		});
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			if (getPageCache().get("update_value_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值！", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail");
			}
			if (getPageCache().get("update_value_fail_for_seq") != null) {
				getView().showTipNotification(ResManager.loadKDString("行次设置区域的单元格只能在行次设置界面设置值。", "MultiViewTemplateProcess_108", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail_for_seq");
			}
		});


		this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT,e-> {
			// 发送维度界面 选中表样的单元格信息
			sendMsg();
			// 有缓存的选区时，非表样视图下恢复该选区
			String select =  getPageCache().get("spread_selector_view");
			if(kd.bos.util.StringUtils.isNotEmpty(select)) {
				if (!isIncludeViewsOnCurrView("tab_style")) {
					this.reSelectCell();
					return;
				} else {
					getPageCache().remove("spread_selector_view");
				}
			}
			// 界面 显示选中位置单元格的维度 值
			showdiplayCellDimMember();
		});

		// Three outcomes. Formulas are refused in extension areas and row-sequence areas, where
		// the old value is pushed back. Anywhere else the formula is subject to
		// checkCanAddFormula.
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
			Cell cell = (Cell) e.getSource();
			PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(), this.getSpreadModel());
			if(position!=null && position.getExtendInfo() != null){
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail", "true");
				return;
			} else if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())) {
				Object value = cell.getValue();
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				cell.setValue(value);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), value)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail_for_seq", "true");
				return;
			} else {
				// 这里如果是 sum 或者 公式的方式输入公式，cell.getFormula()获取不到数据，需要从  e.getParam() 中去获取
				String value = cell.getFormula();
				if(kd.bos.util.StringUtils.isEmpty(value)){
					// A null param becomes the text "null" here, which counts as non-empty and is
					// checked like any formula.
					value = e.getParam()+"";
				}
				// 如果输入了公式
				if(kd.bos.util.StringUtils.isNotEmpty(value)){
					// 判断这个单元格可否设置公式
					String msg = this.checkCanAddFormula(cell.getRow(), cell.getCol());
					if(kd.bos.util.StringUtils.isNotEmpty(msg)){
						getPageCache().put("set_formula_fail", "true");
						SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
						e.setCancel(true);
					}
				}
			}
			// Reached after a checkCanAddFormula rejection too, since that branch does not return.
			// The two earlier branches do return and never set it.
			cell.getUserObject().put("c_f", true);
		});

		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e -> {
			// Only one tip is shown per event. Any other formula flag stays cached until a later
			// event.
			if (getPageCache().get("update_formula_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail");
			}else if (getPageCache().get("set_formula_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("set_formula_fail");
			} else if (getPageCache().get("update_formula_fail_for_seq") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。", "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail_for_seq");
			}
		});


		// Row and column inserts and removals are checked before they happen. Pasting copied cells
		// is only handled afterwards.
		this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
		this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
	}



	private void reSelectCell() {
		String select =  getPageCache().get("spread_selector_view");
		if(kd.bos.util.StringUtils.isNotEmpty(select)) {
			SpreadSelector spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(select);
			Map<String, Object> params = new HashMap<>(16);
			params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
			params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
			// The span is inclusive, so rows 2 to 4 give a count of 3.
			params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
			params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
			SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);

			// The restored selection becomes the active one and the view copy is consumed, so it
			// is restored only once.
			getPageCache().put("spread_selector", select);
			getPageCache().remove("spread_selector_view");
			this.setSelector(null);
			// 需要重新渲染表卡上的维度
			if (isIncludeViewsOnCurrView("tab_memb", "tab_cross")) {
				showdiplayCellDimMember();
			}
		}
	}

	/**
	 * 判断当前视图是否为给定视图之一
	 */
	public boolean isIncludeViewsOnCurrView(String... views) {
		Tab reporttab = this.getControl(TAB_VIEW);
		String currView = reporttab.getCurrentTab();
		for(String view : views){
			if(currView.equals(view)){
				return true;
			}
		}
		return false;
	}
}

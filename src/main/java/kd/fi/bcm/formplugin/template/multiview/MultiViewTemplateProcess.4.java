package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockToolbarItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.RegisterCustomFormulaMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 *
	 * 设置 Spread 菜单项是否显示
	 *
	 */
	private void setViewSpreadJs() {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");

		// A blanket isHide=false call goes out before the per-item list built below, which is sent
		// last so its entries are applied after it.
		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", false));
		List<Map<String, Object>> MenuItems = new ArrayList<>();
		// 隐藏"粘贴数据"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴公式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴格式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴公式与格式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 显示"插入批注"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		// 隐藏"筛选"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		//隐藏排序
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		//维度保存模式下隐藏
		if(getTemplateModel().isSaveByDim()){
			// 隐藏"隐藏行" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"取消行隐藏" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"隐藏列" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"取消列隐藏" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		// equalsIgnoreCase tolerates a null cached tab key. The copied-row and copied-column items
		// are shown only on the style tab, and never for MyTemplateProcessPlugin.
		if("tab_style".equalsIgnoreCase(this.getCurrentViewTab()) && !(getPlugin() instanceof  MyTemplateProcessPlugin)) {
			// 显示"插入已复制的行" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
			// 显示"插入已复制的列" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		}
		// 隐藏"清除内容"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(),this.getSpreadKey(), MenuItems);

		// 放于最后
		supportGroupRC(invoker);
	}

	/**
	 *
	 * <h2>根据只读模式锁定或解锁工具栏的锁定单元格项</h2>
	 *
	 */
	private void lockToolbarItemsIfOnlyRead() {
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		// Both branches send a single LockCells entry and differ only in the ISLOCK flag.
		if(getTemplateModel().getIsOnlyRead()) {

			toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells, LockToolbarItemsMethod.ISLOCK.k(), true));
			SpreadClientInvoker.invokeLockToolbarItems(this.getClientViewProxy(), "template_spread", toolbarItems);
		} else {
			// 解锁只读模式
			toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells, LockToolbarItemsMethod.ISLOCK.k(), false));
			SpreadClientInvoker.invokeLockToolbarItems(this.getClientViewProxy(), "template_spread", toolbarItems);
		}
	}

	/**
	 *
	 * 设置按钮显示或者隐藏
	 *
	 */
	private void setButtonVisible() {
		ApplicationTypeEnum sign =ModelUtil.queryApp(this.getView());
		// Hides the style-fill button only for the CM application. Nothing here shows it again.
		if(ApplicationTypeEnum.CM==sign){
			this.getView().setVisible(false, "btn_stylefill");
		}
	}

	/**
	 * Builds the view tabs in the order style, members, cross. Their keys are the ones itemClick
	 * dispatches on.
	 */
	private void contructReportTab() {

		TabAp tabap = new TabAp();
		tabap.setKey("tab_view");
		tabap.setName(new LocaleString("tab_view"));
		tabap.setGrow(0);

		PairList<String, String> tabs = new PairList<>();
		tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin", new Object[0]));
		tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin", new Object[0]));
		tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin", new Object[0]));

		tabs.forEach(p -> {
			TabPageAp page = new TabPageAp();
			page.setKey(p.p1);
			page.setName(new LocaleString(p.p2));
			tabap.getItems().add(page);
		});

		Map<String, Object> features = tabap.createControl();

		Map<String, Object> busyTips = new HashMap<>(1);
		// The busy tip is supplied only under the zh_CN key.
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin", new Object[0]));
		features.put("busyTip", busyTips);

		this.getView().updateControlMetadata("tab_view", features);
	}

	/**
	 *
	 * 初始化单位信息
	 *
	 */
	private void initUnitInfo() {
		// Runs only once per template model. An existing data unit is never overwritten.
		if(getTemplateModel().getDataUnit() != null) {
			return;
		}
		Object dataUnit = getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
		// Falls back to "0" when sheet 0 carries no "dataunit" user object.
		if(dataUnit == null) {
			dataUnit = "0";
		}
		getTemplateModel().setDataUnit(String.valueOf(dataUnit));
		// The model is re-cached so the page cache holds the new data unit.
		cacheTemplateModel();
	}

	/**
	 *
	 * 注册spread公式
	 *
	 */
	private void registerFormula() {
		// 注册公式
		QFilter qf = QFilter.of("model =?", this.getModelId());
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension", "name,shortnumber", new QFilter[] { qf });
		int dimnum = dcs.length;
		List<Map<String, Object>> formulas = new ArrayList<>(16);
		for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
			Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
			Map<String, Object> formula = new HashMap<>();
			formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
			formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
			// Every registered formula, including XSUMBYAREA, uses return type 1.
			formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
			// minArgs is sent only when the formula defines it; otherwise the key is absent.
			if (f.getMinArgs() != null) {
				formula.put("minArgs", f.getMinArgs());
			}
			// 公式详细信息
			Map<String, Object> description = new HashMap<>();
			description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
			description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
			// The V formula takes one argument per dimension of the model. Its argument count,
			// parameter list and description replace the values set above. For example, two
			// dimensions with short numbers A and B give the description "A:<name>  B:<name>  ",
			// with a trailing double space.
			if ("v".equalsIgnoreCase(f.getNumber())) {
				formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
				// Only one hint entry is added, although the capacity is dimnum.
				List<Map<String, String>> params = new ArrayList<>(dimnum);
				params.add(MapInitHelper.ofMap(RegisterCustomFormulaMethod.NAME.k(),
						ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
				description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), params);
				// 动态构建公式详细信息
				StringBuilder sb = new StringBuilder();
				for (DynamicObject dimension : dcs) {
					sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getLocaleString("name")).append("  ");
				}
				description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
			}
			formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
			formulas.add(formula);
		}
		addXSum(formulas);
		if (CollectionUtils.isNotEmpty(formulas)) {
			SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", formulas);
		}
	}

	/**
	 * Adds XSUMBYAREA with a single argument and a description but no PARAMETERS entry. It is
	 * appended after all configured formulas.
	 */
	private static void addXSum(List<Map<String, Object>> formulas){
		Map<String, Object> formula = new HashMap<>();
		formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), "XSUMBYAREA");
		formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), 1);
		formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

		// 公式详细信息
		Map<String, Object> description = new HashMap<>();
		description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), ResManager.loadKDString("参数为up往上找拓展列汇总；参数为down往下找拓展列汇总。", "MultiViewTemplateProcess_121", "fi-bcm-formplugin", new Object[0]));
		formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
		formulas.add(formula);
	}

	private void intBtnSaveState() {}

	private void rebuildPageViewPanel() {
		// The control mapping is bound before the panel is built, and values are filled only after
		// building.
		bindCtrlMapping();
		buildPageViewPanel();
		initPageviewPanelValues();
	}

	private String getCurrentViewTab() {
		// Returns null until a current tab key has been put into the page cache.
		return this.getPageCache().get("tab_current_key");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// If no tab key is cached, switching on the null key in the default branch throws
		// NullPointerException rather than the unsupported-view error.
		String currentViewKey = this.getCurrentViewTab();
		switch (itemKey) {
			case "btn_save":
				// Editing is refused whenever a "read" custom parameter is present, whatever its
				// value.
				if (this.getFormCustomParam("read") != null) {
					throw new KDBizException(
							ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
				}
				boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate");
				// Counts as a new-style template only when the model's "isSupportNewMytemplate"
				// parameter is on and an org template exists in bcm_orgrpttemplate.
				boolean isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
				boolean exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
				// The four checks run in order and only the first match asks for confirmation.
				// Each confirming branch breaks without saving, so the save is left to the confirm
				// callback. The save below runs directly only when no check matches.
				if(exitOrgTemplateOrReport && !isNewMytemplate && !(getPlugin() instanceof  MyTemplateProcessPlugin )) {
					getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				} else if(this.template.get("isChange") != null && ((boolean) this.template.get("isChange")) && supportNewMytemplate  &&
						exitOrgTemplateOrReport){
					getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				} else if (isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()) {
					getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("recoverOrgTemplate_comfirm", this));
					break;
				} else if (MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity") && getPlugin() instanceof MyTemplateProcessPlugin) {
					getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				}
				// Stored as the string "true" to mark that the page was entered through a save.
				this.getPageCache().put("isSaveEntry", Boolean.TRUE +"");//标记为保存进入
				// The LockCells toolbar state is re-applied from the read-only flag before saving.
				lockToolbarItemsIfOnlyRead();
				handleSaveEvent();

				break;
			case "bar_formulaview":
				beforeShowFormulaView();
				break;
			default: {
				// These keys must match the tab page keys created in contructReportTab.
				switch (currentViewKey) {
					case "tab_style": {
						handleStyleViewItemClickEvent(itemKey);
						return;
					}
					case "tab_memb": {
						handleMemberViewItemClickEvent(itemKey);
						return;
					}
					case "tab_cross": {
						handleCrossViewItemClickEvent(itemKey);
						return;
					}
					default:
						// The message includes the unrecognised view key.
						throw new KDBizException(String.format(ResManager.loadKDString("未支持的模板视图%s!",
								"MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]), currentViewKey));
				}

			}
		}
	}

}

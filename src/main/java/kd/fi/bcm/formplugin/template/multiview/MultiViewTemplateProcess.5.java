package kd.fi.bcm.formplugin.template.multiview;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the multi-view template designer. It dispatches toolbar clicks on the style,
 * member and cross tabs and opens the related modal forms. Subclasses override isFromMyTemplate,
 * getOrgMemId and getOrgRptSpreadManager.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	// 打开部件设置界面
	private void showComponentView(){

		// The permission check runs before the disclosure model lookup.
		checkPerm("btn_component");

		String area = getSpreadSelector().getRect();
		// The rect is expected in "start:end" form, because generateSheetObj reads both halves.
		String[] split = area.split(":");
		Long fidmmodelId = getFidmmodel();
		if(Objects.isNull(fidmmodelId)){
			getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。","MultiViewTemplateProcess_100","fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_component_info");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sheet",ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
		formShowParameter.setCustomParam("templateId",getTemplateModel().getId());
		formShowParameter.setCustomParam("selectedarea",area);
		formShowParameter.setCustomParam("pageDimension",getPageDimension());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// The "component_confirm" key identifies this form's result when the modal closes.
		CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
		formShowParameter.setCloseCallBack(closeCallBack);

		getView().showForm(formShowParameter);
	}

	private Long getFidmmodel() {
		Long fidmmodelId = null;
		QFilter filter = new QFilter("model", "=", getModelId());
		// Only the first matching row is used. With no row the method returns null, and
		// showComponentView then stops with a tip.
		DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model","id,number,name",new QFilter[]{filter});
		if (CollectionUtils.isNotEmpty(fidmmodelList)){
			fidmmodelId = fidmmodelList.get(0).getLong("id");
		}
		return fidmmodelId;
	}

	//设置选中单元格，返回sheet对象
	private Object generateSheetObj(String[] area){
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		Sheet sheet = new Sheet();
		// pos2XY puts the column in [0] and the row in [1]. Cells are rebased so the selection's
		// top-left lands at (0,0). For example, with selection B3:D5, cell C4 goes to row offset
		// 1, column offset 1.
		getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], (c) -> {
			Cell cell = sheet.getCell(c.getRow()-startXY[1], c.getCol()-startXY[0]);
			String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
			// 不在数据区域内的单元格才取值
			PositionInfo pos = TemplateUtil.getOverlapPosition(c.getRow(), c.getCol(), getSpreadModel());
			// Cells inside a data area are left empty in the copied sheet.
			if(pos == null || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)) {
				cell.setValue(c.getValue());
			}
		});
		return sheet;
	}

	// 组织模板是否需设置配置
	private boolean isChangeOrgTemCell(){
		Set<Integer> cellIds = new HashSet<>(16);
		Set<Integer> lockcellIds = new HashSet<>(16);
		boolean exitChangeOrgTempCell = NewMyTemplateUtil.isExitChangeOrgTempCell(cellIds,lockcellIds,getSpreadModel(),getModelId(),getTemplateModel().getId());
		// Both sets are cached after the check under "cellIds" and "locked", so later requests see
		// whatever the check put into them.
		getPageCache().put("cellIds", ObjectSerialUtil.toByteSerialized(cellIds));
		getPageCache().put("locked", ObjectSerialUtil.toByteSerialized(lockcellIds));
		return exitChangeOrgTempCell;
	}

	// 公式页签处理
	private void beforeShowFormulaView() {
		// 打开公式视图前先从前端取一次spread数据，回调showFormulaView
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		// This is asynchronous. The client returns the spread JSON through invokeAction, which
		// calls the method named in "invokemethod". That name must match showFormulaView.
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * Called back with the client's spread JSON. "sm" carries the server-side spread model
	 * alongside it.
	 */
	public void showFormulaView(String json){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		getView().showForm(formShowParameter);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if(itemKey.equals("btn_save")){
			String entityId = getView().getEntityId();
			String perId = "bcm_templatelist";
			if ( "bcm_mytemplatemulview".equals(entityId)){
				perId = "bcm_mytemplate";
			}
			// The permission checked depends on the entity. The my-template view checks
			// "bcm_mytemplate", and any other view checks "bcm_templatelist".
			QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(),getBizAppId(),perId,getFormCustomParam("read") != null);
			// Saving from any tab other than style first switches to the style tab.
			if(!"tab_style".equals(getPageCache().get("tab_current_key"))){
				Tab reporttab = getControl("tab_view");
				reporttab.activeTab("tab_style");
				// 如果是其他组织的模板，需要单独判断是否更改指定单元格，如需更改，则翻转到界面变更指定单元格的权限之上，再真正的处理保存操作
				if (template.get("isChange")==null||!(Boolean)template.get("isChange")||!ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate")||!MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(),"bcm_orgrpttemplate")){
					evt.setCancel(true);
					cacheTrueOrFalseFlag("dosave",true);
				}
			}
		}
	}

	// 样式页签事件处理
	private void handleStyleViewItemClickEvent(String itemKey) {
		switch (itemKey) {
			case "btn_baseinfo":
				openFormPage("bcm_templateentity", "callBack4BaseSetting");
				break;
			case "btn_weaveexplain":
				openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
				break;
			case "btn_weaveinfo":
				if (!checkDataPositionSettingCondition2()) {
					return;
				}
				openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
				break;
			case "btn_rptparam":
				openFormPage("bcm_reportparam", "callBack4paramSetting");
				break;
			case "btn_component":
				showComponentView();
				break;
			// 公式导入
			case "btn_formula_import":
				// Read-only views may not import formulas, but export stays allowed.
				if (getFormCustomParam("read") != null) {
					throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
				}
				importFormulas();
				break;
			// 公式导出
			case "btn_formula_export":
				exportFormulas();
				break;
			// 默认页面维成员设置
			case "btn_setreportdata":
				// Default page members need a saved template record.
				if (!QueryServiceHelper.exists("bcm_templateentity", getTemplateModel().getId())){
					getView().showTipNotification(
							ResManager.loadKDString("请先保存模板。", "ComponentEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}

				Map<String, Object> params = new HashMap<>(16);
				params.put("model",getModelId());
				params.put("template",getTemplateModel().getId());
				getView().showForm(
						FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal, ResManager.loadKDString("默认页面维成员设置","TemplateListPlugin_14","fi-bcm-formplugin",new Object[0]), null, null, params));
				break;
			default:
		}
	}

	/**
	 * 导入excel模板公式
	 */
	private void importFormulas() {
		long id = getTemplateModel().getId();
		if (!QueryServiceHelper.exists("bcm_templateentity", id)) {
			getView().showTipNotification(ResManager.loadKDString("模板请先保存后再进行公式导入。", "MultiViewTemplateProcess_116", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templateimport");
		showParameter.setCustomParam("modelid", getModelId());
		showParameter.setCustomParam("templateId", id);
		showParameter.setCaption(String.format(ResManager.loadKDString("%s模板公式导入", "MultiViewTemplateProcess_115", "fi-bcm-formplugin", new Object[0]),getMyTemTips()));
		showParameter.setCustomParam("importFormulas", true);
		if(isFromMyTemplate()){
			showParameter.setCustomParam("orgId",getOrgMemId());
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "importFormulas"));
		getView().showForm(showParameter);
	}

	private String getMyTemTips() {
		return  isFromMyTemplate()  ? ResManager.loadKDString("我的", "MyTemplateProcessPlugin_8", "fi-bcm-formplugin",new Object[0]) : "";
	}

	/**
	 * The base versions report no my-template context. No org id is sent, no org code is appended,
	 * and no org spread manager is passed.
	 */
	protected boolean isFromMyTemplate(){
		return false;
	}

	//excel导出公式
	protected SpreadManager getOrgRptSpreadManager(){
		return null;
	};

	//组织ID
	protected long getOrgMemId() {
		return 0;
	}

	// 导出excel公式
	private void exportFormulas() {
		TemplateModel templateModel = getTemplateModel();
		// The current spread model is written into the template model first, so the export
		// reflects unsaved edits.
		templateModel.setData(JsonSerializerUtil.toJson(getSpreadModel()));
		TemplateExportPlugin exportor = new TemplateExportPlugin();
		String modelSNumberById = MemberReader.findModelSNumberById(getModelId());
		String prefis = modelSNumberById;
		// 如果是从我的模板进来的模板需要追加组织编码
		if(isFromMyTemplate()){
			// This gives the file-name prefix. Model short number "M1" and org number "O100" give
			// "M1_O100", so the name starts "M1_O100_我的模板公式_". Without my-template it starts
			// "M1_模板公式_".
			prefis = modelSNumberById + "_" +  MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()),getOrgMemId()).getNumber();
		}
		String tips = String.format(ResManager.loadKDString("%s模板公式导出", "MultiViewTemplateProcess_111", "fi-bcm-formplugin", new Object[0]),getMyTemTips());
		try {
			String url = exportor.exportFormulas(templateModel, String.format(ResManager.loadKDString("%1$s_%2$s模板公式_", "MultiViewTemplateProcess_110", "fi-bcm-formplugin", new Object[0]),prefis,getMyTemTips()),getOrgRptSpreadManager());

			// An empty url skips the download but is still logged as success.
			if (StringUtils.isNotEmpty(url)) {
				getClientViewProxy().addAction("download", url);
			}

			writeOperationLog(tips,
					templateModel.getNumber(),
					templateModel.getName(),
					ResManager.loadKDString("成功。", "MultiViewTemplateProcess_112", "fi-bcm-formplugin", new Object[0]));

		} catch (Exception e) {
			// Failure is logged before being rethrown as a business exception carrying the cause
			// messages.
			writeOperationLog(tips,
					templateModel.getNumber(),
					templateModel.getName(),
					ResManager.loadKDString("失败。", "MultiViewTemplateProcess_113", "fi-bcm-formplugin", new Object[0]));
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s模板公式导出失败，%2$s。", "MultiViewTemplateProcess_114", "fi-bcm-formplugin", new Object[0]),getMyTemTips(),
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
		}
	}

	// 成员页签处理
	private void handleMemberViewItemClickEvent(String itemKey) {
		switch (itemKey) {
			case "btn_areasetting":
				confirmSettingArea(false);
				break;
			case "btn_dimsetting":
				openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
				break;
			case "btn_membsetting": {
				if (!checkMembSettingConditional()) {
					return;
				}
				// 所选范围落在拓展数据区域内时打开拓展成员设置，否则打开成员范围设置
				AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
				if (e != null){
					PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
					if (positionInfo !=null && positionInfo.getExtendInfo() != null){
						TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
						openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
						break;
					}
				}
				openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
				break;
			}
			case "btn_floatsetting":
				openFloatSetting();
				break;
			case "btn_seqsetting":
				openSeqSetting();
				break;
			case "btn_deletearea":
				handleDeleteAreaEvent();
				break;
			case "btn_extendareasetting":
				TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
				confirmSettingArea(true);
				break;
			case "btn_extendmembsetting":
				openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
				break;
			case "btn_extdatacalsetting": {
				if (!checkMembSettingConditional()) {
					return;
				}
				boolean isShowTips = true;
				// 仅拓展数据区域可设置计算
				AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
				// Only an overlapping area whose stored position has extend info opens calculation
				// setting. Anything else shows the tip.
				if (e != null){
					PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
					if (positionInfo !=null && positionInfo.getExtendInfo() != null){
						isShowTips = false;
						openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
					}
				}
				if (isShowTips){
					getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。", "MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			}
			default:
		}
	}

	private void confirmSettingArea(boolean isExtArae) {
		String selectorRect = getSelectorRect();
		List<PositionInfo> positionInfoList = getOverlapPositions(selectorRect);
		// "diminfo" is cleared on every attempt, including refused ones.
		getPageCache().remove("diminfo");
		// A new area may not overlap an existing one. The message lists the ranges that overlap.
		if (!positionInfoList.isEmpty()) {
			List<String> areas = positionInfoList.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList());
			getView().showMessage(String.format(ResManager.loadKDString("所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), areas));
		} else {
			if (isExtArae){
				openFormPage("bcm_extdatamodel_select","callBack4ExtendAreaSetting");
			}else{
				openFloat("area");
			}
		}
	}

	// 交叉页签事件处理
	private void handleCrossViewItemClickEvent(String itemKey) {
		SpreadSelector spreadSelector = getSpreadSelector();
		// Inside an extended data area only the three combination-editing keys are refused. Other
		// keys fall through to the switch.
		if (isExtDataAreaRanage(spreadSelector.getRangePosition()) && Arrays.asList("btn_clearcross", "btn_restorecross", "btn_modifycross").contains(itemKey)){
			throw new KDBizException(ResManager.loadKDString("所选单元格在拓展数据区域内，不支持修改成员组合。", "MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
		}
		switch (itemKey) {
			case "btn_clearcross":
				checkIsInDynaScopeModify();
				handleDimCrossSetting(true);
				break;
			case "btn_restorecross":
				checkIsInDynaScopeModify();
				handleDimCrossSetting(false);
				break;
			case "btn_modifycross":
				// Only the selection's start cell is checked for a float setting.
				boolean can = TemplateFloatUtil.checkIfCanChangeMember(TemplateFloatUtil.getPositionInfobyCell(getSpreadModel(), spreadSelector.getStartPosition()), spreadSelector.getStartPosition());
				if (!can) {
					getView().showTipNotification(ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。", "MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// The start cell is cached as "f7select" before the modify form opens.
				getPageCache().put("f7select", spreadSelector.getStartPosition());
				handleModifyCrossSetting();
				break;
			default:
		}
		// The selector is cached only when the switch completes. An early return or an exception
		// skips it.
		getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(spreadSelector));
	}
}

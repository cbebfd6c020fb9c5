/*
 * Drives the report-template list page for one model. The page shows either a template-catalog
 * tree or a cycle-table tree beside a bill list of templates, and maps toolbar clicks to actions
 * such as create, copy, delete, import, export, versioning, enable/disable, formula sync and
 * report status reset. Events share state through the page cache: the current model id under
 * KEY_MODEL_ID, the view mode under "currentview" ("templateview" or "cycletableview"), the
 * focused tree node, and the hide-history flag that narrows the list's id filter. Actions that
 * need user input open a modal or tab and finish later in closedCallBack or confirmCallBack,
 * matched by action id. Most actions write one operation-log line per affected template through
 * writeTemplateLog.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateDeleteUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 模板列表
 */
public class TemplateListPlugin extends AbstractTemplateListPlugin implements IRefreshList {

	/**
	 * Close-callback id for the import dialog; when that dialog closes, closedCallBack only
	 * reloads the bill list, because the import form saves the data itself.
	 */
	private static final String IMPORTDATABACK = "importdataback";

	/**
	 * Action id checked in closedCallBack. On a non-null return it logs a move for every row in
	 * the selection that was serialized earlier into the page cache under "selectData".
	 */
	private static final String MOVEBACK = "bcm_templatemove";

	/**
	 * Serves both as a toolbar key and as the close-callback id of the version list form. The form
	 * returns the id of the template to open in the editor.
	 */
	private static final String BTN_VERSION = "btn_version";
	
	private static final String MODEL = "model";
	
	private static final String MODELBD = "modelbd";
	
	private static final String SEQUENCE = "sequence";
	
	private static final String NUMBER = "number";
	
	private static final String NAME = "name";
	
	private static final String TEMPLATE = "template";
	
	/**
	 * Key of the bill list control. Every selection read in this class (getSelectedRows, focus
	 * row, filters) goes through this control.
	 */
	private static final String BILL_LIST_AP = "billlistap";

	private static final String GROUP = "group";

	/**
	 * Version field of a template, read as a decimal. It is formatted as "V%.1f" for captions and
	 * logs, so a value of 2 shows as "V2.0".
	 */
	private static final String VERSION_NUMBER = "versionnumber";

	private static final String BTN_HIDEHISTORY = "btn_hidehistory";

	/**
	 * Page-cache flag. Only whether the key is present matters, not its value. While it is
	 * present, getTemplateIdsQFilter lists only the highest version of each template number.
	 */
	private static final String IS_HIDEHISTORY = "isHideHistory";

	/**
	 * Callback id shared by all four confirmation boxes that deleteTemplate can show.
	 * confirmCallBack runs the real deletion only when the user answers Yes.
	 */
	private static final String DELETE_TEMPLATE_CONFIRM = "deletetemplate_comfirm";

	/**
	 * Each label getter below loads its text from the resource bundle on every call, not from a
	 * cached static value. The texts serve as operation names and as prefixes or success/fail
	 * suffixes in writeLog and writeTemplateLog.
	 */
	private static final String getOperationDel() {
		return ResManager.loadKDString("删除", "TemplateListPlugin_0", "fi-bcm-formplugin");
	}

	private static final String getOperationViewe() {
		return ResManager.loadKDString("查看", "TemplateListPlugin_1", "fi-bcm-formplugin");
	}

	private static final String getOperationCopy() {
		return ResManager.loadKDString("复制", "TemplateListPlugin_2", "fi-bcm-formplugin");
	}

	private static final String getOperationExport() {
		return ResManager.loadKDString("模板导出", "TemplateListPlugin_3", "fi-bcm-formplugin");
	}

	private static final String getOperationFormulaExport() {
		return ResManager.loadKDString("模板公式导出", "TemplateListPlugin_22", "fi-bcm-formplugin");
	}
	private static final String getOperationExportMem() {
		return ResManager.loadKDString("成员组合导出", "TemplateListPlugin_26", "fi-bcm-formplugin");
	}

	private static final String getOperationVersion() {
		return ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin");
	}

	private static final String getOperationReset() {
		return ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
	}

	private static final String getOperationRepeat() {
		return ResManager.loadKDString("清除重复记录", "TemplateListPlugin_90", "fi-bcm-formplugin");
	}

	/**
	 * The success and failure labels are appended after an operation name to build the log
	 * description, for example "Delete" followed by "Success".
	 */
	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "TemplateListPlugin_6", "fi-bcm-formplugin");
	}

	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "TemplateListPlugin_7", "fi-bcm-formplugin");
	}

	private static final String getOperationDisadle() {
		return ResManager.loadKDString("禁用", "TemplateListPlugin_8", "fi-bcm-formplugin");
	}

	private static final String getOperationAdle() {
		return ResManager.loadKDString("启用", "TemplateListPlugin_9", "fi-bcm-formplugin");
	}

	private static final String getOperationMove() {
		return ResManager.loadKDString("移动", "TemplateListPlugin_10", "fi-bcm-formplugin");
	}

	private static String getOperationAnalysisLink() {
		return ResManager.loadKDString("解析V公式联查成员", "TemplateListPlugin_71", "fi-bcm-formplugin");
	}

	private static final String getSyncFormulasReport() {
		return ResManager.loadKDString("模板公式同步报告（全量）", "TemplateListPlugin_84", "fi-bcm-formplugin");
	}

	private static final String getSyncFormulas() {
		return ResManager.loadKDString("模板公式同步（全量）", "TemplateListPlugin_85", "fi-bcm-formplugin");
	}

	@Override
	protected String getRootName() {
		// The root node caption follows the view mode. The cycle-table view shows the cycle-table
		// root text; any other or missing value shows the template-catalog root.
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin");
		}
		return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin");
	}

	@Override
	protected QFilter getCatalogtypeQFilter() {
		// In the cycle-table view the "1 = 1" filter matches every row, so catalog type does not
		// restrict the tree. In the template view, nodes whose parent.id is 0, which are the
		// top-level nodes, are OR-ed into the base catalog-type filter.
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return new QFilter("1", "=", 1);
		}
		return super.getCatalogtypeQFilter().or("parent.id", "=", 0);
	}

	@Override
	protected String getTemplateCataLogEntryEntity() {
		// Chooses the entity behind the tree. Switching the view mode swaps the tree source
		// between cycle tables and template catalogs. isUsePermissionCross also compares against
		// this value.
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return "bcm_cycletable";
		}
		return "bcm_templatecatalog";
	}

	@Override
	public void setFilter(SetFilterEvent e){
		// The base class builds the filter first. Its ordering is then replaced with the list
		// order from TemplateUtil, so this sort applies whatever the base set.
		super.setFilter(e);
		e.setOrderBy(TemplateUtil.getListEntryOrderBy(true));
	}

	@Override
	protected String getSelectFields() {
		// The fields read for tree nodes differ by source. Cycle tables carry a scenario, while
		// catalogs carry a catalog type.
		if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
			return "id,name,number,scenario,parent";
		}
		return "id,name,number,parent,catalogtype";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A model id passed by the opener under KEY_MODEL_ID takes priority and is also saved as
		// the user's selection. Otherwise the user's earlier selection is restored through
		// UserSelectUtil.
		Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELBD);
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId.toString());
		}
		// Null, empty text and "0" all mean no model. The list then gets a "1 != 1" filter that
		// matches nothing, so it opens empty with a tip, and the buttons are still laid out before
		// returning.
		if (modelId == null || StringUtils.isEmpty(modelId.toString()) || "0".equals(modelId.toString())) {
			BillList billList = this.getView().getControl(BILL_LIST_AP);
			billList.setFilter(new QFilter("1", "!=", 1));
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			showOrHideBtn();
			return;
		} else {
			// Writes the model into the header F7 field first. modelChange then caches the id,
			// filters the list and rebuilds the tree.
			this.getModel().setValue(MODELBD, modelId);
		}
		this.modelChange(modelId.toString());
		showOrHideBtn();
	}

	private void showOrHideBtn() {
		// Both formula-sync buttons are shown only when the global boolean parameter
		// "isShowSynscFormulas" is true. The page then starts in hide-history mode without writing
		// a log line, because isClick is false.
		this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isShowSynscFormulas"), "btn_sync_formulas", "btn_sync_formulas_report");
		showBtnofView();
		setVisibleByIsHwApp();
		showBtnhistory(true,false);
	}

	private void showBtnofView() {
		// The two view modes show disjoint button sets. Each mode shows its own distribution
		// buttons and the button that switches to the other view.
		this.getView().setVisible(isCycleTableView(), "btn_distocycletable", "btn_distoentity", "template_view");
		this.getView().setVisible(!isCycleTableView(), "btn_movetemplate", "btn_distribution", "cycletable_view");
	}
	private boolean isCycleTableView(){
		return "cycletableview".equals(getPageCache().get("currentview"));
	}

	@Override
	public void checkPerm(String opkey) {
		// Only add, modify, delete, up and down are blocked for a read-only category. Any non-null
		// "categoryReadOnly" cache value blocks them. The tip wording depends on the view, and
		// every key still goes through the base check afterwards.
		if (opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")){
			if (getPageCache().get("categoryReadOnly") != null){
				String tips = isCycleTableView() ? ResManager.loadKDString("当前套表您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_14", "fi-bcm-formplugin")
						: ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。", "AbstractBaseListPlugin_12", "fi-bcm-formplugin");
				throw new KDBizException(tips);
			}
		}
		super.checkPerm(opkey);
	}

	@Override
	protected QFilter getCatalogqFilter(boolean isContainNull) {
		// Besides returning the base filter, this re-evaluates the authorization button whenever a
		// tree node is focused. The tree list comes back from the page cache as JSON, and the
		// focused node is looked up in it by id.
		QFilter qf = super.getCatalogqFilter(isContainNull);
		if(getPageCache().get(FOCUS_NODE_ID)!=null) {
			List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST),List.class);
			String nodeid = getPageCache().get(FOCUS_NODE_ID);
			Map<String, String> treeNode = getCurTreeNode(treeList, nodeid);
			// Non-managers get the permission class of the current tree entity cached before the
			// read-only ancestor check uses it.
			boolean modelManager = MemberPermHelper.isModelManager(getModelId());
			if (!modelManager) {
				this.cachePermClass(this.getTemplateCataLogEntryEntity());
			}
			// && binds tighter than ||. Model managers are always enabled. Anyone else is enabled
			// only when the node is found and no ancestor is read-only, so a node missing from the
			// cached tree disables the button and marks the category read-only.
			if (modelManager || treeNode != null && !findReadParentNode(treeList,treeNode)) {
				getView().setEnable(true, btnAuth);
			} else {
				getView().setEnable(false, btnAuth);
				isCategoryReadOnly = "true";
			}
		}
		return qf;
	}

	private void setVisibleByIsHwApp(){
		// The "barnewdytemp" item is hidden only when isHwApp is false; otherwise its visibility
		// is left as configured.
		boolean isHwApp = ConfigServiceHelper.isHwApp();
		if (!isHwApp){
			this.getView().setVisible(Boolean.FALSE, "barnewdytemp");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// The "modelchange" thread-cache flag lives only while the base handler runs for a model
		// change. Removing it right after keeps it from leaking into later work on the same
		// thread.
		if (MODELBD.equals(key)) {
			ThreadCache.put("modelchange",true);
		}
		super.propertyChanged(e);
		ThreadCache.remove("modelchange");
		switch (key) {
		case MODELBD:
			String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODELBD);
			// Clearing the model removes the cached id and refreshes into an empty state. Picking
			// the model that is already cached returns early, so the tree is not rebuilt twice.
			if (modelId == null) {
				this.getPageCache().remove("KEY_MODEL_ID");
				refreshPage();
				break;
			} else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
				return;
			}
			// For a real change, the selection is saved per user, the page is rebuilt for the new
			// model, and the tree checkbox is ticked so the root lists the whole model's
			// templates.
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			modelChange(modelId);
			this.getModel().setValue("treecheckbox", true);
			break;
		}
	}
	
	private void refreshPage() {
		// Permission caches and the cached tree list are cleared before the tree and list reload.
		// Without this, the rebuilt tree would reuse node lists and permissions from the previous
		// model or view.
		clearPermClassCache();
		this.getPageCache().remove(TemplateConstant.TREELIST);
		refrushTree();
		refrushBillList();
	}

	private void clearPermClassCache(){
		// All three tree and list entities are cleared together, because a view switch can move
		// between them within one page session.
		this.getPageCache().remove("permClass");
		PermClassCache.removePermissionCache(this.getPageCache(),"bcm_templateentity");
		PermClassCache.removePermissionCache(this.getPageCache(),"bcm_templatecatalog");
		PermClassCache.removePermissionCache(this.getPageCache(),"bcm_cycletable");
		this.getPageCache().remove("readOnlytemplates");
		this.getPageCache().remove("categoryReadOnly");
	}

	private void modelChange(String modelid) {
		// The model id is cached first, because getModelId and later filters read it. The bill
		// list is then limited to templates whose model equals this id.
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, "=", LongUtil.toLong(modelid));
		fp.setFilter(filter);
		BillList billList = this.getControl(BILL_LIST_AP);
		billList.setFilterParameter(fp);
		String istemplateview = this.getPageCache().get("currentview");
		// The cycle-table root must exist before a cycle-table tree can be drawn, so it is created
		// on demand for every model change.
		addNewRoot(modelid);
		// The cycle-table view is kept across a model change, but the focused node and its parent
		// are dropped because their ids belong to the old model's tree. Any other value, including
		// none, becomes the template view.
		if("cycletableview".equals(istemplateview)){
			this.getPageCache().put("currentview", "cycletableview");
			this.getPageCache().remove(FOCUS_NODE_ID);
			this.getPageCache().remove(TemplateConstant.PARENT);
		}else{
			this.getPageCache().put("currentview", "templateview");
		}
		refreshPage();
	}

	private void addNewRoot(String modelid) {
		// Looks for an existing cycle table numbered "root" in this model so repeated model
		// changes never create a second root.
		QFilter mqFilter = new QFilter(MODEL, "=", LongUtil.toLong(modelid));
		QFilter nqFilter = new QFilter(NUMBER, "=", "root");
		boolean exists = QueryServiceHelper.exists("bcm_cycletable",new QFilter[]{mqFilter,nqFilter});
		if(!exists){
			// The new root is a non-leaf node so cycle tables can be added under it. Its name is
			// the same localized text that getRootName shows.
			DynamicObject cycleTable = BusinessDataServiceHelper.newDynamicObject("bcm_cycletable");
			cycleTable.set(MODEL, modelid);
			cycleTable.set(NUMBER, "root");
			cycleTable.set(NAME,ResManager.loadKDString("套表", "TemplateListPlugin_66", "fi-bcm-formplugin"));
			cycleTable.set("isleaf", false);
			SaveServiceHelper.save(cycleTable.getDynamicObjectType(), new Object[]{cycleTable});
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base handler runs first. Then validator() can veto every action below before the key
		// is inspected.
		super.itemClick(evt);
		if (!validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key){
			case "btn_addcustomtemplate":
				// Creating, importing and copying templates work only on the catalog tree, so in
				// the cycle-table view they stop with a tip.
				if("cycletableview".equals(this.getPageCache().get("currentview"))){
					this.getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				openFormPage("bcm_templateentity", false, false);
				break;
			case "btn_template_order":
				showTemplateOrderView();
				break;
			case "btn_deltemplate":
				deleteTemplate();
				break;
			case "btn_refrush":
				refreshPage();
				break;
			case "btn_export":
				export(false);
				break;
			case "btn_import":
				if("cycletableview".equals(this.getPageCache().get("currentview"))){
					this.getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				importTemplate(false);
				break;
			case "btn_setorder":
				setDataCollectOrder();
				break;
			case "btn_distribution":
				showDistributionView("bcm_template_distribution");
				break;
			case "barcopy":
				if("cycletableview".equals(this.getPageCache().get("currentview"))){
					this.getView().showTipNotification(ResManager.loadKDString("请切换到模板视图后再操作。", "TemplateListPlugin_61", "fi-bcm-formplugin"));
					return;
				}
				copyReportTemp();
				break;
			case "btn_reset":
				deleteRoport();
				break;
			case "btn_clearrepeat":
				repeatRoport();
				break;
			case "btn_version":
				versionReportTpl();
				break;
			case "btn_enable":
			case "btn_disable":
				statusControl(key);
				break;
			case "btn_hidehistory":
			case "btn_showhistory":
				// The hide-history button passes true and switches the page into
				// latest-version-only mode, while the show button passes false. The list reloads
				// so getTemplateIdsQFilter re-applies or drops the version filter, and a log line
				// is written because this came from a click.
				boolean isShowHistory = StringUtil.equals("btn_hidehistory", key);
				showBtnhistory(isShowHistory,true);
				refrushBillList();
				break;
			case "btn_setreportdata":
				this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal,
						ResManager.loadKDString("默认页面维成员设置", "TemplateListPlugin_14", "fi-bcm-formplugin"), null, null, getModelId()));
				break;
			case "btn_sync_formulas":
				repairTemplateFormulas(getModelId());
				break;
			case "btn_sync_formulas_report":
				// Opens the sync report list in a new main tab. The tab is attached to the parent
				// page when there is one and scoped to the current model.
				ListShowParameter param = new ListShowParameter();
				param.setFormId("bcm_formulasreport_list");
				if (this.getView().getParentView() != null) {
					param.setRootPageId(this.getView().getParentView().getPageId());
				}
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.getOpenStyle().setTargetKey("_submaintab_");
				param.setCustomParam("KEY_MODEL_ID", getModelId());
				param.setCaption(ResManager.loadKDString("模板公式同步报告详情列表", "TemplateListPlugin_51", "fi-bcm-formplugin"));
				this.getView().showForm(param);
				writeLog(getSyncFormulasReport(), getOperationViewe() + getOperationStstusSuccess());
				break;
			case "template_view":
				// Returning to the template view drops the focused node and parent so that a
				// cycle-table node id is never used as a catalog id.
				this.getPageCache().put("currentview", "templateview");
				this.getPageCache().remove(FOCUS_NODE_ID);
				this.getPageCache().remove(TemplateConstant.PARENT);
				showBtnofView();
				refreshPage();
				break;
			case "cycletable_view":
				// The focused node is kept here. refreshPage rebuilds the tree from bcm_cycletable
				// because getTemplateCataLogEntryEntity now reads the new view value.
				this.getPageCache().put("currentview", "cycletableview");
				showBtnofView();
				refreshPage();
				break;
			case "btn_distocycletable":
				showDistributionView("bcm_tempdis_cycletable");
				break;
			case "btn_distoentity":
				showDistributionView("bcm_cycletabledis_entity");
				break;
			case "btn_analysis_link_member":
				updateLinkInfo();
				break;
			case "btn_formula_import":
				// Formula import and export have their own button keys, so they are checked
				// explicitly against the import and export permissions before running.
				this.checkPerm("btn_import");
				importTemplate(true);
				break;
			case "btn_formula_export":
				this.checkPerm("btn_export");
				export(true);
				break;
			case "btn_modulelist":
				moduleList();
				break;
			case "btn_dc_pagesetting":
				showPageDimSetting();
				break;
			case "btn_export_memcomb":
				exportMemCombin();
				break;
			case "btn_queryTempReport":
				// 报表模板编制记录查询
				List<Long> templateIds= getSelectTemplateIds();
				showTemplateOrganizationRecodeView(templateIds);
				break;
			// This key falls through to default and does nothing in this class.
			case "baritemnofinancial":
			default:
				break;
		}
	}

	private void exportMemCombin() {
		// Exports member combinations only for templates saved by dimension. Rows are processed in
		// selection order by looking each id up in a map built from one query. An id that the
		// query no longer returns is skipped without a message.
		Object[] selectTemplateIds = getSelectTemplate();
		if (Objects.isNull(selectTemplateIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板", "TemplateListPlugin_29", "fi-bcm-formplugin"));
			return;
		}
		List<Long> ids = new ArrayList<>(selectTemplateIds.length);
		Arrays.stream(selectTemplateIds).forEach(id-> ids.add(LongUtil.toLong(id)));
		Map<Long, DynamicObject> map =
				QueryServiceHelper.query("bcm_templateentity", "id,model,name,number,versionnumber,issavebydim,rptdata,rptspreadjson",
						new QFilter("id", "in", ids).toArray())
						.stream().collect(Collectors.toMap(row-> row.getLong("id"), row-> row));
		List<DynamicObject> dyos = new ArrayList<>(ids.size());
		StringBuffer message = new StringBuffer();
		ids.forEach(id-> {
			DynamicObject dynamicObject = map.get(id);
			if (Objects.nonNull(dynamicObject)) {
				if (dynamicObject.getBoolean("issavebydim")) {
					dyos.add(dynamicObject);
				} else {
					// Each template without dimensions adds one message segment ending in "；". For
					// example, selecting A with dimensions and B without exports A only and
					// collects "template B V1.0 … not exported；".
					message.append(String.format(ResManager.loadKDString("模板【%1$s V%2$s.0】是无维度报表模板，未导出；", "TemplateListPlugin_17", "fi-bcm-formplugin"),
							dynamicObject.getString("name"), dynamicObject.getInt(VERSION_NUMBER)));
				}
			}
		});
		// If every selected template lacks dimensions, nothing is exported and no log line is
		// written.
		if (dyos.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("勾选模板皆为无维度模板，不执行导出。", "TemplateListPlugin_18", "fi-bcm-formplugin"));
			return;
		}
		// The loading overlay is hidden in finally, so it disappears on both success and failure.
		this.getView().showLoading(ResManager.getLocaleString("成员组合导出中...", "TemplateListPlugin_19", "fi-bcm-formplugin"));
		boolean hasException = false;
		try {
			String url = new TemplateExportPlugin().exportMemCombin(dyos);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
			dyos.forEach(d-> writeTemplateLog(getOperationExportMem(), d, getOperationExportMem(), getOperationStstusSuccess()));
		} catch (Exception e) {
			hasException = true;
			String info = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 15);
			writeLog(getOperationExportMem() + getOperationStstusFail(), info);
			throw new KDBizException(info);
		} finally {
			// deleteCharAt drops the trailing "；" of the last segment and replaces it with "。".
			// The skipped-templates text is then both logged as a failure and shown to the user.
			if (!hasException && org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
				message.deleteCharAt(message.length() - 1);
				message.append("。");
				writeLog(getOperationExportMem() + getOperationStstusFail(), message.toString());
				this.getView().showMessage(message.toString());
			}
			this.getView().hideLoading();
		}
	}

	private void showPageDimSetting(){
		BillList billList = this.getControl(BILL_LIST_AP);
		// Exactly one row must be selected, otherwise a business exception stops the action. The
		// default page-dimension setting works on a single template.
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if(CollectionUtils.isEmpty(dys)) throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin"));
		if(dys.size() != 1)
			throw new KDBizException(ResManager.loadKDString("公式取数默认页面维设置不支持多个模板同时设置，请选择一行后操作。", "TemplateListPlugin_78", "fi-bcm-formplugin"));
		Object pkId = dys.get(0).getPrimaryKeyValue();

		// A null template model ends the action silently. Templates without dimensions, or without
		// any page dimension or page property entries, are rejected with an explanation.
		TemplateModel tm = ModelDataProvider.getTemplateModel(dys.get(0).getPrimaryKeyValue());
		if (tm == null) {
			return;
		}
		if (!tm.isSaveByDim()) {
			throw new KDBizException(ResManager.loadKDString("无维度模板不支持设置公式取数默认页面维设置，请选择有维度模板再操作。", "TemplateListPlugin_79", "fi-bcm-formplugin"));
		}
		if (tm.getPageDimensionEntries().isEmpty() && tm.getPagePropEntries().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("选中模板无页面维，不需要设置公式取数默认页面维设置。", "TemplateListPlugin_68", "fi-bcm-formplugin"));
		}
		// The popup receives the model id and the template primary key as custom parameters.
		Map<String, Object> map = new HashMap<>(16);
		map.put("modelId", getModelId());
		map.put("pkId", pkId);
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_templatepagemember", ShowType.Modal, ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin"), null, "", map));
	}

	private void statusControl(String key) {
		BillList billList = this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		if(dys==null||dys.isEmpty()) throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin"));
		// The bill count is the number of selected rows, so the result dialog can report how many
		// of them succeeded.
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(dys.size());
		// The clicked key decides the target status: "btn_enable" enables, and anything else
		// reaching here disables.
		TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE : TemplateModel.TplStatus.DISABLE;
		Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
		// TemplateUtil applies the status change and records successes and errors in
		// operationResult. Each template is then logged as success or failure depending on whether
		// its id is in the success list.
		TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, false, getModelId());
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		if (!templateStatus.isEmpty()) {
			String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle() : getOperationDisadle();
			templateStatus.forEach((k, v) -> writeTemplateLog(operation, v, operation, successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail()));
		}
		if (CollectionUtils.isNotEmpty(successPkIds)) {
			// The cached template models of the changed templates are evicted so later opens read
			// the new status.
			TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), successPkIds.toArray());
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, getView());
		refrushBillList();
	}

	public void repairTemplateFormulas(Long modelId) {
		// Candidates are templates of the model that have a common template type and an
		// "isOldTemplate" value of "0". With no candidates, a notice is shown and the attempt is
		// logged as failed.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity",
				new QFilter("model", QCP.equals, modelId)
						.and("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType())
						.and("isOldTemplate", QCP.equals, "0").toArray(), null, -1);
		if (ids.isEmpty()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("没有可以执行公式同步的新模板，不需要同步。", "TemplateListPlugin_55", "fi-bcm-formplugin"));
			writeLog(getSyncFormulas(), getOperationStstusFail());
			return;
		}
		// getTemplateId drops templates already queued or running, so clicking twice does not
		// queue the same template twice.
		ids = this.getTemplateId(ids);
		// All remaining templates are marked ready-to-execute before any task starts.
		// isSynchronizingFormula checks only the in-execution state, so queued templates can still
		// be opened.
		TemplateUtil.updateSyncFormulasStatus(ids, modelId, TemplateSyncFormulaStatusEnum.READYTOEXECUTE);
		ids.forEach(object -> {
			// Each template is loaded on the calling thread. The pool task then marks it in
			// execution and syncs it, and any failure text is stored on the template's report row.
			DynamicObject template = BusinessDataServiceHelper.loadSingle(object, "bcm_templateentity");
			ThreadPoolService.runTemplateFormularsSyncThread(() -> {
				try {
					TemplateUtil.updateSyncFormulasStatus(Collections.singletonList(object), modelId, TemplateSyncFormulaStatusEnum.INEXECUTION);
					syncSingleTempFormulas(template);
				} catch (Exception e) {
					DynamicObject errorLog = getErrorLog(template, String.format(ResManager.loadKDString("公式同步失败：%s", "TemplateListPlugin_56", "fi-bcm-formplugin"), DataCollectUtil.getErrorMsg(e)));
					SaveServiceHelper.save(new DynamicObject[]{errorLog});
				}
			});
		});
		// The method returns as soon as the tasks are submitted. The success notice and log line
		// therefore mean "queued", and results appear later in the sync report list.
		this.getView().showSuccessNotification(ResManager.loadKDString("模板公式批量同步修复中，请稍后查看结果。", "TemplateListPlugin_50", "fi-bcm-formplugin"));
		writeLog(getSyncFormulas(), getOperationStstusSuccess());
	}

	private DynamicObject getErrorLog(DynamicObject template, String error) {
		// Loads the existing sync report row for this model and template. When no row exists the
		// method returns null and sets nothing.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report", "reportdetails,status,creator,createtime", new QFilter("model", QCP.equals, getModelId()).and("template", QCP.equals, template.getLong("id")).toArray());
		if (dynamicObject != null) {
			dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
			dynamicObject.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
			dynamicObject.set("createtime", TimeServiceHelper.now());
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(error)) {
				// Error text longer than 500 characters is cut to its first 500 and prefixed with
				// "traceId:" and the request trace id. For example, an 800-character error is
				// stored as the trace id followed by the first 500 characters.
				dynamicObject.set("reportdetails", error.length() > 500 ? "traceId:" + RequestContext.get().getTraceId() + error.substring(0, 500) : error);
			}
		}
		return dynamicObject;
	}
	
	private List<Object> getTemplateId(List<Object> ids) {
		// Finds sync report rows of the model that are still in execution or ready to execute.
		// Their template ids are removed from the passed list, which is changed in place and
		// returned.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_sync_formulas_report", "template,status", new QFilter(MODEL, QCP.equals, getModelId())
				.and("status", QCP.in, java.util.Arrays.asList(TemplateSyncFormulaStatusEnum.INEXECUTION.getIndex(), TemplateSyncFormulaStatusEnum.READYTOEXECUTE.getIndex())).toArray());
		if (query != null && !query.isEmpty()) {
			query.forEach(dynamicObject -> {
				ids.remove(dynamicObject.get("template"));
			});
		}
		return ids;
	}
	
	private void syncSingleTempFormulas(DynamicObject template) {
		// flag records whether either spread changed. Only then is the template row itself updated
		// and its modifier and time stamped.
		boolean flag = Boolean.FALSE;
		SpreadManager dataSm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
		StringBuffer sb = new StringBuffer();
		// spreadJson is the source for both spreads. A non-empty message from syncFormulaToSm
		// means formulas were written into "data", so the changed spread is serialized back onto
		// the template.
		String message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), dataSm, template.getString("name"));
		if (StringUtils.isNotEmpty(message)) {
			sb.append("data :").append(message);
			template.set("data", JsonSerializerUtil.toJson(dataSm));
			flag = Boolean.TRUE;
		}
		
		SpreadManager rptdataSm = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
		// The same sync is repeated for "rptdata". Its message is appended after the first, so a
		// template that changed in both spreads gets a report naming both parts.
		message = TemplateVerification.syncFormulaToSm(template.getString("spreadJson"), rptdataSm, template.getString("name"));
		if (StringUtils.isNotEmpty(message)) {
			sb.append("。 rptdata :").append(message);
			template.set("rptdata", JsonSerializerUtil.toJson(rptdataSm));
			flag = Boolean.TRUE;
		}
		long currUserId = LongUtil.toLong(RequestContext.get().getUserId());
		Date now = TimeServiceHelper.now();
		// The template update, report replacement and cache eviction run in one transaction, so a
		// failure leaves neither a half-saved template nor a stale report.
		try ( TXHandle tx = TX.required("bcm_template_sync_formulas")) {
			try {
				if (flag) {
					template.set("modifier", currUserId);
					template.set("modifytime", now);
					SaveServiceHelper.update(Collections.singletonList(template).toArray(new DynamicObject[0]));
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
				dynamicObject.set(TEMPLATE, template.getLong("id"));
				dynamicObject.set(MODEL, getModelId());
				dynamicObject.set("status", TemplateSyncFormulaStatusEnum.EXECUTED.index);
				dynamicObject.set("creator", currUserId);
				dynamicObject.set("createtime", now);
				// The report detail is either the collected sync messages or a localized text
				// saying front-end and back-end formulas already match.
				dynamicObject.set("reportdetails", flag ? sb : ResManager.loadKDString("前后端公式一致，不需要同步。", "TemplateListPlugin_52", "fi-bcm-formplugin"));
				// The old report row for this model and template is deleted before the new one is
				// saved, keeping one report row per template.
				DeleteServiceHelper.delete("bcm_sync_formulas_report", new QFilter(MODEL, QCP.equals, getModelId()).and(TEMPLATE, QCP.equals, template.getLong("id")).toArray());
				SaveServiceHelper.save(Collections.singletonList(dynamicObject).toArray(new DynamicObject[0]));
				// Both the app cache and the global template-model cache drop this template, so
				// the next open reads the synced formulas.
				AppCacheServiceHelper.remove(template.getString("id"));
				GlobalCacheServiceHelper.invalidateTemplateModel(template.getString("id"));
			} catch (Throwable error) {
				// Any error, including errors from the cache calls, rolls the transaction back and
				// is rethrown with the template number and the error text.
				tx.markRollback();
				throw new KDBizException((String.format(ResManager.loadKDString("编码为%1$s报表模板，公式同步失败 ： 失败原因为：%2$s", "TemplateListPlugin_53", "fi-bcm-formplugin"), template.getString("number"), ThrowableHelper.toString(error))));
			}
		}
	}

	private void showTemplateDeleteInfoView(List<Long> templateId) {
		// Shown instead of deleting when the selected templates still have report records. Its
		// "showRecord" close callback opens the record query with the data the popup returns.
		Map<String, Object> customs = new HashMap<>(16);
		customs.put("KEY_MODEL_ID", getModelId());
		customs.put("templateId", templateId);
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_deleteinfo_popup",
				ShowType.Modal,
				ResManager.loadKDString("报表模板删除提示", "TemplateListPlugin_67", "fi-bcm-formplugin"),
				new CloseCallBack(this, "showRecord"), null, customs));
	}

	private void showTemplateOrganizationRecodeView(Object returnData) {
		Map<String, Object> customs = new HashMap<>(16);
		customs.put("KEY_MODEL_ID", getModelId());
		customs.put("templateId", returnData);
		// Opens the organization-record query in a new main tab with the model and template ids,
		// and logs the query every time it is opened.
		FormShowParameter formShowParameter =FormShowParameterUtil.getFormShowParameter("bcm_organizationrecord",
				ShowType.MainNewTabPage,
				ResManager.loadKDString("报表模板编制记录", "TemplateListPlugin_75", "fi-bcm-formplugin"), null, null, customs);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(formShowParameter);
		writeLog(ResManager.loadKDString("报表模板编制记录查询", "TemplateListPlugin_91", "fi-bcm-formplugin"),
				ResManager.loadKDString("报表模板编制记录查询成功", "TemplateListPlugin_92", "fi-bcm-formplugin"));
	}

	private void showTemplateOrderView() {
		String rootPageId = null;
		if (this.getView().getParentView() != null) {
			rootPageId = this.getView().getParentView().getPageId();
		}
		// The order popup's "refresh" callback returns a Boolean. Only true shows the success
		// notice and reloads the list.
		this.getView().showForm(
				FormShowParameterUtil.getFormShowParameter("bcm_template_order_popup", ShowType.Modal,
						ResManager.loadKDString("模板顺序（支持拖拽移动排序）", "TemplateListPlugin_15", "fi-bcm-formplugin"), new CloseCallBack(this, "refresh"), rootPageId,
						this.getPageCache().get("KEY_MODEL_ID")));
	}

	private void showBtnhistory(Boolean isShowHistory, boolean isClick) {
		// true shows the "show history" button, hides the "hide history" button and sets
		// IS_HIDEHISTORY, so only the latest versions are listed; false does the reverse. A log
		// line is written only when the call comes from a click.
		this.getView().setVisible(isShowHistory,"btn_showhistory");
		this.getView().setVisible(!isShowHistory,BTN_HIDEHISTORY);
		if (isShowHistory) {
			this.getPageCache().put(IS_HIDEHISTORY,"true");
		} else {
			this.getPageCache().remove(IS_HIDEHISTORY);
		}
		String opName = isShowHistory ? OpItemEnum.HIDEHISTORY.getName() : OpItemEnum.SHOWHISTORY.getName();
		if (isClick) {
			writeLog(opName,opName + ResultStatusEnum.SUCCESS.getName());
		}
	}

	private void copyReportTemp() {
		DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。", "TemplateListPlugin_20", "fi-bcm-formplugin"));
		// Copies selected templates into new enabled-version, disabled-status templates. A null or
		// empty selection does nothing here.
		if(tempObjs!=null&&tempObjs.length!=0) {
			OperationResult operationResult = new OperationResult();
			operationResult.setBillCount(tempObjs.length);
			Map<String, DynamicObject> dyoMap = new HashMap<>(16);
			// Selected rows are grouped by number so only one version per number is copied. A row
			// is rejected with an error when a row with the same number and an equal or higher
			// version is already kept; a later, higher version replaces the kept one.
			for (DynamicObject obj : tempObjs) {
				BigDecimal decimal = obj.getBigDecimal(VERSION_NUMBER);
				String number = obj.getString(NUMBER);
				DynamicObject dyo = dyoMap.get(number);
				if (Objects.nonNull(dyo) && dyo.getBigDecimal(VERSION_NUMBER).compareTo(decimal) >= 0) {
					// The version label is the decimal formatted to one place, so 2 becomes
					// "V2.0".
					String version = String.format("V%.1f", decimal.floatValue());
					String message = String.format(ResManager.loadKDString("【%1$s %2$s %3$s】：所选数据中存在编码一致更高版本的模板，该模板不执行复制操作。",
							"TemplateListPlugin_69", "fi-bcm-formplugin"), number, obj.getString(NAME), version);
					TemplateUtil.addOperateErrorInfo(message, operationResult);
				} else {
					// 编码一致，仅复制最高版本的模板
					dyoMap.put(number, obj);
				}
			}
			// New numbers are keyed by source template id. An empty value marks a source whose
			// generated number would exceed 50 characters; dynaToTemplateModel skips it, and the
			// loop below reports it.
			Map<Long, String> result = TemplateUtil.generateNumbersForTemplate(getModelId(), dyoMap.values());
			List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
			Map<Long, DynamicObject> map = new HashMap<>(tempObjs.length);
			List<Long> ids = new ArrayList<>(16);
			dynaToTemplateModel(saveObj, map, ids, dyoMap.values(), result);
			if (!saveObj.isEmpty()) {
				// All copies are saved in one batch using the type of the first copy. Copies
				// without dimensions then get a default distribution, and external model
				// references are cloned onto the new templates.
				BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
				if (!ids.isEmpty()) {
					defautDistribu(ids);
				}
				operationResult.setSuccessPkIds(saveObj.stream().map(c -> c.getLong("id")).collect(Collectors.toList()));
				copyExtModelRefTemplate(map);
			}
			// Logging runs over every selected row, including rows dropped by the version dedupe.
			// Those rows have no entry in the result map, so they are logged as failed but get no
			// length error, because containsKey is false for them.
			Arrays.stream(tempObjs).forEach(e->{
				long id = e.getLong("id");
				String s = result.get(id);
				BigDecimal versionDecimal = e.getBigDecimal(VERSION_NUMBER);
				String templateNumber = e.getString(NUMBER);
				String versionText = String.format("V%.1f", versionDecimal.floatValue());
				if (result.containsKey(id) && StringUtils.isEmpty(s)) {
					String lengthMessage = String.format(ResManager.loadKDString("【%1$s %2$s %3$s】：复制后模板编码长度超出50个字符，复制操作失败。",
							"TemplateListPlugin_60", "fi-bcm-formplugin"), templateNumber, e.getString(NAME), versionText);
					TemplateUtil.addOperateErrorInfo(lengthMessage, operationResult);
				}
				String desc = String.format("%s%s%s", e.getString(NAME), " ", versionText);
				if (StringUtils.isNotEmpty(s)) {
					writeOperationLog(getOperationCopy(),  e.getString(NUMBER), desc, getOperationStstusSuccess());
				} else {
					writeOperationLog(getOperationCopy(), e.getString(NUMBER), desc, getOperationStstusFail());
				}
			});
			ShowOperationMsgUtil.showOperationResultMulti(operationResult, getView());
			refrushBillList();
		}
	}

	private void dynaToTemplateModel(List<DynamicObject> saveObj, Map<Long, DynamicObject> map, List<Long> ids, Collection<DynamicObject> values, Map<Long, String> result) {
		// Builds each copy from a fresh TemplateModel loaded from the source row. The name gets
		// "copy" appended, the generated number is applied, and the sheet names inside the spread
		// JSON are renamed to the new name.
		for (DynamicObject obj : values) {
			long id = obj.getLong("id");
			String newNum = result.get(id);
			if (StringUtils.isEmpty(newNum)) {
				continue;
			}
			TemplateModel model = new TemplateModel();
			model.loadDynaObj2Model(obj);
			model.setName(model.getName() + "copy");
			model.setNumber(newNum);
			setSpreadJsonCopyName(model);
			// The template and every row in its area-range, page, viewpoint, page-property and
			// filter entries get new global ids, so no saved row shares a primary key with its
			// source.
			model.setId(GlobalIdUtil.genGlobalLongId());
			model.getAreaRangeEntries().forEach(p -> {
				p.setId(GlobalIdUtil.genGlobalLongId());
			});
			model.getPageDimensionEntries().forEach(p -> {
				p.setId(GlobalIdUtil.genGlobalLongId());
			});
			model.getViewPointDimensionEntries().forEach(p -> {
				p.setId(GlobalIdUtil.genGlobalLongId());
			});
			model.getPagePropEntries().forEach(p -> {
				p.setId(GlobalIdUtil.genGlobalLongId());
			});
			model.getFilterDimensionEntries().forEach(p -> {
				p.setId(GlobalIdUtil.genGlobalLongId());
			});
			// One Date instance is used for both the create and modify times, so a new copy shows
			// identical timestamps.
			Date time = new Date();
			model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
			model.setCreateTime(time);
			model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
			model.setModifyTime(time);
			DynamicObject t = model.genDynamicObject();
			// A copy starts disabled at version "1.0" with an enabled version status. A new group
			// id starts a version chain of its own, separate from the source's.
			t.set("status", TemplateModel.TplStatus.DISABLE.getStatuValue());
			t.set(VERSION_NUMBER, "1.0");
			t.set("versionstatus", TemplateModel.TplStatus.ENABLE.getStatuValue());
			t.set(GROUP, GlobalIdUtil.genGlobalLongId());
			saveObj.add(t);
			// The map links source id to the new object for copyExtModelRefTemplate. Only copies
			// without dimensions are added to ids for default distribution.
			map.put(id, t);
			if (!model.isSaveByDim()) {
				ids.add(model.getId());
			}
		}
	}

	private void defautDistribu(List<Long> ids) {
		long modelId = getModelId();
		// Runs only when the model's boolean parameter "CM016" is on. It looks up the entity
		// member whose number equals the entity dimension number, then creates one distribution
		// row per new template pointing at that member.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM016")) {
			IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),
					DimTypesEnum.ENTITY.getNumber());
			List<DynamicObject> dynamicObjects = new ArrayList<>(16);
			ids.forEach(id -> {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				dd.set(MODEL, modelId);
				dd.set(TEMPLATE, id);
				dd.set("entity", treeNode.getId());
				// Every default distribution row gets the same member range, the APPLY effect way
				// and the localized text name used for organization distributions.
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin"));
				dynamicObjects.add(dd);
			});
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
			// The template dispense cache for the model is cleared after saving so the new
			// distributions are read on the next lookup.
			AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
		}
	}

	private void copyExtModelRefTemplate(Map<Long, DynamicObject> map) {
		// Finds external model reference rows in this model that point at any copied source
		// template. The full rows are then loaded for cloning, because a query result holds only
		// the listed fields.
		if (!map.isEmpty()) {
			QFilter filter = new QFilter("template", QCP.in, map.keySet());
			filter.and(MODEL, QCP.equals, getModelId());
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_extmodelref", "id", filter.toArray());
			if (!dynamicObjectCollection.isEmpty()) {
				List<DynamicObject> saveList = new ArrayList<>(dynamicObjectCollection.size());
				DynamicObject[] load = BusinessDataServiceHelper.load(dynamicObjectCollection.stream().map(v -> v.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("bcm_extmodelref"));
				if (load != null && load.length > 0) {
					CloneUtils cloneUtil = new CloneUtils(true, true);
					Stream.of(load)
							.forEach(c -> {
								// Each reference row is cloned with CloneUtils and pointed at the
								// new copy, using the object from the map that is keyed by the
								// source template id.
								DynamicObject temp = (DynamicObject) cloneUtil.clone(c.getDataEntityType(), c);
								temp.set(TEMPLATE, map.get(c.getLong("template.id")));
								saveList.add(temp);
							});
				}
				if (!saveList.isEmpty()) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				}
			}
		}
	}

	private void setSpreadJsonCopyName(TemplateModel model) {
		// spreadJson is stored as the text "base64" followed by Base64 of GZIP-compressed JSON.
		// substring(6) removes that six-character prefix before decoding, and the reverse steps
		// below rebuild the same format.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))), java.nio.charset.StandardCharsets.UTF_8);
		// OrderedField keeps the JSON keys in their original order when the object is written
		// back.
		JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
		JSONObject sheets = (JSONObject) object.get("sheets");
		String temName = model.getName();
		JSONObject reNameSheets = new JSONObject();
		// Each sheet value is cloned, renamed to the template name and placed under that name as
		// its key. The new map then replaces "sheets" in the spread JSON.
		for (Map.Entry<String, Object> kv : sheets.entrySet()) {
			JSONObject copyValue = (JSONObject) ObjectUtils.clone(kv.getValue());
			copyValue.put("name", temName);
			reNameSheets.put(temName, copyValue);
		}
		object.put("sheets", reNameSheets);
		
		byte[] base64Bytes = Base64.getEncoder()
				.encode(GZIPUtils.compress(object.toJSONString()));
		String base64Text = new String(base64Bytes);
		model.setSpreadJson("base64" + base64Text);
	}

	private void versionReportTpl() {
		String selectTip = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Versioning needs exactly one selected row. No selection and several selections each
		// produce their own tip.
		if (selectedRows.isEmpty()) {
			this.getView().showTipNotification(selectTip);
			return;
		} else if (selectedRows.size() == 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Reads only the number, name and group of the selected template. The group identifies
			// the version chain that the version list form shows.
			DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_templateentity", "number, name, group", QFilter.of("id = ?", primaryKeyValues[0]).toArray());
			if (tempSimple != null) {
				FormShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setFormId("bcm_tplversionlist");
				formShowParameter.setCustomParam(GROUP, tempSimple.getLong(GROUP));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				String strVersion = ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin");
				formShowParameter.setCaption(String.format(strVersion + "-%s %s ", tempSimple.getString(NUMBER), tempSimple.getString(NAME)));
				// Closing the version list with a template id leads to closedCallBack, which opens
				// that version in the editor and logs it.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_VERSION));
				this.getView().showForm(formShowParameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("模板不存在，刷新后重试。", "TemplateListPlugin_27", "fi-bcm-formplugin"));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "TemplateListPlugin_28", "fi-bcm-formplugin"));
		}
	}

	private void deleteRoport() {
		String selectTip = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// Status reset needs a selection. The dialog only gathers years, periods and the
		// reset-process choice, and deleteReportData does the work when it closes.
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(selectTip);
			return;
		}
		String modelkey = this.getPageCache().get("KEY_MODEL_ID");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bcm_reportentry_delete");
		fsp.setCloseCallBack(new CloseCallBack(this, "bcm_reportentry_delete"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("KEY_MODEL_ID", modelkey);
		this.getView().showForm(fsp);

	}

	private void repeatRoport() {
		String selectTip = ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(selectTip);
			return;
		}
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		// ReportRecordHelper removes duplicate report records of the selected templates and
		// returns how many it deleted. That count is shown, and every selected template is logged
		// as a success.
		int num = ReportRecordHelper.clearRepeatRoport(primaryKeyValues);
		getDocForWriteLog(new QFilter("id", QCP.in, primaryKeyValues)).forEach(d -> writeTemplateLog(getOperationRepeat(), d, getOperationRepeat(), getOperationStstusSuccess()));
		this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s张重复记录", "TemplateListPlugin_72", "fi-bcm-formplugin"), num));
	}

	private void export(boolean isExportFormula) {
		if (this.getSelectTemplate() != null) {
			exportTemplate(this.getSelectTemplate(), isExportFormula);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板", "TemplateListPlugin_29", "fi-bcm-formplugin"));
		}
	}

	private void exportTemplate(Object[] selectTemplateIds, boolean isExportFormula) {
		// Log rows are read before exporting so both the success and the failure branch can log
		// each selected template.
		DynamicObjectCollection objects = getDocForWriteLog(new QFilter("id", QCP.in, selectTemplateIds));
		String opName = isExportFormula ? getOperationFormulaExport() : getOperationExport();
		try {
			TemplateExportPlugin exportor = new TemplateExportPlugin();
			// A formula export names its file after the model's short number. A full export uses
			// the general import/export prefix. The download is offered only when a URL comes
			// back.
			String url = exportor.export("bcm_templateentity", selectTemplateIds, isExportFormula ?
					String.format(ResManager.loadKDString("%s_模板公式_", "TemplateListPlugin_73", "fi-bcm-formplugin"),
							MemberReader.findModelSNumberById(Long.valueOf(getModelId()))) : ResManager.loadKDString("报表模板导入导出_", "TemplateListPlugin_30", "fi-bcm-formplugin"),
					isExportFormula);
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
			objects.forEach(d -> writeTemplateLog(opName, d, opName, getOperationStstusSuccess()));
		} catch (IOException e) {
			objects.forEach(d -> writeTemplateLog(opName, d, opName, getOperationStstusFail()));
			throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateListPlugin_31", "fi-bcm-formplugin"));
		}
	}

	private void importTemplate(boolean isImportFormula) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templateimport");
		showParameter.setCustomParam("modelid", this.getModelId());
		// A formula import gets its own caption and no target catalog. A template import passes
		// the focused catalog node as the place for new templates.
		if (isImportFormula) {
			showParameter.setCaption(ResManager.loadKDString("模板公式导入", "TemplateListPlugin_74", "fi-bcm-formplugin"));
		} else {
			showParameter.setCustomParam("templatecatalog", this.getPageCache().get(FOCUS_NODE_ID));
		}
		showParameter.setCustomParam("importFormulas", isImportFormula);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATABACK));
		this.getView().showForm(showParameter);
	}

	private void deleteTemplate() {
		// Checks run here, but deletion waits for confirmation. With nothing selected, the helper
		// returns null and no confirmation is shown.
		DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择要删除的模板记录。", "TemplateListPlugin_32", "fi-bcm-formplugin"));
		if (tempObjs != null) {
			String modelId = this.getPageCache().get("KEY_MODEL_ID");
			StringBuilder distributedNames = new StringBuilder();
			List<String> numberList = new ArrayList<>(tempObjs.length);
			Set<String> versionOneNumbers = new HashSet<>(tempObjs.length);
			// 检查是否已经分配
			for (DynamicObject tempObj : tempObjs) {
				Set<Long> orgIds = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, tempObj.getLong("id"));
				if (!orgIds.isEmpty()) {
					distributedNames.append(tempObj.getString(NAME)).append("， ");
				}
				numberList.add(tempObj.getString(NUMBER));
				if (tempObj.getInt(VERSION_NUMBER) == 1) {
					versionOneNumbers.add(tempObj.getString(NUMBER));
				}
			}
			QFilter modelFilter = new QFilter(MODEL, QCP.equals, Long.valueOf(modelId));
			QFilter multiTemplateFilter = new QFilter("multitemplate.fbasedataid.number", QCP.in, numberList);
			QFilter numberFilter = new QFilter(NUMBER, QCP.in, numberList);
			QFilter versionFilter = new QFilter(VERSION_NUMBER, QCP.not_equals, 1);
			// Reads every non-version-1 row sharing a selected number. Deleting version 1 is
			// refused while a higher version with that number exists. For example, selecting T v1
			// while T v2 exists blocks the delete, but selecting only T v2 passes.
			DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[]{modelFilter, numberFilter, versionFilter});
			if(!versions.isEmpty()) {
				Set<String> versionnumber = versions.stream().map(o-> o.getString(NUMBER)).collect(Collectors.toSet());
				versionOneNumbers.retainAll(versionnumber);
				if (!versionOneNumbers.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (DynamicObject version : versions) {
						sb.append(version.getString(NUMBER)).append(' ').append(version.getString(NAME)).append(", ");
					}
					// Removes the final comma of the trailing ", " so the listed versions end
					// cleanly.
					sb.deleteCharAt(sb.lastIndexOf(","));
					this.getView().showTipNotification(String.format(ResManager.loadKDString("模板%s存在高版本模板，请先删除高版本模板再删除低版本模板。", "TemplateListPlugin_70", "fi-bcm-formplugin"), sb.toString()));
					return;
				}
			}
			QFilter[] filter = {modelFilter, multiTemplateFilter};
			// Looks for check-formula settings that reference any selected number, to warn that
			// those settings and their reports are deleted too.
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate,multitemplate.fbasedataid,multitemplate.pkid",filter);
			// The confirmation text depends on what was found: distributed and referenced, only
			// distributed, only referenced, or neither. All four answers go to the same callback
			// id.
			if (StringUtils.isNotEmpty(distributedNames.toString()) && !doc.isEmpty()) {
				this.getView().showConfirm(String.format(ResManager.loadKDString("%s已经分配且已关联相关勾稽设置，是否继续删除？", "TemplateListPlugin_34", "fi-bcm-formplugin"), distributedNames), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
				return;
			} else if(StringUtils.isNotEmpty(distributedNames.toString())) {
				this.getView()
						.showConfirm(String.format(ResManager.loadKDString("%s已经分配，是否继续删除？", "TemplateListPlugin_33", "fi-bcm-formplugin"), distributedNames),
								MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
				return;
			} else if(!doc.isEmpty()){
				this.getView().showConfirm(ResManager.loadKDString("当前所选模板已关联相关勾稽设置，删除将会删除相关勾稽设置及报告信息，是否继续删除？", "TemplateListPlugin_59", "fi-bcm-formplugin"),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
				return;
			} else if(StringUtils.isEmpty(distributedNames.toString())) {
				this.getView().showConfirm(ResManager.loadKDString("是否删除？", "TemplateListPlugin_35", "fi-bcm-formplugin"),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(DELETE_TEMPLATE_CONFIRM, this));
			}
		}
	}

	private void verifyTemp(DynamicObject tempObj, OperationResult operationResult, List<Object> successIds, List<String> successNums) {
		// A template used by any task configuration cannot be deleted. Otherwise its id and number
		// join the success lists and the result gets a success message.
		QFilter filter3 = new QFilter("templates.template.id", QCP.in, tempObj.getLong("id"));
		DynamicObjectCollection tasks = QueryServiceHelper.query("bcm_taskconfig", "id, templates.template.id, templates.template.name, name, taskcatalog.name", new QFilter[]{filter3});
		if (tasks == null || tasks.isEmpty()) {
			successIds.add(tempObj.get("id"));
			successNums.add(tempObj.getString(NUMBER));
			operationResult.addSuccessPkId(tempObj.get("id"));
			operationResult.setMessage(ResManager.loadKDString("删除成功。", "TemplateListPlugin_39", "fi-bcm-formplugin"));
		} else {
			StringBuilder taskNames = new StringBuilder();
			// Task catalog names are joined with "，", without a separator after the last one. The
			// error then reads template name, "已经被", the names, and "引用。".
			for (int i = 0; i < tasks.size() - 1; i++) {
				taskNames.append(tasks.get(i).getString("taskcatalog.name")).append('，');
			}
			taskNames.append(tasks.get(tasks.size() - 1).getString("taskcatalog.name"));
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setLevel(ErrorLevel.Error);
			operateErrorInfo.setMessage(taskNames.insert(0, ResManager.loadKDString("已经被", "TemplateListPlugin_37", "fi-bcm-formplugin")).insert(0, tempObj.getString(NAME)).append(ResManager.loadKDString("引用。", "TemplateListPlugin_38", "fi-bcm-formplugin")).toString());
			operationResult.addErrorInfo(operateErrorInfo);
		}
	}

	private void comfirmDeleteTemplate(String modelId) {
		// Re-reads the current selection at confirm time. If the selection became empty, nothing
		// happens.
		DynamicObject[] tempObjs = this.getSelectedTempDynaObjs();
		if (tempObjs == null) {
			return;
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(tempObjs.length);
		List<Object> successIds = new ArrayList<>(16);
		List<String> successNums = new ArrayList<>(16);
		List<Long> templateId = new ArrayList<>(16);
		for (DynamicObject tempObj : tempObjs) {
			verifyTemp(tempObj, operationResult, successIds, successNums);
			templateId.add(tempObj.getLong("id"));
		}
		QFilter modelFilter = new QFilter(MODEL, QCP.equals, Long.valueOf(modelId));
		QFilter templateFilter = new QFilter("template.id", QCP.in, templateId);
		QFilter[] filters = {modelFilter, templateFilter};
		QFilter filter = new QFilter("id", QCP.in, templateId);
		DynamicObjectCollection tempCollection = getDocForWriteLog(filter);
		// If any report record exists for the selected templates in this model, nothing is
		// deleted; the delete-info popup lists the records instead.
		boolean flag = QueryServiceHelper.exists("bcm_reportentity", filters);
		if(flag) {
			showTemplateDeleteInfoView(templateId);
		} else {
			// Only templates with no task references are handed to TemplateDeleteUtil. The rest
			// stay as errors in the result shown to the user.
			if (!successIds.isEmpty()) {
				TemplateDeleteUtil.deleteTemplates(ConvertUtil.convertStrToLong(modelId), successIds, successNums, operationResult);
			}
			refrushBillList();
			this.getView().showOperationResult(operationResult);
		}
		// Log outcome: when report records exist, every template is logged with the "has records"
		// failure. Otherwise task-referenced templates get the task failure text, and deleted ones
		// get "Delete" plus "Success".
		String reslut = flag? ResManager.loadKDString("模板存在编制记录，删除失败", "TemplateListPlugin_36", "fi-bcm-formplugin") : getOperationStstusSuccess();
		for (DynamicObject object : tempCollection) {
			String prefixTips = "";
			String suffixTips = reslut;
			if (!flag) {
				if (!successIds.contains(object.get("id"))) {
					suffixTips = ResManager.loadKDString("模板被任务引用，删除失败", "TemplateListPlugin_21", "fi-bcm-formplugin");
				} else {
					prefixTips = getOperationDel();
				}
			}
			writeTemplateLog(getOperationDel(), object, prefixTips, suffixTips);
		}
	}

	private DynamicObjectCollection getDocForWriteLog(QFilter qFilter) {
		// Only the fields writeTemplateLog needs are queried: number, name and version, plus id
		// for matching.
		return QueryServiceHelper.query("bcm_templateentity", "id, number, name,versionnumber", new QFilter[] {
				qFilter });
	}
	
	public void writeTemplateLog(String opName, DynamicObject dyo,  String prefixTips, String suffixTips) {
		// A version that is not a BigDecimal, for example missing or stored as text, is logged as
		// "V1.0". Otherwise it is formatted to one decimal place.
		String version = "V1.0";
		if (dyo.get(VERSION_NUMBER) instanceof BigDecimal) {
			BigDecimal versionNumber = (BigDecimal) dyo.get(VERSION_NUMBER);
			version = String.format("V%.1f", versionNumber.floatValue());
		}
		// The log description joins number, name, version, prefix and suffix through a localized
		// pattern, for example "T01 Balance V2.0,DeleteSuccess".
		writeLog(opName,String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s", "TemplateListPlugin_45", "fi-bcm-formplugin"),
				dyo.getString(NUMBER), dyo.getString(NAME), version, prefixTips, suffixTips));
	}

	private List<Long> getSelectTemplateIds() {
		DynamicObject[] tempObjs = this.getSelectedTempDynaObjs();
		List<Long> templateId = new ArrayList<>(16);
		// Throws when nothing is selected, so callers always get a non-empty id list.
		if (tempObjs == null) {
			throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin"));
		}
		for (DynamicObject tempObj : tempObjs) {
			templateId.add(tempObj.getLong("id"));
		}
		return templateId;
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_templateentity";
	}

	private void showDistributionView(String form) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(form);
		// Distribution forms open in a new main tab under the parent page in add-new status.
		// Selected template numbers are passed as "rows" only when at least one row is selected.
		if (this.getView().getParentView() != null) {
			param.setRootPageId(this.getView().getParentView().getPageId());
		}
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		Set<String> rows = this.getSelectTemplateNumber();
		if (rows != null && !rows.isEmpty()) {
			param.setCustomParam("rows", rows.toArray(new String[rows.size()]));
		}
		if ("bcm_template_distribution".equals(form)) {
			param.setCaption(ResManager.loadKDString("模板分配组织", "TemplateListPlugin_40", "fi-bcm-formplugin"));
		} else if("bcm_tempdis_cycletable".equals(form)) {
			String currentnode = this.getPageCache().get(FOCUS_NODE_ID);
			String parent = this.getPageCache().get(TemplateConstant.PARENT);
			// Distributing templates to a cycle table needs a focused node with a non-empty parent
			// that differs from the node itself. Otherwise, for example at the root, the user is
			// asked to pick a lower cycle table.
			if(parent == null || "".equals(parent) || currentnode == null || currentnode.equals(parent)){
				getView().showTipNotification(ResManager.loadKDString("请选择下级套表后再操作。", "TemplateListPlugin_62", "fi-bcm-formplugin"));
				return;
			}
			param.setCaption(ResManager.loadKDString("模板分配套表", "TemplateListPlugin_63", "fi-bcm-formplugin"));
			param.setCustomParam("cycletableid", currentnode);
			param.setCustomParam(TemplateConstant.PARENT, parent);
		} else if("bcm_cycletabledis_entity".equals(form)) {
			param.setCaption(ResManager.loadKDString("套表分配组织", "TemplateListPlugin_64", "fi-bcm-formplugin"));
		}
		getView().showForm(param);
	}

	private void updateLinkInfo(){
		Object[] selectTemplate = this.getSelectTemplate();
		if(selectTemplate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "TemplateListPlugin_25", "fi-bcm-formplugin"));
			return;
		} else {
			List<Long> templateIds = new ArrayList<>(10);
			for (Object o : selectTemplate) {
				templateIds.add((Long) o);
			}
			// Member-link parsing of V formulas is started for the selected templates. Each
			// template is logged at once, and the tip says results come later.
			kd.fi.bcm.business.util.TemplateUtil.updateTemplateMemberInfos(templateIds);
			getDocForWriteLog(new QFilter("id", "in", templateIds))
					.forEach(d -> writeTemplateLog(getOperationAnalysisLink(), d, getOperationAnalysisLink(), getOperationStstusSuccess()));
			this.getView().showTipNotification(ResManager.loadKDString("V公式联查解析中，请稍后查看。", "TemplateListPlugin_76", "fi-bcm-formplugin"));
		}
	}

	private Object[] getSelectTemplate() {
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		getModel().getDataEntity();
		// Returns null rather than an empty array when nothing is selected; every caller checks
		// for null.
		if(!rows.isEmpty()) {
			List<Object> list = new ArrayList<>(16);
			rows.forEach(e -> list.add(e.getPrimaryKeyValue()));
			return list.toArray(new Object[0]);
		} else {
			return null;
		}
	}

	private Set<String> getSelectTemplateNumber() {
		Set<String> templateNumber = new HashSet<>();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Collects the selected rows' numbers into a set, so several versions of one number appear
		// once.
		rows.stream().forEach(p -> {
			templateNumber.add(p.getNumber());
		});
		return templateNumber;
	}

	private void openFormPage(String formId, boolean isnofinancial, boolean isEdit) {
		// A model id of 0 means no model is selected, and the method throws. A missing focused
		// catalog only shows a tip.
		if (getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "TemplateListPlugin_41", "fi-bcm-formplugin"));
		}
		String catelogId = this.getPageCache().get(FOCUS_NODE_ID);
		if (catelogId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "TemplateListPlugin_57", "fi-bcm-formplugin"));
			return;
		}
		// The catalog is passed as JSON text holding the focused node id and an empty name.
		JSONObject catalog = new JSONObject();
		catalog.put("id", catelogId);
		catalog.put(NAME, "");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParam("modelId", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("catalog", catalog.toJSONString());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = null;
		// Non-financial mode uses its own caption and the "nofinancialClose" callback. In edit
		// mode it also passes the serialized template that handleOpenProcess cached under
		// "template_model". Otherwise the callback id is the form id itself, which closedCallBack
		// handles by opening the designer.
		if (isnofinancial) {
			formShowParameter.setCaption(ResManager.loadKDString("非财务信息", "TemplateListPlugin_42", "fi-bcm-formplugin"));
			if (isEdit) {
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("template_model",
						this.getPageCache().get("template_model"));
			}
			formShowParameter.setCustomParam("isnofinancial", "yes");
			closeCallBack = new CloseCallBack(this, "nofinancialClose");
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TemplateListPlugin_43", "fi-bcm-formplugin"));
			closeCallBack = new CloseCallBack(this, formId);
		}
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The base handler runs first. Then the action id picks which follow-up runs, and
		// unmatched ids do nothing here.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
		case "eb_fixedtemplateentity":
		case "bcm_templateentity":
			if (evt.getReturnData() != null) {
				// The basic-info form returns the new template as a serialized TemplateModel
				// string, which is rebuilt here before the designer opens.
				String tempser = (String) evt.getReturnData();
				TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
				PeriodUtils.getLastPeriod(
						this.getModel().getDataEntity().getDynamicObject(MODELBD).getString(NUMBER), "M_M01", true);
				openTemplateProcessPage(template);
			}
			break;
		case "nofinancialClose":
			if (evt.getReturnData() != null) {
				saveData(evt);
			}
			break;
		case IMPORTDATABACK:
		case "processClosedCallBack":
			this.refrushBillList();
			break;
		case "bcm_reportentry_delete":
			if (evt.getReturnData() != null) {
				deleteReportData(evt);
			}
			break;
		case BTN_VERSION:
			if (returnData != null) {
				// The version list returns a template id. The template is loaded, opened through
				// the same path as a double click, and logged as a versioning action.
				DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData, "bcm_templateentity");
				handleOpenProcess(dyna);
				writeTemplateLog(getOperationVersion(), dyna, getOperationVersion(), getOperationStstusSuccess());
				// "newversion" is a one-shot flag: its notice shows once and the flag is then
				// removed from the page cache.
				if (this.getPageCache().get("newversion") != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("新增好了", "TemplateListPlugin_44", "fi-bcm-formplugin"));
					this.getPageCache().remove("newversion");
				}
			}
			break;
		case MOVEBACK:
			if (returnData != null) {
				String selectData = this.getPageCache().get("selectData");
				// The selection was serialized into the page cache before the move form opened,
				// because the list selection cannot be relied on when the callback arrives.
				ListSelectedRowCollection data = (ListSelectedRowCollection) deSerializedBytes(selectData);
				if (CollectionUtils.isNotEmpty(data)) {
					getDocForWriteLog(new QFilter("id", "in", data.getPrimaryKeyValues()))
							.forEach(d -> writeTemplateLog(getOperationMove(), d, getOperationMove(), getOperationStstusSuccess()));
				}
			}
			break;
		case "refresh":
			if (returnData != null) {
				// The order popup returns a Boolean. Only true shows the success notice and
				// reloads the list.
				boolean isRefresh = (Boolean) returnData;
				if (isRefresh) {
					this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "TemplateListOrderPlugin_0", "fi-bcm-formplugin"));
					this.refrushBillList();
				}
			}
			break;
		case "showRecord":
			if (returnData != null) {
				// 报表模板编制记录
				showTemplateOrganizationRecodeView(returnData);
			}
			break;
		default:
			break;
		}
	}


	private void deleteReportData(ClosedCallBackEvent evt) {
		// The reset dialog returns selected years and periods plus whether report process states
		// should also be reset. Those values are combined with the selected templates into one
		// report query.
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		List<Object> yearColl = (List<Object>)returnData.get("year");
		List<Object> periodColl =(List<Object>)returnData.get("period");
		boolean isResetReportProcess = (Boolean)returnData.get("isresetreportprocess");
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		String modelkey = this.getPageCache().get("KEY_MODEL_ID");
		OperationResult operationResult = new OperationResult();
		QFBuilder qfBuilder = new QFBuilder(MODEL, QCP.equals,LongUtil.toLong(modelkey));
		qfBuilder.add(new QFilter(TEMPLATE, QCP.in, primaryKeyValues));
		qfBuilder.add(new QFilter("fyear", QCP.in, yearColl));
		qfBuilder.add(new QFilter("period", QCP.in, periodColl));
		// Without the process-reset option, only reports in the WEAVING or BACK status are
		// candidates.
		if (!isResetReportProcess) {
			qfBuilder.add(
					new QFilter("reportstatus", QCP.in, new Object[] { ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status() }));
		}
		String selectFields = "id,template,reportstatus,template.id,template.number,template.versionnumber,fyear.id,fyear.number,fyear.name,period.id,period.number,period.name,entity.id,entity.number,entity.name,scene.id,scene.number,scene.name";
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", selectFields, qfBuilder.toArray());
		// A report can land in both the success and the fail sets during the checks below.
		// Failures are subtracted afterwards, so any failed check wins. For example, a report that
		// passes the period check but is a committed report without dimensions ends up failed.
		Set<Long> successIds = new HashSet<>(10), failIds = new HashSet<>(10);
		Set<Long> successTemplateIds = new HashSet<>(10), failTemplateIds = new HashSet<>(10);
		boolean periodManage =  ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelkey), "CM012");

		// 找出选中的报表是否存在上报，或者状态为编制完成的
		doc.forEach(p->{
			Long sceneKey = p.getLong("scene.id");
			Long yearKey =  p.getLong("fyear.id");
			Long periodKey =  p.getLong("period.id");
			Long entityId =  p.getLong("entity.id");
			Long reportId = p.getLong("id");
			Long templateId =  p.getLong("template.id");
			String entityNumber =  p.getString("entity.number");
			String templateNumber =  p.getString("template.number");
			String sceneNumber =  p.getString("scene.number");
			String yearNumber =  p.getString("fyear.number");
			String periodNumber =  p.getString("period.number");
			String templateVersion =  p.getString("template.versionnumber");
			// Reports without an entity number skip every check and count as successes.
			if (StringUtils.isEmpty(entityNumber)) {
				successIds.add(reportId);
				successTemplateIds.add(templateId);
				return;
			}
			// With the model's "CM012" parameter on, the period's "datastatus" must be true for
			// that entity, scenario, year and period. Null or false is recorded as a failure.
			if (periodManage) {
				Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(modelkey), entityNumber, sceneKey, yearKey, periodKey, "datastatus");
				if (null != dataStatus && dataStatus) {
					successIds.add(reportId);
					successTemplateIds.add(templateId);
				} else {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因:期间管理状态已关闭或未开启。", "TemplateListPlugin_80", "fi-bcm-formplugin"), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
					operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin"));
					operationResult.addErrorInfo(operateErrorInfo);
					failIds.add(reportId);
					failTemplateIds.add(templateId);
				}
			}
			// Reports of templates without dimensions that are complete or committed cannot be
			// reset.
			if (!kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(p.getLong("template")).isSaveByDim() && (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus")) || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus")))){
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因:已上报/编制完成的无维度报表不允许重置状态。", "TemplateListPlugin_89", "fi-bcm-formplugin"), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin"));
				operationResult.addErrorInfo(operateErrorInfo);
				failIds.add(reportId);
				failTemplateIds.add(templateId);
			}
			// A non-empty set from IntegrationUtil for this entity fails the report. An empty set
			// adds it to the successes.
			Set<Long> orgMap = IntegrationUtil.getMergeECFlowstatusOfOrgs(LongUtil.toLong(modelkey), sceneKey, yearKey, periodKey, new Long[]{entityId});
			if(!orgMap.isEmpty()){
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因:智能合并流程状态已提交或已归档。", "TemplateListPlugin_87", "fi-bcm-formplugin"), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin"));
				operationResult.addErrorInfo(operateErrorInfo);
				failIds.add(reportId);
				failTemplateIds.add(templateId);
			} else {
				successIds.add(reportId);
				successTemplateIds.add(templateId);
			}
		});

		// Failures are subtracted before the version check, so only reports that passed so far are
		// re-read and grouped.
		successIds.removeAll(failIds);
		successTemplateIds.removeAll(failTemplateIds);

		QFBuilder reportQf = new QFBuilder("id", QCP.in, successIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields, reportQf.toArray());
		// Reports are grouped by scenario, then year, then period, so the versioned-organization
		// set is loaded once per group. Scenarios that are not quote scenes skip this check.
		Map<Long, List<DynamicObject>> reportByScene = reports.stream().collect(Collectors.groupingBy(r -> r.getLong("scene.id")));
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		for (Map.Entry<Long, List<DynamicObject>> sceneToReports : reportByScene.entrySet()) {
			Long sceneId = sceneToReports.getKey();
			if (!MergeControlHelper.isQuoteScene(modelId, sceneId)) continue;
			Map<Long, Map<Long, List<DynamicObject>>> reportByYearAndPeriod =
					sceneToReports.getValue().stream().collect(Collectors.groupingBy(r -> r.getLong("fyear.id"),
							Collectors.groupingBy(r -> r.getLong("period.id"))));
			for (Map.Entry<Long, Map<Long, List<DynamicObject>>> yearToPeriods : reportByYearAndPeriod.entrySet()) {
				Long yearId = yearToPeriods.getKey();
				Map<Long, List<DynamicObject>> periodReports = yearToPeriods.getValue();
				for (Map.Entry<Long, List<DynamicObject>> periodToReports : periodReports.entrySet()) {
					Long periodId = periodToReports.getKey();
					Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, sceneId, yearId, periodId);
					List<DynamicObject> reportList = periodToReports.getValue();
					for (DynamicObject report : reportList) {
						String orgNum = report.getString("entity.number");
						// In a quote scene, a report whose entity number is not among the
						// versioned organizations for its year and period fails.
						if(StringUtils.isNotEmpty(orgNum) ) {
							if(!versionOrgs.contains(orgNum)) {
								recordVersionOrgFail(operationResult, failIds, failTemplateIds, report);
							}
						}
					}
				}
			}
		}

		// The second subtraction applies the version failures. A template with any failed report
		// leaves successTemplateIds, while its successful reports stay in successIds and are still
		// deleted.
		successIds.removeAll(failIds);
		successTemplateIds.removeAll(failTemplateIds);

		if (!successTemplateIds.isEmpty()) {
			// For the remaining templates, committed or complete cycle-table reports in the chosen
			// years and periods are deleted. This matches on template, year and period, not on
			// individual report ids.
			QFBuilder qf = new QFBuilder("model", QCP.equals, LongUtil.toLong(modelkey));
			qf.add(new QFilter("report_entry.template", QCP.in, successTemplateIds));
			qf.add(new QFilter("fyear", QCP.in, yearColl));
			qf.add(new QFilter("period", QCP.in, periodColl));
			qf.add(new QFilter("cycletabstatus", QCP.in, new Object[] { ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status() }));
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id", qf.toArray());
			if (!objects.isEmpty()) {
				Set<Long> ids = objects.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_cycletablereport"), ids.toArray());
			}
		}
		if (!successIds.isEmpty()) {
			// Resetting a status means deleting the report entity rows themselves.
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), successIds.toArray());
		}
		// With no failures, a simple count message is shown. Otherwise the result dialog shows
		// success and failure counts with the error details.
		if(failIds.isEmpty()) {
			this.getView().showMessage(String.format(ResManager.loadKDString("状态重置成功，共重置%s条记录。", "TemplateListPlugin_86", "fi-bcm-formplugin"), successIds.size()));
		} else {
			String message = String.format(ResManager.loadKDString("状态重置成功%1$s条,失败%2$s条，可点击查看更多查看或下载错误日志。", "TemplateListPlugin_88", "fi-bcm-formplugin"), successIds.size(), failIds.size());
			ShowOperationMsgUtil.showOperationResultMulti(operationResult, null, this.getView(), message, failIds.size(), 0);
		}
		DynamicObjectCollection objects = getDocForWriteLog(new QFilter("id", QCP.in, primaryKeyValues));
		if (CollectionUtils.isNotEmpty(objects)) {
			// A selected template is logged as failed only when some report failed and the
			// template is no longer in successTemplateIds. Every other template is logged as a
			// success.
			objects.forEach(d -> writeTemplateLog(getOperationReset(), d, getOperationReset(), !failIds.isEmpty() && !successTemplateIds.contains(d.getLong("id")) ? getOperationStstusFail() : getOperationStstusSuccess()));
		}
	}

	/**
	 * Records one versioned-scene failure with the same message layout as the other reset errors,
	 * and adds the report and its template to the fail sets.
	 */
	private static void recordVersionOrgFail(OperationResult operationResult, Set<Long> failIds, Set<Long> failTemplateIds, DynamicObject report) {
		Long reportId = report.getLong("id");
		Long templateId =  report.getLong("template.id");
		String entityNumber =  report.getString("entity.number");
		String templateNumber =  report.getString("template.number");
		String sceneNumber =  report.getString("scene.number");
		String yearNumber =  report.getString("fyear.number");
		String periodNumber =  report.getString("period.number");
		String templateVersion =  report.getString("template.versionnumber");
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s报表模板,%2$s版本,%3$s情景,%4$s财年,%5$s期间,%6$s组织,错误原因: 版本化情景下，未执行版本化的组织不可状态重置。",
				"TemplateListPlugin_83", "fi-bcm-formplugin"), templateNumber, templateVersion, sceneNumber, yearNumber, periodNumber, entityNumber));
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		operateErrorInfo.setTitle(ResManager.loadKDString("报表模板-状态重置", "TemplateListPlugin_81", "fi-bcm-formplugin"));
		operationResult.addErrorInfo(operateErrorInfo);
		failIds.add(reportId);
		failTemplateIds.add(templateId);
	}

	private void saveData(ClosedCallBackEvent evt) {
		// Saves the non-financial template returned by its form. The row is marked as not a
		// financial template and given a blank version.
		TemplateModel template = (TemplateModel) evt.getReturnData();
		template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
		template.setModifyTime(TimeServiceHelper.now());
		DynamicObject t = template.genDynamicObject();
		t.set("isfintemplate", "0");
		t.set(VERSION_NUMBER, " ");
		// Delete-then-save of the same primary key runs in one transaction, so the row is replaced
		// whole. Any error rolls back and is rethrown.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
				BusinessDataWriter.save(t.getDataEntityType(),new Object[] { t });
			} catch (Throwable error) {
				tx.markRollback();
				throw error;
			}
		}
		this.refrushBillList();
	}

	/**
	 * Dynamic report templates open in the "bcm_dynamictemplate" designer. Other templates let
	 * SaveTemplateUtil pick its default form.
	 */
	public static void openTemplateProcessPage(TemplateModel template, IFormView view, IFormPlugin plugin) {
		if(template.getTemplateType() != null && TemplateTypeEnum.DYNAMICREPORT.getType() == template.getTemplateType()) {
			SaveTemplateUtil.openTemplateProcessPage(template, "bcm_dynamictemplate",view, plugin);
		} else {
			SaveTemplateUtil.openTemplateProcessPage(template, null, view, plugin);
		}
	}

	private void openTemplateProcessPage(TemplateModel template) {
		IFormView mainPageView = this.getView().getMainView();
		// The page id combines the list page id and the template id. Opening the same template
		// again activates the existing tab instead of opening a second one.
		String  pageId = this.getView().getPageId() + template.getId();
		IFormView parentView = this.getView().getParentView();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
			return;
		} else {
			// Templates flagged as old are not opened; SaveTemplateUtil shows a tip for them
			// instead.
			boolean isNewPage = !template.isOldTemplate();
			if (!isNewPage) {
				SaveTemplateUtil.showOldTemplateTips(getModelId(), this.getView());
				return;
			}
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		// 多视图
		formShowParameter.setFormId("bcm_multiviewtemplate");
		formShowParameter.setPageId(pageId);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
		formShowParameter.setCustomParam("isNew", true);
		// Assumes the version is a BigDecimal and formats it as "V%.1f" in the caption, so version
		// 1 becomes "V1.0".
		BigDecimal versionNumber = (BigDecimal) template.get(VERSION_NUMBER);
		String version = String.format("V%.1f", versionNumber.floatValue());
		formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin"), template.getName(), version));
		// The designer receives the serialized template model, the list page id and the rank from
		// the page cache. Its "processClosedCallBack" reloads this list when it closes.
		formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		formShowParameter.setCustomParam("List_entry",Boolean.TRUE);
		formShowParameter.setCustomParam("rank", this.getPageCache().get("rank"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
		formShowParameter.setCloseCallBack(closeCallBack);
		// Without a parent view the designer opens from this page. Otherwise it opens through the
		// parent view, and actions are sent to the parent so the new tab appears.
		if (parentView == null) {
			this.getView().showForm(formShowParameter);
			return;
		}
		formShowParameter.setParentPageId(parentView.getPageId());
		formShowParameter.setParentFormId(parentView.getEntityId());
		parentView.showForm(formShowParameter);
		this.getView().sendFormAction(parentView);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce){
		super.confirmCallBack(mbce);
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		String callBackId = mbce.getCallBackId();
		// Only the delete confirmation is handled here, and deletion runs only on Yes. The model
		// id is read from the page cache at confirm time.
		if (DELETE_TEMPLATE_CONFIRM.equals(callBackId)) {
			if(MessageBoxResult.Yes == mbce.getResult())
				comfirmDeleteTemplate(modelId);
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		BillList list = (BillList) evt.getSource();
		if (!list.getSelectedRows().isEmpty()) {
			// The focused row is loaded in full and opened through handleOpenProcess. Cancelling
			// the event stops the list's default open, so only this plugin's open path runs.
			DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
			handleOpenProcess(dyna);
			writeTemplateLog(getOperationViewe(), dyna, getOperationViewe(), getOperationStstusSuccess());
		}
		evt.setCancel(true);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 模板号点击事件 与行双击事件相同
		super.billListHyperLinkClick(args);
		// A click on the template number behaves like a double click, except that the view is
		// logged before opening.
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
		writeTemplateLog(getOperationViewe(), dyna, getOperationViewe(), getOperationStstusSuccess());
		handleOpenProcess(dyna);
		args.setCancel(true);
	}

	private boolean isSynchronizingFormula(Object pkId) {
		// Only the in-execution state blocks editing; templates that are only queued can still be
		// opened.
		if (QueryServiceHelper.exists("bcm_sync_formulas_report", new QFilter(MODEL, QCP.equals, getModelId())
				.and(TEMPLATE, QCP.equals, pkId)
				.and("status", QCP.equals, TemplateSyncFormulaStatusEnum.INEXECUTION.index)
				.toArray())) {
			this.getView().showTipNotification(ResManager.loadKDString("当前模板正在执行公式同步，请稍后再编辑模板。", "TemplateListPlugin_54", "fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

	private void handleOpenProcess(DynamicObject dyna) {
		// Opening stops while a formula sync runs. Otherwise permissions for the template are set
		// up before the model is built.
		if (isSynchronizingFormula(dyna.get("id"))) {
			return;
		}
		this.dealTemplatePermission(dyna.getLong("id"));
		TemplateModel template = constructTemplateModel(dyna);
		// When "isfintemplate" is false, the basic-info form opens in non-financial edit mode with
		// the model cached under "template_model". When it is true, the template designer opens
		// directly.
		boolean isNoFinancial = dyna.getBoolean("isfintemplate");
		if (!isNoFinancial) {
			this.getPageCache().put("template_model", ObjectSerialUtil.toByteSerialized(template));
			openFormPage("bcm_templateentity", true, true);
		} else {
			openTemplateProcessPage(template, this.getView(), this);
		}
	}

	private TemplateModel constructTemplateModel(DynamicObject dyna) {
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		return template;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
	}

	@Override
	protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
		// In the cycle-table view the list starts with templates distributed to the focused cycle
		// table. At the head node it lists the whole model instead, limited to rows with
		// cycletable 0 when the tree checkbox is cleared.
		if ("cycletableview".equals(this.getPageCache().get("currentview"))) {
			qFilter = getCycletableFilter();
			if (this.getPageCache().get(TemplateConstant.HEADNODEID).equals(this.getPageCache().get(FOCUS_NODE_ID))) {
				qFilter = new QFilter("model", "=", getModelId());
				if (!Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
					qFilter = qFilter.and(new QFilter("cycletable", "=", 0));
				}
			}
		}
		// At the head node with the tree checkbox ticked, a model filter is combined with the
		// earlier filter.
		if (this.getPageCache().get(TemplateConstant.HEADNODEID).equals(this.getPageCache().get(FOCUS_NODE_ID))) {
			if (Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString())) {
				String modelID = this.getPageCache().get("KEY_MODEL_ID");
				QFilter qFilterOld = qFilter;
				qFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelID));
				qFilter.and(qFilterOld);
			}
		}
		// Only common template types are listed. Rows are collected into a map keyed by id, so
		// each template appears once.
		qFilter.and("templatetype","in", TemplateTypeEnum.getCommonTemplateType());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber", qFilter.toArray());
		Map<Object, DynamicObject> templates = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			templates.put(dynamicObject.getLong("id"), dynamicObject);
		}
		if (getPageCache().get(IS_HIDEHISTORY) != null) {
			// 只展示编码唯一的最高版本的模板
			Collection<DynamicObject> values = templates.values();
			// In hide-history mode, the helper is given the map's values so that only the highest
			// version of each number is kept. The ids left afterwards form the filter.
			kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(values);
			List<Long> ids = new ArrayList<>(16);
			values.forEach(t -> ids.add(t.getLong("id")));
			return new QFilter("id", QCP.in, ids);
		}
		return new QFilter("id", QCP.in, new ArrayList<>(templates.keySet()));
	}

	private QFilter getCycletableFilter() {
		// Reads template ids distributed to the focused cycle table of this model. With no
		// distributions, the "in" filter gets an empty list.
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("cycletable", "=", LongUtil.toLong(this.getPageCache().get(FOCUS_NODE_ID)));
		String selectFields = "id, model, template, cycletable";
		DynamicObjectCollection disObjs = QueryServiceHelper.query("bcm_tempdiscycletable", selectFields, new QFilter[] { filter });
		List<Long> tempIds = new ArrayList<>(16);
		disObjs.forEach(o -> tempIds.add(o.getLong("template")));
		return new QFilter("id", QCP.in, tempIds);
	}

	private void setDataCollectOrder() {
		// 打开排序界面
		FormShowParameter param = new FormShowParameter();
		// Opens the data-collection order form for the current model in add-new status, with a
		// "setOrder" close callback.
		param.setFormId("bcm_datacol_setorder");
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setOrder");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}

	private void moduleList(){
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		String formId = "fidm_sectionlist";
		String pageId = this.getView().getPageId() + formId;
		// The module list opens only when the current model also exists as a disclosure model,
		// checked by equal ids.
		QFilter filter = new QFilter("id", QCP.equals, getModelId());
		Boolean exists = QueryServiceHelper.exists("fidm_model", new QFilter[]{filter});
		if(!exists){
			this.getView().showErrorNotification(ResManager.loadKDString("当前体系未启用披露管理功能无法查看组件列表", "TemplateListPlugin_77", "fi-bcm-formplugin"));
			return;
		}
		// The list tab reuses a page id made from this page id and the form id, so a second click
		// activates the open tab. A new tab opens only when a parent view exists.
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			Map<String, Object> customParams = new HashMap<>(8);
			DynamicObject modelDy = (DynamicObject) this.getModel().getValue("modelbd");
			// The disclosure model id passed on is the id of the model selected in the header, or
			// an empty string when none is set.
			customParams.put("dmmodelid", modelDy == null?"":modelDy.getString("id"));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(formId);
			formShowParameter.setCustomParams(customParams);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setPageId(pageId);
			if (parentView != null) {
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	protected boolean isUsePermissionCross() {
		// Cross permission applies only when the model's IS_USE_PERMISSION_CROSS parameter is on
		// and the tree is showing template catalogs, not cycle tables.
		return ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && "bcm_templatecatalog".equals(this.getTemplateCataLogEntryEntity());
	}

}

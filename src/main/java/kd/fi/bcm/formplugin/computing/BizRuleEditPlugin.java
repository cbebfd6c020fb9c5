/*
 * Backs the business rule edit form, where a user writes a rule script, picks the processes it is
 * allocated to, and then saves, commits or runs it. The save, commit and exit buttons first ask
 * the embedded script editor (debugcontent) for its text; the reply comes back through
 * customEvent, which stores it in "debug" and only then calls doSave or doCommit. After a
 * successful save, afterDoOperation rewrites the rule's period scope rows and its process
 * allocation rows in their own entities. Callbacks share state through the page cache:
 * "alloprocessname" holds the selected processes as JSON, "isSpecialProcess" flags a rule that was
 * loaded with special processes, "debugEditContent" holds the script baseline, and "MUTEX_OBJ_ID"
 * names the rule locked for editing until pageRelease.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.RuleBase64;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.FormUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务规则编辑界面插件
 */
@SuppressWarnings("unchecked")
public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {

	/**
	 * Used only to record a failed edit-lock request in invokeSaveAction; the save itself still
	 * counts as successful.
	 */
	private static final Log LOG = LogFactory.getLog(BizRuleEditPlugin.class);

	/**
	 * Process member numbers that an ADJEJE_ONLY rule may be allocated to. getAdjEjeOnlyList
	 * resolves them to member ids for the current model before propertyChanged compares them with
	 * the selection.
	 */
	public static final List<String> ADJEJE_ONLY_LIST = Arrays.asList("ADJ", "EJE", "CADJ", "CCADJ", "DADJ", "DEJE");

	/**
	 * Localised notice shown by afterDoOperation after the "excutescript" Donothing operation
	 * succeeds.
	 */
	private static String getBizruleSubmitMsg() {
		return ResManager.loadKDString(
				"业务规则执行提交完成，点击业务规则-列表的工具栏执行情况按钮查看执行情况。",
				"BizRuleEditPlugin_3", "fi-bcm-formplugin");
	}

	/**
	 * These buttons do not save, commit or close directly. Each one invokes a "get_script_data*"
	 * operation, and afterDoOperation turns that operation key into a command for the script
	 * editor. The editor's answer is handled in customEvent, so the script is always taken from
	 * the editor as it stands when the button is clicked.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// The key comes from the toolbar registered in initialize; any other key falls through
		// without action.
		String key = evt.getItemKey();
		switch (key) {
			case "bar_save": {
				getView().invokeOperation("get_script_data_save");
				break;
			}
			case "bar_commit": {
				getView().invokeOperation("get_script_data_commit");
				break;
			}
			case "bar_exit": {
				getView().invokeOperation("get_script_data");
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Handles only execute and execution-info. The permission check for the clicked key runs first
	 * and throws on denial, which stops the rest of the handler.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Throws KDBizException when the mapped permission item is denied and the user has no root
		// permission on the model.
		checkPerm(key);
		boolean isCommon = isCommon();
		String alloprocess = (String) getModel().getValue("alloprocessid");
		String alloprocessname = (String) getModel().getValue("alloprocessname");
		switch (key) {
			case "bar_excute":
				// A rule that has never been persisted has id 0. Execution needs both a non-zero
				// id and a stored rule with the same number.
				long bizRuleId = ((Long) getModel().getValue("id"));
				if (checkIsSave() && bizRuleId != 0) {
					// 校验业务规则脚本语法
					String msg = BizRuleUtil.checkScriptGrammar(getModel().getValue("debug").toString());
					if (StringUtils.isNotEmpty(msg)) {
						getView().showMessage(ResManager.loadKDString(
								"业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5",
								"fi-bcm-formplugin"), msg, MessageTypes.Default);
						return;
					}
					// A true result means the process allocation this rule kind requires is
					// missing, so execution stops with a tip.
					if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, alloprocess, alloprocessname)) {
						getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
						return;
					}
					// Opens the modal execution form; its result comes back through closedCallBack
					// under "execute_closecallback".
					executeBizRule();
				} else {
					getView().showTipNotification(ResManager.loadKDString(
							"请先保存业务规则。", "BizRuleEditPlugin_4",
							"fi-bcm-formplugin"), 3000);
				}
				break;
			case "bar_executeinfo":
				showBizRuleExecuteInfoListForm();
				break;
			default:
				break;
		}

	}

	/**
	 * Checks run in this order: script grammar, process selection, invest-only constraint,
	 * special-process confirmation. Only the first failing check takes effect. The special-process
	 * case does not save here; it asks for confirmation, and the save happens in confirmCallBack
	 * under "saveCallBack".
	 */
	protected void doSave() {
		boolean isCommon = isCommon();
		String allocateProcessId = (String) getModel().getValue("alloprocessid");
		String allocateProcessName = (String) getModel().getValue("alloprocessname");
		String debugEditContent = getPageCache().get("debugEditContent");
		// runstatus holds the status index as a string. A COMMITED rule whose script now differs
		// from the cached baseline drops to MODIFIED before saving. For example, if the committed
		// baseline is "a" and the edited script is "b", the status becomes MODIFIED.
		if (String.valueOf(BizRuleRunStatusEnum.COMMITED.getIndex()).equals(getModel().getValue("runstatus"))
				&& !Objects.equals(getModel().getValue("debug"), debugEditContent)) {
			getModel().setValue("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
		}
		// "debug" must be non-null here; customEvent sets it from the editor payload before
		// calling doSave.
		String errorMSG = BizRuleUtil.checkScriptGrammar(getModel().getValue("debug").toString());
		Object number = getModel().getValue("number");
		Object name = getModel().getValue("name");

		if (StringUtils.isNotEmpty(errorMSG)) {
			getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5", "fi-bcm-formplugin"), errorMSG, MessageTypes.Default);

			// A failure log entry is written only for grammar errors. The other early returns only
			// show a tip.
			writeOperationLog(BizRuleConstant.getOperationSave(),
					number.toString(), name.toString(),
					BizRuleConstant.getOperationStatusFail());
			return;
		} else if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, allocateProcessId, allocateProcessName)) {
			getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
			return;
		} else if (BizRuleExecuteTypeEnum.INVEST_ONLY.getCode().equals(getModel().getValue("executetype")) && !checkInvestProcess()) {
			getView().showTipNotification(ResManager.loadKDString("“仅股权重算”执行类型的规则只允许定义在EIRpt过程上", "BizRuleEditPlugin_20", "fi-bcm-formplugin"));
			return;
		} else if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
			getView().showConfirm(ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？", "BizRuleEditPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveCallBack", this));
		} else {
			// Runs the save operation and takes the edit lock. The Save branch of afterDoOperation
			// then rebuilds the scope and allocation rows before the success log and notice below.
			OperationResult operationResult = invokeSaveAction();
			if (operationResult.isSuccess()) {
				writeOperationLog(BizRuleConstant.getOperationSave(),
						number.toString(), name.toString(),
						BizRuleConstant.getOperationStatusSuccess());
				getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "BizRuleEditPlugin_9",
								"fi-bcm-formplugin"));
			}
			// Called on both outcomes; the method checks success itself.
			changeTabNameAndCachePageId(operationResult);
		}
	}

	/**
	 * Builds the validation message up front, but reports a missing process first. A commit always
	 * needs at least one confirmation. When the special-process flag applies, two confirmations
	 * chain: commitInfoCallBack shows the commit prompt, and commitCallBack performs the commit.
	 */
	protected void doCommit() {
		boolean isCommon = isCommon();
		String allocateProcessId = (String) getModel().getValue("alloprocessid");
		String allocateProcessName = (String) getModel().getValue("alloprocessname");
		IDataModel model = getModel();
		// BizRuleUtil.validate receives the name, number, debug script, rule id and model id, and
		// returns an empty string when everything passes. All of these fields must be non-null
		// because each is converted with toString.
		String checkResult = BizRuleUtil.validate(model.getValue("name").toString(),
				model.getValue("number").toString(),
				getModel().getValue("debug").toString(),
				model.getValue("id").toString(),
				((DynamicObject) model.getValue("model"))
						.getLong("id"));
		// This check comes before the validation result, so a missing process hides any validation
		// message.
		if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, allocateProcessId, allocateProcessName)) {
			getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
			return;
		}
		if (StringUtils.isEmpty(checkResult)) {
			// This uses the same special-process condition as doSave, but routes through an extra
			// confirmation before the commit prompt.
			if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
				getView().showConfirm(ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？", "BizRuleEditPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitInfoCallBack", this));
			} else {
				getView().showConfirm(ResManager.loadKDString(
						"提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleEditPlugin_8",
						"fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
			}
		} else {
			getView().showTipNotification(checkResult);
		}

	}

	/**
	 * Reads the JSON list cached under "alloprocessname", which is written by the "selectprocess"
	 * callback and by beforeBindData. If nothing is cached, the result is false.
	 */
	private boolean checkInvestProcess() {
		if (getPageCache().get("alloprocessname") == null) {
			return false;
		}
		List<JSONObject> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"), JSONObject.class);
		// For example, a single entry numbered "EIRpt" gives true. Two entries, even if one is
		// EIRpt, give false.
		return alloprocess.size() == 1 && "EIRpt".equals(alloprocess.get(0).getString("number"));
	}

	/**
	 * Every save path in this class goes through here, including commits, so each successful save
	 * also takes the edit lock on the saved rule.
	 */
	protected OperationResult invokeSaveAction() {
		OperationResult operationResult = this.getView().invokeOperation("save");
		if (operationResult.isSuccess()
				&& CollectionUtils
				.isNotEmpty(operationResult.getSuccessPkIds())) {
			// Only the first successful primary key is locked and remembered; this form saves a
			// single rule.
			String bizRuleId = operationResult.getSuccessPkIds().get(0)
					.toString();
			try {
				MutexServiceHelper.request(bizRuleId, "bcm_bizruleentity",
						BizRuleConstant.getOperationEdit());
			} catch (Exception e) {
				LOG.error("request lock error!", e);
			}
			// The id is cached even when the lock request threw. pageRelease later releases the
			// lock only if the current user actually holds it.
			this.getView().getPageCache().put("MUTEX_OBJ_ID", bizRuleId);
		}
		return operationResult;
	}

	/**
	 * 保存成功后修改标题为业务规则-【保存的业务规则名称】 并将页面id存入父页面缓存
	 */

	private void changeTabNameAndCachePageId(OperationResult operationResult) {
		// On success, the tab title becomes the localised "rule - name" pattern. The parent page's
		// cache then maps the saved rule id to this page id, so the parent can find the open
		// editor for that rule.
		if (operationResult.isSuccess()) {

			this.getView().setFormTitle(new LocaleString(String
					.format(ResManager.loadKDString("业务规则-%s",
									"BizRuleListPlugin_51",
									"fi-bcm-formplugin"),
							getModel().getValue("name"))));
			// Without a returned primary key, nothing is written to the parent cache.
			if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
				IFormView parentView = getView().getParentView();
				if (parentView != null) {
					parentView.getPageCache()
							.put(operationResult.getSuccessPkIds().get(0)
									.toString(), getView().getPageId());
				}
			}

		}

	}

	/**
	 * The "iscommon" show parameter takes precedence over the model field. At least one of them
	 * must be set, because the result is unboxed to a primitive boolean.
	 */
	private boolean isCommon() {
		return (Boolean) Optional.ofNullable(getView().getFormShowParameter().getCustomParam("iscommon")).orElseGet(() -> getModel().getValue("iscommon"));
	}

	/**
	 * 校验操作权限
	 */
	public void checkPerm(String opkey) {
		// permitem maps a form or entity id to a map from operation key to
		// "entityNumber@permItemId".
		Map<String, Map<String, String>> permitem
				= BcmPermSingleModel.getInstance().getPermitem();
		Map<String, String> map;
		if (getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter parameter
					= (ListShowParameter) getView().getFormShowParameter();
			// When the form was opened as a list, the bill form id is tried first and the view's
			// entity id is the fallback.
			map = permitem.get(parameter.getBillFormId());
			if (map == null) {
				map = permitem.get(getView().getEntityId());
			}
		} else {
			map = permitem.get(getView().getEntityId());
		}
		// If no mapping exists for the form or for the operation key, the operation is not
		// restricted.
		if (map == null || map.get(opkey) == null) {
			return;
		}
		// For example, "bcm_x@123" is checked as entity "bcm_x" with permission item "123". A
		// value without "@" is skipped.
		String[] perm = map.get(opkey).split("@");
		if (perm.length < 2) {
			return;
		}
		doCheckPermission(perm[0], perm[1]);
	}

	/**
	 * A checkPermission result of 0 means denied. Users with root permission on the model pass
	 * anyway; everyone else gets a KDBizException, which aborts the event handler that called
	 * checkPerm.
	 */
	protected void doCheckPermission(String entityNum, String permItemId) {
		String modelId = ((DynamicObject) getModel().getValue("model")).getString("id");
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		int is = BcmBasePluginUtil.checkPermission(userId, Long.parseLong(modelId),
				AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNum,
				permItemId);
		// Any non-zero result is treated as permitted.
		if (is == 0) {
			if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
				return;
			}
			// 您没有此操作权限。
			throw new KDBizException(
					ResManager.loadKDString("您没有此操作权限。",
							"AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
		}
	}

	/**
	 * 校验所选过程是否均非特殊过程（EIRpt、ERAdj、IRpt、RAdj）
	 *
	 * @return 不含特殊过程时返回true
	 */
	private boolean noneSpecialProcess() {
		// An empty or missing cache counts as "no special process", so the result is true. The
		// comparison with EIRpt, ERAdj, IRpt and RAdj ignores case.
		boolean hasSpecialProcess = false;
		if (getPageCache().get("alloprocessname") != null) {
			List<JSONObject> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"), JSONObject.class);
			for (JSONObject pro : alloprocess) {
				// The loop stops at the first special process, because one is enough to make the
				// result false.
				if ("EIRpt".equalsIgnoreCase(pro.getString("number")) || "ERAdj".equalsIgnoreCase(pro.getString("number")) || "IRpt".equalsIgnoreCase(pro.getString("number")) || "RAdj".equalsIgnoreCase(pro.getString("number"))) {
					hasSpecialProcess = true;
					break;
				}
			}
		}
		return !hasSpecialProcess;
	}

	/**
	 * Opens at most one execution-info tab per editor. If a view already exists under the derived
	 * page id, that tab is activated instead of opening a new one.
	 */
	private void showBizRuleExecuteInfoListForm() {
		IFormView mainPageView = getView().getMainView();
		// The page id is built from this editor's page id, so editors for different rules get
		// separate execution-info tabs.
		String pageId = getView().getPageId() + "executeinfo";
		IFormView parentView = this.getView().getParentView();
		if (mainPageView != null
				&& mainPageView.getView(pageId) != null) {
			IFormView pageView = mainPageView.getView(pageId);
			pageView.activate();
			this.getView().sendFormAction(pageView);
		} else {
			ListShowParameter param = new ListShowParameter();
			param.setFormId("bcm_brexecuteinfo");
			param.setBillFormId("bcm_brexecuteinfoentity");
			Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
			// The KEY_MODEL_ID show parameter, when present, takes precedence over the rule's own
			// model.
			param.setCustomParam("modelid",
					map.get("KEY_MODEL_ID") != null ? map.get("KEY_MODEL_ID") : ((DynamicObject) getModel().getValue("model")).getString("id"));
			param.setCustomParam("bizruleid", getModel().getValue("id").toString());
			param.setPageId(pageId);
			// The new tab is parented to the home page found from the parent view, not to this
			// editor.
			parentView = FormUtils.findHomePage(parentView);
			if (parentView != null) {
				param.setParentPageId(parentView.getPageId());
			}
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCaption(ResManager.loadKDString("执行情况", "BizRuleEditPlugin_10", "fi-bcm-formplugin"));
			getView().showForm(param);
		}
	}

	/**
	 * 判断保存内容是否在数据库中存在
	 */
	private boolean checkIsSave() {
		// Existence is tested only by rule number, so any stored rule with the same number
		// satisfies the check.
		QFilter filter = new QFilter("number", "=", getModel().getValue("number"));
		if (QueryServiceHelper.exists("bcm_bizruleentity", filter.toArray())) {
			return true;
		}
		return false;
	}

	/**
	 * Receives results from two modal forms: the execution form ("execute_closecallback") and the
	 * process picker ("selectprocess").
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "execute_closecallback":
				// Only an "OK" return is handled. The execution output is read from ThreadCache
				// under keys made from the rule id plus "loginfo" and "errorinfo".
				if ("OK".equals(closedCallBackEvent.getReturnData())) {
					getView().showSuccessNotification(
							ResManager.loadKDString("执行已完成。",
									"BizRuleEditPlugin_11", "fi-bcm-formplugin"),
							3000);
					CodeEdit debugoutput = this.getControl("debugoutput");
					// Each non-empty part is prefixed with a newline, and the first newline is
					// removed afterwards. For example, log "a" and error "b" give "\na\nb", which
					// is shown as "a\nb".
					String debugOutputText = "";
					String loginfo = (String) ThreadCache.get(
							getModel().getValue("id") + "loginfo");
					if (StringUtils.isNotEmpty(loginfo)) {
						debugOutputText = debugOutputText.concat("\n")
								.concat(loginfo);
					}

					String errorinfo = (String) ThreadCache.get(
							getModel().getValue("id") + "errorinfo");
					if (StringUtils.isNotEmpty(errorinfo)) {
						debugOutputText = debugOutputText.concat("\n")
								.concat(errorinfo);
					}
					// Only the first newline is removed, so a blank log with a non-empty error
					// still shows just the error text.
					debugoutput.setText(debugOutputText.replaceFirst("\n", ""));
					DynamicObject model = getModel().getDataEntity();

					// Records the execution in the application log, using "number-name" as the
					// description.
					AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(
							ResManager.loadKDString("执行业务规则",
									"BizRuleEditPlugin_12", "fi-bcm-formplugin"),
							model.getString("number") + "-" + model.getString("name"),
							((DynamicObject) getModel().getValue("model")).getLong("id"),
							this.getView().getEntityId());
					LogServiceHelper.addLog(appLogInfo);
				}
				break;
			case "selectprocess":
				// A null or empty selection leaves the previous process choice untouched.
				if (closedCallBackEvent.getReturnData() != null) {
					DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
					if (!doc.isEmpty()) {
						// The comma-joined names and ids are stored in the same row order. Setting
						// alloprocessname triggers propertyChanged, which clears data only when
						// the value is empty.
						getModel().setValue("alloprocessname", String.join(",", doc.stream().map(o -> o.getString("mname1")).collect(Collectors.toList())));
						getModel().setValue("alloprocessid", String.join(",", doc.stream().map(o -> o.getString("mid1")).collect(Collectors.toList())));
						// Rebuilds the cached JSON list that checkInvestProcess and
						// noneSpecialProcess read.
						List<Map<String, String>> list = new ArrayList<>(doc.size());
						for (DynamicObject dynamicObject : doc) {
							Map<String, String> map = new HashMap<>(16);
							// Positional reads: index 4 gives the id, 5 the scope, 2 the number
							// and 3 the name, so they depend on the column order of the rows the
							// picker returns.
							map.put("id", dynamicObject.get(4).toString());
							map.put("scope", dynamicObject.get(5).toString());
							map.put("number", dynamicObject.get(2).toString());
							map.put("name", dynamicObject.get(3).toString());
							list.add(map);
						}

						String s = SerializationUtils.toJsonString(list);
						getPageCache().put("alloprocessname", s);
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 执行业务规则
	 */
	private void executeBizRule() {
		// The form receives the model id, a one-element id list, the comma-joined process ids and
		// the execute type; its close result arrives in closedCallBack under
		// "execute_closecallback".
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_bizruleexecuteform");
		param.setCustomParam("KEY_MODEL_ID",
				((DynamicObject) getModel().getValue("model"))
						.getString("id"));
		// The "select_ids" parameter is a list even though the editor always sends exactly one
		// rule.
		List<Long> ids = new ArrayList<>(10);
		ids.add(((Long) getModel().getValue("id")));
		param.setCustomParam("select_ids", ids);
		String alloprocess = (String) getModel().getValue("alloprocessid");
		param.setCustomParam("alloprocessid", alloprocess);
		param.setCustomParam("executeType", getModel().getValue("executetype"));
		param.setParentPageId(this.getView().getPageId());
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("成员选择", "BizRuleEditPlugin_13", "fi-bcm-formplugin"));
		param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
		getView().showForm(param);

	}

	/**
	 * Registers the toolbar so that itemClick and beforeItemClick receive its button events.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// "toolbarap" is the toolbar that holds the save, commit, exit, execute and execution-info
		// buttons.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("alloprocessname".equals(key)) {
			showProcessMultilF7(key);
		} else if ("btn_runs".equals(key)) {
			// The template text is written in the rule language, and its placeholders are meant to
			// be replaced by the user in the editor.
			appendScript(System.lineSeparator() + "// runs计算语句\n" + "runs(\n" + "  // 请指定计算的维度范围\n"
					+ "  scope(维度范围),\n" + "  // 请定义计算表达式\n" + "  \"计算表达式\"\n" + ");");
		} else if ("btn_var".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// 变量声明，请定义变量名称和变量值，变量名称只能包含字母、数字和下划线，不能包含汉字和中文标点符号\n" + "let 变量名称 = 变量值;");
		} else if ("btn_v".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// v语句,根据指定的维度组合获取数据,可指定无值时的默认值(示例为0)\n" + "let 变量名称 = v(\"维度组合\",0);");
		} else if ("btn_save".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// save语句,将数据保存到指定额维度组合中,保存的数据可以是变量\n" + "save(\"维度组合\",保存的数据);");
		} else if ("btn_fix".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// fix语句,可以固定fix和endFix之间所有规则的执行范围\n" + "fix(scope(固定的维度范围));\n" + "{\n" + "// 在下方补充规则内容,这里写的规则都会默认按\"固定的维度范围\"执行\n\n" + "}\n" + "endFix();");
		} else if ("btn_round".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// round语句,可以指定round和endRound之间的计算精度,计算精度为非负整数\n" + "round(计算精度);\n" + "{\n" + "// 在下方补充规则内容,这里定义的计算结果都会按指定的\"计算精度\"保存\n\n" + "}\n" + "endRound();");
		} else if ("btn_if".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// 标准if条件判断语句\n" + "if (判断条件) {\n" + "// 在下方定义满足\"判断条件\"时执行的规则内容\n\n" + "} else {\n" + "// 在下方定义满足\"判断条件\"时执行的规则内容\n\n" + "}");
		} else if ("btn_rate".equals(key)) {
			appendScript(System.lineSeparator()
					+ "// getRate语句,用于获取指定原币到目标币的折算汇率,其中汇率类型是汇率科目ExchangeRate的下级科目成员编码,汇率方案是汇率组织视图中RateEntity的下级组织成员编码,不填时取折算设置的汇率方案\n"
					+ "let 汇率变量名称 = getRate(原币编码,目标币编码,汇率类型,汇率方案);");
		}
	}

	/**
	 * 多选过程
	 */
	private void showProcessMultilF7(String key) {
		// Without a Process dimension in this model, the picker is not opened at all.
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(
				((DynamicObject) getModel().getValue("model")).getLong("id"),
				"Process");
		if (dim == null) {
			return;
		}
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		para.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> params = new HashMap<>(16);
		// The picker is told which dimension to show through its sequence value "dseq", and it
		// receives the model id.
		params.put("dimension", dim.getString("dseq"));
		params.put("KEY_MODEL_ID",
				((DynamicObject) getModel().getValue("model"))
						.getString("id"));
		params.put("resourceKey", key);
		params.put("sign", "alloprocessname");
		// Offers only scope value 10, matching the "scope" of "10" that beforeBindData writes for
		// stored allocations.
		params.put("showScopes",
				ObjectSerialUtil.toByteSerialized(new int[]{10}));
		QFilter customFilter = getProcessFilter();

		// The filter is serialized because show-parameter custom values are carried as plain data.
		params.put("customFilter", customFilter.toSerializedString());
		params.put("onlyleaf", true);
		params.put("rule", true);
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		CloseCallBack closeCallBack =
				new CloseCallBack(this, "selectprocess");
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}

	/**
	 * Selects which process members may be offered in the picker.
	 */
	private QFilter getProcessFilter() {
		// Report applications may choose only from BizRuleConstant.RPT_PROCESS, and the execute
		// type is ignored.
		if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
			return new QFilter("number", "in", BizRuleConstant.RPT_PROCESS);
		} else {
			// Otherwise a member qualifies if it is not a leaf or if it is flagged for business
			// rules. Further exclusions are then added on top of this base filter.
			QFilter customFilter = new QFilter("isleaf", "!=", "1")
					.or(new QFilter("isbizrule", "=", "1"));
			//仅调整抵消类型额外排除Rpt、ERpt、CSTE过程
			if (!BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode().equals(getModel().getValue("executetype"))) {
				customFilter.and(new QFilter("number", "not in",
						Lists.newArrayList("BPNone", "TCF",
								"DIF", "TARPT")));
			} else {
				customFilter.and(new QFilter("number", "not in",
						Lists.newArrayList("BPNone", "TCF",
								"DIF", "TARPT", "Rpt", "ERpt", "CSTE")));
			}
			// These long-number patterns drop descendants of TCF, DIF and TARPT, whose paths
			// contain the number between "!" separators. The members themselves are already
			// excluded by number above.
			customFilter.and("longnumber", "not like", "%!TCF!%");
			customFilter.and("longnumber", "not like", "%!DIF!%");
			customFilter.and("longnumber", "not like", "%!TARPT!%");
			return customFilter;
		}
	}

	/**
	 * The editor returns its script Base64-encoded through RuleBase64. The decoded text is written
	 * to "debug" before any branch runs, so even the exit path updates the field.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// 获取参数
		String event = e.getEventName();
		// This runs for every custom event, so the decoded text always replaces the current
		// "debug" value.
		String content = RuleBase64.decode(e.getEventArgs());
		getModel().setValue("debug", content);
		if ("return_script_data_save".equals(event)) {
			checkPerm("bar_save");
			doSave();
			// The baseline is cached after doSave has compared against the previous one, and it is
			// cached whatever the outcome of doSave.
			getPageCache().put("debugEditContent", content);
		} else if ("return_script_data_commit".equals(event)) {
			checkPerm("bar_commit");
			doCommit();
		} else {
			// Any event name other than the two "return_script_data_*" events closes the form.
			getView().invokeOperation("close");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加按钮及字段点击监听
		this.addClickListeners("alloprocessname", "btn_var", "btn_runs",
				"btn_v", "btn_save", "btn_fix", "btn_round", "btn_if", "btn_rate");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// Existing rules skip the parameter reads; only the reset of the change flag and the
		// button hiding apply to them.
		if (OperationStatus.ADDNEW.equals(status)) {
			Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
			getModel().setValue("model", map.get("KEY_MODEL_ID"));
			// The "catalog" parameter must be present, as JSON carrying "processcatalog" and
			// "scatalog" ids.
			JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
			String processCatalogId = obj.getString("processcatalog");
			String scenarioCatalogId = obj.getString("scatalog");
			// scatalog is a multi-value field, so it is set as a one-element array. The id must
			// parse as a long.
			getModel().setValue("scatalog", new Object[]{Long.valueOf(scenarioCatalogId)});
			getModel().setValue("processcatalog", processCatalogId);
		}
		// Clears the change flag and refreshes the cache after defaults are set, so the defaults
		// do not count as user edits.
		getModel().setDataChanged(false);
		getModel().updateCache();
		// 只读状态下隐藏保存、提交等按钮
		hideButton();
	}

	private void hideButton() {
		// Buttons are hidden only when "isOnlyRead" is explicitly true; a missing parameter leaves
		// the form editable.
		Boolean isOnlyRead = (Boolean) (this.getView().getFormShowParameter().getCustomParam("isOnlyRead"));
		if (isOnlyRead != null && isOnlyRead) {
			// 隐藏编辑类按钮
			this.getView().setVisible(false, "bar_save", "bar_commit", "btn_add", "btn_delete", "btn_level", "btn_copylogic");

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Entry operations skip every branch below.
		if (e.getSource() instanceof DeleteEntry ||
				e.getSource() instanceof Refresh ||
				e.getSource() instanceof MoveEntryDown ||
				e.getSource() instanceof MoveEntryUp) {
			return;
		}
		// Success requires both the validation result and the operation result to succeed.
		boolean isSuccess = e.getOperationResult().getValidateResult()
				.isSuccess() && e.getOperationResult().isSuccess();
		if (e.getSource() instanceof Save) {
			if (isSuccess) {
				// Only the config entity reloads the editors after saving.
				if ("bcm_bizruleentityconfig".equals(getView().getEntityId())) {
					updateDataToView();
				}
				OperationResult operationResult = e.getOperationResult();
				// Suppresses the platform's own save message, because the callers show their own
				// notices.
				operationResult.setShowMessage(false);
				// 刷新时间维度成员管理表
				DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("periods");
				QFilter filter = new QFilter("bizrule", "=", getModel().getValue("id"));
				filter.and(new QFilter("dimension", "=", BizRuleUtil.getPeriodDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"))));
				// Delete-then-insert: all period scope rows of this rule are removed first, so an
				// empty period selection leaves none.
				DeleteServiceHelper.delete(
						"bcm_bizrulescope", new QFilter[]{filter});
				if (periods != null && !periods.isEmpty()) {
					// One scope row per selected period, each with scope VALUE_10.
					DynamicObject[] periodDynaObjs =
							new DynamicObject[periods.size()];
					for (int i = 0; i < periods.size(); i++) {
						periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescope");
						periodDynaObjs[i].set("bizrule", getModel().getValue("id"));
						periodDynaObjs[i].set("dimension",
								BizRuleUtil.getPeriodDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id")));
						periodDynaObjs[i].set("member",
								periods.get(i).getDynamicObject("fbasedataid").get("id"));
						// Period rows use the same scope value as the process picker offers.
						periodDynaObjs[i].set("scope", RangeEnum.VALUE_10.getValue());
					}
					SaveServiceHelper.save(periodDynaObjs);
				}

				// 刷新分配过程
				//公共规则就限定分配到节点，跟前端保持一致-----公共移除分配过程
				boolean isCommon = (Boolean) Optional.ofNullable(getView().getFormShowParameter()
						.getCustomParam("iscommon")).orElseGet(() -> getModel().getValue("iscommon"));
				if (isCommon) {
					String  nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
					long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"));
					Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
					Long id = (Long) getModel().getValue("id");
					// The existence check covers member, model and rule, so repeated saves do not
					// duplicate the allocation.
					QFilter commonFilter = new QFilter("member", "=", (Long.parseLong(nodeId)));
					commonFilter.and("model", "=", modelId);
					commonFilter.and("bizrule", "=", id);
					// Nothing is written when the allocation already exists, so its execution
					// order is kept across saves.
					if (!QueryServiceHelper.exists("bcm_bizrulealloprocess", commonFilter.toArray())) {
						DynamicObject commonAllo = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
						commonAllo.set("bizrule", id);
						commonAllo.set("dimension", dimensionid);
						commonAllo.set("member", Long.valueOf(nodeId));
						commonAllo.set("model", modelId);
						// The new allocation is placed after the current highest execution order
						// for that process.
						commonAllo.set("execsort", getMaxSort(modelId, Long.valueOf(nodeId)));
						SaveServiceHelper.save(new DynamicObject[]{commonAllo});
					}
				} else {
					// Diffs the stored allocations against the comma-joined selection. Shared
					// members are kept untouched, so they keep their execsort. For example, stored
					// {1,2} and selected {2,3} delete 1, insert 3 and keep 2.
					String alloprocessids = (String) getModel().getValue("alloprocessid");
					QFilter apfilter = new QFilter("bizrule", "=", getModel().getValue("id"));
					apfilter.and(new QFilter("dimension", "=", BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"))));
					DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member",
							new QFilter[]{apfilter});
					// Stored members come from the rule's process-dimension rows only.
					Set<Long> deleteAllo = null;
					if (collection != null && !collection.isEmpty()) {
						deleteAllo = collection.stream().map(dy -> dy.getLong("member")).collect(Collectors.toSet());
					} else {
						deleteAllo = new HashSet<>(16);
					}

					// The selection must be a non-empty list of numeric ids, because every part is
					// parsed with Long.parseLong.
					Set<Long> newAllo = Stream.of(alloprocessids.split(","))
							.map(Long::parseLong).collect(Collectors.toSet());
					// 取交集，相同的不做修改
					Set<Long> intersectionAllo = CollectionUtil.intersectionLong(deleteAllo, newAllo);
					for (Long alloid : intersectionAllo) {
						deleteAllo.remove(alloid);
						newAllo.remove(alloid);
					}
					// 先将差集的分配过程进行删除
					QFilter pfilter = new QFilter("bizrule", "=", getModel().getValue("id"));
					// Only allocations whose members left the selection are deleted.
					pfilter.and("member", "in", deleteAllo);
					DeleteServiceHelper.delete(
							"bcm_bizrulealloprocess", new QFilter[]{pfilter});
					// 保存新增加的分配过程
					if (!newAllo.isEmpty()) {
						DynamicObject[] periodDynaObjs =
								new DynamicObject[newAllo.size()];

						long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"));
						long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
						long id = (Long) getModel().getValue("id");
						int i = 0;
						for (Long processid : newAllo) {
							periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
							periodDynaObjs[i].set("bizrule", id);
							periodDynaObjs[i].set("dimension", dimensionid);
							periodDynaObjs[i].set("member", processid);
							periodDynaObjs[i].set("model", modelId);
							// 最大号加1,获取相同分配过程下的
							periodDynaObjs[i].set("execsort", getMaxSort(modelId, processid));
							i++;
						}
						SaveServiceHelper.save(periodDynaObjs);
					}
				}
			}
		} else if (e.getOperateKey().startsWith("get_script_data")) {
			Map<String, Object> data = new HashMap<>(2);
			data.put("cmd", e.getOperateKey());
			// "id" and "operate" both get their own random UUID.
			data.put("id", UUID.randomUUID().toString());
			data.put("operate", UUID.randomUUID().toString());
			((CustomControl) getControl("debugcontent")).setData(data);
		} else if (e.getSource() instanceof Donothing && isSuccess
				&& "excutescript".equals(((Donothing) e.getSource()).getOperateKey())) {
			getView().showSuccessNotification(getBizruleSubmitMsg());
		}
	}

	/**
	 * Returns 1 more than the highest execsort among allocations of this process in the model, or
	 * 1 if there are none. For example, existing 3 and 7 give 8.
	 */
	private int getMaxSort(long modelid, Long processid) {
		QFilter filter = new QFilter("member", "=", processid);
		filter.and("model", "=", modelid);
		// Sorting descending with a limit of 1 returns only the maximum row.
		DynamicObjectCollection result = QueryServiceHelper.query(
				"bcm_bizrulealloprocess", "execsort", filter.toArray(),
				"execsort desc", 1);
		// An empty result gives 1.
		if (result.isEmpty()) {
			return 1;
		} else {
			return result.get(0).getInt("execsort") + 1;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only an empty value triggers cleanup; a non-empty change is handled by the picker
		// callback.
		if ("alloprocessname".equals(e.getProperty().getName())) {
			String processname = (String) getModel().getValue("alloprocessname");
			if (StringUtils.isEmpty(processname)) {
				getModel().setValue("alloprocessid", null);
				removeCacheByKey("alloprocessname");
			}
		}
		if ("executetype".equals(e.getProperty().getName())) {
			// 换回旧值,判断是否已经维护了分配模板，维护就提示先反分配
			ChangeData[] changeSet = e.getChangeSet();
			String newValue = changeSet[0].getNewValue().toString();
			// The old value is cached in ThreadCache on first read. When the revert below fires
			// this handler again, new and old then match, so the revert does not repeat.
			String oldValue = ThreadCache.get("executetype_oldvalue", () -> changeSet[0].getOldValue().toString());
			// 当由仅股权与其他的类型互切，判断是否已分配了调整模板
			if (isChangeBetweenInvAndNormal(newValue, oldValue) && allocateTemplate()) {
				removeCacheByKey("isSpecialProcess");
				getModel().setValue("executetype", oldValue);
				getView().showTipNotification(ResManager.loadKDString("当前规则已经分配了模板，请反分配之后再切换执行类型", "BizRuleEditPlugin_19", "fi-bcm-formplugin"), 3000);
			} else if (BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode().equals(newValue)
					&& StringUtils.isNotEmpty((String) getModel().getValue("alloprocessid"))
					&& !getAdjEjeOnlyList().containsAll(Arrays.asList(((String) getModel().getValue("alloprocessid")).split(",")))) {
				//选择仅调抵时，是否选过程了，选过过程且不在“调整抵消重估”只能调整抵消重估过程，则清空
				getModel().setValue("alloprocessid", null);
				// Clearing alloprocessname here also runs the empty-value branch of this handler.
				getModel().setValue("alloprocessname", null);
				removeCacheByKey("alloprocessname");
			}
		}
	}

	/**
	 * 是否分配了模板
	 */
	private boolean allocateTemplate() {
		// An unsaved rule, with id 0, cannot have template allocations. Otherwise the check looks
		// in bcm_brallocateentity for the rule.
		if (0L == LongUtil.toLong(getModel().getValue("id"))) {
			return false;
		} else {
			QFilter filter = new QFilter("bizrule", "=", getModel().getValue("id"));
			return QueryServiceHelper.exists("bcm_brallocateentity", filter.toArray());
		}
	}

	/**
	 * 是否存在股权转常规互切
	 *
	 * @param newValue 新值
	 * @param oldValue 旧值
	 */
	private boolean isChangeBetweenInvAndNormal(String newValue, String oldValue) {
		// True when exactly one of the two codes equals EQUITY_ONLY. For example, ALL to
		// EQUITY_ONLY gives true, while ALL to RPT_ONLY gives false.
		return ((BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue) && !BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue)) ||
				(!BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue) && BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue)));
	}

	@Override
	public void beforeDoOperation(
			BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	/**
	 * Pushes the script to the editors, then sets the execute type. Common rules cannot change it.
	 * A new rule takes the type of the mounted node it was opened under, or ALL. The form is then
	 * marked unchanged.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		updateDataToView();
		// Common rules get no editable execute type at all.
		if (isCommon()) {
			getView().setEnable(false, "executetype");
		} else if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
			List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES
					.stream().map(o -> o.getCode()).collect(Collectors.toList());
			String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
			if (mountedNode.contains(nodeId)) {
				BizRuleExecuteTypeEnum executeTypeEnum = BizRuleExecuteTypeEnum.getEnumByCode(nodeId);
				getModel().setValue("executetype", executeTypeEnum.getCode());
			}else {
				getModel().setValue("executetype",BizRuleExecuteTypeEnum.ALL.getCode());
			}
		} else {
			getModel().setValue("executetype",getModel().getValue("executetype"));
		}
		// Clears the change flag after the execute type is set, so this default is not counted as
		// an edit.
		getModel().setDataChanged(false);
		getModel().updateCache();
		// 只读状态下隐藏保存、提交等按钮
		hideButton();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs before data binding. It fills the process selection for new and edited non-common
		// rules, sets field visibility for common rules, and builds the execute-type options.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		boolean isCommon = (Boolean) Optional.ofNullable(getView()
				.getFormShowParameter().getCustomParam("iscommon"))
				.orElseGet(() -> getModel().getValue("iscommon"));
		//挂载节点单独处理，无需强求满足下面的条件
		List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES
				.stream().map(o -> o.getCode()).collect(Collectors.toList());
		String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
		//非公共 且当前规则为新增状态，判断是否是挂载节点，不是则赋值分配过程为选中节点
		if (!isCommon && OperationStatus.ADDNEW == status && !mountedNode.contains(nodeId)) {
			// A new non-common rule opened from an ordinary process node gets that node as its
			// only allocation. nodeId must be the id of a process member that exists.
			DynamicObject processes = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_processmembertree", "number,name");
			getModel().setValue("alloprocessid", nodeId);
			getModel().setValue("alloprocessname", processes.getString("name"));
			List<Map<String, String>> list = new ArrayList<>(1);
			Map<String, String> map = new HashMap<>(16);
			map.put("id", processes.getString("id"));
			map.put("scope", "10");
			map.put("number", processes.getString("number"));
			map.put("name", processes.getString("name"));
			list.add(map);
			String s = SerializationUtils.toJsonString(list);
			getPageCache().put("alloprocessname", s);
		}

		// When editing, the selection is rebuilt from the stored allocation rows of the process
		// dimension. The ids follow the allocation query, and the names follow the member query.
		if (!isCommon && OperationStatus.EDIT == status) {
			// 刷新分配过程
			QFilter filter = new QFilter("bizrule", "=",
					getModel().getValue("id"));
			filter.and(new QFilter("dimension", "=", BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"))));
			DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member",
					new QFilter[]{filter});
			if (collection != null && !collection.isEmpty()) {
				// Member ids are converted to strings for the comma-joined field, then parsed back
				// to longs for the member query.
				List<String> processIds =
						collection.stream().map(dy -> String.valueOf(dy.getLong("member"))).collect(Collectors.toList());

				List<Long> collect = processIds.stream().map(Long::parseLong).collect(Collectors.toList());

				QFilter pfilter = new QFilter("id", "in", collect);
				DynamicObjectCollection processes =
						QueryServiceHelper.query("bcm_processmembertree", "id,number,name", pfilter.toArray());

				List<String> processnames =
						processes.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
				List<String> processNumberList = processes.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
				//判断编辑的过程是否有特殊过程，且当前数据不是股权重算类型，是的话记录特殊过程标识，保存时需确认删除模板分配关系
				if (!isInvExecuteType() && (processNumberList.contains("EIRpt") || processNumberList.contains("ERAdj") || processNumberList.contains("RAdj") || processNumberList.contains("IRpt"))) {
					// The flag is set only when the rule is not equity-only and some stored
					// process is special. doSave and doCommit then ask before template allocations
					// are removed.
					getPageCache().put("isSpecialProcess", "1");
				}
				String ids = String.join(",", processIds);
				String names = String.join(",", processnames);
				getModel().setValue("alloprocessid", ids);
				getModel().setValue("alloprocessname", names);
				List<Map<String, String>> list = new ArrayList<>(processes.size());
				for (DynamicObject dynamicObject : processes) {
					Map<String, String> map = new HashMap<>(16);
					map.put("id", dynamicObject.getString("id"));
					map.put("scope", "10");
					map.put("number", dynamicObject.getString("number"));
					map.put("name", dynamicObject.getString("name"));
					list.add(map);
				}
				String s = SerializationUtils.toJsonString(list);
				getPageCache().put("alloprocessname", s);
				getModel().setDataChanged(false);
			}
		}

		// Common rules hide the process picker and the runs template button, and show
		// "defaultimport", which defaults to true for new rules.
		if (isCommon) {
			getView().setVisible(true, "defaultimport");
			getView().setVisible(false, "alloprocessname", "btn_runs");
			if (OperationStatus.ADDNEW == status) {
				getModel().setValue("defaultimport", true);
				getModel().setValue("iscommon", true);
			}
		} else {
			getView().setVisible(true, "alloprocessname");
			getView().setVisible(false, "defaultimport");
		}
		// 维护执行类型下拉框选项
		List<ComboItem> comboItemList = new LinkedList<>();
		// Report applications and CONFIG rules offer only ALL and RPT_ONLY.
		final BizRuleExecuteTypeEnum[] values = BizRuleExecuteTypeEnum.values();
		ComboEdit types = this.getControl("executetype");

		// Outside those cases, a mounted node restricts the combo to its own type.
		if (ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())
				|| BizRuleTypeEnum.CONFIG.getType().equals(getModel().getValue("type"))) {
			for (BizRuleExecuteTypeEnum value : values) {
				if (value == BizRuleExecuteTypeEnum.ALL
						|| value == BizRuleExecuteTypeEnum.RPT_ONLY) {
					comboItemList.add(new ComboItem(new LocaleString(value.getDescription()), value.getCode()));
				}
			}
		} else {
			// If nodeId is missing or "-2", the current execute type code stands in for the node.
			// For example, an edited rule of a mounted type then sees only that type.
			if(nodeId == null || "-2".equals(nodeId)){
				nodeId = getModel().getValue("executetype").toString();
			}
			// For any other node, the options are ALL and RPT_ONLY.
			if (!mountedNode.contains(nodeId)) {
				comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.ALL.getDescription()), BizRuleExecuteTypeEnum.ALL.getCode()));
				comboItemList.add(new ComboItem(new LocaleString(BizRuleExecuteTypeEnum.RPT_ONLY.getDescription()), BizRuleExecuteTypeEnum.RPT_ONLY.getCode()));
			}else {
				BizRuleExecuteTypeEnum executeTypeEnum = BizRuleExecuteTypeEnum.getEnumByCode(nodeId);
				comboItemList.add(new ComboItem(new LocaleString(executeTypeEnum.getDescription()), executeTypeEnum.getCode()));
			}

		}
		// Replaces all options of the execute-type combo.
		types.setComboItems(comboItemList);

	}

	/**
	 * 股权重算执行类型
	 */
	private boolean isInvExecuteType() {
		// True only for the EQUITY_ONLY code; beforeBindData uses it to skip the special-process
		// flag.
		return BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(getModel().getValue("executetype"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes result acts in each case; any other answer leaves the form as it is.
		super.confirmCallBack(event);
		switch (event.getCallBackId()) {
			case "commitCallBack":
				// Commit copies the debug script into the runtime content, sets the status to
				// COMMITED and saves. On success, it may drop template allocations and updates the
				// model's calculation status.
				if (com.google.common.base.Objects.equal(event.getResult(),
						MessageBoxResult.Yes)) {
					// 更新脚本内容
					CodeEdit edit = this.getControl("codeedit_content");
					// A null script ends the commit without saving.
					Object debug = getModel().getValue("debug");
					if (debug == null){
						return;
					}
					edit.setText(debug.toString());
					// The content is read back from the control's text after it is set, so the
					// stored content matches what the control shows.
					getModel().setValue("content", edit.getText());
					getModel().setValue("runstatus",
							BizRuleRunStatusEnum.COMMITED.getIndex());
					// Marks the save that follows as part of a commit, for code that reads the
					// thread cache during this request.
					ThreadCache.put("isCommitOp", true);
					// The overridable hook runs before the save, so whatever it changes is saved
					// together with the rule.
					saveCommitLogicRule();
					OperationResult operationResult = invokeSaveAction();
					if (operationResult.isSuccess()) {
						getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleEditPlugin_21", "fi-bcm-formplugin"));
						changeTabNameAndCachePageId(operationResult);
						String number = (String) getModel().getValue("number");
						// name is a multilingual field; the log uses the value for the current
						// locale.
						OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue("name");
						String name = ormLocaleValue.getLocaleValue();
						writeOperationLog(BizRuleConstant.getOperationCommit(), number, name, BizRuleConstant.getOperationStatusSuccess());
						// Same condition as doCommit. The user has already confirmed the template
						// removal in commitInfoCallBack.
						if (getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
							//若分配过程有特殊过程且不是股权重算，规则只允许有过程，不允许有分配模板
							DeleteServiceHelper.delete("bcm_brallocateentity", new QFilter[]{new QFilter("bizrule.id", "=", getModel().getValue("id"))});//当前数据主键为规则id
							removeCacheByKey("isSpecialProcess");
						}
						// Prefers the model id from the show parameter, otherwise uses the rule's
						// model.
						String modelId = (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
						BizRuleHelper.updateCalculateStatus(modelId != null ? modelId : ((DynamicObject) getModel().getValue("model")).getString("id"));
					} else {
						// Shows the first error or validation message, or a generic failure text
						// if there is none.
						if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
							getView().showErrorNotification(
									(operationResult.getAllErrorOrValidateInfo()
											.get(0)).getMessage());
						} else {
							getView().showErrorNotification(
									ResManager.loadKDString("提交失败",
											"BizRuleEditPlugin_18",
											"fi-bcm-formplugin"));
						}
					}
				}
				break;
			// Finishes the save that doSave deferred. Template allocations are deleted only when
			// the save succeeds.
			case "saveCallBack":
				if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
					OperationResult operationResult = invokeSaveAction();
					// The title and parent cache update checks success itself.
					changeTabNameAndCachePageId(operationResult);
					if (operationResult.isSuccess()) {
						DeleteServiceHelper.delete("bcm_brallocateentity",
								new QFilter[]{new QFilter("bizrule.id", "=", getModel().getValue("id"))});//当前数据主键为规则id
						removeCacheByKey("isSpecialProcess");
						writeOperationLog(BizRuleConstant.getOperationSave(),
								String.valueOf(getModel().getValue("number")), String.valueOf(getModel().getValue("name")),
								BizRuleConstant.getOperationStatusSuccess());
						getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleEditPlugin_9", "fi-bcm-formplugin"));
					}
				}
				break;
			// The user first accepts template removal, then sees the usual commit prompt; the
			// commit runs only after the second Yes.
			case "commitInfoCallBack":
				if (com.google.common.base.Objects.equal(event.getResult(),
						MessageBoxResult.Yes)) {
					getView().showConfirm(
							ResManager.loadKDString(
									"提交后调试版内容将会覆盖到运行版，确定提交？",
									"BizRuleEditPlugin_8",
									"fi-bcm-formplugin"),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
				}
				break;
			default:
				break;
		}
	}

	private void removeCacheByKey(String key) {
		getPageCache().remove(key);
	}

	/**
	 * Empty hook called inside a commit before the save; subclasses may override it to save more
	 * data in the same step.
	 */
	protected void saveCommitLogicRule() {
	}

	/**
	 * Shows the committed content in "codeedit_content" and sends the debug script to the script
	 * editor. A new rule gets a comment placeholder instead. The debug text is cached as the
	 * baseline for the MODIFIED check in doSave.
	 */
	private void updateDataToView() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		IDataModel model = getModel();
		// Both "content" and "debug" must be non-null, because each is converted with toString.
		String content = model.getValue("content").toString();
		CodeEdit edit = this.getControl("codeedit_content");
		edit.setText(content);

		// 脚本编辑器脚本内容
		String debug = model.getValue("debug").toString();
		Map<String, Object> data = new HashMap<>(2);
		data.put("cmd", "set_script_data");
		// The placeholder is sent only to the editor; the cached baseline is still the debug
		// value.
		data.put("script", OperationStatus.ADDNEW.equals(status)
				? ResManager.loadKDString("//如需写注释，请在每行以“//”开头。",
						"BizRuleEditPlugin_15", "fi-bcm-formplugin") : debug);
		// The payload also carries the rule keywords and the script metadata, extended with the
		// model's other dimensions.
		data.put("keys", BizRuleUtil.getRuleKeys());
		JSONObject ecmaScript = BizRuleUtil.getECMAScript();
		// 添加其它维度到前端
		BizRuleUtil.addOtherDimension(ecmaScript,
				((DynamicObject) getModel().getValue("model")).getLong("id"));
		// The metadata object is sent after BizRuleUtil.addOtherDimension has added the model's
		// dimensions to it.
		data.put("bcm_ecmascript", ecmaScript);
		((CustomControl) getControl("debugcontent")).setData(data);
		// Cached for every status, including new rules.
		getPageCache().put("debugEditContent", debug);
	}

	/**
	 * 增加脚本字符串
	 */
	private void appendScript(String appendContent) {
		// Asks the editor to append the text rather than replace the script.
		Map<String, Object> data = new HashMap<>(2);
		data.put("cmd", "append_script_data");
		data.put("script", appendContent);
		// A random id makes each payload distinct, so the same template can be appended twice in a
		// row.
		data.put("id", UUID.randomUUID());
		((CustomControl) this.getControl("debugcontent")).setData(data);
	}

	/**
	 * Every picker is limited to the current model. Scenarios, periods and processes show leaves
	 * only; periods also drop CurrentPeriod and LastPeriod; scatalog drops "root"; both catalog
	 * pickers allow a single choice.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		long modelId = ((DynamicObject) getModel().getValue("model"))
				.getLong("id");
		// The model filter is the shared base that each branch extends.
		QFilter filter = new QFilter("model", "=", modelId);
		if ("scenarios".equals(name)) {
			filter.and("isleaf", "=", true);
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			param.getListFilterParameter().setFilter(filter);
		} else if ("periods".equals(name)) {
			filter.and("isleaf", "=", true);
			// Relative period members are excluded, so only concrete periods become scope rows.
			filter.and("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"});
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			param.getListFilterParameter().setFilter(filter);
		} else if ("scatalog".equals(name)) {
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			// The and-ed filter is passed straight in and forms the list filter.
			param.getListFilterParameter().setFilter(filter.and("number", "!=", "root"));
			param.setMultiSelect(false);

		} else if ("catalog".equals(name)) {
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			param.getListFilterParameter().setFilter(filter);
			param.setMultiSelect(false);

		} else if ("alloprocess".equals(name)) {
			filter.and("isleaf", "=", true);
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			param.getListFilterParameter().setFilter(filter);
		}
	}

	/**
	 * If the editor was opened from a list ("listPageID"), every plugin of that list that
	 * implements IRefreshList reloads, and the list view is pushed to the client.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Map<String, Object> map = getView().getFormShowParameter()
				.getCustomParams();
		// A missing parameter becomes an empty string, which skips the refresh.
		String listPageId = map.getOrDefault("listPageID", "").toString();
		if (StringUtils.isNotEmpty(listPageId)) {
			IFormView listView = this.getView().getMainView()
					.getView(listPageId);
			if (listView != null) {
				FormViewPluginProxy pluginProxy = (FormViewPluginProxy)
						listView.getService(FormViewPluginProxy.class);
				// Only plugins implementing IRefreshList are refreshed; the others are left alone.
				pluginProxy.getPlugIns().forEach(p -> {
					if (IRefreshList.class.isAssignableFrom(p.getClass())) {
						IRefreshList.class.cast(p).refreshList();
					}
				});
				getView().sendFormAction(listView);
			}
		}
	}

	/**
	 * The data entity name, which writeLog records as the business object of each log entry.
	 */
	@Override
	public String getBizEntityNumber() {
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	/**
	 * Builds an application log entry for the rule's model and this entity, then adds it through
	 * the ILogService found by ServiceFactory.
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
				opDescriotion,
				((DynamicObject) getModel().getValue("model")).getLong("id"),
				getBizEntityNumber());
		logService.addLog(logInfo);
	}

	public void writeOperationLog(String opName, String objNumber,
			String objName, String result) {
		// For example, number "R01", name "A", operation "Save" and result "OK" give "R01
		// A,SaveOK".
		this.writeLog(opName, objNumber + " " + objName + "," + opName + result);
	}

	/**
	 * Releases the edit lock recorded by invokeSaveAction, but only when the lock belongs to the
	 * current user; a lock held by another user is left in place.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// The event source is the page being released, and its cache holds "MUTEX_OBJ_ID".
		IFormView parentView = (IFormView) e.getSource();
		String pkId = parentView.getPageCache().get("MUTEX_OBJ_ID");
		if (StringUtils.isNotEmpty(pkId)) {
			Map<String, String> lockInfo =
					MutexServiceHelper.getLockInfo(pkId, "bcm_bizruleentity",
							BizRuleConstant.getOperationEdit());
			// A lock with no recorded user is not released.
			if (lockInfo != null && lockInfo.get("userid") != null && lockInfo
					.get("userid")
					.equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.forceRelease(pkId, "bcm_bizruleentity",
						BizRuleConstant.getOperationEdit());
			}
		}
	}

	/**
	 * Maps each number in ADJEJE_ONLY_LIST to this model's process member id, as a string, for
	 * comparison with the split "alloprocessid". Every listed number must resolve to a member, or
	 * the lookup fails.
	 */
	private List<String> getAdjEjeOnlyList() {
		long modelId =
				((DynamicObject) getModel().getValue("model")).getLong("id");
		return ADJEJE_ONLY_LIST.stream().map(pro -> MemberReader.findProcessMemberByNum(
						MemberReader.findModelNumberById(modelId), pro).getId()
				.toString()).collect(Collectors.toList());
	}
}

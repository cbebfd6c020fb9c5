/*
 * Opens or re-activates the page behind a task activity, and the user task list itself, inside the
 * current application's main view. openActMenuPage checks that the app page exists and that the
 * user holds the activity permission, then resolves the target page id from the app's menus or a
 * per-type fallback. It saves the user's selection and caches a short-lived jump-from marker. An
 * already open page is activated and gets the selection through refreshPage and setParamlock;
 * otherwise custom parameters are built and a new tab is opened. The task record id reaches the
 * user task list through a session-keyed cache entry that getAppCacheTaskRecordId reads and
 * removes.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActitvityPerm;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

import org.apache.commons.collections4.CollectionUtils;

public class TaskOpenMenuHelper {

	/**
	 * Keys of the selection fields on the activity pages; refreshPage matches them against control
	 * keys and fills the field whose key equals the property.
	 */
	private static final String scene = "scenario";
	private static final String year = "year";
	private static final String period = "period";
	private static final String model = "model";
	private static final String cslScheme = "cslscheme"; // 合并方案
	private static final String entity = "entity";
	/**
	 * Page cache key, not a field key: it is used as the org key (p2) for several activity types
	 * in pageF7Map.
	 */
	private static final String focusNodeOrgId = "focusnodeid";

	/**
	 * Page cache key under which refreshPage stores the selected org as a serialized one-element
	 * list.
	 */
	private static final String selectorgs = "selectorgs";
	/**
	 * Prefix only; the cache key is this value followed by the global session id.
	 */
	public static final String KEY_TASKRECORD_ID = "bcm_usertasklist_taskrecordid";
	/**
	 * Written with the current time when the user task list is re-activated for the same model, so
	 * a field value changes even though the model does not.
	 */
	public final static String REFRESHTIME = "refreshtime";
	/**
	 * Variants 0, 1 and 2 differ only in the last field: entity, cslscheme, or neither.
	 */
	private static final List<String> pageF7_0 = Arrays.asList(model, scene, year, period, entity);

	private static final List<String> pageF7_1 = Arrays.asList(model, scene, year, period, cslScheme);

	private static final List<String> pageF7_2 = Arrays.asList(model, scene, year, period);

	/**
	 * For each activity type, p1 lists the fields refreshPage fills on an open page and p2 is the
	 * page cache key for the org, or null when none is stored; types absent here are not
	 * refreshed.
	 */
	public static final Map<TaskActivityTypeEnum, Pair<List<String>, String>> pageF7Map = new HashMap<TaskActivityTypeEnum, Pair<List<String>, String>>() {
		{
			put(TaskActivityTypeEnum.PeriodManage, Pair.onePair(pageF7_0, null));

			put(TaskActivityTypeEnum.YearCarry, Pair.onePair(pageF7_1, focusNodeOrgId));
			put(TaskActivityTypeEnum.ExchangeRate, Pair.onePair(pageF7_2, null));

			put(TaskActivityTypeEnum.Invest, Pair.onePair(Arrays.asList(model, cslScheme), focusNodeOrgId));
			put(TaskActivityTypeEnum.InvestRelation, Pair.onePair(pageF7_1, "parentOrg"));

			put(TaskActivityTypeEnum.Formula, Pair.onePair(pageF7_2, null));
			put(TaskActivityTypeEnum.Integration, Pair.onePair(pageF7_1, "cache_org_id"));

			put(TaskActivityTypeEnum.Report, Pair.onePair(pageF7_1, null));
			put(TaskActivityTypeEnum.Check, Pair.onePair(pageF7_1, null));
			put(TaskActivityTypeEnum.Adjust, Pair.onePair(pageF7_1, focusNodeOrgId));
			put(TaskActivityTypeEnum.Merge, Pair.onePair(pageF7_0, null));

			put(TaskActivityTypeEnum.InveReport, Pair.onePair(pageF7_1, "parentOrg"));
			put(TaskActivityTypeEnum.InvlimSheet, Pair.onePair(pageF7_1, focusNodeOrgId));

		}
	};

	/**
	 * Long.parseLong throws NumberFormatException if the context user id is not numeric.
	 */
	private static long getUserId() {
		return Long.parseLong(RequestContext.get().getUserId());
	}

	/**
	 * 点击执行，跳转的页面会回传一个jumpfrom
	 */
	public static String getJumpFromKey(String formId) {
		// Scoping by global session and target form keeps markers from different sessions or
		// target forms apart.
		return "jumpfrom_" + RequestContext.get().getGlobalSessionId() + "_" + formId;
	}

	/**
	 * The entry is removed only when it is non-empty, so each marker is consumed by the first read
	 * that finds it.
	 */
	public static String getJumpFrom(String formId) {
		String cacheKey = getJumpFromKey(formId);
		String cachedValue = AppCacheServiceHelper.getString(cacheKey);
		if (StringUtils.isNotEmpty(cachedValue)) {
			AppCacheServiceHelper.remove(cacheKey);
		}
		return cachedValue;
	}

	/**
	 * 打开菜单页面
	 */
	public static void openActMenuPage(IFormView formView, TaskTemplateActModel actModel,
			UserSelectModel userSelectModel, Consumer<IFormView> beforeOpen) {

		TaskActivityTypeEnum actType = actModel.getActType();
		// Long.valueOf throws NumberFormatException when the selected model is empty or not
		// numeric.
		Long modelId = Long.valueOf(userSelectModel.getModel());

		String menuPageId = "";
		IFormView mainPageView = formView.getMainView();

		// Without a main view the form's own page id is used.
		String mainPageId = null != mainPageView ? mainPageView.getPageId() : formView.getPageId();
		String menuFormId = actType.getMenuFormId();

		String appID = formView.getFormShowParameter().getAppId();
		// The app page id is the app id followed directly by the main page id, with no separator.
		String appPageId = appID + mainPageId;
		// With no main view this stays null and the method stops at the notice below.
		IFormView appPageView = null != mainPageView ? mainPageView.getView(appPageId) : null;
		if (null == appPageView) {
			formView.showTipNotification(ResManager.loadKDString("应用页面不存在。", "TaskOpenMenuHelper_1",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		int permResult = BcmBasePluginUtil.checkPermission(getUserId(),
				modelId, appID, "bcm_taskactperm", TaskActitvityPerm.PermItemMap.get(actType).p1);
		// A result of 0 blocks the activity unless the user holds root permission on the model.
		if (permResult == 0
				&& !MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelId))) {
			formView.showTipNotification(ResManager.loadKDString("无该活动权限。", "TaskOpenMenuHelper_2",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Page id: a matching app menu gives menu id plus main page id; otherwise the
		// type-specific id, or formId_mainPageId when that is empty.
		AppMenuInfo menu = getAppMenu(formView, menuFormId);
		if (null == menu) {
			menuPageId = getPageIdByActType(formView, actType, modelId);
			if (StringUtils.isEmpty(menuPageId)) {
				menuPageId = actType.getMenuFormId() + "_" + mainPageId;
			}
		} else {
			menuPageId = menu.getId() + mainPageId;
		}

		// Runs after the checks and before the selection is saved, so it is skipped whenever the
		// method returns early.
		if (null != beforeOpen) {
			beforeOpen.accept(formView);
		}

		TaskOperateHelper.saveUserSelect(userSelectModel);
		// Keyed by the target form id, so that page finds the marker through getJumpFrom with its
		// own form id; the entry is kept for 120 cache time units.
		AppCacheServiceHelper.put(getJumpFromKey(menuFormId), "bcm_usertasklist", 120);

		// An open page is reused: only its field values and locks are updated.
		if (null != mainPageView && null != mainPageView.getView(menuPageId)) {
			IFormView menuPageView = mainPageView.getView(menuPageId);
			menuPageView.activate();
			refreshPage(menuPageView, actType, userSelectModel);
			setParamlock(actModel.getParamlock(), null, menuPageView);
			formView.sendFormAction(menuPageView);
		} else {
			// 自定义参数
			Map<String, Object> customParams = getCustomParamsByActType(actType, userSelectModel);
			// On a new page the lock list travels as the f7_disable_list parameter instead of
			// disabling controls.
			setParamlock(actModel.getParamlock(), customParams, null);
			FormShowParameter formShowParameter = new FormShowParameter();
			if (null != menu && StringUtils.isNotEmpty(menu.getParams())) {
				// A menu type of "list" switches to a list parameter with the given billFormId;
				// every menu parameter is then copied over the custom parameters, replacing any
				// with the same key.
				Map<String, Object> menuParams = JSONArray.parseObject(menu.getParams(), Map.class);
				if ("list".equals(menuParams.get("type"))) {
					formShowParameter = new ListShowParameter();
					((ListShowParameter) formShowParameter).setBillFormId((String) menuParams.get("billFormId"));
				}

				for (Map.Entry<String, Object> e : menuParams.entrySet()) {
					customParams.put(e.getKey(), e.getValue());
				}
			}

			// The menu's own formId parameter, if present, wins over the activity's form id.
			if (customParams.get("formId") == null) {
				customParams.put("formId", menuFormId);
			}
			customParams.put("appid", appID);

			formShowParameter.setPageId(menuPageId);
			formShowParameter.setFormId(menuFormId);
			formShowParameter.setCustomParams(customParams);
			TaskCommonHelper.openTabPage(formView, formShowParameter, appPageView);
		}
	}

	public static void refreshPage(IFormView menuPageView, TaskActivityTypeEnum actType,
			UserSelectModel userSelectModel) {
		// Returns at once for types with no entry in pageF7Map.
		Pair<List<String>, String> dims = pageF7Map.get(actType);
		if (null == dims)
			return;

		// The org goes to the page cache only when the type names a cache key and an org is
		// selected.
		if (StringUtils.isNotEmpty(dims.p2) && StringUtils.isNotEmpty(userSelectModel.getOrg())) {
			menuPageView.getPageCache().put(dims.p2, userSelectModel.getOrg());

			List<String> selectnodes = new ArrayList<String>(1);
			selectnodes.add(userSelectModel.getOrg());
			menuPageView.getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
		}

		// Keys with no control on the page are skipped; of the six setValue calls, only the one
		// whose property equals dimKey writes anything.
		for (String dimKey : dims.p1) {

			if (null == menuPageView.getControl(dimKey))
				continue;

			setValue(menuPageView, dimKey, model, () -> userSelectModel.getModel());
			setValue(menuPageView, dimKey, scene, () -> userSelectModel.getScene());
			setValue(menuPageView, dimKey, year, () -> userSelectModel.getYear());
			setValue(menuPageView, dimKey, period, () -> userSelectModel.getPeriod());
			setValue(menuPageView, dimKey, entity, () -> userSelectModel.getOrg());
			setValue(menuPageView, dimKey, cslScheme, () -> userSelectModel.getCslScheme());
		}

	}

	private static void setValue(IFormView menuPageView, String dimKey, String prop, Supplier<String> supplier) {
		// An empty selection leaves the field unchanged; the value is parsed as a Long, so
		// non-numeric ids throw.
		if (Objects.equals(prop, dimKey) && StringUtils.isNotEmpty(supplier.get())) {
			menuPageView.getModel().setValue(dimKey, Long.valueOf(supplier.get()));
		}
	}

	/**
	 * 查询应用下的菜单
	 */
	public static AppMenuInfo getAppMenu(IFormView formView, String menuFormId) {
		String appID = formView.getFormShowParameter().getAppId();
		// Returns the first menu of the form's app whose form id matches, or null when none does.
		return AppMetadataCache.getAppMenusInfoByAppId(appID)
				.stream()
				.filter(e -> Objects.equals(menuFormId, e.getFormId()))
				.findFirst()
				.orElseGet(() -> null);
	}

	/**
	 * 打开页面
	 */
	public static void openAppMenu(IFormView formView, AppMenuInfo menu, Map<String, Object> customParams) {
		String appID = formView.getFormShowParameter().getAppId();
		// Parameter map passed to OpenPageUtils.openApp; the menu's params string is parsed as
		// JSON.
		Map<String, Object> map = new HashMap<>();
		map.put("view", formView);
		map.put("formnumber", menu.getFormId());
		map.put("parametertype", menu.getParamType());
		map.put("parameter", JSONArray.parseObject(menu.getParams()));
		map.put("menuname", menu.getName());
		map.put("openType", menu.getOpenType());
		map.put("permItem", menu.getPermission());

		// Custom parameters are added only when there is at least one.
		if (null != customParams && customParams.size() > 0) {
			map.put("customparameters", customParams);
		}
		OpenPageUtils.openApp(appID, menu.getId(), map, formView);
	}

	/**
	 * 查找活动菜单子页面ID
	 */
	public static String getPageIdByActType(IFormView formView, TaskActivityTypeEnum actType, Long modelId) {
		String pageId = "";
		// 查询主页面ID
		IFormView mainPageView = formView.getMainView();
		String mainPageId = null != mainPageView ? mainPageView.getPageId() : formView.getPageId();
		// Only InveReport has its own page id: the invest menu id plus main page id plus "_" and
		// the model id, e.g. model 5 gives "<menuId><mainPageId>_5"; other types, or a missing
		// invest menu, return "".
		switch (actType) {
		case InveReport: {
			AppMenuInfo investMenu = getAppMenu(formView, TaskActivityTypeEnum.Invest.getMenuFormId());
			if (null != investMenu) {
				String investPageId = investMenu.getId() + mainPageId;
				pageId = investPageId + "_" + modelId;
			}
			break;
		}
		default:
			break;
		}
		return pageId;
	}

	/**
	 * 根据活动类型获取自定义参数的特殊处理 Map<String, Object>
	 */
	public static Map<String, Object> getCustomParamsByActType(TaskActivityTypeEnum actType,
			UserSelectModel userSelectModel) {
		// The map is returned mutable, because openActMenuPage adds menu and form parameters to
		// it.
		Map<String, Object> customParams = new HashMap<>(4);

		switch (actType) {
		case InveReport: {
			customParams.put("KEY_MODEL_ID", userSelectModel.getModel());

			if (StringUtils.isNotEmpty(userSelectModel.getCslScheme())) {
				// The scheme id is stored as a Long, while the model id above stays a string.
				customParams.put("cslscheme", Long.valueOf(userSelectModel.getCslScheme()));
			}

			break;
		}
		case InvlimSheet: {
			if (StringUtils.isNotEmpty(userSelectModel.getOrg())) {
				customParams.put("selectedOrgid", userSelectModel.getOrg());
			}
			break;
		}
		default:
			break;
		}
		return customParams;
	}

	public static void setParamlock(String paramlock, Map<String, Object> customParams, IFormView menuPageView) {
		if (StringUtils.isEmpty(paramlock)) {
			return;
		}

		List<String> paramlockList = new ArrayList<>(5);
		// Empty pieces are dropped, so "model,,year" becomes [model, year].
		String[] paramlocks = paramlock.split(",");
		for (String e : paramlocks) {
			if (StringUtils.isEmpty(e))
				continue;

			paramlockList.add(e);
		}

		// The list is stored even when empty, but controls are disabled only when it has entries.
		if (null != customParams) {
			customParams.put("f7_disable_list", paramlockList);
		}
		if (null != menuPageView && CollectionUtils.isNotEmpty(paramlockList)) {
			menuPageView.setEnable(false, paramlockList.toArray(new String[0]));
		}
	}

	/**
	 * 打开用户任务管理
	 */
	public static void openUserTaskList(IFormView formView, Long modelId, Long taskRecordId) {
		AppMenuInfo menu = getAppMenu(formView, "bcm_usertasklist");
		if (null == menu) {
			formView.showTipNotification(
					ResManager.loadKDString("查询菜单信息失败", "BizAppHomePlugin_9", "bos-portal-plugin", new Object[0]));
			return;
		}

		// 查询主页面ID
		IFormView mainPageView = formView.getMainView();
		String mainPageId = null != mainPageView ? mainPageView.getPageId() : formView.getPageId();
		String menuPageId = menu.getId() + mainPageId;

		if (null != mainPageView && null != mainPageView.getView(menuPageId)) {
			IFormView menuPageView = mainPageView.getView(menuPageId);
			// Drops the model id passed when the page was first opened; the current one is applied
			// through the model field below.
			menuPageView.getFormShowParameter().getCustomParams().remove("KEY_MODEL_ID");

			menuPageView.activate();
			// 更新体系
			if (LongUtil.isvalidLong(modelId)) {
				// The task record id is cached before the model field is written.
				setAppCacheTaskRecordId(taskRecordId);
				DynamicObject modelDyn = (DynamicObject) menuPageView.getModel().getValue("model");

				// For the same model only REFRESHTIME changes; for a different model the model
				// field is set instead.
				if (null != modelDyn && Objects.equals(modelId, modelDyn.getPkValue())) {
					menuPageView.getModel().setValue(REFRESHTIME, System.currentTimeMillis());
				} else {
					menuPageView.getModel().setValue("model", modelId);
				}

			}

			formView.sendFormAction(menuPageView);
		} else {
			Map<String, Object> customParams = new HashMap<>(4);
			customParams.put("formId", "bcm_usertasklist");

			// Model id and task record id are passed only when modelId passes
			// LongUtil.isvalidLong.
			if (LongUtil.isvalidLong(modelId)) {
				customParams.put("KEY_MODEL_ID", modelId);
				setAppCacheTaskRecordId(taskRecordId);
			}

			openAppMenu(formView, menu, customParams);
		}
	}

	private static void setAppCacheTaskRecordId(Long taskRecordId) {
		// The entry lives for 60 cache time units under this session's key.
		AppCacheServiceHelper.put(
				KEY_TASKRECORD_ID + RequestContext.getOrCreate().getGlobalSessionId(), taskRecordId.toString(), 60);
	}

	public static String getAppCacheTaskRecordId() {
		// Reads and then removes the entry, so a second call in the same session no longer finds
		// the id.
		String sessionId = RequestContext.getOrCreate().getGlobalSessionId();
		String taskRecordId = AppCacheServiceHelper.getString(KEY_TASKRECORD_ID + sessionId);
		AppCacheServiceHelper.remove(KEY_TASKRECORD_ID + sessionId);
		return taskRecordId;
	}

}

/*
 * Resolves, stores and reads a user's personal environment, meaning the last model, scenario and
 * other selections kept per application type. getUserSelectAfterCreateNewData first takes a
 * selection from the guide page. If there is none, it loads the stored record, gathers the model
 * ids the user may use, and replaces a model outside that set with the first id in the set. With
 * no usable ids it returns null, and it also shows a tip unless the user is a manager. The save
 * methods skip a null or "0" model id and pass the rest to UserSelectServiceHelper. Smaller
 * helpers map dimension names to UI keys, read F7 field ids and cache the resolved model id per
 * page and thread.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;

public class UserSelectUtil {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserSelectUtil.class);

	/**
	 * Lowercase selection keys: getStandardDimKeys lowercases its input before looking it up, and
	 * getModelIdAfterCreateNewData compares its argument with scene.
	 */
	public static final String model = "model";
	public static final String year = "year";
	public static final String period = "period";
	public static final String scene = "scenario";
	public static final String entity = "entity";
	public static final String currency = "currency";
	public static final String version = "version";
	public static final String cslScheme = "cslscheme";

	/**
	 * Maps lowercase names to UI dimension keys, with version taking the VERSION enum number;
	 * model and cslscheme have no entry.
	 */
	private static final Map<String, String> DimNum2UIKeyMap = new HashMap<>();
	static {
		DimNum2UIKeyMap.put(year, PresetConstant.FY_DIM);
		DimNum2UIKeyMap.put(period, PresetConstant.PERIOD_DIM);
		DimNum2UIKeyMap.put(scene, PresetConstant.SCENE_DIM);
		DimNum2UIKeyMap.put(entity, PresetConstant.ENTITY_DIM);
		DimNum2UIKeyMap.put(currency, PresetConstant.CURRENCY_DIM);
		DimNum2UIKeyMap.put(version, DimTypesEnum.VERSION.getNumber());
	}

	/**
	 * 以入参为基础（比如year），获取到UI层对应的维度key（比如FiscalYear）
	 * 
	 * @param c
	 */
	public static final List<String> getStandardDimKeys(Collection<String> c) {
		List<String> keys = new ArrayList<>();
		// Each input yields exactly one output, so order and size are kept; a name with no
		// mapping, such as "model", adds null, and a null element throws when lowercased.
		c.forEach(e -> keys.add(DimNum2UIKeyMap.get(e.toLowerCase(Locale.ENGLISH))));
		return keys;
	}

	public static String getDimensionByKey(String key) {
		// For example, "entity" becomes "entity.dimension".
		return key + ".dimension";
	}

	public static String getF7SelectId(IFormView formView, String f7key) {
		String f7SelectId = null;
		try {
			// An error here, including a field value that is not a DynamicObject, is caught and
			// logged, and the method returns null.
			DynamicObject dynamicObject = ((DynamicObject) (formView.getModel().getValue(f7key)));
			if (dynamicObject == null) {
				return null;
			}
			f7SelectId = dynamicObject.getString("id");
		} catch (Exception e) {
			log.error("error", e);
		}

		// An id of "0" is treated as no selection, the same as null.
		return (f7SelectId == null || f7SelectId.equals("0")) ? null : f7SelectId;
	}

	/**
	 * 获取页面模型ID（分层看到的是scenario，列表只看到model）
	 */
	public static String getModelIdAfterCreateNewData(IFormView formView, String model , boolean byForm) {
		UserSelectModel userselect = getUserSelectAfterCreateNewData(formView,model, byForm);
		// A "scenario" argument returns the scene id; any other argument returns the model id.
		if (scene.equals(model) && userselect != null) {
			return userselect.getScene();
		} else if (userselect != null) {
			return userselect.getModel();
		}
		// Reached when resolution yields null, such as for a manager with no permitted models, so
		// the id comes from the F7 field named by the argument.
		return getF7SelectId(formView, model);
	}

	/**
	 * 获取页面模型ID（分层看到的是scenario，列表只看到model）
	 */
	public static String getModelIdAfterCreateNewData(IFormView formView, String model) {
		// The result is cached per page for the current thread under pageId + the model argument,
		// so calls with different arguments on the same page are cached separately.
		return ThreadCache.get(formView.getPageId() + model,
				() -> getModelIdAfterCreateNewData(formView,model,false));
	}

	/**
	 * 获取上一次查询环境，只有有权限的才会返回。（系统管理员例外，无权限也可以修改）
	 *  byForm : true 时按当前表单的 formId 查询个人环境
	 */
	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView,String model , boolean byForm) {
		// A selection from the guide page is returned as is, without any permission check.
		UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
		if (userSelect != null) {
			return userSelect;
		}
		String modelId = "";
		userSelect = new UserSelectModel();
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		//对于不同入口进入不同的formid选择不同的方法去查询用于视图
		String formsign = formView.getFormShowParameter().getFormId();
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			// byForm loads the record saved for this form id with the full field list; otherwise
			// the default fields for this form id are used.
			if(byForm){
				userSelect = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
						"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application, formsign);
			}else{
				userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUserId(),
						UserSelectServiceHelper.getDefaultFileds(formsign), application);
			}
			// A missing record or model becomes "0", which Long.valueOf below can still parse.
			if (userSelect == null || userSelect.getModel() == null || userSelect.getModel().equals("0")) {
				modelId = "0";
			} else {
				modelId = userSelect.getModel();
			}

		}

		// 如果没找到最新的，或者没权限，那么拿权限中的第一个
		Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);

		// On the dimension-manager page with isDimLmtAdmin set, only the member-permission ids are
		// used, without menu or role models.
		if(checkConfigParam(formView)){
			Map<ApplicationTypeEnum, Set<Long>> app2permids = BcmFunPermissionHelper.getEffectiveByPermModel(formView.getEntityId());
			//维度模型授权
			Set<Long> haspermids;
			//应用为DI时按CM的模型权限取
			if(ApplicationTypeEnum.DI == application){
				// DI uses the CM entry, and a missing application maps to an empty set so addAll
				// is safe.
				haspermids = app2permids.getOrDefault(ApplicationTypeEnum.CM, Collections.emptySet());
			}else {
				haspermids = app2permids.getOrDefault(application, Collections.emptySet());
			}
			//获取角色模型
			Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", application,formView.getEntityId(), "47150e89000000ac");
			// Both null guards are needed before the addAll calls below, which would otherwise
			// throw.
			if(permIdSet==null){
				permIdSet = Sets.newHashSet();
			}
			if(perRoleids==null){
				perRoleids = Collections.emptySet();
			}
			permIdSet.addAll(perRoleids);
			permIdSet.addAll(haspermids);
			// For RPT on a page in CM_VIEW_LIST, CM menu and role models are added. On other RPT
			// pages the set is rebuilt from menu-permission models plus role models whose
			// reporttype is "2", which drops the ids merged above.
			if(application == ApplicationTypeEnum.RPT){
				//是否是只能看CM的单体报表
				boolean userParm = ModelUtil.CM_VIEW_LIST.stream().anyMatch(x -> x.equals(formView.getEntityId()));
				if(userParm){
					//根据模型维度权限方案获取授权数据
					Set<Long> hascmpermModelids = BcmFunPermissionHelper.getEffectiveByPermModel(formView.getEntityId(),ApplicationTypeEnum.CM);
					//获取角色模型
					Set<Long> perRoleModelids = BcmFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model",ApplicationTypeEnum.CM, formView.getEntityId(), "47150e89000000ac");
					permIdSet.addAll(hascmpermModelids);
					permIdSet.addAll(perRoleModelids);
				}else {
					// 根据菜单权限分配所具有的模型的 id
					permIdSet = Sets.newHashSet(haspermids);
					//角色模型中报表类型为2的模型
					if(!perRoleids.isEmpty()){
						QFilter filter = new QFilter("id","in",perRoleids);
						filter.and(new QFilter("reporttype","=","2"));
						DynamicObjectCollection docs = QueryServiceHelper.query("bcm_model", "id", new QFilter[]{filter});
						if(docs.size()>0){
							// Adds only ids that the query confirms; an empty result leaves the
							// set unchanged.
							permIdSet.addAll(docs.stream().map(d->d.getLong("id")).collect(Collectors.toList()));
						}
					}
				}

			}
		}
		// If the stored model is not permitted, for example when it is "0" and the set holds
		// {1001}, then 1001 replaces it. The id comes from the set's iteration order.
		if (permIdSet != null && permIdSet.size() > 0) {
			// 如果没权限，那么拿权限中的第一个
			if (!permIdSet.contains(Long.valueOf(modelId))) {
				modelId = String.valueOf(permIdSet.iterator().next()); // 获取权限的第一个
				// userSelect is null here only when the service returned no record.
				if (userSelect == null) {
					userSelect = new UserSelectModel();
				}
				userSelect.setModel(modelId);
			}
		} else {

			// With no permitted model, a manager gets null silently; other users see a tip, worded
			// for report systems under RPT.
			if (MemberPermHelper.isManager(application)) { // 管理员
				return null;
			} else {
				switch (application) {
				case RPT:
					formView.showTipNotification(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。", "UserSelectUtil_0", "fi-bcm-formplugin", new Object[0]));	
					return null;
				default:
					formView.showTipNotification(ResManager.loadKDString("无任何体系权限，请先创建体系。", "UserSelectUtil_1", "fi-bcm-formplugin", new Object[0]));
					return null;
				}
			}
		}
		return userSelect;
	}

	/**
	 * 维度管理页面且开启了 isDimLmtAdmin 时返回 false
	 * @param formView
	 */
	private static boolean checkConfigParam(IFormView formView) {
		String entityId = formView.getEntityId();
		//设置了维度管理员
		if("bcm_dimensionmanager".equals(entityId) && ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin")){
			// Any other page, or this page with the flag off, returns true.
			return false;
		}
		return true;
	}

	public static UserSelectModel getDmUserSelectAfterCreateNewData(IFormView formView) {
		// Matches the guide-page shortcut in getUserSelectAfterCreateNewData, but the data-model
		// lookup below has no permission filtering.
		UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
		if (userSelect != null) {
			return userSelect;
		}
		//获取数据模型
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		return UserSelectServiceHelper.getDmUserSelectByForm(RequestContext.get().getUserId(),
					"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);

	}

	// ========================= 报表个人环境相关 =============================
	public static void saveUserSelectWhenModelChange(IFormView formView, String modelId) {
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		// Without a scenario, the record is saved as model-only.
		UserSelectUtil.savetUserSelectOnlyModel(modelId, application);
	}
	public static void saveUserSelectWhenModelChange(IFormView formView, String modelId,String scenarioId) {
		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		UserSelectUtil.savetUserSelectOnlyModel(modelId,scenarioId, application);
	}

	/**
	 * 获取当前登录人、应用类型下上次操作的情况
	 * @param selectFileds
	 */
	public static DynamicObject getUserSelectDynamicObject(String selectFileds, ApplicationTypeEnum application) {
		return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds,
				application);
	}

	/**
	 * 提取特定需求字段，与统一默认字段拼接在一起返回字段集合
	 * @param fileds
	 */
	public static String buildOtherSelectFileds(List<String> fileds) {
		List<String> selectFileds = new ArrayList<String>();
		// The base field list is one comma-joined entry, so for ["a","b"] the result is the base
		// list followed by ",a,b"; an empty list returns the base list alone.
		selectFileds.add("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel");
		selectFileds.addAll(fileds);
		return String.join(",", selectFileds);

	}

	/**
	 * 只根据模型保存个人环境
	 * @param modelId
	 * @param application
	 */
	public static void savetUserSelectOnlyModel(String modelId, ApplicationTypeEnum application) {
		// A null or "0" id means nothing is selected, so nothing is saved.
		if (modelId == null || modelId.equals("0")) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		userSelectModel.setModel(modelId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		userSelectModel.setOnlyModel(true);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	/**
	 * 保存数据模型的个人环境
	 * @param dmmodelId
	 * @param application
	 */
	public static void savetDmUserSelectModel(String dmmodelId, ApplicationTypeEnum application) {
		if (dmmodelId == null || dmmodelId.equals("0")) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		// The data-model id is stored both as model and as dmmodel, so the record carries a model
		// id like other selections.
		userSelectModel.setModel(dmmodelId);
		userSelectModel.setDmmodel(dmmodelId);
		userSelectModel.setModel(dmmodelId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		userSelectModel.setOnlyModel(true);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
	/**
	 * 根据模型和情景保存个人环境
	 * @param modelId
	 * @param scenarioId
	 * @param application
	 */
	public static void savetUserSelectOnlyModel(String modelId,String scenarioId, ApplicationTypeEnum application) {
		if (modelId == null || modelId.equals("0")) {
			return;
		}
		UserSelectModel userSelectModel = new UserSelectModel();
		userSelectModel.setModel(modelId);
		userSelectModel.setScene(scenarioId);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		userSelectModel.setApplication(application);
		// onlyModel is false because this record also carries a scenario.
		userSelectModel.setOnlyModel(false);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	/**
	 * 保存个人环境
	 */
	@SDKMark
	public static void savetUserSelect(UserSelectModel userSelectModel) {
		// Only the model id is checked; other fields are saved exactly as the caller set them.
		if (userSelectModel == null) {
			return;
		}
		String modelId = userSelectModel.getModel();
		if (modelId == null || modelId.equals("0")) {
			return;
		}

		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	/**
	 * @param modelid
	 * @param selectFileds
	 * @param application
	 */
	public static DynamicObject getUserSelectById(String modelid, String selectFileds,
			ApplicationTypeEnum application) {
		// The model id is passed ahead of the user id, which selects the helper's model-specific
		// lookup.
		return UserSelectServiceHelper.getUserSelectDynamicObject(modelid, RequestContext.get().getUserId(),
				selectFileds, application);
	}

	/**
	 * 获取上一次查询环境
	 */
	public static DynamicObject getUserSelectModel(String selectFileds, ApplicationTypeEnum application) {
		return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds,
				application);
	}

	public static Map<String, String> getUserSelectMapById(String modelid, String selectFileds,
			ApplicationTypeEnum application, List<String> dimKeys) {
		// The map holds only the requested keys, with values read through getString; it stays
		// empty when the user has no record for this model.
		Map<String, String> map = new HashMap<>(8);
		DynamicObject userselect = UserSelectUtil.getUserSelectById(modelid, selectFileds, application);

		if (userselect != null) {
			for (String key : dimKeys)
				map.put(key, userselect.getString(key));
		}

		return map;
	}

}

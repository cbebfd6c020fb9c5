/*
 * Drives the combined permission report's filter panel. It limits the model F7 to models allowed
 * for the current app and user, and once a model is chosen it narrows the user, user-group and
 * permission-item F7s to what is assigned under that model. Changing the model clears every
 * dependent filter and the cached entity selection. The entity field is filled through a modal
 * member picker whose result is cached as JSON in the page cache, and beforeQuery forwards that
 * JSON with the app number and query mode to the report query. verifyQuery caches the model id
 * that the export log later reads.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 综合权限报表
 * 
 */
public class BcmUnionPermRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final String PERMITEMSEL = "permitemsel";
	private static final String USERS = "users";
	private static final String ID = "id";
	private static final String USERGROUPS = "usergroups";
	private static final String MODEL = "model";
	private static final String ENTITYS = "entitys";
	private static final String QUERYSELECT = "queryselect";
	private static final String BYUSER = "byuser";
	private static final String BYGROUP = "bygroup";
	private static final String BCM_MODEL = "bcm_model";
	private static final String ENTITYSINFO = "entitysinfo";
	private static final String APPNUMBER = "appnumber";
	private static final String ISBYUSER = "isbyuser";
	private static final String CSLSCHEMEENABLE = "cslschemeEnable";
	private static final String ISFILTERRATESCHEME = "isFilterRateScheme";
	private static final String DIMENSION = "dimension";
	private static final String DSEQ = "dseq";
	private static final String SIGN = "sign";
	private static final String SHOWSCOPES = "showScopes";
	private static final String NAME = "name";
	private static final String SCOPE = "scope";
	private static final String BCM_AUTH_INFO = "bcm_auth_info";
	private static final String USERTYPE = "usertype";
	private static final String BOS_USERGROUP = "bos_usergroup";
	private static final String MODEL_ID = "model.id";
	private static final String ISINCLUDEALLSUB = "isIncludeAllSub";
	private static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
	private static final String BCM_UNIONPERMTREE = "bcm_unionpermtree";
	private static final String USERGROUP_ID = "usergroup.id";
	private static final String RPT = "rpt";

	private static final String REPORTTYPE = "ReportType";
	private static final String PID = "pid";
	private static final String BOS_USER = "bos_user";
	private static final String NUMBER = "number";
	private static final String EXPORTEXCEL = "exportexcel";

	private static final String DEFAULT_APP_ID = "cm";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit permitemsel = getControl(PERMITEMSEL);
        permitemsel.addBeforeF7SelectListener(this);

        BasedataEdit users = getControl(USERS);
        users.addBeforeF7SelectListener(this);

        BasedataEdit usergroups = getControl(USERGROUPS);
        usergroups.addBeforeF7SelectListener(this);

        BasedataEdit model = getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        addClickListeners(ENTITYS);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(true, USERS);
		getView().setVisible(false, USERGROUPS);
		// Starts in by-user mode, matching the user/group visibility set just above.
		getModel().setValue(QUERYSELECT, BYUSER);
		// The model id passed by the opener wins; an empty or "0" value falls back to the id
		// remembered by UserSelectUtil, and if that is empty or "0" too the model stays unset.
		String modelId = (String) getView().getFormShowParameter().getCustomParam(MODEL);
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
			if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
				return;
			}
		}
		// The preset model is applied only when it is among the models the model F7 would offer,
		// so an id outside that query is ignored; e.g. a passed id 123 not returned by the query
		// leaves the field empty.
		List<QFilter> modelFilter = getModelFilters();
		DynamicObjectCollection modelCollection = QueryServiceHelper.query(BCM_MODEL, ID,
				modelFilter.toArray(new QFilter[modelFilter.size()]));
		if (getIdList(modelCollection).contains(Long.parseLong(modelId))) {
			getModel().setValue(MODEL, Long.valueOf(modelId));
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();

		// A new model invalidates the chosen users, groups, entities and permission items, so they
		// are cleared, the new choice is remembered, and the cached entity JSON and picker model
		// id are dropped so beforeQuery cannot send members of the old model.
		if (StringUtils.equals(MODEL, key)) {
			getModel().setValue(USERS, null);
			getModel().setValue(USERGROUPS, null);
			getModel().setValue(ENTITYS, null);
			getModel().setValue(PERMITEMSEL, null);

			if (getModel().getValue(MODEL) != null) {
				String modelId = ((DynamicObject) getModel().getValue(MODEL)).getString(ID);
				if (StringUtils.isNotEmpty(modelId)) {
					UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
				}
			}
			getPageCache().remove(ENTITYS);
			getPageCache().remove("KEY_MODEL_ID");
		} else if (StringUtils.equals(QUERYSELECT, key)) {
			String queryselect = (String) getModel().getValue(QUERYSELECT);
			if (StringUtils.equals(BYUSER, queryselect)) {
				getView().setVisible(true, USERS);
				getView().setVisible(false, USERGROUPS);
			} else if (StringUtils.equals(BYGROUP, queryselect)) {
				getView().setVisible(false, USERS);
				getView().setVisible(true, USERGROUPS);
			}
		} else if (StringUtils.equals(ENTITYS, key)) {
			// 当清除维度时
			ChangeData[] changeSet = e.getChangeSet();
			// Clearing the text field sends an empty, non-null value; the cached selection must
			// then go too, otherwise beforeQuery would still pass the old members.
			if (changeSet != null && changeSet.length > 0 && changeSet[0].getNewValue() != null
					&& StringUtils.isEmpty(changeSet[0].getNewValue().toString())) {
				getPageCache().remove(ENTITYS);
				getPageCache().remove("KEY_MODEL_ID");
			}
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Everything the report query needs beyond the filter fields goes through custom params:
		// the cached entity JSON only when a selection exists, the app number, and under isbyuser
		// the raw query mode value ("byuser" or "bygroup"), not a boolean.
		Map<String, Object> customParam = new HashMap<>(10);

		String entitys = getPageCache().get(ENTITYS);
		if (StringUtils.isNotEmpty(entitys))
			customParam.put(ENTITYSINFO, entitys);

		String appNumber = getView().getFormShowParameter().getAppId();
		if (StringUtils.isNotEmpty(appNumber))
			customParam.put(APPNUMBER, appNumber);

		customParam.put(ISBYUSER, getModel().getValue(QUERYSELECT));

		queryParam.setCustomParam(customParam);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Logs a successful query against the chosen model; with no model nothing is logged.
		if (getModel().getValue(MODEL) != null)
			OperationLogUtil.writeOperationLog(getView(), OpItemEnum.QUERY.getName(),
					OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(),
					((DynamicObject) getModel().getValue(MODEL)).getLong(ID));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		// The model id comes from the page cache, which verifyQuery fills before a query, so an
		// export is expected to follow at least one verified query.
		if (StringUtils.equals(EXPORTEXCEL, key)) {
			OperationLogUtil.writeOperationLog(getView(), OpItemEnum.EXPORTEXCEL.getName(),
					OpItemEnum.EXPORTEXCEL.getName() + ResultStatusEnum.SUCCESS.getName(),
					Long.valueOf(getPageCache().get(MODEL)));
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// Blocks the query with a tip when no model is chosen, or when the app id is missing or
		// unknown to the app metadata cache.
		if (StringUtils.isEmpty(filterInfo.getString(MODEL))) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin"));
			return false;
		}
		if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())
				|| StringUtils.isEmpty(AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId())) {
			getView().showTipNotification(ResManager.loadKDString("appid为空，请刷新界面重试。", "BcmUnionPermRptPlugin_3",
					"fi-bcm-formplugin"));
			return false;
		}

		// Caches the model id for the export log in afterDoOperation; this runs only after both
		// checks pass.
		getPageCache().put(MODEL, ((DynamicObject) filterInfo.getValue(MODEL)).getString(ID));
		return super.verifyQuery(queryParam);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// The entity field opens the custom picker, which needs a model to look up the Entity
		// dimension.
		if (ENTITYS.equals(key)) {
			if (Objects.isNull(getModel().getValue(MODEL))) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin"));
				return;
			}

			showMulTiF7(ENTITYS, "Entity");

		}
	}

	/**
	 * Opens the multi-member picker for the dimension with the given number in the chosen model;
	 * if the model has no such dimension nothing opens. The key goes both into the sign param and
	 * the close callback's action id, so closedCallBack knows which field to fill.
	 */
	private void showMulTiF7(String key, String number) {
		Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong(ID);
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId, number);
		if (dim == null) {
			return;
		}
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		para.getOpenStyle().setShowType(ShowType.Modal);
		// Caching the picker model id here is paired with its removal when the model or entity
		// selection is cleared.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

		Map<String, Object> params = new HashMap<>(16);
		params.put(CSLSCHEMEENABLE, false);
		params.put(ISFILTERRATESCHEME, true);
		// The picker identifies the dimension by its sequence number, passed as a string.
		params.put(DIMENSION, dim.getInt(DSEQ) + "");
		params.put(SIGN, key);
		// For entities, the allowed member scopes are sent as a byte-serialized int array.
		if (ENTITYS.equals(key)) {
			// 用于控制可选维度成员的范围
			params.put(SHOWSCOPES, ObjectSerialUtil
					.toByteSerialized(new int[] { 10, 90, 110 }));
		}

		para.setCustomParams(params);

		para.setCaption(
				String.format(ResManager.loadKDString("%s成员选择", "BcmUnionPermRptPlugin_2", "fi-bcm-formplugin", new Object[0]),
						dim.getString(NAME) + " - "));
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Each branch shapes the F7 list of one filter field; a field whose control is absent gets
		// no extra filter.
		String key = ((BasedataEdit) event.getSource()).getKey();
		if (PERMITEMSEL.equals(key)) {
			String appId = getView().getFormShowParameter().getAppId();
			// Permission items are limited to the ids listed in the union permission tree for the
			// current app, passed as strings.
			DynamicObjectCollection permIds = QueryServiceHelper.query(BCM_UNIONPERMTREE, "permitemid as id",
					new QFilter[] { new QFilter(APPNUMBER, QCP.equals, appId) });
			QFilter qFilter = new QFilter(ID, QCP.in, getIdStirngList(permIds));
			event.addCustomQFilter(qFilter);
		} else if (MODEL.equals(key) && getControl(MODEL) != null) {
			// The model F7 gets the same filters used to validate the preset model in
			// afterCreateNewData, keeping both lists consistent.
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			List<QFilter> qFilterList = getModelFilters();

			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		} else if (USERS.equals(key) && getControl(USERS) != null) {
			// Users only make sense within a model, so the F7 is cancelled with a tip until one is
			// chosen.
			if (Objects.isNull(getModel().getValue(MODEL))) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin"));
				event.setCancel(true);
				return;
			}
			// The P006 global parameter is forwarded to the user list as isOrgBaseAdmin.
			event.getFormShowParameter().setCustomParam("isOrgBaseAdmin",
					ConfigServiceHelper.getGlobalBoolParam("P006"));

			// 获取体系下 分配过的用户/用户组，用于 用户 的查询f7过滤条件
			Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong(ID);
			DynamicObjectCollection userOrGroupColllection = QueryServiceHelper.query(BCM_AUTH_INFO,
					"users.id as id,usertype", new QFilter[] { new QFilter(MODEL_ID, QCP.equals, modelId) });
			// Auth rows hold either a user or a group id in users.id, told apart by usertype; rows
			// of any other user type are ignored.
			Set<Long> userIds = new HashSet<>(userOrGroupColllection.size());
			Set<Long> groupIds = new HashSet<>(userOrGroupColllection.size());
			for (DynamicObject userOrGroup : userOrGroupColllection) {
				String usertype = userOrGroup.getString(USERTYPE);
				if (StringUtils.equals(usertype, BOS_USER)) {
					userIds.add(userOrGroup.getLong(ID));
				} else if (StringUtils.equals(usertype, BOS_USERGROUP)) {
					groupIds.add(userOrGroup.getLong(ID));
				}
			}
			// Group assignments are expanded into their member users, so a user granted only
			// through a group still appears; e.g. a direct grant to user 1 and a grant to a group
			// holding users 2 and 3 gives the filter id in {1, 2, 3}, with duplicates collapsing
			// in the set.
			DynamicObjectCollection usersFromGroup = QueryServiceHelper.query(BOS_USERGROUPSTAFF, "user.id as id",
					new QFilter[] { new QFilter(USERGROUP_ID, QCP.in, groupIds) });
			userIds.addAll(getIdList(usersFromGroup));
			QFilter qFilter = new QFilter(ID, QCP.in, userIds);
			List<QFilter> qfList = new ArrayList<>(1);
			qfList.add(qFilter);
			event.setCustomQFilters(qfList);
			event.getFormShowParameter().setCustomParam(ISINCLUDEALLSUB, true);

		} else if (USERGROUPS.equals(key) && getControl(USERGROUPS) != null) {
			if (Objects.isNull(getModel().getValue(MODEL))) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin"));
				event.setCancel(true);
				return;
			}
			// 获取分配了该体系下角色的用户组，用于 用户组 的查询f7过滤条件
			Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong(ID);
			// Only groups that have a group-type auth row in this model are offered.
			QFilter authDataFilter = new QFilter(MODEL_ID, QCP.equals, modelId);
			authDataFilter.and(USERTYPE, QCP.equals, "bos_usergroup");
			DynamicObjectCollection authInfo = QueryServiceHelper.query(BCM_AUTH_INFO, "users.id as id",
					new QFilter[] { authDataFilter });
			// 获取满足角色的用户组id
			List<QFilter> qfList2 = new ArrayList<>(1);
			qfList2.add(new QFilter(ID, QCP.in, getIdList(authInfo)));
			event.setCustomQFilters(qfList2);
		}
	}

	/**
	 * Reads the id column of each row as a long, keeping order and duplicates.
	 */
	private List<Long> getIdList(DynamicObjectCollection objList) {
		List<Long> idList = new ArrayList<>(objList.size());
		for (DynamicObject object : objList) {
			idList.add(object.getLong("id"));
		}
		return idList;
	}

	/**
	 * Same as getIdList but as strings, for the permission item filter.
	 */
	private List<String> getIdStirngList(DynamicObjectCollection objList) {
		List<String> idList = new ArrayList<>(objList.size());
		for (DynamicObject object : objList) {
			idList.add(object.getString("id"));
		}
		return idList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		// Only picker returns carrying data are handled; a return without data leaves the entity
		// field and cache unchanged.
		if (cb.getReturnData() != null) {
			DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
			if (ENTITYS.equals(key)) {
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				Object[] ids = new Object[doc.size()];
				StringBuilder idSb = new StringBuilder();
				// Reads picker rows by column position: 2 number, 3 name, 4 id, 5 scope, 6 parent
				// id; the picker's column order must stay in step with these indexes.
				for (int i = 0; i < doc.size(); i++) {
					ids[i] = doc.get(i).get(4);
					Map<String, String> map = new HashMap<>(16);
					map.put(ID, doc.get(i).get(4).toString()); // id
					map.put(SCOPE, doc.get(i).get(5).toString()); // 范围
					map.put(NUMBER, doc.get(i).get(2).toString());
					map.put(NAME, doc.get(i).get(3).toString());
					map.put(PID, doc.get(i).get(6).toString());

					// Members at range VALUE_10 show just their name; any other range appends "的"
					// and the range's name, e.g. rows A (VALUE_10) and B (a range named R) build
					// "A,B的R,".
					if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
						sb.append(doc.get(i).get(3).toString()).append(',');
					} else {
						sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的", "BcmUnionPermRptPlugin_4",
								"fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName())
								.append(',');
					}
					list.add(map);
					idSb.append(doc.get(i).get(4).toString()).append(';').append(doc.get(i).getInt(5)).append(',');
				}

				// The JSON list, not the display text, is what beforeQuery sends; the display text
				// drops its trailing comma, so the example above shows "A,B的R", and an empty
				// selection yields an empty string.
				getPageCache().put(ENTITYS, SerializationUtils.toJsonString(list));
				getModel().setValue(ENTITYS,
						sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<QFilter> getModelFilters() {
		List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
		/**
		 * 业务系统初始化代码和模型数据 假如有问题，界面就无法正常初始化 这里增加了容错处理
		 */
		if (qFilterList == null) {
			qFilterList = new ArrayList<>();
		}

		QFilter qf = ModelUtil.getModelQfilterByApp(getView());
		// In the rpt app, models with ReportType "1" are also accepted through an OR on the app
		// filter.
		if (StringUtils.equals(RPT, getView().getFormShowParameter().getAppId())) {
			qf = qf.or(REPORTTYPE, QCP.equals, "1");
		}

		List<QFilter> modelQFilters = new ArrayList<>();
		modelQFilters.add(qf);

		// 将升级的体系加入权限范围内
		QFilter upgradedid = new QFilter(ID, QCP.in, UpgradeStatusUtil.getUpgradesModelIds());
		modelQFilters.add(upgradedid);

		// 把当前用户有权限的体系加入到过滤器中
		QFilter superid = new QFilter(ID, QCP.in, MemberPermHelper.getLimitedModelListByUser());
		modelQFilters.add(superid);

		// The three filters are appended to the control's own list and that same list is returned.
		qFilterList.addAll(modelQFilters);
		return qFilterList;
	}

}

/*
 * Base form plugin for assigning roles to a user that records each role granted or withdrawn per
 * model in the function-permission log. On data binding, and again whenever the user field
 * changes, it snapshots the org_list rows into two page-cache entries: model id to role ids, and
 * role id to role number and name. writePermLogs later compares the live rows with that snapshot,
 * builds one log object per added or removed role, inserts them in one batch and then retakes the
 * snapshot. Subclasses name the entity that is queried at creation to collect ids belonging to the
 * current application's business domain.
 */
package kd.fi.bcm.formplugin.perm;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.UserAssignRolePlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

/**
 * 用户分配角色
 */
public abstract  class CommonUserAssignRolePlugin extends UserAssignRolePlugin {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BcmUserAssignRolePlugin.class);
	private static final String OldOrgMapCache = "oldOrgMapCache";
	private static final String OldRoleMapCache = "oldRoleMapCache";
	private static final String MODEL_ID = "dim_identity";
	private static final String ROLE_ID = "role_identity";
	private static final String ROLE_LIST = "list_role";
	private static final String ORG_LIST = "list_org";
	protected static final String SAVE = "baritem_save";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	/**
	 * Page-cache key. While any value is stored under it, writePermLogs builds logs but inserts
	 * none. The key is removed at the end of every writePermLogs call.
	 */
	private static final String isHavNotTrue = "isHavNotTrue";


	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(new String[]{"toolbarap"});
		addClickListeners(new String[]{SAVE});
	}

	/**
	 * Entity queried in afterCreateNewData. Its rows must carry an id and a bizdomain field.
	 */
	protected abstract String getEntityName();

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The app id from the show parameter is resolved to the application's metadata id, which
		// is then matched against bizdomain.
		String appId = this.getView().getFormShowParameter().getAppId();
		String id = AppMetadataCache.getAppInfo(appId).getId();
		QFilter qf=new QFilter("bizdomain","=",id);
		DynamicObjectCollection dys=  QueryServiceHelper.query(getEntityName(), "id", new QFilter[]{qf});
		if (CollectionUtils.isEmpty(dys)) {
			return;
		}
		List<String> ids = dys.stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
		if (!ids.isEmpty()) {
			// The ids are stored as a JSON array under CustomFilter_RoleIds. Nothing is stored
			// when the query returns no rows.
			this.getPageCache().put("CustomFilter_RoleIds", JSON.toJSONString(ids));
		}
	}


	/**
	 * 视图加载完成后, 查询授权信息
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setPermCache();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("user".equals(e.getProperty().getName())){
			// The snapshot belongs to the previous user, so it is dropped first. Otherwise
			// setPermCache would find the existing key and keep the stale data.
			clearPermCache();
			setPermCache();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}


	private void clearPermCache(){
		this.getPageCache().remove(OldOrgMapCache);
		this.getPageCache().remove(OldRoleMapCache);

	}


	/**
	 * Takes the snapshot only when none exists, so repeated bind events keep the first state. Each
	 * role id is also mapped to its number and name, so a removed role can still be named after it
	 * leaves the model. A role listed under several models keeps the last row's name data.
	 */
	private void setPermCache() {
		if (getPageCache().get(OldOrgMapCache) == null) {
			HashMap<String, Map<String,String>> initRolesMapCache = new HashMap<>();
			HashMap<String, List<String>> initModelAndRoleMapCache = new HashMap<>();
			this.getModel().getEntryEntity(ORG_LIST).forEach(v -> {
				String modelId = v.getString(MODEL_ID);
				DynamicObjectCollection dt = (DynamicObjectCollection) v.get(ROLE_LIST);
				ArrayList<String> roleIds = new ArrayList<>(dt.size());
				for (DynamicObject d : dt) {
					roleIds.add( d.getString(ROLE_ID));
					HashMap<String, String> role = new HashMap<>(2);
					role.put("number",d.getString("role_number.number"));
					role.put("name",d.getString("role_number.name"));
					initRolesMapCache.put(d.getString(ROLE_ID),role);
				}
				initModelAndRoleMapCache.put(modelId, roleIds);
			});
			this.getPageCache().put(OldOrgMapCache, SerializationUtils.toJsonString(initModelAndRoleMapCache));
			this.getPageCache().put(OldRoleMapCache, SerializationUtils.toJsonString(initRolesMapCache));
		}
	}

	/**
	 * Builds a fresh map of model id to role ids from the entries. writePermLogs needs it because
	 * its own lists are pruned by removeAll while diffing.
	 */
	private Map<String, List<String>> getCurrentMap() {

		HashMap<String, List<String>> map = new HashMap<>();
		this.getModel().getEntryEntity(ORG_LIST).forEach(v -> {
			String modelId = v.getString(MODEL_ID);
			DynamicObjectCollection dt = (DynamicObjectCollection) v.get(ROLE_LIST);
			ArrayList<String> roleIds = new ArrayList<>(dt.size());
			for (DynamicObject d : dt) {
				roleIds.add(d.getString(ROLE_ID));
			}
			map.put(modelId, roleIds);

		});
		return map;

	}

	/**
	 * Example: snapshot {m1:[r1,r2]} and current {m1:[r2,r3], m2:[]} give a grant log for r3 and a
	 * withdrawal log for r1 under m1, while m2 is skipped. If the snapshot also held m3 and m3 has
	 * no row now, every m3 role is logged as withdrawn.
	 */
	protected void writePermLogs() {
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		String usernumber = user.getString(NUMBER);
		String username = user.getString(NAME);
		HashMap<String, DynamicObject> newUsersMap = new HashMap<>();
		HashMap<String, List<String>> mapNew = new HashMap<>();
		this.getModel().getEntryEntity(ORG_LIST).forEach(v -> {
			String modelId1 = v.getString(MODEL_ID);
			DynamicObjectCollection roleDC = (DynamicObjectCollection) v.get(ROLE_LIST);
			ArrayList<String> userIds = new ArrayList<>(roleDC.size());
			for (DynamicObject role : roleDC) {
				userIds.add(role.getString(ROLE_ID));
				newUsersMap.put(role.getString(ROLE_ID), (DynamicObject) role.get("role_number"));
			}
			mapNew.put(modelId1, userIds);

		});
		String oldOrgMapCache = this.getPageCache().get(OldOrgMapCache);
		// setPermCache must have run beforehand so that both snapshot keys are present in the page
		// cache.
		HashMap<String, List<String>> mapOld = (HashMap<String, List<String>>) SerializationUtils.fromJsonString(oldOrgMapCache, Map.class);
		String oldRoleMapCache = this.getPageCache().get(OldRoleMapCache);
		HashMap<String, Map<String,String>> mapOldRole = (HashMap<String, Map<String, String>>) SerializationUtils.fromJsonString(oldRoleMapCache, Map.class);
		Set<String> oldModelIds = mapOld.keySet();
		Set<String> currentModelIds = mapNew.keySet();
		Set<Map.Entry<String, List<String>>> currentModleEntries = mapNew.entrySet();
		ArrayList<DynamicObject> logs = new ArrayList<>();
		if (mapNew.size()>0) {
			for (Map.Entry<String, List<String>> entry : currentModleEntries) {

				String modelId = entry.getKey();
				// Model ids are kept as strings in the maps and must parse as longs for the log
				// record.
				Long modelID = Long.parseLong(modelId);
				List<String> currentRoleIds = entry.getValue();
				// A model row with no roles and no snapshot entry has nothing to log, so it is
				// skipped. A row that had roles before falls through and logs them as removed.
				if (currentRoleIds.size()==0 && !oldModelIds.contains(modelId)){
					continue;

				}
				if (oldModelIds.contains(modelId)) {
					List<String> oldRoleIds = mapOld.get(modelId);
					// Leaves only the roles absent from the snapshot, which are the new grants.
					// This also changes the list held in mapNew.
					currentRoleIds.removeAll(oldRoleIds);
					if (currentRoleIds.size() > 0) {
						this.setNewAddLogs(logs, modelID, currentRoleIds, newUsersMap, usernumber, username);
					}
					// The entries are re-read because currentRoleIds was pruned above. oldRoleIds
					// minus the full current list gives the withdrawn roles.
					Map<String, List<String>> currentMap = this.getCurrentMap();
					List<String> userIdsNewTemp = currentMap.get(modelId);
					oldRoleIds.removeAll(userIdsNewTemp);
					if (oldRoleIds.size() > 0) {
						this.setDelLogs(logs, modelID, oldRoleIds, mapOldRole, usernumber, username);

					}
				} else {
					// The model is not in the snapshot, so every current role counts as a new
					// grant.
					this.setNewAddLogs(logs, modelID, currentRoleIds, newUsersMap, usernumber, username);
				}


			}
		}
		// keySet is a view of mapOld, so this drops the current models from mapOld. Only models
		// whose rows disappeared remain, and all their snapshot roles are logged as withdrawn.
		oldModelIds.removeAll(currentModelIds);
		if (oldModelIds.size()>0){
			for (String oldModel : oldModelIds) {
				List<String> roleIds = mapOld.get(oldModel);
				this.setDelLogs( logs,  Long.parseLong(oldModel),roleIds, mapOldRole,  usernumber,  username);
			}
		}
		// Nothing is inserted when there is nothing to log or the isHavNotTrue flag is set. After
		// a successful insert the snapshot is retaken, so the next save diffs against what was
		// just logged. On KDException the error is only logged and the old snapshot stays.
		if (!logs.isEmpty() && this.getPageCache().get(isHavNotTrue)==null){
			try {
				FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
				this.clearPermCache();
				this.setPermCache();
			} catch (KDException e) {
				log.error(e);
			}
		}
		this.getPageCache().remove(isHavNotTrue);
	}
	/**
	 * Role number and name come from the live role_number object stored per role id in
	 * newUsersMap. Each log text is the distribute operation name followed by the role suffix.
	 */
	private void setNewAddLogs(ArrayList<DynamicObject> logs, Long modelId, List<String> currentRoleIds, HashMap<String, DynamicObject> newUsersMap, String usernumber, String username) {
		String appId = this.getView().getFormShowParameter().getAppId();
		for (String  roleId : currentRoleIds) {
			DynamicObject role = newUsersMap.get(roleId);
			String role_number = role.getString(NUMBER);
			String role_name = role.getString(NAME);
			String memgerInfo = this.memgerRoleInfo(role_number, role_name);
			DynamicObject log1 = FunctionPermLogHelper.newRolePermLog(modelId, usernumber, username, FunctionPermLogMultiLangEnum.Role_Distribute.getOperateName() + memgerInfo, appId);
			logs.add(log1);
		}
	}
	/**
	 * Withdrawn roles are no longer in the model, so their number and name come from the role map
	 * in the snapshot.
	 */
	private void setDelLogs(ArrayList<DynamicObject> logs,Long modelId,List<String> oldRoleIds,HashMap<String, Map<String,String>> mapOldRole,String usernumber, String username) {
		String appId = this.getView().getFormShowParameter().getAppId();
		for (String roleId : oldRoleIds) {
			LinkedHashMap<String,String> userItems = (LinkedHashMap<String, String>) mapOldRole.get(roleId);
			String role_number = userItems.get(NUMBER);
			String role_name = userItems.get(NAME);
			String memgerInfo = this.memgerRoleInfo(role_number, role_name);
			DynamicObject log1 = FunctionPermLogHelper.newRolePermLog(modelId, usernumber, username, FunctionPermLogMultiLangEnum.Role_DelDistribute.getOperateName() + memgerInfo, appId);
			logs.add(log1);
		}
	}

	/**
	 * Formats number R01 and name Admin as (R01/Admin). If either is null the suffix is empty, and
	 * the log text is the operation name alone.
	 */
	private String memgerRoleInfo(String role_number, String role_name) {
		if (role_name != null && role_number != null) {
			return "(" + role_number + "/" + role_name + ")";
		}
		return "";
	}
}

/*
 * Builds the rows of a report that lists union permissions granted in a consolidation model,
 * either per user or per user group. query reads the report filter and custom parameters and turns
 * the selected entity ranges into ids of storage-type "2" members of the model's Entity dimension.
 * It passes those ids, with the user, group and permission-item selections, to queryUnionPerm or
 * queryUnionPermByGroup. Both paths join authorization records, union-permission tree nodes, form
 * metadata, permission-class entities and entity members as kd.bos.algo DataSets, then group rows
 * and concatenate entity ids, names and numbers with ";\n". The per-user path also expands group
 * grants to each member user through the group-staff table and merges them with direct grants.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Report list data plugin: query is the override of AbstractReportListDataPlugin that returns the
 * report's rows as one DataSet, and the private methods below build that DataSet.
 */
public class BcmUnionPermRptData extends AbstractReportListDataPlugin {
	/**
	 * Algo key passed to every queryDataSet call in this class; returnEmptyDataSet builds the same
	 * name itself.
	 */
	private final String algoKey = this.getClass().getName();
	private static final String ISBYUSER = "isbyuser";
	private static final String MODEL = "model";
	private static final String APPNUMBER = "appnumber";
	private static final String ID = "id";
	private static final String USERS = "users";
	private static final String USERGROUPS = "usergroups";
	private static final String PERMITEMSEL = "permitemsel";
	private static final String ENTITYSINFO = "entitysinfo";
	private static final String NUMBER = "number";
	private static final String SCOPE = "scope";
	private static final String SHOWNUMBER = "shownumber";

	/**
	 * Value of the isbyuser custom parameter that selects the per-user report; any other value,
	 * null included, gives the per-group report because StringUtils.equals is used.
	 */
	private static final String BYUSER = "byuser";
	private static final String MODLE_ID = "model.id";
	private static final String BCM_ENTITYMEMBERTREE = "bcm_entitymembertree";

	private static final String UNIONPERMENTITYID = "unionpermentityid";
	private static final String USERORGROUPID = "userorgroupid";
	private static final String USERTYPE = "usertype";
	private static final String MODELID = "modelid";
	private static final String AUTHCLASSID = "authclassid";
	private static final String UNIONPERMID = "unionpermid";
	private static final String PERMENTITYID = "permentityid";
	private static final String PERMITEMID = "permitemid";
	private static final String PERMITEMNAME = "permitemname";
	private static final String USERNAME = "username";
	private static final String GROUPNUMBER = "groupnumber";
	private static final String UNIONPERMNAME = "unionpermname";
	private static final String USERID = "userid";
	private static final String UNIONPERMNUMBER = "unionpermnumber";
	private static final String USERGROUPID = "usergroupid";
	private static final String MODELNUMBER = "modelnumber";
	private static final String USERGROUP_ID = "usergroup.id";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
	private static final String ENTITYNAME = "entityname";

	private static final String USER_ID = "user.id";
	private static final String BCM_AUTH_INFO = "bcm_auth_info";
	private static final String BCM_UNIONPERMTREE = "bcm_unionpermtree";
	private static final String BCM_PERMCLASS_ENTITY = "bcm_permclass_entity";
	private static final String ENTITYID = "entityid";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String BOS_USERGROUP = "bos_usergroup";
	private static final String PERMCLASSID = "permclassid";
	private static final String USERS_ID = "users.id";
	/**
	 * Separator that GroupConcat puts between concatenated values, so each value sits on its own
	 * line within a cell.
	 */
	private static final String SEPARATOR = ";\n";
	private static final String BCM_DIMENSION = "bcm_dimension";
	private static final String ENTITY = "Entity";
	private static final String DIMENSION = "dimension";
	private static final String STORAGETYPE = "storagetype";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object object) throws Throwable {
		String isbyuser = (String) queryParam.getCustomParam().get(ISBYUSER);
		FilterInfo filterInfo = queryParam.getFilter();
		// Without a model nothing can be filtered, so a DataSet with no columns and no rows is
		// returned.
		if (filterInfo.getDynamicObject(MODEL) == null) {
			return returnEmptyDataSet();
		}
		String appNumber = (String) queryParam.getCustomParam().get(APPNUMBER);
		long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);

		DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
		DynamicObjectCollection userGroups = filterInfo.getDynamicObjectCollection(USERGROUPS);
		// A null list means nothing was selected; the query methods then leave out that condition
		// and cover all users, groups or items.
		List<Long> userIds = null;
		if (users != null && users.size() > 0) {
			userIds = getIdList(users);

		}
		List<Long> userGroupIds = null;
		if (userGroups != null && userGroups.size() > 0) {
			userGroupIds = getIdList(userGroups);
		}
		DynamicObjectCollection permitemSels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
		// Permission items are kept as string ids because they are compared with permitemid in the
		// union-permission tree filter.
		List<String> permIds = null;
		if (permitemSels != null && permitemSels.size() > 0) {
			permIds = getIdStirngList(permitemSels);
		}
		String entityInfo = (String) queryParam.getCustomParam().get(ENTITYSINFO);
		Set<Long> entityIds = new HashSet<>(10);
		// The parameter is a JSON list of maps holding id, number and scope; each entry is
		// expanded by MembRangeItem within this model, and matchItems adds every matched member
		// id. A non-numeric scope makes Integer.parseInt throw NumberFormatException.
		if (StringUtils.isNotEmpty(entityInfo)) {
			List<?> orgs = SerializationUtils.fromJsonStringToList(entityInfo, HashMap.class);
			for (int i = 0; i < orgs.size(); i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> org = (HashMap<String, String>) orgs.get(i);
				MembRangeItem rangeItem = new MembRangeItem(BCM_ENTITYMEMBERTREE, LongUtil.toLong(org.get(ID)),
						org.get(NUMBER), Integer.parseInt(org.get(SCOPE)), false, modelId);
				rangeItem.matchItems(item -> {
					entityIds.add(LongUtil.toLong(item.id));
				});
			}
		}
		long diemnsionId = QueryServiceHelper.queryOne(BCM_DIMENSION, ID,
				new QFilter[] {
						new QFilter(MODEL, QCP.equals, modelId).and(NUMBER, QCP.equals, ENTITY) }).getLong(ID);
		DynamicObjectCollection entityNumbers = QueryServiceHelper.query(BCM_ENTITYMEMBERTREE, NUMBER,
				new QFilter[] { new QFilter(ID, QCP.in, entityIds) });
		Set<String> entityNumSet = new HashSet<>(entityNumbers.size());
		for (DynamicObject entity : entityNumbers) {
			entityNumSet.add(entity.getString(NUMBER));
		}
		DynamicObjectCollection entityCollection = QueryServiceHelper.query(BCM_ENTITYMEMBERTREE, ID,
				new QFilter[] { new QFilter(DIMENSION, QCP.equals, diemnsionId)
						.and(NUMBER, QCP.in, entityNumSet).and(STORAGETYPE, QCP.equals, "2") });
		Set<Long> entityNumStroageSet = new HashSet<>(entityCollection.size());
		for (DynamicObject entity : entityCollection) {
			entityNumStroageSet.add(entity.getLong(ID));
		}
		String modelShowNumber = filterInfo.getDynamicObject(MODEL).getString(SHOWNUMBER);
		// Both branches append a constant permstatus column holding the localized text
		// BcmUnionPermRptData_0; the single quotes make the expression a string literal.
		if (StringUtils.equals(BYUSER, isbyuser)) {
			return queryUnionPerm(modelId, userIds, permIds, entityNumStroageSet, modelShowNumber, appNumber)
					.addField(ResManager.loadKDString("'无权'", "BcmUnionPermRptData_0", "fi-bcm-formplugin"),
							"permstatus");
		} else {
			return queryUnionPermByGroup(modelId, userGroupIds, permIds, entityNumStroageSet, modelShowNumber, appNumber)
					.addField(ResManager.loadKDString("'无权'", "BcmUnionPermRptData_0", "fi-bcm-formplugin"),
							"permstatus");
		}
	}

	/**
	 * 按用户查询出联合权限数据
	 * 
	 * @param modelId
	 * @return
	 */
	private DataSet queryUnionPerm(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds,
			String modelShowNumber, String appNumber) {
		// Entity members of the model are read so that each unionpermentityid can be given a name
		// and a number.
		QFilter entityMemberFilter = new QFilter(MODLE_ID, QCP.equals, modelId);
		String entitySelectFields = "id,name as " + UNIONPERMNAME + ",number as " + UNIONPERMNUMBER;
		try (DataSet result = getUserUnionPerm(modelId, userIds, permIds, entityIds, appNumber);
				DataSet entityMember = QueryServiceHelper.queryDataSet(algoKey, BCM_ENTITYMEMBERTREE,
						entitySelectFields, new QFilter[] { entityMemberFilter }, "");) {
			if (result == null) {
				return returnEmptyDataSet();
			} else {
				// unionpermentityid is cast to String so that GroupConcat can join it. Grouping on
				// every other column gives one row per user, grant path and permission item, with
				// all entities of that grant concatenated. Example: entities 101 and 102 named E1
				// and E2 yield "101;\n102" and "E1;\nE2".
				DataSet unionPermSet = result.join(entityMember).on(UNIONPERMENTITYID, ID)
						.select(new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
								PERMITEMID, PERMITEMNAME,
								"cast(" + UNIONPERMENTITYID + " as String) as " + UNIONPERMENTITYID, USERNAME,
								GROUPNUMBER, UNIONPERMNAME, UNIONPERMNUMBER, USERID })
						.finish()
						.groupBy(new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
								PERMITEMID, PERMITEMNAME, USERNAME, GROUPNUMBER, USERID })
						.agg(new GroupConcat(SEPARATOR), UNIONPERMENTITYID, UNIONPERMENTITYID)
						.agg(new GroupConcat(SEPARATOR), UNIONPERMNAME, UNIONPERMNAME)
						.agg(new GroupConcat(SEPARATOR), UNIONPERMNUMBER, UNIONPERMNUMBER).finish()
						.orderBy(new String[] { PERMITEMID, PERMENTITYID, USERORGROUPID });
				// Reselects the same columns to fix their order, with PERMITEMID moved to the end.
				unionPermSet = unionPermSet.select(
						new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
								PERMITEMNAME, UNIONPERMENTITYID, USERNAME, GROUPNUMBER, UNIONPERMNAME, UNIONPERMNUMBER,
								USERID, PERMITEMID });
				// Adds the model's show number as a constant modelnumber column by quoting it as a
				// string literal.
				unionPermSet = unionPermSet.addField("\"" + modelShowNumber + "\"", MODELNUMBER);
				return unionPermSet;
			}
		}
	}

	/**
	 * 获取属于用户的联合权限数据
	 * 
	 * @param modelId
	 * @param userIds
	 * @param permIds
	 * @param entityIds
	 * @return
	 */
	private DataSet getUserUnionPerm(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds,
			String appNumber) {
		// Ends as the direct grants alone when there are no group grants, otherwise as the merged
		// and grouped set built below.
		DataSet result = null;
		try (DataSet detailSet = getUserUnionPermDetail(modelId, userIds, permIds, entityIds, appNumber)) {
			// copy() is taken so that detailSet can still be read for the group rows. Direct
			// grants get userid equal to their own id and groupnumber set to the localized text
			// BcmUnionPermRptData_1.
			try (DataSet resultByUser = detailSet.copy().filter("usertype='bos_user'")
					.select(new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
							PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, USERNAME, "userorgroupid as userid" })
					.addField(ResManager.loadKDString("'直接授权'", "BcmUnionPermRptData_1", "fi-bcm-formplugin"),
							"groupnumber");
					DataSet resultByRole = detailSet.filter("usertype='bos_usergroup'")
					.select(new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
							PERMITEMID, PERMITEMNAME, UNIONPERMENTITYID, USERNAME + " as groupname" });) {
				// The id is cast to String so that direct and group ids can later be concatenated
				// into one column.
				result = resultByUser
						.select(new String[] { "cast(" + USERORGROUPID + " as String) as " + USERORGROUPID, USERTYPE,
								MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME,
								UNIONPERMENTITYID, USERNAME, GROUPNUMBER, USERID });
				// Group ids are read from a copy so that resultByRole stays available for the join
				// with the group-staff rows.
				List<Long> groupIds = new ArrayList<>(16);
				for (Row row : resultByRole.copy()) {
					groupIds.add(row.getLong(USERORGROUPID));
				}
				// With no group grants, the staff lookup, union and grouping are all skipped.
				if (groupIds.size() > 0) {
					QFilter userGroupFilter = new QFilter(USERGROUP_ID, QCP.in, groupIds);
					// When users are selected, only their memberships are expanded; by now the
					// list also holds the group ids appended by getUserUnionPermDetail.
					if (userIds != null && userIds.size() > 0) {
						userGroupFilter.and(USER_ID, QCP.in, userIds);
					}
					// The member's name is aliased usernamea and takes the position of username,
					// so the column order matches the direct-grant selection and the two sets can
					// be unioned.
					String userGroupStaffSelectFileds = USERGROUP_ID + " as " + USERGROUPID
							+ ", usergroup.name as groupname,usergroup." + NUMBER + " as " + GROUPNUMBER
							+ ",user.name as usernamea," + USER_ID + " as userid";
					try (DataSet userGroupStaff = QueryServiceHelper.queryDataSet(algoKey, BOS_USERGROUPSTAFF,
							userGroupStaffSelectFileds, new QFilter[] { userGroupFilter }, "");
							DataSet resultRoleUser = resultByRole.join(userGroupStaff).on(USERORGROUPID, USERGROUPID)
									.select(new String[] { "cast(" + USERORGROUPID + " as String) as " + USERORGROUPID,
											USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID,
											PERMITEMNAME, UNIONPERMENTITYID, "usernamea", GROUPNUMBER, "userid" })
									.finish();) {
						// Rows for the same user, auth class, union permission, item and entity
						// collapse into one row. Example: a user granted directly and through
						// group G gets userorgroupid "u;\ng", usertype "bos_user;\nbos_usergroup"
						// and both group labels.
						result = result.union(resultRoleUser)
								.groupBy(new String[] { MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID, PERMITEMID,
										PERMITEMNAME, UNIONPERMENTITYID, USERNAME, "userid" })
								.agg(new GroupConcat(SEPARATOR), USERORGROUPID, USERORGROUPID)
								.agg(new GroupConcat(SEPARATOR), USERTYPE, USERTYPE)
								.agg(new GroupConcat(SEPARATOR), GROUPNUMBER, GROUPNUMBER).finish();
					}
				}
			}
		}

		return result;
	}

	/**
	 * 获取所有的联合权限数据
	 * 
	 * @param modelId
	 * @param userIds
	 * @param permIds
	 * @param entityIds
	 * @return
	 */
	private DataSet getUserUnionPermDetail(long modelId, List<Long> userIds, List<String> permIds, Set<Long> entityIds,
			String appNumber) {
		// The ids of groups containing the selected users are appended in place to the caller's
		// list, so auth records granted to those groups also pass the users.id filter below.
		if (userIds != null) {
			QFilter userGroupFilter = new QFilter(USER_ID, QCP.in, userIds);
			DynamicObjectCollection userGroups = QueryServiceHelper.query(BOS_USERGROUPSTAFF, USERGROUP_ID,
					new QFilter[] { userGroupFilter });
			for (DynamicObject group : userGroups) {
				userIds.add(group.getLong(USERGROUP_ID));
			}

		}
		// Only authorization entries whose ischeck is false are read.
		QFilter authDataFilter = new QFilter("entryentity.ischeck", QCP.equals, false);
		// A modelId of 0 drops the model condition here and for the permission classes.
		if (modelId != 0) {
			authDataFilter.and(MODLE_ID, QCP.equals, modelId);
		}
		if (userIds != null && userIds.size() > 0) {
			authDataFilter.and(USERS_ID, QCP.in, userIds);
		}
		QFilter unionPermFilter = new QFilter(APPNUMBER, QCP.equals, appNumber);
		if (permIds != null && permIds.size() > 0) {
			unionPermFilter.and(PERMITEMID, QCP.in, permIds);
		}
		// Permission-class entries are limited to the entity member tree, to the model and, when
		// given, to the selected entity ids.
		QFilter permClassFilter = new QFilter(ENTITYNAME, QCP.equals, BCM_ENTITYMEMBERTREE);
		if (modelId != 0) {
			permClassFilter.and(MODLE_ID, QCP.equals, modelId);
		}
		if (entityIds != null && entityIds.size() > 0) {
			permClassFilter.and(ENTITYID, QCP.in, entityIds);
		}
		DataSet detail = null;
		String authInfoSelectFields = USERS_ID + " as userorgroupid,username,usertype,model.id as modelid,authclass.id as authclassid,entryentity.unionpermid as unionpermid";
		String unionPermTreeSelectFields = ID + ",entitynumber,permitemid,nodename as permitemname";
		String permClassEntitySelectFields = ID + ",permclass.id as " + PERMCLASSID + ",entityid";
		try (DataSet authInfo = QueryServiceHelper.queryDataSet(algoKey, BCM_AUTH_INFO, authInfoSelectFields,
				new QFilter[] { authDataFilter }, "");
				DataSet unionPermInfo = QueryServiceHelper.queryDataSet(algoKey, BCM_UNIONPERMTREE,
						unionPermTreeSelectFields, new QFilter[] { unionPermFilter }, "");
				DataSet permClass = QueryServiceHelper.queryDataSet(algoKey, BCM_PERMCLASS_ENTITY,
						permClassEntitySelectFields, new QFilter[] { permClassFilter }, "");) {
			// Distinct entity numbers are read from a copy of the tree rows, so unionPermInfo can
			// still be joined afterwards.
			Set<String> entityNumbers = new HashSet<>(1);
			for (Row unionPermRow : unionPermInfo.copy().select(new String[] { "entitynumber" }).distinct()) {
				entityNumbers.add(unionPermRow.getString(ENTITYNUMBER));
			}
			String formMetaSelectFields = ID + " as " + PERMENTITYID + "," + "number";
			try (DataSet permEntityInfo = QueryServiceHelper.queryDataSet(algoKey, BOS_FORMMETA, formMetaSelectFields,
					new QFilter[] { new QFilter(NUMBER, QCP.in, entityNumbers) }, "");) {
				// Tree rows are joined to form metadata by number to get permentityid, and
				// permitemid is relabeled as entity number, a space and the item in parentheses;
				// entity number A with item P becomes "A (P)".
				try (DataSet unionPermAndEntity = unionPermInfo.join(permEntityInfo).on(ENTITYNUMBER, NUMBER)
						.select(new String[] { ID, PERMENTITYID, ENTITYNUMBER + "+' '+" + "'('+" + PERMITEMID + "+')'"
								+ " as " + PERMITEMID + "", PERMITEMNAME, ENTITYNUMBER })
						.finish();

						DataSet unionInfo = authInfo.join(unionPermAndEntity).on(UNIONPERMID, ID)
								.select(new String[] { USERORGROUPID, USERNAME, USERTYPE, MODELID, AUTHCLASSID,
										UNIONPERMID, PERMENTITYID, PERMITEMID, PERMITEMNAME })
								.finish();) {
					// Each authorization row is joined by auth class to its permission-class
					// entities, giving one row per entity with that entity's id as
					// unionpermentityid.
					detail = unionInfo.join(permClass).on(AUTHCLASSID, PERMCLASSID).select(new String[] {
							USERORGROUPID, USERNAME, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
							PERMITEMID, PERMITEMNAME, ENTITYID + " as " + UNIONPERMENTITYID + "" }).finish();

				}
			}
		}
		return detail;
	}

	/**
	 * 按角色查询联合权限表
	 * 
	 * @param userGroupIds
	 * @param permIds
	 * @param entityIds
	 * @param modelShowNumber
	 * @param appNumber
	 * @return
	 */
	private DataSet queryUnionPermByGroup(long modelId, List<Long> userGroupIds, List<String> permIds,
			Set<Long> entityIds, String modelShowNumber, String appNumber) {
		// Reads only authorization records granted to user groups, with the same ischeck and model
		// conditions as the per-user path.
		QFilter authDataFilter = new QFilter("entryentity.ischeck", QCP.equals, false);
		authDataFilter.and(USERTYPE, QCP.equals, BOS_USERGROUP);
		if (modelId != 0) {
			authDataFilter.and(MODLE_ID, QCP.equals, modelId);
		}
		if (userGroupIds != null && userGroupIds.size() > 0) {
			authDataFilter.and(USERS_ID, QCP.in, userGroupIds);
		}
		QFilter permClassFilter = new QFilter(ENTITYNAME, QCP.equals, BCM_ENTITYMEMBERTREE);
		if (modelId != 0) {
			permClassFilter.and(MODLE_ID, QCP.equals, modelId);
		}
		if (entityIds != null && entityIds.size() > 0) {
			permClassFilter.and(ENTITYID, QCP.in, entityIds);
		}
		// Entity members of the model supply the names and numbers for unionpermentityid.
		QFilter entityMemberFilter = new QFilter(MODLE_ID, QCP.equals, modelId);
		DataSet result = null;
		String authInfoSelectFields = USERS_ID + " as userorgroupid,usertype,model.id as modelid,authclass.id as authclassid,entryentity.unionpermid as unionpermid";
		String permClassSelectFields = ID + ",permclass.id as " + PERMCLASSID + ",entityid";
		String entityMemberSelectFields = ID + ",name as " + UNIONPERMNAME + ",number as " + UNIONPERMNUMBER;
		// getGroupUnionPermDetail returns the tree rows with permentityid and the relabeled
		// permitemid, and authInfo is joined to them on unionpermid.
		try (DataSet unionPermInfo = getGroupUnionPermDetail(permIds, appNumber);
				DataSet authInfo = QueryServiceHelper.queryDataSet(algoKey, BCM_AUTH_INFO, authInfoSelectFields,
						new QFilter[] { authDataFilter }, "");
				DataSet permClass = QueryServiceHelper.queryDataSet(algoKey, BCM_PERMCLASS_ENTITY,
						permClassSelectFields, new QFilter[] { permClassFilter }, "");
				DataSet unionInfo = authInfo.join(unionPermInfo).on(UNIONPERMID, ID)
						.select(new String[] { USERORGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
								PERMITEMID, PERMITEMNAME })
						.finish();
				DataSet entityMember = QueryServiceHelper.queryDataSet(algoKey, BCM_ENTITYMEMBERTREE,
						entityMemberSelectFields, new QFilter[] { entityMemberFilter }, "");) {
			// userorgroupid is renamed usergroupid, and the permission-class join gives one row
			// per granted entity.
			result = unionInfo.join(permClass).on(AUTHCLASSID, PERMCLASSID).select(new String[] {
					USERORGROUPID + " as " + USERGROUPID + "", USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
					PERMITEMID, PERMITEMNAME, ENTITYID + " as " + UNIONPERMENTITYID + "" }).finish();
			// Same grouping as the per-user path without the user columns: one row per group, auth
			// class, union permission and item, with the entity ids, names and numbers each joined
			// by the separator.
			result = result.join(entityMember).on(UNIONPERMENTITYID, ID)
					.select(new String[] { USERGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
							PERMITEMID, PERMITEMNAME,
							"cast(" + UNIONPERMENTITYID + " as String) as " + UNIONPERMENTITYID, UNIONPERMNAME,
							UNIONPERMNUMBER })
					.finish()
					.groupBy(new String[] { USERGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
							PERMITEMID, PERMITEMNAME })
					.agg(new GroupConcat(SEPARATOR), UNIONPERMENTITYID, UNIONPERMENTITYID)
					.agg(new GroupConcat(SEPARATOR), UNIONPERMNAME, UNIONPERMNAME)
					.agg(new GroupConcat(SEPARATOR), UNIONPERMNUMBER, UNIONPERMNUMBER).finish()
					.orderBy(new String[] { PERMITEMID, PERMENTITYID, USERGROUPID });
			result = result.select(new String[] { USERGROUPID, USERTYPE, MODELID, AUTHCLASSID, UNIONPERMID, PERMENTITYID,
					PERMITEMNAME, UNIONPERMENTITYID, UNIONPERMNAME, UNIONPERMNUMBER, PERMITEMID });
			// Adds the model's show number as a constant modelnumber column.
			result = result.addField("\"" + modelShowNumber + "\"", MODELNUMBER);
			return result;
		}
	}

	/**
	 * 获取组联合权限DataSet
	 * 
	 * @param permIds
	 * @return
	 */
	private DataSet getGroupUnionPermDetail(List<String> permIds, String appNumber) {
		// Uses the same application and permission-item conditions on the union-permission tree as
		// getUserUnionPermDetail.
		QFilter unionPermFilter = new QFilter(APPNUMBER, QCP.equals, appNumber);
		if (permIds != null && permIds.size() > 0) {
			unionPermFilter.and(PERMITEMID, QCP.in, permIds);
		}
		String unionPermTreeSelectFileds = ID + ",entitynumber,permitemid,nodename as permitemname";
		try (DataSet unionPermInfo = QueryServiceHelper.queryDataSet(algoKey, BCM_UNIONPERMTREE,
				unionPermTreeSelectFileds, new QFilter[] { unionPermFilter }, "")) {
			// Distinct entity numbers are read from a copy so that unionPermInfo remains available
			// for the join below.
			Set<String> entityNumbers = new HashSet<>(1);
			for (Row unionPermRow : unionPermInfo.copy().select(new String[] { "entitynumber" }).distinct()) {
				entityNumbers.add(unionPermRow.getString(ENTITYNUMBER));
			}
			try (DataSet permEntityInfo = QueryServiceHelper.queryDataSet(algoKey, BOS_FORMMETA,
					ID + " as " + PERMENTITYID + "," + "number", new QFilter[] { new QFilter(NUMBER, QCP.in, entityNumbers) }, "");) {
				// Adds permentityid from form metadata matched by number and relabels permitemid
				// as "number (item)", like the per-user path.
				return unionPermInfo.join(permEntityInfo).on(ENTITYNUMBER, NUMBER)
						.select(new String[] { ID, PERMENTITYID, ENTITYNUMBER + "+' '+" + "'('+" + PERMITEMID + "+')'"
								+ " as " + PERMITEMID + "", PERMITEMNAME, ENTITYNUMBER })
						.finish();
			}
		}
	}

	/**
	 * Collects each object's id as a long, in collection order.
	 */
	private List<Long> getIdList(DynamicObjectCollection objList) {
		List<Long> idList = new ArrayList<>(objList.size());
		for (DynamicObject object : objList) {
			idList.add(object.getLong(ID));
		}
		return idList;
	}

	/**
	 * Collects each object's id as a string, in collection order.
	 */
	private List<String> getIdStirngList(DynamicObjectCollection objList) {
		List<String> idList = new ArrayList<>(objList.size());
		for (DynamicObject object : objList) {
			idList.add(object.getString(ID));
		}
		return idList;
	}

	/**
	 * Returns a DataSet with zero columns and zero rows, used when no model is chosen.
	 */
	private DataSet returnEmptyDataSet() {
		Collection<Object[]> coll = new ArrayList<>();
		String[] columns = new String[] {};
		DataType[] dataTypes = new DataType[] {};
		RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		return Algo.create(this.getClass().getName()).createDataSet(new Input[] { inputs });
	}
}

/*
 * Imports role function-permission template rows by granting or revoking function permissions on
 * roles, not by saving built objects; both build methods return an empty array. beforeSave calls
 * initData, which fills instance maps and sets from queries: role number to id and enable flag,
 * entity/permission-item pairs, permission item number to id, and the roleperm records that
 * already exist. validateBillData, getDbOld and the batch methods read those maps, so they rely on
 * initData having run first for the batch. Insert and update both go through
 * buildRoleEntityPermItemMapAndExec, which groups permission item ids by role and entity and hands
 * them to PermissionServiceHelper.roleAssignFuncPerm under the CM application id.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * BCM导入角色功能权限模板
 *
 */
public class BcmPermRolePermImport extends AbsCommonImport {
	/**
	 * Application filter value, used as bizdomain in the role query and bizappid in the entity
	 * query.
	 */
	private static final String CMAPPID= "11H66HLOX4IC";
	private static final String DENTITYID= "dentityid";
	private static final String ROLEID_NUMBER= "roleid.number";
	private static final String ENTITY_NUMBER= "entity.number";
	private static final String PERMITEM_NUMBER= "permitem.number";
	private static final String PERMITEM_ID= "permitem.id";
	/**
	 * Field list selected from perm_functionperm in initData.
	 */
	private static final String EPMPSF = "entitytype,entitytypeid,"+PERMITEM_ID+","+PERMITEM_NUMBER;
	/**
	 * Field list loaded for bcm_perm_roleperm in initData.
	 */
	private static final String RPSSF = ROLEID_NUMBER+","+ENTITY_NUMBER+","+PERMITEM_NUMBER+","+PERMITEM_ID;
	/**
	 * Initial capacity hint for the lookup collections; it does not limit their size.
	 */
	private static final Integer COLLECTIONSIZE = 16;
	/**
	 * Shared zero-length result for both build methods.
	 */
	private static final DynamicObject[] EMPTY_DYNAMIC_OBJECT_ARRAY = new DynamicObject[0];


	/**
     * 校验角色代码，角色功能项目
     * @param bill 导入单据
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
    	// The role map below is filled only by initData, so a role number is unknown here until
    	// beforeSave has run for the batch.
    	String roleNum = ImportHelper.getImportBillProp(bill, ROLEID_NUMBER).toString();
    	// p1 is the role id and p2 the enable flag as a string; a missing pair means the role
    	// query did not return this number.
    	Pair<String,String> longStringPair = roleRepeatKeysWithIdEnable.get(roleNum);
    	// An unknown or disabled role returns a single message at once, and no entry row is
    	// checked.
    	if(Objects.isNull(longStringPair)) return Optional.of(ResManager.loadKDString("\u89d2\u8272\u4e0d\u5b58\u5728\u3002", "BcmPermRolePermImport_0", "fi-bcm-formplugin"));
    	if(Objects.equals(longStringPair.p2, "0")) return Optional.of(ResManager.loadKDString("\u89d2\u8272\u88ab\u7981\u7528\u3002", "BcmPermRolePermImport_1", "fi-bcm-formplugin"));

    	// The entity and permission item lists are read by the same index, so both must have one
    	// value per entry row.
    	List<Object> entityNums = ImportHelper.getImportBillProp(bill, "roleperm", ENTITY_NUMBER);
    	List<Object> permItemNums = ImportHelper.getImportBillProp(bill, "roleperm", PERMITEM_NUMBER);
    	StringBuilder errMesSB = new StringBuilder();
    	int i ;
    	for( i = 0; i< entityNums.size();i++ ){
    		String permItemNum = permItemNums.get(i).toString();
    		String entityNum = entityNums.get(i).toString();
    		StringBuilder midErrMesSB = new StringBuilder();
    		// 标记当前这一行是不是有异常
			boolean isCurError = Boolean.FALSE;

			// Row numbers are 1-based and offset by the bill's start index: with start index 3,
			// entry 0 is reported as row 4.
			int rowCur = bill.getStartIndex() + i +1;
			// The row header is added to midErrMesSB up front but reaches errMesSB only if one of
			// the checks below sets isCurError.
			String title = String.format(ResManager.loadKDString("\u7b2c%d\u884c\uff1a%s\u3002", "BcmPermRolePermImport_2", "fi-bcm-formplugin"),rowCur, "\n");
			midErrMesSB.append(title);

			StringBuilder formatStr = new StringBuilder();
			formatStr.append("%");
			// Builds a width such as %16s for row 25 (12 + 2 digits * 2), so String.format pads a
			// single space to that width before the message.
			formatStr.append(12 + String.valueOf(rowCur).getBytes().length * 2);
			formatStr.append("s");


    		// The pair must exist in entityPermMap, which initData built from perm_functionperm as
    		// entity type plus permission item number.
    		if(!entityPermMap.contains(getPermKey(Lists.newArrayList(entityNum, permItemNums.get(i).toString())))){
        		formatStr.append(ResManager.loadKDString("\u4e1a\u52a1\u5bf9\u8c61\u7f16\u7801\u4e0e\u6743\u9650\u7f16\u7801\u4e0d\u5339\u914d\u3002","BcmPermRolePermImport_3", "fi-bcm-formplugin"));
				formatStr.append("\n");
				midErrMesSB.append(String.format(formatStr.toString()," "));
				isCurError = Boolean.TRUE;
    		}

			// Role, entity and item number form the key used for duplicate and existence checks
			// and in rolePermMap.
			String permKey = getPermKey(Lists.newArrayList(roleNum, entityNum, permItemNum));
			// 角色 实体权限项 校验
			if(!rolePermRepeatKeys.add(permKey)){
				formatStr.append(ResManager.loadKDString("\u89d2\u8272\u529f\u80fd\u6743\u9650\u6a21\u677f\u4e2d\u5b58\u5728\u91cd\u590d\u3002", "BcmPermRolePermImport_4", "fi-bcm-formplugin"));
				formatStr.append("\n");
				midErrMesSB.append(String.format(formatStr.toString()," "));
				if(!isCurError) isCurError = Boolean.TRUE;
			}

			// Only for the NEW import type is an already stored role permission an error; other
			// import types let getDbOld find it instead.
			if(Objects.equals(ImportHelper.getImportType(ctx), ImportOperateType.NEW))
				if(!CollectionUtils.isEmpty(rolePermMap))
					if(Objects.nonNull(rolePermMap.get(permKey))){
						formatStr.append(ResManager.loadKDString("\u89d2\u8272\u529f\u80fd\u6743\u9650\u5df2\u5b58\u5728\u3002", "BcmPermRolePermImport_5", "fi-bcm-formplugin"));
						formatStr.append("\n");
						midErrMesSB.append(String.format(formatStr.toString()," "));
						if(!isCurError) isCurError = Boolean.TRUE;
					}

    		if(isCurError)
    			errMesSB.append(midErrMesSB);
		}
    	// Returns every failing row's messages joined in one string, or empty when no row failed.
    	if(StringUtils.isNotBlank(errMesSB))
    		return Optional.of(errMesSB.toString());
    	return Optional.empty();
    }

	// 角色代码（K代码） 角色id启用状态
	private final Map<String,Pair<String,String>> roleRepeatKeysWithIdEnable = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
	// 权限项编码K  权限项id V
	private final Map<String,String> permItemRepeatKeysWithId = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
	// entity#permitem
	private final Set<String> entityPermMap= Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
	// roleRepeatKeysWithId#entity#permitem
	private final Set<String> rolePermRepeatKeys= Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
	//roleRepeatKeysWithId#entity#permitem
	private Map<String,DynamicObject> rolePermMap ;
	/**
	 * 1.初始化 角色，实体权限项，角色实体权限项
	 * @param billdatas
	 */
	private void initData(List<ImportBillData> billdatas){
    	// Distinct role, entity and permission item numbers from all bills, used as query filters
    	// below.
    	Set<String> roleNums = Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
    	Set<String> entityNums= Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
    	Set<String> permItemNums= Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);

		for (ImportBillData bd : billdatas) {
			roleNums.add(ImportHelper.getImportBillProp(bd, ROLEID_NUMBER).toString());
			ImportHelper.getImportBillProp(bd, "roleperm", ENTITY_NUMBER).forEach(str -> entityNums.add(str.toString()));
			ImportHelper.getImportBillProp(bd, "roleperm", PERMITEM_NUMBER).forEach(str -> permItemNums.add(str.toString()));
		}


		// 角色
		DynamicObjectCollection rRKMid;
		QFBuilder roleNumQF = new QFBuilder();
		// Without imported role numbers the role query is limited only by the application, model
		// dimension type and the excluded number.
		if(!CollectionUtils.isEmpty(roleNums))// 在导入的单据中
			roleNumQF.add("number","in",roleNums);
		roleNumQF.add("bizdomain","=",CMAPPID);
		roleNumQF.add("dimtypeid","=","DIM_BCM_MODEL");
		roleNumQF.add("number", "!=","WFADMINS");
		rRKMid = QueryServiceHelper.query("perm_role", "id,number,enable",roleNumQF.toArray());
		if(!CollectionUtils.isEmpty(rRKMid))
			roleRepeatKeysWithIdEnable.putAll(rRKMid.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> new Pair<>(r.getString("id"), r.getString("enable")))));

		// 实体
		QFBuilder entityNumQF = new QFBuilder();
		DynamicObjectCollection eRKMid;
		// The entity filter is added only when the role query returned rows; otherwise every
		// entity of the application is selected.
		if(!CollectionUtils.isEmpty(rRKMid)) // 角色不存在、停用都和实体权限项无关了
			entityNumQF.add("id","in",entityNums);
		entityNumQF.add("bizappid","=",CMAPPID);
		eRKMid = QueryServiceHelper.query("bos_entityinfo", DENTITYID,entityNumQF.toArray());

		// 功能权限项id等
		QFBuilder entityPermQF = new QFBuilder();
		// The permission item number filter is added only when at least one role was found.
		if(!CollectionUtils.isEmpty(roleRepeatKeysWithIdEnable)) // 角色存在，启用状态
			entityPermQF.add(PERMITEM_NUMBER,"in",permItemNums);
		if(!CollectionUtils.isEmpty(eRKMid)) // 实体导入中的实体
			entityPermQF.add("entitytypeid","in",eRKMid.stream().map(eT->eT.getString("dentityid")).collect(Collectors.toSet()));

		// Each returned row adds its entity type plus item number to entityPermMap, maps item
		// number to item id (a later row overwrites an earlier one with the same number), and
		// records the entity type for the roleperm filter.
		DynamicObjectCollection ePMPMid = QueryServiceHelper.query("perm_functionperm", EPMPSF,entityPermQF.toArray());
		int size = ePMPMid.size();
		Set<String> entityType = Sets.newHashSetWithExpectedSize(size);
		// 已有的实体权限项
		if(!CollectionUtils.isEmpty(ePMPMid))
			entityPermMap.addAll(ePMPMid.stream().map(eP -> {
				String entitytype = eP.getString("entitytype");
				entityType.add(entitytype);
				permItemRepeatKeysWithId.put(eP.getString(PERMITEM_NUMBER), eP.getString(PERMITEM_ID));
				return getPermKey(Lists.newArrayList(entitytype, eP.getString(PERMITEM_NUMBER)));
			}).collect(Collectors.toSet()));

		// Existing roleperm records are limited to the found role ids, entity types and item ids
		// gathered above, and always to the CM application.
		QFBuilder rolePermQF = new QFBuilder();
		if(!CollectionUtils.isEmpty(roleRepeatKeysWithIdEnable))// 角色存在，启用状态
			rolePermQF.add("roleid","in",roleRepeatKeysWithIdEnable.values().stream().map(r->r.p1 ).collect(Collectors.toSet()));
		if(!CollectionUtils.isEmpty(entityType))
			rolePermQF.add("roleperm.entity","in",entityType);
		if(!CollectionUtils.isEmpty(permItemRepeatKeysWithId))// 实体权限项
			rolePermQF.add("roleperm.permitem.id","in",permItemRepeatKeysWithId.values());
		rolePermQF.add("roleperm.bizapp.number","=",ApplicationTypeEnum.CM.getAppnum());
		DynamicObject[] rolePerms = BusinessDataServiceHelper.load("bcm_perm_roleperm",RPSSF,rolePermQF.toArray());
		// 已有的角色 功能权限
    	if(!ArrayUtils.isEmpty(rolePerms)){

			// Each key of role number, entity and item number maps to the whole roleperm record,
			// so several keys can share one record.
			rolePermMap = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
			// r 角色 rPI 角色功能权限单据 rP 角色功能权限分录
			Arrays.stream(rolePerms).forEach(rPI->{
				DynamicObjectCollection roleperm= rPI.getDynamicObjectCollection("roleperm");
    			if(!CollectionUtils.isEmpty(roleperm)){
    				roleperm.forEach(rP -> {
    					rolePermMap.put(getPermKey(Lists.newArrayList(rPI.getString(ROLEID_NUMBER),
								rP.getString(ENTITY_NUMBER),rP.getString(PERMITEM_NUMBER))), rPI);
					});
    			}
			});
		} else
			rolePermMap = Collections.emptyMap();
	}

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		// Returns the stored record for the first entry row whose role/entity/item key is already
		// in rolePermMap, or empty when no row matches.
		String roleNum = ImportHelper.getImportBillProp(rowData, ROLEID_NUMBER).toString();
		List<Object> entityNums = ImportHelper.getImportBillProp(rowData, "roleperm", ENTITY_NUMBER);
		List<Object> permItemNums = ImportHelper.getImportBillProp(rowData, "roleperm", PERMITEM_NUMBER);
		for(int i = 0; i< entityNums.size();i++ ) {
			String permItemNum = permItemNums.get(i).toString();
			String entityNum = entityNums.get(i).toString();
			String permKey = getPermKey(Lists.newArrayList(roleNum,entityNum,permItemNum));
			DynamicObject old = rolePermMap.get(permKey);
			if(!CollectionUtils.isEmpty(rolePermMap) && Objects.nonNull(old))
				return Optional.of(old);
		}
        return Optional.empty();
    }

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		// initData runs after the parent's beforeSave, on the same bill list that the batch
		// methods then receive.
		super.beforeSave(billdatas, logger);
		initData(billdatas);
	}

	@Override
	protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
		// An empty map selects the grant branch; the returned remainder is ignored for inserts.
		buildRoleEntityPermItemMapAndExec(billDataList,Collections.emptyMap());
	}

	@Override
	protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
		// Replaces the stored permissions. The first call grants rows not yet stored and returns
		// the stored keys the import did not mention; the second call, with an empty list, revokes
		// those keys.
		buildRoleEntityPermItemMapAndExec(Collections.emptyList(),buildRoleEntityPermItemMapAndExec(billDataList, Collections.emptyMap()));
	}

	/**
	 * Runs one of two branches. With an empty list and a non-empty map it revokes the map's
	 * entries; with rows and an empty map it grants them. In any other case nothing is assigned,
	 * and the full copy is returned.
	 */
	private Map<String, DynamicObject>  buildRoleEntityPermItemMapAndExec(List<ImportBillData> billDataList,Map<String,DynamicObject> rolePermMapMidParam) {
		// Works on a copy so removing matched keys leaves rolePermMap unchanged for later calls.
		Map<String,DynamicObject> rolePermMapMidRes = Maps.newHashMap(rolePermMap);
		Map<String,Map<String,List<String>>> roleEntityPermItemMap = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
		// Stays true for granting; it is set false only in the revoke branch and passed to
		// roleAssignFuncPerm.
		boolean addOrRemove = Boolean.TRUE;
		String processInfo = "";

		// 删除
		if(CollectionUtils.isEmpty(billDataList) && !CollectionUtils.isEmpty(rolePermMapMidParam)){
			addOrRemove = Boolean.FALSE;
			processInfo = "bcm_batch_bos_importupdate_del";
			rolePermMapMidParam.values().forEach(rPI -> {
				Map<String,List<String>> entityPermItemMap1 =Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
				DynamicObjectCollection roleperm= rPI.getDynamicObjectCollection("roleperm");
				String roleNum1 = rPI.getString(ROLEID_NUMBER);
				if(!CollectionUtils.isEmpty(roleperm))
					roleperm.forEach(rP -> {
						String entityNumMid1 = rP.getString(ENTITY_NUMBER);
						String permItemNumMid = rP.getString(PERMITEM_NUMBER);
						// Only the entry rows of the stored record whose key is still in the
						// remainder are collected for revoking.
						if(Objects.nonNull(rolePermMapMidParam.get(getPermKey(Lists.newArrayList(roleNum1, entityNumMid1, permItemNumMid)))))// 如果当前分录行是要删除的
							buildEntityPermItemMap(entityPermItemMap1, entityNumMid1, roleperm.size(), rP.getString(PERMITEM_ID));
					});
				buildRoleEntityPermItemMap(roleEntityPermItemMap,roleNum1,entityPermItemMap1);
			});
		}else if(!CollectionUtils.isEmpty(billDataList) && CollectionUtils.isEmpty(rolePermMapMidParam)){ // 新增
			for (ImportBillData bd : billDataList) {
				String roleNum = ImportHelper.getImportBillProp(bd, ROLEID_NUMBER).toString();
				List<Object> entityNum = ImportHelper.getImportBillProp(bd, "roleperm", ENTITY_NUMBER);
				List<Object> permItemNum = ImportHelper.getImportBillProp(bd, "roleperm", PERMITEM_NUMBER);
				int size = entityNum.size();
				Map<String,List<String>> entityPermItemMap = Maps.newHashMapWithExpectedSize(size);
				String entityNumMid ;
				// 实体 -> 权限项id
				for (int j = 0 ; j < size;j++) {
					entityNumMid = entityNum.get(j).toString();
					String permKey = getPermKey(Lists.newArrayList(roleNum, entityNumMid, permItemNum.get(j).toString()));
					// 如果数据系统中没有记录
					if(Objects.isNull(rolePermMapMidRes.get(permKey)))
						buildEntityPermItemMap(entityPermItemMap, entityNumMid,size,permItemRepeatKeysWithId.get(permItemNum.get(j).toString())) ;
					else
						rolePermMapMidRes.remove(permKey);
				}
				buildRoleEntityPermItemMap(roleEntityPermItemMap,roleNum,entityPermItemMap);
			}
			// With rolePermMap {A, B} and rows naming only A, B remains, so the update_new process
			// code is used; when every stored key is matched, the importnew code is used.
			if(CollectionUtils.isEmpty(rolePermMapMidRes)){
				processInfo = "bcm_batch_bos_importnew";
			}else{
				processInfo = "bcm_batch_bos_importupdate_new";
			}
		}
		// When no role collected any ids, the permission service is not called.
		if(!CollectionUtils.isEmpty(roleEntityPermItemMap))
			bcmRoleAssignFuncPerm(roleEntityPermItemMap, addOrRemove, new StringBuilder(processInfo));

		return rolePermMapMidRes;
	}

	// entity#permItemId
	private void buildEntityPermItemMap(Map<String,List<String>> entityPermItemMap,String entityNumMid,int size,String pIId){
		// size is only the initial list capacity; ids are appended in call order, and duplicates
		// are kept.
		entityPermItemMap.putIfAbsent(entityNumMid,Lists.newArrayListWithExpectedSize(size));
		entityPermItemMap.get(entityNumMid).add(pIId);
	}

	// 角色编码 -> (实体 -> 权限项id)
	private void buildRoleEntityPermItemMap(Map<String,Map<String,List<String>>> roleEntityPermItemMap,String roleNum,Map<String,List<String>> entityPermItemMap){
		// On the first call the same map object is stored and is not merged into itself. On later
		// calls the permission item ids of an entity that is already present are appended to its
		// list. So when two rows share a role and an entity, the ids of both rows remain.
		roleEntityPermItemMap.putIfAbsent(roleNum, entityPermItemMap );
		roleEntityPermItemMap.computeIfPresent(roleNum,(kREPIMN,vREPIMN)->{
			if(vREPIMN != entityPermItemMap)
				entityPermItemMap.forEach((ent, ids) -> vREPIMN.merge(ent, ids, (o, n) -> { o.addAll(n); return o; }));
			return vREPIMN;
		});
	}

	/**
	 * Calls the permission service once per role. The entity map is wrapped under the CM
	 * application's id, and the role number is turned into its id through the map initData filled,
	 * so the role must be found there.
	 */
	private void bcmRoleAssignFuncPerm(Map<String,Map<String,List<String>>> roleEntityPermItemMap,boolean addOrRemove,StringBuilder processInfo){
		// 按角色分配功能权限
		roleEntityPermItemMap.entrySet().forEach((e)->{ // key 角色编码
			Map<String,Map<String,List<String>>> appEntityPermItemMap= Maps.newHashMapWithExpectedSize(1);
			appEntityPermItemMap.put(AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), e.getValue());
			PermissionServiceHelper.roleAssignFuncPerm(roleRepeatKeysWithIdEnable.get(e.getKey()).p1,appEntityPermItemMap,addOrRemove,processInfo);
		});
	}

	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		// Nothing is built here, since batchInsertDBOpt and batchUpdateDBOpt apply the rows
		// through the permission service.
		return EMPTY_DYNAMIC_OBJECT_ARRAY;
	}

	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		return EMPTY_DYNAMIC_OBJECT_ARRAY;
	}
}

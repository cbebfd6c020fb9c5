/*
 * Imports data-permission records for one consolidation model, where each row ties a user or user
 * group and a permission class to a data-permission value and a set of approval-step flags. Before
 * saving, initData bulk-loads the model, the referenced users, groups and permission classes, the
 * matching stored records and the model's approval steps into fields. validateBillData checks each
 * row against those caches and a file-level duplicate set, the build methods turn rows into entity
 * objects, and afterSaveBatch writes one permission log per successful row. Rows and stored
 * records are matched by a key of user number, user type and permission class number joined with
 * "|".
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSONObject;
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
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.util.DataAuthUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

public class DataAuthMainImport extends AbsCommonImport {

    /**
     * Stored records of the model, keyed by the same repeat key as file rows; rebuilt on every
     * beforeSave call.
     */
    private Map<String, DynamicObject> recordMap;
    /**
     * Permission class number to id; created once per instance, and entries go in with
     * putIfAbsent, so the first id seen for a number stays.
     */
    private Map<String, Long> permClassMap;
    private DynamicObject model;
    /**
     * Approval steps of the model; the last two entries back level11 and level12, and the earlier
     * ones back level1 to levelN in order.
     */
    private List<DynamicObject> approvalInfo;
    /**
     * Number to (id, name) pairs; the name in p2 must equal the row's username for the row to pass
     * validation.
     */
    private Map<String, Pair<Long, String>> userMap;
    private Map<String, Pair<Long, String>> userGroupMap;
    /**
     * Keys already accepted during validation; it lives as long as the instance and is not cleared
     * in initData, so a repeat across batches is also rejected.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

    private static final String USERS_NUMBER = "users.number";
    private static final String USERTYPE = "usertype";
    private static final String AUTH = "auth";
    private static final String NUMBER = "number";
    private Long modelId;

    /**
     * The only user type values that validation accepts.
     */
    private final List<String> userTypeList = Lists.newArrayList("bos_user", "bos_usergroup");


    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Entity that getDataAuthFromDb loads and the build methods create.
        this.entityName = "bcm_auth_info";
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        // The caches must be filled here, before validation and the build methods read them.
        initData(billDatas);
    }

    private void initData(List<ImportBillData> billDatas) {
        // The model id is read again on every call, but the model row is queried only the first
        // time.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            this.model = QueryServiceHelper.queryOne("bcm_model", "id,showNumber",
                    new QFilter[]{new QFilter("id", "=", modelId)});
        }
        Set<String> userNumbers = Sets.newHashSetWithExpectedSize(billDatas.size());
        Set<String> userGroupNumbers = Sets.newHashSetWithExpectedSize(billDatas.size());
        Set<String> permClassNumbers = Sets.newHashSetWithExpectedSize(billDatas.size());
        // Any usertype other than "bos_user" is collected as a group number, including invalid
        // values that validation rejects later.
        billDatas.forEach(b -> {
            String usersNumberString = ImportHelper.getImportBillProp(b, USERS_NUMBER).toString();
            if(Objects.equals(ImportHelper.getImportBillProp(b, USERTYPE).toString(), "bos_user")){
                userNumbers.add(usersNumberString);
            }else {
                userGroupNumbers.add(usersNumberString);
            }
            permClassNumbers.add(ImportHelper.getImportBillProp(b, AUTH).toString());
        });

        Set<Long> permClassIds = Sets.newHashSetWithExpectedSize(permClassNumbers.size());

        if (!CollectionUtils.isEmpty(permClassNumbers)) {
            // Permission classes of this model whose numbers appear in the file.
            Map<Object, DynamicObject> permissionClass = PermClassEntityHelper.getPermissionClassByNum(modelId, "model.id", permClassNumbers);
            if (Objects.isNull(permClassMap)) {
                permClassMap = Maps.newHashMapWithExpectedSize(permissionClass.size());
            } else {
                permClassMap.putAll(permClassMap);
            }
            permissionClass.values().forEach(p -> {
                long permClassId = p.getLong("id");
                permClassMap.putIfAbsent(p.getString(NUMBER), permClassId);
                permClassIds.add(permClassId);
            });
        }

        // Filled by both getUserFromDb calls, then used to narrow the stored-record query to these
        // users and groups.
        Set<Long> userIds = Sets.newHashSetWithExpectedSize(userNumbers.size() + userGroupNumbers.size());


        // The map is assigned only when the batch has at least one user row; otherwise it keeps
        // its previous value.
        if(!CollectionUtils.isEmpty(userNumbers)){
            //查询user
            userMap=getUserFromDb(Sets.newHashSet(userNumbers), userIds, "bos_user");
        }

        if(!CollectionUtils.isEmpty(userGroupNumbers)){
            //查询userGroup
            userGroupMap=getUserFromDb(Sets.newHashSet(userGroupNumbers), userIds, "bos_usergroup");
        }


        // Narrowed by model, user ids and permission class ids, so only records that could match a
        // row are loaded.
        recordMap = getDataAuthFromDb(modelId, userIds, permClassIds);
        // Loaded once; a null result becomes an empty list, which skips custom-step validation and
        // makes buildAudit do nothing.
        if (Objects.isNull(approvalInfo)) {
            DynamicObject[] results = DataAuthUtil.getApprovalInfo(modelId);
            if (Objects.isNull(results)) {
                approvalInfo = Lists.newArrayListWithExpectedSize(16);
            } else {
                approvalInfo = Arrays.asList(results);
            }
        }
    }




    /**
     * Queries the given entity by number and returns number to (id, name), adding every found id
     * to uIds as a side effect; empty input or no match yields an empty map. For the user type it
     * also filters on enable = "1", so a disabled user is not found and its row fails the name
     * check.
     */
    private Map<String, Pair<Long, String>> getUserFromDb(Set<String> numbers, Set<Long> uIds,String userType) {
        if (CollectionUtils.isEmpty(numbers)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        QFBuilder qfBuilder = new QFBuilder(NUMBER,"in",numbers);

        if(Objects.equals(userType,UserTypeEnum.USER.getName())){
            qfBuilder.and("enable","=","1");
        }

        DynamicObjectCollection dys = QueryServiceHelper.query(userType,
                "id,number,name",
                qfBuilder.toArray());
        if (CollectionUtils.isEmpty(dys)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        Map<String, Pair<Long, String>> users = Maps.newHashMapWithExpectedSize(numbers.size());
        dys.forEach(u -> {
            long userId = u.getLong("id");
            // If two rows share a number, the later put replaces the earlier one.
            users.put(u.getString(NUMBER), Pair.onePair(userId, u.getString("name")));
            uIds.add(userId);
        });

        return users;
    }

    /**
     * Filters by model and adds each id filter only when its set is non-empty. It loads every
     * field of the entity so a stored record can be updated in place. When two records produce the
     * same key, the first is kept.
     */
    private Map<String, DynamicObject> getDataAuthFromDb(Long scheme, Set<Long> uIds, Set<Long> pCIds) {
        QFilter filter = new QFilter("model", "=", scheme);
        if (!CollectionUtils.isEmpty(uIds)) {
            filter.and("users.id", "in", uIds);
        }
        if (!CollectionUtils.isEmpty(pCIds)) {
            filter.and("authClass.id", "in", pCIds);
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(this.entityName,
                String.join(",", EntityMetadataCache.getDataEntityType(this.entityName).getAllFields().keySet()),
                new QFilter[]{filter});
        // With no stored records every lookup in getDbOld returns empty.
        if (Objects.isNull(load) || load.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays.stream(load).collect(Collectors.toMap(this::getRepeatKey, Function.identity(), (value1, value2) -> value1));
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {


        // Checks run in a fixed order and the first failure returns its message; the model number
        // must equal the showNumber of the model loaded in initData.
        String number = ImportHelper.getImportBillProp(bill, "model_number").toString();
        if (!Objects.equals(this.model.getString("showNumber"), number)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系。", "DataAuthMainImport_1", "fi-bcm-formplugin", new Object[0]));
        }


        String usersNumber = ImportHelper.getImportBillProp(bill, USERS_NUMBER).toString();
        if (StringUtils.isEmpty(usersNumber)) {
            return Optional.of(ResManager.loadKDString("用户或用户组编码不能为空。", "DataAuthMainImport_2", "fi-bcm-formplugin", new Object[0]));
        }
        // The number may be at most 36 characters; 37 or more is rejected.
        if (usersNumber.length() > 36) {
            return Optional.of(ResManager.loadKDString("用户编码不能超过36个字符。", "DataAuthMainImport_3", "fi-bcm-formplugin", new Object[0]));
        }

        String username = ImportHelper.getImportBillProp(bill, "username").toString();
        if (StringUtils.isEmpty(username)) {
            return Optional.of(ResManager.loadKDString("用户名称不能为空。", "DataAuthMainImport_4", "fi-bcm-formplugin", new Object[0]));
        }

        String usertype = ImportHelper.getImportBillProp(bill, USERTYPE).toString();
        if (StringUtils.isEmpty(usertype)) {
            return Optional.of(ResManager.loadKDString("用户类型不能为空。", "DataAuthMainImport_6", "fi-bcm-formplugin", new Object[0]));
        }
        if(!userTypeList.contains(usertype)){
            return Optional.of(ResManager.loadKDString("用户类型只允许填入bos_user或bos_usergroup！", "DataAuthMainImport_7", "fi-bcm-formplugin", new Object[0]));
        }



        // The user must exist and its stored name must match exactly; for example, number "u01"
        // with name "Li" is rejected when the stored name is "Lee".
        if(Objects.equals("bos_user",usertype)){
            //校验user
            Pair<Long, String> user = userMap.get(usersNumber);
            if (Objects.isNull(user) || !Objects.equals(user.p2, username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户编码为“%1$s”且用户名称为“%2$s”的用户。", "DataAuthMainImport_8", "fi-bcm-formplugin", new Object[0]),usersNumber,username);
                return Optional.of(message);
            }
        }

        if(Objects.equals("bos_usergroup",usertype)){
            //校验user group
            Pair<Long, String> userGroup = userGroupMap.get(usersNumber);
            if (Objects.isNull(userGroup) || !Objects.equals(userGroup.p2, username)) {
                String message = String.format(ResManager.loadKDString("系统中不存在用户组编码为“%1$s”且用户名称为“%2$s”的用户。", "DataAuthMainImport_9", "fi-bcm-formplugin", new Object[0]),usersNumber,username);
                return Optional.of(message);
            }
        }

        String auth = ImportHelper.getImportBillProp(bill, AUTH).toString();
        if (StringUtils.isEmpty(auth)) {
            return Optional.of(ResManager.loadKDString("权限类不能为空。", "DataAuthMainImport_10", "fi-bcm-formplugin", new Object[0]));
        }


        // The class must be one of this model's classes loaded in initData.
        if (Objects.isNull(permClassMap.get(auth))) {
            return Optional.of(ResManager.loadKDString("系统中不存在导入的权限类。", "DataAuthMainImport_11", "fi-bcm-formplugin", new Object[0]));
        }


        String dataAuth = ImportHelper.getImportBillProp(bill, "data_auth").toString();
        if (StringUtils.isEmpty(dataAuth)) {
            return Optional.of(ResManager.loadKDString("数据权限不能为空。", "DataAuthMainImport_12", "fi-bcm-formplugin", new Object[0]));
        }


        // Set.add returns false on a second occurrence, so the first row with a key passes here
        // and every later one is rejected.
        String repeatKey = this.getRepeatKey(bill);
        if (!repeatKeys.add(repeatKey)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "DataAuthMainImport_17", "fi-bcm-formplugin", new Object[0]));
        }

        // In NEW mode a row that matches a stored record is rejected; other modes go on and update
        // it.
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = this.getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "fi-bcm-formplugin", new Object[0]));
            }
        }

        // Custom step columns level1step to level(n-2)step are required; for example, with 5
        // approval entries level1step, level2step and level3step must be filled, while level11step
        // and level12step are checked below.
        if (!CollectionUtils.isEmpty(approvalInfo)) {
            for (int i = 0; i < approvalInfo.size() - 2; i++) {
                String key = "level" + (i + 1) + "step";
                String audit = ImportHelper.getImportBillProp(bill, key).toString();
                if (StringUtils.isEmpty(audit)) {
                    String msg = String.format(ResManager.loadKDString("自定义审批环节“%s”不能为空。", "DataAuthMainImport_14", "fi-bcm-formplugin", new Object[0]), key);
                    return Optional.of(msg);
                }
            }
        }


        String audit11 = ImportHelper.getImportBillProp(bill, "level11step").toString();
        if (StringUtils.isEmpty(audit11)) {
            return Optional.of(ResManager.loadKDString("提交环节不能为空。", "DataAuthMainImport_15", "fi-bcm-formplugin", new Object[0]));
        }



        String audit12 = ImportHelper.getImportBillProp(bill, "level12step").toString();
        if (StringUtils.isEmpty(audit12)) {
            return Optional.of(ResManager.loadKDString("提交后打回环节不能为空。", "DataAuthMainImport_16", "fi-bcm-formplugin", new Object[0]));
        }


        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // Each row must carry its stored record under existingRecordDy; only data_auth and the
        // audit fields change, so user, class and model stay as stored.
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            old.set("data_auth", data.getString("data_auth"));
            this.buildAudit(old, data);
            dys[i] = old;
        }
        return dys;
    }

    /**
     * Only the exact string "true" sets the field to the id of the approval entry at index; any
     * other value, such as "TRUE" or "false", clears it.
     */
    private void setAuditValue(DynamicObject dy, String value, String key, Integer index) {
        if (Objects.equals(value, "true")) {
            dy.set(key, approvalInfo.get(index).getLong("id"));
        } else {
            dy.set(key, null);
        }
    }

    /**
     * With n approval entries, level11 takes entry n-2, level12 takes entry n-1 and levelk takes
     * entry k-1 for k from 1 to n-2; for example, with n = 4, level1→0, level2→1, level11→2 and
     * level12→3.
     */
    private void buildAudit(DynamicObject dy, JSONObject data) {
        if (CollectionUtils.isEmpty(approvalInfo)) {
            return;
        }
        String level11step = data.get("level11step").toString();
        setAuditValue(dy, level11step, "level11", approvalInfo.size() - 2);
        String level12step = data.get("level12step").toString();
        setAuditValue(dy, level12step, "level12", approvalInfo.size() - 1);

        for (int i = 0; i < approvalInfo.size() - 2; i++) {
            String key = "level" + (i + 1) + "step";
            String auditValue = data.get(key).toString();
            setAuditValue(dy, auditValue, "level" + (i + 1), i);
        }
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            ImportBillData billData = billDataList.get(i);
            // The id comes from the row itself rather than being generated here.
            dynamicObject.set("id", LongUtil.toLong(ImportHelper.getImportBillProp(billData, "id")));

            String usertype = ImportHelper.getImportBillProp(billData, USERTYPE).toString();

            long usersId;
            // Validation has already ensured the number is in the matching map, so the lookup
            // finds an entry for validated rows.
            if (usertype.equals("bos_user")) {
                Pair<Long, String> user = userMap.get(ImportHelper.getImportBillProp(billData, USERS_NUMBER).toString());
                usersId=user.p1;
            } else {
                Pair<Long, String> userGroup = userGroupMap.get(ImportHelper.getImportBillProp(billData, USERS_NUMBER).toString());
                usersId=userGroup.p1;
            }
            dynamicObject.set("users",usersId);
            dynamicObject.set(USERTYPE,usertype);

            dynamicObject.set("username", ImportHelper.getImportBillProp(billData, "username").toString());
            // Stores the class id resolved in initData, not the number from the file.
            dynamicObject.set("authclass", permClassMap.get(ImportHelper.getImportBillProp(billData, AUTH).toString()));
            dynamicObject.set("model", this.model.getLong("id"));
            dynamicObject.set("data_auth", ImportHelper.getImportBillProp(billData, "data_auth").toString());
            this.buildAudit(dynamicObject, billData.getData());
            dys[i] = dynamicObject;
        }
        return dys;
    }


    /**
     * Swaps "1" and "3" and passes other values through unchanged; for example, "3" becomes "1"
     * and "2" stays "2".
     */
    private String changeToDataPermLogPermEnum(String permission) {
        if (Objects.equals("3", permission)) {
            return "1";
        }
        if(Objects.equals("1", permission)){
            return "3";
        }
        return permission;
    }

    @Override
    protected void afterSaveBatch(List<ImportBillData> validatedBillData, List<BillResult> resultEntries) {
        // Failed results produce no log. The users value of each row is read as a map holding the
        // number, and the logs are written in one batch only when at least one row succeeded.
        List<DynamicObject> logs = Lists.newArrayListWithCapacity(resultEntries.size());
        resultEntries.forEach(t -> {
            if (t.isSucess()) {
                String permission = changeToDataPermLogPermEnum(t.getData().get("data_auth").toString());
                String description = getImportType(t);
                DynamicObject dy = buildDataPermLog(t.getData().get(AUTH).toString(), description, permission, ((Map) t.getData().get("users")).get(NUMBER).toString(), t.getData().get("username").toString());
                logs.add(dy);
            }
        });
        if (!CollectionUtils.isEmpty(logs)) {
            DataPermLogHelper.batchInsertDataPermLog(logs);
        }
    }

    /**
     * The operation name is the bracketed template-import label, then the data-permission label, a
     * dash and the add or modify description.
     */
    private DynamicObject buildDataPermLog(String permClassNumber, String description, String permission, String usernumber, String username) {
        StringBuilder operateName = new StringBuilder()
                .append("【").append(ResManager.loadKDString("模板导入", "DataAuthMainImport_18", "fi-bcm-formplugin", new Object[0])).append("】")
                .append(ResManager.loadKDString("数据权限", "DataAuthMainImport_19", "fi-bcm-formplugin", new Object[0]))
                .append("-").append(description);

        return DataPermLogHelper.newDataPermControlLog(this.modelId, permission, permClassNumber, operateName.toString(), usernumber, username, ctx.getAppId());
    }

    /**
     * A row that carried a stored record was an update; any other row was an insert.
     */
    private String getImportType(BillResult t) {
        Object record = t.getData().get("existingRecordDy");
        if (Objects.isNull(record)) {
            return ResManager.loadKDString("新增", "DataAuthMainImport_20", "fi-bcm-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("修改", "DataAuthMainImport_21", "fi-bcm-formplugin", new Object[0]);
        }
    }

    /**
     * Looks up only the records loaded by the latest initData call, matched by repeat key.
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {

        DynamicObject dynamicObject = this.recordMap.get(getRepeatKey(rowData));
        return Optional.ofNullable(dynamicObject);
    }

    /**
     * The key has the form number|type|classNumber, for example "u01|bos_user|PC01".
     */
    private String getRepeatKey(ImportBillData data) {
        String usersNumber = ImportHelper.getImportBillProp(data, "users.number").toString();
        String userType = ImportHelper.getImportBillProp(data, USERTYPE).toString();
        String auth = ImportHelper.getImportBillProp(data, AUTH).toString();
        return new StringJoiner("|")
                .add(usersNumber)
                .add(userType)
                .add(auth)
                .toString();
    }

    /**
     * Builds the same layout from a stored record, using the class number through authclass, so
     * stored records and file rows produce equal keys.
     */
    private String getRepeatKey(DynamicObject dy) {
        return new StringJoiner("|")
                .add(dy.getString(USERS_NUMBER))
                .add(dy.getString(USERTYPE))
                .add(dy.getString("authclass.number"))
                .toString();
    }

}

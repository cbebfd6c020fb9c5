/*
 * Imports member-permission rows for one model, checking each row against data loaded in bulk and
 * then inserting new records or reusing stored ones. beforeSave calls initData, which fills the
 * model and several lookup maps, all keyed by getPermKey strings: users or user groups, dimension
 * ids, member ids and names, and stored permission records. validateBillData, the build methods
 * and afterSaveBatch all read those maps, so they depend on initData having run first. Update rows
 * reuse the stored record each row carries under "existingRecordDy", while insert rows are built
 * from the cached ids. Each successful insert is then written to the data-permission log.
 */
package kd.fi.bcm.formplugin.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.lang3.StringUtils;

public class MemberPermImport extends AbsCommonImport {
    /**
     * Field list for loading bcm_memberperm records; it contains every column named in PERMKEYS,
     * so stored records can be keyed the same way as import rows.
     */
    private static final String PMSF = "users.number,usertype,username,model.number,model.shownumber,member.number,membertype,dimension.number,permission,range";
    private static final Integer COLLECTIONSIZE = 16;
    /**
     * Column order that makes up a row's identity key, used both for duplicates within the file
     * and for matching stored records; any change must keep both uses in step.
     */
    private static final List<String> PERMKEYS = Lists.newArrayList("model.shownumber",
                            "dimension.number",
                            "membertype",
                            "member.number",
                            "usertype",
                            "users.number",
                            "range",
                            "permission");
    /**
     * Loaded once on the first initData call and reused afterwards; its id and shownumber are used
     * below.
     */
    private DynamicObject model;
    /**
     * Stays null when no stored permissions match the query; getDbOld guards against that.
     */
    private Map<String, DynamicObject> memberPermMap;
    /**
     * Grows across validateBillData calls, so the second row with the same PERMKEYS values is the
     * one rejected.
     */
    private final Set<String> memPermRepeatKeys = Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
    /**
     * Key built from user type and number, mapped to id, name and enable flag.
     */
    private final Map<String, Tuple<Long, String, String>> userTypeRepeatKeysWithIdNameEnable = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
    private final Map<String, Long> dimRepeatKeysWithId = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);
    /**
     * Key built from dimension number, member type and member number, mapped to member id and
     * name.
     */
    private final Map<String, Pair<Long, String>> memTypeRepeatKeysWithIdName = Maps.newHashMapWithExpectedSize(COLLECTIONSIZE);

    /**
     * Runs the checks in order and returns the first failure message; an empty result means the
     * row passed.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        if (!Objects.equals(model.getString("shownumber"),ImportHelper.getImportBillProp(bill, "model.shownumber").toString()))
            return Optional.of(ResManager.loadKDString("无法导入其他体系。", "MemberPermImport_0", "fi-bcm-formplugin", new Object[0]));
        String dimNum = ImportHelper.getImportBillProp(bill, "dimension.number").toString();
        if (Objects.isNull(dimRepeatKeysWithId.get(dimNum)))
            return Optional.of(ResManager.loadKDString("维度编码不存在。", "MemberPermImport_1", "fi-bcm-formplugin", new Object[0]));
        String membertype = ImportHelper.getImportBillProp(bill, "membertype").toString();
        if (Objects.equals(membertype, "bcm_mycompanymembertree"))
            return Optional.of(ResManager.loadKDString("不能直接对我方组织分配成员权限。", "MemberPermImport_2", "fi-bcm-formplugin", new Object[0]));
        if (Objects.equals(membertype, "bcm_definedpropertyvalue"))
            return Optional.of(ResManager.loadKDString("不能直接对自定义属性值分配成员权限。", "MemberPermImport_3", "fi-bcm-formplugin", new Object[0]));
        // initData builds this key with the member type derived from the dimension number, so a
        // row whose membertype differs from that derived value is reported as missing.
        if (Objects.isNull(memTypeRepeatKeysWithIdName.get(getPermKey(Lists.newArrayList(dimNum, membertype, ImportHelper.getImportBillProp(bill, "member.number").toString()))))) {
            return Optional.of(ResManager.loadKDString("维度成员编码不存在。", "MemberPermImport_4", "fi-bcm-formplugin", new Object[0]));
        }
        Tuple<Long, String, String> uIdNameIsUse = userTypeRepeatKeysWithIdNameEnable.get(getPermKey(bill, false, Lists.newArrayList("usertype", "users.number")));
        if (Objects.isNull(uIdNameIsUse))
            return Optional.of(ResManager.loadKDString("用户或用户组不存在。", "MemberPermImport_5", "fi-bcm-formplugin", new Object[0]));
        if (Objects.equals(uIdNameIsUse.p3, "0"))
            return Optional.of(ResManager.loadKDString("用户或用户组被禁用。", "MemberPermImport_6", "fi-bcm-formplugin", new Object[0]));
        // Set.add returns false when the key is already present. Because this check sits after the
        // lookup checks, rows rejected earlier never reserve a key.
        if (!memPermRepeatKeys.add(getPermKey(bill, false, PERMKEYS)))
            return Optional.of(ResManager.loadKDString("该维度成员权限模板内重复。", "MemberPermImport_7", "fi-bcm-formplugin", new Object[0]));
        // Only NEW imports reject rows that already exist; other import types let them through so
        // they can update.
        if (Objects.equals(ImportHelper.getImportType(ctx), ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (dbOld.isPresent())
                return Optional.of(ResManager.loadKDString("该维度成员权限已存在。", "MemberPermImport_8", "fi-bcm-formplugin", new Object[0]));
        }
        return Optional.empty();
    }

    /**
     * Runs one query per user type, walks each dimension once and runs one permission query,
     * rather than querying row by row.
     */
    private void initData(final List<ImportBillData> billdatas) {
        Long modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            model = QueryServiceHelper.queryOne("bcm_model", "id,shownumber", new QFilter[] {
                    new QFilter("id", "=", modelId)
            });
        }
        Map<String, Set<String>> typeUserParmMap = Maps.newHashMapWithExpectedSize(4);
        Set<String> dimNumsSet = Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
        Set<String> memNumsSet = Sets.newHashSetWithExpectedSize(COLLECTIONSIZE);
        for (ImportBillData bd : billdatas) {
            String userNum = ImportHelper.getImportBillProp(bd, "users.number").toString();
            String userType = ImportHelper.getImportBillProp(bd, "usertype").toString();
            // putIfAbsent creates the set already holding the number, and computeIfPresent then
            // adds it again as a no-op; later rows of the same type only take the add path.
            typeUserParmMap.putIfAbsent(userType, Sets.newHashSet(userNum));
            typeUserParmMap.computeIfPresent(userType, (uTK, uNs) -> {
                uNs.add(userNum);
                return uNs;
            });
            dimNumsSet.add(ImportHelper.getImportBillProp(bd, "dimension.number").toString());
            memNumsSet.add(ImportHelper.getImportBillProp(bd, "member.number").toString());
        }
        typeUserParmMap.entrySet().forEach(tUP -> {
            // Only enabled records are queried, so disabled users never enter the user map.
            QFBuilder userQFBuilder = new QFBuilder("enable", "=", "1");
            Set<String> users = tUP.getValue();
            if (!CollectionUtils.isEmpty(users))
                userQFBuilder.add("number", "in", users);
            String uT = tUP.getKey();
            // Plain users are further limited to those whose usertype field holds the id of a
            // visible category-1 user type.
            if (Objects.equals(uT, "bos_user")) {
                QFBuilder usertypeQFBuilder = new QFBuilder("category", "=", "1");
                usertypeQFBuilder.add("isvisible", "=", "1");
                DynamicObjectCollection bos_usertype = QueryServiceHelper.query("bos_usertype", "id", usertypeQFBuilder.toArray());
                QFBuilder userParaQFBuilder = new QFBuilder();
                if (!CollectionUtils.isEmpty(bos_usertype)) {
                    for (DynamicObject but : bos_usertype) {
                        String id = but.getString("id");
                        String[] spliter = {"%,", ",%"};
                        // usertype holds either a single id or a comma-separated list of ids
                        userParaQFBuilder.or("usertype","=",id);
                        // Covers an id at the end, start or middle of a comma list. For id 5 the
                        // patterns are "%,5", "5,%" and "%,5,%"; the exact match on the line above
                        // covers a lone "5".
                        userParaQFBuilder.or(QFilter.ftlike(new String[] {spliter[0] + id, id + spliter[1], String.join(id, spliter) }, new String[] { "usertype" }));
                    }
                }
                userQFBuilder.add(userParaQFBuilder.toList());
            }
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // returned records share a number within one type.
            Map<String, Tuple<Long, String, String>> uTRKWNMid = QueryServiceHelper.query(uT, "id,name,number,enable", userQFBuilder.toArray()).stream().collect(Collectors.toMap(us -> getPermKey(Lists.newArrayList(uT, us.getString("number"))), us -> new Tuple<Long, String, String>(Long.valueOf(us.getLong("id")), us.getString("name"), us.getString("enable"))));
            if (!CollectionUtils.isEmpty(uTRKWNMid))
                userTypeRepeatKeysWithIdNameEnable.putAll(uTRKWNMid);
        });
        dimNumsSet.forEach(dn -> {
            // When no id is found, the dimension is left out, and validation then reports it as
            // missing.
            Long dimensionIdByNum = MemberReader.getDimensionIdByNum(model.getLong("id"), dn);
            if (Objects.nonNull(dimensionIdByNum))
                dimRepeatKeysWithId.put(dn, dimensionIdByNum);
            // Keeps only nodes whose number appears in the file, skipping SHARE-storage nodes so
            // each key maps to the member's own node. memNumsSet spans all dimensions, so matching
            // numbers in other dimensions are cached too.
            for (IDNumberTreeNode idntn : MemberReader.getAllNodeByDimNum(dn, MemberReader.findModelNumberById(modelId))) {
                String num = idntn.getNumber();
                if ((memNumsSet.contains(num) && !Objects.equals(idntn.getStorageType(), StorageTypeEnum.SHARE))) {
                    String dimNum = idntn.getDimNumber();
                    memTypeRepeatKeysWithIdName.put(getPermKey(Lists.newArrayList(dimNum, DimEntityNumEnum.getEntieyNumByNumber(dimNum), num)), new Pair(idntn.getId(), idntn.getName()));
                }
            }
        });
        // Narrows stored permissions by the user ids and member ids found; a filter is skipped
        // when its map is empty.
        QFBuilder pMQFBuilder = new QFBuilder("model.id", "=", modelId);
        if (!CollectionUtils.isEmpty(userTypeRepeatKeysWithIdNameEnable))
            pMQFBuilder.add("users.id", "in", userTypeRepeatKeysWithIdNameEnable.values().stream().map(uTRKWINE -> uTRKWINE.p1).collect(Collectors.toSet()));
        if (!CollectionUtils.isEmpty(memTypeRepeatKeysWithIdName))
            pMQFBuilder.add("member.id", "in", memTypeRepeatKeysWithIdName.values().stream().map(mTRKWIN -> mTRKWIN.p1).collect(Collectors.toSet()));
        DynamicObject[] permMembers = BusinessDataServiceHelper.load("bcm_memberperm", PMSF, pMQFBuilder.toArray());
        // Records with a blank users.number are dropped. When two records give the same key, the
        // later one loaded wins.
        if (!ArrayUtils.isEmpty((Object[])permMembers))
            memberPermMap = Arrays.<DynamicObject>stream(permMembers)
                    .filter(mP -> StringUtils.isNotBlank(mP.getString("users.number")))
                    .collect(Collectors.toMap(mP -> getPermKey(mP, true, PERMKEYS), Function.identity(), (mP1, mp2) -> mp2));
    }

    /**
     * Returns, in row order, the stored record each row carries under "existingRecordDy", without
     * changing any field.
     */
    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            DynamicObject old = (DynamicObject)data.get("existingRecordDy");
            dys[i] = old;
        }
        return dys;
    }

    /**
     * Relies on validation having passed, since a missing user or member key would make the p1
     * lookups throw a NullPointerException.
     */
    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            dynamicObject.set("id", ImportHelper.getImportBillProp(billDataList.get(i), "id"));
            String userType = ImportHelper.getImportBillProp(billDataList.get(i), "usertype").toString();
            dynamicObject.set("usertype", userType);
            // Same user-type and number key that validateBillData looked up, so the cached id and
            // name are reused without another query.
            Tuple<Long, String, String> uIdNameIsUse = userTypeRepeatKeysWithIdNameEnable.get(getPermKey(Lists.newArrayList(userType, ImportHelper.getImportBillProp(billDataList.get(i), "users.number").toString())));
            dynamicObject.set("users", uIdNameIsUse.p1);
            dynamicObject.set("username", uIdNameIsUse.p2);
            String dimNum = ImportHelper.getImportBillProp(billDataList.get(i), "dimension.number").toString();
            dynamicObject.set("dimension", dimRepeatKeysWithId.get(dimNum));
            String membertype = ImportHelper.getImportBillProp(billDataList.get(i), "membertype").toString();
            dynamicObject.set("membertype", membertype);
            // Member type comes from the row, but the key only matches when it equals the type
            // initData derived for that dimension.
            Pair<Long, String> memIdNameProp = memTypeRepeatKeysWithIdName.get(getPermKey(Lists.newArrayList(dimNum, membertype, ImportHelper.getImportBillProp(billDataList.get(i), "member.number").toString())));
            dynamicObject.set("member", memIdNameProp.p1);
            dynamicObject.set("membername", memIdNameProp.p2);
            dynamicObject.set("iscustomprop", Integer.valueOf(0));
            dynamicObject.set("range", ImportHelper.getImportBillProp(billDataList.get(i), "range").toString());
            dynamicObject.set("permission", ImportHelper.getImportBillProp(billDataList.get(i), "permission").toString());
            dynamicObject.set("model", Long.valueOf(this.model.getLong("id")));
            dys[i] = dynamicObject;
        }
        return dys;
    }

    /**
     * The superclass runs first, and then the caches are filled for the whole batch.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initData(billdatas);
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Built from the same PERMKEYS order used to key memberPermMap, so an import row and its
        // stored record give equal keys.
        String permKey = getPermKey(rowData, false, PERMKEYS);
        DynamicObject old = null;
        if (!CollectionUtils.isEmpty(memberPermMap))
            old = memberPermMap.get(permKey);
        return Optional.ofNullable(old);
    }

    /**
     * Logs only successful rows with no "existingRecordDy", that is, inserts; updated rows are not
     * logged here.
     */
    @Override
    protected void afterSaveBatch(List<ImportBillData> validatedBillData, List<BillResult> resultEntries) {
        List<DynamicObject> logs = Lists.newArrayListWithCapacity(resultEntries.size());
        resultEntries.forEach(t -> {
            Object record = t.getData().get("existingRecordDy");
            if ((t.isSucess() && Objects.isNull(record))) {
                Map<String, Object> data = t.getData();
                // The row data holds member, dimension and users as nested maps, each with a
                // "number" entry.
                String memNum = (String)((Map)data.get("member")).get("number");
                String dimNum = (String)((Map)data.get("dimension")).get("number");
                String userNum = (String)((Map)data.get("users")).get("number");
                logs.add(DataPermLogHelper.newMemberPermLog(
                        Long.valueOf(model.getLong("id")),
                        dimNum,
                        memNum,
                        memTypeRepeatKeysWithIdName.get(getPermKey(Lists.newArrayList(dimNum, data.get("membertype").toString(), memNum))).p2,
                        data.get("permission").toString(),
                        null,
                        DataPermLogMultiLangEnum.MemberPermImport_Distribute.getOperateName(),
                        data.get("range").toString(),
                        userNum,
                        userTypeRepeatKeysWithIdNameEnable.get(getPermKey(Lists.newArrayList(data.get("usertype").toString(), userNum))).p2,
                        RequestContext.get().getClient(),
                        RequestContext.get().getLoginIP(),
                        ctx.getAppId()));
            }
        });
        // All log records are written in one batch call, and the call is skipped when nothing was
        // inserted.
        if (!CollectionUtils.isEmpty(logs))
            DataPermLogHelper.batchInsertDataPermLog(logs);
    }
}

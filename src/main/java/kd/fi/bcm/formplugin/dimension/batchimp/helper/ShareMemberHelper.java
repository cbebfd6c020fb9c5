/*
 * Keeps shared (shadow) dimension members in line with the stored member they copy.
 * syncSameParentMembers runs in batches: for each source it finds other audited members with the
 * same model, number and parent number, copies its aggoprt onto them, and saves each batch in its
 * own new transaction. syncStorageSourcePropertyToShare copies source fields onto one shared
 * member in memory; which fields are copied depends on the dimension's number and on whether the
 * source is an extended-dimension member. That method leaves saving the shared member to its
 * caller. The one exception is the account structure part, which assembleAccountOffsetProperty
 * creates or updates immediately.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class ShareMemberHelper {

    /**
     * Each batch of up to 2000 loops over only the batch passed in, and updates other audited
     * members with the same number and parent so their aggoprt matches the source.
     */
    public static void syncSameParentMembers(List<DynamicObject> sourceMembers) {
        BatchProcessHelper.batchHandle(sourceMembers, 2000, source -> {
            // Collects the changed members from every source in the current batch, so the whole
            // batch is written with a single update call.
            List<DynamicObject> needUpdateMembers = new ArrayList<>(16);
            source.forEach(s -> {
                DynamicObject[] needUpdateMember = getSameParentMembers(s.getLong("model.id"), s);
                for (DynamicObject obj : needUpdateMember) {
                    obj.set("aggoprt", s.getInt("aggoprt"));
                    obj.set("modifytime", new Date());
                    needUpdateMembers.add(obj);
                }
            });
            // If no source in the batch has another matching member, the batch returns without
            // opening a transaction.
            if (needUpdateMembers.isEmpty()) {
                return Collections.EMPTY_LIST;
            }
            // A new transaction keeps each batch's save apart from any transaction the caller
            // holds. On failure the batch is rolled back and the error is rethrown as a
            // KDBizException that carries only the message.
            try (TXHandle tx = TX.requiresNew("syncSameParentMembers")) {
                try {
                    SaveServiceHelper.update(needUpdateMembers.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            return Collections.EMPTY_LIST;
        }, null, 4);
    }

    /**
     * The result holds every audited member of the same entity type in the given model that has
     * the same number and the same parent number as member, excluding member itself by id. Only
     * the fields needed to update aggoprt and modifytime are loaded.
     */
    public static DynamicObject[] getSameParentMembers(long modelId, DynamicObject member) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", member.getString("number")));
        filter.and(new QFilter("parent.number", "=", member.getString("parent.number")));
        filter.and(new QFilter("status", "=", OrgStoreStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("id", "!=", member.getLong("id")));
        return BusinessDataServiceHelper.load(member.getDynamicObjectType().getName(), "id,parent.number,aggoprt,modifytime", new QFilter[]{filter});
    }

    public static DynamicObject syncStorageSourcePropertyToShare(long dimensionId, DynamicObject sourceMember, DynamicObject shareMember, boolean isSameParent, String originName) {
        // The shared member's name is captured before any field is overwritten. For Entity
        // dimensions, setNameChangeRd compares it with originName to decide whether the source
        // name replaces it.
        String oldName = shareMember.getString("name");
        // aggoprt is copied only when the caller says both members sit under the same parent;
        // otherwise the shared member keeps its own value.
        if (isSameParent) {
            shareMember.set("aggoprt", sourceMember.get("aggoprt"));
        }

        shareMember.set("number", sourceMember.get("number"));
        shareMember.set("description", sourceMember.get("description"));
        shareMember.set("storagetype", "3");
        // Copies the numbered defined-property slots. For example, three defined properties on the
        // dimension copy dpropertyid1, dpropertyid2 and dpropertyid3.
        for (int i = 1; i <= DefinedPropertyUtil.getDefinedProperty(dimensionId).size(); i++) {
            shareMember.set("dpropertyid" + i, sourceMember.get("dpropertyid" + i));
        }
        // 实体 币种、内部单位属性、责任单位属性、独立核算组织属性、信用代码属性  科目 科目属性
        // 从仓储表复制dimension_id的维度类型
        String entityName = "bcm_dimension";
        // A source of type bcm_structofextend means the dimension id refers to bcm_dimension_ext
        // instead of bcm_dimension. The same flag later switches on the extended-only field
        // copies.
        boolean dimType = "bcm_structofextend".equals(sourceMember.getDynamicObjectType().getName());
        if (dimType) {
            entityName = "bcm_dimension_ext";
        }
        DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, entityName);
        String type = dimensionDy.getString("number");
        // Only non-extended dimensions that are not system dimensions copy datatype and value
        // here. enumitem is copied only when the shared member's type declares that property.
        if (!dimType && !dimensionDy.getBoolean("issysdimension")) {
            // 自定义维度 公式 写回公式
            shareMember.set("datatype", sourceMember.get("datatype"));
            shareMember.set("value", sourceMember.get("value"));
            if (shareMember.getDataEntityType().getProperties().contains("enumitem")) {
                // system维度没有enum，context没有enum
                shareMember.set("enumitem", sourceMember.get("enumitem"));
            }
        }
        // Entity members take their name, simplename and name history through setNameChangeRd. For
        // every other dimension the source name is copied straight across.
        if ("Entity".equals(type)) {
            shareMember.set("currency", sourceMember.get("currency"));
            shareMember.set("ctrlorg", sourceMember.get("ctrlorg"));
            shareMember.set("isinnerorg", sourceMember.get("isinnerorg"));
            shareMember.set("isindependentorg", sourceMember.get("isindependentorg"));
            shareMember.set("creditcode", sourceMember.get("creditcode"));
            // 被共享成员的新名称/曾用名
            setNameChangeRd(sourceMember, shareMember, oldName, originName);
        } else {
            shareMember.set("name", sourceMember.get("name"));
        }
        if ("Account".equals(type)) {
            shareMember.set("islosscarry", sourceMember.get("islosscarry"));
            shareMember.set("iscaltype", sourceMember.get("iscaltype"));
            shareMember.set("datatype", sourceMember.get("datatype"));
            shareMember.set("simplename", sourceMember.get("simplename"));
            shareMember.set("accountuse", sourceMember.get("accountuse"));
            shareMember.set("accounttype", sourceMember.get("accounttype"));
            shareMember.set("drcrdirect", sourceMember.get("drcrdirect"));
            shareMember.set("isparticipmerge", sourceMember.get("isparticipmerge"));
            shareMember.set("isrelateorg", sourceMember.get("isrelateorg"));
            shareMember.set("value", sourceMember.get("value"));
            // Copies the source's account-offset flag into the shared member's structure part,
            // creating and saving that part if the shared member has none.
            assembleAccountOffsetProperty(sourceMember, shareMember);
            if (shareMember.getDataEntityType().getProperties().containsKey("enumitem")) {
                shareMember.set("enumitem", sourceMember.get("enumitem"));
            }
            shareMember.set("exchange", sourceMember.get("exchange"));
            shareMember.set("entryrate", sourceMember.get("entryrate"));
            // 影子成员新版币种承载更新源头同步
            shareMember.set("assostoremem", sourceMember.get("assostoremem"));
            // 科目影子成员生效设置导入
            if ("bcm_accountmembertree".equals(sourceMember.getDynamicObjectType().getName())) {
                Long storeMemberId = sourceMember.getLong("id");
                // Effective settings are copied only when source and shared member are different
                // records. A call where both carry the same id skips this step.
                if (!storeMemberId.equals(shareMember.getLong("id"))) {
                    // 科目生效设置向影子成员同步
                    ImportHelper.syncDimmEffectiveSetting(sourceMember.getDynamicObjectCollection("dm_entry"), shareMember);
                }
            }
        }

        if ("Period".equals(type)) {
            shareMember.set("simplename", sourceMember.get("simplename"));
            shareMember.set("effmonth", sourceMember.get("effmonth"));
            shareMember.set("effday", sourceMember.get("effday"));
            shareMember.set("expmonth", sourceMember.get("expmonth"));
            shareMember.set("expday", sourceMember.get("expday"));
        }
        if ("Process".equals(type)) {
            shareMember.set("enablehisrec", sourceMember.get("enablehisrec"));
            shareMember.set("dchangetype", sourceMember.get("dchangetype"));
            shareMember.set("datasource", sourceMember.get("datasource"));
        }
        if ("AuditTrail".equals(type)) {
            shareMember.set("datasource", sourceMember.get("datasource"));
            // 影子成员新版币种承载更新源头同步
            shareMember.set("assostoremem", sourceMember.get("assostoremem"));
        }
        if ("ChangeType".equals(type)) {
            shareMember.set("isyearendchargeagaint", sourceMember.get("isyearendchargeagaint"));
            shareMember.set("datatype", sourceMember.get("datatype"));
            shareMember.set("changeway", sourceMember.get("changeway"));
            shareMember.set("isexchange", sourceMember.get("isexchange"));
        }
        if ("Scenario".equals(type)) {
            shareMember.set("dchangetype", sourceMember.getString("dchangetype"));
            shareMember.set("enablehisrec", sourceMember.getString("enablehisrec"));
        }

        if ("bcm_userdefinedmembertree".equals(sourceMember.getDynamicObjectType().getName())) {
            // 影子成员新版币种承载更新源头同步
            shareMember.set("assostoremem", sourceMember.get("assostoremem"));
        }

        if (dimType) {
            shareMember.set("simplename", sourceMember.getString("simplename"));
            shareMember.set("description", sourceMember.getString("description"));
            shareMember.set("exchange", sourceMember.getString("exchange"));
            shareMember.set("entryrate", sourceMember.getString("entryrate"));
            shareMember.set("datatype", sourceMember.getString("datatype"));

            // 影子成员的对方多级维度承载
            Object mapped = ThreadCache.get(dimensionId);
            if (mapped != null) {
                String fieldMapped = ((Map<Long, String>) mapped).get(shareMember.getLong("id"));
                if (StringUtils.isNotEmpty(fieldMapped)) {
                    shareMember.set("fieldmapped", fieldMapped);
                }
            }
        }

        // 更新修改信息
        updateModifyInfo(shareMember);
        return shareMember;
    }

    /**
     * Does nothing when the source has no structure part.
     */
    private static void assembleAccountOffsetProperty(DynamicObject sourceMember, DynamicObject shareMember) {
        // 科目结构偏移属性
        DynamicObject sourceMemberPart = sourceMember.getDynamicObject("accountpart");
        if (sourceMemberPart == null) {
            return;
        }
        // 同一模型下影子成员的结构属相对应影源成员结构属性偏移
        DynamicObject accountPartDy = shareMember.getDynamicObject("accountpart");
        if (Objects.isNull(accountPartDy)) { // 影子成员为空，新建一条
            // With no part on the shared member, a new part is saved at once and linked by its id.
            // An existing part is updated in place and saved.
            long newPartId = createNewAccountPart(sourceMemberPart.getBoolean("isaccountoffset"));
            // 补上关联
            shareMember.set("accountpart", newPartId);
        } else {
            // 已经存在，更新即可
            accountPartDy.set("isaccountoffset", sourceMemberPart.getBoolean("isaccountoffset"));
            SaveServiceHelper.update(new DynamicObject[]{accountPartDy});
        }
    }

    /**
     * Saves a new bcm_structofaccountp row with a freshly generated global id and the given offset
     * flag, then returns the id of the first saved object.
     */
    private static long createNewAccountPart(boolean userDefinedIsAccountOffset) {
        DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
        newPartDy.set("id", DBServiceHelper.genGlobalLongId());
        newPartDy.set("isaccountoffset", userDefinedIsAccountOffset);
        DynamicObject part = (DynamicObject) SaveServiceHelper.save(newPartDy.getDynamicObjectType(), new DynamicObject[]{newPartDy})[0];
        return part.getLong("id");
    }

    private static void setNameChangeRd(DynamicObject sourceMember, DynamicObject shareMember, String oldName, String originName) {
        DynamicObjectCollection sourceRecords = sourceMember.getDynamicObjectCollection("namechangerds");
        // Runs only when the shared member's name still equals originName, meaning the name was
        // not changed separately. In that case its name history is replaced with copies of the
        // source's records.
        if (oldName.equals(originName)) {
            // 影子成员名称未被修改时，同步影源成员名称及曾用名
            shareMember.set("name", sourceMember.getString("name"));
            shareMember.set("simplename", sourceMember.getString("simplename"));
            shareMember.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection nameRecords = shareMember.getDynamicObjectCollection("namechangerds");
            nameRecords.clear();
            sourceRecords.forEach(s -> {
                DynamicObject newRow = nameRecords.addNew();
                newRow.set("namerds", s.getString("namerds"));
                newRow.set("simplenamerds", s.getString("simplenamerds"));
                newRow.set("nameeffdate", s.getDate("nameeffdate"));
                newRow.set("nameexpdate", s.getDate("nameexpdate"));
                newRow.set("namemodifytime", TimeServiceHelper.now());
                newRow.set("namemodifier", s.get("namemodifier"));
                // seq is read after addNew, so the copied rows are numbered 1, 2, 3 and so on, in
                // source order.
                newRow.set("seq", nameRecords.size());
            });
            shareMember.set("namechangerds", nameRecords);
        }
    }

    /**
     * Converting the current local time through the system time zone gives a Date for the present
     * moment, stored as modifytime.
     */
    private static void updateModifyInfo(DynamicObject dy) {
        dy.set("enable", "1");
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        Date createTime = Date.from(instant);
        dy.set("modifytime", createTime);
        dy.set("modifier", RequestContext.get().getUserId());
    }


}

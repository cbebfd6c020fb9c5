package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

public class SaveDimMemberHelper {

    /* The member change log, which the dimension manager's change log list and the Excel side's member refresh read. */
    private static final String LOG_ENTITY = "bcm_dimensionmodifylog";

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    public static Object batchSaveLog(DynamicObject[] memberDds) {
        // New members (imported): one NEW log row each.
        batchSaveLog(memberDds, DimMemberOperateTypeEnum.NEW);
        return memberDds == null ? 0 : memberDds.length;
    }

    public static void batchSaveLog(DynamicObject[] allMemTrees, DimMemberOperateTypeEnum selectedRows) {
        if (allMemTrees == null || allMemTrees.length == 0) {
            return;
        }
        saveLog(java.util.Arrays.asList(allMemTrees), selectedRows);
    }

    public static List<DynamicObject> generateDimIntroduceSynchroLog(String entityName, Set<Long> updateList, Map<Long,String> nameMap, long userId) {
        // SYSTEM_IMPORT log rows for the members whose name the introduction changed (old name -> new name from nameMap).
        List<DynamicObject> logs = new ArrayList<>();
        if (updateList == null || updateList.isEmpty()) {
            return logs;
        }
        for (DynamicObject m : QueryServiceHelper.query(entityName, "id,number,name,model,dimension", new QFilter("id", "in", new ArrayList<>(updateList)).toArray())) {
            String newName = nameMap == null ? null : nameMap.get(m.getLong("id"));
            logs.add(newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                    m.getString("name"), newName, userId, 1, currentIp()));
        }
        return logs;
    }

    public static DynamicObject newMemberModifyLog(long modelId, long dimensionId, Long primaryKeyValue, String number, String name, String operatetype, String operatename, String oldParentNumber, String newName, long currUserId, int clientType, String loginIP) {
        // One member change: model, dimension, member (id, number, name), operation (type, name), old and new value,
        // operator, count of members and client address.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", modelId);
        log.set("dimension", dimensionId);
        log.set("memberid", primaryKeyValue == null ? 0L : primaryKeyValue);
        log.set("membernumber", number);
        log.set("membername", name);
        log.set("operatetype", operatetype);
        log.set("operatename", operatename);
        log.set("oldvalue", oldParentNumber);
        log.set("newvalue", newName);
        log.set("operator", currUserId);
        log.set("count", clientType);
        log.set("ip", loginIP);
        log.set("operatetime", new java.util.Date());
        log.set("createtime", log.get("operatetime"));
        return log;
    }

    public static void saveBatchImportUpdateLog(List<DynamicObject> members, DimMemberOperateTypeEnum dimMemberOperateTypeEnum, Function<Long,DynamicObject> originById) {
        // Updated members of an import, each with its name before (from originById) and after.
        if (members == null || members.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(members.size());
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject m : members) {
            DynamicObject origin = originById == null ? null : originById.apply(m.getLong("id"));
            logs.add(newMemberModifyLog(refId(m, "model"), refId(m, "dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    dimMemberOperateTypeEnum.getValue(), dimMemberOperateTypeEnum.getName(), origin == null ? null : origin.getString("name"), m.getString("name"), userId, 1, currentIp()));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void saveDeleteLog(String menberentityid, Set<String> strIds, long userId) {
        // One DELETE log row per member id given (read before the rows go).
        if (strIds == null || strIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(strIds.size());
        for (String id : strIds) {
            ids.add(Long.valueOf(id));
        }
        List<DynamicObject> logs = new ArrayList<>(ids.size());
        Set<Long> found = new java.util.HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query(menberentityid, "id,number,name,model,dimension", new QFilter("id", "in", ids).toArray())) {
            found.add(m.getLong("id"));
            logs.add(newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    DimMemberOperateTypeEnum.DELETE.getValue(), DimMemberOperateTypeEnum.DELETE.getName(), null, null, userId, 1, currentIp()));
        }
        for (Long id : ids) {
            if (!found.contains(id)) {
                logs.add(newMemberModifyLog(0L, 0L, id, null, null, DimMemberOperateTypeEnum.DELETE.getValue(),
                        DimMemberOperateTypeEnum.DELETE.getName(), null, null, userId, 1, currentIp()));
            }
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void saveLog(DynamicObject extDimMemb) {
        // A saved member: NEW when it was not read from the store, EDIT otherwise.
        if (extDimMemb == null) {
            return;
        }
        DimMemberOperateTypeEnum type = extDimMemb.getDataEntityState().getFromDatabase() ? DimMemberOperateTypeEnum.EDIT : DimMemberOperateTypeEnum.NEW;
        saveLog(java.util.Collections.singletonList(extDimMemb), type);
    }

    public static void saveLog(List<DynamicObject> listobj, DimMemberOperateTypeEnum type) {
        if (listobj == null || listobj.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(listobj.size());
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject m : listobj) {
            logs.add(newMemberModifyLog(refId(m, "model"), refId(m, "dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    type.getValue(), type.getName(), null, null, userId, 1, currentIp()));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void savePasteMemberOperateLog(DynamicObject cutMember, DynamicObject pasteMember) {
        // A cut member pasted under another: CUT, with the old and the new parent number.
        if (cutMember == null) {
            return;
        }
        Object oldParent = cutMember.containsProperty("parent") ? cutMember.get("parent") : null;
        String oldParentNumber = oldParent instanceof DynamicObject ? ((DynamicObject) oldParent).getString("number") : null;
        String newParentNumber = pasteMember == null ? null : pasteMember.getString("number");
        DynamicObject log = newMemberModifyLog(refId(cutMember, "model"), refId(cutMember, "dimension"), cutMember.getLong("id"), cutMember.getString("number"),
                cutMember.getString("name"), DimMemberOperateTypeEnum.CUT.getValue(), DimMemberOperateTypeEnum.CUT.getName(), oldParentNumber,
                newParentNumber, kd.bos.context.RequestContext.get().getCurrUserId(), 1, currentIp());
        batchInsertDimMemberModifyLog(java.util.Collections.singletonList(log));
    }

    public static void saveSingleMemberOperateLog(String entityName, long selectMemberId, long userId, DimMemberOperateTypeEnum dimMemberOperateTypeEnum) {
        DynamicObject m = QueryServiceHelper.queryOne(entityName, "id,number,name,model,dimension", new QFilter("id", "=", selectMemberId).toArray());
        if (m == null) {
            return;
        }
        DynamicObject log = newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), selectMemberId, m.getString("number"), m.getString("name"),
                dimMemberOperateTypeEnum.getValue(), dimMemberOperateTypeEnum.getName(), null, null, userId, 1, currentIp());
        batchInsertDimMemberModifyLog(java.util.Collections.singletonList(log));
    }

    /** The id of a reference field given as an object or as a plain id (0 when absent). */
    private static long refId(DynamicObject dy, String field) {
        if (!dy.containsProperty(field)) {
            return 0L;
        }
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    private static String currentIp() {
        return kd.bos.context.RequestContext.get().getLoginIP();
    }
}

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

    /* The member change log; the first commit writes it only through this helper and names no entity for it. */
    private static final String LOG_ENTITY = "bcm_dimmembermodifylog";

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> arg0) {
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(arg0.toArray(new DynamicObject[0]));
    }

    public static Object batchSaveLog(DynamicObject[] arg0) {
        // New members (imported): one NEW log row each.
        batchSaveLog(arg0, DimMemberOperateTypeEnum.NEW);
        return arg0 == null ? 0 : arg0.length;
    }

    public static void batchSaveLog(DynamicObject[] arg0, DimMemberOperateTypeEnum arg1) {
        if (arg0 == null || arg0.length == 0) {
            return;
        }
        saveLog(java.util.Arrays.asList(arg0), arg1);
    }

    public static List<DynamicObject> generateDimIntroduceSynchroLog(String arg0, Set<Long> arg1, Map<Long,String> arg2, long arg3) {
        // SYSTEM_IMPORT log rows for the members whose name the introduction changed (old name -> new name from arg2).
        List<DynamicObject> logs = new ArrayList<>();
        if (arg1 == null || arg1.isEmpty()) {
            return logs;
        }
        for (DynamicObject m : QueryServiceHelper.query(arg0, "id,number,name,model,dimension", new QFilter("id", "in", new ArrayList<>(arg1)).toArray())) {
            String newName = arg2 == null ? null : arg2.get(m.getLong("id"));
            logs.add(newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                    m.getString("name"), newName, arg3, 1, currentIp()));
        }
        return logs;
    }

    public static DynamicObject newMemberModifyLog(long arg0, long arg1, Long arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, long arg9, int arg10, String arg11) {
        // One member change: model, dimension, member (id, number, name), operation (type, name), old and new value,
        // operator, count of members and client address.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", arg0);
        log.set("dimension", arg1);
        log.set("memberid", arg2 == null ? 0L : arg2);
        log.set("membernumber", arg3);
        log.set("membername", arg4);
        log.set("operatetype", arg5);
        log.set("operatename", arg6);
        log.set("oldvalue", arg7);
        log.set("newvalue", arg8);
        log.set("operator", arg9);
        log.set("count", arg10);
        log.set("ip", arg11);
        log.set("operatetime", new java.util.Date());
        return log;
    }

    public static void saveBatchImportUpdateLog(List<DynamicObject> arg0, DimMemberOperateTypeEnum arg1, Function<Long,DynamicObject> arg2) {
        // Updated members of an import, each with its name before (from arg2) and after.
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(arg0.size());
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject m : arg0) {
            DynamicObject origin = arg2 == null ? null : arg2.apply(m.getLong("id"));
            logs.add(newMemberModifyLog(refId(m, "model"), refId(m, "dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    arg1.getValue(), arg1.getName(), origin == null ? null : origin.getString("name"), m.getString("name"), userId, 1, currentIp()));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void saveDeleteLog(String arg0, Set<String> arg1, long arg2) {
        // One DELETE log row per member id given (read before the rows go).
        if (arg1 == null || arg1.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(arg1.size());
        for (String id : arg1) {
            ids.add(Long.valueOf(id));
        }
        List<DynamicObject> logs = new ArrayList<>(ids.size());
        Set<Long> found = new java.util.HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query(arg0, "id,number,name,model,dimension", new QFilter("id", "in", ids).toArray())) {
            found.add(m.getLong("id"));
            logs.add(newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    DimMemberOperateTypeEnum.DELETE.getValue(), DimMemberOperateTypeEnum.DELETE.getName(), null, null, arg2, 1, currentIp()));
        }
        for (Long id : ids) {
            if (!found.contains(id)) {
                logs.add(newMemberModifyLog(0L, 0L, id, null, null, DimMemberOperateTypeEnum.DELETE.getValue(),
                        DimMemberOperateTypeEnum.DELETE.getName(), null, null, arg2, 1, currentIp()));
            }
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void saveLog(DynamicObject arg0) {
        // A saved member: NEW when it was not read from the store, EDIT otherwise.
        if (arg0 == null) {
            return;
        }
        DimMemberOperateTypeEnum type = arg0.getDataEntityState().getFromDatabase() ? DimMemberOperateTypeEnum.EDIT : DimMemberOperateTypeEnum.NEW;
        saveLog(java.util.Collections.singletonList(arg0), type);
    }

    public static void saveLog(List<DynamicObject> arg0, DimMemberOperateTypeEnum arg1) {
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(arg0.size());
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        for (DynamicObject m : arg0) {
            logs.add(newMemberModifyLog(refId(m, "model"), refId(m, "dimension"), m.getLong("id"), m.getString("number"), m.getString("name"),
                    arg1.getValue(), arg1.getName(), null, null, userId, 1, currentIp()));
        }
        batchInsertDimMemberModifyLog(logs);
    }

    public static void savePasteMemberOperateLog(DynamicObject arg0, DynamicObject arg1) {
        // A cut member pasted under another: CUT, with the old and the new parent number.
        if (arg0 == null) {
            return;
        }
        Object oldParent = arg0.containsProperty("parent") ? arg0.get("parent") : null;
        String oldParentNumber = oldParent instanceof DynamicObject ? ((DynamicObject) oldParent).getString("number") : null;
        String newParentNumber = arg1 == null ? null : arg1.getString("number");
        DynamicObject log = newMemberModifyLog(refId(arg0, "model"), refId(arg0, "dimension"), arg0.getLong("id"), arg0.getString("number"),
                arg0.getString("name"), DimMemberOperateTypeEnum.CUT.getValue(), DimMemberOperateTypeEnum.CUT.getName(), oldParentNumber,
                newParentNumber, kd.bos.context.RequestContext.get().getCurrUserId(), 1, currentIp());
        batchInsertDimMemberModifyLog(java.util.Collections.singletonList(log));
    }

    public static void saveSingleMemberOperateLog(String arg0, long arg1, long arg2, DimMemberOperateTypeEnum arg3) {
        DynamicObject m = QueryServiceHelper.queryOne(arg0, "id,number,name,model,dimension", new QFilter("id", "=", arg1).toArray());
        if (m == null) {
            return;
        }
        DynamicObject log = newMemberModifyLog(m.getLong("model"), m.getLong("dimension"), arg1, m.getString("number"), m.getString("name"),
                arg3.getValue(), arg3.getName(), null, null, arg2, 1, currentIp());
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

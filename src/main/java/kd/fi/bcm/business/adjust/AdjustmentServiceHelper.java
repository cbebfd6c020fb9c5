package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustValidatorExecutor;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.Pair;

public class AdjustmentServiceHelper {

    public static boolean adjustNumberIsExist(AdjustModel adjust, String number) {
        // Another adjustment of the same model, year, scenario and period already has the number.
        return adjustNumberIsExist(adjust.getId(), adjust.getModelId(), adjust.getYearId(), adjust.getScenarioId(), adjust.getPeriodId(), number);
    }

    public static boolean adjustNumberIsExist(Long adjustId, Long modelId, long yearId, long scenarioId, long periodId, String number) {
        // Arguments: the adjustment's own id (left out of the search), model, year, scenario, period, number.
        QFilter filter = adjustNumberFilter(modelId, yearId, scenarioId, periodId, number);
        if (adjustId != null && adjustId != 0L) {
            filter.and(new QFilter("id", "!=", adjustId));
        }
        return QueryServiceHelper.exists("bcm_rptadjust", filter.toArray());
    }

    private static QFilter adjustNumberFilter(Object model, Object year, Object scenario, Object period, String number) {
        QFilter filter = new QFilter("model", "=", toLongId(model));
        filter.and(new QFilter("year", "=", toLongId(year)));
        filter.and(new QFilter("scenario", "=", toLongId(scenario)));
        filter.and(new QFilter("period", "=", toLongId(period)));
        filter.and(new QFilter("number", "=", number));
        return filter;
    }

    private static long toLongId(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public static Set<String> collectUnAuditAdjust(long modelId, long scenarioId, long yearId, long periodId, DynamicObjectCollection orgs) {
        // Arguments: model, scenario, year, period, org tree rows; result: ids (as text) of the orgs
        // that still have an adjustment which is neither audited nor ratified.
        Set<String> result = new java.util.HashSet<>();
        if (orgs == null || orgs.isEmpty()) {
            return result;
        }
        Set<Long> orgIds = new java.util.HashSet<>();
        for (DynamicObject org : orgs) {
            Object id = org.get("id");
            if (id instanceof Number) {
                orgIds.add(((Number) id).longValue());
            } else if (id != null && id.toString().matches("-?\\d+")) {
                orgIds.add(Long.parseLong(id.toString()));
            }
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("scenario", "=", scenarioId));
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("entity", "in", orgIds));
        filter.and(new QFilter("status", "not in", new String[] {"D", "F"}));
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjust", "entity", filter.toArray())) {
            result.add(String.valueOf(row.getLong("entity")));
        }
        return result;
    }

    /**
     * The model's default conversion rate of adjustments (bcm_adjustconvertset.defaultrate, the closing rate where
     * the model sets none), read through the entity cache as the entry copy's check (MultipleMemberF74AdjustPlugin) reads it.
     */
    public static String getDefaultCvtRate(long modelId) {
        DynamicObject convertSet = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustconvertset",
                new QFilter[] {new QFilter("model", "=", modelId)});
        String rateNumber = convertSet == null ? null : convertSet.getString("defaultrate");
        return rateNumber == null || rateNumber.isEmpty() ? "ClosingRate" : rateNumber;
    }

    public static int getDimensionNoPermAndRead(long modelId, long memberId, String dimensionNumber) {
        // Arguments: model, member, dimension number; result: the current user's permission value
        // (PermEnum) on the member, read-write when no no-permission/read-only row applies.
        Long dimensionId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
        if (dimensionId == null || dimensionId == 0L) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue();
        }
        Map<Long, Integer> perms = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getNoPermAndReadPermission(
                kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber), dimensionId, modelId);
        Integer perm = perms.get(memberId);
        return perm == null ? kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue() : perm;
    }

    public static List<LossCarryScheme> getOverYearCopyConfig(long modelId) {
        // The model's cross-year carry schemes (bcm_annualaccount rows), in their sequence order.
        List<LossCarryScheme> schemes = new ArrayList<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_annualaccount", "*",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            schemes.add(new LossCarryScheme(row));
        }
        return schemes;
    }

    public static Map<String,Pair<Boolean,String>> getUserDefineDimSet(long modelId, Object permClass) {
        // Arguments: model, permission class. Result: dimension number -> (hidden, id of the default
        // member that stands for it, "0" when none is set). The settings are the model's dimension
        // settings (ishide/hidedefaults); no per-permission-class override is stored in this repo.
        Map<String, Pair<Boolean, String>> result = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,ishide,hidedefaults",
                new QFilter("model", "=", modelId).toArray())) {
            Object hideDefault = dim.get("hidedefaults");
            String memberId = hideDefault == null || hideDefault.toString().isEmpty() ? "0" : String.valueOf(toLongId(hideDefault));
            result.put(dim.getString("number"), Pair.onePair(dim.getBoolean("ishide") && !"0".equals(memberId), memberId));
        }
        return result;
    }

    public static Pair<Boolean,String> getUserDefineDimSet(long modelId, String dimensionNumber, Object permClass) {
        // Arguments: model, dimension number, permission class.
        Pair<Boolean, String> set = getUserDefineDimSet(modelId, permClass).get(dimensionNumber);
        return set == null ? Pair.onePair(Boolean.FALSE, "0") : set;
    }

    public static boolean hasPermClassWriteTCache(String entity, String modelId, long objectId) {
        // Arguments: entity, model id (text), object id. The current user may write the object
        // unless its permission class gives no permission or read-only (objects without a class,
        // and model administrators, may write).
        ArrayList<Long> ids = new ArrayList<>(1);
        ids.add(objectId);
        com.google.common.collect.ArrayListMultimap<String, Long> perms = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper
                .getPermissionMapBatch(entity, modelId, String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), ids);
        return !perms.get(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(objectId)
                && !perms.get(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(objectId);
    }

    public static boolean isBigicmalCol(String column) {
        // The amount columns of an adjustment entry (hidden where the user lacks permission).
        if (column == null) {
            return false;
        }
        switch (column) {
            case "debit":
            case "credit":
            case "rate":
            case "summoney":
            case "cvtbeforedebit":
            case "cvtbeforecredit":
            case "cvtbeforesummoney":
                return true;
            default:
                return false;
        }
    }

    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // Arguments: model, year, scenario, period, number of a new adjustment.
        return QueryServiceHelper.exists("bcm_rptadjust", adjustNumberFilter(modelId, yearId, scenarioId, periodId, number).toArray());
    }

    public static Pair<String,String> requestMutex(long adjustId) {
        // Takes the edit lock of the adjustment (id, "bcm_rptadjust", "adjustdata", as released by the
        // adjustment form). p1: the lock holder's user id; p2: a message when another user holds it.
        String id = String.valueOf(adjustId);
        boolean locked = kd.fi.bcm.business.serviceHelper.MutexServiceHelper.request(id, "bcm_rptadjust", "adjustdata");
        Map<String, String> lockInfo = kd.fi.bcm.business.serviceHelper.MutexServiceHelper.getLockInfo(id, "bcm_rptadjust", "adjustdata");
        String holder = lockInfo.get("userid");
        if (locked) {
            return Pair.onePair(holder, null);
        }
        return Pair.onePair(holder, String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                "数据正在被用户“%s”编辑，当前为只读。", "AdjustmentServiceHelper_0", "fi-bcm-business"), holder));
    }

    /**
     * Records where continued adjustments come from (bcm_adjustcontinuehis, which the continuation
     * history list shows): a saved adjustment that continues another (extendfrom) gets a row naming
     * it, the one it continues (lastadjust) and the first of the chain (sourceadjust), once.
     */
    public static void saveContinueHistory(ArrayList<DynamicObject> adjusts) {
        List<DynamicObject> history = new ArrayList<>(adjusts.size());
        for (DynamicObject adjust : adjusts) {
            long lastId = toLongId(adjust.get("extendfrom"));
            long adjustId = toLongId(adjust.get("id"));
            if (lastId == 0L || adjustId == 0L || QueryServiceHelper.exists("bcm_adjustcontinuehis", new QFilter("adjust", "=", adjustId).toArray())) {
                continue;
            }
            DynamicObject lastHistory = QueryServiceHelper.queryOne("bcm_adjustcontinuehis", "sourceadjust", new QFilter("adjust", "=", lastId).toArray());
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehis");
            row.set("adjust", adjustId);
            row.set("lastadjust", lastId);
            row.set("sourceadjust", lastHistory == null || lastHistory.getLong("sourceadjust") == 0L ? lastId : lastHistory.getLong("sourceadjust"));
            row.set("createtime", new java.util.Date());
            history.add(row);
        }
        if (!history.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(history.toArray(new DynamicObject[0]));
        }
    }

    public static String toString_Adj(Throwable error) {
        // The message shown to the user: the exception's own message, else its class and stack.
        if (error == null) {
            return "";
        }
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            return error.getMessage();
        }
        java.io.StringWriter out = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    public static String toString_Adj(Exception error) {
        return toString_Adj((Throwable) error);
    }

    public static Long transformDimid(DynamicObject row, String field) {
        // The member id held in the given field (a member reference, an id or its text); null when absent.
        if (row == null || field == null) {
            return null;
        }
        Object value = row.get(field);
        return value == null ? null : toLongId(value);
    }

    /**
     * Marks the entry rows of the check records (record id -> the adjustment they are linked to, " " when
     * none) as linked to an adjustment or not.
     */
    public static void updateCheckEntryState(Map<Long,String> idMap, boolean linked) {
        if (idMap == null || idMap.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,entryentity.linkstatus,entryentity.linkadjust",
                new QFilter[]{new QFilter("id", "in", idMap.keySet())});
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                // No caller names the entry fields that keep the linkage: "linkstatus" ("1" linked) and "linkadjust" chosen.
                entry.set("linkstatus", linked ? "1" : "0");
                entry.set("linkadjust", linked ? idMap.get(record.getLong("id")) : " ");
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(records);
    }

    /**
     * Whether an adjustment may be written in the operation's scenario: in a quoted scenario only an
     * adjustment of that scenario, and only for versioned organisations (the merge node of a related
     * process, else the organisation of each entry row); false with the message otherwise.
     */
    public static Pair<Boolean,String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDatas) {
        long modelId = ctx.getModelId();
        if (!kd.fi.bcm.business.mergecontrol.MergeControlHelper.isQuoteScene(modelId, ctx.getScenarioId())) {
            return Pair.onePair(Boolean.TRUE, "");
        }
        long scenarioId = toLongId(adjust.get("scenario"));
        if (ctx.getScenarioId() != 0L && scenarioId != ctx.getScenarioId()) {
            return Pair.onePair(Boolean.FALSE, kd.bos.dataentity.resource.ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business"));
        }
        long yearId = toLongId(adjust.get("year"));
        long periodId = toLongId(adjust.get("period"));
        Object process = adjust.get("process");
        String processNumber = process instanceof DynamicObject ? ((DynamicObject) process).getString("number") : (process == null ? null : process.toString());
        List<Long> orgIds = new ArrayList<>(8);
        if (kd.fi.bcm.common.OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
            orgIds.add(toLongId(adjust.get("entity")));
        } else {
            for (DynamicObject data : adjustDatas) {
                orgIds.add(toLongId(data.get("entity")));
            }
        }
        StringBuilder messages = new StringBuilder();
        for (Long orgId : new java.util.LinkedHashSet<>(orgIds)) {
            if (!kd.fi.bcm.business.mergecontrol.MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId)) {
                messages.append(kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator.packErrorMsg(
                        kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, orgId).getNumber(), ctx.getFyNum(), ctx.getPeriodNum()));
            }
        }
        return Pair.onePair(messages.length() == 0, messages.toString());
    }

    /**
     * Runs the checks the caller sets up on the adjustment bills (bcm_rptadjust) with the given
     * ids and their entry rows (bcm_rptadjustdata); bills no check rejects are the successful ones.
     */
    public static OperationResult checkAdjustByValidator(long modelId, List<Object> ids, Consumer<AdjustValidatorExecutor> setUp) {
        AdjustValidatorExecutor executor = new AdjustValidatorExecutor();
        setUp.accept(executor);
        OperationResult result = executor.getValidateResult();
        DynamicObject[] bills = BusinessDataServiceHelper.load("bcm_rptadjust", "id,model,entity,scenario,year,period,journaltype",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Object, List<DynamicObject>> entries = new HashMap<>(bills.length * 2);
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "*", new QFilter[]{new QFilter("adjust", "in", ids)})) {
            entries.computeIfAbsent(row.get("adjust"), k -> new ArrayList<>(8)).add(row);
        }
        java.util.Set<Object> failed = new java.util.HashSet<>(8);
        for (AbstractValidator validator : executor.getValidators()) {
            validator.setCtx(executor.getCtx());
            for (DynamicObject bill : bills) {
                validator.validate(bill, entries.getOrDefault(bill.getPkValue(), new ArrayList<>(0)));
            }
            for (Object[] error : validator.getErrors()) {
                OperateErrorInfo info = new OperateErrorInfo(String.valueOf(error[2]), kd.bos.entity.validate.ErrorLevel.Error, error[0]);
                info.setMessage(String.valueOf(error[1]));
                result.addErrorInfo(info);
                failed.add(error[0]);
            }
        }
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill.getPkValue())) {
                result.addSuccessPkId(bill.getPkValue());
            }
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }
}

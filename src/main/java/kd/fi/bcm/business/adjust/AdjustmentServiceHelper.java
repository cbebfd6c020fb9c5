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

    public static boolean adjustNumberIsExist(AdjustModel arg0, String arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean adjustNumberIsExist(Long arg0, Long arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
        return false;
    }

    public static Set<String> collectUnAuditAdjust(long arg0, long arg1, long arg2, long arg3, DynamicObjectCollection arg4) {
        // TODO behaviour
        return null;
    }

    public static void getDefaultCvtRate(long arg0) {
        // TODO behaviour
    }

    public static int getDimensionNoPermAndRead(long arg0, long arg1, String arg2) {
        // TODO behaviour
        return 0;
    }

    public static List<LossCarryScheme> getOverYearCopyConfig(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Pair<Boolean,String>> getUserDefineDimSet(long arg0, Object arg1) {
        // TODO behaviour
        return null;
    }

    public static Pair<Boolean,String> getUserDefineDimSet(long arg0, String arg1, Object arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean hasPermClassWriteTCache(String arg0, String arg1, long arg2) {
        // TODO behaviour
        return false;
    }

    public static boolean isBigicmalCol(String arg0) {
        // TODO behaviour
        return false;
    }

    public static boolean newAdjustNumberIsExist(Object arg0, Object arg1, Object arg2, Object arg3, String arg4) {
        // TODO behaviour
        return false;
    }

    public static Pair<String,String> requestMutex(long arg0) {
        // TODO behaviour
        return null;
    }

    public static void saveContinueHistory(ArrayList<DynamicObject> arg0) {
        // TODO behaviour
    }

    public static String toString_Adj(Throwable arg0) {
        // TODO behaviour
        return null;
    }

    public static String toString_Adj(Exception arg0) {
        // TODO behaviour
        return null;
    }

    public static Long transformDimid(DynamicObject arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static void updateCheckEntryState(Map<Long,String> arg0, boolean arg1) {
        // TODO behaviour
    }

    public static Pair<Boolean,String> validateSceneVersion(AdjustOperationContext arg0, DynamicObject arg1, List<DynamicObject> arg2) {
        // TODO behaviour
        return null;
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
                OperateErrorInfo info = new OperateErrorInfo(String.valueOf(error[2]), null, error[0]);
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

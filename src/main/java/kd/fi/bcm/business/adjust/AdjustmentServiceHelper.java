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
        // Another adjustment of the same model, year, scenario and period already has the number.
        return adjustNumberIsExist(arg0.getId(), arg0.getModelId(), arg0.getYearId(), arg0.getScenarioId(), arg0.getPeriodId(), arg1);
    }

    public static boolean adjustNumberIsExist(Long arg0, Long arg1, long arg2, long arg3, long arg4, String arg5) {
        // Arguments: the adjustment's own id (left out of the search), model, year, scenario, period, number.
        QFilter filter = adjustNumberFilter(arg1, arg2, arg3, arg4, arg5);
        if (arg0 != null && arg0 != 0L) {
            filter.and(new QFilter("id", "!=", arg0));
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
        // The amount columns of an adjustment entry (hidden where the user lacks permission).
        if (arg0 == null) {
            return false;
        }
        switch (arg0) {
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

    public static boolean newAdjustNumberIsExist(Object arg0, Object arg1, Object arg2, Object arg3, String arg4) {
        // Arguments: model, year, scenario, period, number of a new adjustment.
        return QueryServiceHelper.exists("bcm_rptadjust", adjustNumberFilter(arg0, arg1, arg2, arg3, arg4).toArray());
    }

    public static Pair<String,String> requestMutex(long arg0) {
        // TODO behaviour
        return null;
    }

    public static void saveContinueHistory(ArrayList<DynamicObject> arg0) {
        // TODO behaviour
    }

    public static String toString_Adj(Throwable arg0) {
        // The message shown to the user: the exception's own message, else its class and stack.
        if (arg0 == null) {
            return "";
        }
        if (arg0.getMessage() != null && !arg0.getMessage().isEmpty()) {
            return arg0.getMessage();
        }
        java.io.StringWriter out = new java.io.StringWriter();
        arg0.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    public static String toString_Adj(Exception arg0) {
        return toString_Adj((Throwable) arg0);
    }

    public static Long transformDimid(DynamicObject arg0, String arg1) {
        // The member id held in the given field (a member reference, an id or its text); null when absent.
        if (arg0 == null || arg1 == null) {
            return null;
        }
        Object value = arg0.get(arg1);
        return value == null ? null : toLongId(value);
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

// Stand-in for the host platform: the result of an operation (saved ids, errors, message).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<Object, String> billNos = new HashMap<>();
    private int billCount;
    private String message;
    private boolean showMessage = true;

    private Boolean success;

    /** As set by setSuccess, else whether there are no errors. */
    public boolean isSuccess() {
        if (success != null) {
            return success;
        }
        return errors.isEmpty() && validateResult.isSuccess();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<?> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public void addSuccessPkId(Object id) {
        successPkIds.add(id);
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** Bill numbers by id (as text). */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}

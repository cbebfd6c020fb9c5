// Stand-in for the host platform: the validation messages of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void addError(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        for (OperateErrorInfo e : errors) {
            if (!ErrorLevel.Warning.name().equals(e.getErrorLevel()) && !ErrorLevel.Info.name().equals(e.getErrorLevel())) {
                return false;
            }
        }
        return true;
    }

    public Set<Object> getErrorPkIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (OperateErrorInfo e : errors) {
            if (e.getPkValue() != null) {
                ids.add(e.getPkValue());
            }
        }
        return ids;
    }
}

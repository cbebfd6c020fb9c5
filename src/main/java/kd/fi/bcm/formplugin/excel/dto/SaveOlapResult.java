/*
 * Pairs a success flag with a StatusResult, so a save can report both whether it worked and the
 * status detail. A new instance reads as failed with a null status result until both are set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class SaveOlapResult {

    private boolean isSuccess;

    private StatusResult statusResult;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public StatusResult getStatusResult() {
        return statusResult;
    }

    public void setStatusResult(StatusResult statusResult) {
        this.statusResult = statusResult;
    }
}

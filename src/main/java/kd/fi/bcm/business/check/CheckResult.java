/*
 * Carries the outcome of a check: a success flag, message, error code and payload, each filled by
 * a setter after the no-argument constructor.
 */
package kd.fi.bcm.business.check;

public class CheckResult {
    private String message;
    private Object errorCode;
    private Object data;
    /**
     * Starts false, so a result counts as failed until setSuccess(true) is called.
     */
    private boolean success;

    public CheckResult() {
    }

    public Object getData() {
        return data;
    }

    public Object getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(Object errorCode) {
        this.errorCode = errorCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

/*
 * Pairs a success flag, false until set, with whatever data an API call returns, held as an
 * untyped Object the caller must cast.
 */
package kd.fi.bcm.business.model.excel;

public class ApiResponseModel {
    private boolean success;
    private Object backData;

    public ApiResponseModel() {
    }

    public Object getBackData() {
        return backData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

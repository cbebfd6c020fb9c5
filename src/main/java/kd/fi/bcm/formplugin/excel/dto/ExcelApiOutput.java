/*
 * Wraps the result of one client API call. Only the constructors taking a boolean, or a later
 * setSuccess(false), produce a failure. The data constructors leave message null.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/**
 * The answer of a spreadsheet client API call: success, a message and the data asked for.
 */
public class ExcelApiOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so the no-argument constructor and every data constructor report success.
     */
    private boolean success = true;
    private String message;
    private Object data;

    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /** A successful answer carrying the data. */
    public ExcelApiOutput(Object data) {
        this.data = data;
    }

    /**
     * The String and long overloads are more specific than Object, so Java picks them for such
     * arguments. A long is boxed to Long when stored in data.
     */
    public ExcelApiOutput(String data) {
        this.data = data;
    }

    public ExcelApiOutput(long data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

/*
 * Holds the outcome of an inner-trade merge. ok(table) gives success with the table and no
 * message, and fail(message) gives failure with no table. The no-argument constructor and setters
 * let the three fields be set independently, so callers check isSuccess before reading the table.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/** The outcome of merging inner-trade report data: the merged table, or the failure message. */
public class IntrMergeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private IntrTable table;
    private String message;

    /**
     * Leaves success false and table and message null until the setters run.
     */
    public IntrMergeResult() {
    }

    public IntrMergeResult(boolean success, IntrTable table, String message) {
        this.success = success;
        this.table = table;
        this.message = message;
    }

    public static IntrMergeResult ok(IntrTable table) {
        return new IntrMergeResult(true, table, null);
    }

    public static IntrMergeResult fail(String message) {
        return new IntrMergeResult(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable table) {
        this.table = table;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

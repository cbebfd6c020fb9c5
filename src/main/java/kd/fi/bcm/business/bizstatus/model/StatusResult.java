/*
 * Holds a status code fixed at construction and a color object, both exposed only through getters.
 */
package kd.fi.bcm.business.bizstatus.model;

public class StatusResult {
    private int statusCode;
    private Object color;

    public StatusResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getColor() {
        return color;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

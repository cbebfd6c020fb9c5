package kd.fi.bcm.business.bizstatus.model;

public class StatusResult {
    private int statusCode;
    private Object color;

    public Object getColor() {
        return color;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

/*
 * Carries either one page of trace rows with the token for the next page or, on failure, only an
 * error message; callers check getError first because the list stays null in the error case.
 */
package kd.fi.bcm.formplugin.olap;

import java.util.List;

public class OlapTraceResult {
    private List<TransactionTraceInfo> infoList;
    private String nextToken;
    private String error;

    public List<TransactionTraceInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<TransactionTraceInfo> infoList) {
        this.infoList = infoList;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}

/*
 * Holds one row of the horizontal comparison detail table: the change-dimension member code and
 * name, the analysis member code and name, and three values kept as text. CalServiceHelper fills
 * each row, and DataTableUtils copies it into the compared_datatable entry. There, "-" marks a
 * balance or percentage that could not be computed, and the percentage is stored without its
 * percent sign.
 */
package kd.fi.bcm.formplugin.analysishelper.datatable;

public class ComparedDataTable {
    private String analysismember;
    private String analysismemberName;
    private String chagedimension;
    private String chagedimensionName;
    /**
     * Value of the data point as text, taken from String.valueOf of its BigDecimal.
     */
    private String fmoneyData;
    private String balanceData;
    private String percentageData;

    public String getAnalysismember() {
        return analysismember;
    }

    public void setAnalysismember(String analysismember) {
        this.analysismember = analysismember;
    }

    public String getChagedimension() {
        return chagedimension;
    }

    public void setChagedimension(String chagedimension) {
        this.chagedimension = chagedimension;
    }

    public String getFmoneyData() {
        return fmoneyData;
    }

    public void setFmoneyData(String fmoneyData) {
        this.fmoneyData = fmoneyData;
    }

    public String getBalanceData() {
        return balanceData;
    }

    public void setBalanceData(String balanceData) {
        this.balanceData = balanceData;
    }

    public String getPercentageData() {
        return percentageData;
    }

    public void setPercentageData(String percentageData) {
        this.percentageData = percentageData;
    }

    public String getAnalysismemberName() {
        return analysismemberName;
    }

    public void setAnalysismemberName(String analysismemberName) {
        this.analysismemberName = analysismemberName;
    }

    public String getChagedimensionName() {
        return chagedimensionName;
    }

    public void setChagedimensionName(String chagedimensionName) {
        this.chagedimensionName = chagedimensionName;
    }
}

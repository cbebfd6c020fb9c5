/*
 * Holds one row of the proportion detail table, built once per analysis member by
 * CalServiceHelper.buildProportionData and written into the proportion_datatable entry by
 * DataTableUtils. Every field is text. The percentage holds the bare number without a percent
 * sign, which is appended only for display, so it can still be parsed for the alert check.
 */
package kd.fi.bcm.formplugin.analysishelper.datatable;

public class ProportionDataTable {
    private String selectedMember;
    private String selectedMemberName;
    private String analysisNumber;
    private String analysisName;
    private String selectedData;
    /**
     * Filled with the sum of the absolute values of every data point in the same group, which is
     * the denominator of the percentage.
     */
    private String otherdata;
    private String percentage;

    /**
     * All arguments are Strings taken by position, in the order member code, member name, analysis
     * code, analysis name, then selected value, total and percentage, so a swapped pair still
     * compiles.
     */
    public ProportionDataTable(String selectedMember, String selectedMemberName,String analysisNumber,String analysisName, String selectedData, String otherdata, String percentage) {
        this.selectedMember = selectedMember;
        this.selectedMemberName = selectedMemberName;
        this.selectedData = selectedData;
        this.analysisNumber = analysisNumber;
        this.analysisName = analysisName;
        this.otherdata = otherdata;
        this.percentage = percentage;
    }

    public String getSelectedMember() {
        return selectedMember;
    }

    public void setSelectedMember(String selectedMember) {
        this.selectedMember = selectedMember;
    }

    public String getAnalysisNumber() {
        return analysisNumber;
    }

    public void setAnalysisNumber(String analysisNumber) {
        this.analysisNumber = analysisNumber;
    }

    public String getAnalysisName() {
        return analysisName;
    }

    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

    public String getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(String selectedData) {
        this.selectedData = selectedData;
    }

    public String getOtherdata() {
        return otherdata;
    }

    public void setOtherdata(String otherdata) {
        this.otherdata = otherdata;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getSelectedMemberName() {
        return selectedMemberName;
    }

    public void setSelectedMemberName(String selectedMemberName) {
        this.selectedMemberName = selectedMemberName;
    }
}

/*
 * Writes the rows produced by CalServiceHelper into two form entry grids and records which row
 * indexes meet the user's alert rules. Each build method creates one entry row per bean, fills the
 * rows by index from 0 and adds a percent sign to percentages. When alert rules are given, it
 * parses the value chosen for the check and adds the row index to the caller's alterSet if isAlert
 * matches.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;

public class DataTableUtils {
    private static String CurrChartType = "CurrChartType";
    private static String CurrAnalysisSchemeType = "CurrAnalysisSchemeType";
    private static String CurrAnalysisDataType = "CurrAnalysisDataType";
    private static String DataAlterValue = "DataAlterValue";
    private static String CTL_COMPARED_DATATABLE = "compared_datatable";
    private static String CTL_PROPORTION_DATATABLE = "proportion_datatable";

    /**
     * alertNumPair holds "p1", a list of range maps with their own "p1" and "p2" bounds, and "p2",
     * a list of exact numbers as text. Null turns the alert check off and leaves alterSet
     * untouched.
     */
    public static void buildComparedDataTable(IFormView view, List<ComparedDataTable> dataTableSource, Set<Integer> alterSet, Map<String, List> alertNumPair) {

        IDataModel dataModel = view.getModel();
        // Creating all rows up front lets setValue address each one by its position i, which
        // advances in step with the source list.
        dataModel.batchCreateNewEntryRow(CTL_COMPARED_DATATABLE, dataTableSource.size());


        boolean flag = true;
        if (alertNumPair == null) {
            //不判断预警
            flag = false;
        }

        int i = 0;
        for (ComparedDataTable comparedDataTable : dataTableSource) {

            dataModel.setValue("analysismember", comparedDataTable.getAnalysismember(), i);
            dataModel.setValue("analysismembername", comparedDataTable.getAnalysismemberName(), i);
            dataModel.setValue("chagedimension", comparedDataTable.getChagedimension(), i);
            dataModel.setValue("chagedimensionname", comparedDataTable.getChagedimensionName(), i);
            dataModel.setValue("fmoneydata", comparedDataTable.getFmoneyData(), i);
            dataModel.setValue("balancedata", StringUtils.equals("-", comparedDataTable.getBalanceData())?"-" : comparedDataTable.getBalanceData(), i);
            // The bean keeps the bare number and "%" is added only for display; "-" passes through
            // unchanged.
            dataModel.setValue("percentagedata", StringUtils.equals("-", comparedDataTable.getPercentageData())?"-" : comparedDataTable.getPercentageData()+"%", i);


            // The page cache picks which value is checked: "1" the amount, "2" the balance, "3"
            // the percentage. Any other value, or none, checks nothing for the row.
            String dataType = view.getPageCache().get(CurrAnalysisDataType);
            //判断预警
            if (flag) {
                if (StringUtils.equals("1", dataType)){
                    //数值金额
                    if (!StringUtils.equals("-", comparedDataTable.getFmoneyData())){
                        // "-" is skipped because it cannot be parsed; any other text must be a
                        // number, or new BigDecimal throws NumberFormatException.
                        BigDecimal moneyDataValue = new BigDecimal(comparedDataTable.getFmoneyData());
                        if (isAlert(alertNumPair.get("p1"),alertNumPair.get("p2"),moneyDataValue)) {
                            alterSet.add(i);
                        }
                    }
                } else if (StringUtils.equals("2", dataType)) {
                    //差额
                    if (!StringUtils.equals("-", comparedDataTable.getBalanceData())){
                        BigDecimal balanceDataValue = new BigDecimal(comparedDataTable.getBalanceData());
                        if (isAlert(alertNumPair.get("p1"),alertNumPair.get("p2"),balanceDataValue)) {
                            alterSet.add(i);
                        }
                    }
                } else if (StringUtils.equals("3", dataType)) {
                    //百分比
                    if (!StringUtils.equals("-", comparedDataTable.getPercentageData())){
                        // Parses the bare percentage, for example "25.00" for a row shown as
                        // 25.00%, so alert bounds are in percentage points.
                        BigDecimal percentageDataValue = new BigDecimal(comparedDataTable.getPercentageData());
                        if (isAlert(alertNumPair.get("p1"),alertNumPair.get("p2"),percentageDataValue)) {
                            alterSet.add(i);
                        }
                    }
                }
            }

            i++;
        }

    }

    public static void buildProportionDataTable(IFormView view, List<ProportionDataTable> dataTableSource, Set<Integer> alterSet, Map<String, List> alertNumPair) {
        boolean flag = true;
        if (alertNumPair == null) {
            //不判断预警
            flag = false;
        }
        IDataModel model = view.getModel();
        model.batchCreateNewEntryRow(CTL_PROPORTION_DATATABLE, dataTableSource.size());
        int i = 0;
        for (ProportionDataTable proportionDataTable : dataTableSource) {
            model.setValue("selectedmember", proportionDataTable.getSelectedMember(), i);
            model.setValue("selectedmembername", proportionDataTable.getSelectedMemberName(), i);
            model.setValue("analysisnumber", proportionDataTable.getAnalysisNumber(), i);
            model.setValue("analysisname", proportionDataTable.getAnalysisName(), i);
            model.setValue("selecteddata", proportionDataTable.getSelectedData(), i);
            model.setValue("otherdata", proportionDataTable.getOtherdata(), i);
            model.setValue("percentage", StringUtils.equals("-", proportionDataTable.getPercentage())?"-":proportionDataTable.getPercentage() + "%", i);


            //判断预警
            if (flag) {
                //百分比
                if (!StringUtils.equals("-", proportionDataTable.getPercentage())){
                    // Proportion rows always check the percentage, whatever data type the page
                    // cache holds.
                    BigDecimal moneyDataValue = new BigDecimal(proportionDataTable.getPercentage());
                    if (isAlert(alertNumPair.get("p1"),alertNumPair.get("p2"),moneyDataValue)) {
                        alterSet.add(i);
                    }
                }

            }


            i++;
        }

    }

    /**
     * Returns true at the first range for which isInRange holds, otherwise at the first listed
     * value equal to num by compareTo, so 5 and 5.00 match. Empty lists give false.
     */
    private static boolean isAlert(List<Map<String, String>> rangeList, List<String> valueList, BigDecimal num) {
        for (Map pair : rangeList) {
            boolean inRange = AnalysisPageServiceHelper.isInRange(pair.get("p1").toString(), pair.get("p2").toString(), num);
            if (inRange) {
                return true;
            }
        }
        for (String value : valueList) {
            if (num.compareTo(new BigDecimal(value)) == 0) {
                return true;
            }
        }

        return false;
    }



}

/*
 * Supplies the rows and columns of a report that shows detail data for one execution, identified
 * by the executeId custom parameter. query merges the report's column-header filters into the
 * otherFilter SQL fragment and lets the service that DIDataQueryFactory picks by isSrc build and
 * run the SQL. When executeId is missing, or any step throws, query returns an empty result built
 * from TEMP_TABLE with "where 1=2". getColumns rebuilds the column list from the columnNames
 * parameter: money or numeric columns become decimal columns and all others become text.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;

public class DIExecutDetailQuery extends AbstractReportListDataPlugin {

    /**
     * Used only to build the empty result: "where 1=2" matches no row, so a DataSet with just a
     * fid column is returned.
     */
    private final static String TEMP_TABLE = "t_di_tablelabel";
    protected static WatchLogger log=BcmLogFactory.getWatchLogInstance(true,DIExecutDetailQuery.class);


    @Override
    public DataSet query(ReportQueryParam reportParam, Object object) throws Throwable {
        try {
            Map<String, Object> customParam = reportParam.getCustomParam();
            String executeId = (String) customParam.get("executeId");
            if (executeId == null) {
                return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from " + TEMP_TABLE + " where 1=2");
            }
            String curStep = (String) customParam.get("curStep");
            String isSrc = (String) customParam.get("isSrc");
            String extendsTable = (String) customParam.get("extendstable");
            String extendsTableCp = (String) customParam.get("extendstable_cp");
            String otherFilter = (String) customParam.get("otherFilter");
            // Header filters are added to the caller's otherFilter before the data SQL is built.
            otherFilter = getOtherFilterFromFilterInfo(reportParam.getFilter(), otherFilter);
            String dataSql = DIDataQueryFactory.getDataQueryService(isSrc).buildDataSql(curStep, extendsTable, extendsTableCp, Long.parseLong(executeId), otherFilter);
            return DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql,null,curStep);
        }catch (Exception e){
            log.error("query DataSet error:",e);
            return DB.queryDataSet("DI", BCMConstant.DBROUTE, "select fid from " + TEMP_TABLE + " where 1=2");
        }
    }

    /**
     * Returns otherFilter unchanged when there is no filter or no header items. Otherwise it
     * appends one " and ..." clause for each item whose property is a report column. Example:
     * otherFilter null plus item fname LIKE x gives " and fname like '%x%'".
     */
    private String getOtherFilterFromFilterInfo(FilterInfo filter, String otherFilter) {
        if (filter == null)
            return otherFilter;
        List<FilterItemInfo> tableHeadFilterItems = filter.getTableHeadFilterItems();
        if (CollectionUtil.isEmpty(tableHeadFilterItems))
            return otherFilter;

        StringBuilder sb = new StringBuilder();
        sb.append(otherFilter == null ? "" : otherFilter);
        for (FilterItemInfo filterItemInfo : tableHeadFilterItems) {
            if (!isReportColumn(filterItemInfo.getPropName())) {
                continue;
            }
            sb.append(getFilterStr(filterItemInfo.getPropName(),filterItemInfo.getCompareType(),filterItemInfo.getValue()));
        }
        return sb.toString();
    }

    // 表头过滤只接受报表已有的列
    private boolean isReportColumn(String propName) {
        ReportQueryParam queryParam = this.getQueryParam();
        if (propName == null || queryParam == null || queryParam.getCustomParam() == null) {
            return false;
        }
        // columnNames must be a List that contains the property name; a missing value or any other
        // type rejects the item.
        Object columnNames = queryParam.getCustomParam().get("columnNames");
        return columnNames instanceof List && ((List<?>) columnNames).contains(propName);
    }

    /**
     * The column name is translated first, so getRealValue sees the real name, for example
     * fdatafrom. "LIKE" matches anywhere in the text, "lIKE" matches a prefix, "like" matches a
     * suffix, and the two null checks ignore the value. Any other compare type returns an empty
     * string, so that item adds no condition.
     */
    private String getFilterStr(String propName, String compareType, Object value) {
        propName = getRealColumnName(propName);
        value = getRealValue(propName,value);
        switch (compareType){
            case "LIKE":
                return " and " + propName + " like '%"+escape(value)+"%'";
            case "NOT LIKE":
                return " and " + propName + " not like '%"+escape(value)+"%'";
            case "=":
                return " and " + propName + " = '"+escape(value)+"'";
            case "<>":
                return " and " + propName + " <> '"+escape(value)+"'";
            case "lIKE":
                return " and " + propName + " like '"+escape(value)+"%'";
            case "like":
                return " and " + propName + " like '%"+escape(value)+"'";
            case "ISNULL":
                return " and " + propName + " is null";
            case "NOTISNULL":
                return " and " + propName + " is not null";
            default:
                return "";
        }
    }

    // 过滤值拼入SQL字符串字面量前转义单引号
    private String escape(Object value) {
        // Doubling the quotes keeps the value inside its literal; for example, O'Neil becomes
        // O''Neil.
        return value.toString().replace("'", "''");
    }

    /**
     * For three status columns, turns the localized display label the user filtered on into the
     * stored code "0" or "1". Labels that do not match, and all other columns, pass through
     * unchanged, and a null value stays null.
     */
    private Object getRealValue(String propName, Object value) {
        if (value == null) {
            return null;
        }
        if ("fdatafrom".equals(propName)) {
            if (ResManager.loadKDString("\u5bfc\u5165", "IDIDataQueryService_2", "fi-bcm-business", new Object[0]).equals(value.toString())) {
                return "0";
            } else if (ResManager.loadKDString("\u89c4\u5219", "IDIDataQueryService_3", "fi-bcm-business", new Object[0]).equals(value.toString())) {
                return "1";
            }
        } else if ("fmatchingstatus".equals(propName)) {
            if (ResManager.loadKDString("\u5931\u8d25", "BizRuleConstant_11", "fi-bcm-common", new Object[0]).equals(value.toString())) {
                return "0";
            } else if (ResManager.loadKDString("\u6210\u529f", "BizRuleConstant_10", "fi-bcm-common", new Object[0]).equals(value.toString())) {
                return "1";
            }
        } else if ("folapstatus".equals(propName)) {
            if (ResManager.loadKDString("\u5426", "IDIDataQueryService_5", "fi-bcm-business", new Object[0]).equals(value.toString())) {
                return "0";
            } else if (ResManager.loadKDString("\u662f", "IDIDataQueryService_4", "fi-bcm-business", new Object[0]).equals(value.toString())) {
                return "1";
            }
        }
        return value;
    }
    /**
     * Names in the form "__x__..." become "b.f" plus the second segment. "__name__1" splits into
     * ["", "name", "1"], which gives "b.fname". "__name" splits into ["", "name"], has only two
     * parts and is kept as it is.
     */
    private String getRealColumnName(String columnName) {
        if (columnName.startsWith("__")) {
            String[] split = columnName.split("__");
            if (split.length > 2) {
                columnName = "b.f" + split[1];
            }
        }
        return columnName;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The list from super is cleared and rebuilt. It is returned empty when executeId or
        // columnNames is missing.
        columns = super.getColumns(columns);
        columns.clear();
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        String executeId = (String) customParam.get("executeId");
        if (executeId == null) {
            return columns;
        }
        List<String> columnNames = (List<String>) customParam.get("columnNames");
        if (columnNames == null) {
            return columns;
        }
        Map<String,String> nameLable = (Map<String, String>) customParam.get("nameLable");
        String singlemetric = (String) customParam.get("money_attr");
        Set<String> moneyAttrList = DIExecuteDetailPlugin.getMoneyAttrSet(singlemetric);
        Map<String,String> fieldTypeMap =(Map<String,String>) customParam.get("fieldTypeMap");
        for (String columnName : columnNames){
            // A column becomes decimal when its name is in the money-attribute set built from
            // money_attr, or when fieldTypeMap marks it numeric.
            if (moneyAttrList.contains(columnName) || isNumtype(columnName,fieldTypeMap)) {
                DecimalReportColumn qty = new DecimalReportColumn();
                // Decimal columns get a summary flag of 1 and nine decimal places; like text
                // columns, their caption falls back to the raw column name when nameLable has no
                // entry for it.
                qty.setSummary(1);
                qty.setCaption(new LocaleString(nameLable.get(columnName) == null ? columnName : nameLable.get(columnName)));
                qty.setFieldKey(columnName);
                qty.setScale(9);
                qty.setFieldType("decimal");
                columns.add(qty);
            }else {
                ReportColumn qty = new ReportColumn();
                qty.setFieldType("text");
                qty.setCaption(new LocaleString(nameLable.get(columnName) == null ? columnName : nameLable.get(columnName)));
                qty.setFieldKey(columnName);
                columns.add(qty);
            }
        }
        return columns;
    }

    private boolean isNumtype(String columnName,Map<String,String> fieldTypeMap) {
        // fieldTypeMap is looked up by the lower-cased column name, and only the exact type
        // "numeric" counts.
        return "numeric".equals(fieldTypeMap.get(columnName.toLowerCase()));
    }
}

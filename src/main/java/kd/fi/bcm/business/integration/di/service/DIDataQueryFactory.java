package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

/**
 * Chooses the staged-data reader for a data source kind: one reader for all kinds over the scheme's staging
 * tables (DIDataHandleFactory), the import table for the import step, the converted table for the others,
 * each narrowed to the rows of the run (its execute id); no rows while the step's table is not named yet.
 */
public class DIDataQueryFactory {

    private static final String STEP1 = "step1";

    public static IDIDataQueryService getDataQueryService(String isSrc) {
        return new IDIDataQueryService() {
            @Override
            public List<String> getColumnNames(String step, long executeId, String tableName) {
                List<String> columns = new ArrayList<>();
                for (String name : DB.getColumnNames(BCMConstant.DBROUTE, tableName)) {
                    String column = name.toLowerCase();
                    if (!"fid".equals(column) && !"fexecuteid".equals(column)) {
                        columns.add(column);
                    }
                }
                return columns;
            }

            @Override
            public String buildDataSql(String step, String extendsTable, String extendsTableCp, long executeId, String otherFilter) {
                String table = STEP1.equals(step) ? extendsTable : extendsTableCp;
                if (table == null) { // before the scheme's first import its staging tables are not named: no rows
                    return "select fid from t_di_tablelabel where 1=2";
                }
                return "select * from " + table + " where fexecuteid = " + executeId
                        + (otherFilter == null ? "" : otherFilter) + " order by fid";
            }

            @Override
            public DataSet queryData(String sql, Object[] params, String step) {
                return params == null ? DB.queryDataSet("DI", BCMConstant.DBROUTE, sql)
                        : DB.queryDataSet("DI", BCMConstant.DBROUTE, sql, params);
            }
        };
    }
}

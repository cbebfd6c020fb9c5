package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Chooses the staged-data reader for a data source kind. Stand-in: one reader for all kinds over
 * the staging tables, which are not part of this project; it knows no columns, builds a query
 * that selects no rows and runs it through the data-set service.
 */
public class DIDataQueryFactory {

    public static IDIDataQueryService getDataQueryService(String isSrc) {
        return new IDIDataQueryService() {
            @Override
            public List<String> getColumnNames(String step, long executeId, String tableName) {
                return new ArrayList<>(0);
            }

            @Override
            public String buildDataSql(String step, String extendsTable, String extendsTableCp, long executeId, String otherFilter) {
                String table = extendsTable == null || extendsTable.isEmpty() ? "t_bcm_di_stage" : extendsTable;
                return "select fid from " + table + " where 1=2";
            }

            @Override
            public DataSet queryData(String sql, Object[] params, String step) {
                return kd.bos.db.DB.queryDataSet("DI", kd.fi.bcm.common.BCMConstant.DBROUTE, sql);
            }
        };
    }
}

package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import kd.bos.algo.DataSet;

/** Reads the staged data of a data-integration run (per step: fetched, mapped, imported). */
public interface IDIDataQueryService {

    /** The columns of the step's table for the run. */
    List<String> getColumnNames(String step, long executeId, String tableName);

    /** The query of the step's rows of the run, narrowed by the extra filter (SQL condition, may be empty). */
    String buildDataSql(String step, String extendsTable, String extendsTableCp, long executeId, String otherFilter);

    /** Runs the query with the parameters. */
    DataSet queryData(String sql, Object[] params, String step);
}

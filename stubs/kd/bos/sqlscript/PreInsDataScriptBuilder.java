// Stand-in for the host platform: builds the insert script ("sql") of the rows of a table that match a condition.
package kd.bos.sqlscript;

import java.util.HashMap;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

    /** Insert statements for the rows of table (only the given fields, "*" or empty for all) that match where. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy,
            String fileName) {
        String cols = fields == null || fields.trim().isEmpty() ? "*" : fields;
        StringBuilder sql = new StringBuilder();
        String query = "select " + cols + " from " + table + (where == null || where.trim().isEmpty() ? "" : " where " + where)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + orderBy);
        try (DataSet ds = DB.queryDataSet(PreInsDataScriptBuilder.class.getName(), route, query)) {
            String[] names = ds.getRowMeta().getFieldNames();
            while (ds.hasNext()) {
                Row row = ds.next();
                sql.append("insert into ").append(table).append(" (").append(String.join(", ", names)).append(") values (");
                for (int i = 0; i < names.length; i++) {
                    Object v = row.get(i);
                    sql.append(i == 0 ? "" : ", ");
                    if (v == null) {
                        sql.append("null");
                    } else if (v instanceof Number) {
                        sql.append(v);
                    } else {
                        sql.append('\'').append(v.toString().replace("'", "''")).append('\'');
                    }
                }
                sql.append(");\n");
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        result.put("fileName", fileName);
        return result;
    }

}

// Stand-in for the host platform: runs the given SQL on one in-memory H2 database whose tables come from
// src/main/resources/db/schema.sql and the parts' db/*.sql; an entity's table holds the stored entities
// (kd.bos.orm.EntityTables), and what SQL writes there goes back into the entity store.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.EntityStore;
import kd.bos.orm.EntityTables;

/**
 * Each DBRoute argument in this class is ignored, and every statement goes to the one in-memory H2
 * database, whereas the platform's DB picks the target database by the route.
 */
public final class DB {
    private static final String URL = "jdbc:h2:mem:bcm;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;
    private static Connection ddlConnection;
    private static int txDepth;

    private DB() {
    }

    private static synchronized Connection conn() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL, "sa", "");
                try (Statement st = connection.createStatement()) {
                    for (String script : kd.bos.launcher.PartResources.names("db", "db/schema.sql", ".sql")) {
                        st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot open the in-memory database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Starts a transaction scope (called by TX): a savepoint of the database, in one JDBC transaction. */
    public static synchronized Object savepoint() {
        try {
            if (txDepth++ == 0) {
                conn().setAutoCommit(false);
            }
            return conn().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rolls the database back to the savepoint (called by TX). */
    public static synchronized void rollback(Object savepoint) {
        try {
            conn().rollback((java.sql.Savepoint) savepoint);
        } catch (SQLException e) {
            // a DDL of the store ended the transaction: the entities' tables were already put back by the store
            System.err.println("[db] rollback after a table change: " + e.getMessage());
        }
        release(null);
    }

    /** Ends a transaction scope (called by TX); the outermost one commits. */
    public static synchronized void release(Object savepoint) {
        try {
            txDepth = Math.max(0, txDepth - 1);
            if (txDepth == 0) {
                conn().commit();
                conn().setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + e.getMessage() + " -- " + sql, e);
    }

    /**
     * The host's SQL layer turns JDBC date escapes, dialect markers and the table-qualified DROP INDEX table.index into the
     * database's SQL; so does this.
     */
    private static String dialect(String sql) {
        String s = sql.trim();
        if (s.startsWith("/*dialect*/")) {
            s = s.substring("/*dialect*/".length());
        }
        s = s.replaceAll("\\{ts\\s*'([^']*)'\\s*\\}", "TIMESTAMP '$1'");
        s = s.replaceAll("\\{d\\s*'([^']*)'\\s*\\}", "DATE '$1'");
        s = s.replaceAll("(?i)^DROP INDEX\\s+\\w+\\.(\\w+)", "DROP INDEX $1");
        return s;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(dialect(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object v = params[i];
                if (v instanceof SqlParameter) {
                    v = ((SqlParameter) v).getValue();
                }
                if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                    v = new java.sql.Timestamp(((java.util.Date) v).getTime());
                }
                if (v instanceof Character) {
                    v = v.toString();
                } else if (v instanceof Boolean) { // a check box column holds '1' or '0'
                    v = (Boolean) v ? "1" : "0";
                }
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return synced(sql, () -> run(sql, params));
    }

    private static synchronized boolean run(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            if (sql.trim().matches("(?is)(create|alter|drop|truncate)\\s.*")) {
                EntityTables.forgetColumns();
            }
        }
    }

    /** Runs a statement; if it writes an entity's table, the entity store takes what it wrote. */
    private static <T> T synced(String sql, java.util.function.Supplier<T> statement) {
        synchronized (EntityStore.class) {
            String table = EntityTables.writtenTable(dialect(sql));
            if (table != null) {
                EntityTables.beforeSqlWrite(table);
            }
            T result = statement.get();
            if (table != null) {
                EntityTables.afterSqlWrite(table);
            }
            return result;
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return synced(sql, () -> storeUpdate(sql, params));
    }

    /** Runs a write without handing it to the entity store (the store's own writes of its entities' rows). */
    public static synchronized int storeUpdate(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    /** The rows of a table by their key column (the row of one key, or all if the key is null): column -> value. */
    public static synchronized Map<Object, Map<String, Object>> rows(String table, String keyColumn, Object key) {
        Map<Object, Map<String, Object>> rows = new java.util.HashMap<>();
        try (PreparedStatement ps = prepare("select * from " + table + (key == null ? "" : " where " + keyColumn + " = ?"),
                key == null ? null : new Object[]{key}); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                }
                rows.put(row.get(keyColumn), row);
            }
        } catch (SQLException e) {
            throw fail(table, e);
        }
        return rows;
    }

    /** The columns of a table: name -> {type name, size}; empty if there is no such table. */
    public static synchronized Map<String, Object[]> columnTypes(String table) {
        Map<String, Object[]> cols = new LinkedHashMap<>();
        try (ResultSet rs = conn().getMetaData().getColumns(null, null, table.toLowerCase(Locale.ENGLISH), null)) {
            while (rs.next()) {
                cols.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH),
                        new Object[]{rs.getString("TYPE_NAME").toLowerCase(Locale.ENGLISH), rs.getInt("COLUMN_SIZE")});
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return cols;
    }

    /**
     * Makes a table or column that the entity store needs. H2 ends the open transaction with each DDL, so it is
     * made on a connection of its own; only if that waits for a table the transaction holds does it run here.
     */
    public static synchronized void storeDdl(String sql) {
        try {
            if (ddlConnection == null) {
                conn();
                ddlConnection = DriverManager.getConnection(URL, "sa", "");
                try (Statement st = ddlConnection.createStatement()) {
                    st.execute("SET LOCK_TIMEOUT 50");
                }
            }
            try (Statement st = ddlConnection.createStatement()) {
                st.execute(sql);
            } catch (SQLException locked) {
                try (Statement st = conn().createStatement()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return MemDataSet.of(names, rows);
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static long genGlobalLongId() {
        return EntityStore.genLongId();
    }

    public static String genStringId(String prefix) {
        return (prefix == null ? "" : prefix) + UUID.randomUUID().toString().replace("-", "");
    }

    // ---- catalogue
    public static synchronized List<String> getTables(DBRoute route) {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = conn().getMetaData().getTables(null, null, null, new String[]{"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                if (schema == null || !"information_schema".equalsIgnoreCase(schema)) {
                    tables.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return tables;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return table != null && getTables(route).contains(table.toLowerCase(Locale.ENGLISH));
    }

    private static Map<String, String> columns(String table) {
        Map<String, String> cols = new LinkedHashMap<>();
        try (ResultSet rs = conn().getMetaData().getColumns(null, null, table.toLowerCase(Locale.ENGLISH), null)) {
            while (rs.next()) {
                cols.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH), rs.getString("TYPE_NAME").toLowerCase(Locale.ENGLISH));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return cols;
    }

    public static synchronized List<String> getColumnNames(DBRoute route, String table) {
        return new ArrayList<>(columns(table).keySet());
    }

    public static synchronized List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> list = new ArrayList<>();
        for (Map.Entry<String, String> c : columns(table).entrySet()) {
            list.add(new FieldInfo(c.getKey(), c.getValue()));
        }
        return list;
    }

    public static synchronized List<String> getPrimaryKeys(DBRoute route, String table) {
        List<String> keys = new ArrayList<>();
        try (ResultSet rs = conn().getMetaData().getPrimaryKeys(null, null, table.toLowerCase(Locale.ENGLISH))) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    public static synchronized List<IndexInfo> getIndexInfo(DBRoute route, String table) {
        Map<String, IndexInfo> indexes = new LinkedHashMap<>();
        try {
            DatabaseMetaData md = conn().getMetaData();
            try (ResultSet rs = md.getIndexInfo(null, null, table.toLowerCase(Locale.ENGLISH), false, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    String col = rs.getString("COLUMN_NAME");
                    if (name == null || col == null) {
                        continue;
                    }
                    indexes.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), IndexInfo::new)
                            .getIndexFieldInfo().add(new IndexInfo.IndexFieldInfo(col.toLowerCase(Locale.ENGLISH)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(indexes.values());
    }
}

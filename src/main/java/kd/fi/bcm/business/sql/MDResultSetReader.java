package kd.fi.bcm.business.sql;

/** Reads the rows of a query one by one. */
public class MDResultSetReader implements AutoCloseable {

    private final MDResultSet resultSet;

    public MDResultSetReader(MDResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() {
        return resultSet.next();
    }

    public Row getRow() {
        return resultSet.getRow();
    }

    @Override
    public void close() {
        resultSet.beforeFirst();
    }
}

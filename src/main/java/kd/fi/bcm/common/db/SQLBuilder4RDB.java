package kd.fi.bcm.common.db;

import java.io.Serializable;

/** Builds SQL text for the relational database piece by piece. */
public class SQLBuilder4RDB implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();

    public SQLBuilder4RDB append(String part) {
        sql.append(part);
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}

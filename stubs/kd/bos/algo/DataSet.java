// Stand-in for the host platform: rows in memory with named fields; filter, select, group, join, order, union.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet where(String expression);

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet removeFields(String... fields);

    DataSet updateField(String field, String expression);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet rightJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet distinct();

    DataSet top(int count);

    DataSet limit(int from, int count);

    DataSet copy();

    CachedDataSet cache(CacheHint hint);

    boolean isEmpty();

    int count(String field, boolean distinct);

    @Override
    void close();
}

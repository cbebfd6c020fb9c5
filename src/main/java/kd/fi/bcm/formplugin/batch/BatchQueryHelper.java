/*
 * Collects query values grouped by key. It then runs one query per key and passes each result to a
 * handler, until reset clears the groups.
 */
package kd.fi.bcm.formplugin.batch;

import com.google.common.collect.HashMultimap;

/**
 * @Description 条件批量查询：按 K 分组收集查询条件，每组一次性查询后交给结果处理器
 */
public class BatchQueryHelper<K, V, R> {


    /**
     * A HashMultimap keeps only one copy of each equal key/value pair, so adding the same
     * condition twice queries it once.
     */
    private HashMultimap<K, V> queryItems = HashMultimap.create();

    /**
     * 添加查询条件
     */
    public void addQueryItem(K k, V v) {
        queryItems.put(k, v);
    }

    /**
     * 执行批量查询
     */
    public void doQuery(IQuery<K, V, R> query, IResultHandle<R, K> handle) {
        // The keys come in hash order, not insertion order. The handler is called once per key,
        // right after that key's query.
        queryItems.keySet().forEach(e -> {
            R r = query.query(e, queryItems.get(e));
            handle.handel(r, e);
        });
    }

    /**
     * 重置查询
     */
    public void reset() {
        queryItems.clear();
    }
}

/*
 * A query that takes one key and all values grouped under it and returns one result.
 */
package kd.fi.bcm.formplugin.batch;

import java.util.Set;

public interface IQuery<K,V,R> {

    public R query(K k,Set<V> v);

}

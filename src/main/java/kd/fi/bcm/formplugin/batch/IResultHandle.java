/*
 * A callback that receives one query result together with the key it was run for.
 */
package kd.fi.bcm.formplugin.batch;

public interface IResultHandle<R,K> {

    public void handel(R r,K k);
}

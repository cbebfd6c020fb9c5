/*
 * Holds one id value of any type, read only through getLongId.
 */
package kd.fi.bcm.business.invest.sheet;


public class GlobalIdDistributer {
    private Object longId;

    public Object getLongId() {
        return longId;
    }

}

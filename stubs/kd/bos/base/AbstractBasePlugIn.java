// Stand-in for the host platform: base of base data form plug-ins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
    public AbstractBasePlugIn() {
    }
}

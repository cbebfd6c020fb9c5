// Stand-in for the host platform: base of bill web API plug-ins.
package kd.bos.bill;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
    public AbstractBillWebApiPlugin() {
    }
}

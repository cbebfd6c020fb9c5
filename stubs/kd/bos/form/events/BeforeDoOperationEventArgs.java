// Stand-in for the host platform: an operation is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** The variables of the operation's option. */
    public java.util.Map<String, String> getVarMap() {
        if (getSource() instanceof kd.bos.form.operate.AbstractOperate) {
            return ((kd.bos.form.operate.AbstractOperate) getSource()).getOption().getVariables();
        }
        return new java.util.HashMap<>();
    }
}

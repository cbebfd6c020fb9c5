// Stand-in for the host platform: the plug-in of the role edit form; it loads the role's permission data once the form is bound.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class RoleEditNewPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initializeDataPermCache();
    }

    /** Loads the role's data permissions for the form; subclasses add their own caches. The stand-in keeps none of its own. */
    protected void initializeDataPermCache() {
    }
}

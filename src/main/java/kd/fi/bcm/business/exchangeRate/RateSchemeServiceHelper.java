package kd.fi.bcm.business.exchangeRate;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

public class RateSchemeServiceHelper {
    public static OrgTreeNode buildLeftTree(DynamicObjectCollection collection, TreeView treeView, String showType) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1928
        return null;
    }

}

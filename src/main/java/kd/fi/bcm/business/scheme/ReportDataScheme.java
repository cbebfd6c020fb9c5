package kd.fi.bcm.business.scheme;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class ReportDataScheme extends AbstractScheme {
    private Map<String,SimpleIDNumberTreeNode> schemeDetails;
    private int seq;
    private Map<String,SimpleIDNumberTreeNode> treeNodeSchemeDetails;

    public ReportDataScheme(long arg0, DynamicObject arg1) {
    }

    public ReportDataScheme(long arg0, String arg1, String arg2, boolean arg3, String arg4, Object arg5) {
    }

    public static Map<String,DynamicObject> convertIDNumberTreeNode2Dyna(Map<String,SimpleIDNumberTreeNode> arg0) {
        // TODO behaviour
        return null;
    }

    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode arg0) {
        // TODO behaviour
        return null;
    }

    public Map<String,SimpleIDNumberTreeNode> getTreeNodeSchemeDetails() {
        return treeNodeSchemeDetails;
    }

    public static Object queryDynamicObjectById(SimpleIDNumberTreeNode arg0) {
        // TODO behaviour
        return null;
    }

    public void setSchemeDetails(Map<String,SimpleIDNumberTreeNode> schemeDetails) {
        this.schemeDetails = schemeDetails;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}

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
        // Not done: needs covert2Simple's nodes, which cannot be built (see there).
        return null;
    }

    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode arg0) {
        // Not done: SimpleIDNumberTreeNode has no constructor or setters to copy a node into.
        return null;
    }

    public Map<String,SimpleIDNumberTreeNode> getTreeNodeSchemeDetails() {
        return treeNodeSchemeDetails;
    }

    public static Object queryDynamicObjectById(SimpleIDNumberTreeNode arg0) {
        // The stored member of the node: its dimension (model, dimension number) names the member entity.
        if (arg0 == null || arg0.getId() == null) {
            return null;
        }
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", arg0.getModelId()), new kd.bos.orm.query.QFilter("number", "=", arg0.getDimNum())});
        if (dim == null || dim.getString("membermodel") == null) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(arg0.getId(), dim.getString("membermodel"));
    }

    public void setSchemeDetails(Map<String,SimpleIDNumberTreeNode> schemeDetails) {
        this.schemeDetails = schemeDetails;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}

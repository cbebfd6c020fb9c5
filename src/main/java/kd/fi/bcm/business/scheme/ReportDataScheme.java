/*
 * Keeps a report data scheme's chosen member per dimension number as SimpleIDNumberTreeNode
 * values, built from a stored scheme row or from a map passed in. The row constructor resolves
 * each detail member through the thread cache by model and dimension number. getSchemeDetails
 * turns the nodes back into stored member objects by querying bcm_dimension for the member entity
 * and loading each member, and toDy adds schemetype and sequence to the row the superclass builds.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public class ReportDataScheme extends AbstractScheme {
    private Map<String,SimpleIDNumberTreeNode> schemeDetails;
    private int seq;
    private Map<String,SimpleIDNumberTreeNode> treeNodeSchemeDetails;

    private String schemeType;

    /** A stored scheme (bcm_reportdata_custseting row with its detail dimension members). */
    public ReportDataScheme(long model, DynamicObject scheme) {
        // Delegates with null details so the fields start with an empty map, which
        // setSchemeDetails then replaces with the map built below.
        this(model, scheme.getString("number"), scheme.getString("name"), scheme.getBoolean("issystem"), scheme.getString("schemetype"), null);
        String modelNumber = MemberReader.findModelNumberById(model);
        Map<String, SimpleIDNumberTreeNode> details = new LinkedHashMap<>(8);
        for (DynamicObject detail : scheme.getDynamicObjectCollection("detail")) {
            Object dimension = detail.get("dimension");
            // The dimension may be a loaded reference or a raw id.
            long dimensionId = dimension instanceof DynamicObject ? ((DynamicObject) dimension).getLong("id") : LongUtil.toLong(dimension);
            String dimNumber = MemberReader.getDimensionNumById(dimensionId);
            IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNumber, dimNumber, detail.getLong("dimensionmember"));
            // Members not found in the cache are skipped; two detail rows of one dimension keep
            // the later member, since the map is keyed by dimension number.
            if (node != null && node.getId() != null) {
                details.put(dimNumber, covert2Simple(node));
            }
        }
        setSchemeDetails(details);
    }

    /** @param details the dimension members of the scheme, by dimension number (none when null) */
    @SuppressWarnings("unchecked")
    public ReportDataScheme(long model, String number, String name, boolean issys, String schemeType, Object details) {
        setModel(model);
        setNumber(number);
        setName(name);
        setIssys(issys);
        this.schemeType = schemeType;
        // A details value that is not a Map, null included, becomes a new empty map; a Map is cast
        // unchecked, so its values must be SimpleIDNumberTreeNode.
        setSchemeDetails(details instanceof Map ? (Map<String, SimpleIDNumberTreeNode>) details : new LinkedHashMap<>(8));
    }

    /** The stored members of the nodes, by dimension number. */
    public static Map<String,DynamicObject> convertIDNumberTreeNode2Dyna(Map<String,SimpleIDNumberTreeNode> nodes) {
        Map<String, DynamicObject> members = new LinkedHashMap<>(8);
        if (nodes != null) {
            nodes.forEach((dimNumber, node) -> {
                Object member = queryDynamicObjectById(node);
                if (member != null) {
                    members.put(dimNumber, (DynamicObject) member);
                }
            });
        }
        return members;
    }

    public static SimpleIDNumberTreeNode covert2Simple(IDNumberTreeNode node) {
        return node == null ? null : new SimpleIDNumberTreeNode(node);
    }

    @Override
    public Map<String, DynamicObject> getSchemeDetails() {
        // Each call queries bcm_dimension and loads every member again; nodes that resolve to
        // nothing are omitted.
        return convertIDNumberTreeNode2Dyna(treeNodeSchemeDetails);
    }

    @Override
    public void appendSchemeDetail(String dimNumber, IDNumberTreeNode member) {
        // Writes into the shared map set by setSchemeDetails, so a map passed to the constructor
        // changes too.
        treeNodeSchemeDetails.put(dimNumber, covert2Simple(member));
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject row = super.toDy(schemeContext);
        row.set("schemetype", schemeType);
        row.set("sequence", seq);
        return row;
    }

    public Map<String,SimpleIDNumberTreeNode> getTreeNodeSchemeDetails() {
        return treeNodeSchemeDetails;
    }

    public static Object queryDynamicObjectById(SimpleIDNumberTreeNode node) {
        // The stored member of the node: its dimension (model, dimension number) names the member entity.
        if (node == null || node.getId() == null) {
            return null;
        }
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", node.getModelId()), new kd.bos.orm.query.QFilter("number", "=", node.getDimNum())});
        if (dim == null || dim.getString("membermodel") == null) {
            return null;
        }
        // The dimension is matched by model id and dimension number, so the node must carry both
        // for the member to load.
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(node.getId(), dim.getString("membermodel"));
    }

    public void setSchemeDetails(Map<String,SimpleIDNumberTreeNode> schemeDetails) {
        // Both fields hold the same map object, so a change made through either getter is seen by
        // the other.
        this.schemeDetails = schemeDetails;
        this.treeNodeSchemeDetails = schemeDetails;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}

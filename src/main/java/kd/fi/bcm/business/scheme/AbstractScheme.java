/*
 * Holds a report data scheme's name, number, model, system flag and an ordered map from dimension
 * number to chosen member, and turns it into a bcm_reportdata_custseting row. appendSchemeDetail
 * loads each member with id, number and name. toDy resolves each dimension number through the
 * SchemeContext and writes one detail row per resolved pair. Subclasses fill the header through
 * the protected setters.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public abstract class AbstractScheme implements java.io.Serializable {
    private String name;
    private String number;
    private long model;
    private boolean issys;
    /**
     * Null until the first appendSchemeDetail; insertion order sets the order of the detail rows
     * written by toDy.
     */
    private Map<String,DynamicObject> schemeDetails;

    /** Adds (or replaces) the dimension's member of the scheme. */
    public void appendSchemeDetail(String dimNumber, IDNumberTreeNode member) {
        if (schemeDetails == null) {
            schemeDetails = new LinkedHashMap<>(8);
        }
        // A second call with the same dimension number replaces its member but keeps its first
        // position, as LinkedHashMap does on re-insertion.
        schemeDetails.put(dimNumber, BusinessDataServiceHelper.loadSingle(member.getId(), member.getEntityName(), "id,number,name"));
    }

    protected void setModel(long model) {
        this.model = model;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setNumber(String number) {
        this.number = number;
    }

    protected void setIssys(boolean issys) {
        this.issys = issys;
    }

    public long getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Map<String,DynamicObject> getSchemeDetails() {
        return schemeDetails;
    }

    public boolean isIssys() {
        return issys;
    }

    /** The scheme as a report data setting row (bcm_reportdata_custseting): one detail row a dimension member. */
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_reportdata_custseting");
        row.set("model", model);
        row.set("number", number);
        row.set("name", name);
        row.set("issystem", issys);
        DynamicObjectCollection details = row.getDynamicObjectCollection("detail");
        Map<String, DynamicObject> members = getSchemeDetails();
        // With no details appended, the row goes out with an empty detail collection.
        if (members != null) {
            members.forEach((dimNumber, member) -> {
                Dimension dimension = schemeContext.getDimensionByNumber(dimNumber);
                // Dimension numbers the context cannot resolve, and null members, are skipped
                // rather than written.
                if (dimension != null && member != null) {
                    DynamicObject detail = details.addNew();
                    detail.set("dimension", dimension.getId());
                    detail.set("dimensionmember", member.getLong("id"));
                }
            });
        }
        return row;
    }
}

/*
 * Holds a model's copy or clear scheme as three maps of dimension scopes keyed "0", "1" and "2",
 * empty after the first constructor and filled from a saved bcm_modelolap_record by the second.
 * toString renders them for display, pairing each source scope with the target scope of the same
 * dimension, and toDy flattens them back into one detail row per member and range. The
 * SchemeContext built from the model id supplies the Dimension objects used as map keys.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A copy ("0") or clear ("1") scheme of a model's cube data: the dimension scopes of the copy
 * sources (detail "0"), copy targets ("1") and clear scopes ("2"), kept as a bcm_modelolap_record
 * with one detail row a scope member (fields type, dimension, dimensionmember, scope chosen in
 * the style of the report data settings' details).
 */
public class ModelOlapScheme implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String runmodel;
    private String detailmsg;
    private String name;
    private String number;
    private String remark;
    private SchemeContext schemeContext;
    private Map<String,Map<Dimension,DimensionScope>> schemeDetails;
    private Map<String,Set<String>> resolveParams;
    private String storagetype;
    private String status;
    private Object model;

    public ModelOlapScheme(long modelId, String runmodel) {
        this.model = modelId;
        this.runmodel = runmodel;
        this.schemeContext = new SchemeContext(modelId);
        this.schemeDetails = new LinkedHashMap<>(4);
        // All three type keys exist from construction, so the lookups by "0", "1" and "2" in
        // toString find a map.
        for (String type : new String[]{"0", "1", "2"}) {
            schemeDetails.put(type, new LinkedHashMap<>(8));
        }
    }

    /** A saved scheme (bcm_modelolap_record). */
    public ModelOlapScheme(long modelId, DynamicObject record) {
        this(modelId, record.getString("runmodel"));
        this.number = record.getString("number");
        this.name = record.getString("name");
        this.remark = record.getString("remark");
        this.detailmsg = record.getString("detailmsg");
        this.storagetype = record.getString("storagetype");
        this.status = record.getString("status");
        for (DynamicObject detail : record.getDynamicObjectCollection("detail")) {
            // Each detail row must carry a dimension reference; its id is read from it directly.
            Dimension dimension = schemeContext.getDimensionById(detail.getDynamicObject("dimension").getLong("id"));
            Map<Dimension, DimensionScope> scopes = schemeDetails.get(detail.getString("type"));
            // Rows whose dimension is not in the model's context, or whose type is not "0", "1" or
            // "2", are dropped.
            if (dimension != null && scopes != null) {
                // Rows of the same type and dimension join one scope; for example two type "0"
                // account rows give one account scope holding both members.
                scopes.computeIfAbsent(dimension, d -> new DimensionScope(String.valueOf(modelId), d))
                        .addDimeMemRange(detail.getLong("dimensionmember"), detail.getInt("scope"));
            }
        }
    }

    public Object getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public SchemeContext getSchemeContext() {
        return schemeContext;
    }

    public Map<String,Map<Dimension,DimensionScope>> getSchemeDetails() {
        return schemeDetails;
    }

    public void setDetailmsg(String detailmsg) {
        this.detailmsg = detailmsg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResolveParams(Map<String,Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    /** The chosen members shown to the user, one dimension a line ("Account: ..."; copy sources "->" targets). */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        Map<Dimension, DimensionScope> targets = schemeDetails.get("1");
        // Only source ("0") and clear ("2") scopes start lines; target ("1") scopes appear only
        // after "->" beside a source of the same dimension, so a target without a matching source
        // is not shown. Example: account source A with target B gives "Account: A -> B".
        for (String type : new String[]{"0", "2"}) {
            schemeDetails.get(type).forEach((dimension, scope) -> {
                // The scope's toString queries its member entity for names, so each line runs a
                // query, and a second one when a target follows.
                text.append(dimension.getName()).append(": ").append(scope);
                if (targets.get(dimension) != null) {
                    text.append(" -> ").append(targets.get(dimension));
                }
                text.append('\n');
            });
        }
        return text.toString();
    }

    public DynamicObject toDy() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_modelolap_record");
        record.set("model", model);
        record.set("number", number);
        record.set("name", name);
        record.set("remark", remark);
        record.set("detailmsg", detailmsg);
        record.set("storagetype", storagetype);
        record.set("status", status);
        record.set("runmodel", runmodel);
        DynamicObjectCollection details = record.getDynamicObjectCollection("detail");
        // Rows come out type by type in key order "0", "1", "2", and within a type in dimension
        // insertion order; the range is stored in scope as an int.
        schemeDetails.forEach((type, scopes) -> scopes.forEach((dimension, scope) -> {
            if (scope != null) {
                scope.getMemberRanges().forEach((memberId, range) -> {
                    DynamicObject detail = details.addNew();
                    detail.set("type", type);
                    detail.set("dimension", dimension.getId());
                    detail.set("dimensionmember", memberId);
                    detail.set("scope", range);
                });
            }
        }));
        return record;
    }
}

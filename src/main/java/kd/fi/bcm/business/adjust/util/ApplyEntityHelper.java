/*
 * Builds the organisation scope that a setting applies to and reads the dimension properties used
 * to pick it. getItemAndNameByDyn turns stored apply-organisation rows into the same item maps the
 * picker gives. It passes them to getApplyEntityScope, which resolves each item's number and name
 * and collects member ranges into a DimensionScope. getSysPropertyValue builds on getSysProperty,
 * which finds the dimension through dimensionIdOf. toLong reads ids that arrive as references,
 * numbers or text.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;

public class ApplyEntityHelper {

    /**
     * The organisations a setting applies to, from the picker items {id, number, pid, scope, isexcept}: an
     * organisation member with its range, or (pid set) a value of the organisation property pid. The scope's
     * text names each item as "number name", its range when not the member alone and "-" before an exception,
     * joined with ",".
     */
    public static DimensionScope getApplyEntityScope(long modelId, List<Map<String,Object>> items) {
        // Stays null when the model has no Entity dimension; the scope is still built with its
        // text and ranges.
        kd.fi.bcm.business.scheme.Dimension entityDim = null;
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", "Entity")});
        if (dim != null) {
            entityDim = new kd.fi.bcm.business.scheme.Dimension(dim);
        }
        java.util.StringJoiner text = new java.util.StringJoiner(",");
        // Only organisation members add a range, keyed by id; property values appear in the text
        // alone. A repeated id keeps the last range, while the text lists it twice.
        java.util.Map<Long, Integer> ranges = new java.util.LinkedHashMap<>(items == null ? 0 : items.size() * 2);
        for (Map<String, Object> item : items == null ? new java.util.ArrayList<Map<String, Object>>(0) : items) {
            long id = toLong(item.get("id"));
            // A missing or empty scope means range 10; any other text must parse as an int at the
            // put below.
            String scope = item.get("scope") == null || item.get("scope").toString().isEmpty() ? "10" : item.get("scope").toString();
            String except = item.get("isexcept") == null || item.get("isexcept").toString().isEmpty() ? "0" : item.get("isexcept").toString();
            String number;
            String name;
            // A nonzero pid marks a property value; getItemAndNameByDyn passes pid as text, which
            // toLong parses.
            if (toLong(item.get("pid")) != 0L) {
                kd.bos.dataentity.entity.DynamicObject value = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,name",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", id)});
                // When the value row is not found, the item's own number is shown with no name.
                number = value == null ? (String) item.get("number") : value.getString("number");
                name = value == null ? null : value.getString("name");
            } else {
                kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, id);
                // A member not found in the cache falls back the same way, but its range is still
                // recorded.
                number = org == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? (String) item.get("number") : org.getNumber();
                name = org == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : org.getName();
                ranges.put(id, Integer.parseInt(scope));
            }
            text.add(kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper.formateDisplay(number, name, scope, except));
        }
        return new DimensionScope(text.toString(), entityDim, ranges);
    }

    /**
     * Accepts integer text only: a Double 5.0 prints as "5.0" and gives 0, as do null and
     * non-numeric text.
     */
    private static long toLong(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getLong("id");
        }
        return value == null || !value.toString().trim().matches("-?\\d+") ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * The apply-organisation rows of a linkage mapping (applyentity.entitymeb.id, .property.id, .propertyvalue.id,
     * .entityrange, .entityisexcept) as the picker items and their text (see getApplyEntityScope).
     */
    public static Pair<String,List<Map<String,Object>>> getItemAndNameByDyn(long modelId, DynamicObjectCollection applyEntityRows) {
        List<Map<String, Object>> items = new java.util.ArrayList<>(applyEntityRows == null ? 0 : applyEntityRows.size());
        for (kd.bos.dataentity.entity.DynamicObject row : applyEntityRows == null ? new DynamicObjectCollection() : applyEntityRows) {
            // Without a property column the row counts as an organisation member.
            long propertyId = row.containsProperty("applyentity.property.id") ? row.getLong("applyentity.property.id") : 0L;
            Map<String, Object> item = new java.util.HashMap<>(8);
            item.put("id", propertyId != 0L ? row.getLong("applyentity.propertyvalue.id") : row.getLong("applyentity.entitymeb.id"));
            // Member rows get a null pid, so toLong reads 0 for it.
            item.put("pid", propertyId == 0L ? null : String.valueOf(propertyId));
            // A missing range column leaves scope null, which getApplyEntityScope reads as 10.
            item.put("scope", row.containsProperty("applyentity.entityrange") ? row.getString("applyentity.entityrange") : null);
            item.put("isexcept", row.getString("applyentity.entityisexcept"));
            items.add(item);
        }
        // The whole scope is built only for its text, with one query per property-value item and
        // one cache lookup per member.
        return Pair.onePair(getApplyEntityScope(modelId, items).getApplyString(), items);
    }

    public static DynamicObjectCollection getSysProperty(Long model, String dimNumber) {
        // The properties (bcm_definedproperty: id, number, name) defined on the model's dimension with the number.
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_definedproperty", "id,number,name,dimension",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("dimension", "=", dimensionIdOf(model, dimNumber))});
    }

    private static long dimensionIdOf(Long modelId, String dimNumber) {
        // A null model id filters on 0, and an unknown dimension gives 0, which getSysProperty
        // then filters on.
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId == null ? 0L : modelId), new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
        return dim == null ? 0L : dim.getLong("id");
    }

    public static DynamicObjectCollection getSysPropertyValue(Long modelId, String dimNumber) {
        // The values (bcm_definedpropertyvalue) of those properties.
        java.util.List<Long> ids = new java.util.ArrayList<>(8);
        // Works in two steps: first the property ids, then all their values in one query.
        for (kd.bos.dataentity.entity.DynamicObject prop : getSysProperty(modelId, dimNumber)) {
            ids.add(prop.getLong("id"));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,parentid,propertyid,level,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("propertyid", "in", ids)});
    }
}

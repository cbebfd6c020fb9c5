/*
 * Holds the dimensions of one model, read once in the constructor, which queries the model's
 * number and then its dimension rows sorted by dseq. Each row becomes a Dimension that is added to
 * one ordered list and to two lookup maps: one keyed by dimension number and one keyed by the
 * data-row field. Number and field look-ups use the maps first; short-number and id look-ups scan
 * the list in dseq order. The getters hand out these same collections, not copies, so changes made
 * through them also change later look-ups; removeIf changes all three together.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model (in dimension order), looked up by number, short number, mapped
 * field or id; optionally for one template.
 */
public class SchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The fields read for each dimension row; dseq is also the sort key of the query below.
     */
    private static final String DIM_FIELDS = "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq";

    private final long model;
    private final String modelNumber;
    private final long templateId;
    private final List<Dimension> dimensions = new ArrayList<>(16);
    /**
     * Insertion order follows dseq; if two dimensions share a number, the later one replaces the
     * earlier here while the list keeps both.
     */
    private final Map<String, Dimension> numberMap = new LinkedHashMap<>(16);
    /**
     * Two dimensions resolving to the same field key leave only the later one in this map.
     */
    private final Map<String, Dimension> fieldMap = new LinkedHashMap<>(16);

    public SchemeContext(long modelId) {
        this(modelId, null);
    }

    public SchemeContext(long modelId, Object templateId) {
        this.model = modelId;
        // Null gives 0; any other value is parsed from its text, e.g. 1234L or "1234" gives 1234,
        // and non-numeric text throws NumberFormatException.
        this.templateId = templateId == null ? 0L : Long.parseLong(String.valueOf(templateId));
        DynamicObject m = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        // An unknown model id leaves modelNumber null without failing; the dimension query still
        // runs.
        this.modelNumber = m == null ? null : m.getString("number");
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", DIM_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            Dimension d = new Dimension(row);
            dimensions.add(d);
            numberMap.put(d.getNumber(), d);
            // the field that holds the dimension's member in data rows: its mapped field, else its number in lower case
            String field = d.getFieldmapped() == null || d.getFieldmapped().isEmpty()
                    ? d.getNumber().toLowerCase(java.util.Locale.ENGLISH) : d.getFieldmapped();
            // E.g. number "Entity" with no mapped field is stored under "entity".
            fieldMap.put(field, d);
        }
    }

    public long getModel() {
        return model;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public long getTemplateId() {
        return templateId;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public Map<String, Dimension> getNumberMap() {
        return numberMap;
    }

    public Map<String, Dimension> getFieldMap() {
        return fieldMap;
    }

    public Dimension getDimensionByNumber(String number) {
        Dimension d = numberMap.get(number);
        // A miss on the exact, case-sensitive key falls back to a case-insensitive scan that
        // returns the first match in dseq order; a null number skips the scan and gives null.
        if (d == null && number != null) {
            for (Dimension x : dimensions) {
                if (x.getNumber().equalsIgnoreCase(number)) {
                    return x;
                }
            }
        }
        return d;
    }

    public Dimension getDimensionByShortNum(String shortNumber) {
        for (Dimension d : dimensions) {
            // Dimensions without a short number never match, and a null argument matches nothing.
            if (d.getShortnum() != null && d.getShortnum().equalsIgnoreCase(shortNumber)) {
                return d;
            }
        }
        return null;
    }

    public Dimension getDimensionByField(String field) {
        // Exact and case-sensitive, with no fallback scan, unlike getDimensionByNumber.
        return fieldMap.get(field);
    }

    public Dimension getDimensionById(long id) {
        for (Dimension d : dimensions) {
            // The null check comes first because the boxed id is unboxed for the comparison.
            if (d.getId() != null && d.getId() == id) {
                return d;
            }
        }
        return null;
    }

    /** The dimension of the context that has the id of the given one. */
    public Dimension getDimensionById(Dimension dim) {
        // A null dimension or one without an id gives null instead of throwing.
        return dim == null || dim.getId() == null ? null : getDimensionById(dim.getId().longValue());
    }

    /** Drops the dimensions the predicate accepts. */
    public void removeIf(Predicate<Dimension> filter) {
        dimensions.removeIf(filter);
        // Removing through the values view drops the whole map entry, so the maps stay in step
        // with the list; the predicate is called on each collection separately.
        numberMap.values().removeIf(filter);
        fieldMap.values().removeIf(filter);
    }
}

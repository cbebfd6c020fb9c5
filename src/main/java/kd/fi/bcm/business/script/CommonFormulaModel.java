package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonFormulaModel implements Serializable {

    /* The parts of a formula: dimension -> member number, and named conditions (any value). */
    private final LinkedHashMap<String, String> dims = new LinkedHashMap<>(16);
    private final LinkedHashMap<String, Object> conditions = new LinkedHashMap<>(8);

    public CommonFormulaModel() {
    }

    public void addDim(String dimNumber, String memberNumber) {
        dims.put(dimNumber, memberNumber);
    }

    public String getDim(String dimNumber) {
        return dims.get(dimNumber);
    }

    public Map<String, String> getDims() {
        return dims;
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    /** The condition stored under the key (of the type it was stored with). */
    @SuppressWarnings("unchecked")
    public <T> T getCondition(String key) {
        return (T) conditions.get(key);
    }

    /** The id of the member the formula names for the dimension, in the model (null when none). */
    public Long getDimId(String modelNumber, String dimNumber) {
        String member = dims.get(dimNumber);
        if (member == null) {
            return null;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter[]{new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        QFilter filter = new QFilter("model.number", "=", modelNumber);
        filter.and(new QFilter("number", "=", member));
        if ("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
            filter.and(new QFilter("dimension", "=", dim.getLong("id")));
        }
        DynamicObject row = QueryServiceHelper.queryOne(dim.getString("membermodel"), "id", new QFilter[]{filter});
        return row == null ? null : row.getLong("id");
    }
}

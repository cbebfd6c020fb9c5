package kd.fi.bcm.business.invest;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvShareRelaModel {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>(16);

    /** A share relation row of the given entity, built up field by field. */
    public InvShareRelaModel(String entityName) {
        this.entityName = entityName;
    }

    /** Sets one field (a base-data field takes its id). */
    public void put(String field, Object value) {
        values.put(field, value);
    }

    /** A new entity object holding the fields put so far. */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
        values.forEach(dy::set);
        return dy;
    }

}

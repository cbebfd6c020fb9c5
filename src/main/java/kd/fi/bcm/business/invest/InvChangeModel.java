package kd.fi.bcm.business.invest;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * One equity change row (bcm_invchangeentry) held as field -> value while the change form is
 * edited; base-data fields may hold a row or its id.
 */
public class InvChangeModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    public InvChangeModel(String entityNumber) {
        this.entityNumber = entityNumber;
        setDataEntityNumber(entityNumber);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** A new row of the entity with every held value whose field the entity has (base data by id). */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        for (Map.Entry<String, Object> e : entrySet()) {
            String key = e.getKey();
            if (DATA_ENTITY_NUMBER.equals(key) || dy.getDataEntityType().getProperty(key) == null) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if ("id".equals(key) && (v == null || toLong(v) == 0L)) {
                continue;
            }
            dy.set(key, v);
        }
        return dy;
    }
}

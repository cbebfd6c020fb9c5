package kd.fi.bcm.common.cache.prop;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The custom properties ("bcm_definedproperty") defined on one dimension, by their numbers. */
public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Long> numberToId = new LinkedHashMap<>(16);
    private final Map<String, String> numberToName = new LinkedHashMap<>(16);

    private DimPropList() {
    }

    public static DimPropList getDimPropList(Long dimensionId) {
        DimPropList list = new DimPropList();
        if (dimensionId == null) {
            return list;
        }
        for (DynamicObject prop : QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                new QFilter[]{new QFilter("dimension", "=", dimensionId)})) {
            String number = prop.getString("number");
            list.numberToId.put(number, prop.getLong("id"));
            list.numberToName.put(number, prop.getString("name"));
        }
        return list;
    }

    /** The name of the property with the number; null when the dimension has no such property. */
    public String getFieldName(String number) {
        return numberToName.get(number);
    }

    /** The id of the property with the number; null when the dimension has no such property. */
    public Long getFieldId(String number) {
        return numberToId.get(number);
    }
}

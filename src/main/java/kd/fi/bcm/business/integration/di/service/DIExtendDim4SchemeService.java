/*
 * Loads the fields of a scheme's extension model once, in the constructor, keyed by field number,
 * and hands that map out as it is.
 */
package kd.fi.bcm.business.integration.di.service;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;

public class DIExtendDim4SchemeService {
    /**
     * A LinkedHashMap keeps the query's sequence order; a repeated number keeps its first position
     * and takes the later tuple.
     */
    private final Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();

    /** Field number of each extension field of the scheme's extension model -> (name, data type, field id), in field order. */
    public Map<String, Tuple<String, String, Long>> getFieldNumber2Name_DT_ID() {
        // This returns the held map itself, so changes by a caller show here.
        return fieldNumber2Name_DT_ID;
    }

    public DIExtendDim4SchemeService(DynamicObject scheme) {
        // A null scheme or an extension model id of 0 leaves the map empty.
        if (scheme == null || scheme.getLong("extendsmodel_id") == 0L) {
            return;
        }
        for (DynamicObject f : QueryServiceHelper.query("bcm_extmodelfield",
                "extfield.number,extfield.name,extfield.datatype,extfield.id",
                new QFilter[]{new QFilter("extmodelid", "=", scheme.getLong("extendsmodel_id"))}, "sequence")) {
            fieldNumber2Name_DT_ID.put(f.getString("extfield.number"), Tuple.create(f.getString("extfield.name"),
                    f.getString("extfield.datatype"), f.getLong("extfield.id")));
        }
    }

}

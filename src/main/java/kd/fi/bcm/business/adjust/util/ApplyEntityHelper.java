package kd.fi.bcm.business.adjust.util;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.Pair;

public class ApplyEntityHelper {

    public static DimensionScope getApplyEntityScope(long modelId, List<Map<String,Object>> items) {
        // TODO behaviour
        return null;
    }

    public static Pair<String,List<Map<String,Object>>> getItemAndNameByDyn(long modelId, DynamicObjectCollection dynamicObjects) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getSysProperty(Long model, String dimNumber) {
        // The properties (bcm_definedproperty: id, number, name) defined on the model's dimension with the number.
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_definedproperty", "id,number,name,dimension",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("dimension", "=", dimensionIdOf(model, dimNumber))});
    }

    private static long dimensionIdOf(Long modelId, String dimNumber) {
        kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId == null ? 0L : modelId), new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
        return dim == null ? 0L : dim.getLong("id");
    }

    public static DynamicObjectCollection getSysPropertyValue(Long modelId, String dimNumber) {
        // The values (bcm_definedpropertyvalue) of those properties.
        java.util.List<Long> ids = new java.util.ArrayList<>(8);
        for (kd.bos.dataentity.entity.DynamicObject prop : getSysProperty(modelId, dimNumber)) {
            ids.add(prop.getLong("id"));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,parentid,propertyid,level,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("propertyid", "in", ids)});
    }
}

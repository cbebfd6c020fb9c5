package kd.fi.bcm.business.datacollet;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;

public class DimensionMapModel {
    private Map<String,String> dimMapKeyAsOther;

    /**
     * The model's dimension mappings (bcm_dimensionmapnew rows of the two mapping kinds, the other dimension's id in
     * dimensionmap) keyed by the other dimension as formulas name it, e.g. "D1" -> "Account".
     */
    public DimensionMapModel(long modelId) {
        dimMapKeyAsOther = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("isfloat", "in", new String[] {String.valueOf(DimmensionMappingEnum.FLOAT.getIndex()),
                String.valueOf(DimmensionMappingEnum.UNFLOAT.getIndex())}));
        Map<Long,String> otherToDim = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimensionmapnew", "dimension.number,dimensionmap", filter.toArray())) {
            String other = row.getString("dimensionmap");
            if (other != null && !other.trim().isEmpty()) {
                otherToDim.put(Long.valueOf(other.trim()), row.getString("dimension.number"));
            }
        }
        if (otherToDim.isEmpty()) {
            return;
        }
        // chosen: otherdim holds an accounting assist type (bd_asstacttype), named in formulas by its number (as LinkQueryShowForm reads them)
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "id,number",
                new QFilter[] {new QFilter("id", "in", otherToDim.keySet())})) {
            dimMapKeyAsOther.put(type.getString("number"), otherToDim.get(type.getLong("id")));
        }
    }

    public Map<String,String> getDimMapKeyAsOther() {
        return dimMapKeyAsOther;
    }
}

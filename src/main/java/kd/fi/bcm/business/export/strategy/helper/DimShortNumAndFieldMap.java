package kd.fi.bcm.business.export.strategy.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.EffectiveDimensionEnum;

/**
 * For one model, the import/export file column of each dimension (by its short number): the
 * dimensions in their order (dseq) take the effective-combination columns one after another.
 */
public class DimShortNumAndFieldMap {

    private final Map<String, String> shortNumber2Col = new HashMap<>();

    public DimShortNumAndFieldMap(long modelId) {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,shortnumber,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        int index = 1;
        for (DynamicObject dim : dims) {
            EffectiveDimensionEnum col = EffectiveDimensionEnum.getByIndex(index++);
            if (col == null) {
                break;
            }
            String sn = dim.getString("shortnumber");
            if (sn != null) {
                shortNumber2Col.put(sn, col.getColName());
            }
        }
    }

    /** The file column of the dimension with the given short number; null when the model has none. */
    public String getColFieldByDimShortNumber(String shortNumber) {
        return shortNumber2Col.get(shortNumber);
    }
}

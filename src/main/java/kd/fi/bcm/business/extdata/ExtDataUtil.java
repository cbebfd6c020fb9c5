package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/** Helpers for the extended data models (bcm_extendsmodel) of a model. */
public class ExtDataUtil {

    /** Dimensions an extended-data row is always stored under (fixed filters when saving). */
    public static final List<String> fixDims = Collections.unmodifiableList(Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.CURRENCY.getNumber()));

    /** Number -> name of the model's disabled extended data models. */
    public static Map<String, String> getAllDisableEXTModel(Object modelId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_extendsmodel", "number,name,enable",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (!row.getBoolean("enable")) {
                map.put(row.getString("number"), row.getString("name"));
            }
        }
        return map;
    }

    /**
     * The extended data groups whose data is merged up the org tree (a merge org's own rows in them
     * are not cleared). Missing: the group property that marks merging is not known here; no group
     * is reported.
     */
    public static List<String> getExtInMergeGroups(Object modelId) {
        return new ArrayList<>(0);
    }
}

package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A cell's members by dimension number; its combine string ("Account|1001,Entity|E01,...", the dimensions in the
 * model's order) keys the cell's notes and attachments.
 */
public class DimensionCombination extends HashMap<String,String> {
    private final List<String> dimensionNumbers = new ArrayList<>(16);

    public DimensionCombination(long modelId) {
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] { new QFilter("model", "=", modelId) }, "dseq,number")) {
            dimensionNumbers.add(dimension.getString("number"));
        }
    }

    public String getDimensionCombineStr() {
        List<String> pairs = new ArrayList<>(size());
        for (String number : dimensionNumbers) {
            if (containsKey(number)) {
                pairs.add(number + "|" + get(number));
            }
        }
        // members of a dimension the model does not list come last, by number
        keySet().stream().filter(number -> !dimensionNumbers.contains(number)).sorted()
                .forEach(number -> pairs.add(number + "|" + get(number)));
        return String.join(",", pairs);
    }

}

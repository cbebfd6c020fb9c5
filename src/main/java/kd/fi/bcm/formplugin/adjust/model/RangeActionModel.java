/*
 * Action model that collects cell ranges and adds them to its properties under a range key when it
 * builds the instruction.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

class RangeActionModel extends ActionModel {

    private String rangeKey = SpreadProperties.SetCellStyleMethod.RANGE.k();

    private final List<Map<String, Object>> rangeList = new ArrayList<>(16);

    public RangeActionModel(String actionSign) {
        super(actionSign);
    }

    public RangeActionModel(String actionSign, String rangeKey) {
        super(actionSign);
        this.rangeKey = rangeKey;
    }

    public void addRange(int r, int c, int rc, int cc) {
        // Each range is stored as one map keyed by the R, C, RC and CC style keys; for example,
        // addRange(2, 1, 3, 4) adds one such entry.
        rangeList.add(MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.R.k(), r
                , SpreadProperties.SetCellStyleMethod.C.k(), c
                , SpreadProperties.SetCellStyleMethod.RC.k(), rc
                , SpreadProperties.SetCellStyleMethod.CC.k(), cc
        ));
    }

    @Override
    public Object createInstruction() {
        Map<String, Object> properties = getProperties();
        // The key defaults to the RANGE style key unless another one is given in the constructor.
        properties.put(rangeKey, rangeList);
        return properties;
    }
}

/*
 * Groups several action models under one sign, keyed by their own action signs in insertion order,
 * and emits their instructions as one list in that same order.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class BatchActionModel extends ActionModel {

    /**
     * This suffix counter is shared by all signs, so adding "fill" three times gives the keys
     * "fill", "fill_0" and "fill_1".
     */
    private int index = 0;

    private final Map<String, ActionModel> actionModelList = new LinkedHashMap<>(16);

    public BatchActionModel(String actionSign) {
        super(actionSign);
    }

    public RangeActionModel searchRangeActionBySign(String actionSign) {
        // Returns null for an unknown sign and throws ClassCastException if the stored action is
        // not a RangeActionModel.
        return (RangeActionModel) actionModelList.get(actionSign);
    }

    public ActionModel searchActionBySign(String actionSign) {
        return actionModelList.get(actionSign);
    }

    public void addSingleAction(ActionModel action) {
        if (action == null) return;
        if (actionModelList.containsKey(action.getActionSign())) {
            // Renames the action object itself, so the caller's object carries the new sign
            // afterwards.
            action.setActionSign(action.getActionSign() + "_" + index++);
        }
        actionModelList.put(action.getActionSign(), action);
    }

    @Override
    public Object createInstruction() {
        List<Object> res = actionModelList.values().stream().map(ActionModel::createInstruction).collect(Collectors.toList());
        return res;
    }
}

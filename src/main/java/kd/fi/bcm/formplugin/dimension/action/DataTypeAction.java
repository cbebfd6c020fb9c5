/*
 * Extends the base open check with one rule: adding a child under the member numbered DataType or
 * Actual is refused. A non-empty base message is returned first; otherwise the base's own empty
 * result is passed back, which allows the action.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据类型
 */
public class DataTypeAction extends DimemberBaseAction {

    public DataTypeAction(String id, String dimensionNumber, String entityid, String actionId) {
        super(id, dimensionNumber, entityid, actionId);
    }

    @Override
    public String checkOpen(String memberId) {
        String message = super.checkOpen(memberId);
        if (!StringUtils.isEmpty(message)) {
            return message;
        }

        if ("baritemaddsub".equals(this.getActionId())) {
            QFilter filter = new QFilter("id", "=", memberId);
            QFilter[] filters = { filter };
            // Reads only the member's number from this action's entity; if no row matches, dy is
            // null and the action is allowed.
            DynamicObject dy = QueryServiceHelper.queryOne(getEntityid(), "number", filters);
            if (null != dy && ("DataType".equals(dy.getString("number"))
                    || "Actual".equals(dy.getString("number")))) {
                return ResManager.loadKDString("当前数据类型不可新增下级。",
                        "DataTypeAction_0", "fi-bcm-formplugin");
            }
        }
        return message;
    }
}

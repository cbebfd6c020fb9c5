// Stand-in for another app of the host platform, the budgeting app (epm/eb): the administrators a model's administrator page
// assigns are kept as the budget app's model permissions (eb_modelpermission: model, user type and the user's or user group's id).
package kd.bos.servicehelper.apps.epm.eb;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;

public class EPMPermissionService {

    /** Grants the model to the users (p1) and user groups (p2) that do not hold it yet; the rows added. */
    public int addEPMPermByUsers(String modelId, Pair<Set<Long>, Set<Long>> usersAndGroups) {
        List<DynamicObject> rows = new ArrayList<>();
        add(modelId, "bos_user", usersAndGroups.p1, rows);
        add(modelId, "bos_usergroup", usersAndGroups.p2, rows);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }

    private static void add(String modelId, String type, Set<Long> ids, List<DynamicObject> rows) {
        for (Long id : ids == null ? java.util.Collections.<Long>emptySet() : ids) {
            QFilter held = new QFilter("model", "=", Long.valueOf(modelId)).and(new QFilter("usertype", "=", type)).and(new QFilter("userid", "=", id));
            if (!QueryServiceHelper.exists("eb_modelpermission", held.toArray())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_modelpermission");
                row.set("model", Long.valueOf(modelId));
                row.set("usertype", type);
                row.set("userid", id);
                rows.add(row);
            }
        }
    }
}

// Stand-in for the host platform: the plug-in of the role's assignment page on the models of the consolidation app (dimension
// type bcm_model), by model (orglist: org_id_temp, its users in userlist: user) or by user (userlist: user, user_id_temp, his
// models in orglist: org_id_temp). The role picked (role_number) fills the grids with its assignments (perm_userrole); the save
// (bar_save) gives the role to each user on each model of the grids and takes it where a pair is no longer there.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class RoleAssignUserPlugin extends AbstractFormPlugin {
    private static final String DIM_TYPE = "bcm_model";

    /** Whether the page lists the role's models, each with its users (else its users, each with his models). */
    private boolean byModel() {
        return getModel().getDataEntityType().getProperties().containsKey("orglist");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        fill();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("role_number".equals(e.getProperty().getName())) {
            fill();
        }
    }

    /** The grids: the role's assignments, by model or by user. */
    private void fill() {
        String outer = byModel() ? "orglist" : "userlist";
        getModel().deleteEntryData(outer);
        Map<Long, List<Long>> assigned = new LinkedHashMap<>();
        for (Map.Entry<Long, Long> pair : stored()) {
            assigned.computeIfAbsent(byModel() ? pair.getKey() : pair.getValue(), key -> new ArrayList<>()).add(byModel() ? pair.getValue() : pair.getKey());
        }
        for (Map.Entry<Long, List<Long>> row : assigned.entrySet()) {
            int index = getModel().createNewEntryRow(outer);
            getModel().setEntryCurrentRowIndex(outer, index);
            if (byModel()) {
                getModel().setValue("org_id_temp", row.getKey(), index);
            } else {
                getModel().setValue("user", row.getKey(), index);
                getModel().setValue("user_id_temp", row.getKey(), index);
            }
            for (Long inner : row.getValue()) {
                int innerIndex = getModel().createNewEntryRow(byModel() ? "userlist" : "orglist");
                getModel().setValue(byModel() ? "user" : "org_id_temp", inner, innerIndex);
            }
        }
    }

    /** The role's assignments as (model, user) pairs. */
    private List<Map.Entry<Long, Long>> stored() {
        List<Map.Entry<Long, Long>> pairs = new ArrayList<>();
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        if (role != null) {
            for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "org,user", new QFilter[] {
                    new QFilter("role", "=", role.getPkValue()), new QFilter("dimtype", "=", DIM_TYPE) })) {
                pairs.add(new java.util.AbstractMap.SimpleEntry<>(row.getLong("org"), row.getLong("user")));
            }
        }
        return pairs;
    }

    /** Save: each (model, user) pair of the grids gets the role; a stored pair no longer there loses it. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        if (!"bar_save".equals(evt.getItemKey()) || role == null) {
            return;
        }
        List<Map.Entry<Long, Long>> pairs = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(byModel() ? "orglist" : "userlist")) {
            for (DynamicObject inner : row.getDynamicObjectCollection(byModel() ? "userlist" : "orglist")) {
                Long user = byModel() ? inner.getDynamicObject("user").getLong("id") : row.getDynamicObject("user").getLong("id");
                pairs.add(new java.util.AbstractMap.SimpleEntry<>(byModel() ? row.getLong("org_id_temp") : inner.getLong("org_id_temp"), user));
            }
        }
        String roleId = String.valueOf(role.getPkValue());
        for (Map.Entry<Long, Long> pair : stored()) {
            if (!pairs.contains(pair)) {
                assign(roleId, pair, false);
            }
        }
        for (Map.Entry<Long, Long> pair : pairs) {
            assign(roleId, pair, true);
        }
        getView().showSuccessNotification("保存成功。");
    }

    private static void assign(String roleId, Map.Entry<Long, Long> pair, boolean add) {
        PermissionServiceHelper.roleAssignOrgUser(roleId, DIM_TYPE, Collections.singletonMap(pair.getKey(), Collections.singletonList(pair.getValue())),
                null, add, null, null);
    }
}

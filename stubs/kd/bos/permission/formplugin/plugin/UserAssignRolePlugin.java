// Stand-in for the host platform: the plug-in of the form that assigns roles to a user; its save gives the user (field user) the roles
// (role_identity) listed under each object row (dim_identity of list_org, roles in list_role) on the objects' dimension the opener names;
// a role picked in a role row keeps its id in the row.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserAssignRolePlugin extends AbstractFormPlugin implements IDataModelChangeListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // a role picked in a role row (role_number) is kept by its id too (role_identity), which the save reads
        if ("role_number".equals(e.getProperty().getName())) {
            for (ChangeData change : e.getChangeSet()) {
                DynamicObject role = (DynamicObject) change.getNewValue();
                change.getDataEntity().set("role_identity", role == null ? null : role.getString("id"));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (!"baritem_save".equals(evt.getItemKey()) || user == null) {
            return;
        }
        Map<Long, List<String>> rolesOfObjects = new HashMap<>();
        for (DynamicObject row : getModel().getEntryEntity("list_org")) {
            List<String> roles = rolesOfObjects.computeIfAbsent(row.getLong("dim_identity"), k -> new ArrayList<>());
            for (DynamicObject role : row.getDynamicObjectCollection("list_role")) {
                roles.add(role.getString("role_identity"));
            }
        }
        PermissionServiceHelper.userAssignRole(user.getLong("id"), (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension"),
                rolesOfObjects, null, Boolean.TRUE);
    }
}

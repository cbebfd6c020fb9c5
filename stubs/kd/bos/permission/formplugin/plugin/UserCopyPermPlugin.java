// Stand-in for the host platform: the plug-in of the form that copies one user's permissions to others. The user picked on the
// user list (paramUserId) is the source (originuser); OK (btnok) with no target user (targetuser) is refused, else it asks to
// confirm (confirmcallback_save); confirmed, each target user gets the source's roles (perm_userrole, copyrole) and direct grants
// (perm_userperm, copyuserperm) on the same objects. Disabled permissions (copydisfunperm), which no page here makes, are not copied.
package kd.bos.permission.formplugin.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserCopyPermPlugin extends AbstractFormPlugin {
    private static final String CONFIRM_SAVE = "confirmcallback_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object userId = getView().getFormShowParameter().getCustomParam("paramUserId");
        if (userId != null) {
            getModel().setValue("originuser", Long.valueOf(userId.toString()));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObjectCollection targets = (DynamicObjectCollection) getModel().getValue("targetuser");
        if (getModel().getValue("originuser") == null || targets == null || targets.isEmpty()) {
            getView().showTipNotification("请选择源用户和目标用户。");
            return;
        }
        getView().showConfirm("确定将源用户的权限复制给目标用户吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_SAVE, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (!CONFIRM_SAVE.equals(event.getCallBackId()) || event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        long source = ((DynamicObject) getModel().getValue("originuser")).getLong("id");
        for (DynamicObject row : (DynamicObjectCollection) getModel().getValue("targetuser")) {
            long target = row.getDynamicObject("fbasedataid").getLong("id");
            if (Boolean.TRUE.equals(getModel().getValue("copyrole"))) {
                for (DynamicObject role : QueryServiceHelper.query("perm_userrole", "role,org,dimtype", new QFilter("user", "=", source).toArray())) {
                    Map<Long, List<String>> roleOfObject = Collections.singletonMap(role.getLong("org"), Collections.singletonList(role.getString("role")));
                    PermissionServiceHelper.userAssignRole(target, role.getString("dimtype"), roleOfObject, null, Boolean.TRUE);
                }
            }
            if (Boolean.TRUE.equals(getModel().getValue("copyuserperm"))) {
                for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "org,dimtype,entryentity.bizapp,entryentity.entitytype,entryentity.permitem",
                        new QFilter("user", "=", source).toArray())) {
                    Map<String, Map<String, List<String>>> items = new HashMap<>();
                    items.computeIfAbsent(grant.getString("entryentity.bizapp"), app -> new HashMap<>())
                            .put(grant.getString("entryentity.entitytype"), Collections.singletonList(grant.getString("entryentity.permitem")));
                    PermissionServiceHelper.userDirectAssignPerm(target, grant.getString("dimtype"), grant.getLong("org"), items, true);
                }
            }
        }
        getView().showSuccessNotification("权限复制成功。");
    }
}

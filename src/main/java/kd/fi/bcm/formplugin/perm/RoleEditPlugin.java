/*
 * Writes operation logs for the role edit form after the enable, disable and save operations. Each
 * message is built from the role's number and name. A successful enable or disable also hands the
 * role id and app id to RoleStatusChangeHandler. A successful save calls writePermLogs before its
 * own message. The base class's afterDoOperation runs first.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Sets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class RoleEditPlugin extends CommonRoleEditPlugin {


    private final static String NUMBER = "number";
    private final static String NAME = "name";

    @Override
    protected String getPageNumber() {
        return "bcm_perm_role";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Success stays false when no operation result is attached, so such an operation is logged
        // as failed.
        Boolean success = Boolean.FALSE;
        OperationResult operationResult = e.getOperationResult();
        if (e.getOperationResult() != null) {
            success = operationResult.isSuccess();
        }
        Object number = this.getModel().getDataEntity().get(NUMBER);
        Object name = this.getModel().getDataEntity().get(NAME);
        // The remark is the number, a space, the name and a trailing comma, for example "R01
        // Admin,". A missing field prints as "null" through string concatenation.
        String remark = number + " " + name + ",";
        // 启用操作日志
        if ("enable".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // The single role id is wrapped in a set. The true flag marks enabling, and the
                // app comes from the form's show parameter.
                RoleStatusChangeHandler.logHandler(Sets.newHashSet(this.getModel().getDataEntity().get("id")), true, this.getView().getFormShowParameter().getAppId());
                this.writeLog(ResManager.loadKDString("启用", "RoleEditPlugin_0", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”启用成功。", "RoleEditPlugin_1", "fi-bcm-formplugin", new Object[0]), remark));
            } else {
                this.writeLog(ResManager.loadKDString("启用", "RoleEditPlugin_0", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”启用失败。", "RoleEditPlugin_2", "fi-bcm-formplugin", new Object[0]), remark));
            }
        }
        // 禁用操作日志
        if ("disable".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // False marks disabling. Otherwise this call matches the enable branch.
                RoleStatusChangeHandler.logHandler(Sets.newHashSet(this.getModel().getDataEntity().get("id")), false, this.getView().getFormShowParameter().getAppId());
                this.writeLog(ResManager.loadKDString("禁用", "RoleEditPlugin_3", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”禁用成功。", "RoleEditPlugin_4", "fi-bcm-formplugin", new Object[0]), remark));
            } else {
                this.writeLog(ResManager.loadKDString("禁用", "RoleEditPlugin_3", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”禁用失败。", "RoleEditPlugin_5", "fi-bcm-formplugin", new Object[0]), remark));
            }
        }
        // 保存操作日志
        if ("save".equalsIgnoreCase(e.getOperateKey())) {
            if (success) {
                // Permission logs are written only on a successful save and before the save
                // message.
                this.writePermLogs();
                this.writeLog(ResManager.loadKDString("保存", "RoleEditPlugin_6", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”保存成功。", "RoleEditPlugin_7", "fi-bcm-formplugin", new Object[0]), remark));
            } else {
                this.writeLog(ResManager.loadKDString("保存", "RoleEditPlugin_6", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("“%s”保存失败。", "RoleEditPlugin_8", "fi-bcm-formplugin", new Object[0]), remark));
            }
        }
    }
}

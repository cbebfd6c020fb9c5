/*
 * Holds one display label for each role or joint-permission assignment, each removal and each
 * enable or disable action.
 */
package kd.fi.bcm.common.enums.log;

public enum FunctionPermLogMultiLangEnum {
    Role_Distribute("角色分配"),
    Role_DelDistribute("角色取消分配"),
    RoleEite_Distribute("角色编辑分配权限"),
    RoleEite_DelDistribute("角色编辑取消权限"),
    UnionPerm_Distribute("联合权限分配"),
    UnionPerm_DelDistribute("联合权限取消分配"),
    ROLE_ENABLE("角色启用"),
    ROLE_DISABLE("角色禁用");

    public final String operateName;

    FunctionPermLogMultiLangEnum(String operateName) {
        this.operateName = operateName;
    }

    public String getOperateName() {
        return operateName;
    }
}

/*
 * Holds one display label per data-permission operation or object kind, with the constant name as
 * the only key. The constants group by prefix: data permissions, member permission assignment,
 * permission classes and their distribution, and the object kinds a permission can be distributed
 * to.
 */
package kd.fi.bcm.common.enums.log;

public enum DataPermLogMultiLangEnum {
    DataPerm_AddNew("新增数据权限"),
    DataPerm_MODIFY("修改数据权限"),
    DataPerm_DELETE("删除数据权限"),
    MemberPerm_Distribute("成员权限分配"),
    MemberPerm_DelDistribute("成员权限取消分配"),
    MemberPermImport_Distribute("成员权限导入分配"),
    PermCLASS_AddNew("新增权限类"),
    PermCLASS_MODIFY("修改权限类"),
    PermCLASS_DELETE("删除权限类"),
    PermCLASS_Distribute_AddNew("权限类分配新增"),
    PermCLASS_Distribute_MODIFY("权限类分配修改"),
    PermCLASS_Distribute_DELETE("权限类分配删除"),
    PermCLASS_RPT_ADJUST("报表调整权限类"),
    DistributeObject_TEMPLATE("报表模板"),
    DistributeObject_TEMPLATE_CLASSIFICATION("报表模板分类"),
    DistributeObject_INVTEMPLATE_CLASSIFICATION("投资模板分类"),
    DistributeObject_ADJUST_COMMON_TEMPLATE("调整通用模板"),
    DistributeObject_CHECK_TEMPLATE("对账模板"),
    DistributeObject_WORK_PAPER_TEMPLATE("工作底稿模板"),
    INV_CHANGE_DATA_CASE_SETTING("投资变动数据案例设置");

    public final String operateName;

    DataPermLogMultiLangEnum(String operateName) {
        this.operateName = operateName;
    }

    public String getOperateName() {
        return operateName;
    }
}

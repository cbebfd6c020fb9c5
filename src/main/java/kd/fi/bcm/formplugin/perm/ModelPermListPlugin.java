/*
 * Configures the model permission list. After new data is created it shows the user-group user
 * form inside a panel. Before the list is shown it fills the builder with the dimension entity,
 * the role-assignment and permission-assignment form names, and the app numbers to cover. The
 * admin check goes to the system-admin test.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;

public class ModelPermListPlugin extends CommonModelPermListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showFromView("flexpanelap", "bcm_usergroupuser");// 显示对应的表单
    }

    @Override
    protected void buildShowParameter(ListFormParamBuilder builder){
        builder.customParam("FormShowParam_dimension", "bcm_model");
        builder.customParam("formShowParam_formName_assignRole","bcm_user_assignrole");
        String assignPerm = "bcm_user_assignperm";
        String appId = this.getView().getFormShowParameter().getAppId();
        // EPM app ids get the eb permission-assignment form. Every other app keeps
        // bcm_user_assignperm.
        if (AppUtil.isEpmAppId(appId)) {
        	assignPerm = "bcm_eb_user_assignperm";
		}
        builder.customParam("formShowParam_formName_assignPerm",assignPerm);
        // The report app's list covers both report and consolidation numbers, joined by a comma,
        // for example "rpt,cm". Any other business app id is passed through unchanged.
        if (ApplicationTypeEnum.RPT.appnum.equalsIgnoreCase(getBizAppId()))
            builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.RPT.appnum+","+ApplicationTypeEnum.CM.appnum);
        else
            builder.customParam("FormShowParam_appNum", getBizAppId());
    }

    @Override
    protected boolean isAdmin() {
        return ModelPermCommon.isSysAdmin();
    }


}

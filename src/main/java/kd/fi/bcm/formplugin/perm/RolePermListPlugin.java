/*
 * Configures the role permission list. After new data it shows the role form inside a panel. When
 * building list parameters it names the model dimension, the left and right assignment forms, and
 * the application number matched from the app id; for the budget app it switches to the eb_role
 * bill. Admin checks use the system-admin test.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;

/**
 * 角色权限列表（角色-体系-用户 授权关系）
 */
public class RolePermListPlugin extends CommonRolePermListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showFromView("flexpanelap", "bcm_perm_role");
	}

	@Override
	protected void buildShowParameter(ListFormParamBuilder builder) {
		builder.customParam("FormShowParam_dimension", "bcm_model");
		builder.customParam("formShowParm_RoleAssignFormName_left", "bcm_roleorguser");
		builder.customParam("formShowParm_RoleAssignFormName_right", "bcm_roleuserorg");

		String appId = this.getView().getFormShowParameter().getAppId();
		if (appId.equals(ApplicationTypeEnum.RPT.getAppnum())) {
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.RPT.getAppnum());
		} else if (appId.equals(ApplicationTypeEnum.DI.getAppnum())) {
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.DI.getAppnum());
		} else if (appId.equals(ApplicationTypeEnum.CM.getAppnum())) {
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.CM.getAppnum());
		} else if (appId.equals(ApplicationTypeEnum.BGBD.getAppnum())) {
			// The budget app passes a comma-separated list of app numbers instead of a single one.
			builder.customParam("FormShowParam_appNum", "bgm,eb,bgmd");
			// 预算应用使用eb_role单据
			builder.billFormId("eb_role");
		}
	}

	@Override
	protected boolean isAdmin() {
		return ModelPermCommon.isSysAdmin();

	}
}

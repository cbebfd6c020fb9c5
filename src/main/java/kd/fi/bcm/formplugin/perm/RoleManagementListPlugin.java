/*
 * Role list plugin for this application. A toolbar item opens the permission report in a new main
 * tab. Before a role form opens, it sets custom parameters naming the dimension entity, the left
 * and right role-assignment forms, and the app numbers chosen from the app id. The admin check
 * ignores the app id. The business app id resolves to the metadata id of rpt or cm, depending on
 * the app the view belongs to.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class RoleManagementListPlugin extends CommonRoleManagementListPlugin {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The parent page id ties the report tab to this list page.
        if (SHOW_PERM_PORT.equals(itemKey)) {
            System.out.println(itemKey);
            ReportShowParameter formShowParameter = new ReportShowParameter();
            formShowParameter.setFormId(BCM_PERM_REPORT);
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    protected String getPageNumber() {
        return "bcm_perm_role";
    }


    @Override
    protected boolean isAdmin(String appId) {
        // The app id is ignored, so every app uses the same system-admin test.
        return ModelPermCommon.isSysAdmin();
    }

    @Override
    protected void buildFormShowParameter(FormShowParameter param) {
        param.setCustomParam("FormShowParam_dimension", "bcm_model");
        param.setCustomParam("formShowParm_RoleAssignFormName_left", "bcm_roleorguser");
        param.setCustomParam("formShowParm_RoleAssignFormName_right", "bcm_roleuserorg");
        String appId = param.getAppId();
        // The param must carry an app id because equals is called on it. Only the four listed apps
        // set FormShowParam_appNum, and any other app id leaves it unset.
        if (appId.equals(ApplicationTypeEnum.EB.getAppnum())) {
            param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.EB.getAppnum());
        } else if (appId.equals(ApplicationTypeEnum.RPT.getAppnum())) {
            param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.RPT.getAppnum());
        } else if (appId.equals(ApplicationTypeEnum.CM.getAppnum())) {
            param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.CM.getAppnum());
        } else if (appId.equals(ApplicationTypeEnum.BGBD.getAppnum())) {
            // The budget app spans three app numbers and switches the bill form to eb_role. The
            // cast requires param to be a ListShowParameter.
            param.setCustomParam("FormShowParam_appNum", "bgm,eb,bgmd");
            ((ListShowParameter)param).setBillFormId("eb_role");
        }
    }

    @Override
    public String getBizAppId() {
        // Stays empty when the app metadata cache has no entry for the chosen number.
        String appId = "";
        String curAppId = "cm";
        // The default is cm. Only a view whose app resolves to RPT switches to rpt.
        if (isRPT()) {
            curAppId = "rpt";
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    private boolean isRPT() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        return ApplicationTypeEnum.RPT == sign;
    }



    private static final String SHOW_PERM_PORT = "showpermport";
    private static final String BCM_PERM_REPORT = "bcm_perm_report";
}

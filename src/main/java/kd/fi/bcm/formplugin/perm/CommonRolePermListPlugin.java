/*
 * Embeds a role list form into the "flexpanelap" container as soon as this page's data is created,
 * and passes it the same permission settings used for role management (admin flag, hidden tabs,
 * button captions, model scope). isFIDM and isFAR choose which role list is shown. Subclasses
 * supply the admin check and may add to the builder before the form is shown. The embedded form is
 * opened with a "close" callback, so closing it also closes this page.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.builder.ListFormParamBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 角色数据列表界面插件
 */
public abstract class CommonRolePermListPlugin extends AbstractBaseListPlugin implements MainPage {

    protected static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";

    protected static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";

    // 不显示【字段权限】页签
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    // 不显示【数据权限】页签
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    // 正向【分配操作】按钮标题
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    // 反向【分配操作】按钮标题
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    // 不显示【包含下级】复选框
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    // 角色类型是必录字段
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";


    private static String getFSP_DIMBUTTON_CAPTION() {
        return ResManager.loadKDString("分配体系用户", "RolePermListPlugin_0", "fi-bcm-formplugin");
    }

    private static String getFSP_USERBUTTON_CAPTION() {
        return ResManager.loadKDString("分配用户体系", "RolePermListPlugin_1", "fi-bcm-formplugin");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData( e );

        // The bcm role list is shown only when neither isFIDM nor isFAR holds; if either is true,
        // the fidm role list is shown instead.
        if(!isFIDM() && !isFAR()){
            showFromView("flexpanelap","bcm_perm_role");
        }else {
            showFromView("flexpanelap",  "fidm_perm_role");
        }
    }


    /** 由子类控制功能，及子类的特别参数设置 */
    protected abstract void buildShowParameter(ListFormParamBuilder listFormParam);

    /** 由子类控制功能，及子类的特别参数设置 */
    protected abstract boolean isAdmin();


    protected  void showFromView(String tab,String form) {
        boolean bSYS = isAdmin();
        // A non-admin gets the "not a system admin" tip and "false", while an admin gets a null
        // tip and "true".
        String tip = (bSYS ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作！", "RolePermListPlugin_3", "fi-bcm-formplugin"));
        String sSYS = bSYS ? "true" : "false";

        String appId = this.getView().getFormShowParameter().getAppId();
        String entity = this.getView().getFormShowParameter().getFormId();
        // The model scope comes from this page's app id and form id and is passed to the embedded
        // list as the dimension object ids.
        String modelScop = ModelPermCommon.getModelScop(appId, entity);


        ListFormParamBuilder builder = new ListFormParamBuilder().
                showType(ShowType.InContainer).
                targetKey(tab).
                billFormId(form).
                pageId(getPageIdAndCache(getPageCache(), form)).
                caption(ResManager.loadKDString("通用角色", "RolePermListPlugin_2", "fi-bcm-formplugin")).
                hasRight(true).
                customParam(FSP_HIDE_FIELDPERMTAB, "true").
                customParam(FSP_HIDE_DATAPERMTAB, "true").
                customParam(FSP_ITEMNAME_DIM2USER, getFSP_DIMBUTTON_CAPTION()).
                customParam(FSP_ITEMNAME_USER2DIM, getFSP_USERBUTTON_CAPTION()).
                customParam(FSP_HIDE_CHKINCLUDEALL, "true").
                customParam(FSP_HIDE_MUSTINPUT, "true").
                customParam("FormShowParam_ShowForSpecialUser", sSYS).
                customParam("formShowParm_show_unableInfo", tip).
                customParam("FormShowParam_dimensionObjIds", modelScop).
                closeCallBack(new CloseCallBack(CommonRolePermListPlugin.this, "close"));

        // The subclass hook runs after every shared parameter has been set and just before the
        // form is built, so its settings are applied last.
        buildShowParameter(builder);
        getView().showForm(builder.build());
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "close" action id registered in showFromView closes this page, and other
        // callbacks pass through unchanged.
        if(closedCallBackEvent.getActionId().equals("close")){
            getView().close();
        }
    }
}

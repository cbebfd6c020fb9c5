/*
 * Base list plugin that opens the function-permission form of the consolidation system inside a
 * tab of the current page. showFromView asks the subclass whether the user is an administrator and
 * passes that as a "true"/"false" parameter, together with a localized tip that is set only for
 * non-administrators. Subclasses then adjust the builder in buildShowParameter before the form is
 * shown. When that form closes with the "close" action, this list view closes as well.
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
 * 角色授权
 */
public abstract class CommonModelPermListPlugin extends AbstractBaseListPlugin implements MainPage {

    protected final static String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
    protected final static String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }


    /**
     * Called last, after all defaults are set, so a subclass can override any of them.
     */
    protected abstract void buildShowParameter(ListFormParamBuilder instance);


    protected abstract boolean isAdmin();

    /**
     * 呈现体系功能权限页面
     */
    protected void showFromView(String tab, String form) {//@Param tab - tabPageId,form - 指定新窗体的表单标识
        //是否是体系管理员
        boolean bSYS = isAdmin();
        // The tip is null for administrators, so the opened form gets an unable-info message only
        // when the user is not an administrator.
        String tip = bSYS ? null : ResManager.loadKDString("\u8be5\u7528\u6237\u4e0d\u662f\u4f53\u7cfb\u7ba1\u7406\u5458\uff0c\u65e0\u6743\u9650\u64cd\u4f5c\u3002", "ModelPermListPlugin_1", "fi-bcm-formplugin",
                new Object[0]);
        String sSYS = bSYS ? "true" : "false";
        // The page id comes from getPageIdAndCache for this form id, and the close callback uses
        // action "close", which closedCallBack below checks for.
        ListFormParamBuilder builder = new ListFormParamBuilder().showType(ShowType.InContainer).targetKey(tab).billFormId(form)
                .pageId(getPageIdAndCache(getPageCache(), form))
                .caption(ResManager.loadResFormat(ResManager.loadKDString("\u4f53\u7cfb\u529f\u80fd\u6743\u9650", "ModelPermListPlugin_0", "fi-bcm-formplugin", new Object[0]),
                        "ModelPermListPlugin_0", "fi-bcm-formplugin", new Object[0])).hasRight(true)
                .customParam("FormShowParam_ShowForSpecialUser", sSYS).customParam("formShowParm_show_unableInfo", tip)
                .closeCallBack(new CloseCallBack(this, "close"));
        buildShowParameter(builder);
        this.getView().showForm(builder.build());
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any other action id leaves this list open.
        if (closedCallBackEvent.getActionId().equals("close")) {
            this.getView().close();
        }
    }


}

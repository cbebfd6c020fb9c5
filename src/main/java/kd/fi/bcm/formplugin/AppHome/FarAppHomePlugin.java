/*
 * Records, per user, which business form the app home page currently shows. It stores the form in
 * the app cache under the user id followed by selectTab, both when the page is created and on each
 * tab change. The form comes from the selected tab of _submaintab_: a list view gives its bill
 * form id, and any other view gives its billFormId custom parameter or else its form id. The main
 * tab, a missing tab control or a tab with no view fall back to far_apphome.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

import org.apache.commons.lang.StringUtils;

public class FarAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void tabSelected(TabSelectEvent event){
        super.tabSelected(event);
        long currUserId = RequestContext.get().getCurrUserId();
        AppCacheServiceHelper.put(currUserId + "selectTab",getCurrentEntityName());
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        AppCacheServiceHelper.put(currUserId + "selectTab",getCurrentEntityName());
    }

    private String getCurrentEntityName() {

        // Blank covers both null and empty, which is how the main tab and missing views fall back.
        if (StringUtils.isNotBlank(getBillFormIdFromLocal())){
            return getBillFormIdFromLocal();
        }else {
            return "far_apphome";
        }
    }

    private String getBillFormIdFromLocal() {
        String billFormId = null;
        Tab apptabs = this.getView().getControl("_submaintab_");
        if (apptabs!=null){
            String currentTab = apptabs.getCurrentTab();
            // Empty rather than null, so no view lookup is done for the main tab.
            if ("appmiantab".equals(currentTab)){
                billFormId = "";
            }else {
                IFormView view = this.getView().getViewNoPlugin(currentTab);
                if (view==null){
                    return billFormId;
                }
                if (view instanceof ListView){
                    billFormId= ((ListView)view).getBillFormId();
                }else {
                    billFormId = (String)view.getFormShowParameter().getCustomParams().get("billFormId");
                }
                // Reached both when a list has no bill form id and when the custom parameter is
                // unset.
                if (null==billFormId){
                    billFormId = view.getFormShowParameter().getFormId();
                }
            }
        }
        return billFormId;
    }

}

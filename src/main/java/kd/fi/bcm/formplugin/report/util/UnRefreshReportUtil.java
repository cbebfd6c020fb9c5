/*
 * Opens a report tab from a check-list view by walking two parents up to the tab view, activating
 * it, and calling each plugin on that view that implements IIncreaseReportTab with the given
 * postman. The link map travels through ThreadCache under NUMTOMEMS rather than as an argument, so
 * it is put just before each call.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

public class UnRefreshReportUtil {
    /**
     * ThreadCache key under which the link map is left for the report tab plugins to read.
     */
    public static final String NUMTOMEMS = "numtomems";
    public static void jumpFromCheckList(IFormView chkView, AbstractReportPostman postman,Map<String,String> linkMap) {
        IFormView reportView = chkView.getParentView();
        //report ->tab,第二层级
        IFormView tabView =  reportView.getParentView();
        tabView.activate();

        FormViewPluginProxy pluginProxy = tabView.getService(FormViewPluginProxy.class);
        pluginProxy.getPlugIns().forEach(e->{
            if(IIncreaseReportTab.class.isAssignableFrom(e.getClass())){
                // The map is placed in the thread cache just before each plugin call, so the
                // plugin can read it on the same thread.
                ThreadCache.put(NUMTOMEMS, linkMap);
                ((IIncreaseReportTab)e).increaseReportTab(postman);
            }
        });
        // Sent only after every matching plugin has added its tab.
        chkView.sendFormAction(tabView);
    }
}

/*
 * Guide screen plugin that, on the afterShowSlideBill custom event, reloads its filter fields from
 * the main view's current filters and caches that map.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class GuideMenuDimensionPlugin extends GuideBasePlugin {

    private static String filterCache = "filterCache";

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("afterShowSlideBill".equals(e.getKey())) {
            this.refreshMenuPanel();
        }
    }

    private void refreshMenuPanel() {
        IFormView mainView = this.getView().getMainView();
        // Without a main view there are no filters to copy, so the user is asked to reset the
        // screen.
        if (mainView == null){
            throw new KDBizException(ResManager.loadKDString("主界面丢失,请重置界面。", "GuideMenuDimensionPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Long> filterMaps = GuidePageUtils.getFilterMap(mainView, false);
        GuidePageUtils.loadFilterMapF7(this.getView(), filterMaps, false);
        // Stored in the same serialized byte form that openTab uses for its filterMap parameter.
        this.getPageCache().put(filterCache, ObjectSerialUtil.toByteSerialized(filterMaps));
    }
}

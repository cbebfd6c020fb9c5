/*
 * Chooses the page manager for a node: only openpage nodes get OpenMenuPage, while other open
 * types, or a null node or view, get DefaultPage.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

import kd.bos.form.IFormView;

class PageManagerFactory {

    public static PageManager getManager(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView fromView, Map<String, Long> filterMap) {
        if (guideMenu == null || fromView == null) {
            return new DefaultPage();
        }
        // A node whose openType is null makes this switch throw a NullPointerException.
        switch (guideMenu.openType) {
            case openpage:
                return new OpenMenuPage(guideMenu, fromView, filterMap);
            default:
                return new DefaultPage();
        }
    }
}

/*
 * No-op PageManager: opening a page or a tab does nothing.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

class DefaultPage implements PageManager {

    @Override
    public void openPage(Map<String, Long> filterMap) {

    }

    @Override
    public void openTab(Map<String, Long> filterMap) {

    }
}

/*
 * Contract for opening a given guide node's page with filter values.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

interface OpenPage {

    void openPage(GuideTreeMenu.GuideTreeMenuNode guideMenu, Map<String, Long> filterMap);
}

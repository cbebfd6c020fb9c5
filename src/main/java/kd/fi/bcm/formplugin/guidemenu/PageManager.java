/*
 * Contract for guide page managers: openGuideMenu calls openTab, openPage opens the page itself,
 * and the constants name the sub main tab control and dimension keys.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Map;

interface PageManager {

    String appId = "11H66HLOX4IC";
    String ctl_tabap = "_submaintab_";
    String model = "model";
    String scenario = "scenario";
    String year = "year";
    String period = "period";
    String currency = "currency";
    String cslscheme = "cslscheme";
    String entity = "entity";

    void openPage(Map<String, Long> filterMap);

    void openTab(Map<String, Long> filterMap);

}

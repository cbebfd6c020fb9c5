// Stand-in for the host platform: plug-in of an application's home page, which shows the app's menus.
package kd.bos.portal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * After the home page's data is created, the app's visible menus (id, number, name, formid) go to
 * {@link #renderNavigation(JSONArray, JSONArray)}, which keeps what it shows in the page cache
 * under "navigation". The tabs of the page are the "_submaintab_" tab container.
 */
public class BizAppHomePlugin extends AbstractFormPlugin implements TabSelectListener {
    public static final String MAIN_TAB = "_submaintab_";
    public static final String NAVIGATION = "navigation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(MAIN_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONArray menus = new JSONArray();
        String appId = getView().getFormShowParameter().getAppId();
        AppMetadata app = appId == null ? null : AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app != null) {
            for (AppMenuElement menu : app.getAppMenus()) {
                if (menu == null || "false".equals(menu.getVisible())) {
                    continue;
                }
                JSONObject json = new JSONObject();
                json.put("id", menu.getId());
                json.put("number", menu.getNumber());
                json.put("name", menu.getName());
                json.put("formid", menu.getFormId());
                menus.add(json);
            }
        }
        renderNavigation(menus, new JSONArray());
    }

    /** Shows the menus and the analysis menus: they are kept in the page cache under "navigation". */
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        JSONObject navigation = new JSONObject();
        navigation.put("menus", menuArray);
        navigation.put("qing", qingArray);
        getPageCache().put(NAVIGATION, navigation.toJSONString());
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
    }
}

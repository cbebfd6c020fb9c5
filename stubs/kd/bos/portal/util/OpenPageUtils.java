// Stand-in for the host platform: opening a menu's page of an application.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class OpenPageUtils {

    private OpenPageUtils() {
    }

    /**
     * Opens the page of a menu: the form "formnumber" of the menu's data, with its
     * "customparameters", in a new tab of the given view.
     */
    @SuppressWarnings("unchecked")
    public static void openApp(String appId, String menuId, Map<String, Object> menuData, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) menuData.get("formnumber"));
        parameter.setAppId(appId);
        Object custom = menuData.get("customparameters");
        if (custom instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) custom).entrySet()) {
                parameter.setCustomParam(e.getKey(), e.getValue());
            }
        }
        parameter.setCustomParam("menuid", menuId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}

/*
 * Customizes the report application home page. After new data is created, it shows the current
 * user's menu-upgrade text in a modal "bcm_menutext" form when the text is not empty. Before the
 * navigation menu is drawn, it removes old task entries unless the global IS_SHOW_OLDTASK
 * parameter is on.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.compress.utils.Sets;

public class ReportAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showMenuDescription();
    }

    private void showMenuDescription() {
        // Assumes the context user id parses as a long; a non-numeric id throws
        // NumberFormatException.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        String showMenuUpgradeDescription = BcmMenuUpgradeHelper.getMenuUpgradeDescription(userId, "rpt");
        // The modal opens only when the upgrade description for "rpt" is non-empty.
        if (!StringUtil.isEmptyString(showMenuUpgradeDescription)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_menutext");
            parameter.setCustomParam("textField", showMenuUpgradeDescription);
            parameter.setCustomParam("apptype", "cm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        filterMenu(menuArray);
        super.renderNavigation(menuArray, qingArray);
    }

    /**
     * Removes top-level menu entries by form id or by menu id; nested entries are not visited.
     */
    private void filterMenu(JSONArray menus) {
        Set<String> hideMenuSet = new HashSet<>();

        boolean showOldTaskMenu = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_OLDTASK.getNumber());
        // With old tasks hidden, one fixed menu id is hidden as well; otherwise the id set is
        // empty and no entry matches.
        Set<String> hideMenuIdSet = !showOldTaskMenu ? Sets.newHashSet("=9UDW=97KRD") : Collections.emptySet();
        if(!showOldTaskMenu){
            hideMenuSet.add("bcm_tasklist");
        }

        // Removal goes through the ListIterator so the array can shrink while being walked.
        ListIterator<Object> it = menus.listIterator();
        while (it.hasNext()) {
            JSONObject jsonObject = (JSONObject)it.next();
            String formId = jsonObject.getString("formid");
            if(hideMenuSet.contains(formId)){
                it.remove();
            }
            else if(hideMenuIdSet.contains(jsonObject.getString("id")))
                it.remove();
        }
    }
}

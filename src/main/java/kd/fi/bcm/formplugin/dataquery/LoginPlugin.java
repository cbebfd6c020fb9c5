/*
 * Form plugin for a password prompt. Clicking confirm compares the entered password with a JVM
 * system property; on success it records the status in the page cache and closes the form. Closing
 * always hands the recorded status back to the parent page.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.fel.common.StringUtils;

public class LoginPlugin extends AbstractFormPlugin {

    private final static String KEY_LOGINSTATUS="status";
    /** 密码所在的系统属性 */
    private final static String KEY_PASSWORD="bcm.query.password";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this button key is registered, so click reacts to nothing else.
        this.addClickListeners("btn_confirm");
    }


    @Override
    public void click(EventObject evt){
        IDataModel model = this.getModel();
        String repassword = (String)model.getValue("password");
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(key.equals("btn_confirm")){
            if(check(repassword)){
                // The status is written before close because beforeClosed reads it from the page
                // cache to pass it on.
                this.getPageCache().put(KEY_LOGINSTATUS,"ok");
                this.getView().close();
            } else{
                this.getView().showTipNotification(ResManager.loadKDString("校验不通过！", "LoginPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验方法：密码为系统属性 bcm.query.password 的值，未设置时不通过
     */
    public boolean check(String password){
        String configured = System.getProperty(KEY_PASSWORD, "");
        // An unset or empty property makes every password fail, because the empty default
        // short-circuits the comparison.
        return !configured.isEmpty() && StringUtils.equals(configured,password);
    }

    /**
     * 关闭时，将登录状态返回父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, String> map=new HashMap<>();
        // Null when the form closes without a successful confirm, so the parent then receives the
        // status key with a null value.
        String status = this.getPageCache().get(KEY_LOGINSTATUS);
        map.put(KEY_LOGINSTATUS,status);
        this.getView().returnDataToParent(map);
    }
}

package kd.fi.bcm.formplugin.dataquery;

import java.text.SimpleDateFormat;
import java.util.Date;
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

    public void registerListener(EventObject e) {
        super.registerListener(e);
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
                this.getPageCache().put(KEY_LOGINSTATUS,"ok");
                this.getView().close();
            } else{
                this.getView().showTipNotification(ResManager.loadKDString("校验不通过！", "LoginPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验方法：密码格式为 ddMM@yyyy（当前日期）
     */
    public boolean check(String password){
        Date date = new Date();
        SimpleDateFormat yearformat = new SimpleDateFormat("yyyy");
        SimpleDateFormat dayformat = new SimpleDateFormat("ddMM");
        return StringUtils.equals(String.format("%s@%s",dayformat.format(date),yearformat.format(date)),password);
    }

    /**
     * 关闭时，将登录状态返回父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, String> map=new HashMap<>();
        String status = this.getPageCache().get(KEY_LOGINSTATUS);
        map.put(KEY_LOGINSTATUS,status);
        this.getView().returnDataToParent(map);
    }
}

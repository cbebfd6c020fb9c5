/*
 * Handles the two buttons of a confirmation dialog and passes the choice back to the parent. On OK
 * it reads the issort and isrecollect flags from the form's data entity and returns them with
 * is_btn_ok set to true. On close it returns only is_btn_ok set to false. After either button the
 * dialog closes.
 */
package kd.fi.bcm.formplugin.template.setorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.model.DataCollectModel;

/**
 * @description: 提示框的自定义插件
 */
public class ConfirmCollectDataPlugin extends AbstractFormPlugin
{

    @Override
    public void initialize()
    {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Registering these two keys is what routes their clicks into click below.
        this.addClickListeners("btn_close", "btn_ok");
    }


    @Override
    public void click(EventObject evt)
    {
        super.click(evt);

        // The key is lower-cased with a fixed English locale, so the match against the lower-case
        // case labels does not depend on the server's default locale.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);

        boolean isSort = false;
        boolean isRecollect = false;
        Map<String, Object> returnData = new HashMap<>();
        switch (key)
        {
            case "btn_ok":

                isSort = getModel().getDataEntity().getBoolean("issort");
                isRecollect = getModel().getDataEntity().getBoolean("isrecollect");

                //更新
                DataCollectModel dataCollectModel = new DataCollectModel();
                dataCollectModel.setSort(isSort);
                dataCollectModel.setReCollect(isRecollect);

                returnData.put("isSort", isSort);
                returnData.put("isRecollect", isRecollect);
                returnData.put("is_btn_ok", true);
                break;
            case "btn_close":
                returnData.put("is_btn_ok", false);
                break;
            default:
                break;
        }
        // For any other key the map stays empty, so the parent gets no is_btn_ok entry at all.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}

/*
 * Confirmation dialog for a clear action. Before binding, it shows the tip custom parameter in the
 * labelap label. When clear is clicked, it returns the returnDatas parameter to the parent as a
 * list of maps and closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/*
 * @Description 清除确认弹窗
 **/
public class ClearWindowsPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        changeTips();
    }

    private void changeTips() {
        String tip = (String) getView().getFormShowParameter().getCustomParam("tip");
        Label labelap = getView().getControl("labelap");
        labelap.setText(tip);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("clear");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("clear".equals(key)) {
            clear();
        }
    }

    private void clear() {
        JSONArray returnDatas = (JSONArray) getView().getFormShowParameter().getCustomParam("returnDatas");
        // A null or empty returnDatas keeps the dialog open and shows a tip asking the user to
        // select subjects first.
        if (returnDatas != null && returnDatas.size() != 0) {
            // Re-parsing the JSON text turns each array element into a plain Map before it goes
            // back to the parent.
            List<Map> datas = JSONObject.parseArray(returnDatas.toString(),Map.class);
            getView().returnDataToParent(datas);
            getView().close();
        }else{
            getView().showTipNotification(ResManager.loadKDString("请选择科目信息后再进行清除操作！", "ClearWindowsPlugin_0", "fi-bcm-formplugin"));
        }
    }
}

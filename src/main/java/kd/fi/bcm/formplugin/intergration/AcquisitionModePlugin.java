/*
 * Dialog that shows two messages passed in by the caller and returns the user's choice to the
 * parent form. On OK it returns a map holding the integer values of two radio fields. On close it
 * returns the value false, so the parent must handle either a map or a Boolean.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 *
 * Description: 集成引入选择类型
 *
 */
public class AcquisitionModePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btn_close", "btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Label lblTip1 = this.getControl("labelap1");
        lblTip1.setText((String)this.getFormCustomParam("msg1"));
        Label lblTip2 = this.getControl("labelap2");
        lblTip2.setText((String)this.getFormCustomParam("msg2"));

        // Runs on every new-data pass, so the panel is always hidden when the dialog opens.
        this.getView().setVisible(false,"flexpanelap3");  //界面隐藏部分控件


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Lowercasing with the English locale makes the key match the lowercase case labels,
        // whatever the casing of the control key and the default locale.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch(key) {
            case "btn_ok":
            // modeType comes from radiogroupfield and firstType from radiofirst, and both are read
            // as ints from the data entity.
            Integer modeType=this.fillConfirmData();
            Integer firstType=this.fillFirstType();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("modeType", modeType);
            dataMap.put("firstType", firstType);
            this.getView().returnDataToParent(dataMap);
            this.getView().close();

            break;
            case "btn_close":
                this.getView().returnDataToParent(false);
                this.getView().close();
                break;

            default:
                break;

        }

    }


    private Integer fillFirstType() {
        IDataModel iDataModel=this.getModel();
        return iDataModel.getDataEntity().getInt("radiofirst");
    }
    private Integer fillConfirmData(){
        IDataModel iDataModel=this.getModel();
        return iDataModel.getDataEntity().getInt("radiogroupfield");

    }


}

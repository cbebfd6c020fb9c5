/*
 * Shows a tip form whose title label is set from the opener's title parameter after new data is
 * created. Its buttonap button opens the bcm_memberimpdetail form as a modal dialog and passes on
 * the opener's detail parameter unchanged.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MemAndComImpTiipsPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not be called for buttonap.
        this.addClickListeners("buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title =(String) formShowParameter.getCustomParam("title");
        Label control = (Label)getControl("title");
        control.setText(title);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter formShowParameters = this.getView().getFormShowParameter();
        // The detail parameter is read on every click and passed on as is, so if the opener gave
        // none, null is forwarded.
        String detail =(String) formShowParameters.getCustomParam("detail");
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "buttonap":
                openDetailPage(detail);
                break;
            default:
                break;
        }

    }

    /**
     * 查看详情
     */
    private void openDetailPage(String detail) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_memberimpdetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("detail", detail);
        this.getView().showForm(showParameter);
    }
}

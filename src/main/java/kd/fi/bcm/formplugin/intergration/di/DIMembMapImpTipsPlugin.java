/*
 * Tip dialog that shows a title passed in by the caller. It hides its "buttonap" button when every
 * item succeeded. Otherwise a click on that button opens "di_membmapimpdetail" as a modal form and
 * passes along the caller's "detail" text.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DIMembMapImpTipsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "buttonap" routes its clicks to click below.
        this.addClickListeners("buttonap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam("title");

        Label control = (Label) this.getControl("title");
        control.setText(title);

        // Unboxed straight to boolean, so a missing "isAllSuccess" parameter throws
        // NullPointerException.
        boolean isAllSuccess = (boolean) formShowParameter.getCustomParam("isAllSuccess");

        if (isAllSuccess) {
            this.getView().setVisible(false, "buttonap");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Read on every click and forwarded unchanged under the same "detail" key that the detail
        // form reads.
        String detail = (String) this.getView().getFormShowParameter().getCustomParam("detail");
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "buttonap":
                openDetailPage(detail);
                break;
        }

    }

    private void openDetailPage(String detail) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimpdetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("detail", detail);
        getView().showForm(showParameter);
    }

}

/*
 * Redirect form: once its data is created, it opens bcm_guideoppage in a new window under its own
 * app id and closes itself. BCM pre-open handling runs through bcmPreOpen. getPlugin hands this
 * plugin to the BCMBaseFunction methods.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public class GuideJumpPlugin extends AbstractFormPlugin implements BCMBaseFunction {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_guideoppage");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // Carries this form's app id over to the opened page.
        formShowParameter.setAppId(getView().getFormShowParameter().getAppId());
        this.getView().showForm(formShowParameter);
        this.getView().close();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.bcmPreOpen(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

}

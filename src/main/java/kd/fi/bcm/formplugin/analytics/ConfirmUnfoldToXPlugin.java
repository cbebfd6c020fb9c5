/*
 * Confirmation dialog. On btn_ok it returns the integer value of the "tox" field to the parent
 * view and closes. btn_close is registered for clicks, but this class does nothing for it.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 二次确认横向转换对话框
 */
public class ConfirmUnfoldToXPlugin extends AbstractBaseListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btns = {"btn_close", "btn_ok"};
        this.addClickListeners(btns);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // "tox" is read and unboxed before the key is checked, so it must not be null on any
        // registered click.
        int tox = (int)this.getModel().getValue("tox");
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key){
        case "btn_ok":
            this.getView().returnDataToParent(tox);
            this.getView().close();
        }

    }

}

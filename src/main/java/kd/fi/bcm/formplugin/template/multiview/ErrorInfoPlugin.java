/*
 * Form plugin behind a formula error dialog: after the new data is created, it copies the "title",
 * "info" and "formula" custom parameters that were passed when the form was shown into model
 * fields of the same names.
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @desc: 公式错误提示插件
 */
public class ErrorInfoPlugin extends AbstractFormPlugin {


    @Override
    public void initialize() {
        super.initialize();


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();
        String errorInfo = (String) view.getFormShowParameter().getCustomParam("info");
        String title = (String) view.getFormShowParameter().getCustomParam("title");
        String formula = (String) view.getFormShowParameter().getCustomParam("formula");
        // Each parameter is copied only when it is present, so a missing one leaves its field at
        // its default value.
        if(title!=null){
            this.getModel().setValue("title",title);
        }
        if (errorInfo != null) {
            this.getModel().setValue("info", errorInfo);
        }
        if(formula!=null){
            this.getModel().setValue("formula", formula);
        }


    }

}

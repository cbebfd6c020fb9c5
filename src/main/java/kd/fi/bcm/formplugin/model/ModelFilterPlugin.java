/*
 * Restricts the model switcher's F7 lookup to the models that ModelUtil.getModelFilter allows for
 * the view chosen by getParentView.
 */
package kd.fi.bcm.formplugin.model;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

/**
 * 模型切换控件的插件
 */
public class ModelFilterPlugin extends AbstractBCMIndividuationPlugin {

    @Override
    protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
        IFormView view = getParentView(event);
        event.addQFilters(ModelUtil.getModelFilter(view));
    }

    /**
     * A BillList source yields its view's parent, a BasedataEdit yields its own view, and any
     * other source yields null, which is passed on to getModelFilter unchanged.
     */
    private IFormView getParentView(BaseDataCustomControllerEvent event) {
        Object source = event.getSource();
        if (source instanceof BillList) {
            BillList temp = (BillList) source;
            return temp.getView().getParentView();
        } else if (source instanceof BasedataEdit) {
            BasedataEdit temp = (BasedataEdit) source;
            return temp.getView();
        }
        return null;
    }
}

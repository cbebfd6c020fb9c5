// Stand-in for the host platform: base of form plug-ins; gives the view, model, page cache and listener registration.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.AbstractFormView;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;
    private String pluginName;

    public AbstractFormPlugin() {
    }

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public String getPluginName() {
        return pluginName == null ? getClass().getName() : pluginName;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.<T>getControl(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getFormCustomParam(String key) {
        return view == null ? null : (T) view.getFormShowParameter().getCustomParam(key);
    }

    /** Asks the view to send clicks of these controls to this plug-in. */
    public void addClickListeners(String... keys) {
        if (view instanceof AbstractFormView && keys != null) {
            for (String key : keys) {
                ((AbstractFormView) view).addClickListener(key, this);
            }
        }
    }

    /** Asks the view to send item clicks of these toolbars or menus to this plug-in. */
    public void addItemClickListeners(String... keys) {
        if (view instanceof AbstractFormView && keys != null) {
            for (String key : keys) {
                ((AbstractFormView) view).addItemClickListener(key, this);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
    }

    @Override
    public void click(EventObject e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }
}

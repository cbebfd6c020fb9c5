// Stand-in for the host platform: the plug-ins of a page and the callbacks that reach them through it.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class FormViewPluginProxy {
    private List<IFormPlugin> plugIns = new ArrayList<>();

    public FormViewPluginProxy() {
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugins(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns == null ? new ArrayList<IFormPlugin>() : plugIns;
    }

    /** A closed form's callback, to the plug-ins of the class the callback names (all when it names none). */
    public void fireClosedCallBack(ClosedCallBackEvent event, String pluginClassName) {
        for (IFormPlugin plugin : new ArrayList<>(plugIns)) {
            if (pluginClassName == null || plugin.getClass().getName().equals(pluginClassName)) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** An answered confirm box, to the plug-ins of the class the listener names (all when it names none). */
    public void fireConfirmedCallBack(MessageBoxClosedEvent event, String pluginClassName) {
        for (IFormPlugin plugin : new ArrayList<>(plugIns)) {
            if (pluginClassName == null || plugin.getClass().getName().equals(pluginClassName)) {
                plugin.confirmCallBack(event);
            }
        }
    }
}

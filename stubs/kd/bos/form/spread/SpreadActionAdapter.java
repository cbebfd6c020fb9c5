// Stand-in for the host platform: a spreadsheet action service; an F7 button click and the f(x) of a cell reach the plug-in, other actions are ignored unless subclasses handle them.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void askExecute(SpreadEvent event) {
    }

    /** The F7 button of a cell: the plug-in's spreadF7Click(row, col), when it has one, opens its picker. */
    @Override
    public void f7Click(SpreadEvent event) {
        callAtCell("spreadF7Click", event);
    }

    /** The f(x) of the sheet on a cell: the plug-in's showFormulaPanel(row, col), when it has one, opens its formula panel. */
    @Override
    public void showFormulaPanel(SpreadEvent event) {
        callAtCell("showFormulaPanel", event);
    }

    private void callAtCell(String method, SpreadEvent event) {
        java.util.Map<String, Object> params = event.getPostData().getInvokeParams();
        try {
            plugin.getClass().getMethod(method, int.class, int.class).invoke(plugin,
                    ((Number) params.get("r")).intValue(), ((Number) params.get("c")).intValue());
        } catch (NoSuchMethodException e) {
            return;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

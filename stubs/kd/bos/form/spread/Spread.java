// Stand-in for the host platform: a spreadsheet control; an action it sends goes, with its data, to the view's spreadsheet action service; it shows the cell values its page sent it.
package kd.bos.form.spread;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo();
    private String lastAction;

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    /**
     * The sheet sends an action (updateCellValue, selectedSpread, askExecute, getLookupData, ...)
     * with its data; the view's {@link ISpreadAction} service gets it. Returns false when the
     * action is unknown or the view has no such service.
     */
    public boolean sendAction(String action, SpreadPostDataInfo data) {
        this.postDataInfo = data;
        this.lastAction = action;
        IFormView view = getView();
        if ("doubleClickLockedCell".equals(action)) { // a double click on a locked cell (invoke parameters r, c) calls the page's plug-ins' doubleClickLockedCell(row, col)
            return view instanceof kd.bos.form.AbstractFormView && doubleClickLockedCell((kd.bos.form.AbstractFormView) view, data);
        }
        ISpreadAction service = view == null ? null : view.getService(ISpreadAction.class);
        if (service == null) {
            return false;
        }
        return service.dispatch(action, new SpreadEvent(this, data));
    }

    private static boolean doubleClickLockedCell(kd.bos.form.AbstractFormView view, SpreadPostDataInfo data) {
        boolean handled = false;
        for (Object plugin : new java.util.ArrayList<>(view.getPlugins())) {
            try {
                plugin.getClass().getMethod("doubleClickLockedCell", int.class, int.class).invoke(plugin,
                        ((Number) data.getInvokeParams().get("r")).intValue(), ((Number) data.getInvokeParams().get("c")).intValue());
                handled = true;
            } catch (NoSuchMethodException e) {
                continue;
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return handled;
    }

    @Override
    protected String state() {
        return "lastAction=" + lastAction + ", data=" + postDataInfo + sentValues();
    }

    /** The cell values the page sent to this sheet on the client (updataValue calls), as the client shows them. */
    private String sentValues() {
        IFormView view = getView();
        Object proxy = view == null ? null : view.getService(kd.bos.form.IClientViewProxy.class);
        StringBuilder sent = new StringBuilder();
        if (proxy instanceof kd.bos.mvc.form.ClientViewProxy) {
            String prefix = "invokeControlMethod: " + getKey() + ".updataValue";
            for (String action : ((kd.bos.mvc.form.ClientViewProxy) proxy).getActions()) {
                if (action.startsWith(prefix)) {
                    sent.append(action.substring(prefix.length()));
                }
            }
        }
        return sent.length() == 0 ? "" : ", values sent=" + sent;
    }
}

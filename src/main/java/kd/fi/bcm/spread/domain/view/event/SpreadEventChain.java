/*
 * Keeps at most one before listener and one after listener per action, in two enum maps.
 * Registering again for the same action replaces the earlier listener, and unregistering returns
 * the removed one or null when none was set.
 */
package kd.fi.bcm.spread.domain.view.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * The listeners of a spread form, one before and one after each action.
 */
public class SpreadEventChain implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * EnumMap rejects a null key on put, so registering with a null name throws; the contains
     * methods test for null first and return false.
     */
    private final Map<ActionName, NotifyListener> before = new EnumMap<>(ActionName.class);
    private final Map<ActionName, NotifyListener> after = new EnumMap<>(ActionName.class);

    public void registerBeforeEvent(ActionName name, NotifyListener listener) {
        before.put(name, listener);
    }

    public NotifyListener unregisterBeforeEvent(ActionName name) {
        return before.remove(name);
    }

    public void registerAfterEvent(ActionName name, NotifyListener listener) {
        after.put(name, listener);
    }

    public NotifyListener unregisterAfterEvent(ActionName name) {
        return after.remove(name);
    }

    public boolean containsBeforeActionName(ActionName name) {
        return name != null && before.containsKey(name);
    }

    public boolean containsAfterActionName(ActionName name) {
        return name != null && after.containsKey(name);
    }

    /** The before (isBefore true) or after listener of the action. */
    public NotifyListener getListener(boolean isBefore, ActionName name) {
        // Null when no listener is registered for the action, which also holds for a null name.
        return isBefore ? before.get(name) : after.get(name);
    }
}

/*
 * Lets callers add a before or after listener for an action name and remove it again, with removal
 * handing back the listener.
 */
package kd.fi.bcm.spread.domain.view.event;

import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * A form that takes listeners for spread actions.
 */
public interface IRegisterEvent {

    void registerBeforeEvent(ActionName name, NotifyListener listener);

    NotifyListener unregisterBeforeEvent(ActionName name);

    void registerAfterEvent(ActionName name, NotifyListener listener);

    NotifyListener unregisterAfterEvent(ActionName name);
}

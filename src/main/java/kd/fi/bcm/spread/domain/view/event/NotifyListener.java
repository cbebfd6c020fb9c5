package kd.fi.bcm.spread.domain.view.event;

/**
 * Handles a spread action.
 */
@FunctionalInterface
public interface NotifyListener {

    void doNotify(NotifyEvent event);
}

package kd.fi.bcm.spread.domain.view.event;

/**
 * A form told before and after the spread model handles a client action.
 */
public interface ISpreadListener {

    void doBeforeNotify(NotifyEvent event);

    void doAfterNotify(NotifyEvent event);
}

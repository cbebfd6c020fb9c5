package kd.fi.bcm.spread.domain.view.event;

import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * A form told once after a batch of cell changes was handled.
 */
public interface IAfterEventHandle {

    void afterSpreadEventHandle(ActionName actionName);
}

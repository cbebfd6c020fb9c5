package kd.fi.bcm.spread.domain.view.event;

public interface IAfterEventHandle {
}

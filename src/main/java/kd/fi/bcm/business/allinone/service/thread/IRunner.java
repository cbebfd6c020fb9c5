package kd.fi.bcm.business.allinone.service.thread;

public interface IRunner {
}

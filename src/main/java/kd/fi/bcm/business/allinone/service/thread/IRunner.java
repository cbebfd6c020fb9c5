package kd.fi.bcm.business.allinone.service.thread;

/** A task handed to {@link ThreadPoolService}. */
@FunctionalInterface
public interface IRunner {

    void run();
}

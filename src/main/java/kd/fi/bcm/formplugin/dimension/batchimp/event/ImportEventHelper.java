/*
 * Holds one Guava EventBus shared by the whole batch import and registers three subscribers when
 * the class loads. Import code posts finish and failure events here, and delivery runs on the
 * posting thread, which the ThreadLocal state in the subscribers depends on.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

/**
 * 事件工具类
 *
 */
public class ImportEventHelper {

	private ImportEventHelper() {
	}
	
	private static EventBus EVENTBUS = new EventBus("/dimension/batchimport/event");
	
	static {
		registerSubscriber(new CtrlOrgImportSuccessSubscriber());
		registerSubscriber(new FailLogSubscriber());
		registerSubscriber(new AssoImportSuccessSubscriber());
	}
	
	public static void registerSubscriber(IEventSubscriber eventSubscriber) {
		Objects.requireNonNull(eventSubscriber, "param eventSubscriber require non null");
		EVENTBUS.register(eventSubscriber);
	}
	
	public static void sendImportFinishEvent(ImportFinishEvent event) {
		EVENTBUS.post(event);
	}
	
	public static void sendLogEvent(FailLogEvent logEvent) {
		EVENTBUS.post(logEvent);
	}
	
}

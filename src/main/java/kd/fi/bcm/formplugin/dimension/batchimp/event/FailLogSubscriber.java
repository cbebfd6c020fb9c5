/*
 * Writes each posted FailLogEvent into the ImportLogger stored for the current thread, at the
 * start index of the event's import row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.Subscribe;

import java.util.Objects;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 日志订阅者
 *
 */
public class FailLogSubscriber implements IEventSubscriber {

	public static final ThreadLocal<ImportLogger> importLogger = new ThreadLocal<ImportLogger>();

	@Subscribe
	public void handle(FailLogEvent event) {
		// Throws when the thread has no logger set, so callers must set importLogger before
		// posting failures.
		if (Objects.isNull(importLogger.get())) {
			throw new IllegalStateException("current thread does not set the importlogger"); 
		}
		importLogger.get()
				.log(event.getBillData().getStartIndex(), event.getFailMsg());
	}
	
}

/*
 * Counts the events reported through eventHandled in two thread-safe counters: every call adds one
 * handled event, and an unsuccessful call also adds one failed event.
 */
package de.seldelia.rts.configuration.monitor;

import java.util.concurrent.atomic.AtomicLong;

/** Counts handled and failed events */
public class Monitoring implements MonitoringMBean {
	private final AtomicLong handledEvents = new AtomicLong();

	private final AtomicLong failedEvents = new AtomicLong();

	public void eventHandled(boolean success) {
		handledEvents.incrementAndGet();
		if (!success) {
			failedEvents.incrementAndGet();
		}
	}

	public long getHandledEvents() {
		return handledEvents.get();
	}

	public long getFailedEvents() {
		return failedEvents.get();
	}
}

package de.seldelia.rts.configuration.monitor;

/** JMX view of the events a servlet handled */
public interface MonitoringMBean {
	/** Counts a handled event */
	void eventHandled(boolean success);

	long getHandledEvents();

	long getFailedEvents();
}

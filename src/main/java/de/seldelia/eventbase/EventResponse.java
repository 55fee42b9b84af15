package de.seldelia.eventbase;

import java.util.ArrayList;
import java.util.List;

/** The answer to an event: its success and the payloads to send back */
public class EventResponse {
	private boolean eventResponse;

	private final List<EventPayload> payloads = new ArrayList<>();

	public boolean isEventResponse() {
		return eventResponse;
	}

	public void setEventResponse(boolean eventResponse) {
		this.eventResponse = eventResponse;
	}

	public void addPayload(EventPayload payload) {
		payloads.add(payload);
	}

	public List<EventPayload> getPayloads() {
		return payloads;
	}
}

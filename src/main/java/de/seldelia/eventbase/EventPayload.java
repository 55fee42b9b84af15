package de.seldelia.eventbase;

/** A named payload of an event response */
public class EventPayload {
	private String name;

	private byte[] payload;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}

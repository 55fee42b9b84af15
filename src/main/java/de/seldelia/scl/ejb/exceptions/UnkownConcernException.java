package de.seldelia.scl.ejb.exceptions;

/** Thrown when a concern to clear is not open */
public class UnkownConcernException extends Exception {
	/** Constructor */
	public UnkownConcernException(String message) {
		super(message);
	}
}

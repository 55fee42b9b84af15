package de.seldelia.scl.ejb.exceptions;

/** Thrown when a unit has no safety checklist */
public class UnknownSafetyChecklistException extends Exception {
	/** Constructor */
	public UnknownSafetyChecklistException(String message) {
		super(message);
	}
}

package de.seldelia.scl.ejb;

import de.seldelia.scl.ejb.exceptions.UnknownSafetyChecklistException;
import de.seldelia.scl.ejb.exceptions.UnkownConcernException;

import java.io.IOException;
import java.util.Properties;

/** Remote view of the SCL business logic used by the Infoman servlets */
public interface SCLInfomanFacadeRemote {
	/** Returns the safety checklist of a unit */
	String downloadSafetyChecklist(int unitId) throws UnknownSafetyChecklistException, IOException;

	/** Opens a concern per defect of an inspection result and returns them */
	String commitInspectionResult(Properties inspectionResult);

	/** Clears an open concern */
	void clearConcern(Properties clearance) throws UnkownConcernException;

	/** Returns the concerns cleared for a unit */
	String getClearedConcerns(int unitId);
}

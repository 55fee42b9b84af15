/*
 * Serves each unit's safety checklist as text from a file in a folder, and keeps concerns only in
 * memory. commitInspectionResult opens one numbered concern per defect property. clearConcern
 * moves an open concern into its unit's cleared list, and getClearedConcerns reports that list.
 * The concern counter and both maps are shared state, changed only under the instance lock.
 */
package de.seldelia.scl.ejb;

import de.seldelia.scl.ejb.exceptions.UnknownSafetyChecklistException;
import de.seldelia.scl.ejb.exceptions.UnkownConcernException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/** SCL business logic: checklists from a folder, concerns in memory */
public class SCLInfomanFacade implements SCLInfomanFacadeRemote {
	private static final String DEFECT_PREFIX = "scl.defect.";

	private final File checklistFolder;

	/** unit of each open concern, by concern number */
	private final Map<Integer, Integer> openConcerns = new HashMap<>();

	/** cleared concern numbers, by unit */
	private final Map<Integer, List<Integer>> clearedConcerns = new HashMap<>();

	/**
	 * Starts at 0 and is pre-incremented, so the first concern is 1; numbers are never reused,
	 * even after clearing.
	 */
	private int lastConcern;

	/** Constructor */
	public SCLInfomanFacade(File checklistFolder) {
		this.checklistFolder = checklistFolder;
	}

	public String downloadSafetyChecklist(int unitId) throws UnknownSafetyChecklistException, IOException {
		// Unit 3 reads "3.properties" from the folder; any unit without such a file gets the
		// exception.
		File checklist = new File(checklistFolder, unitId + ".properties");
		if (!checklist.isFile()) {
			throw new UnknownSafetyChecklistException("no safety checklist for unit " + unitId);
		}
		// Files.readString decodes the file as UTF-8 and returns it unchanged.
		return Files.readString(checklist.toPath());
	}

	public synchronized String commitInspectionResult(Properties inspectionResult) {
		// A missing or non-numeric "u" makes parseInt throw NumberFormatException before any
		// concern opens.
		int unitId = Integer.parseInt(inspectionResult.getProperty("u"));
		StringBuilder concerns = new StringBuilder();
		// The TreeSet sorts the names, so numbers follow alphabetical order: defects lights and
		// brakes on a fresh facade give brakes=1 and lights=2.
		for (String name : new TreeSet<>(inspectionResult.stringPropertyNames())) {
			if (name.startsWith(DEFECT_PREFIX)) {
				openConcerns.put(++lastConcern, unitId);
				// Writes one line "scl.concern.<defect>=<number>" per defect; with no defects the
				// result is an empty string.
				concerns.append("scl.concern.").append(name.substring(DEFECT_PREFIX.length())).append('=').append(lastConcern).append('\n');
			}
		}
		return concerns.toString();
	}

	public synchronized void clearConcern(Properties clearance) throws UnkownConcernException {
		int concern = Integer.parseInt(clearance.getProperty("scl.concern"));
		// remove both checks and closes the concern, so clearing the same number a second time
		// throws.
		Integer unitId = openConcerns.remove(concern);
		if (unitId == null) {
			throw new UnkownConcernException("unknown concern " + concern);
		}
		clearedConcerns.computeIfAbsent(unitId, id -> new ArrayList<>()).add(concern);
	}

	public synchronized String getClearedConcerns(int unitId) {
		// Joins the numbers in clearing order, e.g. "scl.cleared=1,4"; a unit with none gives
		// "scl.cleared=".
		return "scl.cleared=" + StringUtils.join(clearedConcerns.getOrDefault(unitId, Collections.emptyList()), ',');
	}
}

package org.cyletix.igg3.controller;

import java.io.File;
import java.util.List;

/**
 * Tells which annotation files the readers need and the program does not hold yet.
 */
public class ResourceManager {

	/**
	 * @return "" when every resources/chip_annotation/<chip>.txt exists, else the missing chip names, one per line
	 */
	public String checkUnavailableChipAnnotFiles(List<String> chips) {
		// Only existence is checked. Paths are relative to the working directory, and an empty
		// list gives "".
		return checkUnavailableFiles("resources/chip_annotation/", chips, ".txt");
	}

	/**
	 * @return "" when every resources/hapmap/<chrom> exists, else the missing chromosome names, one per line
	 */
	public String checkUnavailableHapAnnotFiles(List<String> chroms) {
		return checkUnavailableFiles("resources/hapmap/", chroms, "");
	}

	/**
	 * Returns the missing names in list order, each followed by a newline.
	 */
	private String checkUnavailableFiles(String folder, List<String> names, String extension) {
		StringBuilder missing = new StringBuilder();
		for (String name : names) {
			if (!new File(folder + name + extension).exists()) {
				missing.append(name).append('\n');
			}
		}
		return missing.toString();
	}
}

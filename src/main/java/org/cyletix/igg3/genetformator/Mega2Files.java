/*
 * Builds the Mega2 export files by reusing other exporters: the data file comes straight from
 * LinkageFiles, and the map file is first written by MerlinFiles into memory and then rewritten
 * row by row with its columns reordered. It also gives the output order of individuals, merging
 * the current pedigree with an optional HapMap pedigree before sorting their labels by individual
 * ID.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.util.LocalString;

/**
 * Writes Mega2 map files; the data file is the LINKAGE locus file.
 */
public class Mega2Files {

	/**
	 * Returns the labels of the project individuals, then of the HapMap ones when hapPed is not
	 * null, ordered by individual ID: numeric IDs by value first, then the others as text.
	 */
	public List<String> orderIndivIDbyNum(PedFile hapPed, Integration integration) {
		// The map is a copy, so adding the HapMap individuals does not change the current
		// pedigree's own map; every label in the list must be a key here, or the comparator fails
		// on a null individual.
		final Map<String, Individual> indivMap = new HashMap<String, Individual>(GlobalVariables.currentPedFile.getAllIndividuals());
		List<String> labels = new ArrayList<String>(GlobalVariables.currentPedFile.getIndividualLabel());
		if (hapPed != null) {
			indivMap.putAll(hapPed.getAllIndividuals());
			labels.addAll(integration.getHapIndivLabels());
		}
		Collections.sort(labels, new Comparator<String>() {
			public int compare(String label1, String label2) {
				String id1 = indivMap.get(label1).getIndividualID();
				String id2 = indivMap.get(label2).getIndividualID();
				boolean num1 = LocalString.isNumeric(id1);
				boolean num2 = LocalString.isNumeric(id2);
				if (num1 && num2) {
					// Numeric IDs compare by value, so "9" comes before "10", where a text compare
					// would put "10" first.
					return Double.compare(Double.parseDouble(id1), Double.parseDouble(id2));
				}
				// A numeric ID sorts before a non-numeric one, and two non-numeric IDs compare as
				// text: "10", "9", "F2", "F10" end up as 9, 10, F10, F2.
				return num1 != num2 ? (num1 ? -1 : 1) : id1.compareTo(id2);
			}
		});
		return labels;
	}

	/**
	 * Both overloads only delegate to LinkageFiles; the second passes mapPath on.
	 */
	public boolean writeDataFilesMega2(BufferedWriter bw, List<String[]> phenotypes, List<AnnotSNP> snpInfo) throws Exception {
		return new LinkageFiles().writeDataFileLinkage(bw, phenotypes, snpInfo);
	}

	public boolean writeDataFilesMega2(BufferedWriter bw, List<String[]> phenotypes, List<AnnotSNP> snpInfo, String mapPath) throws Exception {
		return new LinkageFiles().writeDataFileLinkage(bw, phenotypes, snpInfo, mapPath);
	}

	/**
	 * Rows "chromosome cM rsID", with the positions of MerlinFiles.writeGeneticMapsMerlin.
	 */
	public boolean writeGeneticMapsMega2(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception {
		// The Merlin map is written to a string first, so its rows can be read back and rewritten
		// in Mega2's column order.
		StringWriter merlinMap = new StringWriter();
		BufferedWriter merlinBw = new BufferedWriter(merlinMap);
		new MerlinFiles().writeGeneticMapsMerlin(merlinBw, snpInfo);
		// Closing flushes the buffered rows into the StringWriter; without it the string could
		// miss its tail.
		merlinBw.close();
		return writeMerlinRowsMega2(bw, merlinMap.toString());
	}

	public boolean writeGeneticMapsMega2(BufferedWriter bw, List<AnnotSNP> snpInfo, String mapPath) throws Exception {
		StringWriter merlinMap = new StringWriter();
		BufferedWriter merlinBw = new BufferedWriter(merlinMap);
		new MerlinFiles().writeGeneticMapsMerlin(merlinBw, snpInfo, mapPath);
		merlinBw.close();
		return writeMerlinRowsMega2(bw, merlinMap.toString());
	}

	// Merlin rows are "chromosome rsID position"; Mega2 wants the position before the name.
	private boolean writeMerlinRowsMega2(BufferedWriter bw, String merlinRows) throws Exception {
		BufferedReader br = new BufferedReader(new StringReader(merlinRows));
		String line;
		while ((line = br.readLine()) != null) {
			StringTokenizer tokenizer = new StringTokenizer(line);
			String chrom = tokenizer.nextToken();
			String rsID = tokenizer.nextToken();
			// Each row needs at least three tokens, or nextToken throws, as it does for a blank
			// row; extra tokens are dropped. Example: "1 rs123 0.52" is written as "1 0.52 rs123".
			bw.write(chrom + " " + tokenizer.nextToken() + " " + rsID + "\n");
		}
		return true;
	}
}

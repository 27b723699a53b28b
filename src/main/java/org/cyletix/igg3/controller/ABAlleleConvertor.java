/*
 * Converts chip genotype text files into A/B allele codes using a per-chip annotation table.
 * loadABNames must run first: it reads resources/chip_annotation/<chipType>.txt into ABSSNPMap,
 * mapping each SNP ID to its two allele characters, and convertChipGty then reads that map while
 * rewriting a genotype file line by line. The chip type prefix "Affy" or "Illu" picks both the
 * annotation column layout and the genotype file layout, and any other prefix loads and converts
 * nothing. Lines whose SNP is missing from the map are dropped and reported through
 * GlobalVariables.
 */
package org.cyletix.igg3.controller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;

public class ABAlleleConvertor implements Constants {
	String chipType;
	/**
	 * Allele pair per SNP ID: index 0 is written as "A" and index 1 as "B". It stays null until
	 * loadABNames runs with an Affy or Illu chip type, so converting before loading throws a
	 * NullPointerException.
	 */
	Map<String, char[]> ABSSNPMap;

	public ABAlleleConvertor(String chipType) {
		this.chipType = chipType;
	}

	public void loadABNames() throws Exception {
		if (chipType.startsWith("Affy"))
			loadAffyABNames();
		else if (chipType.startsWith("Illu"))
			loadIllumiABNames();
	}

	private void loadIllumiABNames() throws Exception {
		if (ABSSNPMap == null) {
			ABSSNPMap = new HashMap<String, char[]>();
		} else {
			ABSSNPMap.clear();
		}
		BufferedReader br = new BufferedReader(new FileReader(
				"resources/chip_annotation/" + chipType + ".txt"),
				1024 * 1024 * 10);
		try {
			String line = null;
			String delmilit = "\t";
			// The header line is discarded. Columns are split on tabs, and StringTokenizer merges
			// consecutive tabs, so an empty column shifts every later column left by one.
			br.readLine();
			StringBuilder tmpBuffer = new StringBuilder();
			while ((line = br.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, delmilit);
				tokenizer.nextToken();
				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String snpid = tmpBuffer.toString();
				// The loop discards five tokens, so the allele characters come from the eighth and
				// ninth tokens; e.g. "x rs12 c2 c3 c4 c5 c6 G T" gives rs12 -> {'G','T'}. A row
				// with fewer than nine tokens throws NoSuchElementException, and rows read before
				// it stay in the map.
				for (int i = 2; i < 7; i++)
					tokenizer.nextToken();
				char[] abAllele = new char[2];
				abAllele[0] = tokenizer.nextToken().charAt(0);
				abAllele[1] = tokenizer.nextToken().charAt(0);
				ABSSNPMap.put(snpid, abAllele);
			}
		} finally {
			br.close();
		}
	}

	private void loadAffyABNames() throws Exception {
		if (ABSSNPMap == null) {
			ABSSNPMap = new HashMap<String, char[]>();
		} else {
			ABSSNPMap.clear();
		}
		BufferedReader br = new BufferedReader(new FileReader(
				"resources/chip_annotation/" + chipType + ".txt"),
				1024 * 1024 * 10);
		try {
			String line = null;
			String delmilit = "\t";
			br.readLine();
			StringBuilder tmpBuffer = new StringBuilder();
			while ((line = br.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, delmilit);
				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String snpid = tmpBuffer.toString();
				// Affy rows hold the SNP ID in the first column and skip the second; with the five
				// discarded below, the alleles again come from the eighth and ninth tokens.
				tokenizer.nextToken();

				for (int i = 2; i < 7; i++)
					tokenizer.nextToken();
				char[] abAllele = new char[2];
				abAllele[0] = tokenizer.nextToken().charAt(0);
				abAllele[1] = tokenizer.nextToken().charAt(0);
				ABSSNPMap.put(snpid, abAllele);
			}
		} finally {
			br.close();
		}
	}

	/**
	 * Returns the converted file's canonical path, or "" when the chip type is neither Affy nor
	 * Illu.
	 */
	public String convertChipGty(String origPath, String targPath)
			throws Exception {
		if (chipType.startsWith("Affy"))
			return convertAffyChip(origPath, targPath);
		else if (chipType.startsWith("Illu"))
			return convertIllumiChip(origPath, targPath);
		else
			return "";
	}

	private String convertIllumiChip(String origPath, String targPath)
			throws Exception {

		File file = new File(origPath);
		File cvtFile = new File(targPath);
		// Sorted set of distinct unannotated SNP IDs, so a SNP seen on several lines counts once
		// in the summary.
		TreeSet<String> ingoredSNP = new TreeSet<String>();

		BufferedReader br = new BufferedReader(new FileReader(file),
				1024 * 1024 * 10);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(cvtFile),
					1024 * 1024 * 10);
			String line = null;
			boolean starConvert = false;
			// Tab, space and comma all separate fields, and a run of them counts as one separator.
			String delmilit = "\t ,";
			int ignoredGty = 0;
			StringBuilder tmpBuffer = new StringBuilder();
			while ((line = br.readLine()) != null) {
				// lines before the first one starting with "rs", and blank lines, are copied unchanged;
				// every other line after it is converted
				if (!starConvert && line.startsWith("rs"))
					starConvert = true;
				if (starConvert && line.trim().length() > 0) {
					StringTokenizer tokenizer = new StringTokenizer(line, delmilit);
					// Tracks token position: the SNP and individual IDs are positions 0 and 1, so
					// only positions 2 and 3 are allele codes, and later tokens are copied as they
					// are.
					int count = 2;
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					String snpID = tmpBuffer.toString();
					char[] abAlleles = ABSSNPMap.get(snpID);
					// The whole line is left out of the output, not written with a placeholder.
					if (abAlleles == null) {
						ignoredGty++;
						GlobalVariables.addInforLog(line + " ignored!");

						ingoredSNP.add(snpID);
						continue;
					}
					bw.write(snpID);
					bw.write(" ");
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					String indivID = tmpBuffer.toString();
					bw.write(indivID);
					bw.write(" ");
					// Each field is preceded by a space, so a double space follows the individual
					// ID; e.g. "rs7 S1 G T 0.8" with alleles {'G','T'} becomes "rs7 S1  A B 0.8".
					// Only an allele token's first character is compared, and '-' becomes "*".
					while (tokenizer.hasMoreTokens()) {
						bw.write(" ");
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						String tmpStr = tmpBuffer.toString();
						if ((count != 2) && (count != 3))
							bw.write(tmpStr);
						else {
							if (tmpStr.charAt(0) == abAlleles[0])
								bw.write("A");
							else if (tmpStr.charAt(0) == abAlleles[1])
								bw.write("B");
							else if (tmpStr.charAt(0) == '-')
								bw.write("*");
							else {
								// Nothing is written for an unmatched allele, which leaves an
								// empty field after its separating space.
								String unexpectInfo = "Unexpected genotype "
										+ tmpStr + " at " + snpID + " for "
										+ indivID + " in " + file.getName();
								GlobalVariables.addInforLog(unexpectInfo);

							}
						}
						count++;
					}
					bw.write("\n");
				} else {
					bw.write(line);
					bw.write("\n");
				}
			}
			bw.flush();
		} finally {
			br.close();
			if (bw != null)
				bw.close();
		}

		// The number is the count of distinct ignored SNP IDs; the full sorted list follows in
		// both the status line and the log.
		String info = ingoredSNP.size()
				+ "SNP's genotypes are ignored because their SNPs have not information in our annotation file (detailed in the log info.)!";
		GlobalVariables.mainView.setBriefRunningInfor(info);
		GlobalVariables.addInforLog(info);
		GlobalVariables.mainView.setBriefRunningInfor(ingoredSNP.toString() + "\n");
		GlobalVariables.addInforLog(ingoredSNP.toString());

		return cvtFile.getCanonicalPath();
	}

	private String convertAffyChip(String origPath, String targPath)
			throws Exception {

		File file = new File(origPath);
		File cvtFile = new File(targPath);
		TreeSet<String> ingoredSNP = new TreeSet<String>();

		BufferedReader br = new BufferedReader(new FileReader(file),
				1024 * 1024 * 10);
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(cvtFile),
					1024 * 1024 * 10);
			String line = null;
			boolean starConvert = false;
			String delmilit = "\t ,";
			int ignoredGty = 0;
			StringBuilder tmpBuffer = new StringBuilder();
			while ((line = br.readLine()) != null) {
				// Conversion starts at the first line beginning with "SNP_"; earlier lines, and
				// blank lines after it, are copied unchanged.
				if (!starConvert && line.startsWith("SNP_"))
					starConvert = true;
				if (starConvert && line.trim().length() > 0) {
					StringTokenizer tokenizer = new StringTokenizer(line, delmilit);

					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					String snpID = tmpBuffer.toString();
					char[] abAlleles = ABSSNPMap.get(snpID);
					if (abAlleles == null) {
						ignoredGty++;
						GlobalVariables.addInforLog(line + " ignored!");
						ingoredSNP.add(snpID);
						continue;
					}

					bw.write(snpID);
					bw.write(" ");

					// Each remaining token is a two-character genotype whose characters are mapped
					// separately and written without a gap; e.g. "SNP_9 AG GG" with alleles
					// {'A','G'} becomes "SNP_9  AB BB". A one-character token makes charAt(1)
					// throw StringIndexOutOfBoundsException, which ends the conversion once the
					// streams are closed.
					while (tokenizer.hasMoreTokens()) {
						bw.write(" ");
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						String gty = tmpBuffer.toString();
						if (gty.charAt(0) == abAlleles[0])
							bw.write("A");
						else if (gty.charAt(0) == abAlleles[1])
							bw.write("B");
						else if (gty.charAt(0) == '-')
							bw.write("*");
						else {
							String unexpectInfo = "Unexpected genotype "
									+ gty.charAt(0) + " at " + snpID + " in "
									+ file.getName();
							GlobalVariables.addInforLog(unexpectInfo);
						}

						// These continue statements only skip the empty rest of the loop body; in
						// every case the next token is read.
						if (gty.charAt(1) == abAlleles[0]) {
							bw.write("A");
							continue;
						} else if (gty.charAt(1) == abAlleles[1]) {
							bw.write("B");
							continue;
						} else if (gty.charAt(1) == '-') {
							bw.write("*");
							continue;
						} else {
							String unexpectInfo = "Unexpected genotype "
									+ gty.charAt(1) + " at " + snpID + " in "
									+ file.getName();
							GlobalVariables.addInforLog(unexpectInfo);

						}

					}
					bw.write("\n");

				} else {
					bw.write(line);
					bw.write("\n");
				}
			}
			bw.flush();
		} finally {
			br.close();
			if (bw != null)
				bw.close();
		}

		String info = ingoredSNP.size()
				+ "SNP's genotypes are ignored because their SNPs have not information in our annotation file (detailed in the log info.)!";
		GlobalVariables.mainView.setBriefRunningInfor(info);
		GlobalVariables.addInforLog(info);

		GlobalVariables.mainView.setBriefRunningInfor(ingoredSNP.toString() + "\n");
		GlobalVariables.addInforLog(ingoredSNP.toString());

		return cvtFile.getCanonicalPath();
	}
}

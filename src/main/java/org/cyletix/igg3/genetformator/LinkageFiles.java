/*
 * Writes a linkage data file for a set of phenotypes and SNP markers. The file holds a header with
 * the locus count and locus order, one block per phenotype, and one allele-frequency block per
 * marker. It ends with recombination fractions between neighbouring markers. Both
 * writeDataFileLinkage overloads write this layout: the first uses genetic positions stored on
 * each marker, and the second looks them up by physical position in a map file through
 * interpolateLinkagePostion and may take frequencies from as.frq.txt. Centimorgan distances become
 * recombination fractions through converRecombinationKosambiMap, and each writer closes the
 * BufferedWriter it is given.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cyletix.igg3.entity.AnnotSNP;

public class LinkageFiles {

	// data file section
	public boolean writeDataFileLinkage(BufferedWriter bw, List<String[]> phenotypes, List<AnnotSNP> snpInfo)
			throws Exception {
		int snpInfoSize = snpInfo.size();
		int phenotypeNum = phenotypes.size();
		// Phenotype loci come first and markers after; e.g. 2 phenotypes and 3 markers give 5,
		// written as "5 0 0 5" followed by the order line " 1 2 3 4 5".
		int totalLoci = snpInfoSize + phenotypeNum;
		AnnotSNP snpInfoRow = null;
		String[] cells = null;
		DecimalFormat df = new DecimalFormat();
		// At most six fraction digits are printed, so a Kosambi value of 0.0099987 is written as
		// 0.009999.
		df.setMaximumFractionDigits(6);
		// write basic info
		bw.write(totalLoci + " 0 0 5  << NO. OF LOCI, RISK LOCUS, SEXLINKED (IF 1) PROGRAM\n");
		bw.write("0 0.0 0.0 0 << MUT LOCUS, MUT MALE, MUT FEM, HAP FREQ (IF 1)\n");
		for (int i = 1; i < totalLoci; i++) {
			bw.write(" " + i);
		}
		bw.write(" " + totalLoci);
		bw.write("\n");
		// write phenotypes
		for (int i = 0; i < phenotypeNum; i++) {
			cells = phenotypes.get(i);
			// cells[0] is the phenotype name and cells[1] its type; a row of any other type writes
			// no block here.
			if (cells[1].equals("Affection Status")) {
				bw.write("1   2 # " + cells[0] + " << AFFECTION, NO. OF ALLELES\n");
				bw.write("0.99000  0.01000 << GENE FREQUENCIES\n");
				bw.write("1 << NO. OF LIABILITY CLASSES\n");
				bw.write("0.00100000  0.9990  0.9990 << PENETRANCES\n");
			} else if (cells[1].indexOf("Quantitative Trait") >= 0) {
				bw.write("0   2 # " + cells[0] + " << TRAIT, NO. OF ALLELES\n");
				bw.write("0.99000  0.01000 << GENE FREQUENCIES\n");
				bw.write("1 << NO. OF TRAITS\n");
				bw.write("1.000   10.000 20.000 << GENOTYPE MEANS\n");
				bw.write("1.000   << VARIANCE - COVARIANCE MATRIX\n");
				bw.write("1.000   << MULTIPLIER FOR VARIANCE IN HETEROZYGOTES\n");
			}
		}
		// write snp allele freq
		for (int i = 0; i < snpInfoSize; i++) {
			snpInfoRow = snpInfo.get(i);
			bw.write("3   2 # " + snpInfoRow.getRSID() + " << ALLELE NUMBERS, NO. OF ALLELES\n");
			// A negative stored frequency writes equal frequencies, and 0 or 1 is pulled in to
			// 0.001 or 0.999 so neither allele gets a zero frequency.
			if (snpInfoRow.getAAlleleFreq() >= 0) {
				double freq0 = snpInfoRow.getAAlleleFreq();
				double freq1 = 1 - freq0;
				if (freq0 == 0) {
					freq0 = 0.001;
					freq1 = 0.999;
				} else if (freq0 == 1) {
					freq0 = 0.999;
					freq1 = 0.001;
				}
				bw.write(df.format(freq0) + "  " + df.format(freq1) + " << GENE FREQUENCIES\n");
			} else {
				bw.write("0.5  0.5 << GENE FREQUENCIES\n");
			}
		}
		// write sex difference and interference
		bw.write("0 0  << SEX DIFFERENCE, INTERFERENCE (IF 1 OR 2)\n");
		// write recombination values from the decode genetic map
		bw.write("0.1000 ");
		// A fixed 0.1000 is written first, then the loop below writes one value per marker after
		// the first, from stored genetic positions in centimorgans.
		double lastPosotion = -1;
		double currentPostion = -1;
		double incTime = 1;
		AnnotSNP tmpSnpInfoRow = null;
		if (snpInfoSize > 0) {
			lastPosotion = snpInfo.get(0).getDecodeGeneticMap();
		}
		for (int i = 1; i < snpInfoSize; i++) {
			snpInfoRow = snpInfo.get(i);
			// A marker with a negative position writes 0.0 and leaves lastPosotion unchanged, so
			// the next distance is measured from the last marker that had a position.
			if (snpInfoRow.getDecodeGeneticMap() < 0) {
				bw.write("0.0 ");
				continue;
			} else {
				currentPostion = snpInfoRow.getDecodeGeneticMap();
			}
			// When the position falls back, the scan looks from marker i+2 onward for the first
			// position above lastPosotion and divides the gap by the marker count between; e.g.
			// last 10 and marker i+2 at 12 give 10 + 2/2 = 11.
			if (lastPosotion > currentPostion) {
				// start to interpolate
				boolean found = false;
				for (int j = i + 2; j < snpInfoSize; j++) {
					tmpSnpInfoRow = snpInfo.get(j);
					if (tmpSnpInfoRow.getDecodeGeneticMap() < 0) {
						continue;
					} else {
						currentPostion = tmpSnpInfoRow.getDecodeGeneticMap();
						if (lastPosotion < currentPostion) {
							currentPostion = lastPosotion + (currentPostion - lastPosotion) / (j - i);
							found = true;
							break;
						}
					}
				}
				// no larger position follows: step forward by a tiny distance
				if (!found) {
					// The step is 0.00001 times incTime, which grows by one each time two
					// consecutive positions were equal.
					currentPostion = lastPosotion + 0.00001 * incTime;
				}
			}
			// Equal positions still get a distance of 0.00001 cM, so no written value is zero.
			if (lastPosotion == currentPostion) {
				bw.write(df.format(LinkageFiles.converRecombinationKosambiMap(0.00001)) + " ");
				incTime++;
			} else {
				bw.write(df.format(LinkageFiles.converRecombinationKosambiMap(currentPostion - lastPosotion)) + " ");
			}
			lastPosotion = currentPostion;
		}
		bw.write("<< RECOMBINATION VALUES\n");
		bw.write("1 0.10000 0.45000 << REC VARIED, INCREMENT, FINISHING VALUE\n");
		// Closes the caller's writer; the other overload's fallback relies on this call to finish
		// the file.
		bw.close();
		return true;
	}

	// data file section
	public boolean writeDataFileLinkage(BufferedWriter bw, List<String[]> phenotypes, List<AnnotSNP> snpInfo,
			String hapMapRecombFilePath) throws Exception {
		Map<Integer, String[]> freqMap = null;
		String[] cells = null;
		String line = null;
		// Read relative to the working directory; after the header, each row is keyed by column 1
		// parsed as an int, which is matched against a marker's physical position, and a later row
		// with the same key replaces an earlier one.
		File freqFile = new File("as.frq.txt");
		if (freqFile.exists()) {
			freqMap = new HashMap<Integer, String[]>();
			BufferedReader br = new BufferedReader(new FileReader(freqFile));
			try {
				br.readLine();
				while ((line = br.readLine()) != null) {
					cells = line.split("\t");
					freqMap.put(Integer.parseInt(cells[1]), cells);
				}
			} finally {
				br.close();
			}
		}

		File recomFile = new File(hapMapRecombFilePath);
		// Without the map file the stored genetic positions are used; that call writes and closes
		// bw before the warning is printed.
		if (!recomFile.exists()) {
			writeDataFileLinkage(bw, phenotypes, snpInfo);
			System.err.println("Warning! " + hapMapRecombFilePath + " does not exist!");
			return true;
		}

		// create hapmap postion list
		BufferedReader br = new BufferedReader(new FileReader(recomFile));
		List<String[]> postionMapList = new ArrayList<String[]>();
		try {
			br.readLine();
			StringBuilder tmpBuffer = new StringBuilder();
			// keep the first three columns; column 0 is the physical position and
			// column 2 the genetic map
			while ((line = br.readLine()) != null) {
				// Tokens split on whitespace, and a line with fewer than three tokens throws
				// NoSuchElementException; toString copies the buffer, so reusing it leaves earlier
				// cells unchanged.
				StringTokenizer st = new StringTokenizer(line);
				cells = new String[3];
				for (int i = 0; i < 3; i++) {
					tmpBuffer.delete(0, tmpBuffer.length());
					cells[i] = tmpBuffer.append(st.nextToken().trim()).toString();
				}
				postionMapList.add(cells);
			}
		} finally {
			br.close();
		}
		int tmpPhysicalPos = -1;
		double lastGenetMap = -1;
		double currentGenetMap = -1;

		int snpInfoSize = snpInfo.size();
		int phenotypeNum = phenotypes.size();
		int totalLoci = snpInfoSize + phenotypeNum;
		AnnotSNP snpInfoRow = null;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(6);
		// write basic info
		bw.write(totalLoci + " 0 0 5  << NO. OF LOCI, RISK LOCUS, SEXLINKED (IF 1) PROGRAM\n");
		bw.write("0 0.0 0.0 0 << MUT LOCUS, MUT MALE, MUT FEM, HAP FREQ (IF 1)\n");
		for (int i = 1; i < totalLoci; i++) {
			bw.write(" " + i);
		}
		bw.write(" " + totalLoci);
		bw.write("\n");
		// write phenotypes
		for (int i = 0; i < phenotypeNum; i++) {
			cells = phenotypes.get(i);
			if (cells[1].equals("Affection Status")) {
				bw.write("1   2 # " + cells[0] + " << AFFECTION, NO. OF ALLELES\n");
				bw.write("0.99000  0.01000 << GENE FREQUENCIES\n");
				bw.write("1 << NO. OF LIABILITY CLASSES\n");
				bw.write("0.00100000  0.9990  0.9990 << PENETRANCES\n");
			} else if (cells[1].indexOf("Quantitative Trait") >= 0) {
				bw.write("0   2 # " + cells[0] + " << TRAIT, NO. OF ALLELES\n");
				bw.write("0.99000  0.01000 << GENE FREQUENCIES\n");
				bw.write("1 << NO. OF TRAITS\n");
				bw.write("1.000   10.000 20.000 << GENOTYPE MEANS\n");
				bw.write("1.000   << VARIANCE - COVARIANCE MATRIX\n");
				bw.write("1.000   << MULTIPLIER FOR VARIANCE IN HETEROZYGOTES\n");
			}
		}
		// write snp allele freq
		for (int i = 0; i < snpInfoSize; i++) {
			snpInfoRow = snpInfo.get(i);
			bw.write("3   2 # " + snpInfoRow.getRSID() + " << ALLELE NUMBERS, NO. OF ALLELES\n");

			double freq0 = 0.01;
			double freq1 = 0.99;
			// A marker whose physical position has no row in the frequency file takes its own
			// stored frequency, as without the file.
			cells = freqMap == null ? null : freqMap.get((int) snpInfoRow.getPhysicalPosition());
			if (cells != null) {
				// The third character of column 2 is compared with the marker's A allele: on a
				// match column 3 is taken as the A frequency, otherwise its complement, e.g. 0.3
				// becomes 0.7.
				char alterAllele = cells[2].charAt(2);
				if (snpInfoRow.getAAllele() == alterAllele) {
					freq0 = Double.parseDouble(cells[3]);
				} else {
					freq0 = (1 - Double.parseDouble(cells[3]));
				}
				// Clamping happens before freq1 is derived, so the written pair sums to one.
				if (freq0 == 0) {
					freq0 = 0.001;
				} else if (freq0 == 1) {
					freq0 = 0.999;
				}
				freq1 = 1 - freq0;
				bw.write(df.format(freq0) + "  " + df.format(freq1) + " << GENE FREQUENCIES "
						+ snpInfoRow.getAAllele() + " " + snpInfoRow.getBAllele() + "\n");
			} else {

				if (snpInfoRow.getAAlleleFreq() >= 0) {
					freq0 = snpInfoRow.getAAlleleFreq();
					freq1 = 1 - freq0;
					if (freq0 == 0) {
						freq0 = 0.001;
						freq1 = 0.999;
					} else if (freq0 == 1) {
						freq0 = 0.999;
						freq1 = 0.001;
					}
					bw.write(df.format(freq0) + "  " + df.format(freq1) + " << GENE FREQUENCIES "
							+ snpInfoRow.getAAllele() + " " + snpInfoRow.getBAllele() + "\n");
				} else {
					bw.write("0.5  0.5 << GENE FREQUENCIES\n");
				}
			}
		}
		// recombination values
		bw.write("0 0  << SEX DIFFERENCE, INTERFERENCE (IF 1 OR 2)\n");
		bw.write("0.1000 ");

		if (snpInfoSize > 0) {
			snpInfoRow = snpInfo.get(0);
			tmpPhysicalPos = (int) snpInfoRow.getPhysicalPosition();
			// Both start at the first marker's looked-up position; a position outside the map
			// comes back as -1 and enters the differences as that value.
			lastGenetMap = Double.parseDouble(interpolateLinkagePostion(postionMapList, tmpPhysicalPos));
			currentGenetMap = Double.parseDouble(interpolateLinkagePostion(postionMapList, tmpPhysicalPos));
		}
		for (int i = 1; i < snpInfoSize; i++) {
			snpInfoRow = snpInfo.get(i);
			tmpPhysicalPos = (int) snpInfoRow.getPhysicalPosition();
			currentGenetMap = Double.parseDouble(interpolateLinkagePostion(postionMapList, tmpPhysicalPos));
			if (lastGenetMap == currentGenetMap) {
				// identical positions get a minimal distance
				bw.write(df.format(LinkageFiles.converRecombinationKosambiMap(0.00001)) + " ");
			} else {
				bw.write(df.format(LinkageFiles.converRecombinationKosambiMap(currentGenetMap - lastGenetMap)) + " ");
			}
			lastGenetMap = currentGenetMap;
		}
		bw.write("<< RECOMBINATION VALUES\n");
		bw.write("1 0.10000 0.45000 << REC VARIED, INCREMENT, FINISHING VALUE\n");
		bw.close();
		return true;
	}

	/**
	 * Scans consecutive row pairs by column 0 and returns column 2 of the first row that fits: the
	 * first row when the position is at or below it, row i on an exact match, or the nearer row of
	 * a pair that encloses the position. Ties go to the upper row, so rows at 100 and 200 give the
	 * 200 row's value for 150. A position past the last row, or a list of fewer than two rows,
	 * gives "-1".
	 */
	public String interpolateLinkagePostion(List<String[]> postionMapList, int postion) {
		int size = postionMapList.size();
		String[] row = null;
		int pos1 = -1;
		int pos2 = -1;
		for (int i = 1; i < size; i++) {
			pos1 = Integer.parseInt(postionMapList.get(i - 1)[0]);
			pos2 = Integer.parseInt(postionMapList.get(i)[0]);
			if (postion <= pos1) {
				row = postionMapList.get(i - 1);
				return row[2];
			} else if (pos2 == postion) {
				row = postionMapList.get(i);
				return row[2];
			} else if (postion > pos1 && postion < pos2) {
				if (Math.abs(postion - pos1) < Math.abs(postion - pos2)) {
					row = postionMapList.get(i - 1);
				} else {
					row = postionMapList.get(i);
				}
				return row[2];
			}
		}
		// if reach here, it means out of range
		return "-1";
	}

	/**
	 * Haldane map function r = 0.5(1 - e^(-2d)) with d = cm/100 Morgans; 1 cM gives about 0.0099.
	 */
	public static double converRecombinationHaldaneMap(double cm) {
		return 0.5 * (1 - Math.exp(-2 * cm / 100));
	}

	/**
	 * Kosambi map function r = 0.5 tanh(2d) with d = cm/100 Morgans; 1 cM gives about 0.0099987,
	 * and large distances approach 0.5.
	 */
	public static double converRecombinationKosambiMap(double cm) {
		return 0.5 * Math.tanh(2 * cm / 100);
	}
}

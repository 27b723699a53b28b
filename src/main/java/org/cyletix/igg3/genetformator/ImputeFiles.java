/*
 * Converts per-individual genotypes into the text files an impute2 run reads, and builds the shell
 * commands for that run. Genotypes are held as three bit vectors (existence, paternal, maternal),
 * indexed by each SNP's order. The genotype, strand, sample, legend and haplotype writers each
 * stream to a writer the caller supplies. The legend writer also splits the covered region into
 * 5,000,000-base intervals and returns one impute2 command per interval, plus a cat line joining
 * their outputs. The reader turns imputed probability triples back into the same bit vectors under
 * a threshold, and the comparer scores them against existing genotypes as missing and discordance
 * rates, which main runs over a sweep of thresholds for each chromosome.
 */
package org.cyletix.igg3.genetformator;

import cern.colt.bitvector.BitVector;
import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

/**
 * Holds no fields, so one instance can serve every call; only writeSampleFilesIMPUTE reads global
 * state.
 */
public class ImputeFiles implements Constants {
	/**
	 * Writes one line per SNP: a running "SNP" label, the rsID, position and both alleles, then
	 * three 0/1 values per individual in prjIndiLabels order. If neither chromosome bit is set the
	 * call is homozygous A ("1 0 0"), if exactly one is set it is heterozygous ("0 1 0"), and if
	 * both are set it is homozygous B ("0 0 1").
	 */
	public void writeGenotypeFilesIMPUTE(BufferedWriter bw,
			List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap,
			List<String> prjIndiLabels) throws Exception {

		int snpSize = entries.size();
		// orders[j] is the bit index of SNP j in every individual's vectors.
		int[] orders = new int[snpSize];
		AnnotSNP snp;

		String missingGty = "0 0 0";
		// get the order information
		for (int i = 0; i < snpSize; i++) {
			snp = entries.get(i);
			orders[i] = snp.order;
		}

		int prjIndiviSize = prjIndiLabels.size();

		StatusGtySet gtySet;

		for (int j = 0; j < snpSize; j++) {
			snp = entries.get(j);

			bw.write("SNP");
			bw.write(String.valueOf(j + 1));
			bw.write(" ");
			bw.write(snp.getRSID());
			bw.write(" ");
			bw.write(String.valueOf(snp.getPhysicalPosition()));
			bw.write(" ");
			bw.write(String.valueOf(snp.getAAllele()));
			bw.write(" ");
			bw.write(String.valueOf(snp.getBAllele()));

			for (int i = 0; i < prjIndiviSize; i++) {
				gtySet = indivGtyMap.get(prjIndiLabels.get(i));
				bw.write(" ");
				// out put genotypes for each SNP
				if (gtySet == null || gtySet.existence.size() <= orders[j]
						|| !gtySet.existence.getQuick(orders[j])) {
					bw.write(missingGty);
				} else if (gtySet.paternalChrom.getQuick(orders[j])
						&& gtySet.maternalChrom.getQuick(orders[j])) {
					bw.write("0 0 1");
				} else if (!gtySet.paternalChrom.getQuick(orders[j])
						&& gtySet.maternalChrom.getQuick(orders[j])) {
					// Both heterozygous branches give the same triple, so this file does not keep
					// which parent carries the B allele.
					bw.write("0 1 0");
				} else if (gtySet.paternalChrom.getQuick(orders[j])
						&& !gtySet.maternalChrom.getQuick(orders[j])) {
					bw.write("0 1 0");
				} else {
					bw.write("1 0 0");
				}
			}// finish out one SNP

			bw.write("\n");
		}

	}// end of writeGenotypeFilesIMPUTE
	
	/**
	 * Writes "position +" for each SNP in entry order, marking every site as forward strand.
	 */
	public void writeStrandFilesIMPUTE(BufferedWriter bw,
			List<AnnotSNP> entries) throws Exception {

		int snpSize = entries.size();
		AnnotSNP snp;
		for (int i = 0; i < snpSize; i++) {
			snp = entries.get(i);
			bw.write(String.valueOf(snp.getPhysicalPosition()));
			bw.write(" ");
			bw.write("+");
			bw.write("\n");
		}

	}// end of writeStrandFilesIMPUTE

	/**
	 * Writes the sample file from GlobalVariables.currentPedFile, which must be loaded first. Each
	 * outTraits row holds a trait name in [0] and its type label in [1]. The output is a header
	 * row, a type row, then one row per individual: family ID, individual ID, a missing column
	 * fixed at "0.0", and the chosen traits' values in outTraits order.
	 */
	public void writeSampleFilesIMPUTE(BufferedWriter bw,
			List<String[]> outTraits) throws Exception {

		Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile
				.getAllIndividuals();
		List<String> prjIndiLabels = GlobalVariables.currentPedFile
				.getIndividualLabel();
		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		int traitSize = outTraits.size();
		int[] traitIndex = new int[traitSize];
		String[] cell;
		int allTraitSize = avaiTrais.size();

		// traitSize becomes the index of the last trait, so the loops below use <=, and -1 means
		// no traits were chosen.
		traitSize--;

		bw.write("ID_1 ID_2 missing");
		int i, j, k; // loop indexes

		// output titles and get the corresponding index of selected traits in
		// available trait list
		for (i = 0; i <= traitSize; i++) {
			cell = outTraits.get(i);

			// Linear lookup of each chosen name among the pedigree's trait names; the matching
			// position picks the value column for every individual.
			for (j = 0; j < allTraitSize; j++) {
				if (cell[0].equals(avaiTrais.get(j))) {
					traitIndex[i] = j;
					break;
				}
			}

			bw.write(" ");
			bw.write(cell[0]);
		}

		bw.write("\n");

		// output trait categories: B -- binary, P -- quantitative, C -- covariate
		bw.write("0 0 0");
		// The first three type codes stand under ID_1, ID_2 and missing; each trait then gets B, P
		// or C from the start of its type label.
		for (i = 0; i <= traitSize; i++) {
			cell = outTraits.get(i);

			if (cell[1].startsWith("Affection Status"))
				bw.write(" B");
			else if (cell[1].startsWith("Quantitative Trait"))
				bw.write(" P");
			else if (cell[1].startsWith("Covariate"))
				bw.write(" C");
		}

		bw.write("\n");

		Individual indiv;
		int indiviSize = prjIndiLabels.size();

		// output individual values
		for (k = 0; k < indiviSize; k++) {
			indiv = prjIndivMap.get(prjIndiLabels.get(k));

			bw.write(indiv.getFamilyID());
			bw.write(" ");
			bw.write(indiv.getIndividualID());
			bw.write(" ");
			bw.write("0.0");

			// With no traits the row ends after the missing column. Otherwise the loop writes
			// every trait but the last with a trailing space. For example, two traits give
			// traitSize 1, so j=0 writes trait 0 plus a space and the loop exits with j at 1.
			if (traitSize >= 0) {
				bw.write(" ");
			} else {
				bw.write("\n");
				continue;
			}
			// output trait in selected sequence, only one space should be
			// placed between two columns
			for (j = 0; j < traitSize; j++) {
				bw.write(indiv.getTraits().get(traitIndex[j]));
				bw.write(" ");
			}
			// j equals traitSize here, so the last chosen trait ends the row without a trailing
			// space.
			bw.write(indiv.getTraits().get(traitIndex[j]));

			bw.write("\n");
		}

	}

	/**
	 * Writes the legend file (header, then rsID, position and both alleles per SNP) and the
	 * haplotype file (one line per SNP, with two 0/1 columns per haplotype individual), and
	 * returns the command text. The commands name input files as prefix.chrNum plus .hapmap.haps,
	 * .hapmap.legend, .study.gens and .study.strand in the working folder, and write results under
	 * ./result/.
	 */
	public String writeLegendHaploFilesIMPUTE(BufferedWriter snpBw,
			BufferedWriter hapBw, List<AnnotSNP> entries,
			Map<String, StatusGtySet> indivGtyMap, Integration integration,
			String chrNum, String prefix) throws Exception {

		int snpSize = entries.size();
		int[] orders = new int[snpSize];
		AnnotSNP snp;

		snpBw.write("rs position X0 X1\n");

		long minPos = Long.MAX_VALUE;
		long maxPos = Long.MIN_VALUE;
		final long segLen = 5000000;
		for (int i = 0; i < snpSize; i++) {
			snp = entries.get(i);
			orders[i] = snp.order;

			snpBw.write(snp.getRSID());
			snpBw.write(" ");
			snpBw.write(String.valueOf(snp.getPhysicalPosition()));
			snpBw.write(" ");
			snpBw.write(String.valueOf(snp.getAAllele()));
			snpBw.write(" ");
			snpBw.write(String.valueOf(snp.getBAllele()));
			snpBw.write("\n");

			// The smallest and largest positions are tracked in the same pass that writes the
			// legend.
			if (minPos > snp.getPhysicalPosition()) {
				minPos = snp.getPhysicalPosition();
			}

			if (maxPos < snp.getPhysicalPosition()) {
				maxPos = snp.getPhysicalPosition();
			}
		}

		// Pads the region by 100,000 bases on each side; a padded start below zero is raised to 1.
		minPos -= 100000;
		if (minPos < 0) {
			minPos = 1;
		}
		maxPos += 100000;

		int i;
		// segNum is the ceiling of the span over segLen. Example: positions 150,000 to 10,950,000
		// pad to 50,000 and 11,050,000, a span of 11,000,000, which gives 2 full segments plus a
		// remainder, so 3.
		int segNum = (int) ((maxPos - minPos) / segLen);
		if ((maxPos - minPos) % segLen != 0) {
			segNum++;
		}

		StringBuilder commandsStr = new StringBuilder();
		StringBuilder catCommandStr = new StringBuilder();
		catCommandStr.append("cat ");

		long accumulatedLen = minPos;
		for (i = 0; i < segNum; i++) {
			commandsStr.append("./impute2 -m ./genetic_map_chr");
			commandsStr.append(chrNum);
			commandsStr.append("_combined_b36.txt -h ./");
			commandsStr.append(prefix);
			commandsStr.append(".");
			commandsStr.append(chrNum);
			commandsStr.append(".hapmap.haps -l ./");
			commandsStr.append(prefix);
			commandsStr.append(".");
			commandsStr.append(chrNum);
			commandsStr.append(".hapmap.legend -g ./");
			commandsStr.append(prefix);
			commandsStr.append(".");
			commandsStr.append(chrNum);
			commandsStr.append(".study.gens -strand_g ./");
			commandsStr.append(prefix);
			commandsStr.append(".");
			commandsStr.append(chrNum);
			commandsStr.append(".study.strand  -int ");

			// Each interval runs from accumulatedLen to accumulatedLen + segLen, and the next one
			// starts one base later, so intervals do not overlap. With the example start of 50,000
			// the intervals are 50,000–5,050,000, 5,050,001–10,050,001 and 10,050,002–15,050,002;
			// the last can reach past maxPos.
			commandsStr.append(accumulatedLen);
			commandsStr.append(" ");
			accumulatedLen += segLen;
			commandsStr.append(accumulatedLen);
			accumulatedLen++;

			commandsStr
					.append(" -Ne 11418 -o ./result/");
			commandsStr.append(prefix);
			commandsStr.append(".");
			commandsStr.append(chrNum);
			commandsStr.append(".phased.");
			commandsStr.append(i + 1);
			commandsStr.append("\n");

			// cat command string
			catCommandStr.append(" ./result/");
			catCommandStr.append(prefix);
			catCommandStr.append(".");
			catCommandStr.append(chrNum);
			catCommandStr.append(".phased.");
			catCommandStr.append(i + 1);
		}

		catCommandStr.append(" > ./result/");
		catCommandStr.append(prefix);
		catCommandStr.append(".");
		catCommandStr.append(chrNum);
		catCommandStr.append(".phased\n");

		commandsStr.append(catCommandStr);

		Iterator<String> hapIndiLabelIter = null;
		StringBuilder phasedPoolforOneSNP = new StringBuilder();
		StatusGtySet gtySet;
		for (i = 0; i < snpSize; i++) // on different SNPs
		{
			// The label iterator is renewed for each SNP so that every line lists individuals in
			// the same order.
			hapIndiLabelIter = integration.getHapIndivLabels().iterator();

			// The buffer is reused across SNPs and emptied here.
			phasedPoolforOneSNP.delete(0, phasedPoolforOneSNP.length());
			// on different individuals
			while (hapIndiLabelIter.hasNext()) {
				String chipLabel = hapIndiLabelIter.next();
				gtySet = indivGtyMap.get(chipLabel);
				// Every haplotype individual must have genotypes in indivGtyMap; one absent label
				// aborts the whole write with an exception.
				if (gtySet == null) {
					throw new Exception("Cannot find phased genotypes for "
							+ chipLabel + " haplo file!");
				}

				// for impute2, paternal-> father
				// maternal-> mother
				if (gtySet.paternalChrom.size() > orders[i] && gtySet.paternalChrom.getQuick(orders[i])) {
					phasedPoolforOneSNP.append("1 ");
				} else {
					phasedPoolforOneSNP.append("0 ");
				}

				// maternal chromosome, second column
				if (gtySet.maternalChrom.size() > orders[i] && gtySet.maternalChrom.getQuick(orders[i])) {
					phasedPoolforOneSNP.append("1 ");
				} else {
					phasedPoolforOneSNP.append("0 ");
				}
			}

			// Drops the space after the last column; with no haplotype labels the buffer is empty
			// and substring(0, -1) throws.
			hapBw.write(phasedPoolforOneSNP.substring(0,
					phasedPoolforOneSNP.length() - 1));
			hapBw.write("\n");
		}

		return commandsStr.toString();

	}// end of writeLegendHaploFilesIMPUTE

	/**
	 * Reads an imputed genotype file. Each line holds an ignored first field, the rsID, an ignored
	 * position, allele A and allele B, then three probabilities per individual in indivGtyList
	 * order. Lines whose rsID is absent from snpMap are skipped. For each kept SNP its order is
	 * added to availableIDs, and each individual's bits are set from the first probability above
	 * probThresh. Bits are only ever set, never cleared, so callers pass freshly emptied vectors
	 * to each call.
	 */
	public void readImputProbGenotypes(String fileName, double probThresh,
			Map<String, AnnotSNP> snpMap, List<StatusGtySet> indivGtyList,
			Set<Integer> availableIDs) throws Exception {

		String line = null;
		String rsID = null;
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		StringTokenizer tokenizer;
		AnnotSNP snp;
		StatusGtySet indivGty;

		StringBuilder tmpBuffer = new StringBuilder();
		double prob1, prob2, prob3;
		int i;
		int indiviSize = indivGtyList.size();
		int foundID = 0;

		boolean reverseAllele;
		char alleleA, alleleB;
		try {
			while ((line = br.readLine()) != null) {
				tokenizer = new StringTokenizer(line);
				tokenizer.nextToken();
				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());// rsID
				rsID = tmpBuffer.toString();

				snp = snpMap.get(rsID);

				if (snp == null) {
					continue;
				}
				foundID++;

				tmpBuffer.delete(0, tmpBuffer.length());
				tokenizer.nextToken();// pos
				alleleA = tokenizer.nextToken().charAt(0);
				alleleB = tokenizer.nextToken().charAt(0);

				reverseAllele = false;
				// If the alleles are listed swapped relative to the SNP record, the meanings of
				// the first and third probabilities trade places. Any other mismatch prints a
				// message and stops reading the rest of the file.
				if (alleleA != snp.getAAllele() || alleleB != snp.getBAllele()) {
					if (alleleA == snp.getBAllele() && alleleB == snp.getAAllele()) {
						reverseAllele = true;
					}
					else {
						System.err.println("Miss matched allele names at SNP "
								+ rsID);
						return;
					}
				}

				availableIDs.add(snp.order);
				for (i = 0; i < indiviSize; i++) {
					indivGty = indivGtyList.get(i);
					prob1 = Double.parseDouble(tokenizer.nextToken());
					prob2 = Double.parseDouble(tokenizer.nextToken());
					prob3 = Double.parseDouble(tokenizer.nextToken());

					// for impute2, paternal-> father
					// maternal-> mother
					if (reverseAllele) {
						// the ordering of prob1, prob2 and prob3 are
						// reverse
						if (prob1 > probThresh) {
							// In swapped order the first probability is for homozygous B of the
							// record's alleles, so both chromosome bits are set.
							indivGty.existence.putQuick(snp.order, true);
							indivGty.paternalChrom.putQuick(snp.order, true);
							indivGty.maternalChrom.putQuick(snp.order, true);
						} else if (prob2 > probThresh) {
							indivGty.existence.putQuick(snp.order, true);
							indivGty.paternalChrom.putQuick(snp.order, true);
						} else {
							if (prob3 > probThresh) {
								indivGty.existence.putQuick(snp.order, true);
							}
						}
					} else {
						// Example with probThresh 0.34 and probabilities 0.20 0.50 0.30: the first
						// is not above the threshold but the second is, so the call is
						// heterozygous with only the paternal bit set. When no probability exceeds
						// the threshold, existence stays unset and the SNP later counts as
						// missing.
						if (prob1 > probThresh) {
							indivGty.existence.putQuick(snp.order, true);
						} else if (prob2 > probThresh) {
							indivGty.existence.putQuick(snp.order, true);
							indivGty.paternalChrom.putQuick(snp.order, true);
						} else {
							if (prob3 > probThresh) {
								indivGty.existence.putQuick(snp.order, true);
								indivGty.paternalChrom.putQuick(snp.order, true);
								indivGty.maternalChrom.putQuick(snp.order, true);
							}
						}

					}
				}// finish one individual
			}// finish one SNP
			System.out.println(availableIDs.size() + "  SNPs are read!");
		} finally {
			br.close();
		}

	}// end of readImputProbGenotypes

	/**
	 * Hard-coded driver that loads the pedigree from an integration's result folder when that file
	 * exists. Then, for each chromosome with SNPs, it reads the stored genotypes and sweeps the
	 * threshold from 0.34 upward by 0.01 while it stays at most 1. Each threshold rereads the same
	 * imputed file into new empty vectors and stores the four comparison statistics, and all rows
	 * are printed at the end.
	 */
	public static void main(String[] args) {
		new MergeImputeDatasets();

		String folder = "D:\\home\\user1\\MyProjects\\imput2\\";

		String pedFile1 = folder + "1K_South.chr21.II+III" + ".phased";
		String pedFile2 = folder + "testout";
		String outPath = folder + "re.txt";

		try {
			ImputeFiles inputer = new ImputeFiles();
			Integration oldIntgration = new Integration("Integrate1",
					"Asian Population",
					"D:\\home\\user1\\MyProjects\\imput2\\genotype_files\\Integrate1\\");

			ChromSNPGtySet chromSet = new ChromSNPGtySet();
			List<AnnotSNP> projSnpList;
			Map<String, StatusGtySet> projIndivGty;
			List<double[]> result = new ArrayList<>();
			Map<String, AnnotSNP> snpMap = new HashMap<String, AnnotSNP>();

			List<StatusGtySet> indivGtyList = new ArrayList<StatusGtySet>();

			File commPedFile = new File(oldIntgration.getResultPath()
					+ File.separator + "ped");
			PedFile pedFile = new PedFile();
			if (commPedFile.exists()) {
				pedFile.readCommonPedigrees(commPedFile.getCanonicalPath());
			}

			List<String> indivList = pedFile.getIndividualLabel();

			Set<Integer> snpIDs = new HashSet<Integer>();

			StatusGtySet gtySet;

			int i, j;
			int indivNum = indivList.size();
			int snpNum = 0;
			for (i = 0; i < CHROM_NAME.length; i++) {
				chromSet.setChromName(CHROM_NAME[i]);
				chromSet.readAllObjects(oldIntgration.getResultPath());
				projSnpList = chromSet.getSnpInfoList();
				projIndivGty = chromSet.getIndiviGty();

				snpNum = projSnpList.size();

				if (snpNum == 0) {
					continue;
				}
				for (j = 0; j < snpNum; j++) {
					// snpMap is not cleared between chromosomes, so it holds SNPs from every
					// chromosome read so far.
					snpMap.put(projSnpList.get(j).getRSID(), projSnpList.get(j));
				}

				double t = 0.34;

				snpIDs.clear();
				// scan probability thresholds
				while (t <= 1) {

					indivGtyList.clear();
					// prepare indiv genotypes
					for (j = 0; j < indivNum; j++) {
						gtySet = new StatusGtySet();

						gtySet.existence = new BitVector(snpNum);
						gtySet.paternalChrom = new BitVector(snpNum);
						gtySet.maternalChrom = new BitVector(snpNum);

						indivGtyList.add(gtySet);
					}

					inputer.readImputProbGenotypes(pedFile1, t, snpMap,
							indivGtyList, snpIDs);

					result.add(inputer.compareGtySets(indivList, projIndivGty,
							indivGtyList, snpIDs));

					t += 0.01;
				}
			}// finish all chromosomes

			int resultSize = result.size();
			double[] items;
			for (int k = 0; k < resultSize; k++) {
				items = result.get(k);

				for (j = 0; j < items.length; j++) {
					// Values are printed as percentages; exact zeros print as "0".
					System.out.print(items[j] == 0 ? "0" : items[j] * 100);
					System.out.print(" ");
				}

				System.out.println();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}// end of main

	/**
	 * For each individual, matches the map entry found by label with the list entry at the same
	 * index, so gtyList2 must follow indivList order. Over the SNP indices in snpIDs, a SNP
	 * without an existence bit in gtyList2 counts as missing. Otherwise the two calls count as
	 * discordant unless both are homozygous B, both homozygous A, or both heterozygous. Only
	 * gtyList2's existence bit is checked.
	 */
	public double[] compareGtySets(List<String> indivList,
			Map<String, StatusGtySet> gtyList1, List<StatusGtySet> gtyList2,
			Set<Integer> snpIDs) {

		int indivNum = indivList.size();
		StatusGtySet gtySet1;
		StatusGtySet gtySet2;
		double missRate;
		double discorRate;
		DoubleArrayList missRates = new DoubleArrayList();
		DoubleArrayList discorRates = new DoubleArrayList();
		int i, k;
		int snpSize;
		Iterator<Integer> iter;
		for (i = 0; i < indivNum; i++) {
			gtySet1 = gtyList1.get(indivList.get(i));
			gtySet2 = gtyList2.get(i);

			snpSize = gtySet1.existence.size();

			missRate = 0;
			discorRate = 0;

			iter = snpIDs.iterator();
			while (iter.hasNext()) {
				k = iter.next();

				if (gtySet2.existence.getQuick(k)) // exist in gtyList2
				{
					// concordant genotypes
					if ((gtySet1.paternalChrom.getQuick(k)
							&& gtySet2.paternalChrom.getQuick(k)
							&& gtySet1.maternalChrom.getQuick(k) && gtySet2.maternalChrom
							.getQuick(k))
							|| (!gtySet1.paternalChrom.getQuick(k)
									&& !gtySet2.paternalChrom.getQuick(k)
									&& !gtySet1.maternalChrom.getQuick(k) && !gtySet2.maternalChrom
									.getQuick(k))
							// both heterozygous, whichever parent holds the B allele
							|| ((gtySet1.paternalChrom.getQuick(k) ^ gtySet1.maternalChrom
									.getQuick(k)) && (gtySet2.paternalChrom
									.getQuick(k) ^ gtySet2.maternalChrom
									.getQuick(k)))) {

					} else {
						// The two genotypes differ, e.g. a heterozygote against homozygous B.
						discorRate++;
					}
				} else {
					missRate++;
				}
			}// finish current individual

			// Example: 100 compared SNPs with 5 missing and 3 discordant give 0.05 and 0.03; an
			// empty snpIDs gives 0/0, which is NaN.
			missRates.add(missRate / snpIDs.size());
			discorRates.add(discorRate / snpIDs.size());
		}

		// The result holds the mean and sample variance of the per-individual missing rates, then
		// of the discordance rates. Each count is divided by the number of compared SNPs.
		double[] results = new double[4];
		results[0] = Descriptive.mean(missRates);
		results[1] = Descriptive.sampleVariance(missRates, results[0]);
		results[2] = Descriptive.mean(discorRates);
		results[3] = Descriptive.sampleVariance(discorRates, results[2]);
		return results;
	}
}

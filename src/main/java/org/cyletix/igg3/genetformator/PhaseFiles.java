/*
 * Writes the input for a haplotype-phase program from the current project pedigree and a map of
 * genotype bit sets keyed by individual label. Both methods read the project individuals, their
 * order and the available trait names from GlobalVariables.currentPedFile, so it must be set
 * before either call. Each writes a header (individual count, SNP count, a "P" line of physical
 * positions, one "S" per SNP), maps each requested trait name to its pedigree column, and then
 * writes each individual as a label line with trait values followed by two rows of 1/0/? alleles,
 * paternal then maternal. writeInputFilePhase sends haplotype-panel individuals to a second stream
 * with each haplotype as its own record, while writeInputFileUnPhase appends them to the same
 * stream as one record each.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

public class PhaseFiles {
	/**
	 * Project individuals take their own trait values from the pedigree, while panel individuals
	 * in hapBw get the fixed value in column 2 of each outTraits entry. hapBw is written only when
	 * hapPed is non-null.
	 */
	public void writeInputFilePhase(BufferedWriter prjBw, BufferedWriter hapBw,
			List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap,
			PedFile hapPed, List<String[]> outTraits, Integration integration)
			throws Exception {
		int snpSize = entries.size();
		int[] orders = new int[snpSize];
		String missingGty = "?";

		Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile
				.getAllIndividuals();
		List<String> prjIndiLabels = GlobalVariables.currentPedFile
				.getIndividualLabel();

		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		int traitSize = outTraits.size(); // number of traits to output
		int[] traitIndex = new int[traitSize];
		int allTraitSize = avaiTrais.size(); // number of all available traits

		// traitSize is now the index of the last trait, or -1 when outTraits is empty. The trait
		// loops therefore write that many values each followed by a space, then the last value
		// with none.
		traitSize--; // for writing

		prjBw.write(String.valueOf(prjIndiLabels.size()));
		prjBw.write("\n");
		prjBw.write(String.valueOf(snpSize));
		prjBw.write("\n");
		prjBw.write("P");
		AnnotSNP snp;
		for (int i = 0; i < snpSize; i++) {
			snp = entries.get(i);
			prjBw.write(" ");
			prjBw.write(String.valueOf(snp.getPhysicalPosition()));
			orders[i] = snp.order;
		}
		prjBw.write("\n");
		for (int i = 0; i < snpSize; i++) {
			prjBw.write("S");
		}
		prjBw.write("\n");

		String[] cell;
		// cell[0] is matched against the pedigree's trait names. A name with no match leaves
		// traitIndex at its default 0, so the first pedigree trait is written in its place.
		for (int i = 0; i <= traitSize; i++) {
			cell = outTraits.get(i);
			for (int j = 0; j < allTraitSize; j++)
				if (cell[0].equals(avaiTrais.get(j))) {
					traitIndex[i] = j;
					break;
				}
		}

		int k;
		Individual indiv;
		StatusGtySet indivGty;
		int indiviSize = prjIndiLabels.size();
		for (k = 0; k < indiviSize; k++) {
			indivGty = indivGtyMap.get(prjIndiLabels.get(k));
			if (indivGty != null) {
				indiv = prjIndivMap.get(prjIndiLabels.get(k));
				// Trait values run straight into "# " with no space between, for example "1 0#
				// F1_3", and the label is built from the family and individual IDs.
				if (traitSize >= 0) {
					for (int j = 0; j < traitSize; j++) {
						prjBw.write(indiv.getTraits().get(traitIndex[j]));
						prjBw.write(" ");
					}
					prjBw.write(indiv.getTraits().get(traitIndex[traitSize]));
				}

				prjBw.write("# ");
				prjBw.write(indiv.getFamilyID() + "_" + indiv.getIndividualID());
				prjBw.write("\n");

				// A set paternal bit writes "1" and a clear one "0". The size check keeps getQuick
				// inside the existence vector, and an index past it or an unset existence bit
				// writes "?".
				for (int j = 0; j < snpSize; j++) {
					if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
						if (indivGty.paternalChrom.getQuick(orders[j])) {
							prjBw.write("1");
						} else {
							prjBw.write("0");
						}
					} else {
						prjBw.write(missingGty);
					}
				}
				prjBw.write("\n");
				for (int j = 0; j < snpSize; j++) {
					if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
						if (indivGty.maternalChrom.getQuick(orders[j])) {
							prjBw.write("1");
						} else {
							prjBw.write("0");
						}
					} else {
						prjBw.write(missingGty);
					}
				}
				prjBw.write("\n");
			} else {
					// Without genotypes the label line uses the raw map label rather than the
					// family and individual IDs, and carries no trait values even when traits are
					// requested.
					prjBw.write("# ");
					prjBw.write(prjIndiLabels.get(k));
					prjBw.write("\n");
					for (int j = 0; j < snpSize; j++) {
						prjBw.write(missingGty);
					}
					prjBw.write("\n");
					for (int j = 0; j < snpSize; j++) {
						prjBw.write(missingGty);
					}
					prjBw.write("\n");
			}
		}

		String indivLabel = null;
		if (hapPed != null) {
			Iterator hapIndiLabelIter = integration.getHapIndivLabels()
					.iterator();
			Map<String, Individual> hapIndivMap = hapPed.getAllIndividuals();
			
			// The count is doubled because each panel individual's two haplotypes are written as
			// separate records, labelled with the suffixes _1 and _2.
			hapBw.write(String.valueOf(integration.getHapIndivLabels().size() * 2));
			hapBw.write("\n");

			for (; hapIndiLabelIter.hasNext();) {
				indivLabel = hapIndiLabelIter.next().toString();
				indivGty = indivGtyMap.get(indivLabel);

				if (indivGty != null) {
					// paternal
					indiv = hapIndivMap.get(indivLabel);
					
					if (traitSize >= 0) {
						for (int j = 0; j < traitSize; j++) {
							cell = outTraits.get(j);
							hapBw.write(cell[2]);
							hapBw.write(" ");
						}
						cell = outTraits.get(traitSize);
						hapBw.write(cell[2]);
					}

					// Same trait-then-"# " layout as the project records, but the label gets "_1"
					// here and "_2" below, so each haplotype reads as its own individual.
					hapBw.write("# ");
					hapBw.write(indiv.getFamilyID() + "_"
							+ indiv.getIndividualID() + "_1");
					hapBw.write("\n");

					for (int j = 0; j < snpSize; j++) {
						if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
							if (indivGty.paternalChrom.getQuick(orders[j])) {
								hapBw.write("1");
							} else {
								hapBw.write("0");
							}
						} else {
							hapBw.write(missingGty);
						}
					}
					hapBw.write("\n");

					// maternal
					if (traitSize >= 0) {
						for (int j = 0; j < traitSize; j++) {
							cell = outTraits.get(j);
							hapBw.write(cell[2]);
							hapBw.write(" ");
						}
						cell = outTraits.get(traitSize);
						hapBw.write(cell[2]);
					}

					hapBw.write("# ");
					hapBw.write(indiv.getFamilyID() + "_"
							+ indiv.getIndividualID() + "_2");
					hapBw.write("\n");

					for (int j = 0; j < snpSize; j++) {
						if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
							if (indivGty.maternalChrom.getQuick(orders[j])) {
								hapBw.write("1");
							} else {
								hapBw.write("0");
							}
						} else {
							hapBw.write(missingGty);
						}
					}

				} else {
					// paternal
					hapBw.write("# ");
					hapBw.write(indivLabel + "_1");
					hapBw.write("\n");
					for (int j = 0; j < snpSize; j++) {
						hapBw.write(missingGty);
					}
					hapBw.write("\n");

					// maternal
					hapBw.write("# ");
					hapBw.write(indivLabel + "_2");
					hapBw.write("\n");
					for (int j = 0; j < snpSize; j++) {
						hapBw.write(missingGty);
					}
				}

				// This newline ends the second allele row in both branches, which is why neither
				// branch writes one after that row.
				hapBw.write("\n");
			}
		}
	}

	/**
	 * This uses the same layout as writeInputFilePhase, but haplotype individuals go into prjBw
	 * and are counted with the project individuals on its first line. The label follows "#" with
	 * no space, and individuals without genotypes get only their two "?" rows.
	 */
	public void writeInputFileUnPhase(BufferedWriter prjBw,
			List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap,
			PedFile hapPed, List<String[]> outTraits, Integration integration)
			throws Exception {
		int snpSize = entries.size();
		int[] orders = new int[snpSize];
		String missingGty = "?";

		Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile
				.getAllIndividuals();
		List<String> prjIndiLabels = GlobalVariables.currentPedFile
				.getIndividualLabel();

		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		int traitSize = outTraits.size(); // number of traits to output
		int[] traitIndex = new int[traitSize];
		int allTraitSize = avaiTrais.size(); // number of all available traits

		traitSize--; // for writing

		// Panel individuals are added to the count only when hapPed is given, matching the records
		// appended after the project individuals.
		prjBw.write(String.valueOf(prjIndiLabels.size()
				+ (hapPed != null ? integration.getHapIndivLabels().size() : 0)));
		prjBw.write("\n");
		prjBw.write(String.valueOf(snpSize));
		prjBw.write("\n");
		prjBw.write("P");
		AnnotSNP snp;
		for (int i = 0; i < snpSize; i++) {
			snp = entries.get(i);
			prjBw.write(" ");
			prjBw.write(String.valueOf(snp.getPhysicalPosition()));
			orders[i] = snp.order;
		}
		prjBw.write("\n");
		for (int i = 0; i < snpSize; i++) {
			prjBw.write("S");
		}
		prjBw.write("\n");

		String[] cell;
		// Same name-to-column mapping as in writeInputFilePhase; an unmatched name keeps index 0.
		for (int i = 0; i <= traitSize; i++) {
			cell = outTraits.get(i);
			for (int j = 0; j < allTraitSize; j++)
				if (cell[0].equals(avaiTrais.get(j))) {
					traitIndex[i] = j;
					break;
				}
		}

		int k;
		Individual indiv;
		StatusGtySet indivGty;
		int indiviSize = prjIndiLabels.size();
		for (k = 0; k < indiviSize; k++) {
			indivGty = indivGtyMap.get(prjIndiLabels.get(k));
			if (indivGty != null) {
				indiv = prjIndivMap.get(prjIndiLabels.get(k));
				if (traitSize >= 0) {
					for (int j = 0; j < traitSize; j++) {
						prjBw.write(indiv.getTraits().get(traitIndex[j]));
						prjBw.write(" ");
					}
					prjBw.write(indiv.getTraits().get(traitIndex[traitSize]));
				}

				// Here the label also carries a trailing space before the newline, for example "1
				// 0#F1_3 ".
				prjBw.write("#");
				prjBw.write(indiv.getFamilyID() + "_" + indiv.getIndividualID()
						+ " ");
				prjBw.write("\n");

				for (int j = 0; j < snpSize; j++) {
					if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
						if (indivGty.paternalChrom.getQuick(orders[j])) {
							prjBw.write("1");
						} else {
							prjBw.write("0");
						}
					} else {
						prjBw.write(missingGty);
					}
				}
				prjBw.write("\n");
				for (int j = 0; j < snpSize; j++) {
					if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
						if (indivGty.maternalChrom.getQuick(orders[j])) {
							prjBw.write("1");
						} else {
							prjBw.write("0");
						}
					} else {
						prjBw.write(missingGty);
					}
				}
				prjBw.write("\n");
			} else {
				for (int j = 0; j < snpSize; j++) {
					prjBw.write(missingGty);
				}
				prjBw.write("\n");
				for (int j = 0; j < snpSize; j++) {
					prjBw.write(missingGty);
				}
				prjBw.write("\n");
			}
		}

		String indivLabel = null;
		if (hapPed != null) {
			Iterator hapIndiLabelIter = integration.getHapIndivLabels()
					.iterator();
			Map<String, Individual> hapIndivMap = hapPed.getAllIndividuals();

			// Each panel individual is one record labelled without _1 or _2, with trait values
			// taken from column 2 of outTraits as in writeInputFilePhase.
			for (; hapIndiLabelIter.hasNext();) {
				indivLabel = hapIndiLabelIter.next().toString();
				indivGty = indivGtyMap.get(indivLabel);

				if (indivGty != null) {
					// paternal
					indiv = hapIndivMap.get(indivLabel);

					if (traitSize >= 0) {
						for (int j = 0; j < traitSize; j++) {
							cell = outTraits.get(j);
							prjBw.write(cell[2]);
							prjBw.write(" ");
						}
						cell = outTraits.get(traitSize);
						prjBw.write(cell[2]);
					}

					prjBw.write("#");
					prjBw.write(indiv.getFamilyID() + "_"
							+ indiv.getIndividualID() + " ");
					prjBw.write("\n");

					for (int j = 0; j < snpSize; j++) {
						if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
							if (indivGty.paternalChrom.getQuick(orders[j])) {
								prjBw.write("1");
							} else {
								prjBw.write("0");
							}
						} else {
							prjBw.write(missingGty);
						}
					}
					prjBw.write("\n");

					// maternal
					for (int j = 0; j < snpSize; j++) {
						if ((indivGty.existence.size()>orders[j]) && (indivGty.existence.getQuick(orders[j]))) {
							if (indivGty.maternalChrom.getQuick(orders[j])) {
								prjBw.write("1");
							} else {
								prjBw.write("0");
							}
						} else {
							prjBw.write(missingGty);
						}
					}
				} else {
					for (int j = 0; j < snpSize; j++) {
						prjBw.write(missingGty);
					}
					prjBw.write("\n");
					for (int j = 0; j < snpSize; j++) {
						prjBw.write(missingGty);
					}
					prjBw.write("\n");
				}

				// Ends the maternal row of a genotyped panel individual, which is written without
				// its own newline.
				prjBw.write("\n");
			}
		}
	}
}

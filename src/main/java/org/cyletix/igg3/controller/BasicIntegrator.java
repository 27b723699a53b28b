/*
 * Merges two SNP sets and their per-individual genotype bitsets into one, and fills SNP
 * annotations from tab-delimited chip and dbSNP resource files. The two merge methods walk
 * position-sorted lists side by side. SNPs new to the main set get fresh bit indices from
 * nextFreeOrder, allele labels and strands are reconciled, and a genotype that both sets hold with
 * different allele counts is marked unknown. The chip readers build AnnotSNP objects for one
 * chromosome, optionally limited to physical or genetic regions. The dbSNP methods match records
 * by position and rs ID, possibly through the merged-ID map, to set missing B alleles and flanking
 * sequences, reverse-complementing them on the minus strand; mismatches are reported through
 * GlobalVariables to the log and the main view.
 */
package org.cyletix.igg3.controller;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.MergedRsIDSet;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.igg3.util.LocalString;

/**
 * Holds no instance state; every method works on the lists, maps and arrays passed in and changes
 * them in place.
 */
public class BasicIntegrator implements  Constants {
	/**
	 * Length of the cell array each annotation row is split into; the chip readers use columns up
	 * to index 12.
	 */
	static int ANNO_COL_NUM = 13;
	/**
	 * Sequence length passed to the LocalString flank comparisons in checkStrandAndFlankSequence.
	 */
	static int COMPARE_LEN = 4;

	/**
	 * Merges snpList2 and its genotypes into snpList1 and gtyList1. Both lists must be sorted by
	 * ascending physical position, because they are walked once side by side, and SNPs at equal
	 * positions are taken as the same SNP. SNPs of snpList1 keep their bit index. SNPs found only
	 * in snpList2 get new indices counting up from the first index snpList1 leaves free. After the
	 * merge, list order and bit order therefore differ, and only AnnotSNP.order links them. snpList1 is
	 * refilled in place, snpList2 is emptied, and AnnotSNP objects of both lists are changed.
	 * Returns the genotype conflict messages.
	 */
	public String mergeSNPGtybyList(List<AnnotSNP> snpList1,
			List<AnnotSNP> snpList2, Map<String, StatusGtySet> gtyList1,
			Map<String, StatusGtySet> gtyList2) {
		// i1 and i2 are the read cursors into snpList1 and snpList2; both passes start them at 0.
		int i1 = 0, i2 = 0;
		long position1 = 0, position2 = 0;
		// Sizes are taken once; snpList1 is not refilled until both passes are done, so they stay
		// valid throughout.
		int mainSNPNum = snpList1.size();
		int mainSubNum = snpList2.size();
		// Example: orders 0 to 9 and bitsets of 10 bits give 10 here; the counting pass then adds
		// one for each SNP that snpList1 lacks.
		int finalMainSNPNum = nextFreeOrder(snpList1, gtyList1);

		// Next index to hand out to a new SNP; it climbs from the first free index, while
		// finalMainSNPNum stays the final bitset length.
		int tmpMainSNPNum = finalMainSNPNum;
		// Collects the merged SNPs in position order; it replaces the content of snpList1 once the
		// walk ends.
		List<AnnotSNP> tmpSnpList = new ArrayList<AnnotSNP>();

		/* make bitset longer and assign empty bitset for subset individuals */
		while (i1 < mainSNPNum && i2 < mainSubNum) {
			position1 = snpList1.get(i1).getPhysicalPosition();
			position2 = snpList2.get(i2).getPhysicalPosition();
			// Same three-way comparison as the merge pass below; only the branch where snpList2 is
			// behind counts a new SNP. Example: positions 100, 300 against 100, 200, 400 count 200
			// here and 400 after the loop, so two new indices are needed.
			if (position1 < position2) {
				i1++;
			} else if (position1 == position2) {
				i1++;
				i2++;
			} else {
				i2++;
				finalMainSNPNum++;
			}
		}

		/* the remaining SNPs of snpList2 are new as well */
		finalMainSNPNum += mainSubNum - i2;

		// Existing gtyList1 individuals are grown to the final length so writes at the new indices
		// land inside their bitsets; the added bits start unset, meaning no genotype.
		if (finalMainSNPNum > mainSNPNum) {
			for (Map.Entry<String, StatusGtySet> entry : gtyList1.entrySet()) {
				entry.getValue().paternalChrom.setSize(finalMainSNPNum);
				entry.getValue().maternalChrom.setSize(finalMainSNPNum);
				entry.getValue().existence.setSize(finalMainSNPNum);
			}
		}
		// Only a hint to the JVM to reclaim memory; nothing below depends on it.
		System.gc();

		i1 = 0;
		i2 = 0;
		// Every gtyList2 key gets a gtyList1 entry before genotypes are copied, so the lookups in
		// the walk below find one; new entries start all unset.
		for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
			StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
			if (mainInvid == null) {
				mainInvid = new StatusGtySet();
				mainInvid.paternalChrom = new BitVector(finalMainSNPNum);
				mainInvid.maternalChrom = new BitVector(finalMainSNPNum);
				mainInvid.existence = new BitVector(finalMainSNPNum);
				gtyList1.put(gtyEntry.getKey(), mainInvid);
			}
		}

		/* merge two SNP and Gty lists */
		int mainSNPPos, subSNPPos, newPos;
		int mainAlleleCount, subAlleleCount;

		AnnotSNP tmpMainSNP = null;
		AnnotSNP snpInSub = null;
		// Whether the sub record lists the two alleles in the opposite A/B order; it decides
		// whether sub bits are compared and copied inverted.
		boolean isReversed = false;

		char mainAlleleALabel;
		char mainAlleleBLabel;
		char subAlleleALabel;
		char subAlleleBLabel;
		// Strand relation from checkStrandAndFlankSequence: '+' same, '-' opposite, '0' unknown.
		char sameStrand = '0';

		// Counts shared-position pairs whose alleles or strands could not be reconciled; the count
		// closes the returned text.
		int notMergedSNPNum = 0;
		// Collects the per-individual genotype conflicts; this text is what the method returns.
		StringBuilder runningInfo = new StringBuilder();
		while (i1 < mainSNPNum && i2 < mainSubNum) {
			position1 = snpList1.get(i1).getPhysicalPosition();
			position2 = snpList2.get(i2).getPhysicalPosition();
			// A SNP only in snpList1 is kept as it is, with its bits untouched.
			if (position1 < position2) {
				tmpSnpList.add(snpList1.get(i1));
				i1++;
				continue;
			} else if (position1 == position2) {
				// Shared position: both cursors advance and the two records are reconciled below.
				tmpMainSNP = snpList1.get(i1);
				snpInSub = snpList2.get(i2);
				// Sub genotypes are read at the sub SNP's own order, which indexes the gtyList2
				// bitsets, not the main ones.
				subSNPPos = snpInSub.order;
				i1++;
				i2++;
			} else {
				snpInSub = snpList2.get(i2);
				subSNPPos = snpInSub.order;
				// New SNPs take consecutive indices starting at the first free index of snpList1.
				// The counting pass sized the bitsets so that the last such index is
				// finalMainSNPNum - 1.
				newPos = tmpMainSNPNum;

				// Copies each sub individual's known genotype to the new index; the main entry
				// exists because every gtyList2 key was added above, and unknown genotypes leave
				// the new bits unset.
				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2
						.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					if (subInvid.existence.getQuick(subSNPPos)) {
						StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
						mainInvid.paternalChrom.putQuick(newPos, subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(newPos, true);
						mainInvid.maternalChrom.putQuick(newPos, subInvid.maternalChrom.getQuick(subSNPPos));
					}
				}

				i2++;
				// Its order now points into the main bitsets, so the sub bitsets can no longer be
				// read through this SNP object.
				snpInSub.order = newPos;
				tmpSnpList.add(snpInSub);
				tmpMainSNPNum++;
				continue;
			}

			// Labels are copied into locals; the branches below may fill a missing B allele both
			// here and on the AnnotSNP, and the later order checks use the locals.
			mainAlleleALabel = tmpMainSNP.getAAllele();
			subAlleleALabel = snpInSub.getAAllele();
			mainAlleleBLabel = tmpMainSNP.getBAllele();
			subAlleleBLabel = snpInSub.getBAllele();

			/*确保A、B等位等位基因的一致性*/
			if (mainAlleleBLabel == 'X'&&subAlleleALabel != 'X'&&subAlleleBLabel != 'X') {
				/* missing B alleles for tmpMainSNP*/
				if (!LocalString.isComplementalChar(subAlleleALabel, subAlleleBLabel)) {
					// Main B is 'X' and the sub alleles are not complementary, so main A is
					// matched to a sub allele by equality, then by complement. Example: main A=p
					// with sub alleles q, p gives main B=q.
					if (mainAlleleALabel == subAlleleALabel) {
						mainAlleleBLabel = subAlleleBLabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					} else if (mainAlleleALabel == subAlleleBLabel) {
						mainAlleleBLabel = subAlleleALabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
						// No sub allele equals main A but one is its complement, so the records
						// are read as lying on opposite strands and main B becomes the complement
						// of the other sub allele.
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleBLabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)) {
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}else {
						// No relation found: the pair is counted and skipped, so neither SNP
						// reaches the merged list and no genotypes are combined for this position.
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
						continue;
					}
				} else {// the case of complementary alleles
					/*確保大寫字母的兩條鏈的一致性*/
					sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
					if (sameStrand == '+') {
						if (mainAlleleALabel == subAlleleALabel) {
							mainAlleleBLabel = subAlleleBLabel;
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else if (mainAlleleALabel == subAlleleBLabel) {
							mainAlleleBLabel = subAlleleALabel;
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
							continue;
						}
					} else if (sameStrand == '-') {
						if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
							mainAlleleBLabel = LocalString.getComplementalChar(subAlleleBLabel);
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)) {
							mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
							continue;
						}
					}else{
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
						continue;
					}
				}
			} else if (subAlleleBLabel == 'X'&&mainAlleleALabel != 'X'&&mainAlleleBLabel != 'X') {
				/* missing B alleles for snpInSub*/
				if (!LocalString.isComplementalChar(mainAlleleALabel, mainAlleleBLabel)) {
					// Mirror of the case above with the roles swapped: sub B is 'X' and is filled
					// from the main alleles, and a failed match likewise drops both SNPs.
					if (subAlleleALabel == mainAlleleALabel) {
						subAlleleBLabel = mainAlleleBLabel;
						snpInSub.setBAllele(subAlleleBLabel);
					} else if (subAlleleALabel == mainAlleleBLabel) {
						subAlleleBLabel = mainAlleleALabel;
						snpInSub.setBAllele(subAlleleBLabel);
					} else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleALabel)) {
						subAlleleBLabel = LocalString.getComplementalChar(mainAlleleBLabel);
						snpInSub.setBAllele(subAlleleBLabel);
					}else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleBLabel)) {
						subAlleleBLabel = LocalString.getComplementalChar(mainAlleleALabel);
						snpInSub.setBAllele(subAlleleBLabel);
					}else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
						continue;
					}
				} else {// the case of complementary alleles
					/*確保大寫字母的兩條鏈的一致性*/
					sameStrand = checkStrandAndFlankSequence(snpInSub,tmpMainSNP);
					if (sameStrand == '+') {
						if (subAlleleALabel == mainAlleleALabel) {
							subAlleleBLabel = mainAlleleBLabel;
							snpInSub.setBAllele(subAlleleBLabel);
						} else if (subAlleleALabel == mainAlleleBLabel) {
							subAlleleBLabel = mainAlleleALabel;
							snpInSub.setBAllele(subAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
							continue;
						}
					} else if (sameStrand == '-') {
						if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleALabel)) {
							subAlleleBLabel = LocalString.getComplementalChar(mainAlleleBLabel);
							snpInSub.setBAllele(subAlleleBLabel);
						} else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleBLabel)) {
							subAlleleBLabel = LocalString.getComplementalChar(mainAlleleALabel);
							snpInSub.setBAllele(subAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
							continue;
						}
					}else{
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
						continue;
					}
				}
			}// if end
			else if (subAlleleALabel != 'X'&&mainAlleleALabel != 'X'&&subAlleleBLabel == 'X'&&mainAlleleBLabel == 'X') {
				/*確保大寫字母的兩條鏈的一致性*/
				sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
				// Both B alleles are 'X': on the same strand a differing A on each side gives the
				// second allele, e.g. main A=p and sub A=q make main B=q, while equal A labels
				// leave B missing. On opposite strands the complement of sub A is used unless the
				// two A labels are already complements; '0' changes nothing.
				if (sameStrand == '+') {
					if (mainAlleleALabel != subAlleleALabel) {
						mainAlleleBLabel = subAlleleALabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}
				} else if (sameStrand == '-') {
					if (!LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}
				}
			}

			// From here on the main SNP stays in the merged list even when the checks below reject
			// the pair; a rejection then only skips combining genotypes.
			tmpSnpList.add(tmpMainSNP);

			// Needed because for complementary pairs a swapped order on one strand looks exactly
			// like the same order on the other strand.
			if (LocalString.isComplementalChar(mainAlleleALabel, mainAlleleBLabel)
					&& LocalString.isComplementalChar(subAlleleALabel, subAlleleBLabel)) {
				/* complementary alleles in both lists: the strand decides the allele order */
				sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
				// An unknown strand rejects the pair here, unlike the both-missing case above,
				// which lets it pass.
				if (sameStrand == '0') {
					notMergedSNPNum++;
					GlobalVariables.addInforLog("Flanking Sequences are inconsistant for " + tmpMainSNP.getRSID() + " This item are ignored");
					continue;
				}else if (sameStrand == '+') {
					if (mainAlleleALabel == subAlleleALabel
							&& mainAlleleBLabel == subAlleleBLabel) {
						isReversed = false;
					} else if (mainAlleleALabel == subAlleleBLabel
							&& mainAlleleBLabel == subAlleleALabel) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "
								+ tmpMainSNP.getRSID());
						continue;
					}
				} else if (sameStrand == '-') {
					if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleBLabel)) {
						isReversed = false;
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleALabel)) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "
								+ tmpMainSNP.getRSID());
						continue;
					}
				}
			} else {
				// Direct matches are tried before complemented ones; e.g. main p, q against sub q,
				// p sets isReversed, and a pair matching neither way is rejected.
				if (mainAlleleALabel == subAlleleALabel
						&& mainAlleleBLabel == subAlleleBLabel) {
					isReversed = false;
				} else if (mainAlleleALabel == subAlleleBLabel
						&& mainAlleleBLabel == subAlleleALabel) {
					isReversed = true;
				} else {
					if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleBLabel)) {
						isReversed = false;
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleALabel)) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for " + tmpMainSNP.getRSID());
						continue;
					}
				}
			}

			// At a SNP's index, existence says the genotype is known and each chromosome bit
			// carries one allele, so the number of set bits, 0 to 2, is the allele count that both
			// sides must agree on.
			subAlleleCount = 0;
			mainAlleleCount = 0;
			// Main genotypes are addressed by the main SNP's own order, sub genotypes by
			// subSNPPos.
			mainSNPPos = tmpMainSNP.order;
			// With swapped labels a set sub bit means the other allele, so sub alleles are counted
			// on unset bits. Example: main bits 1, 0 count 1; sub bits 0, 1 have one unset bit, so
			// they agree.
			if (isReversed) {
				// Only individuals of gtyList2 are visited; genotypes of individuals that only
				// gtyList1 has stay as they were.
				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					// Both sides known: they are only compared, so a known main genotype is never
					// overwritten by the sub one.
					if (subInvid.existence.getQuick(subSNPPos) && mainInvid.existence.getQuick(mainSNPPos)) {
						mainAlleleCount = 0;
						subAlleleCount = 0;
						if (mainInvid.paternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (mainInvid.maternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (!subInvid.paternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						if (!subInvid.maternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						/* both genotypes must carry the same allele count */
						if (mainAlleleCount != subAlleleCount) {
							runningInfo.append("\nGenotpye  of ");
							runningInfo.append(gtyEntry.getKey());
							runningInfo.append(" is conflicting for SNP ");
							runningInfo.append(snpInSub.getRSID());
							runningInfo.append(".");
							runningInfo.append(". Neither genotype is used. You are suggested to check them in original files!\n");
							// On a count mismatch the main genotype is marked unknown so neither
							// value is used; its chromosome bits are left as they are.
							mainInvid.existence.putQuick(mainSNPPos, false);
						} 
					} else if (subInvid.existence.getQuick(subSNPPos)) {
						mainInvid.paternalChrom.putQuick(mainSNPPos, !subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.maternalChrom.putQuick(mainSNPPos, !subInvid.maternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(mainSNPPos, true);
					}
				}
			} else {
				// Same labels in the same order: both sides count set bits, and a sub genotype the
				// main set lacks is copied unchanged.
				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					subInvid.existence.getQuick(subSNPPos);
					mainInvid.existence.getQuick(mainSNPPos);
					if (subInvid.existence.getQuick(subSNPPos) && mainInvid.existence.getQuick(mainSNPPos)) {
						mainAlleleCount = 0;
						subAlleleCount = 0;
						if (mainInvid.paternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (mainInvid.maternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (subInvid.paternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						if (subInvid.maternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						/* both genotypes must carry the same allele count */
						if (mainAlleleCount != subAlleleCount) {
							runningInfo.append("Genotpye  of ");
							runningInfo.append(gtyEntry.getKey());
							runningInfo.append(" is conflicting for SNP ");
							runningInfo.append(snpInSub.getRSID());
							runningInfo.append(".");
							runningInfo.append(". Neither genotype is used. You are suggested to check them in original files!\n");
							mainInvid.existence.putQuick(mainSNPPos, false);
						}  
					} else if (subInvid.existence.getQuick(subSNPPos)) {
						mainInvid.paternalChrom.putQuick(mainSNPPos, subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.maternalChrom.putQuick(mainSNPPos,subInvid.maternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(mainSNPPos, true);
					}
				}
			}
		}

		/* copy the remained SNPs from snpList1 to tmpSnpList */
		if (i1 < mainSNPNum) {/* snpList2 finished */
			// The walk ended because snpList2 ran out, so none of it is left to append; the
			// remaining main SNPs follow in their original order.
			snpList2.clear();
			for (; i1 < mainSNPNum; i1++) {
				tmpSnpList.add(snpList1.get(i1));
			}
		}

		// snpList1 is refilled only now because its entries were read by index during the walk.
		snpList1.clear();
		snpList1.addAll(tmpSnpList);
		tmpSnpList.clear();

		/* copy the remained SNPs from snpList2 to snpList1 */
		while (i2 < mainSubNum) {
			// Reached only when snpList1 ran out first; these sub SNPs lie beyond every main
			// position, so appending keeps the list sorted, and each takes the next free index as
			// new SNPs did in the walk.
			snpInSub = snpList2.get(i2);
			subSNPPos = snpInSub.order;
			newPos = tmpMainSNPNum;

			for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
				StatusGtySet subInvid = gtyEntry.getValue();
				if (subInvid.existence.getQuick(subSNPPos)) {
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					mainInvid.paternalChrom.putQuick(newPos,subInvid.paternalChrom.getQuick(subSNPPos));
					mainInvid.maternalChrom.putQuick(newPos,subInvid.maternalChrom.getQuick(subSNPPos));
					mainInvid.existence.putQuick(newPos, true);
				}
			}

			i2++;
			snpInSub.order = newPos;
			snpList1.add(snpInSub);
			tmpMainSNPNum++;
		}

		/* Memory clean */
		snpList2.clear();
	
		// The count covers every pair rejected above, from both the allele-filling checks and the
		// allele-order checks.
		if(notMergedSNPNum > 0){
			runningInfo.append(notMergedSNPNum);
			runningInfo.append(" SNPs have were inconsistent flanking sequences!");
		}
		return runningInfo.toString();
	}
	
	/**
	 * Returns '+' when both SNPs report the same known strand, '-' when both are known and differ,
	 * and '0' otherwise; a strand of '0' counts as unknown.
	 */
	private char checkStrandAndFlankSequence(AnnotSNP snp1, AnnotSNP snp2) {
		//If only the strand is missing, all the items will be "0". 
		char sameStrand = '0';
		String mainLeftFlankSeq = null;
		String subLeftFlankSeq = null;
		String mainRightFlankSeq = null;
		String subRightFlankSeq = null;
		boolean isForwardSame = false;
		boolean isBackwardSame = false;
		StringBuilder reverse = new StringBuilder();
		
		// Equal strands with snp1's known imply that both are known.
		if (snp2.getStrand() == snp1.getStrand() && snp1.getStrand()!='0') {
			sameStrand = '+';
		} else if (snp2.getStrand() != snp1.getStrand() && snp1.getStrand() != '0'&&snp2.getStrand()!='0'){
			sameStrand = '-';
		} else if (subLeftFlankSeq == null || mainLeftFlankSeq == null) {
			return sameStrand;
		} else {/* strand is missing: compare the flanking sequences */
			int endNum1 = mainLeftFlankSeq.indexOf('[');
			int endNum2 = subLeftFlankSeq.indexOf('[');
			mainLeftFlankSeq = mainLeftFlankSeq.substring(0, endNum1);
			subLeftFlankSeq = subLeftFlankSeq.substring(0, endNum2);

			endNum1 = mainRightFlankSeq.lastIndexOf(']');
			endNum2 = subRightFlankSeq.lastIndexOf(']');
			mainRightFlankSeq = mainRightFlankSeq.substring(endNum1 + 1);
			subRightFlankSeq = subRightFlankSeq.substring(endNum2 + 1);

			isForwardSame =LocalString.isRightSideSameSequences(mainLeftFlankSeq,subLeftFlankSeq, COMPARE_LEN)
							&&LocalString.isLeftSideSameSequences(mainRightFlankSeq,subRightFlankSeq, COMPARE_LEN);
			if (isForwardSame) {
				sameStrand = '+';
			} else if(LocalString.isRightSideComplementalSquences(mainLeftFlankSeq, subLeftFlankSeq, COMPARE_LEN) 
					&&LocalString.isLeftSideComplementalSquences(mainRightFlankSeq, subRightFlankSeq,COMPARE_LEN)){
				sameStrand = '-';
			}else{
				String tmpStr = subLeftFlankSeq;
				
				reverse.delete(0, reverse.length());
				reverse.append(subRightFlankSeq);
				subLeftFlankSeq = reverse.reverse().toString();
				
				reverse.delete(0, reverse.length());
				reverse.append(tmpStr);
				subRightFlankSeq = reverse.reverse().toString();
				
				isBackwardSame =LocalString.isRightSideSameSequences(mainLeftFlankSeq,subLeftFlankSeq, COMPARE_LEN)
				&&LocalString.isLeftSideSameSequences(mainRightFlankSeq,subRightFlankSeq, COMPARE_LEN);
				
				if(isBackwardSame){
					sameStrand  = '+';
				}else if(LocalString.isRightSideComplementalSquences(mainLeftFlankSeq, subLeftFlankSeq, COMPARE_LEN) 
						&&LocalString.isLeftSideComplementalSquences(mainRightFlankSeq, subRightFlankSeq,COMPARE_LEN)){
					sameStrand = '-';
				}
			}
		}
		return sameStrand;
	}

	/**
	 * Same merge as mergeSNPGtybyList, also needing both lists sorted by position and returning
	 * the conflict text, with three differences: only gtyList2 individuals have their bitsets
	 * grown or created, sub genotypes are read only at indices their own bitsets hold, and
	 * gtyList2 is emptied at the end.
	 */
	public String mergeSNPGtybyListNoGtyExtend(List<AnnotSNP> snpList1,
			List<AnnotSNP> snpList2, Map<String, StatusGtySet> gtyList1,
			Map<String, StatusGtySet> gtyList2) {
		int i1 = 0, i2 = 0;
		long position1 = 0, position2 = 0;
		int mainSNPNum = snpList1.size();
		int mainSubNum = snpList2.size();
		// Individuals only in gtyList1 still count toward the first free index, even though their
		// bitsets are not grown here.
		int finalMainSNPNum = nextFreeOrder(snpList1, gtyList1);

		int tmpMainSNPNum = finalMainSNPNum;
		List<AnnotSNP> mergedSnpList = new ArrayList<AnnotSNP>();
		List<String> noFlunkSequence = new ArrayList<String>();

		/* count the SNPs of snpList2 that are not in snpList1 */
		while (i1 < mainSNPNum && i2 < mainSubNum) {
			position1 = snpList1.get(i1).getPhysicalPosition();
			position2 = snpList2.get(i2).getPhysicalPosition();
			if (position1 < position2) {
				i1++;
			} else if (position1 == position2) {
				i1++;
				i2++;
			} else {
				i2++;
				finalMainSNPNum++;
			}
		}

		/* the remaining SNPs of snpList2 are new as well */
		finalMainSNPNum += mainSubNum - i2;

		/* extend the bitsets of the shared individuals and create them for the new ones */
		for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
			// Individuals only in gtyList1 keep their current length, since no bits are written
			// for them at the new indices; appendMissingGty grows any bitsets shorter than a given
			// size.
			StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
			if (mainInvid == null) {
				mainInvid = new StatusGtySet();
				mainInvid.paternalChrom = new BitVector(finalMainSNPNum);
				mainInvid.maternalChrom = new BitVector(finalMainSNPNum);
				mainInvid.existence = new BitVector(finalMainSNPNum);
				gtyList1.put(gtyEntry.getKey(), mainInvid);
			} else {
				mainInvid.paternalChrom.setSize(finalMainSNPNum);
				mainInvid.maternalChrom.setSize(finalMainSNPNum);
				mainInvid.existence.setSize(finalMainSNPNum);
			}
		}

		i1 = 0;
		i2 = 0;

		/* merge two SNP and Gty lists */
		int mainSNPPos, subSNPPos, newPos;
		int mainAlleleCount, subAlleleCount;

		AnnotSNP tmpMainSNP = null;
		AnnotSNP snpInSub = null;
		boolean isReversed = false;

		char mainAlleleALabel;
		char mainAlleleBLabel;
		char subAlleleALabel;
		char subAlleleBLabel;
		char sameStrand = '0';

		int notMergedSNPNum = 0;
		StringBuilder runningInfo = new StringBuilder();
		while (i1 < mainSNPNum && i2 < mainSubNum) {
			position1 = snpList1.get(i1).getPhysicalPosition();
			position2 = snpList2.get(i2).getPhysicalPosition();
			if (position1 < position2) {
				mergedSnpList.add(snpList1.get(i1));
				i1++;
				continue;
			} else if (position1 == position2) {
				tmpMainSNP = snpList1.get(i1);
				snpInSub = snpList2.get(i2);
				subSNPPos = snpInSub.order;
				i1++;
				i2++;
			} else {
				snpInSub = snpList2.get(i2);
				subSNPPos = snpInSub.order;
				newPos = tmpMainSNPNum;

				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2
						.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					// A sub individual whose bitsets end before subSNPPos is treated as having no
					// genotype for this SNP.
					if (subSNPPos < subInvid.existence.size() && subInvid.existence.getQuick(subSNPPos)) {
						StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
						mainInvid.paternalChrom.putQuick(newPos, subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.maternalChrom.putQuick(newPos, subInvid.maternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(newPos, true);
					}
				}

				i2++;
				// As in the other merge, the SNP's order now points at its new index in the main
				// bitsets.
				snpInSub.order = newPos;
				mergedSnpList.add(snpInSub);
				tmpMainSNPNum++;
				continue;
			}

			mainAlleleALabel = tmpMainSNP.getAAllele();
			subAlleleALabel = snpInSub.getAAllele();
			mainAlleleBLabel = tmpMainSNP.getBAllele();
			subAlleleBLabel = snpInSub.getBAllele();

			// Same rules as in mergeSNPGtybyList: 'X' marks a missing B allele, filled from the
			// other record by equal or complementary labels, and an unmatched pair is counted and
			// left out of the merged list.
			if (mainAlleleBLabel == 'X'&&subAlleleALabel != 'X'&&subAlleleBLabel != 'X') {
				/* missing B alleles for tmpMainSNP*/
				if (!LocalString.isComplementalChar(subAlleleALabel, subAlleleBLabel)) {
					if (mainAlleleALabel == subAlleleALabel) {
						mainAlleleBLabel = subAlleleBLabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					} else if (mainAlleleALabel == subAlleleBLabel) {
						mainAlleleBLabel = subAlleleALabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleBLabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)) {
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
						continue;
					}
				} else {// the case of complementary alleles
					sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
					if (sameStrand == '+') {
						if (mainAlleleALabel == subAlleleALabel) {
							mainAlleleBLabel = subAlleleBLabel;
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else if (mainAlleleALabel == subAlleleBLabel) {
							mainAlleleBLabel = subAlleleALabel;
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
							continue;
						}
					} else if (sameStrand == '-') {
						if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
							mainAlleleBLabel = LocalString.getComplementalChar(subAlleleBLabel);
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)) {
							mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
							tmpMainSNP.setBAllele(mainAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
							continue;
						}
					}else{
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+tmpMainSNP.getRSID());
						continue;
					}
				}
			} else if (subAlleleBLabel == 'X'&&mainAlleleALabel != 'X'&&mainAlleleBLabel != 'X') {
				/* missing B alleles for snpInSub*/
				if (!LocalString.isComplementalChar(mainAlleleALabel, mainAlleleBLabel)) {
					if (subAlleleALabel == mainAlleleALabel) {
						subAlleleBLabel = mainAlleleBLabel;
						snpInSub.setBAllele(subAlleleBLabel);
					} else if (subAlleleALabel == mainAlleleBLabel) {
						subAlleleBLabel = mainAlleleALabel;
						snpInSub.setBAllele(subAlleleBLabel);
					} else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleALabel)) {
						subAlleleBLabel = LocalString.getComplementalChar(mainAlleleBLabel);
						snpInSub.setBAllele(subAlleleBLabel);
					}else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleBLabel)) {
						subAlleleBLabel = LocalString.getComplementalChar(mainAlleleALabel);
						snpInSub.setBAllele(subAlleleBLabel);
					}else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
						continue;
					}
				} else {// the case of complementary alleles
					sameStrand = checkStrandAndFlankSequence(snpInSub,tmpMainSNP);
					if (sameStrand == '+') {
						if (subAlleleALabel == mainAlleleALabel) {
							subAlleleBLabel = mainAlleleBLabel;
							snpInSub.setBAllele(subAlleleBLabel);
						} else if (subAlleleALabel == mainAlleleBLabel) {
							subAlleleBLabel = mainAlleleALabel;
							snpInSub.setBAllele(subAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
							continue;
						}
					} else if (sameStrand == '-') {
						if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleALabel)) {
							subAlleleBLabel = LocalString.getComplementalChar(mainAlleleBLabel);
							snpInSub.setBAllele(subAlleleBLabel);
						} else if (LocalString.isComplementalChar(subAlleleALabel, mainAlleleBLabel)) {
							subAlleleBLabel = LocalString.getComplementalChar(mainAlleleALabel);
							snpInSub.setBAllele(subAlleleBLabel);
						} else {
							notMergedSNPNum++;
							GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
							continue;
						}
					}else{
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "+snpInSub.getRSID());
						continue;
					}
				}
			}
			else if (subAlleleALabel != 'X'&&mainAlleleALabel != 'X'&&subAlleleBLabel == 'X'&&mainAlleleBLabel == 'X') {
				// Both B alleles are missing: the second allele is taken from the other A label by
				// strand, and an unknown strand changes nothing.
				sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
				if (sameStrand == '+') {
					if (mainAlleleALabel != subAlleleALabel) {
						mainAlleleBLabel = subAlleleALabel;
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}
				} else if (sameStrand == '-') {
					if (!LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)) {
						mainAlleleBLabel = LocalString.getComplementalChar(subAlleleALabel);
						tmpMainSNP.setBAllele(mainAlleleBLabel);
					}
				}
			}

			// Kept in the merged list from here on, even if the order checks below reject the
			// pair.
			mergedSnpList.add(tmpMainSNP);

			if (LocalString.isComplementalChar(mainAlleleALabel, mainAlleleBLabel)
					&& LocalString.isComplementalChar(subAlleleALabel, subAlleleBLabel)) {
				/* complementary alleles in both lists: the strand decides the allele order */
				sameStrand = checkStrandAndFlankSequence(tmpMainSNP, snpInSub);
				// An unknown strand with complementary alleles on both sides rejects the pair.
				if (sameStrand == '0') {
					notMergedSNPNum++;
					GlobalVariables.addInforLog("Flanking Sequences are inconsistant for " + tmpMainSNP.getRSID() + " This item are ignored");
					continue;
				}else if (sameStrand == '+') {
					if (mainAlleleALabel == subAlleleALabel
							&& mainAlleleBLabel == subAlleleBLabel) {
						isReversed = false;
					} else if (mainAlleleALabel == subAlleleBLabel
							&& mainAlleleBLabel == subAlleleALabel) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "
								+ tmpMainSNP.getRSID());
						continue;
					}
				} else if (sameStrand == '-') {
					if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleBLabel)) {
						isReversed = false;
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleALabel)) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for "
								+ tmpMainSNP.getRSID());
						continue;
					}
				}
			} else {
				if (mainAlleleALabel == subAlleleALabel
						&& mainAlleleBLabel == subAlleleBLabel) {
					isReversed = false;
				} else if (mainAlleleALabel == subAlleleBLabel
						&& mainAlleleBLabel == subAlleleALabel) {
					isReversed = true;
				} else {
					if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleALabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleBLabel)) {
						isReversed = false;
					} else if (LocalString.isComplementalChar(mainAlleleALabel, subAlleleBLabel)
							&& LocalString.isComplementalChar(mainAlleleBLabel, subAlleleALabel)) {
						isReversed = true;
					} else {
						notMergedSNPNum++;
						GlobalVariables.addInforLog("Allele Designation is inconsistant for " + tmpMainSNP.getRSID());
						continue;
					}
				}
			}

			subAlleleCount = 0;
			mainAlleleCount = 0;
			mainSNPPos = tmpMainSNP.order;
			if (isReversed) {
				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					// Sub individuals whose bitsets end before subSNPPos are skipped, so their
					// main genotypes stay as they are.
					if (subSNPPos >= subInvid.existence.size()) {
						continue;
					}
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					if (subInvid.existence.getQuick(subSNPPos) && mainInvid.existence.getQuick(mainSNPPos)) {
						mainAlleleCount = 0;
						subAlleleCount = 0;
						if (mainInvid.paternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (mainInvid.maternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (!subInvid.paternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						if (!subInvid.maternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						/* both genotypes must carry the same allele count */
						if (mainAlleleCount != subAlleleCount) {
							runningInfo.append("\nGenotpye  of ");
							runningInfo.append(gtyEntry.getKey());
							runningInfo.append(" is conflicting for SNP ");
							runningInfo.append(snpInSub.getRSID());
							runningInfo.append(".");
							runningInfo.append(". Neither genotype is used. You are suggested to check them in original files!\n");
							mainInvid.existence.putQuick(mainSNPPos, false);
						}
					} else if (subInvid.existence.getQuick(subSNPPos)) {
						// Known only on the sub side: copied inverted because the labels are
						// swapped.
						mainInvid.paternalChrom.putQuick(mainSNPPos, !subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.maternalChrom.putQuick(mainSNPPos, !subInvid.maternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(mainSNPPos, true);
					}
				}
			} else {
				for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
					StatusGtySet subInvid = gtyEntry.getValue();
					if (subSNPPos >= subInvid.existence.size()) {
						continue;
					}
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					if (subInvid.existence.getQuick(subSNPPos) && mainInvid.existence.getQuick(mainSNPPos)) {
						mainAlleleCount = 0;
						subAlleleCount = 0;
						if (mainInvid.paternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (mainInvid.maternalChrom.getQuick(mainSNPPos)) {
							mainAlleleCount++;
						}
						if (subInvid.paternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						if (subInvid.maternalChrom.getQuick(subSNPPos)) {
							subAlleleCount++;
						}
						/* both genotypes must carry the same allele count */
						if (mainAlleleCount != subAlleleCount) {
							runningInfo.append("Genotpye  of ");
							runningInfo.append(gtyEntry.getKey());
							runningInfo.append(" is conflicting for SNP ");
							runningInfo.append(snpInSub.getRSID());
							runningInfo.append(".");
							runningInfo.append(". Neither genotype is used. You are suggested to check them in original files!\n");
							mainInvid.existence.putQuick(mainSNPPos, false);
						}
					} else if (subInvid.existence.getQuick(subSNPPos)) {
						// Same-order copy of a sub genotype the main set lacks.
						mainInvid.paternalChrom.putQuick(mainSNPPos, subInvid.paternalChrom.getQuick(subSNPPos));
						mainInvid.maternalChrom.putQuick(mainSNPPos, subInvid.maternalChrom.getQuick(subSNPPos));
						mainInvid.existence.putQuick(mainSNPPos, true);
					}
				}
			}
		}

		/* copy the remained SNPs from snpList1 to mergedSnpList */
		if (i1 < mainSNPNum) {/* snpList2 finished */
			// snpList2 ran out first, so only main SNPs remain to append.
			snpList2.clear();
			for (; i1 < mainSNPNum; i1++) {
				mergedSnpList.add(snpList1.get(i1));
			}
		}

		// Refilled only now because snpList1 was read by index during the walk.
		snpList1.clear();
		snpList1.addAll(mergedSnpList);
		mergedSnpList.clear();

		/* copy the remained SNPs from snpList2 to snpList1 */
		while (i2 < mainSubNum) {
			// Tail of snpList2 beyond the last main position, appended with fresh indices as in
			// the walk.
			snpInSub = snpList2.get(i2);
			subSNPPos = snpInSub.order;
			newPos = tmpMainSNPNum;

			for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList2.entrySet()) {
				StatusGtySet subInvid = gtyEntry.getValue();
				if (subSNPPos < subInvid.existence.size() && subInvid.existence.getQuick(subSNPPos)) {
					StatusGtySet mainInvid = gtyList1.get(gtyEntry.getKey());
					mainInvid.paternalChrom.putQuick(newPos, subInvid.paternalChrom.getQuick(subSNPPos));
					mainInvid.maternalChrom.putQuick(newPos, subInvid.maternalChrom.getQuick(subSNPPos));
					mainInvid.existence.putQuick(newPos, true);
				}
			}

			i2++;
			snpInSub.order = newPos;
			snpList1.add(snpInSub);
			tmpMainSNPNum++;
		}

		/* Memory clean */
		snpList2.clear();
		// Unlike mergeSNPGtybyList, the sub genotypes are discarded too, so the same gtyList2
		// cannot be merged again after this call.
		gtyList2.clear();

		if (notMergedSNPNum > 0) {
			runningInfo.append(notMergedSNPNum);
			runningInfo.append(" SNPs have were inconsistent flanking sequences!");
		}
		if (noFlunkSequence.size() > 0) {
			runningInfo.append("\n\n");
			runningInfo.append(noFlunkSequence);
			runningInfo.append(" SNPs in the other set have no flanking sequences\n!");
			for (int i = 0; i < noFlunkSequence.size(); i++) {
				runningInfo.append(noFlunkSequence.get(i));
				runningInfo.append(", ");
			}
		}
		return runningInfo.toString();
	}

	/**
	 * Grows the three bitsets of each individual whose paternal bitset is shorter than snpSize to
	 * exactly snpSize; longer ones are left alone, so nothing shrinks. Example: with snpSize 120,
	 * a 100-bit individual gets indices 100 to 119 added, all unset, meaning no genotype there.
	 */
	public static void appendMissingGty(int snpSize, Map<String, StatusGtySet> gtyList1) {
		for (Map.Entry<String, StatusGtySet> gtyEntry : gtyList1.entrySet()) {
			StatusGtySet invid = gtyEntry.getValue();
			if (invid.paternalChrom.size() < snpSize) {
				invid.paternalChrom.setSize(snpSize);
				invid.maternalChrom.setSize(snpSize);
				invid.existence.setSize(snpSize);
			}
		}
	}

	/**
	 * Returns the first bit index that neither an order of snpList nor a bitset of gtyList uses. A
	 * SNP dropped in a merge leaves its bits behind, so this is at least the longest bitset, and
	 * growing the bitsets to it never shrinks one.
	 */
	protected static int nextFreeOrder(List<AnnotSNP> snpList, Map<String, StatusGtySet> gtyList) {
		// Example: orders 0 to 4 and a 7-bit bitset left by an earlier merge give 7, not 5.
		int next = 0;
		for (AnnotSNP snp : snpList) {
			next = Math.max(next, snp.order + 1);
		}
		for (StatusGtySet gty : gtyList.values()) {
			next = Math.max(next, gty.existence.size());
		}
		return next;
	}

	/**
	 * Reads the chip annotation file for one chromosome into snpMapList, keyed by the column at
	 * keyIndex, keeping only rows inside the requested physical regions. physicalRegions holds
	 * start, end pairs; a -9, -9 pair is ignored, and an end of -9 is rewritten in the caller's
	 * array. Returns true; read or parse errors close the reader and propagate.
	 */
	protected boolean retrieveChipSNPAnnotationByPysic(String fileName, Map<String, AnnotSNP> snpMapList,int keyIndex, int popuID, String chromosome, long[] physicalRegions) throws Exception {
		File annotationFile = new File("resources/chip_annotation/" + fileName + ".txt");
		BufferedReader br = new BufferedReader(new FileReader(annotationFile), 10485760);
		String line = null;
		String[] linecells = null;
		String delmilit = "\t";
		boolean checkRegion = false;
		// Elements are read in start, end pairs; an odd trailing element is dropped by the integer
		// division.
		int regionNum = physicalRegions.length/2;
		int j = 0;
		StringBuilder strRegion = new StringBuilder();
		for(j=0;j<regionNum;j++){
			// If every pair is -9, -9, checkRegion stays false and every row of the chromosome is
			// accepted.
			if(!(physicalRegions[j*2] == -9 && physicalRegions[j*2+1] == -9)){
				checkRegion = true;
				// Example: the pair 5000, -9 becomes 5000, Long.MAX_VALUE, so every position from
				// 5000 on passes, and the log shows that value.
				if(physicalRegions[j*2+1] == -9){
					physicalRegions[j*2+1] = Long.MAX_VALUE;
				}
				strRegion.append(" [");
				strRegion.append(physicalRegions[j*2]);
				strRegion.append(",");
				strRegion.append(physicalRegions[j*2+1]);
				strRegion.append("]bp");
			}
		}
		
		double freqA = 0;
		int counter = 0;
		int chroNum;
		int itmp;
		StringTokenizer tokenizer = null;

		// Chromosome names map to the numbers stored in each AnnotSNP: X 23, Y 24, XY 25, MT 26,
		// and any other name is parsed as an integer, so a non-numeric name throws
		// NumberFormatException before any row is read.
		if (chromosome.equalsIgnoreCase("X")) {
			chroNum = 23;
		} else if (chromosome.equalsIgnoreCase("Y")) {
			chroNum = 24;
		} else if (chromosome.equalsIgnoreCase("MT")) {
			chroNum = 26;
		} else if (chromosome.equalsIgnoreCase("XY")) {
			chroNum = 25;
		} else {
			chroNum = Integer.parseInt(chromosome);
		}
		
		if (checkRegion) {
			regionNum = physicalRegions.length / 2;
		}

		boolean invalid = false;
		long pos = 0;
		// The first line is a header and is discarded.
		br.readLine();

		// One cell array is reused for every row; each row overwrites the cells it has.
		linecells = new String[ANNO_COL_NUM];
		boolean diffChrom = false;
		boolean toStop = false;
		// Positions already accepted; a later row at the same position is skipped, so the first
		// row for a position wins.
		Map<Long, Integer> physicalPos = new HashMap<Long, Integer>(10000,0.9f);
		double decodeGenet = -9;
		StringBuilder tmpBuffer = new StringBuilder();
		boolean isInRegion = false;
		
		try {
			while ((line = br.readLine()) != null) {
				tokenizer = new StringTokenizer(line, delmilit);
				j = 0;
				diffChrom = false;
				invalid = false;
				isInRegion = false;

				// Rows are checked while they are split: column 2, the chromosome, and column 3,
				// the position, can end the split early.
				while (tokenizer.hasMoreTokens()) {
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					linecells[j] = tmpBuffer.toString();

					if (j == 2) {
						// Chromosomes are compared as strings, so the file must be sorted in that
						// order: asking for "2" skips rows of "10" as smaller and stops at the
						// first row of "3".
						if (linecells[j].compareTo(chromosome) < 0) {
							diffChrom = true;
							break;
						}else if(linecells[j].compareTo(chromosome) > 0){
							toStop = true;
							break;
						}
					}else if(j == 3){
						// A position starting with '-' makes the row invalid.
						if (linecells[3].startsWith("-")) {
							invalid = true;
							break;
						}

						pos = Long.parseLong(linecells[3]);
						if (physicalPos.get(pos) != null) {
							invalid = true;
							break;
						}
						
						if (checkRegion) {
							// Regions are closed intervals; a position passes if any region
							// contains it.
							for (itmp = 0; itmp < regionNum; itmp++) {
								if (pos >= physicalRegions[itmp * 2]
										&& pos <= physicalRegions[itmp * 2 + 1]) {
									isInRegion = true;
									break;
								}
							}
						}
					}
					j++;
				}//while(tokenizer.hasMoreTokens

				// Tested first, so reading ends without keeping the row that belongs to the next
				// chromosome.
				if(toStop){
					break;
				}
				
				if (diffChrom) {
					continue;
				}

				if (invalid) {
					continue;
				}

				if (checkRegion) {
					if (!isInRegion) {
						continue;
					}
				}

				// SNPs without an rs ID get a built name; for example, chromosome 5 at 12345
				// becomes Chr5Pos12345. The key is taken first, as it is named in the genotype files.
				String snpKey = linecells[keyIndex];
				if (!linecells[1].startsWith("rs")) {
					linecells[1] = "Chr" + chromosome + "Pos" + linecells[3];
				}
				// Recorded only for accepted rows, so a row rejected for being outside the regions
				// does not block a later row at the same position.
				physicalPos.put(pos, 0);

				// The popuID column holds two values split by "//"; e.g. "0.25//x" gives freqA
				// 0.25 with 1 - freqA passed beside it, while "-//-" or a cell without "//" gives
				// -0.5.
				if (linecells[popuID].equals("-//-")) {
					freqA = -0.5;
				} else {
						j = linecells[popuID].indexOf("//");
					if (j >= 0) {
						freqA = Double.parseDouble(linecells[popuID].substring(0, j).trim());
					}else{
						freqA = -0.5;
					}
				}
				
				// Column 4 is parsed as the genetic position unless it starts with '-', which
				// keeps -9.
				decodeGenet = -9;
				if(!linecells[4].startsWith("-")){
					decodeGenet = Double.parseDouble(linecells[4]);
				}
				
				// counter is the number of rows accepted before this one, so accepted SNPs are
				// numbered 0, 1, 2 in file order.
				AnnotSNP aSNP = new AnnotSNP(linecells[1], chroNum, pos,
						decodeGenet, 0, linecells[6],
						linecells[7].charAt(0), linecells[8].charAt(0), freqA,
						1 - freqA, counter, linecells[12].charAt(0));
				counter++;
				// A later row with the same key replaces the earlier one; only physical positions
				// are checked for duplicates.
				snpMapList.put(snpKey, aSNP);
			}//while ((line = br.readLine()) != null)
			StringBuilder runningInfo = new StringBuilder();
			runningInfo.append("The number of SNPs on chromosome ");
			runningInfo.append(chromosome);
			runningInfo.append(" ");
			runningInfo.append(strRegion);
			runningInfo.append(" in chip ");
			runningInfo.append(fileName);
			runningInfo.append(" is ");
			runningInfo.append(counter);
			runningInfo.append(".");

			// Reports the accepted count and the active regions to the main view and the log.
			GlobalVariables.mainView.setBriefRunningInfor(
					runningInfo.toString(), true);
			GlobalVariables.addInforLog(runningInfo.toString());
		} catch (Throwable e) {
			br.close();
			throw e;
		}

		br.close();
		return true;
	}

	/**
	 * Same reading as retrieveChipSNPAnnotationByPysic, but the regions are genetic intervals
	 * tested on column 4, while duplicates are still detected by physical position; the genetic
	 * position of each SNP is the value tested, or -9 when missing.
	 */
	protected boolean retrieveChipSNPAnnotationByGenet(String fileName,
			Map<String, AnnotSNP> snpMapList, int keyIndex, int popuID,
			String chromosome, double[] genetRegions) throws Exception {
		File annotationFile = new File("resources/chip_annotation/" + fileName
				+ ".txt");
		BufferedReader br = new BufferedReader(new FileReader(annotationFile),10485760);
		String line = null;
		String[] linecells = null;
		String delmilit = "\t";
		int j = 0;
		boolean checkRegion = false;
		int regionNum = genetRegions.length / 2;
		StringBuilder strRegion = new StringBuilder();
		for (j = 0; j < regionNum; j++) {
			if (!(genetRegions[j * 2] == -9 && genetRegions[j * 2 + 1] == -9)) {
				checkRegion = true;
				if (genetRegions[j * 2 + 1] == -9) {
					// The open end is Long.MAX_VALUE converted to double, so every genetic
					// position from the start passes.
					genetRegions[j * 2 + 1] = Long.MAX_VALUE;
				}
				strRegion.append(" [");
				strRegion.append(genetRegions[j * 2]);
				strRegion.append(",");
				strRegion.append(genetRegions[j * 2 + 1]);
				strRegion.append("]cM");
			}
		}

		double freqA = 0;
		int counter = 0;
		int chroNum;
		int itmp;
		StringTokenizer tokenizer = null;

		if (chromosome.equalsIgnoreCase("X")) {
			chroNum = 23;
		} else if (chromosome.equalsIgnoreCase("Y")) {
			chroNum = 24;
		} else if (chromosome.equalsIgnoreCase("MT")) {
			chroNum = 26;
		} else if (chromosome.equalsIgnoreCase("XY")) {
			chroNum = 25;
		} else {
			chroNum = Integer.parseInt(chromosome);
		}
		if (checkRegion) {
			regionNum = genetRegions.length / 2;
		}

		boolean invalid = false;
		br.readLine();

		linecells = new String[ANNO_COL_NUM];
		boolean diffChrom = false;
		Map<Long, Integer> physicalPos = new HashMap<Long, Integer>();
		double pos = 0;
		long posPhy = 0;
		StringBuilder tmpBuffer = new StringBuilder();
		boolean toStop = false;
		try {
			while ((line = br.readLine()) != null) {
				tokenizer = new StringTokenizer(line, delmilit);
				j = 0;
				diffChrom = false;
				invalid = false;

				while (tokenizer.hasMoreTokens()) {
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					linecells[j] = tmpBuffer.toString();

					// Same string-order rule as the physical reader: smaller chromosomes are
					// skipped and the first larger one ends the file.
					if (j == 2) {
						if (linecells[j].compareTo(chromosome) < 0) {
							diffChrom = true;
							break;
						}else if(linecells[j].compareTo(chromosome) > 0){
							toStop = true;
							break;
						}
					} else if (j == 3) {
						if (linecells[3].startsWith("-")) {
							invalid = true;
							break;
						}
						posPhy = Long.parseLong(linecells[3]);
						if (physicalPos.containsKey(posPhy)) {
							invalid = true;
							break;
						}
					} else if (j == 4) {

						// A missing genetic position skips the region test for this row and stays
						// -9.
						if (linecells[4].startsWith("-")) {// genetic distance is missing.
							pos = -9;
							// j must still advance before continue, or the next token would be
							// stored as column 4.
							j++;
							continue;
						}

						pos = Double.parseDouble(linecells[4]);

						if (checkRegion) {
							// Set first and cleared on a hit, so a row outside every region is
							// rejected.
							invalid = true;
							for (itmp = 0; itmp < regionNum; itmp++) {
								if (pos >= genetRegions[itmp * 2]
										&& pos <= genetRegions[itmp * 2 + 1]) {
									invalid = false;
									break;
								}
							}
						}
					}
					j++;
				}// while(tokenizer.hasMoreTokens
				
				// The two flags are set in exclusive branches and the split breaks at once, so
				// only one of them can be true for a row.
				if(diffChrom){
					continue;
				}else if(toStop){
					break;
				}

				if (invalid) {
					continue;
				}

				String snpKey = linecells[keyIndex];
				if (!linecells[1].startsWith("rs")) {
					linecells[1] = "Chr" + chromosome + "Pos" + linecells[3];
				}
				// Recorded only for accepted rows, so a row outside the regions does not block a
				// later row at the same position.
				physicalPos.put(posPhy, 0);

				if (linecells[popuID].equals("-//-")) {
					freqA = -0.5;
				} else {
					j = linecells[popuID].indexOf("//");
					if (j >= 0) {
						freqA = Double.parseDouble(linecells[popuID].substring(
								0, j).trim());
					}else{
						freqA = -0.5;
					}
				}

				// posPhy is the physical position and pos the genetic one, -9 when missing;
				// counter numbers accepted rows from 0.
				AnnotSNP aSNP = new AnnotSNP(linecells[1], chroNum, posPhy,
						pos, 0, linecells[6],
						linecells[7].charAt(0), linecells[8].charAt(0), freqA,
						1 - freqA, counter, linecells[12].charAt(0));
				counter++;
				snpMapList.put(snpKey, aSNP);
			}
			StringBuilder runningInfo = new StringBuilder();
			runningInfo.append("The number of SNPs on chromosome ");
			runningInfo.append(chromosome);
			runningInfo.append(" ");
			runningInfo.append(strRegion);
			runningInfo.append(" in chip ");
			runningInfo.append(fileName);
			runningInfo.append(" is ");
			runningInfo.append(counter);
			runningInfo.append(".");

			GlobalVariables.mainView.setBriefRunningInfor(
					runningInfo.toString(), true);
			GlobalVariables.addInforLog(runningInfo.toString());
		} catch (Throwable e) {
			br.close();
			throw e;
		}

		br.close();
		return true;
	}
	
	/**
	 * Sets the flanking sequence, and a missing B allele, of each SNP in hapSnpMap whose position
	 * appears in the dbSNP file for chrom, then removes every SNP still without a flanking
	 * sequence and logs the mismatches. hapSnpMap is keyed by physical position.
	 */
	public void addDbSNPFlankingSequenceInSNPMap(Map<Long, AnnotSNP> hapSnpMap,
			String chrom) throws Exception {

		File anaFile = new File("resources/hapmap/"+ chrom);
		String delmilit = "\t";
		StringTokenizer tokenizer = null;
		
		MergedRsIDSet mergedRsIDSet = new MergedRsIDSet();
		// For a file rs ID, the merged-ID map gives other IDs that count as the same SNP.
		mergedRsIDSet.readRsMergeMap("resources"+File.separator+"hapmap" + File.separator+"mergedRSID" + File.separator + chrom +".meg");
		
		
		StringBuilder discordantPosSNP = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(anaFile.getCanonicalPath()), 10485760);
		AnnotSNP snp;
		char aAllele, bAllele; 
		long pos;
		String rsID, flankSeq;
		char strand;
		br.readLine();
		TreeSet<String> misMatchedAlleleNames = new TreeSet<String> ();
		TreeSet<String> misMatchedPhysicalPostions = new TreeSet<String>();
		StringBuilder tmpBuffer = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// Columns used: 1 the rs ID, 3 the physical position, 6 the flanking sequence, 7 and 8
			// the two alleles; the four skips after the alleles need at least 13 columns, or
			// nextToken throws.
			tokenizer = new StringTokenizer(line, delmilit);
			tokenizer.nextToken();
			tmpBuffer.delete(0, tmpBuffer.length());
			tmpBuffer.append(tokenizer.nextToken().trim());
			rsID = tmpBuffer.toString();
			tokenizer.nextToken();
			pos = Long.parseLong(tokenizer.nextToken().trim());
			
			// Only rows at a position the map holds are used; other rows are read and dropped.
			snp = hapSnpMap.get(pos);
			if(snp != null){
				boolean consistent = false;
				// Same SNP if the IDs are equal or the merged-ID map lists the map's ID under the
				// file's ID; with no merge map loaded, only equal IDs match.
				if(snp.getRSID().equals(rsID)){
					consistent = true;
				}else if(mergedRsIDSet.rsMergeMap != null && !mergedRsIDSet.rsMergeMap.isEmpty()){
					TreeSet<String> synonymousSNPID = mergedRsIDSet.rsMergeMap.get(rsID);
					if(synonymousSNPID != null && synonymousSNPID.contains(snp.getRSID())){
						consistent = true;
					}else{
						consistent = false;
					}
				}
				
				if(consistent){
					tokenizer.nextToken();
					tokenizer.nextToken();
					
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					flankSeq = tmpBuffer.toString();
					aAllele = tokenizer.nextToken().trim().charAt(0);
					bAllele = tokenizer.nextToken().trim().charAt(0);
					tokenizer.nextToken();
					tokenizer.nextToken();
					tokenizer.nextToken();
					tokenizer.nextToken();
					// A strand other than '+' or '-' leaves the SNP without a flanking sequence,
					// so it is removed below.
					strand = snp.getStrand();

					// B known: on '+' the file alleles must match in either order; on '-' they
					// must be complements in either order, and the flank is stored
					// reverse-complemented.
					if (snp.getBAllele() != 'X') {
						if(strand == '+'){
							boolean consistant = aAllele == snp.getAAllele()
									&& bAllele == snp.getBAllele()
									|| bAllele == snp.getAAllele()
									&& aAllele == snp.getBAllele();

							if (consistant) {
								snp.setFlankingSequence(flankSeq);
							} else {
								misMatchedAlleleNames.add(snp.getRSID());
							}
						}else if (strand == '-') {
							boolean consistant = LocalString.isComplementalChar(aAllele,snp.getAAllele())
									&& LocalString.isComplementalChar(bAllele,snp.getBAllele());

							consistant = consistant|| LocalString.isComplementalChar(aAllele,snp.getBAllele())
									&& LocalString.isComplementalChar(bAllele,snp.getAAllele());

							if(consistant){
								flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
								snp.setFlankingSequence(flankSeq);
							}else {
								misMatchedAlleleNames.add(snp.getRSID());
							}
						}
					} else{
						// B missing: the file allele equal to A, or complementary to it on '-',
						// marks the other one as B. Example on '+': A=p with file alleles q, p
						// gives B=q.
						if (strand == '+'){
							if(aAllele == snp.getAAllele()){
								snp.setBAllele(bAllele);
								snp.setFlankingSequence(flankSeq);
							}else if(bAllele == snp.getAAllele()){
								snp.setBAllele(aAllele);
								snp.setFlankingSequence(flankSeq);
							} else {
								misMatchedAlleleNames.add(snp.getRSID());
							}
						}else if(strand == '-'){
							if(LocalString.isComplementalChar(aAllele,snp.getAAllele())){
								snp.setBAllele(LocalString.getComplementalChar(bAllele));
								flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
								snp.setFlankingSequence(flankSeq);
							}else if(LocalString.isComplementalChar(bAllele,snp.getAAllele())){
								snp.setBAllele(LocalString.getComplementalChar(aAllele));
								flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
								snp.setFlankingSequence(flankSeq);
							}else{
								misMatchedAlleleNames.add(snp.getRSID());
							}
						}
					}
				}else{
					// A different SNP at this position: it gets no flanking sequence and is listed
					// with both IDs.
					misMatchedPhysicalPostions.add(snp.getRSID());
					discordantPosSNP.append(pos);
					discordantPosSNP.append('\t');
					discordantPosSNP.append(snp.getRSID());
					discordantPosSNP.append('\t');
					discordantPosSNP.append(rsID);
					discordantPosSNP.append("\n");
				}
			}	
		}
		br.close();

		String info = "\nWhen retrieving the flanking sequence from our dbSNP annotation set:";
		GlobalVariables.mainView.setBriefRunningInfor(info);
		GlobalVariables.addInforLog(info);
		
		// The header with the count is put in front of the rows gathered above.
		if (misMatchedPhysicalPostions.size() > 0) {
			discordantPosSNP.insert(0, misMatchedPhysicalPostions.size()
					+ " physical positions mapped onto two different SNPs:\nPhysical_position\tHapMap SNPs\tdbSNP\n");
			GlobalVariables.mainView.setBriefRunningInfor(
					discordantPosSNP.toString(), true);
			GlobalVariables.addInforLog(discordantPosSNP.toString());
		}
		
		if (misMatchedAlleleNames.size() > 0) {
			GlobalVariables.mainView.setBriefRunningInfor(
					misMatchedAlleleNames.size() + " local SNPs have wrong allele names in the gentoype files! (Details in the log file)");
			GlobalVariables.addInforLog(misMatchedAlleleNames.size() + " local SNPs have wrong allele names in the gentoype files:\n" + misMatchedAlleleNames.toString());
		}
			
		//remove the SNPs without flanking sequences
		List<Long> nullFlankS = new ArrayList<Long>();
		// Keys are collected first and removed afterwards, because removing through the map while
		// iterating its entry set would break the iteration.
		for(Map.Entry<Long, AnnotSNP> hapEntry : hapSnpMap.entrySet()){
			if(hapEntry.getValue().getFlankingSequence() == null){
				nullFlankS.add(hapEntry.getKey());
			}
		}
		StringBuilder nullInfor = new StringBuilder();
		if(nullFlankS.size() > 0){
			// Mismatched SNPs also lack a flanking sequence, so they are subtracted from the
			// reported count and left out of the listed IDs.
			GlobalVariables.mainView.setBriefRunningInfor((nullFlankS.size()- misMatchedPhysicalPostions.size() - misMatchedAlleleNames.size()) +
					" local SNPs have no flanking sequence in our annotation files.  (Details in the log file)");
			nullInfor.append("\n");
			nullInfor.append(nullFlankS.size()- misMatchedPhysicalPostions.size() - misMatchedAlleleNames.size()); 
			nullInfor.append(" local SNPs have no flanking sequence in our annotation files.\n"); 
		    String tmpSNPID;
		   for(int i=0; i< nullFlankS.size(); i++){
			    tmpSNPID = hapSnpMap.remove(nullFlankS.get(i)).getRSID();
			    if(!misMatchedAlleleNames.contains(tmpSNPID) && !misMatchedPhysicalPostions.contains(tmpSNPID)){
			    	nullInfor.append(tmpSNPID);
			    	nullInfor.append(' ');
			    }
			}
			GlobalVariables.addInforLog(nullInfor.toString());
		}
	}
	
	/**
	 * Like addDbSNPFlankingSequenceInSNPMap, but it handles only SNPs whose B allele is missing or
	 * whose two alleles are complementary; other SNPs at a matched position are left unchanged,
	 * and no pass removes SNPs without a flank afterwards.
	 */
	public void addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(Map<Long, AnnotSNP> hapSnpMap,
			String chrom) throws Exception {

		File anaFile = new File("resources/hapmap/"+ chrom);
		String delmilit = "\t";
		StringTokenizer tokenizer = null;
		
		MergedRsIDSet mergedRsIDSet = new MergedRsIDSet();
		mergedRsIDSet.readRsMergeMap("resources"+File.separator+"hapmap" + File.separator+"mergedRSID" + File.separator + chrom +".meg");
		
		StringBuilder discordantPosSNP = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(anaFile.getCanonicalPath()), 10485760);
		AnnotSNP snp;
		char aAllele, bAllele; 
		long pos;
		String rsID, flankSeq;
		char strand;
		br.readLine();
		TreeSet<String> misMatchedAlleleNames = new TreeSet<String> ();
		TreeSet<String> misMatchedPhysicalPostions = new TreeSet<String>();
		StringBuilder tmpBuffer = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			tokenizer = new StringTokenizer(line, delmilit);
			tokenizer.nextToken();
			tmpBuffer.delete(0, tmpBuffer.length());
			tmpBuffer.append(tokenizer.nextToken().trim());
			rsID = tmpBuffer.toString();
			tokenizer.nextToken();
			pos = Long.parseLong(tokenizer.nextToken().trim());
			
			snp = hapSnpMap.get(pos);
			if(snp != null){
				
				boolean consistent = false;
				if(snp.getRSID().equals(rsID)){
					consistent = true;
				}else if(mergedRsIDSet.rsMergeMap != null && !mergedRsIDSet.rsMergeMap.isEmpty()){
					TreeSet<String> synonymousSNPID = mergedRsIDSet.rsMergeMap.get(rsID);
					if(synonymousSNPID != null && synonymousSNPID.contains(snp.getRSID())){
						consistent = true;
					}else{
						consistent = false;
					}
				}
				consistent = true;
				
				if(consistent){
					// B missing: filled and flanked as in the other method, but a failed match
					// removes the SNP from hapSnpMap at once, by its position.
					if (snp.getBAllele() == 'X') {
						tokenizer.nextToken();
						tokenizer.nextToken();
						
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						flankSeq = tmpBuffer.toString();
						aAllele = tokenizer.nextToken().trim().charAt(0);
						bAllele = tokenizer.nextToken().trim().charAt(0);
						tokenizer.nextToken();
						tokenizer.nextToken();
						tokenizer.nextToken();
						tokenizer.nextToken();
						strand = snp.getStrand();
						
						if (strand == '+'){
							if(aAllele == snp.getAAllele()){
								snp.setBAllele(bAllele);
								snp.setFlankingSequence(flankSeq);
							}else if(bAllele == snp.getAAllele()){
								snp.setBAllele(aAllele);
								snp.setFlankingSequence(flankSeq);
							} else {
								misMatchedAlleleNames.add(snp.getRSID());
								hapSnpMap.remove(pos);
							}
						}else if(strand == '-'){
							if(LocalString.isComplementalChar(aAllele,snp.getAAllele())){
								snp.setBAllele(LocalString.getComplementalChar(bAllele));
								flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
								snp.setFlankingSequence(flankSeq);
							}else if(LocalString.isComplementalChar(bAllele,snp.getAAllele())){
								snp.setBAllele(LocalString.getComplementalChar(aAllele));
								flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
								snp.setFlankingSequence(flankSeq);
							}else{
								misMatchedAlleleNames.add(snp.getRSID());
								hapSnpMap.remove(pos);
							}
						}
					} else if(LocalString.isComplementalChar(snp.getAAllele(),snp.getBAllele())){// the case of complementary alleles
						tokenizer.nextToken();
						tokenizer.nextToken();
						
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						flankSeq = tmpBuffer.toString();
						aAllele = tokenizer.nextToken().trim().charAt(0);
						bAllele = tokenizer.nextToken().trim().charAt(0);
						tokenizer.nextToken();
						tokenizer.nextToken();
						tokenizer.nextToken();
						tokenizer.nextToken();
						strand = snp.getStrand();

						if(strand == '+'){
							snp.setFlankingSequence(flankSeq);
						}else if (strand == '-') {
							flankSeq = LocalString.getReverseComplementalSquences(flankSeq);
							snp.setFlankingSequence(flankSeq);
						}
					}
					
				}else{
					misMatchedPhysicalPostions.add(snp.getRSID());
					hapSnpMap.remove(pos);
					discordantPosSNP.append(pos);
					discordantPosSNP.append('\t');
					discordantPosSNP.append(snp.getRSID());
					discordantPosSNP.append('\t');
					discordantPosSNP.append(rsID);
					discordantPosSNP.append("\n");
				}
			}	
		}
		br.close();

		String info = "\nRetrieving the flanking sequence from our dbSNP annotation set...";
		GlobalVariables.mainView.setBriefRunningInfor(info);
		GlobalVariables.addInforLog(info);
		
		if (misMatchedPhysicalPostions.size() > 0) {
			discordantPosSNP.insert(0, misMatchedPhysicalPostions.size()
					+ " physical positions mapped onto two different SNPs:\nPhysical_position\tHapMap SNPs\tdbSNP\n");
			GlobalVariables.mainView.setBriefRunningInfor(
					discordantPosSNP.toString(), true);
			GlobalVariables.addInforLog(discordantPosSNP.toString());
		}
		
		if (misMatchedAlleleNames.size() > 0) {
			GlobalVariables.mainView.setBriefRunningInfor(
					misMatchedAlleleNames.size() + " local SNPs have wrong allele names in the gentoype files! (Details in the log file)");
			GlobalVariables.addInforLog(misMatchedAlleleNames.size() + " HapMap SNPs have wrong allele names in the gentoype files:\n" + misMatchedAlleleNames.toString());
		}
	}
		
	/**
	 * Keeps, in their original order, only the SNPs that have a flanking sequence; the list is
	 * refilled in place, so callers holding it see the result.
	 */
	public void removeDbSNPNullFlankingSequences(List<AnnotSNP> AnnotSNPList)
			throws Exception {
		int size = AnnotSNPList.size();
		List<AnnotSNP> annotSNPList1 = new ArrayList<AnnotSNP>();
		AnnotSNP snp;
		StringBuilder excludedSNP = new StringBuilder();
		int count = 0;
		for (int i = 0; i < size; i++) {
			snp = AnnotSNPList.get(i);
			if (snp.getFlankingSequence() != null) {
				annotSNPList1.add(snp);
			} else {
				excludedSNP.append(snp.getRSID());
				excludedSNP.append(" ");
				count++;
			}
		}
		
		
		// Filling a second list and copying it back keeps one forward pass with no index shifting.
		AnnotSNPList.clear();
		AnnotSNPList.addAll(annotSNPList1);
		annotSNPList1 = null;

	}	

	/**
	 * Walks annotSNPList and the dbSNP file for chrom side by side, both sorted by ascending
	 * physical position, and at each shared position sets the flank, gives unnamed SNPs the file's
	 * rs ID and fills alleles that are both missing. Nothing happens when the file does not exist
	 * or the list is empty; allele and ID conflicts are only logged, and no SNP is removed.
	 */
	public void addDbSNPFlankingSequences(List<AnnotSNP> annotSNPList,
			String chrom, String mapFileName) throws Exception {

		File resourceFile = new File("resources" + File.separator + "hapmap"
				+ File.separator + chrom);
		if (!resourceFile.exists()) {
			return;
		}
		String delmilit = "\t";
		StringTokenizer tokenizer = null;

		MergedRsIDSet mergedRsIDSet = new MergedRsIDSet();
		mergedRsIDSet.readRsMergeMap("resources" + File.separator + "hapmap"
				+ File.separator + "mergedRSID" + File.separator + chrom
				+ ".meg");

		int listSNPSize = annotSNPList.size();
		// Checked before reading because the walk starts from the first list entry.
		if (listSNPSize == 0) {
			return;
		}

		AnnotSNP snp;
		char aAllele, bAllele;
		String rsID, flankSeq;
		long posList;
		long posFile;
		StringBuilder discordantPosSNP = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(
				resourceFile.getCanonicalPath()), 10485760);
		br.readLine();
		List<String> missMatchedSNP = new ArrayList<String>();
		TreeSet<String> existenceSNPs = new TreeSet<String>();
		int listIndex = 0;
		int discordantPosSNPNum = 0;
		snp = annotSNPList.get(listIndex);
		posList = snp.getPhysicalPosition();
		boolean endList = false;
		StringBuilder tmpBuffer = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			tokenizer = new StringTokenizer(line, delmilit);
			tokenizer.nextToken();
			tmpBuffer.delete(0, tmpBuffer.length());
			tmpBuffer.append(tokenizer.nextToken().trim());
			rsID = tmpBuffer.toString();
			tokenizer.nextToken();
			posFile = Long.parseLong(tokenizer.nextToken().trim());

			// Moves the list past positions the file has passed. Example: list 100, 200 and file
			// 100, 150, 200: 100 matches, the list moves to 200, file row 150 is skipped, and 200
			// matches.
			while (posList < posFile) {
				listIndex++;
				if (listIndex >= listSNPSize) {
					endList = true;
					break;
				}
				snp = annotSNPList.get(listIndex);
				posList = snp.getPhysicalPosition();
			}

			// The list is exhausted, so no later file row can match.
			if (endList) {
				break;
			}

			// No list SNP lies at this file position.
			if (posList > posFile) {
				continue;
			}

			boolean isSameSNP = false;
			// IDs without an rs prefix, such as the ChrNPosM names the chip readers build, take
			// the file's rs ID.
			if (!snp.getRSID().startsWith("rs")) {
				snp.setRSID(rsID);
				isSameSNP = true;
			} else if (!snp.getRSID().equals(rsID)) {
				// A different rs ID is accepted only through the merged-ID map; a conflict is
				// logged only when that map is loaded, and either way the SNP gets no flank.
				if (mergedRsIDSet.rsMergeMap != null&& !mergedRsIDSet.rsMergeMap.isEmpty()) {
					TreeSet<String> synonymousSNPID = mergedRsIDSet.rsMergeMap.get(rsID);
					if (synonymousSNPID != null
							&& synonymousSNPID.contains(snp.getRSID())) {
						isSameSNP = true;
					}else{
						discordantPosSNP.append(posFile);
						discordantPosSNP.append('\t');
						discordantPosSNP.append(snp.getRSID());
						discordantPosSNP.append('\t');
						discordantPosSNP.append(rsID);
						discordantPosSNP.append("\n");
						discordantPosSNPNum++;
					}
				}
			} else {
				isSameSNP = true;
			}

			if (isSameSNP) {
				tokenizer.nextToken();
				tokenizer.nextToken();

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				flankSeq = tmpBuffer.toString();

				aAllele = tokenizer.nextToken().trim().charAt(0);
				bAllele = tokenizer.nextToken().trim().charAt(0);

				// '+' compares file alleles directly and '-' through their complements, in either
				// order; alleles that are both 'X' are copied from the file, a mismatch is logged
				// but the flank is still set, and any other strand leaves the SNP unchanged.
				if (snp.getStrand() == '+') {
					if (snp.getAAllele() == 'X' && snp.getBAllele() == 'X') {
						snp.setAAllele(aAllele);
						snp.setBAllele(bAllele);
					} else if ((snp.getAAllele() != aAllele || snp.getBAllele() != bAllele)
							&& (snp.getAAllele() != bAllele || snp.getBAllele() != aAllele)) {
						missMatchedSNP.add(snp.getRSID());
					}

					snp.setFlankingSequence(flankSeq);
				} else if (snp.getStrand() == '-') {
					if (snp.getAAllele() == 'X' && snp.getBAllele() == 'X') {
						snp.setAAllele(LocalString
								.getComplementalChar(aAllele));
						snp.setBAllele(LocalString
								.getComplementalChar(bAllele));
					} else if ((snp.getAAllele() != LocalString
							.getComplementalChar(aAllele) || snp.getBAllele() != LocalString
							.getComplementalChar(bAllele))
							&& (snp.getAAllele() != LocalString
									.getComplementalChar(bAllele) || snp
									.getBAllele() != LocalString
									.getComplementalChar(aAllele))) {
						missMatchedSNP.add(snp.getRSID());
					}

					snp.setFlankingSequence(LocalString
							.getReverseComplementalSquences(flankSeq));
				}
			}

			// After a shared position the list always moves on, so a second list entry at the same
			// position only matches if the file repeats that position.
			listIndex++;
			if (listIndex >= listSNPSize) {
				break;
			}
			snp = annotSNPList.get(listIndex);
			posList = snp.getPhysicalPosition();
		}

		br.close();
		if (missMatchedSNP.size() > 0) {
			StringBuilder missedInfo = new StringBuilder(
					"\nWhen retrieving the flanking sequence from our dbSNP annotation set:");
			missedInfo.append(missMatchedSNP.size());
			missedInfo.append(" have inconsistent allele names although they have the strand information!\n");

			// misSize is the index of the last entry, which exists because the list is not empty
			// here; the last ID is appended without a trailing separator.
			int misSize = missMatchedSNP.size() - 1;
			for (int k = 0; k < misSize; k++) {
				missedInfo.append(missMatchedSNP.get(k));
				missedInfo.append(", ");
			}
			missedInfo.append(missMatchedSNP.get(misSize));

			GlobalVariables.mainView.setBriefRunningInfor(missedInfo.toString());
			GlobalVariables.addInforLog(missedInfo.toString());
		}
		if (discordantPosSNPNum > 0) {
			String info = "\nWhen retrieving the flanking sequence from our dbSNP annotation set:";
			GlobalVariables.mainView.setBriefRunningInfor(info);
			GlobalVariables.addInforLog(info);
			// The header names mapFileName as the column holding the list's own IDs.
			discordantPosSNP
					.insert(0,
							discordantPosSNPNum
									+ " physical positions mapped onto two different SNPs:\nPhysical_position\t"
									+ mapFileName + "\tdbSNP\n");
			GlobalVariables.mainView.setBriefRunningInfor(
					discordantPosSNP.toString(), true);
			GlobalVariables.addInforLog(discordantPosSNP.toString());
		}
	}
}

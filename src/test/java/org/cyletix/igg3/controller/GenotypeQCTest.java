package org.cyletix.igg3.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.bitvector.BitVector;

/**
 * The quality control that preprocessSNPGty runs as the export setting says.
 */
public class GenotypeQCTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Father L1, mother L2 and child L3 of family F1, with the trait "aff"; made the current pedigree. */
	public static PedFile trio(File dir) throws Exception {
		return ped(dir, "FamID IndivID Dad Mom Gender aff Label\nF1 D 0 0 1 1 L1\nF1 M 0 0 2 1 L2\nF1 C D M 1 2 L3\n");
	}

	/** The pedigree file text in dir, made the current pedigree. */
	public static PedFile ped(File dir, String text) throws Exception {
		File file = new File(dir, "ped.txt");
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		PedFile ped = new PedFile();
		ped.setTraitNames(new ArrayList<String>());
		ped.parseIGGPed(file.getPath());
		return GlobalVariables.currentPedFile = ped;
	}

	/** SNP i is "rs<i+1>" on chromosome 1 at positions[i] (cM = bp / 1000), alleles alleles[2i], alleles[2i+1], order i. */
	public static List<AnnotSNP> snps(String alleles, long... positions) {
		List<AnnotSNP> snps = new ArrayList<AnnotSNP>();
		for (int i = 0; i < positions.length; i++) {
			// Dividing by 1000 makes the genetic map a scaled copy of the physical one (100 bp is
			// 0.1 cM), so one trimming interval groups the same SNPs on either map. The order i is
			// the bit index into the genotype vectors.
			snps.add(new AnnotSNP("rs" + (i + 1), 1, positions[i], positions[i] / 1000.0, 0, null, alleles.charAt(2 * i),
					alleles.charAt(2 * i + 1), 0.5, 0.5, i, '+'));
		}
		return snps;
	}

	/** Genotypes of vector length size; calls holds one pair per SNP ("01" = A/B, "--" = missing). */
	public static StatusGtySet gty(int size, List<AnnotSNP> snps, String calls) {
		StatusGtySet g = new StatusGtySet();
		// Vectors take the given size, not the SNP count, so a test can put a SNP's order past the
		// end of a subject's vectors.
		g.paternalChrom = new BitVector(size);
		g.maternalChrom = new BitVector(size);
		g.existence = new BitVector(size);
		// Pairs are matched to SNPs by position. Fewer pairs than SNPs leave the rest unset; for
		// example, "-- --" over four SNPs touches only the first two orders.
		String[] pairs = calls.split(" ");
		for (int i = 0; i < pairs.length; i++) {
			int order = snps.get(i).order;
			// Only a leading '-' marks a call missing, and both chromosome bits are then false.
			g.existence.putQuick(order, pairs[i].charAt(0) != '-');
			g.paternalChrom.putQuick(order, pairs[i].charAt(0) == '1');
			g.maternalChrom.putQuick(order, pairs[i].charAt(1) == '1');
		}
		return g;
	}

	@Test
	public void mendelErrorsMaskedAllMissingRemovedAndTrimmingKeepsEachWindow() throws Exception {
		TestApp.start();
		trio(tmp.getRoot());
		BasicGenetExporter exporter = new BasicGenetExporter();
		ExportSetting setting = new ExportSetting();
		exporter.setExportSetting(setting);

		// rs2: father CT and mother CC cannot have a TT child; rs3 has no genotype
		List<AnnotSNP> list = snps("AGCTAC", 100, 200, 300);
		Map<String, StatusGtySet> map = new HashMap<String, StatusGtySet>();
		map.put("L1", gty(3, list, "00 01 --"));
		map.put("L2", gty(3, list, "11 00 --"));
		map.put("L3", gty(3, list, "01 11 --"));
		setting.setRemoveBadMendel(true);
		setting.setRemoveMissingAll(true);
		// The list and the map are changed in place, and the assertions read both afterwards.
		exporter.preprocessSNPGty(list, map, "1");
		assertFalse(map.get("L3").existence.get(1));
		assertTrue(map.get("L3").existence.get(0));
		// rs2 is left without genotypes once masked
		assertEquals("[rs1]", rsIDs(list));

		// windows of 150 bp: {100, 200} and {300, 400}; in each the first SNP with the most BB
		// genotypes is kept. L2's vectors end before order 64 of the last SNP.
		list = snps("AGAGAGAG", 100, 200, 300, 400);
		// Order 64 falls in the second 64-bit word, past the end of L2's 64-bit vectors.
		list.get(3).order = 64;
		map.clear();
		map.put("L1", gty(65, list, "00 00 11 11"));
		map.put("L2", gty(64, list, "-- --"));
		setting.setRemoveBadMendel(false);
		setting.setRemoveMissingAll(false);
		setting.setTrimingType("Physical Map");
		setting.setTrimmingInterval(0.15);
		exporter.preprocessSNPGty(list, map, "1");
		assertEquals("[rs1, rs3]", rsIDs(list));

		// a chromosome inside one window keeps one SNP
		list = snps("AGAG", 100, 200);
		// The map from the windows case is reused here, with L1's BB calls past both SNPs.
		exporter.preprocessSNPGty(list, map, "1");
		assertEquals("[rs1]", rsIDs(list));

		// the same windows of 0.15 cM on the genetic map
		list = snps("AGAGAGAG", 100, 200, 300, 400);
		setting.setTrimingType("Genetic Map");
		exporter.preprocessSNPGty(list, map, "1");
		assertEquals("[rs1, rs3]", rsIDs(list));
	}

	private static String rsIDs(List<AnnotSNP> list) {
		List<String> ids = new ArrayList<String>();
		for (AnnotSNP snp : list) {
			ids.add(snp.getRSID());
		}
		return ids.toString();
	}
}

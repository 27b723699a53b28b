/*
 * Checks the PHASE input files written by PhaseFiles from the current pedigree and genotype sets.
 * The header lines give the individual count, SNP count, "P" positions and one "S" per SNP; each
 * individual then has an ID line and one 0/1/? line per chromosome copy, where 0 is allele A and 1
 * allele B. The tests cover which trait is written, HapMap individuals added from an integration,
 * and SNPs beyond a short genotype set.
 */
package org.cyletix.igg3.genetformator;

import static org.cyletix.igg3.controller.GenotypeQCTest.*;
import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhaseFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theChosenTraitIsWrittenNotTheFirst() throws Exception {
		// t1 is 1 and t2 is 7.5 for A, so only a written 7.5 shows that the chosen t2 was used.
		ped(tmp.getRoot(), "FamID IndivID Dad Mom Sex t1 t2 Label\nF1 A 0 0 1 1 7.5 L1\n");
		List<AnnotSNP> snps = snps("AG", 100);
		List<String[]> traits = Collections.singletonList(new String[] {"t2", "Quantitative Trait", "0"});
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new PhaseFiles().writeInputFilePhase(bw, null, snps, Collections.singletonMap("L1", gty(1, snps, "01")), null, traits, null);
		new PhaseFiles().writeInputFileUnPhase(bw, snps, Collections.singletonMap("L1", gty(1, snps, "01")), null, traits, null);
		bw.close();
		// Both files carry "7.5#" and F1_A, but the phased writer puts the space before the ID and
		// the unphased writer after it; A/B gives 0 then 1.
		assertEquals("1\n1\nP 100\nS\n7.5# F1_A\n0\n1\n" + "1\n1\nP 100\nS\n7.5#F1_A \n0\n1\n", out.toString());
	}

	@Test
	public void theUnphasedFileCountsItsHapMapIndividuals() throws Exception {
		ped(tmp.getRoot(), "FamID IndivID Dad Mom Sex Label\nF1 A 0 0 1 L1\n");
		File file = tmp.newFile();
		Files.write(file.toPath(), "FID IID dad mom sex pheno\n1463 NA1 0 0 1 0\n1463 NA2 0 0 2 0\n".getBytes());
		PedFile hapPed = new PedFile();
		hapPed.parseHapMapPed(file.getPath());
		Integration integration = new Integration("hap", "JPT+CHB", tmp.getRoot().getPath());
		integration.setHapIndivLabels(new TreeSet<String>(Arrays.asList("NA1", "NA2")));
		List<AnnotSNP> snps = snps("AG", 100);
		Map<String, StatusGtySet> gtys = new HashMap<String, StatusGtySet>();
		gtys.put("L1", gty(1, snps, "01"));
		gtys.put("NA1", gty(1, snps, "11"));
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new PhaseFiles().writeInputFileUnPhase(bw, snps, gtys, hapPed, new ArrayList<String[]>(), integration);
		bw.close();
		// The count 3 is L1 plus NA1 and NA2 from the integration's labels; NA1's BB call is 1 and
		// 1 under 1463_NA1, and NA2, with no genotypes, gets "?" lines and an empty ID.
		assertEquals("3\n1\nP 100\nS\n#F1_A \n0\n1\n#1463_NA1 \n1\n1\n?\n?\n\n", out.toString());
	}

	@Test
	public void theUnphasedFileWritesSNPsBeyondAShortGenotypeSetAsMissing() throws Exception {
		ped(tmp.getRoot(), "FamID IndivID Dad Mom Sex Label\nF1 A 0 0 1 L1\n");
		List<AnnotSNP> snps = snps("AGCT", 100, 200);
		// Order 64 lies beyond the one-bit vectors given to L1 below.
		snps.get(1).order = 64;
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new PhaseFiles().writeInputFileUnPhase(bw, snps, Collections.singletonMap("L1", gty(1, snps.subList(0, 1), "01")), null,
				new ArrayList<String[]>(), null);
		bw.close();
		// Each copy line has a character per SNP, so rs2 beyond L1's vectors appears as "?" after
		// 0 and 1.
		assertEquals("1\n2\nP 100 200\nSS\n#F1_A \n0?\n1?\n", out.toString());
	}
}

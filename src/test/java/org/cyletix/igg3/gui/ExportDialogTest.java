package org.cyletix.igg3.gui;

import static org.cyletix.igg3.controller.GenotypeQCTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.controller.RoutineGenetExporter;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.StatusGtySet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each format of the export dialog, on one chromosome of a trio and a HapMap individual.
 */
public class ExportDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String CHILD = "F1 C D M 1 2 A G T T C C\n", HAP = "H1 NA99907 0 0 2 0 G G C T A A\n";

	/** Format, "n" for numbered alleles, then pairs of file suffix and expected text. */
	static final String[][] CASES = {
		{"PLINK", "", ".ped", CHILD + HAP, ".map", "1 rs3 0.3 300\n"},
		{"PLINK Binary", "", ".fam", "F1 C D M 1 2\nH1 NA99907 0 0 2 0\n", ".bim", "1 rs1 0.1 100 A G\n",
			".bed", "\u006c\u001b\u0001\u00ec\u00b2\u0039"},
		{"Merlin", "n", ".ped", "F1 C D M 1 2 1 2 2 2 2 2\n", ".dat", "A aff\nM  rs1\n", ".map", "1   rs1  0.1\n",
			".freq", "M  rs1\nF  0.5 0.5\nM  rs2\nF  0.5 0.5\n", ".allele2number.txt", "1 100 rs1 A G\n1 200 rs2 C T\n"},
		{"Merlin by Chromosome", "", ".1.ped", "F1 C D M 1 2 1 2 2 2 2 2\n", ".1.dat", "A aff\nM  rs1\n"},
		{"HapMap Genotype", "", ".1.gty", "rs1 A/G 1 100 AA GG AG GG\n"},
		{"Mega2", "", ".1.ped", CHILD + HAP, ".1.map", "1 0.1 rs1\n", ".1.dat", "4 0 0 5"},
		{"LINKAGE", "", ".1.ped", CHILD, ".1.dat", "# rs3 << ALLELE NUMBERS, NO. OF ALLELES\n0.999  0.001 "},
		{"SOLAR", "", ".ped", "F1,C,D,M,1\n", ".phen", "F1,C,2\nH1,NA99907,0\n", ".1.mark",
			"F1,C,1/2,2/2,2/2\nH1,NA99907,2/2,1/2,1/1\n", ".1.freq", "rs1, 1, 0.5, 2, 0.5\nrs2, 1, 0.5, 2, 0.5\n"},
		{"BIMBAM", "", ".1.geno", "rs1,AA,GG,AG\n", ".1.pos", "rs3,300\n", ".aff.pheno", "1\n1\n2\n",
			".1.hapmap.geno", "rs2,CT\n", ".aff.hapmap.pheno", "0\n"},
		{"Haploview", "", ".1.info", "rs1  100\nrs2", ".1.ped", CHILD},
		{"Beagle", "", ".1.bgl", "I id L1 L1 L2 L2 L3 L3\nA aff 1 1 1 1 2 2\nM rs1 A A G G A G\nM rs2 C T C C T T\nM rs3 ? ? A C C C\n",
			".1.hapmap.bgl", "I id NA99907 NA99907\nA aff 0 0\nM rs1 G G\n", ".1.markers", "rs3 300 A C\n"},
		{"PHASE", "", ".1.inp", "P 100 200 300\nSSS\n1#F1_D \n00?\n01?\n", ".1.inp", "2#F1_C \n011\n111\n0#H1_NA99907 \n100\n110\n"},
		{"IMPUTE", "", ".1.study.gens", "SNP1 rs1 100 A G 1 0 0 0 0 1 0 1 0\nSNP2 rs2 200 C T 0 1 0 1 0 0 0 0 1\nSNP3 rs3 300 A C 0 0 0",
			".study.sample", "ID_1 ID_2 missing aff\n0 0 0 B\nF1 D 0.0 1\n", ".1.study.strand", "300 +\n", ".1.hapmap.legend",
			"rs1 100 A G\n", ".1.hapmap.haps", "1 1\n0 1\n0 0\n", ".impute2.sh", "-h ./t.1.hapmap.haps -l ./t.1.hapmap.legend -g ./t.1.study.gens -strand_g ./t.1.study.strand  -int 1 5000001"}};

	@Test
	public void everyFormatWritesTheGenotypes() throws Exception {
		TestApp.start();
		trio(tmp.getRoot());
		List<AnnotSNP> list = snps("AGCTAC", 100, 200, 300);
		list.get(1).setAAlleleFreq(-0.5);
		list.get(2).setAAlleleFreq(1);
		Map<String, StatusGtySet> map = new HashMap<String, StatusGtySet>();
		map.put("L1", gty(3, list, "00 01 --"));
		map.put("L2", gty(3, list, "11 00 01"));
		map.put("L3", gty(3, list, "01 11 11"));
		map.put("NA99907", gty(3, list, "11 01 00"));
		ChromSNPGtySet chrom = new ChromSNPGtySet();
		chrom.setChromName("1");
		chrom.setSnpInfoList(list);
		chrom.setIndiviGty(map);
		File result = tmp.newFolder("result");
		chrom.saveAllObjectsAndClear(result.getPath(), 4);
		Integration integration = new Integration("i", "CEU", result.getPath());
		integration.addAChromResult("1 SNP#3");
		integration.setHapMapSet(true);
		integration.addHapIndivLabel("NA99907");
		File hap3Sample = new File("resources/hapmap/pedinfor/hap3Sample.txt");
		byte[] original = hap3Sample.exists() ? Files.readAllBytes(hap3Sample.toPath()) : null;
		hap3Sample.getParentFile().mkdirs();
		FileWriter w = new FileWriter(hap3Sample, true);
		w.write("\nH1 NA99907 0 0 2\n");
		w.close();
		try {
			exportEachFormat(integration);
		} finally {
			if (original == null) {
				hap3Sample.delete();
			} else {
				Files.write(hap3Sample.toPath(), original);
			}
		}
	}

	private void exportEachFormat(Integration integration) throws Exception {
		String out = tmp.newFolder("out").getPath() + File.separator;
		for (String[] c : CASES) {
			ExportSetting setting = new ExportSetting();
			setting.setExportPath(out);
			setting.setPrefixFileName("t");
			setting.setNumberAllele(c[1].equals("n"));
			setting.addTraitProper(new String[] {"aff", "Affection Status", "0"});
			RoutineGenetExporter exporter = new RoutineGenetExporter();
			exporter.setExportSetting(setting);
			exporter.setIntegration(integration);
			assertTrue(ExportDialog.export(exporter, c[0]).startsWith("Files are expored into"));
			for (int i = 2; i < c.length; i += 2) {
				String text = new String(Files.readAllBytes(new File(out + "t" + c[i]).toPath()), StandardCharsets.ISO_8859_1);
				assertTrue(c[0] + " " + c[i] + ":\n" + text, text.contains(c[i + 1]));
			}
		}
		assertEquals(ExportDialog.FORMATS.length, CASES.length);
		assertFalse(String.join(" ", new File(out).list()).contains(".tmp"));

		// regions: only rs2 and rs3 lie in 1:150-300
		ExportSetting setting = new ExportSetting();
		setting.setExportPath(out);
		setting.setPrefixFileName("r");
		setting.setSelectedRegions(ExportDialog.parseRegions("1:150-300 X"));
		RoutineGenetExporter exporter = new RoutineGenetExporter();
		exporter.setExportSetting(setting);
		exporter.setIntegration(integration);
		exporter.exportPlink();
		assertEquals("1 rs2 0.2 200\n1 rs3 0.3 300\n", new String(Files.readAllBytes(new File(out + "r.map").toPath())));

		// LINKAGE with a genetic map and the frequency file as.frq.txt, which lacks rs3
		Files.write(new File(out + "map1.txt").toPath(), "position rate cM\n100 1 0.1\n300 1 0.3\n".getBytes());
		File freq = new File("as.frq.txt");
		Files.write(freq.toPath(), "chr\tpos\talleles\tfreq\n1\t200\tC/T\t0.4\n".getBytes());
		exporter.setGeneticMapFile(out + "map#.txt");
		try {
			exporter.exportLinkage();
		} finally {
			freq.delete();
		}
		assertTrue(new String(Files.readAllBytes(new File(out + "r.1.dat").toPath())).contains("0.6  0.4 << GENE FREQUENCIES C T\n"
				+ "3   2 # rs3 << ALLELE NUMBERS, NO. OF ALLELES\n0.999  0.001 << GENE FREQUENCIES A C\n"));
	}
}

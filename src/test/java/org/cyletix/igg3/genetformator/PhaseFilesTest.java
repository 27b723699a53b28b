package org.cyletix.igg3.genetformator;

import static org.cyletix.igg3.controller.GenotypeQCTest.*;
import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.PedFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhaseFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theChosenTraitIsWrittenNotTheFirst() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "FamID IndivID Dad Mom Sex t1 t2 Label\nF1 A 0 0 1 1 7.5 L1\n".getBytes());
		GlobalVariables.currentPedFile = new PedFile();
		GlobalVariables.currentPedFile.setTraitNames(new ArrayList<String>());
		GlobalVariables.currentPedFile.parseIGGPed(file.getPath());
		List<AnnotSNP> snps = snps("AG", 100);
		List<String[]> traits = Collections.singletonList(new String[] {"t2", "Quantitative Trait", "0"});
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new PhaseFiles().writeInputFilePhase(bw, null, snps, Collections.singletonMap("L1", gty(1, snps, "01")), null, traits, null);
		new PhaseFiles().writeInputFileUnPhase(bw, snps, Collections.singletonMap("L1", gty(1, snps, "01")), null, traits, null);
		bw.close();
		assertEquals("1\n1\nP 100\nS\n7.5# F1_A\n0\n1\n" + "1\n1\nP 100\nS\n7.5#F1_A \n0\n1\n", out.toString());
	}
}

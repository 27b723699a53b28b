/*
 * Writes a Beagle file for one SNP and a family of two where only L1 has genotypes and the second
 * member's label column is 0.
 */
package org.cyletix.igg3.genetformator;

import static org.cyletix.igg3.controller.GenotypeQCTest.*;
import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cyletix.igg3.entity.AnnotSNP;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeagleFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMemberWithoutChipLabelIsWrittenAsMissing() throws Exception {
		ped(tmp.getRoot(), "FamID IndivID Dad Mom Sex t1 Label\nF1 A 0 0 1 1 L1\nF1 B 0 0 2 2 0\n");
		List<AnnotSNP> snps = snps("AG", 100);
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		new BeagleFiles().writeBeagleFile(bw, new BufferedWriter(new StringWriter()), snps,
				Collections.singletonMap("L1", gty(1, snps, "01")), null, new ArrayList<String[]>());
		bw.close();
		// L1's A/B call at rs1 is written as the alleles A and G, and the member without a chip
		// label as "? ?".
		assertEquals("I id L1 L1 -1 -1\nM rs1 A G ? ?\n", out.toString());
	}
}

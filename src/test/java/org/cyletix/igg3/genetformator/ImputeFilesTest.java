/*
 * Compares L1's project calls with one imputed set over SNP indices 0 and 1: AB against BB at rs1
 * disagrees, and rs2 is AA against a missing imputed call.
 */
package org.cyletix.igg3.genetformator;

import static org.cyletix.igg3.controller.GenotypeQCTest.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.cyletix.igg3.entity.AnnotSNP;
import org.junit.Test;

public class ImputeFilesTest {

	@Test
	public void aHeterozygoteAgainstHomozygousBIsDiscordantAndRatesArePerSNP() {
		List<AnnotSNP> snps = snps("AGCT", 100, 200);
		// L1 is A/B then A/A in the project; the imputed set has B/B then nothing
		double[] rates = new ImputeFiles().compareGtySets(Arrays.asList("L1"), Collections.singletonMap("L1", gty(2, snps, "01 00")),
				Arrays.asList(gty(2, snps, "11 --")), new HashSet<Integer>(Arrays.asList(0, 1)));
		// Each of rates[0] and rates[2] is one of two SNPs.
		assertEquals(0.5, rates[0], 0);
		assertEquals(0.5, rates[2], 0);
	}
}

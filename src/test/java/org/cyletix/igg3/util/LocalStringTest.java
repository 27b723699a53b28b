/*
 * Checks the base complement helpers of LocalString, where reverse complementing "ACGT[A/G]TTGA"
 * gives "TCAA[C/T]ACGT", and checks its numeric test, which accepts "0.35" and rejects "-".
 */
package org.cyletix.igg3.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalStringTest {
	@Test
	public void complements() {
		assertTrue(LocalString.isComplementalChar('A', 'T') && LocalString.isComplementalChar('G', 'C'));
		assertFalse(LocalString.isComplementalChar('A', 'G') || LocalString.isComplementalChar('N', 'N'));
		assertEquals('C', LocalString.getComplementalChar('G'));
		assertEquals("TCAA[C/T]ACGT", LocalString.getReverseComplementalSquences("ACGT[A/G]TTGA"));
		assertTrue(LocalString.isRightSideSameSequences("GGACGT", "TTACGT", 4));
		assertTrue(LocalString.isLeftSideComplementalSquences("ACGTAA", "TGCAGG", 4));
		assertFalse(LocalString.isLeftSideSameSequences("ACGTAA", "ACGAAA", 4));
		assertTrue(LocalString.isNumeric("0.35") && !LocalString.isNumeric("-"));
	}
}

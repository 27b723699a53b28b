package org.cyletix.igg3.util;

/**
 * String helpers for alleles and flanking sequences.
 */
public class LocalString {

	/**
	 * True iff the two bases pair: A/T or C/G.
	 */
	public static boolean isComplementalChar(char a, char b) {
		// a != b is needed because other characters map to themselves; without it 'N' with 'N'
		// would count as a pair.
		return a != b && getComplementalChar(a) == b;
	}

	/**
	 * A and T, C and G swap (either case); any other character is returned unchanged.
	 */
	public static char getComplementalChar(char c) {
		switch (c) {
			case 'A': return 'T';
			case 'T': return 'A';
			case 'C': return 'G';
			case 'G': return 'C';
			case 'a': return 't';
			case 't': return 'a';
			case 'c': return 'g';
			case 'g': return 'c';
			// Covers 'N', '[', ']', '/' and the like.
			default: return c;
		}
	}

	/**
	 * Reverse complement of a flanking sequence. "[" and "]" swap, so left[A/G]right keeps its
	 * form: ACGT[A/G]TTGA becomes TCAA[C/T]ACGT.
	 */
	public static String getReverseComplementalSquences(String seq) {
		StringBuilder result = new StringBuilder(seq.length());
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			// The brackets must swap because reversing puts ']' first.
			result.append(c == '[' ? ']' : c == ']' ? '[' : getComplementalChar(c));
		}
		return result.toString();
	}

	/**
	 * The last len characters of both sequences are equal.
	 */
	public static boolean isRightSideSameSequences(String seq1, String seq2, int len) {
		return isSideMatched(seq1, seq2, len, true, false);
	}

	/**
	 * The first len characters of both sequences are equal.
	 */
	public static boolean isLeftSideSameSequences(String seq1, String seq2, int len) {
		return isSideMatched(seq1, seq2, len, false, false);
	}

	/**
	 * The last len characters of both sequences pair base by base.
	 */
	public static boolean isRightSideComplementalSquences(String seq1, String seq2, int len) {
		return isSideMatched(seq1, seq2, len, true, true);
	}

	/**
	 * The first len characters of both sequences pair base by base.
	 */
	public static boolean isLeftSideComplementalSquences(String seq1, String seq2, int len) {
		return isSideMatched(seq1, seq2, len, false, true);
	}

	private static boolean isSideMatched(String seq1, String seq2, int len, boolean right, boolean complemental) {
		// A sequence shorter than len never matches. A len of 0 or less always matches.
		if (seq1.length() < len || seq2.length() < len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			// The right side is compared from the last character inward.
			char c1 = right ? seq1.charAt(seq1.length() - 1 - i) : seq1.charAt(i);
			char c2 = right ? seq2.charAt(seq2.length() - 1 - i) : seq2.charAt(i);
			if (complemental ? !isComplementalChar(c1, c2) : c1 != c2) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNumeric(String str) {
		try {
			// Accepts whatever Double.parseDouble takes, e.g. "NaN", "1e5" and surrounding spaces.
			// A null string throws NullPointerException, which is not caught.
			Double.parseDouble(str);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
}

package org.cyletix.igg3.entity;

import java.util.Comparator;

/**
 * Orders SNPs by ascending physical position.
 */
public class SNPPosiComparator implements Comparator<AnnotSNP> {
	public int compare(AnnotSNP snp1, AnnotSNP snp2) {
		// Long.compare cannot overflow, which a subtraction of two positions could, with its sign
		// going wrong. Equal positions give 0.
		return Long.compare(snp1.getPhysicalPosition(), snp2.getPhysicalPosition());
	}
}

package org.cyletix.igg3;

/**
 * Names shared by the integrators, readers and dialogs.
 */
public interface Constants {

	/**
	 * Chromosome names in the order of their numbers 1..26 (X=23, Y=24, XY=25, MT=26).
	 */
	String[] CHROM_NAME = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
			"18", "19", "20", "21", "22", "X", "Y", "XY", "MT" };

	/**
	 * Chip names, also the base names of resources/chip_annotation/<chip>.txt. Affymetrix chips are merged before
	 * Illumina chips, in this order.
	 */
	String[] AFFY_CHIPS = { "Affy_Mapping10K", "Affy_Mapping250K_Nsp", "Affy_GenomeWideSNP_6" };

	/**
	 * Illumina chips, merged after every Affymetrix chip and in this order. Each name is also the
	 * base name of a resources/chip_annotation/<chip>.txt file, so renaming one breaks its lookup.
	 */
	String[] ILLUMINA_CHIPS = { "Illumina_HumanHap300", "Illumina_HumanHap550", "Illumina_HumanHap1M" };

	/**
	 * Every chip, from the smallest to the largest number of SNPs.
	 */
	String[] ALL_CHIP_InSizeOrder = { "Affy_Mapping10K", "Affy_Mapping250K_Nsp", "Illumina_HumanHap300",
			"Illumina_HumanHap550", "Affy_GenomeWideSNP_6", "Illumina_HumanHap1M" };

	/**
	 * The per-chromosome dbSNP annotation files resources/hapmap/<name>.
	 */
	String[] HAPMAP_ANNO = CHROM_NAME;

	/**
	 * Population tags in HapMap file names.
	 */
	String[] HAPMAP_POPULATIONS = { "ASW", "CEU", "CHB", "CHD", "GIH", "JPT", "LWK", "MEX", "MKK", "TSI", "YRI",
			"JPT+CHB" };
}

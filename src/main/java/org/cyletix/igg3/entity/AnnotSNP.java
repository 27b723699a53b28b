/*
 * One annotated SNP: rs ID, chromosome number, position, genetic map value, flanking sequence, A
 * and B alleles, A-allele frequency, strand and bit order. It is Serializable so its lists can be
 * saved in the chromosome result files. The twelve-argument constructor delegates to the
 * six-argument one and then sets the remaining fields.
 */
package org.cyletix.igg3.entity;

import java.io.Serializable;

/**
 * One annotated SNP. order is the bit index of the SNP in every StatusGtySet of its chromosome.
 */
public class AnnotSNP implements Serializable {
	private static final long serialVersionUID = 1L;
	private String rsID;
	private int chromosomeNum;
	private long physicalPosition;
	private double decodeGeneticMap;
	private String flankingSequence;
	private char aAllele;
	private char bAllele;
	private double aAlleleFreq;
	private char strand;
	/**
	 * Public and mutable. Readers such as CommonGenetDatasetIntegrator set it to the SNP's index
	 * in its chromosome list, and it must stay the bit index used in that chromosome's
	 * StatusGtySets.
	 */
	public int order;

	public AnnotSNP(String rsID, int chromNum, long pos, double decodeGeneticMap, int probeSetID, String flank, char a, char b, double aFreq, double bFreq, int order, char strand) {
		this(rsID, chromNum, pos, decodeGeneticMap, a, b);
		this.flankingSequence = flank;
		this.aAlleleFreq = aFreq;
		this.order = order;
		this.strand = strand;
	}

	/**
	 * Leaves flankingSequence null, aAlleleFreq 0, order 0 and strand '\0' by Java defaults.
	 */
	public AnnotSNP(String rsID, int chromNum, long pos, double geneticMap, char a, char b) {
		this.rsID = rsID;
		this.chromosomeNum = chromNum;
		this.physicalPosition = pos;
		this.decodeGeneticMap = geneticMap;
		this.aAllele = a;
		this.bAllele = b;
	}

	public String getRSID() {
		return rsID;
	}
	public void setRSID(String rsID) {
		this.rsID = rsID;
	}
	public int getChromosomeNum() {
		return chromosomeNum;
	}
	public long getPhysicalPosition() {
		return physicalPosition;
	}
	public double getDecodeGeneticMap() {
		return decodeGeneticMap;
	}
	public String getFlankingSequence() {
		return flankingSequence;
	}
	public void setFlankingSequence(String flankingSequence) {
		this.flankingSequence = flankingSequence;
	}
	public char getAAllele() {
		return aAllele;
	}
	public void setAAllele(char aAllele) {
		this.aAllele = aAllele;
	}
	public char getBAllele() {
		return bAllele;
	}
	public void setBAllele(char bAllele) {
		this.bAllele = bAllele;
	}
	public double getAAlleleFreq() {
		return aAlleleFreq;
	}
	public void setAAlleleFreq(double aAlleleFreq) {
		this.aAlleleFreq = aAlleleFreq;
	}
	public char getStrand() {
		return strand;
	}
	public void setStrand(char strand) {
		this.strand = strand;
	}
}

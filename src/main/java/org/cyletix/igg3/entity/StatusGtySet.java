package org.cyletix.igg3.entity;

import java.io.Serializable;

import cern.colt.bitvector.BitVector;

/**
 * Genotypes of one subject, indexed by AnnotSNP.order. existence marks a call; a set paternal or
 * maternal bit means that allele is B.
 */
public class StatusGtySet implements Serializable {
	private static final long serialVersionUID = 1L;
	public BitVector paternalChrom;
	public BitVector maternalChrom;
	/**
	 * The paternal and maternal bits only mean something where existence is set; elsewhere there
	 * is no call.
	 */
	public BitVector existence;
}

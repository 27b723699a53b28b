/*
 * Holds one named set of genotype input files (pedigree, map and PLINK binary file names) with the
 * column indexes for chromosome, rs ID and position and a strand code, all read and written
 * through plain getters and setters. toString returns the name.
 */
package org.cyletix.igg3.entity;

public class CommonGenetFileSet {
	protected String pedigreeFileName;
	protected String mapFileName;
	protected String plinkBinaryFileName;
	/**
	 * Stays at -1 when the name-only constructor is used; only the full constructor or setStrand
	 * replaces it.
	 */
	protected int strand=-1;
	protected int chromIndex;
	protected int posIndex;
	protected String name;
	protected int rsIndex;

	public String getPlinkBinaryFileName() {
		return plinkBinaryFileName;
	}
	public void setPlinkBinaryFileName(String plinkBinaryFileName) {
		this.plinkBinaryFileName = plinkBinaryFileName;
	}
	public int getRsIndex() {
		return rsIndex;
	}
	public void setRsIndex(int rsIndex) {
		this.rsIndex = rsIndex;
	}
	/**
	 * Leaves every file name null and the three column indexes at 0, so they must be filled in
	 * through the setters.
	 */
	public CommonGenetFileSet(String name){
		this.name=name;
	}
	public String toString(){
		return name;
	}
	/**
	 * Sets every field except the PLINK binary file name, which stays null until
	 * setPlinkBinaryFileName is called.
	 */
	public CommonGenetFileSet(String name, String pedigreeFileName, String mapFileName, int strand, int chromIndex, int rsIndex, int posIndex){
		this.pedigreeFileName=pedigreeFileName;
		this.mapFileName=mapFileName;
		this.strand=strand;
		this.chromIndex=chromIndex;
		this.posIndex=posIndex;
		this.rsIndex=rsIndex;
		this.name=name;

	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPosIndex() {
		return posIndex;
	}
	public void setPosIndex(int posIndex) {
		this.posIndex = posIndex;
	}
	public int getChromIndex() {
		return chromIndex;
	}
	public void setChromIndex(int chromIndex) {
		this.chromIndex = chromIndex;
	}
	public int getStrand() {
		return strand;
	}
	public void setStrand(int strand) {
		this.strand = strand;
	}
	public String getMapFileName() {
		return mapFileName;
	}
	public void setMapFileName(String mapFileName) {
		this.mapFileName = mapFileName;
	}
	public String getPedigreeFileName() {
		return pedigreeFileName;
	}
	public void setPedigreeFileName(String PedigreeFileName) {
		this.pedigreeFileName = PedigreeFileName;
	}


}

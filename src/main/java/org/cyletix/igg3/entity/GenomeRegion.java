/*
 * Pairs a type string with a chromosome number stored as a short.
 */
package org.cyletix.igg3.entity;

public class GenomeRegion {
	private String type;
	private short chromsome;
	public short getChromsome() {
		return chromsome;
	}
	public void setChromsome(short chromsome) {
		this.chromsome = chromsome;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

}

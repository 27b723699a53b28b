/*
 * A serializable bean for one individual, with string IDs for family, self and both parents, an
 * int gender, a chip label and an ordered list of trait values, each field set and read through
 * plain accessors.
 */
package org.cyletix.igg3.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One pedigree row. Parent ID "0" means unknown.
 */
public class Individual implements Serializable {
	private static final long serialVersionUID = 1L;
	private String familyID;
	private String individualID;
	private String dadID;
	private String momID;
	private int gender;
	private String labelInChip;
	/**
	 * The list is created here and never reassigned, so it is never null and starts empty; traits
	 * keep the order in which addTrait is called.
	 */
	private List<String> traits = new ArrayList<String>();

	public String getFamilyID() {
		return familyID;
	}
	public void setFamilyID(String familyID) {
		this.familyID = familyID;
	}
	public String getIndividualID() {
		return individualID;
	}
	public void setIndividualID(String individualID) {
		this.individualID = individualID;
	}
	public String getDadID() {
		return dadID;
	}
	public void setDadID(String dadID) {
		this.dadID = dadID;
	}
	public String getMomID() {
		return momID;
	}
	public void setMomID(String momID) {
		this.momID = momID;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public String getLabelInChip() {
		return labelInChip;
	}
	public void setLabelInChip(String labelInChip) {
		this.labelInChip = labelInChip;
	}
	public void addTrait(String trait) {
		traits.add(trait);
	}
	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes this
	 * individual's traits.
	 */
	public List<String> getTraits() {
		return traits;
	}
}

/*
 * Holds the options for one export run: trimming type and interval, filters for bad Mendelian
 * checks and fully missing data, allele numbering, per-chromosome splitting, output path and file
 * prefix, tool name, missing-genotype code, trait properties and selected regions. Values are only
 * stored and returned; none is checked.
 */
package org.cyletix.igg3.entity;

import cern.colt.list.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportSetting {
    private String trimmingType;
    private double trimmingInterval;
    private boolean removeBadMendel;
    private boolean removeMissingAll;
    private boolean correctAnnoFreq;
    private boolean numberAllele;
    private boolean separateByChrom;
    private String exportPath;
    private String prefixFileName;
    private String toolName;
    private String missingGty;
    private List<String[]> traitProper;
    /**
     * Region lists keyed by string, null until setSelectedRegions is called. The field is
     * package-private, so classes in this package can reach it directly.
     */
    Map<String,LongArrayList> selectedRegions;

    /**
     * Holds the character '0' until setStrandOut is called.
     */
    private char strandOut = '0';

    public char getStrandOut() {
		return strandOut;
	}

	public void setStrandOut(char strandOut) {
		this.strandOut = strandOut;
	}

	/**
	 * Returns the stored map itself, so a caller's edits change this setting.
	 */
	public Map<String,LongArrayList> getSelectedRegions() {
		return selectedRegions;
	}

	public void setSelectedRegions(Map<String,LongArrayList> selectedRegions) {
		this.selectedRegions=selectedRegions;
	}

	public boolean isSeparateByChrom() {
	return separateByChrom;
    }

    public void setSeparateByChrom(boolean separateByChrom) {
	this.separateByChrom = separateByChrom;
    }

    public ExportSetting() {
	// The list is created here so that addTraitProper works on a fresh object; it starts empty.
	traitProper = new ArrayList<String[]>();
    }

    public boolean isCorrectAnnoFreq() {
	return correctAnnoFreq;
    }

    public void setCorrectAnnoFreq(boolean correctAnnoFreq) {
	this.correctAnnoFreq = correctAnnoFreq;
    }

    public String getExportPath() {
	return exportPath;
    }

    public void setExportPath(String exportPath) {
	this.exportPath = exportPath;
    }

    public String getMissingGty() {
	return missingGty;
    }

    public void setMissingGty(String missingGty) {
	this.missingGty = missingGty;
    }

    public boolean isNumberAllele() {
	return numberAllele;
    }

    public void setNumberAllele(boolean numberAllele) {
	this.numberAllele = numberAllele;
    }

    public String getPrefixFileName() {
	return prefixFileName;
    }

    public void setPrefixFileName(String prefixFileName) {
	this.prefixFileName = prefixFileName;
    }

    public boolean isRemoveBadMendel() {
	return removeBadMendel;
    }

    public void setRemoveBadMendel(boolean removeBadMendel) {
	this.removeBadMendel = removeBadMendel;
    }

    public boolean isRemoveMissingAll() {
	return removeMissingAll;
    }

    public void setRemoveMissingAll(boolean removeMissingAll) {
	this.removeMissingAll = removeMissingAll;
    }

    public String getToolName() {
	return toolName;
    }

    public void setToolName(String toolName) {
	this.toolName = toolName;
    }

    /**
     * Returns the live list, so appending to it has the same effect as addTraitProper.
     */
    public List<String[]> getTraitProper() {
	return traitProper;
    }

    /**
     * Each call appends one array in call order; duplicates are kept.
     */
    public void addTraitProper(String[] traitProper) {
	this.traitProper.add(traitProper);
    }

    /**
     * The getTrimingType and setTrimingType pair reads and writes the trimmingType field.
     */
    public String getTrimingType() {
	return trimmingType;
    }

    public void setTrimingType(String trimingType) {
	this.trimmingType = trimingType;
    }

    public double getTrimmingInterval() {
	return trimmingInterval;
    }

    public void setTrimmingInterval(double trimmingInterval) {
	this.trimmingInterval = trimmingInterval;
    }

}

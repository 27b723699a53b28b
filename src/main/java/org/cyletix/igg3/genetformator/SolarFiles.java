/*
 * Writes SOLAR input files as text through the given BufferedWriter: comma-separated pedigree,
 * phenotype and marker tables, a tab-separated genetic map and an allele frequency list. The
 * pedigree, phenotype and marker methods emit project individuals first, in the label order of
 * GlobalVariables.currentPedFile, then, when a HapMap pedigree is passed, the HapMap individuals
 * in the Integration's label order, so rows line up across those files. Genotypes are read from
 * per-individual StatusGtySet bit sets at each SNP's order index. The genetic map and allele
 * frequency writers close the writer; the other three leave it open for the caller.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

public class SolarFiles {
    /**
     * Header, then one row per individual: family, individual, father and mother IDs and sex as
     * written by String.valueOf on the gender value.
     */
    public void writePedigreeFileSolar(BufferedWriter bw, Integration integration, PedFile hapPed) throws Exception {
	bw.write("FAMID,ID,FA,MO,SEX\n");

	Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();
	List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();

	int i;

	int indiviSize = prjIndiLabels.size();
	Individual indiv;
	for (i=0; i<indiviSize; i++){
	    indiv = prjIndivMap.get(prjIndiLabels.get(i));
	    bw.write(indiv.getFamilyID());
		bw.write(",");
		bw.write(indiv.getIndividualID());
		bw.write(",");
	    bw.write(indiv.getDadID());
		bw.write(",");
	    bw.write(indiv.getMomID());
		bw.write(",");
	    bw.write(String.valueOf(indiv.getGender()));
	    bw.write("\n");
	}

	//Then write down information from HapMap project
	if (hapPed != null){
	    Iterator hapIndiLabelIter = integration.getHapIndivLabels().iterator();
	    Map<String, Individual> hapIndivMap = hapPed.getAllIndividuals();
	    while (hapIndiLabelIter.hasNext()){
		// Each label from the Integration must be a key of the HapMap pedigree's individual map,
		// since the returned Individual is used directly.
		indiv = hapIndivMap.get(hapIndiLabelIter.next());
		bw.write(indiv.getFamilyID());
	    bw.write(",");
	    bw.write(indiv.getIndividualID());
	    bw.write(",");
		bw.write(indiv.getDadID());
	    bw.write(",");
		bw.write(indiv.getMomID());
	    bw.write(",");
		bw.write(String.valueOf(indiv.getGender()));
		bw.write("\n");
	    }
	}
    }

    /**
     * A header of FAMID, ID and the first element of each outTraits entry, then one row per
     * individual with those trait values in the same order.
     */
    public void writePhenotypeFileSolar(BufferedWriter bw, Integration integration, PedFile hapPed, List<String[]> outTraits) throws Exception {
	int i,j;
	String[] cell = null;

	bw.write("FAMID,ID");
	List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
	int traitSize = outTraits.size();
	int[] traitIndex = new int[traitSize];
	int allTraitSize = avaiTrais.size();
	//from here on traitSize is the index of the last trait, -1 when there is none
	traitSize--;
	for (i=0; i<=traitSize; i++){
	    cell = outTraits.get(i);
	    for (j=0; j<allTraitSize; j++){
		// Trait names are matched against the project's trait list so traitIndex[i] holds the
		// column to read from each Individual's trait list.
		if (cell[0].equals(avaiTrais.get(j))){
		    traitIndex[i] = j;
		    break;
		}
	    }
	    bw.write(",");
	    bw.write(cell[0]);
	}
	bw.write("\n");

	Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();
	List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();

	int indiviSize = prjIndiLabels.size();
	Individual indiv;
	for (i=0; i<indiviSize; i++){
	    indiv = prjIndivMap.get(prjIndiLabels.get(i));
	    bw.write(indiv.getFamilyID());
	    bw.write(",");
	    bw.write(indiv.getIndividualID());
	    // With three traits traitSize is now 2: columns 0 and 1 are each followed by a comma and
	    // column 2 ends the row, so no trailing comma is written.
	    if (traitSize<0){
		//do not write trait info
	    } else {
		bw.write(",");
		for (j=0; j<traitSize; j++){
		    bw.write(indiv.getTraits().get(traitIndex[j]));
		    bw.write(",");
		}
		bw.write(indiv.getTraits().get(traitIndex[traitSize]));
	    }
	    bw.write("\n");
	}

	//Then write down information from HapMap project
	if (hapPed != null){
	    Iterator<String> hapIndiLabelIter = integration.getHapIndivLabels().iterator();
	    Map<String, Individual> hapIndivMap = hapPed.getAllIndividuals();
	    while (hapIndiLabelIter.hasNext()){
		indiv = hapIndivMap.get(hapIndiLabelIter.next());
		bw.write(indiv.getFamilyID());
		bw.write(",");
		bw.write(indiv.getIndividualID());
		if (traitSize<0){
		    //do not write trait info
		} else {
		    // HapMap individuals carry no project traits; every HapMap row gets the third element
		    // of each outTraits entry, the same values on every row.
		    bw.write(",");
		    for (j=0; j<traitSize; j++){
			bw.write(outTraits.get(j)[2]);
			bw.write(",");
		    }
		    bw.write(outTraits.get(traitSize)[2]);
		}
		bw.write("\n");
	    }
	}
    }

    /**
     * First line is the chromosome name, then one "rsID<TAB>position" line per SNP with positions
     * forced upward so none repeats or falls below the last written one.
     */
    public void writeGeneticMapFileSolar(BufferedWriter bw, String chr, List<AnnotSNP> snpInfo) throws Exception{

	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);

	int snpInfoSize=0;
	snpInfoSize = snpInfo.size();
	AnnotSNP snpInfoRow = null;
	AnnotSNP tmpSnpInfoRow = null;
	double lastPosotion = -1;
	double currentPostion = -1;
	double incTime=1;
	bw.write(chr);
	bw.write("\n");
	for (int k=0; k<snpInfoSize; k++){
	    snpInfoRow = snpInfo.get(k);
	    bw.write(snpInfoRow.getRSID());
	    bw.write("\t");
	    // A negative map value prints 0.0 and leaves lastPosotion untouched, so the next SNP is
	    // compared with the last valid position.
	    if (snpInfoRow.getDecodeGeneticMap()<0){
		bw.write("0.0\n");
	    }else{
		currentPostion = snpInfoRow.getDecodeGeneticMap();
		// Because lastPosotion starts at -1, the first valid position never enters this branch.
		if (lastPosotion>currentPostion){
		    //look for a next non-negative number at the depth of two positions
		    for (int s=k+2; ; s++){
			if (s>=snpInfoSize){
			    //failed, use the imaginary position (0.00001*incTime)
			    currentPostion = lastPosotion+0.00001*incTime;
			    break;
			}
			tmpSnpInfoRow = snpInfo.get(s);
			if (tmpSnpInfoRow.getDecodeGeneticMap()<0){
			    continue;
			}else{
			    currentPostion = tmpSnpInfoRow.getDecodeGeneticMap();
			    if (lastPosotion < currentPostion){
				currentPostion = lastPosotion + ((currentPostion-lastPosotion)/(double)(s-k));
				break;
			    }
			}
		    }
		}
		// A tie prints a nudged value but stores the un-nudged one; incTime never resets, so ties
		// at 1.0 print 1.00001, then 1.00002, and later ties keep counting up.
		if (lastPosotion == currentPostion){
		    bw.write(df.format(lastPosotion+0.00001*incTime));
		    incTime++;
		} else {
		    bw.write(df.format(currentPostion));
		}
		bw.write("\n");
		lastPosotion = currentPostion;
	    }
	}
	bw.close();
    }


    /**
     * One line per SNP: rsID, then allele 1 with the A frequency and allele 2 with one minus it.
     * For 0.25, that gives "rs, 1, 0.25, 2, 0.75"; an unknown frequency gives 0.5 and 0.5.
     */
    public void writeAlleleFrequencyFileSolar(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{
	int snpInfoSize=0;
	snpInfoSize = snpInfo.size();
	AnnotSNP snpInfoRow = null;

	double freq0;
	double freq1;

	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);
	for (int k=0; k<snpInfoSize; k++){
	    snpInfoRow = snpInfo.get(k);
	    bw.write(snpInfoRow.getRSID());
	    bw.write(", ");
	    bw.write("1, ");
	    freq0 = snpInfoRow.getAAlleleFreq();
	    // An unknown (negative) frequency is written as 0.5, as in the LINKAGE data file.
	    if (freq0 < 0) {
		freq0 = 0.5;
	    }
	    freq1 = 1-freq0;
	    bw.write(df.format(freq0));
	    bw.write(", 2, ");
	    bw.write(df.format(freq1));
	    bw.write("\n");
	}
	bw.close();
    }

    public void writeMarkerFileSolar(BufferedWriter bw, List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap,
	    Integration integration, String chrom, ExportSetting exportSetting, PedFile hapPed) throws Exception{
	int i,j,k;
	int snpSize = entries.size();
	int[] orders = new int[snpSize];
	String missingGty = "0/0";
	// Copies each SNP's order once; it is the bit index into every individual's genotype sets.
	for(i=0; i<snpSize; i++){
	    orders[i]=entries.get(i).order;
	}


	Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();
	List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();

	StatusGtySet indivGty;

	List<String[]> outTraits = exportSetting.getTraitProper();
	String[] cell = null;

	List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
	int traitSize = outTraits.size();
	int[] traitIndex = new int[traitSize];
	int allTraitSize = avaiTrais.size();
	// Resolves the export traits to project trait columns the same way the phenotype writer does.
	for (i=0; i<traitSize; i++){
	    cell = outTraits.get(i);
	    for (j=0; j<allTraitSize; j++){
		if (cell[0].equals(avaiTrais.get(j))){
		    traitIndex[i] = j;
		    break;
		}
	    }
	}

	int indiviSize = prjIndiLabels.size();
	Individual indiv;
	// Each row is FAMID,ID then one "a/b" field per SNP, paternal allele first, a false bit
	// written as 1 and a true bit as 2.
	for (k=0; k<indiviSize; k++){
	    indiv = prjIndivMap.get(prjIndiLabels.get(k));

	    bw.write(indiv.getFamilyID());
	    bw.write(",");
	    bw.write(indiv.getIndividualID());

	    indivGty = indivGtyMap.get(prjIndiLabels.get(k));
	    // An individual without a genotype set gets "0/0" for every SNP.
	    if (indivGty==null){
		for (j=0; j<snpSize; j++){
		    bw.write(",");
		    bw.write(missingGty);
		}
	    }else{
		int gtySize = indivGty.existence.size();
		for (j=0; j<snpSize; j++){
		    bw.write(",");
		    // An order index past the end of the existence set, for example 120 when the size is
		    // 100, is treated as missing rather than read.
		    if (gtySize>orders[j] && indivGty.existence.getQuick(orders[j])){
			if (indivGty.paternalChrom.getQuick(orders[j])){
			    bw.write("2");
			}else{
			    bw.write("1");
			}
			bw.write("/");
			if (indivGty.maternalChrom.getQuick(orders[j])){
			    bw.write("2");
			}else{
			    bw.write("1");
			}
		    }else{
			bw.write(missingGty);
		    }
		}
	    }
	    bw.write("\n");
	}

	//write for HapMap individuals
	if (hapPed != null){
	    Iterator hapIndiLabelIter = integration.getHapIndivLabels().iterator();
	    Map<String, Individual> hapIndivMap = hapPed.getAllIndividuals();
	    while (hapIndiLabelIter.hasNext()){
		indiv = hapIndivMap.get(hapIndiLabelIter.next());
		bw.write(indiv.getFamilyID());
		bw.write(",");
		bw.write(indiv.getIndividualID());

		// HapMap genotypes are looked up by the individual's chip label, not by the label from the
		// Integration.
		indivGty = indivGtyMap.get(indiv.getLabelInChip());
		if (indivGty==null){
		    for (j=0; j<snpSize; j++){
			bw.write(",");
		    bw.write(missingGty);
		    }
		}else{
		    int gtySize = indivGty.existence.size();
		    for (j=0; j<snpSize; j++){
			bw.write(",");
			if (gtySize>orders[j] && indivGty.existence.getQuick(orders[j])){
			    if (indivGty.paternalChrom.getQuick(orders[j])){
				bw.write("2");
			    }else{
				bw.write("1");
			    }
			    bw.write("/");
			    if (indivGty.maternalChrom.getQuick(orders[j])){
				bw.write("2");
			    }else{
				bw.write("1");
			    }
			}else{
			    bw.write(missingGty);
			}
		    }
		}
		bw.write("\n");
	    }
	}

    }
}

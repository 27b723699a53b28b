package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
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

/**
 * Writes PLINK text map, binary map, .bed genotype and pedigree files; the genotype body and the
 * pedigree rows must list individuals in the same order.
 */
public class PlinkFiles {

    /**
     * One line per SNP: chromosome, rsID, genetic position, physical position. Positions are kept
     * non-decreasing so that, after a drop, later lines never fall below the last written value.
     */
    public boolean writeMapFile(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{

	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);

	int snpInfoSize=0;
	snpInfoSize = snpInfo.size();
	AnnotSNP snp = null;
	AnnotSNP tmpSnpInfoRow = null;
	// Starting at -1 means the first non-negative position never triggers the backward search.
	double lastPosotion = -1;
	double currentPostion = -1;
	double incTime=1;
	for (int k=0; k<snpInfoSize; k++){
	    snp = snpInfo.get(k);
	    bw.write(String.valueOf(snp.getChromosomeNum()));
	    bw.write(" ");
	    bw.write(snp.getRSID());
	    bw.write(" ");
	    // A negative genetic position is written as 0.0 and leaves currentPostion unchanged, so
	    // lastPosotion still holds the last real position.
	    if (snp.getDecodeGeneticMap()<0){
		bw.write("0.0");
	    }else{
		currentPostion = snp.getDecodeGeneticMap();
		// The position went backwards, so interpolate toward a later, larger position. For
		// example, with last 1.0 and the SNP at s=k+3 at 1.6, the result is 1.0 + 0.6/3 = 1.2.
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
			    //find a current position larger than the last position
			    if (lastPosotion < currentPostion){
				currentPostion = lastPosotion + ((currentPostion-lastPosotion)/(double)(s-k));
				break;
			    }
			}
		    }
		}
		// Equal positions are nudged by 0.00001*incTime, which six fraction digits still show.
		// incTime only grows within the file, so nudges are 0.00001, 0.00002, and so on.
		// lastPosotion keeps the un-nudged value.
		if (lastPosotion == currentPostion){
		    bw.write(df.format(lastPosotion+0.00001*incTime));
		    incTime++;
		} else {
		    bw.write(df.format(currentPostion));
		}
	    }
	    bw.write(" ");
	    bw.write(String.valueOf( snp.getPhysicalPosition()));
	    bw.write("\n");
	    lastPosotion = currentPostion;
	}
	return true;
    }

    /**
     * Same position rules as writeMapFile, with the A and B alleles added as two more columns in
     * the order the .bed body codes them.
     */
    public boolean writeMapFileBinaryFormat(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{

	DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(6);

	int snpInfoSize=0;
	snpInfoSize = snpInfo.size();
	AnnotSNP snp = null;
	AnnotSNP tmpSnpInfoRow = null;
	double lastPosotion = -1;
	double currentPostion = -1;
	double incTime=1;
	for (int k=0; k<snpInfoSize; k++){
	    snp = snpInfo.get(k);
	    bw.write(String.valueOf(snp.getChromosomeNum()));
	    bw.write(" ");
	    bw.write(snp.getRSID());
	    bw.write(" ");
	    if (snp.getDecodeGeneticMap()<0){
		bw.write("0.0");
	    }else{
		currentPostion = snp.getDecodeGeneticMap();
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
			    //find a current position larger than the last position
			    if (lastPosotion < currentPostion){
				currentPostion = lastPosotion + ((currentPostion-lastPosotion)/(double)(s-k));
				break;
			    }
			}
		    }
		}
		if (lastPosotion == currentPostion){
		    bw.write(df.format(lastPosotion+0.00001*incTime));
		    incTime++;
		} else {
		    bw.write(df.format(currentPostion));
		}
	    }
	    bw.write(" ");
	    bw.write(String.valueOf( snp.getPhysicalPosition()));
	    bw.write(" ");
	    bw.write(String.valueOf(snp.getAAllele()));
	    bw.write(" ");
	    bw.write(String.valueOf(snp.getBAllele()));
	    bw.write("\n");
	    lastPosotion = currentPostion;
	}
	return true;
    }

    /**
     * Bit i weighs 2^i. The three bytes come to 4+8+32+64=108, 1+2+8+16=27 and 1. The last one
     * marks the SNP-major layout the body writes.
     */
    public void writeBinaryGenotypesHead(DataOutputStream bedOut) throws Exception {
	boolean[] bits = new boolean[8];
	byte b=0;
	int[] bases = new int[8];

	//set bases index
	int base0 = 1;
	for (int i=0; i<8; i++){
	    bases[i] = base0;
	    base0 *= 2;
	}

	//write the first byte
	bits[2] = true;
	bits[3] = true;
	bits[5] = true;
	bits[6] = true;

	for (int i=7; i>=0; i--){
	    if (bits[i]){
		// Sums above 127 wrap in a signed byte, but write(int) keeps only the low eight bits, so
		// the pattern is intact.
		b += bases[i];
	    }
	}
	bedOut.write(b);

	//write the second byte
	Arrays.fill(bits, false);
	bits[0] = true;
	bits[1] = true;
	bits[3] = true;
	bits[4] = true;

	b=0;
	for (int i=7; i>=0; i--){
	    if (bits[i]){
		b += bases[i];
	    }
	}
	bedOut.write(b);

	//write the third byte
	Arrays.fill(bits, false);
	bits[0] = true;

	b=0;
	for (int i=7; i>=0; i--){
	    if (bits[i]){
		b += bases[i];
	    }
	}
	bedOut.write(b);
    }


    /**
     * For each SNP, one 2-bit code per individual, four per byte, first individual in the lowest
     * bits. Project individuals come first, then HapMap ones, matching the pedigree file order.
     */
    public void writeBinaryGenotypesBody(DataOutputStream bedOut, List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap, ExportSetting exportSetting, Integration integration) throws Exception {
	int i,j,k;
	int snpSize = entries.size();
	int orders[] = new int[snpSize];
	for(i=0; i<snpSize; i++){
	    // order is the SNP's index into each individual's bit sets, not its position in entries.
	    orders[i]=entries.get(i).order;
	}


	StatusGtySet indivGty;
	List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();
	int prjIndiviSize = prjIndiLabels.size();

	Iterator hapIndiLabelIter;
	String hapmapLabel;

	boolean[] bits = new boolean[8];
	byte b=0;
	int[] bases = new int[8];

	int indivCount=0;
	int currentPoint=0;

	//set bases index
	int base0 = 1 ;
	for (i=0; i<8; i++){
	    bases[i] = base0;
	    base0 *= 2;
	}

	for (j=0; j<snpSize; j++){
	    // The count restarts per SNP, so every SNP begins on a fresh byte.
	    indivCount=0;

	    //retrieve gty information of all individuals
	    for (i=0; i<prjIndiviSize; i++){
		indivGty = indivGtyMap.get(prjIndiLabels.get(i));
		currentPoint = (indivCount%4)*2;

		// Codes by bit pair (low bit, high bit): missing sets only the low bit, both alleles 1
		// sets both, a heterozygote sets only the high bit, and both alleles 0 leaves both clear.
		if (indivGty==null){
		    //no info, only set the first
		    bits[currentPoint] = true;
		}else if (indivGty.existence.size()>orders[j] && indivGty.existence.getQuick(orders[j])){
		    //both exist, further check the chromosome
		    if (indivGty.paternalChrom.getQuick(orders[j]) && indivGty.maternalChrom.getQuick(orders[j])){
			//both paternal and maternal alleles are 1
			bits[currentPoint] = true;
			bits[currentPoint+1] = true;
		    }else if (!indivGty.paternalChrom.getQuick(orders[j]) && indivGty.maternalChrom.getQuick(orders[j])){
			//paternal allele == 0, maternal allele==1
			bits[currentPoint+1] = true;
		    }else if (indivGty.paternalChrom.getQuick(orders[j]) && !indivGty.maternalChrom.getQuick(orders[j])){
			//paternal allele == 1, maternal allele==0
			bits[currentPoint+1] = true;
		    }//otherwise, both paternal and maternal alleles are 0
		}else{
		    //no info, only set the first
		    bits[currentPoint] = true;
		}

		//increase the number
		indivCount++;

		if ((indivCount%4)==0){
		    b=0;
		    for (k=7; k>=0; k--){
			if (bits[k]){
			    b += bases[k];
			}
		    }
		    bedOut.write(b);
		    Arrays.fill(bits, false);
		}
	    }

	    //retrieve gty information of all individuals in HapMap
	    hapIndiLabelIter = integration.getHapIndivLabels().iterator();
	    hapmapLabel = null;
	    while (hapIndiLabelIter.hasNext()){
		hapmapLabel = hapIndiLabelIter.next().toString();
		indivGty = indivGtyMap.get(hapmapLabel);
		currentPoint = (indivCount%4)*2;

		if (indivGty==null){
		    //no info, only set the first
		    bits[currentPoint] = true;
		}else if (indivGty.existence.size()>orders[j] && indivGty.existence.getQuick(orders[j])){
		    //both exist, further check the chromosome
		    if (indivGty.paternalChrom.getQuick(orders[j]) && indivGty.maternalChrom.getQuick(orders[j])){
			//both paternal and maternal alleles are 1
			bits[currentPoint] = true;
			bits[currentPoint+1] = true;
		    }else if (!indivGty.paternalChrom.getQuick(orders[j]) && indivGty.maternalChrom.getQuick(orders[j])){
			//paternal allele == 0, maternal allele==1
			bits[currentPoint+1] = true;
		    }else if (indivGty.paternalChrom.getQuick(orders[j]) && !indivGty.maternalChrom.getQuick(orders[j])){
			//paternal allele == 1, maternal allele==0
			bits[currentPoint+1] = true;
		    }//otherwise, both paternal and maternal alleles are 0
		}else{
		    //no info, only set the first
		    bits[currentPoint] = true;
		}

		//increase the number
		indivCount++;

		if ((indivCount%4)==0){
		    b=0;
		    for (k=7; k>=0; k--){
			if (bits[k]){
			    b += bases[k];
			}
		    }
		    bedOut.write(b);
		    Arrays.fill(bits, false);
		}
	    }

	    //write the bits if (indivCount%4)!=0
	    if ((indivCount%4)!=0) {
		b=0;
		for (k=7; k>=0; k--){
		    if (bits[k]){
			b += bases[k];
		    }
		}
		bedOut.write(b);
		Arrays.fill(bits, false);
	    }
	}

    }


    /**
     * Writes one space-separated pedigree line per individual, project individuals first, then
     * HapMap individuals when hapPed is not null.
     */
    public void writePedigreeFileBinaryFormat(BufferedWriter bw, Integration integration, PedFile hapPed, List<String[]> outTraits) throws Exception {

	Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();
	List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();

	List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();

	int traitSize = outTraits.size();
	int[] traitIndex = new int[traitSize];
	int allTraitSize = avaiTrais.size();
	//from here on traitSize is the index of the last trait, -1 when there is none
	traitSize--;

	int i,j,k;

	String[] cell;

	// Maps each requested trait name (cell[0]) to its column in the project's trait list.
	for (i=0; i<=traitSize; i++){
	    cell = outTraits.get(i);
	    for (j=0; j<allTraitSize; j++){
		if (cell[0].equals(avaiTrais.get(j))){
		    traitIndex[i] = j;
		    break;
		}
	    }
	}

	//First write down the information of all individuals
	int indiviSize = prjIndiLabels.size();
	Individual indiv;
	for (k=0; k<indiviSize; k++){
	    indiv = prjIndivMap.get(prjIndiLabels.get(k));
	    bw.write(indiv.getFamilyID());
	    bw.write(" ");
	    bw.write(indiv.getIndividualID());
	    bw.write(" ");
	    bw.write(indiv.getDadID());
	    bw.write(" ");
	    bw.write(indiv.getMomID());
	    bw.write(" ");
	    bw.write(String.valueOf(indiv.getGender()));
	    if (traitSize<0){
		//do not write trait info
	    } else {
		bw.write(" ");
		// Traits are separated by single spaces with none after the last, which is why the last
		// one is written outside the loop.
		for (j=0; j<traitSize; j++){
		    bw.write(indiv.getTraits().get(traitIndex[j]));
		    bw.write(" ");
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
		bw.write(" ");
		bw.write(indiv.getIndividualID());
		bw.write(" ");
		bw.write(indiv.getDadID());
		bw.write(" ");
		bw.write(indiv.getMomID());
		bw.write(" ");
		bw.write(String.valueOf(indiv.getGender()));
		if (traitSize<0){
		    //do not write trait info
		} else {
		    bw.write(" ");
		    for (j=0; j<traitSize; j++){
			// HapMap individuals take the same per-trait value outTraits[j][2] instead of their
			// own trait data.
			bw.write(outTraits.get(j)[2]);
			bw.write(" ");
		    }
		    bw.write(outTraits.get(traitSize)[2]);
		}
		bw.write("\n");
	    }
	}
    }

}

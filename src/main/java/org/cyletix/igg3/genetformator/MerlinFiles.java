/*
 * Writes marker-description, genetic-map, allele-frequency and MACH-style SNP and haplotype text
 * files from a list of annotated SNPs, walking the list in its given order, so files built from
 * the same list name the markers in the same sequence. Genetic positions come either from each
 * SNP's own map value, pushed to rise along the list, or from a recombination map file looked up
 * by physical position. No method closes the writers it is given, and each writer returns true or
 * throws.
 */
package org.cyletix.igg3.genetformator;

import cern.colt.list.IntArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.StatusGtySet;

public class MerlinFiles {

	/**
	 * Writes one "M  <rsID>" line per SNP. The catch only rethrows, so a write failure reaches the
	 * caller unchanged.
	 */
	public boolean writePedFileDescriptionMerlin(BufferedWriter bw,
			List<AnnotSNP> snpInfo) throws Exception{
		
		try {
			int snpInfoSize = 0;
			snpInfoSize = snpInfo.size();
			for (int k = 0; k < snpInfoSize; k++) {
				bw.write("M  ");
				bw.write(String.valueOf(snpInfo.get(k).getRSID()));
				bw.write("\n");
			}
		} catch (Exception e) {
			throw e;
		}
		
		return true;
	}
	
	/**
	 * Writes one "<chromosome>   <rsID>  <position>" line per SNP. A negative map value writes
	 * "0.0" and leaves lastPosotion unchanged. incTime counts tie-break steps and is never reset,
	 * so three SNPs all at 2.0 come out as 2, 2.00001 and 2.00002.
	 */
	public boolean writeGeneticMapsMerlin(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{
		
		DecimalFormat df=new DecimalFormat();
		df.setMaximumFractionDigits(6);
		
		int snpInfoSize = 0;
		snpInfoSize = snpInfo.size();
		AnnotSNP snpInfoRow = null;
		AnnotSNP tmpSnpInfoRow = null;
		double lastPosotion = -1;
		double currentPostion = -1;
		double incTime = 1;
		
		for (int k = 0; k < snpInfoSize; k++) {
			
			snpInfoRow = snpInfo.get(k);
			bw.write(String.valueOf(snpInfoRow.getChromosomeNum()));
			bw.write("   ");
			
			bw.write(snpInfoRow.getRSID());
			bw.write("  ");
			if (snpInfoRow.getDecodeGeneticMap() < 0){
				bw.write("0.0\n");	
			}else{
				currentPostion = snpInfoRow.getDecodeGeneticMap();
				// A position below the last one is replaced. The code looks ahead from row k+2,
				// skipping negatives, for the first value above lastPosotion, say at row s, and
				// takes lastPosotion plus that gap divided by s-k. For example, last 1.2, current
				// 1.1 and row k+2 at 1.5 give 1.35.
				if (lastPosotion>currentPostion){
					int s;
					for (s=k+2; s<snpInfoSize; s++){
						tmpSnpInfoRow = snpInfo.get(s);
						if (tmpSnpInfoRow.getDecodeGeneticMap()<0){
							continue;
						}
						currentPostion = tmpSnpInfoRow.getDecodeGeneticMap(); 
						if (lastPosotion<currentPostion){
							currentPostion = lastPosotion + (currentPostion-lastPosotion)/(s-k);
							break;							
						}
					}
					// no larger position found further on: step just past the last one
					if (s >= snpInfoSize){
						currentPostion = lastPosotion + 0.00001*incTime;
					}
				}
				
				// A tie is written nudged up, but lastPosotion keeps the un-nudged value, so the
				// next tie is compared with it and gets the larger step from the grown incTime.
				if (lastPosotion == currentPostion){
					bw.write(df.format(lastPosotion + 0.00001*incTime));
					incTime++;
				}else{
					bw.write(df.format(currentPostion));
				}
				bw.write("\n");
				lastPosotion  = currentPostion;			
			}
		}
		
		return true;
	}
	
	
	/**
	 * The map file's first line is skipped, and each row gives the physical position in column 0
	 * and the value to write in column 2. Without the file, the physical position divided by one
	 * million is written, so 1500000 becomes 1.5.
	 */
	public boolean writeGeneticMapsMerlin(BufferedWriter bw, List<AnnotSNP> snpInfo, String hapMapRecombFilePath) throws Exception{
		
		File mapFile = new File(hapMapRecombFilePath);
		List<String[]> postionMapList = new ArrayList<String[]>();
		IntArrayList posList=new IntArrayList();
		int snpMapInfoSize = 0;
		boolean hasMapFile = false;
		if (mapFile.exists()){
			BufferedReader br = new BufferedReader(new FileReader (mapFile));
			String line=null;
			br.readLine();
			StringBuilder tmpBuffer = new StringBuilder();
			while ((line=br.readLine())!=null) {
				StringTokenizer tokenizer = new StringTokenizer(line);
				String[] cells = new String[3];
				// A row with fewer than three tokens makes nextToken throw.
				for (int i=0; i<3; i++){
					tmpBuffer.delete(0, tmpBuffer.length());
					tmpBuffer.append(tokenizer.nextToken().trim());
					cells[i]=tmpBuffer.toString();
				}
				postionMapList.add(cells);
			}
			
			br.close();
			
			snpMapInfoSize = postionMapList.size();
			for (int k=0; k<snpMapInfoSize; k++){
				posList.add(Integer.parseInt(postionMapList.get(k)[0]));
			}
			hasMapFile = true;
		}
		
		DecimalFormat df=new DecimalFormat();
		df.setMaximumFractionDigits(6);
			
		AnnotSNP snpInfoRow = null;
		
		int index = 0;
		int lastIndex = 0;
		int snpSize = snpInfo.size();
		// From here this is the last row index, the inclusive upper bound that binarySearchFromTo
		// takes.
		snpMapInfoSize --;
		for (int k = 0; k < snpSize; k++) {
			
			snpInfoRow = snpInfo.get(k);
			bw.write(String.valueOf(snpInfoRow.getChromosomeNum()));
			bw.write("   ");
			
			bw.write(snpInfoRow.getRSID());
			bw.write("  ");
			int pos = (int) snpInfoRow.getPhysicalPosition();
			if (hasMapFile){
				// Searching from the previous SNP's row assumes that both the SNPs and the map
				// rows ascend by position. A miss returns -(insertion point)-1, which is turned
				// into the first row above pos: rows 1000, 5000 and 9000 with pos 6000 give -3,
				// then row 2. A position past the end uses the last row.
				index = posList.binarySearchFromTo(pos,lastIndex,snpMapInfoSize);
				if (index<0){
					index = -index-1;
				}
				if (index>=snpMapInfoSize){
					index = snpMapInfoSize;
				}
				bw.write(postionMapList.get(index)[2]);
			}else{
				bw.write(String.valueOf(pos/1E06));
			}
			bw.write("\n");
			lastIndex = index;
		}

		return true;
	}
	
	
	
	/**
	 * Returns column 2 of the row nearest to postion by column 0. A position at or below the first
	 * row gives that row, and between two rows the closer one wins, with a midpoint going to the
	 * upper row, so rows at 100 and 200 map 140 to 100 and 150 to 200. Past the last row, or with
	 * fewer than two rows, it returns "-1".
	 */
	public String interpolateLinkagePostion(List<String[]> postionMapList, int postion){
		
		int size = postionMapList.size();
		
		for (int i=1; i < size; i++){
			
			int pos1 = Integer.parseInt(postionMapList.get(i-1)[0]); 
			int pos2 = Integer.parseInt(postionMapList.get(i)[0]);
			
			if (postion<=pos1){
				return postionMapList.get(i-1)[2];
			}else if (pos2 == postion){
				return postionMapList.get(i)[2];
			}else if ((postion>pos1) && (postion<pos2)){
				if (Math.abs(postion-pos1)<Math.abs(postion-pos2)){
					return postionMapList.get(i-1)[2];
				}else{
					return postionMapList.get(i)[2];
				}
			} 
		}
		
		return "-1";
	}
	
	
	/**
	 * Writes "M  <rsID>" and then "F  <A freq> <1 - A freq>" for each SNP, so 0.3 gives "F  0.3
	 * 0.7".
	 */
	public boolean writeAlleleFrequenciesMerlin(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{
		
		DecimalFormat df=new DecimalFormat();
		df.setMaximumFractionDigits(6);
		
		int snpInfoSize = 0;
		snpInfoSize = snpInfo.size();
		AnnotSNP snpInfoRow = null;
		
		for (int k = 0; k < snpInfoSize; k++) {
			
			snpInfoRow = snpInfo.get(k);
			bw.write("M  ");
			bw.write(snpInfoRow.getRSID());
			bw.write("\n");
		
			bw.write("F  ");
			double freq0 = snpInfoRow.getAAlleleFreq();
			// An unknown (negative) frequency is written as 0.5, as in the LINKAGE data file.
			if (freq0 < 0) {
				freq0 = 0.5;
			}
			double freq1 = 1.0 - freq0;
            			
			bw.write(df.format(freq0));
			bw.write(" ");
			bw.write(df.format(freq1));
			bw.write("\n");
		}
		
		return true;
	}
	
	
	public boolean writePhaseFilesMACH(BufferedWriter snpBw, BufferedWriter hapBw, 
			List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap, Integration integration) throws Exception{
		
		int snpSize = entries.size();
		int[] orders = new int[snpSize];
		String[] alleleAs = new String[snpSize];
		String[] alleleBs = new String[snpSize];
		String missingGty = "0";
		AnnotSNP snp;
		
		for (int i=0; i<snpSize; i++){
			snp = entries.get(i);
			// order indexes this SNP in each individual's genotype bit vectors.
			orders[i] = snp.order;
			alleleAs[i] = String.valueOf(snp.getAAllele());
			alleleBs[i] = String.valueOf(snp.getBAllele());
			snpBw.write(snp.getRSID());
			snpBw.write("\n");
		}
		
		StatusGtySet indivGty;
		Iterator hapIndiLabelIter = integration.getHapIndivLabels().iterator();
		
		for (String chipLabel; hapIndiLabelIter.hasNext();){
			chipLabel = hapIndiLabelIter.next().toString();
			indivGty = indivGtyMap.get(chipLabel);
			
			if (indivGty!=null){
//				paternal
				hapBw.write(chipLabel);
				hapBw.write("->");
				hapBw.write(chipLabel);
				hapBw.write(" ");
				hapBw.write("HAPLO1");
				hapBw.write(" ");
				for (int j=0; j<snpSize; j++){
					// The size check keeps getQuick, which skips bounds checks, inside the
					// existence vector. Outside it, or on an unset bit, "0" is written; a set
					// paternal bit picks the B allele and a clear one picks the A allele.
					if (indivGty.existence.size() > orders[j] && indivGty.existence.getQuick(orders[j])){
						if  (indivGty.paternalChrom.getQuick(orders[j])){
							hapBw.write(alleleBs[j]);
						}else{
							hapBw.write(alleleAs[j]);
						}
					}else{
						hapBw.write(missingGty);
					}
				}
				hapBw.write("\n");
				
//				maternal
				hapBw.write(chipLabel);
				hapBw.write("->");
				hapBw.write(chipLabel);
				hapBw.write(" ");
				hapBw.write("HAPLO2");
				hapBw.write(" ");
				for (int j=0; j<snpSize; j++){
					if (indivGty.existence.size() > orders[j] && indivGty.existence.getQuick(orders[j])){
						if  (indivGty.maternalChrom.getQuick(orders[j])){
							hapBw.write(alleleBs[j]);
						}else{
							hapBw.write(alleleAs[j]);
						}
					}else{
						hapBw.write(missingGty);
					}
				}
				hapBw.write("\n");
			}else{
//				paternal
				hapBw.write(chipLabel);
				hapBw.write("->");
				hapBw.write(chipLabel);
				hapBw.write(" ");
				hapBw.write("HAPLO1");
				hapBw.write(" ");
				for (int j=0; j<snpSize; j++){
					hapBw.write(missingGty);
				}
				hapBw.write("\n");
				
//				maternal
				hapBw.write(chipLabel);
				hapBw.write("->");
				hapBw.write(chipLabel);
				hapBw.write(" ");
				hapBw.write("HAPLO2");
				hapBw.write(" ");
				for (int j=0; j<snpSize; j++){
					hapBw.write(missingGty);
				}
				hapBw.write("\n");				
			}
		}
		
		
		return true;
	}
	
	
	
}

/*
 * Builds synthetic test input: a pedigree file of numbered subjects per chip type, then random
 * genotype files for those subjects. generateSimplePedFile must run first, as it fills
 * chipSubjectMap, which generateChipFiles reads for each chip type's labels. For each type,
 * readSNPInfo loads SNP ids and allele frequencies from an annotation file, and a format writer
 * draws each genotype from them. Types starting with "Affy" get one text file per sample, types
 * starting with "Illu" get one CSV for all samples, and other types get nothing.
 */
package org.cyletix.igg3.util;

import cern.colt.list.FloatArrayList;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;

public class IGGTestDataGenerator implements Constants{
	/**
	 * Chip type to its sample labels; filled by generateSimplePedFile, read by generateChipFiles.
	 */
	MultiValueMap chipSubjectMap = new MultiValueMap();
	/**
	 * Each entry is {chip type name, sample count as decimal text}; a non-numeric count makes
	 * parseInt throw.
	 */
	ArrayList<String[]> chipTypes = new ArrayList<String[]>();
	
	public IGGTestDataGenerator(ArrayList<String[]> chipTypes){
		this.chipTypes = chipTypes;
	}
	
	//generate a pedigree file with the number of samples given for each chip type
	//outPathStr: output path of the generated file
	public void generateSimplePedFile(String outPathStr) throws Exception{
		String[] titles = {"PedID", "IndivID", "FatherID", "MotherID", "Sex", "Disease", "Trait", "SampleName"};
		int nCol = titles.length;
		int nSubject = 0;
		int counter = 1;
		String label = null;
		
		
		File outPath = new File(outPathStr);  
		if(!outPath.exists()){
			outPath.mkdir();
		}
		BufferedWriter bw = new BufferedWriter(new FileWriter(outPath.getCanonicalPath() +File.separator + "pedigree.txt"));
		// The first seven titles each get two spaces after them and the last gets a newline, so
		// there is no trailing separator.
		nCol--;
		for(int j=0; j<nCol; j++){
			bw.write(titles[j]);
			bw.write("  ");
		}
		bw.write(titles[nCol]);
		bw.write("\n");
		
		//generate data
		for(int j=0; j<chipTypes.size(); j++){
			String chipType = chipTypes.get(j)[0];
			nSubject = Integer.parseInt(chipTypes.get(j)[1]);
	
			for(int i=0; i<nSubject; i++){
				// The counter runs across chip types, so ids and labels are unique in the file.
				// For types with 2 and 1 samples, the rows get ids 1 to 3, Label1 and Label2 go to
				// the first type and Label3 goes to the second.
				bw.write(String.valueOf(counter));
				bw.write("  1  0  0  1  1  1.5  ");
				label = "Label"+counter;
				bw.write(label);
				bw.write("\n");
				chipSubjectMap.put(chipType, label);
				counter++;
			}
		}
		bw.close();
		GlobalVariables.mainView.setBriefRunningInfor("pedigree.txt created!", true);
	}
	
	//Generate chip files for all subjects
	public void generateChipFiles (String outPathStr, boolean overWrite) throws Exception{
		List<String> snpList = new ArrayList<String>();
		FloatArrayList snpFreqList = new FloatArrayList();
		int probIndex=0;
		int freqIndex =9;
		
		Collection labels = null;
		Iterator iters = chipSubjectMap.keySet().iterator();
		while(iters.hasNext()){
			String chipType = iters.next().toString();
			labels = chipSubjectMap.getCollection(chipType);
			// Affy annotations carry the SNP id in column 0 and Illu ones in column 1; both take
			// the frequency from column 9.
			if(chipType.startsWith("Affy")){
				probIndex = 0;
				readSNPInfo("resources/chip_annotation/"+chipType+".txt", snpList, snpFreqList, probIndex, freqIndex);
				File outPath = new File(outPathStr+File.separator+chipType);
				if(!outPath.exists()){
					outPath.mkdir();
				}
				generateAffyChipFiles(snpList, snpFreqList, labels, outPath, overWrite);
			}
			else if(chipType.startsWith("Illu")){
				probIndex = 1;
				readSNPInfo("resources/chip_annotation/"+chipType+".txt", snpList, snpFreqList, probIndex, freqIndex);
				File outPath = new File(outPathStr+File.separator+chipType);
				// No directory is made here, because the Illu writer writes a single file named by
				// this path plus .csv.
				generateIllumChipFiles(snpList, snpFreqList, labels, outPath, overWrite);
			}
			// readSNPInfo appends to these lists, so they must be emptied or the next chip type
			// would inherit these SNPs.
			snpList.clear();
			snpFreqList.clear();
		}

	}
	
	public void generateAffyChipFiles(List<String> snpList, FloatArrayList snpFreqList, Collection labels, File outPath, boolean overWrite) throws Exception{
		RandomEngine twister = new MersenneTwister(new Date());
		
		int arrySize = snpList.size();
		String label;
		
		Iterator labeIter = labels.iterator();
		while(labeIter.hasNext()){
			label = labeIter.next().toString();
			File chipFile = new File(outPath.getCanonicalPath() + File.separator + label+".txt");
			// With overWrite false, existing sample files are kept and only missing ones are
			// written.
			if(!overWrite ){
				if(chipFile.exists()){
					continue;
				}
			}
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(chipFile));
			try {
				//write header	
				bw.write("Sample Name: ");bw.write(label); 
				bw.write("\n##Call Rate Filter Threshold=95.000000\nProbe_Set_ID\tCall\n");
			
				//write snp calls
				double prob=0;
				double homoFeq=0;

				for(int j=1; j<arrySize; j++){
					bw.write(snpList.get(j));
					// Hardy-Weinberg draw with p as the frequency: raw() is uniform in (0,1); the
					// result is AA up to p², AB up to 2p−p², and BB otherwise. For p = 0.3 the
					// cuts are 0.09 and 0.51, giving AA 9%, AB 42% and BB 49%.
					prob = twister.raw();
					homoFeq = snpFreqList.get(j)*snpFreqList.get(j);
					if(prob <= homoFeq){
						bw.write("\tAA\n");
					}
					else if(prob <= 2.0f*snpFreqList.get(j)-homoFeq){
						bw.write("\tAB\n");
					}
					else {
						bw.write("\tBB\n");
					}
				}
			} finally {
				bw.close();
			}
			
			GlobalVariables.mainView.setBriefRunningInfor(label+".txt created!", true);
		}
		

	}
	
	public void generateIllumChipFiles(List<String> snpList, FloatArrayList snpFreqList, Collection labels, File outPath, boolean overWrite) throws Exception{
		RandomEngine twister = new MersenneTwister(new Date());
		
		int arrySize = snpList.size();
		String label;
		BufferedWriter bw;
		Iterator labeIter = labels.iterator();
			//all samples of the chip go into one csv file
			File chipFile = new File(outPath.getCanonicalPath() +".csv");
			// With overWrite false, an existing CSV skips the whole chip type, not single samples.
			if(!overWrite ){
				if(chipFile.exists()){
					return;
				}
			}
			label = null;
			bw = new BufferedWriter(new FileWriter(chipFile));
			bw.write("Sample Names: ");
			Object[] labelObjs =  labels.toArray();
			int labelNum = labelObjs.length;
			// labelNum becomes the last index so the final label has no trailing comma; an empty
			// label collection would index -1 and throw.
			labelNum --;
			for(int i=0;i<labelNum; i++){
				label = labelObjs[i].toString();
				bw.write(label);
				bw.write(", ");
			}
			label = labelObjs[labelNum].toString();
			bw.write(label);
			bw.write("\n");
			bw.write("Locus_Name,Sample_Name,Allele1,Allele2\n");
			
			double prob=0;
			double homoFeq=0;
		
		// Rows are grouped by sample, and each sample lists every SNP from index 1 on.
		labeIter = labels.iterator();
		while(labeIter.hasNext()){
			label = labeIter.next().toString();
			
			//write snp calls
			prob=0;
			homoFeq=0;

			for(int j=1; j<arrySize; j++){
				
				bw.write(snpList.get(j));
				bw.write(",");
				bw.write(label);
				prob = twister.raw();
				homoFeq = snpFreqList.get(j)*snpFreqList.get(j);
				if(prob <= homoFeq){
					bw.write(",A,A\n");
				}
				else if(prob <= 2.0f*snpFreqList.get(j)-homoFeq){
					bw.write(",A,B\n");
				}
				else {
					bw.write(",B,B\n");
				}
				
			}
			GlobalVariables.mainView.setBriefRunningInfor(label+" created in "+chipFile.getName()+"!", true);
		}
		bw.close();
		

	}
	
	//read SNP infor from chip annotation file
	private boolean readSNPInfo(String fileName, List<String> snpList, FloatArrayList snpFreqList, int probIndex, int freqIndex) throws Exception{
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			String line = null;
			String delmilit="\t";
			String tmpStr = null;
			int index = 0;
		
			//skip the first line
			line = br.readLine();
			while((line = br.readLine())!=null){
				 // StringTokenizer merges adjacent tabs, so empty fields are not counted as
				 // columns.
				 StringTokenizer tokenizer = new StringTokenizer(line, delmilit);
				 index =0;
				 while(tokenizer.hasMoreTokens()){
					 tmpStr = tokenizer.nextToken();
					 if(index==probIndex){
						 snpList.add(tmpStr);
					 }
					 else if(index==freqIndex){
						 //process frequencies
						 int posIndex = tmpStr.indexOf( "//");
						 // Keeps the text before "//", so a field such as "0.23 // 0.77" gives
						 // 0.23; a field without "//" makes substring throw.
						 tmpStr = tmpStr.substring(0, posIndex).trim();
						 float freqA;
						 if(LocalString.isNumeric(tmpStr)){
							 freqA = Float.parseFloat(tmpStr);
							 if(freqA<0)
								 freqA = -freqA;
						 }
						 else{
							 //non-numeric values are treated as a frequency of 0.5
							 freqA = 0.5f;
						 }
						 snpFreqList.add(freqA);
					 }
					 // Columns after the frequency are not needed, so tokenizing stops there.
					 if(++index>freqIndex){
						 break;
					 }
				 }
			}
		} finally {
			br.close();
		}
		
		//check list size
		if(snpList.size() != snpFreqList.size()){
			System.err.println("Frequencies and SNP donot match!!!");
		}
		
		return true;		
	}
	

	
	public static void main(String[] args){
		//number of samples
		int nSubject = 2500;
        
		//output path 
		String outPath = "InputSamples";
	}

}

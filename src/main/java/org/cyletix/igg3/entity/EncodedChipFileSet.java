/*
 * Encodes chip genotype files into per-individual bit vectors. Either read method clears the
 * shared state, then passes each file to a format-specific parser. Both parsers give each new
 * probe ID the next integer slot in snpMap, so a probe found in several files maps to one bit
 * position for every individual. Each individual's StatusGtySet holds three BitVectors sized by a
 * shared buffer. When the SNP count passes that buffer, it grows by 1024 for all individuals at
 * once. Problems on single lines are reported to the main view and the log rather than thrown.
 */
package org.cyletix.igg3.entity;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;

public class EncodedChipFileSet implements Constants{
	/**
	 * Maps each probe ID to its bit index; indexes run from 0 to curSNPNum-1 in the order probes
	 * are first seen.
	 */
	private Map<String, Integer> snpMap;
	public Map<String, StatusGtySet> indiviGtyMap;
	/**
	 * Count of distinct probes seen since the last clear; the next new probe receives this value
	 * as its index.
	 */
	int curSNPNum=0;
	/**
	 * Capacity of every individual's bit vectors, kept equal across individuals so any index below
	 * it can be written for anyone.
	 */
	int availabeSNPBuffer=100000;
	/**
	 * buffer sets the starting capacity; too small a value only costs repeated growth in steps of
	 * 1024.
	 */
	public EncodedChipFileSet(int buffer){
		snpMap=new HashMap<String, Integer>();
		indiviGtyMap=new HashMap<String, StatusGtySet> ();
		availabeSNPBuffer=buffer;

	}

	public Map<String, Integer> getSnpMap() {
		return snpMap;
	}
	public int getSnpMapNum() {
		return snpMap.size();
	}

	@SuppressWarnings("unchecked")
	public void readEncodeAffyChipFiles(Collection filePaths, TreeSet<String> indivLabelInPed) throws Exception {
		String[] chipFile;
		Iterator iter = filePaths.iterator();
		indiviGtyMap.clear();
		snpMap.clear();
		curSNPNum=0;
		
		while(iter.hasNext()){
			chipFile=(String[]) iter.next();
			encodeAffyGenotypeFile(chipFile[1], indivLabelInPed);
		}

	}
	@SuppressWarnings("unchecked")
	public void readEncodeIllumChipFiles (Collection filePaths, TreeSet<String> indivLabelInPed) throws Exception {
		String[] chipFile;
		Iterator iter = filePaths.iterator();
		indiviGtyMap.clear();
		snpMap.clear();
		curSNPNum=0;
		MultiValueMap pathIndiv=new MultiValueMap();
		
		while(iter.hasNext()){
			chipFile=(String[]) iter.next();
			// MultiValueMap keeps every label added under the same path instead of replacing the
			// earlier one.
			pathIndiv.put(chipFile[1],chipFile[0]);
		}
		
		iter=pathIndiv.keySet().iterator();
		TreeSet<String> indivs=new TreeSet<String>();
		while(iter.hasNext()){
			String path=iter.next().toString();		
			// The same set is reused for each file, so it is cleared before that file's labels are
			// collected.
			indivs.clear();
			Collection indivLabel=pathIndiv.getCollection(path);
			Iterator indiIterate=indivLabel.iterator();
			while(indiIterate.hasNext()){
				String label=(String)indiIterate.next();
				if(indivLabelInPed.contains(label)){
					indivs.add(label);
				}
			}
			readIllumGenotypesInFile(path, indivs);
		}

	}

	@SuppressWarnings("unused")
	private void readIllumGenotypesInFile(String filePath, TreeSet<String> indivs) throws Exception{
		String line=null;
		StringTokenizer tokenizer=null;
		String delmilit="\t ,";
		String startLabel="rs";
		StringBuilder sigGty=new StringBuilder();
		BufferedReader br=new BufferedReader(new FileReader(filePath), 1024 * 1024 * 10);
		long lineCounter=0;
		try {
			StringBuilder tmpBuffer=new StringBuilder();
		
			// Everything before the first line whose trimmed text starts with "rs" is treated as
			// header; that line itself becomes the first data line.
			while ((line=br.readLine())!=null){
				lineCounter++;
				if(line.trim().startsWith(startLabel)){
					break;
				}
			}

			// Takes back one count because the do loop increments again for the header-ending line
			// it processes first.
			lineCounter--;
			do {
				lineCounter++;
				// Inside a do-while, continue still runs the readLine condition, so blank lines
				// are simply passed over.
				if(line.trim().length()==0) continue;
				tokenizer=new StringTokenizer(line,delmilit);

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String probID=tmpBuffer.toString();
				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String indivLabel=tmpBuffer.toString();
				// Lines for individuals not requested for this file are dropped before any index
				// is assigned, so their probes never enter snpMap.
				if(!indivs.contains(indivLabel)){
					continue;
				}
				StatusGtySet sGty=indiviGtyMap.get(indivLabel);
				if(sGty==null){
					sGty=new StatusGtySet();
					sGty.paternalChrom=new BitVector(availabeSNPBuffer);
					sGty.maternalChrom=new BitVector(availabeSNPBuffer);
					sGty.existence=new BitVector(availabeSNPBuffer);
					indiviGtyMap.put(indivLabel, sGty);
				}
				Integer gtyPos=snpMap.get(probID);
				if(gtyPos==null){
					gtyPos=new Integer(curSNPNum);;
					snpMap.put(probID, gtyPos);
					curSNPNum++;
					// Example: with a buffer of 100000, the 100001st new probe gets index 100000
					// and raises curSNPNum to 100001. Every vector then grows to 101024 before
					// putQuick, which does no bounds check, writes index 100000.
					if(curSNPNum>availabeSNPBuffer){
						availabeSNPBuffer+=1024;
						sGty.paternalChrom.setSize(availabeSNPBuffer);
						sGty.maternalChrom.setSize(availabeSNPBuffer);
						sGty.existence.setSize(availabeSNPBuffer);
						Iterator<Map.Entry<String, StatusGtySet>> itIndiGty=indiviGtyMap.entrySet().iterator();
						while (itIndiGty.hasNext()){
							Map.Entry<String,StatusGtySet> m1=itIndiGty.next();
							m1.getValue().paternalChrom.setSize(availabeSNPBuffer);
							m1.getValue().maternalChrom.setSize(availabeSNPBuffer);
							m1.getValue().existence.setSize(availabeSNPBuffer);
						}
					}
				}
				// The two allele tokens are concatenated, and only a two-character result is
				// decoded; longer allele tokens are skipped without a message.
				sigGty.delete(0, sigGty.length());
				if(tokenizer.hasMoreTokens()){
					sigGty.append(tokenizer.nextToken().trim());
					if(tokenizer.hasMoreTokens()){
						sigGty.append(tokenizer.nextToken().trim());
						if(sigGty.length()==2){
							// For the first allele, any called allele sets existence, and 'B' also
							// sets the paternal bit. '-' or '*' leaves all three bits clear, which
							// marks the genotype as missing. Example: "AB" gives existence 1,
							// paternal 0, maternal 1.
							switch(sigGty.charAt(0)){
							case 'A':
								sGty.existence.putQuick(gtyPos.intValue(), true);
								break;
							case 'B':
								sGty.existence.putQuick(gtyPos.intValue(), true);
								sGty.paternalChrom.putQuick(gtyPos.intValue(), true);
								break;
							case '-':
							case '*':
								break;
							default:
								String unexpectInfo="Unexpected genotype "+sigGty+" in "+filePath+" for "+indivLabel+" at "+probID+" at line "
										+lineCounter+"!!!";
								GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
								GlobalVariables.addInforLog(unexpectInfo);
							}
							// For the second allele, 'B' sets only the maternal bit; existence
							// depends on the first allele alone.
							switch(sigGty.charAt(1)){
							case 'A':
								break;
							case 'B':
								sGty.maternalChrom.putQuick(gtyPos.intValue(), true);
								break;
							case '-':
							case '*':
								break;
							default:
								String unexpectInfo="Unexpected genotype "+sigGty+" in "+filePath+" for "+indivLabel+" at "+probID+" at line "
										+lineCounter+"!!!";
								GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
								GlobalVariables.addInforLog(unexpectInfo);
							}
						}
					}else{
						// Only one allele token follows the individual label; the whole line is
						// logged and skipped.
						String unexpectInfo="Error format '"+line+"' in "+filePath+" at line "+lineCounter+"!!!";
						GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
						GlobalVariables.addInforLog(unexpectInfo);
					}
				}else{
					// No allele token follows the individual label; the whole line is logged and
					// skipped.
					String unexpectInfo="Error format '"+line+"' in "+filePath+" at line "+lineCounter+"!!!";
					GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
					GlobalVariables.addInforLog(unexpectInfo);
				}
			}while((line=br.readLine())!=null);
		} finally {
			br.close();
		}
		String runningInfo=filePath+" encoded!";
		GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
		GlobalVariables.addInforLog(runningInfo);
	}
	/**
	 * Reads an Affymetrix-style file for a single individual whose label follows the first colon
	 * of the first line. Each data line holds a probe ID followed by a two-character genotype.
	 */
	private void encodeAffyGenotypeFile(String filePath, TreeSet<String> indivLabelInPed) throws Exception{
		String line=null;
		StringTokenizer tokenizer=null;
		String delmilit="\t ,";
		String startLabel1="SNP_";
		String startLabel2="AX-";
		String indivLabel="",sigGty="";
		long lineCounter=0;
		BufferedReader br=new BufferedReader(new FileReader(filePath), 1024 * 1024 * 10);
		
		if((line=br.readLine())!=null){
			lineCounter++;
			// The label is the trimmed text between the first and second colon of the first line.
			indivLabel=line.split(":")[1].trim();
		}
		if(indivLabel.length()==0){
			throw( new Exception("Cannot read chip label in chip file, "+filePath));
		}
		// Files for individuals outside the pedigree set are closed and skipped before snpMap is
		// touched.
		if(!indivLabelInPed.contains(indivLabel)){
			br.close();
			return;
		}
		// An existing entry is reused, so a second file for the same individual adds its calls to
		// the same vectors.
		StatusGtySet sGty = indiviGtyMap.get(indivLabel);
		if(sGty==null){
			sGty=new StatusGtySet();
			sGty.paternalChrom = new BitVector(availabeSNPBuffer);
			sGty.maternalChrom = new BitVector(availabeSNPBuffer);
			sGty.existence = new BitVector(availabeSNPBuffer);
		}
		while ((line=br.readLine())!=null){
			lineCounter++;
			// The header ends at the first line starting with "SNP_" or "AX-", and that line
			// becomes the first data line.
			if((line.trim().startsWith(startLabel1))||(line.trim().startsWith(startLabel2))){
				break;
			}
		}

		lineCounter--;
		StringBuilder tmpBuffer=new StringBuilder();
		do {
			lineCounter++;
			if(line.trim().length()==0) continue;
			tokenizer=new StringTokenizer(line,delmilit);
			
			tmpBuffer.delete(0, tmpBuffer.length());
			tmpBuffer.append(tokenizer.nextToken().trim());
			String probID=tmpBuffer.toString();

			Integer gtyPos=snpMap.get(probID);
			if(gtyPos==null){
				gtyPos=new Integer(curSNPNum);
				snpMap.put(probID, gtyPos);
				curSNPNum++;
				if(curSNPNum>availabeSNPBuffer){
					availabeSNPBuffer+=1024;
					// A new individual's vectors are not in indiviGtyMap until the file is
					// finished, so they are resized here directly in addition to the stored
					// individuals resized in the loop below.
					sGty.paternalChrom.setSize(availabeSNPBuffer);
					sGty.maternalChrom.setSize(availabeSNPBuffer);
					sGty.existence.setSize(availabeSNPBuffer);
					Iterator<Map.Entry<String, StatusGtySet>> itIndiGty=indiviGtyMap.entrySet().iterator();
					while (itIndiGty.hasNext()){
						Map.Entry<String,StatusGtySet> m1=itIndiGty.next();
						m1.getValue().paternalChrom.setSize(availabeSNPBuffer);
						m1.getValue().maternalChrom.setSize(availabeSNPBuffer);
						m1.getValue().existence.setSize(availabeSNPBuffer);
					}
				}
			}
			if(tokenizer.hasMoreTokens()){
				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				sigGty=tmpBuffer.toString();
				// Uses the same bit encoding as the Illumina parser, except that no missing code
				// is recognised: any character other than 'A' or 'B' is logged.
				if(sigGty.length()==2){
					switch(sigGty.charAt(0)){
					case 'A':
						sGty.existence.putQuick(gtyPos.intValue(), true);
						break;
					case 'B':
						sGty.existence.putQuick(gtyPos.intValue(), true);
						sGty.paternalChrom.putQuick(gtyPos.intValue(), true);
						break;
					default:
						String unexpectInfo="Unexpected genotype "+sigGty+" in "+filePath+" for "+ probID+" at line "
								+lineCounter+"!!!";
						GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
						GlobalVariables.addInforLog(unexpectInfo);
					}
					switch(sigGty.charAt(1)){
					case 'A':
						break;
					case 'B':
						sGty.maternalChrom.putQuick(gtyPos.intValue(), true);
						break;
					default:
						String unexpectInfo="Unexpected genotype "+sigGty+" in "+filePath+" for "+probID+" at line "
								+lineCounter+"!!!";
						GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
						GlobalVariables.addInforLog(unexpectInfo);
					}
				}
			}else{
				String unexpectInfo="Error format '"+line+"' in "+filePath+" at line "+lineCounter+"!!!";
				GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
				GlobalVariables.addInforLog(unexpectInfo);
			}
		}while((line=br.readLine())!=null);
		br.close();
		// The individual is stored only after the whole file has been read.
		indiviGtyMap.put(indivLabel, sGty);
		String runningInfo=filePath+" encoded!";
		GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
		GlobalVariables.addInforLog(runningInfo);
	}


	/**
	 * Standalone check over an annotation table. It prints each line whose eighth tab-separated
	 * column sorts after the ninth by String.compareTo.
	 */
	public static void main(String[] args) {
		try {
			BufferedReader br=new BufferedReader(new FileReader("./resources/chip_annotation/Illumina_HumanHap1M.txt"));
			String line=null;
			String[] cells;
			while((line=br.readLine())!=null){
				cells=line.split("\t");
				if(cells[7].compareTo(cells[8])>0){
					System.out.println(line);
				}
			}
			br.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

}

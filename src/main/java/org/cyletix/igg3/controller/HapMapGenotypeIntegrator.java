/*
 * Merges HapMap genotypes, one chromosome at a time, into a project whose SNP information and
 * genotype blocks already exist under another integration's result path.
 * checkGenotyeFileCompletion must run first: it matches HapMap files to chromosomes and
 * populations and fills chromFiles and chromPopus, which integrate then reads. For each
 * chromosome, integrate reads the HapMap rows either inside the configured physical regions or
 * only at the project's SNP positions, and stores them as per-individual bit vectors keyed by SNP
 * order. It then merges them with the project SNPs and writes SNP info and every genotype block to
 * the new result path. Positions are lifted over first when the reference build is 35 or 37.
 */
package org.cyletix.igg3.controller;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import net.sf.picard.liftover.LiftOver;
import net.sf.picard.util.Interval;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.SNPPosiComparator;
import org.cyletix.igg3.entity.StatusGtySet;

public class HapMapGenotypeIntegrator extends BasicIntegrator{
	/**
	 * hapIntgration supplies the physical region map and the output result path; oldIntgration
	 * supplies the existing SNP info, genotype blocks and ped file that are read and carried over.
	 */
	Integration hapIntgration, oldIntgration;
	/**
	 * Both maps are keyed "chr<name>" (for example "chr7") and hold parallel lists: entry i of
	 * chromPopus is the population of file i in chromFiles.
	 */
	HashMap<String, List<String>> chromFiles, chromPopus;
	/**
	 * The default of 36 turns off lift-over in both readers, because only 35 and 37 set
	 * needConvert.
	 */
	int referenceGenomeVersion = 36;
	/**
	 * Only setReferenceGenomeVersion assigns this, so a build of 35 or 37 must be set through it
	 * before reading, or the readers call liftOver on null.
	 */
	LiftOver liftOver = null;
	
	public HapMapGenotypeIntegrator(Integration hapIntgration, Integration oldIntgration) {
		super();
		this.hapIntgration = hapIntgration;
		this.oldIntgration = oldIntgration;
		this.chromFiles = new HashMap<String, List<String>>();
		this.chromPopus = new HashMap<String, List<String>>();
	}

	/**
	 * Leaves every field at its default, so chromFiles, chromPopus and both integrations stay
	 * null.
	 */
	public HapMapGenotypeIntegrator() {
	}
	
	public int getReferenceGenomeVersion() {
		return referenceGenomeVersion;
	}

	/**
	 * Loads a chain file for build 37 or 35. For any other value, liftOver keeps whatever it held
	 * before.
	 */
	public void setReferenceGenomeVersion(int referenceGenomeVersion) {
		this.referenceGenomeVersion = referenceGenomeVersion;
		File CHAIN_FILE = null;
		if (referenceGenomeVersion == 37) {
			CHAIN_FILE = new File("resources/chip_annotation/hg19ToHg18.over.chain");
		} else if (referenceGenomeVersion == 35) {
			CHAIN_FILE = new File("resources/chip_annotation/hg17ToHg18.over.chain");
		}
		if (CHAIN_FILE != null) {
			liftOver = new LiftOver(CHAIN_FILE);
		}
	}

	/**
	 * Returns false if any chromosome in the region map has no matching file. Appends one line per
	 * missing chromosome, then a list of found populations, to missingFileInfor, and adds each
	 * covered chromosome's raw key to chroms. Throws if the region map is null.
	 */
	public boolean checkGenotyeFileCompletion(List<String> fileList, StringBuilder missingFileInfor, List<String> chroms) throws Exception{
		Map<String, long[]> regions = hapIntgration.getPhysicalRegionMap();
		if (regions == null)
			throw new Exception("No Available Physical Region");
		chromFiles.clear();
		chromPopus.clear();
		boolean pass = true; 
		List<String> fileNames = new ArrayList<String>();
		int fileListSize = fileList.size();
		String fileSperator = File.separator;
		// Matching uses only the bare file name, so a directory called, for example, "chr1_data"
		// cannot cause a false match.
		for (int i=0; i<fileListSize; i++){
			String tmpStr = fileList.get(i);
			fileNames.add(tmpStr.substring(tmpStr.lastIndexOf(fileSperator)+1));
		}
		for ( Map.Entry<String, long[]> m : regions.entrySet()){
			String tmpStr = m.getKey();
			// The trailing underscore keeps "chr1_" from matching a "chr10_" or "chr12_" file.
			if (tmpStr.equals("MT"))
				tmpStr = "chrMT_";
			else
				tmpStr = "chr"+m.getKey()+"_";
			List<String> filePath = new ArrayList<String>();
			List<String> popus = new ArrayList<String>();
			for (int j=0; j<HAPMAP_POPULATIONS.length; j++){
				for (int k=0; k<fileListSize; k++){
					String fileName = fileNames.get(k);
					// A file whose name contains "JPT+CHB" is considered only for the population
					// "JPT+CHB", so it is not picked up by a population whose name is part of that
					// string.
					if ( (fileName.indexOf("JPT+CHB") <0 ) || HAPMAP_POPULATIONS[j].equals("JPT+CHB")){
						if ( (fileName.indexOf(tmpStr) >=0) && (fileName.indexOf(HAPMAP_POPULATIONS[j]) >= 0) ){
							filePath.add(fileList.get(k));
							popus.add(HAPMAP_POPULATIONS[j]);
							// At most one file per population per chromosome: the first match in
							// fileList wins.
							break;
						}
					}
				}
			}
			// Strips the underscore, so "chr7_" becomes the key "chr7", which is the form
			// integrate looks up.
			tmpStr = tmpStr.substring(0, tmpStr.length()-1);
			if (filePath.isEmpty()){
				missingFileInfor.append("HapMap genotype files cannot be found for ");
				missingFileInfor.append(tmpStr);
				missingFileInfor.append("\n");
				pass = false;
			}
			else{
				chromFiles.put(tmpStr, filePath);
				chromPopus.put(tmpStr, popus);
				chroms.add(m.getKey());
			}
		}
		// This summary is appended even when pass is false, after any missing-file lines.
		missingFileInfor.append("HapMap Genotype files are found for these chromosome(s) and popualtion(s):\n");
		for ( Map.Entry<String, List<String>> m: chromPopus.entrySet()){
			String chrom = m.getKey();
			missingFileInfor.append(chrom);
			missingFileInfor.append(":");
			List<String> popus = m.getValue();
			for (int i=0; i<popus.size(); i++){
				missingFileInfor.append(" ");
				missingFileInfor.append(popus.get(i));
			}
			missingFileInfor.append("\n");
		}
		return pass;
	}
	
	/**
	 * matchRegion true keeps HapMap SNPs inside the physical regions; false keeps only HapMap rows
	 * at project SNP positions and reports the project SNPs that found no HapMap row. isForward
	 * sets the strand of new SNPs to '+' or '-'. Chromosomes without files in chromFiles are
	 * skipped.
	 */
	public void integrate(boolean matchRegion, boolean isForward) throws Exception{
		Map<Long, AnnotSNP> hapSnpMap = new HashMap<Long, AnnotSNP>();
		Map<String, StatusGtySet> hapIndivGty = new HashMap<String, StatusGtySet>();
		ChromSNPGtySet chromSet = new ChromSNPGtySet();
		List<AnnotSNP> hapSnpList = new ArrayList<AnnotSNP>();
		String runningInfo = "";
		TreeSet<String> enteredHapIndiv = new TreeSet<String>();
		for (int i=0; i<CHROM_NAME.length; i++){
			List<String> files = chromFiles.get("chr"+CHROM_NAME[i]); 
			if (files != null){
				// Cleared for each chromosome because SNP orders and bit vectors restart at zero
				// in each read call. enteredHapIndiv is not cleared and gathers every individual
				// across chromosomes.
				hapSnpMap.clear();
				hapIndivGty.clear();
				File resultPath = new File(hapIntgration.getResultPath()+File.separator);
				if (!resultPath.exists())
					resultPath.mkdir();
				chromSet.setChromName(CHROM_NAME[i]);
				List<AnnotSNP> projSnpList;
				if (matchRegion){
					this.readHapMapGenotypebyChromosomeRegion(CHROM_NAME[i], files, hapSnpMap, hapIndivGty, enteredHapIndiv, isForward);
					addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap, CHROM_NAME[i]);
					chromSet.readChromSNPInfo(oldIntgration.getResultPath());
					// Only the first genotype block is loaded here. Later blocks are copied
					// through in the loop after the merge.
					chromSet.readNextGtyBlock(oldIntgration.getResultPath());
					projSnpList = chromSet.getSnpInfoList();
				}
				else{
					chromSet.readChromSNPInfo(oldIntgration.getResultPath());
					chromSet.readNextGtyBlock(oldIntgration.getResultPath());
					projSnpList = chromSet.getSnpInfoList();
					// The map lets readHapMapGenotypebySNP test positions, and the rsID set is
					// pruned by it.
					Map<Long, Boolean> projSnpMap = new HashMap<Long, Boolean>(projSnpList.size(), (float) 0.9);
					TreeSet<String> projSNPID = new TreeSet<String>();
					for (int j=projSnpList.size()-1; j>=0; j--){
						projSnpMap.put(projSnpList.get(j).getPhysicalPosition(), true);
						// IDs are lower-cased because the reader upper-cases HapMap lines and
						// lower-cases the rsID cell before removing it, so "RS123" matches
						// "rs123".
						projSNPID.add(projSnpList.get(j).getRSID().toLowerCase());
					}
					this.readHapMapGenotypebySNP(CHROM_NAME[i], files, projSNPID, projSnpMap, hapSnpMap, hapIndivGty, enteredHapIndiv, isForward);
					projSnpMap.clear();
					StringBuilder info = new StringBuilder();
					info.append("The following ");
					info.append(projSNPID.size());
					info.append(" SNPs have no genotypes in HapMap:\n");
					// What remains in projSNPID are the project rsIDs that no kept HapMap row
					// removed.
					info.append(projSNPID.toString());
					projSNPID.clear();
					GlobalVariables.mainView.setBriefRunningInfor(info.toString(), true);
					GlobalVariables.addInforLog(info.toString());
					addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap, CHROM_NAME[i]);

				}
				hapSnpList.clear();
				Map<String, StatusGtySet> projIndivGty = chromSet.getIndiviGty();
				hapSnpList.addAll(hapSnpMap.values());
				hapSnpMap.clear();
				// The merge is given HapMap SNPs sorted with SNPPosiComparator, not in hash-map
				// order.
				Collections.sort(hapSnpList, new SNPPosiComparator());
				runningInfo = this.mergeSNPGtybyListNoGtyExtend(projSnpList, hapSnpList, projIndivGty, hapIndivGty);

				// The count is read after the merge, so it reflects projSnpList as the merge left
				// it.
				hapIntgration.addAChromResult(CHROM_NAME[i]+" SNP#"+projSnpList.size());
				// SNP info and the first block are saved before the remaining blocks are streamed,
				// one at a time, from the old path to the new one.
				chromSet.saveChromSNPInforAndClear(resultPath.getCanonicalPath());
				projSnpList.clear();
				chromSet.saveGtyBlock(resultPath.getCanonicalPath());
				projIndivGty.clear();
				while (chromSet.hasMoreGtyBlock()){
					chromSet.readNextGtyBlock(oldIntgration.getResultPath());
					chromSet.saveGtyBlock(resultPath.getCanonicalPath());
					// Setting the genotypes to null after each save means only one block is held
					// in memory at a time.
					chromSet.setIndiviGty(null);
				}
				GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
				GlobalVariables.addInforLog(runningInfo);
			}
		}
		hapIntgration.setHapIndivLabels(enteredHapIndiv);
		// The ped file, if present, is copied byte for byte into the new result path, and both
		// channels are closed even if the transfer fails.
		File commPedFile = new File(oldIntgration.getResultPath()+File.separator+"ped");
		if (commPedFile.exists()){
			FileChannel srcChannel = new FileInputStream(oldIntgration.getResultPath()+File.separator+"ped").getChannel();  
			FileChannel dstChannel = new FileOutputStream(hapIntgration.getResultPath()+File.separator+"ped").getChannel();  
			try {
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());  
			} finally {
				srcChannel.close();  
				dstChannel.close();  
			}
		}
	}
	
	/**
	 * Fills snpMapList (position to SNP) and allIndivGty (individual to bit vectors) from every
	 * file in files. Only rows whose lifted position falls inside an active region are kept; if no
	 * region is active, every row that lifts is kept.
	 */
	public void readHapMapGenotypebyChromosomeRegion(String chroStr, List<String> files, Map<Long, AnnotSNP> snpMapList, Map<String, StatusGtySet> allIndivGty, TreeSet<String> enteredHapIndiv, boolean isForward) throws Exception {
		StringBuilder strRegion = new StringBuilder();
		String line = null, sigGty;
		StringTokenizer tokenizer = null;
		String delmilit = "\t ,";
		StringBuilder runningInfo = new StringBuilder();
		int totalColNum = -1, startGtyCol = -1, rsIndex = -1, alleleIndex = -1, posIndex = -1;
		TreeSet<String> unexpectedSNPSet = new TreeSet<String>(); 
		
		// Starting bit-vector capacity; it grows by 10240 whenever the next SNP order would pass
		// it.
		int availabeSNPSpace = 100000;

		List<String> indiviChipLabelList = new ArrayList<String>();
		
		char strandLabel = '+';
		if (!isForward)
			strandLabel = '-';
		
		// Maps X, Y, XY and MT to 23, 24, 25 and 26; any other name must parse as an integer or
		// the call throws.
		int chroNum;
		if (chroStr.equalsIgnoreCase("X"))
			chroNum = 23;
		else if (chroStr.equalsIgnoreCase("Y"))
			chroNum = 24;
		else if (chroStr.equalsIgnoreCase("MT"))
			chroNum = 26;
		else if (chroStr.equalsIgnoreCase("XY"))
			chroNum = 25;
		else 
			chroNum = Integer.parseInt(chroStr);
		
		boolean needConvert = false;
		if (referenceGenomeVersion == 37)
			needConvert = true;
		else if (referenceGenomeVersion == 35)
			needConvert = true;
		
		Interval interval = new Interval("chr"+chroStr, 0, 0);
		long[] physicalRegions = hapIntgration.getPhysicalRegionMap().get(chroStr);
		// Regions are stored as flat pairs [start0,end0,start1,end1,...], so the count is half the
		// array length.
		int regionNum = physicalRegions.length/2;
		boolean checkRegion = false;
		int index = 0;
		long pos = 0;
		int validSNPNum = 0;
		boolean invalid = true;
		int curSNPNum = 0;
		boolean isInRegion = false;
		for (int j=0; j<regionNum; j++){
			// A pair of -9,-9 marks an unused region and does not turn on region checking.
			if (physicalRegions[j*2] == -9 && physicalRegions[j*2+1] == -9)
				continue;
			checkRegion = true;
			// An end of -9 means open-ended and is replaced by Long.MAX_VALUE in the shared array
			// itself, so later readers see the new value.
			if (physicalRegions[j*2+1] == -9)
				physicalRegions[j*2+1] = Long.MAX_VALUE;
			strRegion.append(" [");
			strRegion.append(physicalRegions[j*2]);
			strRegion.append(",");
			strRegion.append(physicalRegions[j*2+1]);
			strRegion.append("]bp");
		}
		StringBuilder tmpBuffer = new StringBuilder(); 

		for (int j=0; j<files.size(); j++) {
			// Uses a 10 MiB (10485760-byte) read buffer.
			BufferedReader br = new BufferedReader(new FileReader(files.get(j)), 10485760);
			try {
				//output file to InforLog
				String info = "Encoding HapMap File "+files.get(j) + " ...";
				GlobalVariables.mainView.setBriefRunningInfor(info);
				GlobalVariables.addInforLog(info);
				validSNPNum = 0;
				// read the first line to check rsid and allele columns
				if ((line = br.readLine()) != null){
					tokenizer = new StringTokenizer (line, delmilit);
					totalColNum = 0; startGtyCol = -1; rsIndex = -1; alleleIndex = -1; posIndex = -1;
					indiviChipLabelList.clear();
					while (tokenizer.hasMoreTokens()){	
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						String tmpStr = tmpBuffer.toString();
						// Every column from the first "NA" header to the end is treated as an
						// individual: the genotype loop below walks startGtyCol..totalColNum-1 and
						// indexes indiviChipLabelList by k-startGtyCol.
						if (tmpStr.startsWith("NA")){
							if (startGtyCol < 0) startGtyCol  = totalColNum;
							// Drops any suffix after a dot, so "NA0001.x" and "NA0001" share one
							// genotype set across files.
							int awfulIndex = tmpStr.indexOf(".");
							if ( awfulIndex >= 0)
								tmpStr = tmpStr.substring(0, awfulIndex);
							if (allIndivGty.get(tmpStr) == null){
								StatusGtySet genotypes = new StatusGtySet();
								genotypes.existence = new BitVector(availabeSNPSpace);
								genotypes.paternalChrom = new BitVector(availabeSNPSpace);
								genotypes.maternalChrom = new BitVector(availabeSNPSpace);
								allIndivGty.put(tmpStr, genotypes);
							}
							indiviChipLabelList.add(tmpStr);
							if (!enteredHapIndiv.contains(tmpStr))
								enteredHapIndiv.add(tmpStr);
						}
						else if (tmpStr.startsWith("rs#"))
							rsIndex = totalColNum;
						else if (tmpStr.equals("alleles") || tmpStr.equals("SNPalleles")){
							alleleIndex = totalColNum;
						}
						else if (tmpStr.startsWith("pos")){
							posIndex = totalColNum;
						}
						totalColNum++;
					}
				}
				// Sized from the header, so every data row is expected to have at most totalColNum
				// tokens.
				String[] cells = new String[totalColNum];
				int redundantSNPcounter = 0;
				while((line = br.readLine()) != null){
					// Upper-casing makes allele and genotype letters compare equally and turns the
					// missing call into 'N'.
					line = line.toUpperCase();
					index = 0;
					tokenizer = new StringTokenizer (line, delmilit);
					invalid = false;
					isInRegion = false;
					while (tokenizer.hasMoreTokens()){
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						cells[index] = tmpBuffer.toString();
						if (index == posIndex){
							pos = Long.parseLong(cells[posIndex]);
							if (needConvert) {
								interval = new Interval("chr"+chroStr, (int) pos, (int) pos);
								Interval liftedInterval = liftOver.liftOver(interval);
								// Rows whose position cannot be lifted are skipped, and the
								// remaining tokens of that row are not read.
								if (liftedInterval == null) {
									invalid = true;
									break;
								}
								pos = liftedInterval.getStart();
								liftedInterval = null;
							}
							// A position is kept if it lies inside any pair, with both ends
							// inclusive.
							if (checkRegion){
								for (int k=0; k<regionNum; k++){
									if (pos>=physicalRegions[k*2] && pos <= physicalRegions[k*2+1]){
										isInRegion = true;
										break;
									}
								}
							}
						}
						index++;
					}
					if (invalid || (checkRegion && !isInRegion))
						continue;
				
					validSNPNum++;
					// SNPs are keyed by lifted position, so the same SNP in a later population
					// file reuses its order and alleles.
					AnnotSNP snp = snpMapList.get(pos);
					if (snp == null){
						// The rsID cell was upper-cased, so "RS123" is rebuilt as "rs123". Alleles
						// come from characters 0 and 2 of a cell such as "A/G", giving A='A' and
						// B='G'.
						snp = new AnnotSNP("rs"+cells[rsIndex].substring(2), chroNum, pos, 0.0,
								cells[alleleIndex].charAt(0), cells[alleleIndex].charAt(2));
						// Orders advance by 2, giving 0, 2, 4, and so on.
						snp.order = curSNPNum;
						snp.setStrand(strandLabel);
						curSNPNum += 2;
						// The check runs after the order is assigned and before any bit is set.
						// With capacity 100000, the SNP given order 100000 raises curSNPNum to
						// 100002 and grows every vector to 110240 first. This matters because
						// Colt's putQuick does no range check.
						if (curSNPNum > availabeSNPSpace){
							availabeSNPSpace += 10240;
							for ( Map.Entry<String, StatusGtySet> m1 : allIndivGty.entrySet()){
								m1.getValue().paternalChrom.setSize(availabeSNPSpace);
								m1.getValue().maternalChrom.setSize(availabeSNPSpace);
								m1.getValue().existence.setSize(availabeSNPSpace);
							}
						}
						snpMapList.put(pos, snp);
					}
					else{
						redundantSNPcounter++;
					}
					char aAllele = snp.getAAllele();
					char bAllele = snp.getBAllele();
					for (int k=startGtyCol; k<totalColNum; k++){
						sigGty = cells[k];
						// Calls that are not exactly two characters long leave all three bits
						// false, so the individual counts as missing at that SNP.
						if (sigGty.length() == 2){
							String indivLabel = indiviChipLabelList.get(k-startGtyCol);
							StatusGtySet gty = allIndivGty.get(indivLabel);
							// Encoding, with alleles A/G: "AG" sets existence only; "GA" sets
							// existence and paternal; "GG" sets all three bits. Existence is
							// decided by the first character alone.
							if (sigGty.charAt(0) == bAllele){
								gty.paternalChrom.putQuick(snp.order, true);
								gty.existence.putQuick(snp.order, true);
							}
							else if ( sigGty.charAt(0) == aAllele)
								gty.existence.putQuick(snp.order, true);
							else if (sigGty.charAt(0) != 'N'){
								String unexpectInfo = "Unexpected genotype "+sigGty+" at "+snp.getRSID()+" for "+indivLabel;
								unexpectedSNPSet.add(snp.getRSID());
								GlobalVariables.addInforLog(unexpectInfo);
							}
							// The second character only sets the maternal bit. An 'N' or the A
							// allele leaves it clear, and any other letter is logged as
							// unexpected.
							if (sigGty.charAt(1) == bAllele)
								gty.maternalChrom.putQuick(snp.order, true);
							else if (sigGty.charAt(1) != aAllele && sigGty.charAt(1) != 'N'){
								String unexpectInfo = "Unexpected genotype "+sigGty+" at "+snp.getRSID()+" for "+indivLabel;
								GlobalVariables.addInforLog(unexpectInfo);
								unexpectedSNPSet.add(snp.getRSID());
							}
						}
					}
				}
			} finally {
				br.close();
			}
			// Unexpected-genotype rsIDs are reported, then cleared, for each file, so each report
			// covers one file.
			if (unexpectedSNPSet.size() > 0){
				GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+files.get(j));
				GlobalVariables.addInforLog(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+files.get(j)+":\n"+unexpectedSNPSet.toString());
				GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.toString());
				unexpectedSNPSet.clear();
			}
			runningInfo.delete(0, runningInfo.length());
			runningInfo.append(files.get(j)).append(" encoded!\n");
			runningInfo.append("The number of SNPs on chromosome ");
			runningInfo.append(chroStr);
			runningInfo.append(" ");
			runningInfo.append(strRegion);
			runningInfo.append(" is ");
			// validSNPNum counts every kept row in this file, including positions already seen in
			// earlier files.
			runningInfo.append(validSNPNum);
			runningInfo.append(".");
			GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
			GlobalVariables.addInforLog(runningInfo.toString());
		}
	}
	
	/**
	 * Same row parsing and bit encoding as the region reader, but a row is kept only if its lifted
	 * position is a key of projSnpMap. Regions do not filter rows here. The rsIDs of kept rows are
	 * removed from projSNPID.
	 */
	public void readHapMapGenotypebySNP(String chroStr, List<String> files, TreeSet<String> projSNPID, Map<Long, Boolean> projSnpMap, 
			Map<Long, AnnotSNP> snpMapList, Map<String, StatusGtySet> allIndivGty, TreeSet<String> enteredHapIndiv, boolean isForward) throws Exception {
		StringBuilder strRegion = new StringBuilder();
		String line = null, sigGty;
		StringTokenizer tokenizer = null;
		String delmilit = "\t ,";
		StringBuilder runningInfo = new StringBuilder();
		int totalColNum = -1, startGtyCol = -1, rsIndex = -1, alleleIndex = -1, posIndex = -1;
		int availabeSNPSpace = 100000;

		List<String> indiviChipLabelList = new ArrayList<String>();
		
		char strandLabel = '+';
		if (!isForward)
			strandLabel = '-';
		
		int chroNum;
		if (chroStr.equalsIgnoreCase("X"))
			chroNum = 23;
		else if (chroStr.equalsIgnoreCase("Y"))
			chroNum = 24;
		else if (chroStr.equalsIgnoreCase("MT"))
			chroNum = 26;
		else if (chroStr.equalsIgnoreCase("XY"))
			chroNum = 25;
		else 
			chroNum = Integer.parseInt(chroStr);

		boolean needConvert = false;
		if (referenceGenomeVersion == 37 || referenceGenomeVersion == 35)
			needConvert = true;
		
		Interval interval = new Interval("chr"+chroStr, 0, 0);
		long[] physicalRegions = hapIntgration.getPhysicalRegionMap().get(chroStr);
		int regionNum = physicalRegions.length/2;
		int index = 0;
		long pos = 0;
		boolean invalid = true;
		int curSNPNum = 0;
		TreeSet<String> unexpectedSNPSet = new TreeSet<String>();
		// Regions are formatted only for the progress message, but an open end of -9 is still
		// rewritten to Long.MAX_VALUE in the shared array.
		for (int j=0; j<regionNum; j++){
			if (physicalRegions[j*2] == -9 && physicalRegions[j*2+1] == -9)
				continue;
			if (physicalRegions[j*2+1] == -9)
				physicalRegions[j*2+1] = Long.MAX_VALUE;
			strRegion.append(" [");
			strRegion.append(physicalRegions[j*2]);
			strRegion.append(",");
			strRegion.append(physicalRegions[j*2+1]);
			strRegion.append("]bp");
		}
		StringBuilder tmpBuffer = new StringBuilder();
		for (int j=0; j<files.size(); j++) {
			String info = "Encoding HapMap File "+files.get(j) + " ...";
			GlobalVariables.mainView.setBriefRunningInfor(info);
			GlobalVariables.addInforLog(info);
			BufferedReader br = new BufferedReader(new FileReader(files.get(j)), 10485760);
			// Counts rows kept from this file; reset for each file.
			int counter = 0;
			try {
				// read the first line to check rsid and allele columns
				if ((line = br.readLine()) != null){
					tokenizer = new StringTokenizer (line, delmilit);
					totalColNum = 0; startGtyCol = -1; rsIndex = -1; alleleIndex = -1; posIndex = -1;
					indiviChipLabelList.clear();
					while (tokenizer.hasMoreTokens()){	
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						String tmpStr = tmpBuffer.toString();
						if (tmpStr.startsWith("NA")){
							if (startGtyCol < 0) startGtyCol  = totalColNum;
							int awfulIndex = tmpStr.indexOf(".");
							if ( awfulIndex >= 0)
								tmpStr = tmpStr.substring(0, awfulIndex);
							if (allIndivGty.get(tmpStr) == null){
								StatusGtySet genotypes = new StatusGtySet();
								genotypes.existence = new BitVector(availabeSNPSpace);
								genotypes.paternalChrom = new BitVector(availabeSNPSpace);
								genotypes.maternalChrom = new BitVector(availabeSNPSpace);
								allIndivGty.put(tmpStr, genotypes);
							}
							indiviChipLabelList.add(tmpStr);
							if (!enteredHapIndiv.contains(tmpStr))
								enteredHapIndiv.add(tmpStr);
						}
						else if (tmpStr.equals("rs#"))
							rsIndex = totalColNum;
						else if (tmpStr.equals("alleles"))
							alleleIndex = totalColNum;
						else if (tmpStr.equals("pos"))
							posIndex = totalColNum;
						totalColNum++;
					}
				}
				String[] cells = new String[totalColNum];
				while((line = br.readLine()) != null){
					line = line.toUpperCase();
					index = 0;
					tokenizer = new StringTokenizer (line, delmilit);
					invalid = false;
					while (tokenizer.hasMoreTokens()){
						tmpBuffer.delete(0, tmpBuffer.length());
						tmpBuffer.append(tokenizer.nextToken().trim());
						cells[index] = tmpBuffer.toString();
						if (index == posIndex){
							pos = Long.parseLong(cells[posIndex]);
							if (needConvert) {
								interval = new Interval("chr"+chroStr, (int) pos, (int) pos);
								Interval liftedInterval = liftOver.liftOver(interval);
								if (liftedInterval == null) {
									invalid = true;
									break;
								}
								pos = liftedInterval.getStart();
								liftedInterval = null;
							}
							// keep only positions present in the project SNPs
							if (projSnpMap.get(pos) == null){
								invalid = true;
								break;
							}
						}
						index++;
					}
					if (invalid)
						continue;
					counter++;
					// The upper-cased cell is lower-cased to match the lower-case project IDs.
					projSNPID.remove(cells[rsIndex].toLowerCase());
					AnnotSNP snp = snpMapList.get(pos);
					if (snp == null){
						snp = new AnnotSNP("rs"+cells[rsIndex].substring(2), chroNum, pos, 0.0,
								cells[alleleIndex].charAt(0), cells[alleleIndex].charAt(2));
						snp.order = curSNPNum;
						snp.setStrand(strandLabel);
						curSNPNum += 2;
						if (curSNPNum > availabeSNPSpace){
							availabeSNPSpace += 10240;
							for ( Map.Entry<String, StatusGtySet> m1 : allIndivGty.entrySet()){
								m1.getValue().paternalChrom.setSize(availabeSNPSpace);
								m1.getValue().maternalChrom.setSize(availabeSNPSpace);
								m1.getValue().existence.setSize(availabeSNPSpace);
							}
						}
						snpMapList.put(pos, snp);
					}
					char aAllele = snp.getAAllele();
					char bAllele = snp.getBAllele();
					// Bits are set exactly as in readHapMapGenotypebyChromosomeRegion, using the
					// shared order of the SNP at this position.
					for (int k=startGtyCol; k<totalColNum; k++){
						sigGty = cells[k];
						if (sigGty.length() == 2){
							String indivLabel = indiviChipLabelList.get(k-startGtyCol);
							StatusGtySet gty = allIndivGty.get(indivLabel);
							if (sigGty.charAt(0) == bAllele){
								gty.paternalChrom.putQuick(snp.order, true);
								gty.existence.putQuick(snp.order, true);
							}
							else if ( sigGty.charAt(0) == aAllele)
								gty.existence.putQuick(snp.order, true);
							else if (sigGty.charAt(0) != 'N'){
								String unexpectInfo = "Unexpected genotype "+sigGty+" at "+snp.getRSID()+" for "+indivLabel;
								unexpectedSNPSet.add(snp.getRSID());
								GlobalVariables.addInforLog(unexpectInfo);
							}
							if (sigGty.charAt(1) == bAllele)
								gty.maternalChrom.putQuick(snp.order, true);
							else if (sigGty.charAt(1) != aAllele && sigGty.charAt(1) != 'N'){
								String unexpectInfo = "Unexpected genotype "+sigGty+" at "+snp.getRSID()+" for "+indivLabel;
								unexpectedSNPSet.add(snp.getRSID());
								GlobalVariables.addInforLog(unexpectInfo);
							}
						}
					}
				}
			} finally {
				br.close();
			}
			if (unexpectedSNPSet.size() > 0){
				GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+files.get(j));
				GlobalVariables.addInforLog(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+files.get(j)+":\n"+unexpectedSNPSet.toString());
				GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.toString());
				unexpectedSNPSet.clear();
			}
			// The message lists the formatted regions even though they did not filter this file's
			// rows.
			runningInfo.delete(0, runningInfo.length());
			runningInfo.append(files.get(j)).append(" encoded!\n");
			runningInfo.append("The number of SNPs on chromosome ");
			runningInfo.append(chroStr);
			runningInfo.append(" ");
			runningInfo.append(strRegion);
			runningInfo.append(" is ");
			runningInfo.append(counter);
			runningInfo.append(".");
			GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
			GlobalVariables.addInforLog(runningInfo.toString());
		}
	}

}

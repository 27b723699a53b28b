/*
 * Loads HapMap phased haplotypes chromosome by chromosome and merges them with the SNPs and
 * genotypes of a previous integration step, writing the merged data under a new integration's
 * result path. A caller first runs checkPhaseSetFileCompletion (sample/legend/phase triples) or
 * checkPhaseFileCompletion (one phased file per population) to fill the chromosome-to-file maps,
 * may call setReferenceGenomeVersion to enable coordinate lifting, and then calls integrate.
 * integrate picks one of four readers by file format and by whether SNPs are kept inside physical
 * regions or at the project's SNP positions. Each reader fills a position-keyed map of AnnotSNP
 * plus per-individual bit vectors indexed by each SNP's order; integrate sorts these, merges them
 * with the project genotypes, saves them, and copies the pedigree file.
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

/**
 * By applying HapMapPhaseIntegrator 
 * SNP genotypes in HapMap Phase files are integrated to all successfully genotyped SNP 
 * 
 */
public class HapMapPhaseIntegrator extends BasicIntegrator {
   
    /**
     * Target integration: supplies the physical region map that drives file checks and region
     * filtering, and the result path written by integrate, and receives per-chromosome summaries
     * and the HapMap individual labels.
     */
    Integration hapIntgration;
    /**
     * Source integration: its result path is read for the project SNP list and genotype blocks,
     * and its "ped" file is copied to the target.
     */
    Integration oldIntgration;
      
    //key, chromosome such as chr1; value, the sample/legend/phase file sets of the available populations
    HashMap<String,List<HapPhaseFileSet>> chromSetFiles;
    
    //key, upper-case chromosome such as CHRX; value, the phase file locations of the available populations
    HashMap<String,List<String>> chromFiles;
    
    //Hash Map for availabe population on the particular chromosome. Key chrom such as chr1 ; value population such as JPT+CHB
    HashMap<String,List<String>> chromPopus;
    
    /**
     * Only the values 35 and 37 make the readers lift positions through liftOver; any other value,
     * including this default, uses HapMap positions as read.
     */
    int referenceGenomeVersion = 36;//default for HapMap
        
    /**
     * Built only by setReferenceGenomeVersion, and only for versions 35 and 37.
     */
    LiftOver liftOver;
    
    /**
     * One population's sample, legend and phase file paths for one chromosome, as gathered by
     * checkPhaseSetFileCompletion and read by the two readHapMapPhaseOld methods.
     */
    protected class HapPhaseFileSet{
        String sampleFile,legendFile,phaseFile;

        public HapPhaseFileSet(String sampleFile, String legendFile, String phaseFile) {
            this.sampleFile = sampleFile;
            this.legendFile = legendFile;
            this.phaseFile = phaseFile;
        }
        
        public HapPhaseFileSet() {
        }
        
        public String getLegendFile() {
            return legendFile;
        }

        public void setLegendFile(String legendFile) {
            this.legendFile = legendFile;
        }

        public String getPhaseFile() {
            return phaseFile;
        }

        public void setPhaseFile(String phaseFile) {
            this.phaseFile = phaseFile;
        }

        public String getSampleFile() {
            return sampleFile;
        }

        public void setSampleFile(String sampleFile) {
            this.sampleFile = sampleFile;
        }
        
    }

    /**
     * The version number of hg genomes.
     */
    public int getReferenceGenomeVersion() {
        return referenceGenomeVersion;
    }

    /**
     * Version 37 loads a chain from hg19 and version 35 a chain from hg17, both into hg18
     * coordinates; for any other version liftOver is left as it was. The chain paths are relative,
     * so they resolve against the working directory.
     */
    public void setReferenceGenomeVersion(int referenceGenomeVersion) {        
        this.referenceGenomeVersion = referenceGenomeVersion;
        File CHAIN_FILE =null;
        if(referenceGenomeVersion==37){
            CHAIN_FILE = new File("resources/chip_annotation/hg19ToHg18.over.chain");     
        }else if(referenceGenomeVersion==35){
            CHAIN_FILE = new File("resources/chip_annotation/hg17ToHg18.over.chain"); 
        }
        if(CHAIN_FILE!=null){
            // The chain file is parsed once here and reused for every position lifted by the
            // readers.
            liftOver = new LiftOver(CHAIN_FILE);
        }
    }

    /**
     * 
     * @param hapIntgration the integration receiving the HapMap genotypes
     * @param oldIntgration the integration of the previous step
     */
    public HapMapPhaseIntegrator (Integration hapIntgration,Integration oldIntgration){
        this.hapIntgration = hapIntgration;
        this.oldIntgration = oldIntgration;
        chromSetFiles = new HashMap<String,List<HapPhaseFileSet>>();
        chromPopus = new HashMap<String, List<String>>();
        chromFiles = new HashMap<String,List<String>>();
    }
    
    /**
     * To build chromSetFiles and chromPopus from the given file list
     * @return true only if completely match
     */
    public boolean checkPhaseSetFileCompletion(List<String> fileList,StringBuilder missingFileInfor,List<String> chroms) throws Exception{        
        // Region map keys are chromosome names such as "1", "X" or "MT"; each key becomes one
        // chromosome searched for files, so an empty map yields no file sets and pass stays true.
        Map<String,long[]> regions = hapIntgration.getPhysicalRegionMap();
        if(regions==null){
            throw new Exception("No Available Physical Region");
        }
        chromSetFiles.clear();
        chromPopus.clear();
        boolean pass = true;
        List<String> fileNames = new ArrayList<String>();
        int fileListSize=fileList.size();
        //To separate file name and its parent directory
        String fileSperator = System.getProperty("file.separator");
        // Only the base name is matched; when a path holds no separator, lastIndexOf gives -1 and
        // the whole string is kept.
        for(int i=0;i<fileListSize;i++){
            String tmpStr = fileList.get(i);
            fileNames.add(tmpStr.substring(tmpStr.lastIndexOf(fileSperator)+1));
        }
        // The order must stay sample, legend, phase because items[0..2] are passed to the
        // HapPhaseFileSet constructor in that order.
        String feature[] = {"sample","legend","phase"};
              
        for(Map.Entry<String,long[]> m:regions.entrySet()){
            String tmpStr = m.getKey();
            // The trailing underscore stops short names matching longer ones: "chr1_" is not a
            // substring of "chr11_", so chromosome 1 never picks up chromosome 11 files.
            if(tmpStr.equals("MT")){
                tmpStr = "chrMT_";    
            }else
                tmpStr = "chr"+tmpStr+"_";            
            List<HapPhaseFileSet> filePath = new ArrayList<HapPhaseFileSet>();
            List<String> popus = new ArrayList<String>();
            
            // HAPMAP_POPULATIONS is iterated in its own order, so the populations listed for a
            // chromosome follow that order.
            for(int j=0;j<HAPMAP_POPULATIONS.length;j++){
                String[] items= new String[3];
                for(int i=0;i<feature.length;i++){
                    for(int k=0;k<fileListSize;k++){
                        String fileName = fileNames.get(k);
                        // A name containing "JPT+CHB" is considered only while looking for the
                        // population "JPT+CHB"; otherwise a search for a population named "JPT" or
                        // "CHB" alone would also match the combined file.
                        if(fileName.indexOf("JPT+CHB")<0 ||HAPMAP_POPULATIONS[j].equals("JPT+CHB")){
                            if(fileName.indexOf(tmpStr)>=0 && fileName.indexOf(HAPMAP_POPULATIONS[j])>=0 && fileName.indexOf(feature[i])>=0){
                                // The first file in fileList order that matches chromosome,
                                // population and feature wins; later matches for the same slot are
                                // ignored.
                                items[i]=fileList.get(k);
                                break;
                            }
                        }
                    }                
                }
                // All three files present gives a usable set; one or two present is reported as
                // incomplete and fails the check; none present is silently skipped for that
                // population.
                if(items[0]!=null && items[1]!=null&& items[2]!=null){
                    HapPhaseFileSet hapFile = new HapPhaseFileSet(items[0],items[1],items[2]);
                    filePath.add(hapFile);
                    popus.add(HAPMAP_POPULATIONS[j]);
                }else if(items[0]!=null || items[1]!=null|| items[2]!=null){
                    missingFileInfor.append("HapMap phase file set are incomplete for ").append(HAPMAP_POPULATIONS[j]).append(" on chromosme ") ;
                    missingFileInfor.append(tmpStr);missingFileInfor.append("\n");
                    pass = false;
                }
            }
            // Drops the trailing underscore, so keys become "chr1" or "chrMT", the form integrate
            // looks up as "chr"+CHROM_NAME[i].
            tmpStr = tmpStr.substring(0, tmpStr.length()-1);
            // A chromosome with no complete set for any population fails the check and is neither
            // mapped nor added to chroms.
            if(filePath.isEmpty()){                           
                missingFileInfor.append("HapMap phase files cannot be found for ");
                missingFileInfor.append(tmpStr);missingFileInfor.append("\n");
                pass=false;
            }else{               
                chromSetFiles.put(tmpStr, filePath);
                chromPopus.put(tmpStr,popus);
                // chroms receives the raw region key, for example "1", not the "chr1" map key.
                chroms.add(m.getKey());
            }
        }        
        // The summary of found chromosomes and populations is appended whether or not the check
        // passed.
        missingFileInfor.append("HapMap phase files are found for these chromosome(s) and popualtion(s):\n");
        for(Map.Entry<String,List<String>> m:chromPopus.entrySet()){
            String chrom = m.getKey();
            missingFileInfor.append(chrom).append(":");
            List<String> popus = m.getValue();
            for(int i=0;i<popus.size();i++){
                missingFileInfor.append(" ").append(popus.get(i));
            }
            missingFileInfor.append("\n");
        }
        // true only when every region chromosome has at least one complete set and no population
        // has a partial set; chromSetFiles and chromPopus are still filled on failure.
        return pass;
    }
    
    /**
     * To build chromFiles and chromPopus from the given file list
     * @return true only if completely match
     */
    public boolean checkPhaseFileCompletion(List<String> fileList,StringBuilder missingFileInfor,List<String> chroms) throws Exception{
        // Same region-driven search as checkPhaseSetFileCompletion, but each population needs a
        // single phased file and comparison ignores letter case.
        Map<String,long[]> regions = hapIntgration.getPhysicalRegionMap();
        if(regions==null){
            throw new Exception("No Available Physical Region");
        }
        chromFiles.clear();
        chromPopus.clear();
        boolean pass = true;
        boolean found;
        List<String> fileNames = new ArrayList<String>();
        int fileListSize=fileList.size();
        //To separate file name and its parent directory
        String fileSperator = System.getProperty("file.separator");
        for(int i=0;i<fileListSize;i++){
            String tmpStr = fileList.get(i);
            fileNames.add(tmpStr.substring(tmpStr.lastIndexOf(fileSperator)+1));
        }
        for(Map.Entry<String,long[]> m:regions.entrySet()){
            String tmpStr = m.getKey();
            if(tmpStr.equals("MT")){
                // MT is searched as "CHRM_" here, unlike the "chrMT_" prefix used for file sets.
                tmpStr = "chrM_";    
            }else
                tmpStr = "chr"+tmpStr+"_";
            // Prefix and file names are both upper-cased; population names are compared as they
            // stand, so only their upper-case letters can match.
            tmpStr=tmpStr.toUpperCase();
            List<String> filePath = new ArrayList<String>();
            List<String> popus = new ArrayList<String>();
            for(int j=0;j<HAPMAP_POPULATIONS.length;j++){
                found=false;
                int k=0;
                for(k=0;k<fileListSize;k++){
                    String fileName = fileNames.get(k).toUpperCase();
                    //To distinguish chr23_XX and chrX_XX, chr23_XX will be trimed as chrX_XX
                    if(fileName.indexOf("JPT+CHB")<0 ||HAPMAP_POPULATIONS[j].equals("JPT+CHB")){
                        // Rewriting CHR23_ to CHRX_ lets chromosome X be found under either
                        // naming; only the first occurrence in the name is rewritten, and the
                        // original path in fileList is kept.
                        fileName = fileName.replaceFirst("CHR23_", "CHRX_");
                        if(fileName.indexOf(tmpStr)>=0 && fileName.indexOf(HAPMAP_POPULATIONS[j])>=0){
                            found=true;
                            break;                            
                        }
                    }
                }
                // k still holds the index of the matching file because the loop broke on it; when
                // nothing matched, found is false and k is not used.
                if(found){
                    filePath.add(fileList.get(k));
                    popus.add(HAPMAP_POPULATIONS[j]);
                }
            }
            tmpStr = tmpStr.substring(0, tmpStr.length()-1);
            if(filePath.isEmpty()){               
                missingFileInfor.append("HapMap phase files cannot be found for ");
                missingFileInfor.append(tmpStr);
                missingFileInfor.append("\n");
                pass=false;
            }else{               
                // chromFiles is keyed "CHR"+raw key (for MT that is "CHRMT", the form integrate
                // looks up), while chromPopus uses the upper-case prefix without underscore (for
                // MT "CHRM").
                chromFiles.put("CHR"+m.getKey(), filePath);
                chromPopus.put(tmpStr,popus);
                chroms.add(m.getKey());
            }
        }
        missingFileInfor.append("HapMap phase files are found for these chromosome(s) and popualtion(s):\n");
        for(Map.Entry<String,List<String>> m:chromPopus.entrySet()){
            String chrom = m.getKey();
            missingFileInfor.append(chrom).append(":");
            List<String> popus = m.getValue();
            for(int i=0;i<popus.size();i++){
                missingFileInfor.append(" ").append(popus.get(i));
            }
            missingFileInfor.append("\n");
        }
        // true only when every region chromosome has a file for at least one population; a
        // population with no file does not fail the check.
        return pass;
    }
    
    
    /*
     * Merges the HapMap phased genotypes chromosome by chromosome into the result of the previous step
     * and copies the pedigree file of the previous step.
     */
    public void integrate(int hapV,boolean matchRegion,boolean isForward) throws Exception{
        // These collections are reused for every chromosome and cleared at the start of each pass,
        // so nothing read for one chromosome leaks into the next.
        Map<Long,AnnotSNP> hapSnpMap = new HashMap<Long,AnnotSNP>();
        List<AnnotSNP> hapSnpList = new ArrayList<AnnotSNP>();
        Map<String,StatusGtySet> hapIndivGty= new HashMap<String,StatusGtySet>();
        List<AnnotSNP> projSnpList = null;        
        
        ChromSNPGtySet chromSet = new ChromSNPGtySet();        
        String runningInfo ="";
        StringBuilder strTmp = new StringBuilder();
        List<HapPhaseFileSet> files;
        // Not cleared between chromosomes, so it ends with every HapMap individual label met on
        // any chromosome and is handed to hapIntgration after the loop.
        TreeSet<String> enteredHapIndiv = new TreeSet(); 
        for(int i=0;i< CHROM_NAME.length;i++){
            // hapV up to 22 reads sample/legend/phase sets from chromSetFiles; larger values read
            // single phased files from chromFiles, so the matching check method must have run
            // first.
            if(hapV<=22){
                files = chromSetFiles.get("chr"+CHROM_NAME[i]);     
                // Chromosomes without files, including all of them when the check was never run,
                // are skipped and produce no output for that chromosome.
                if(files==null){
                    continue;
                }
                hapSnpMap.clear();
                hapIndivGty.clear();
              
                chromSet.setChromName(CHROM_NAME[i]);
                // Region mode reads HapMap first because it needs no project data; the project SNP
                // list is read afterwards only for the merge.
                if (matchRegion) {//By physical regions   
                    readHapMapPhaseOldbyChromosomeRegion(CHROM_NAME[i],files,hapSnpMap, hapIndivGty,enteredHapIndiv,isForward);
                    addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap,CHROM_NAME[i]);
                    //To read SNP list off previous step for this chrom. 
                    chromSet.readChromSNPInfo(oldIntgration.getResultPath());
                    // Only the first genotype block is loaded here; getIndiviGty then holds those
                    // project genotypes for the merge, and any further blocks are copied at the
                    // end of the loop.
                    chromSet.readNextGtyBlock( oldIntgration.getResultPath());
                    projSnpList = chromSet.getSnpInfoList();                   
                } else {//By SNP list of the project
                    //To read SNP list off previous step for this chrom. 
                    chromSet.readChromSNPInfo(oldIntgration.getResultPath());
                    chromSet.readNextGtyBlock(oldIntgration.getResultPath());
                    projSnpList = chromSet.getSnpInfoList();                    
                    //Set of rs number to be searched
                    Map<Long,Boolean> projSnpMap = new HashMap<Long,Boolean>(projSnpList.size(),0.9f);
                    TreeSet<String> projSNPID = new TreeSet<String>();
                    for (int j = projSnpList.size()-1; j >= 0; j--) {
                        projSnpMap.put(projSnpList.get(j).getPhysicalPosition(), true);
                        projSNPID.add(projSnpList.get(j).getRSID().toLowerCase());
                    }
                    
                    // The reader removes from projSNPID each ID it finds, so afterwards the set
                    // holds the project SNPs without HapMap genotypes.
                    readHapMapPhaseOldbySNP(CHROM_NAME[i],files, projSNPID, projSnpMap, hapSnpMap, hapIndivGty, enteredHapIndiv,isForward);
                    projSnpMap.clear();
                    // log and delete the set of rsnumbers
                    strTmp.delete(0, strTmp.length());
                    strTmp.append("The following ");
                    strTmp.append(projSNPID.size());
                    strTmp.append(" SNPs have no genotypes in HapMap:\n");
                    strTmp.append(projSNPID.toString());
                    projSNPID.clear();
                    GlobalVariables.mainView.setBriefRunningInfor(strTmp.toString(),true);
                    GlobalVariables.addInforLog(strTmp.toString());
                    addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap,CHROM_NAME[i]);
                }
            }else{
                // New-format lookup uses "CHR"+name, matching the keys built by
                // checkPhaseFileCompletion.
                List<String> tmpFiles = chromFiles.get("CHR"+CHROM_NAME[i]);
                if(tmpFiles==null){
                    continue;
                }
                hapSnpMap.clear();
                hapIndivGty.clear();
               
                chromSet.setChromName(CHROM_NAME[i]);
                     
                if (matchRegion) {
                  
                    // Reads every population file of this chromosome into the shared position map,
                    // so a SNP present in several populations gets one AnnotSNP and one bit index.
                    readHapMapPhasedNewbyChromosomeRegion(CHROM_NAME[i], tmpFiles,hapSnpMap, hapIndivGty,enteredHapIndiv,isForward);
                    
                    //solve missing flanking sequence in dbSNP
                    addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap,CHROM_NAME[i]);
                    
                    //To read SNP list off previous step for this chrom. 
                    chromSet.readChromSNPInfo(oldIntgration.getResultPath());
                    chromSet.readNextGtyBlock(oldIntgration.getResultPath());
                    projSnpList = chromSet.getSnpInfoList();
                    
                } else {
                    
                    //To read SNP list off previous step for this chrom. 
                    chromSet.readChromSNPInfo( oldIntgration.getResultPath());
                    // As in the old-format branch, project SNPs and the first genotype block are
                    // read before HapMap so projSnpMap can filter HapMap lines.
                    chromSet.readNextGtyBlock( oldIntgration.getResultPath());
                    projSnpList = chromSet.getSnpInfoList();
                    
                    //Set of rs number to be searched
                    Map<Long,Boolean> projSnpMap = new HashMap<Long,Boolean>(projSnpList.size(),0.9f);
                    TreeSet<String> projSNPID = new TreeSet<String>();
                    for (int j = projSnpList.size()-1; j >= 0; j--) {
                        projSnpMap.put(projSnpList.get(j).getPhysicalPosition(), true);
                        projSNPID.add(projSnpList.get(j).getRSID().toLowerCase());
                    }
                    
                    // Fills hapSnpMap and hapIndivGty only at project positions and removes each
                    // HapMap rs ID it reads from projSNPID.
                    readHapMapPhasedNewbySNP(CHROM_NAME[i], tmpFiles,projSNPID,projSnpMap , hapSnpMap, hapIndivGty,enteredHapIndiv,isForward);
                    projSnpMap.clear();
                    // log and delete the set of rsnumbers
                    strTmp.delete(0, strTmp.length());
                    strTmp.append("The following ");
                    strTmp.append(projSNPID.size());
                    strTmp.append(" SNPs have no genotypes in HapMap:\n");
                    strTmp.append(projSNPID.toString());
                    projSNPID.clear();
                    GlobalVariables.mainView.setBriefRunningInfor(strTmp.toString(),true);
                    GlobalVariables.addInforLog(strTmp.toString());
                    
                    //solve missing flanking sequence in dbSNP
                    addDbSNPFlankingSequenceInComplemenetaryHapMapSNP(hapSnpMap,CHROM_NAME[i]);
                }
                
            }   
            
            // Taken before the merge and cleared after saving, since it belongs to the first block
            // only.
            Map<String, StatusGtySet> projIndivGty = chromSet.getIndiviGty();           
            hapSnpList.clear();
            // Sorting only reorders the list; each SNP's order field, used as the bit index into
            // the HapMap genotype vectors, is left as assigned by the reader.
            hapSnpList.addAll(hapSnpMap.values());
            hapSnpMap.clear();
            Collections.sort(hapSnpList, new SNPPosiComparator());
            System.gc();
            
            // merge GySet into Current ChromSNPGtySet, and build ChromSNPSet
            runningInfo = mergeSNPGtybyListNoGtyExtend(projSnpList, hapSnpList, projIndivGty, hapIndivGty);
            
            hapSnpList.clear();
            hapIndivGty.clear();
                    
            // Summary entry such as "1 SNP#1234", using the size of the project SNP list after the
            // merge.
            hapIntgration.addAChromResult(CHROM_NAME[i] + " SNP#" + projSnpList.size());
            File resultPath = new File(hapIntgration.getResultPath()+File.separator);
            // mkdir creates only the last directory, so the parent of the result path must already
            // exist.
            if(!resultPath.exists()){
                resultPath.mkdir();
            }
            // SNP info is saved and cleared from chromSet before the genotype block is saved, and
            // projSnpList is cleared only afterwards.
            chromSet.saveChromSNPInforAndClear( resultPath.getCanonicalPath());
            projSnpList.clear();
            chromSet.saveGtyBlock(resultPath.getCanonicalPath());
            
            projIndivGty.clear();
            
            // Blocks after the first are read from the previous result path and saved to the new
            // one without a merge call, clearing the genotype map between blocks to limit memory.
            while(chromSet.hasMoreGtyBlock()){
                chromSet.readNextGtyBlock( oldIntgration.getResultPath());
                chromSet.saveGtyBlock( resultPath.getCanonicalPath());
                chromSet.setIndiviGty(null);
                System.gc();
                System.runFinalization();
            }
            GlobalVariables.mainView.setBriefRunningInfor(runningInfo,true);
            GlobalVariables.addInforLog(runningInfo);
        }
        // Passes every HapMap individual label gathered across all chromosomes.
        hapIntgration.setHapIndivLabels(enteredHapIndiv);
        //To copy the pedigree information from the old file to the current result path
        File commPedFile = new File(oldIntgration.getResultPath()+ File.separator+"ped");
        if(commPedFile.exists()){
            FileChannel srcChannel = new FileInputStream(oldIntgration.getResultPath()+ File.separator+"ped").getChannel();
            FileChannel dstChannel = new FileOutputStream(hapIntgration.getResultPath()+File.separator+"ped").getChannel();
            try {
                // Copy file contents from source to destination
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } finally {
                // Both channels are closed even when the transfer throws.
                srcChannel.close();
                dstChannel.close();
            }
        }        
    }
    
    /**
     * Convert new HapMap phased genotypes within the physical regions into AnnotSNP list and StatusGtySet.
     * @param chroStr Chromosome name such as 1;2;...;X;Y;XY;MT.
     * @param files phased genotype files of the chromosome
     * @param snpMapList Map<physical position, AnnotSNP>
     * @param allIndivGty Map<indiv label, StatusGtySet>
     * @param enteredHapIndiv labels of all HapMap individuals read so far
     * @param isForward whether the SNPs are on the forward strand
     * @throws java.lang.Exception
     */
    public void readHapMapPhasedNewbyChromosomeRegion(String chroStr, List<String> files, Map<Long,AnnotSNP> snpMapList, Map<String,StatusGtySet> allIndivGty,TreeSet<String> enteredHapIndiv,boolean isForward) throws Exception{
        // Holds the region list as text for the per-file report.
        StringBuilder strRegion = new StringBuilder();
        String line=null;
        StringTokenizer tokenizer =null;
        // Fields are split on tab, space or comma, so a line may mix these separators.
        String delmilit = "\t ,";         
        StringBuilder runningInfo = new StringBuilder();
        TreeSet<String> unexpectedSNPSet = new TreeSet();
        String[] cells;
        int totalColNum = -1;
        int startGtyCol =-1;
        int rsIndex = -1;
        int posIndex = -1;
        // Lookup from some SNP_A-style IDs to rs IDs; a new SNP whose ID starts with SNP_A and is
        // not in this table is skipped.
        Map<String,String> mappedSNPIDsInHapMap = new HashMap<String,String>();
        mappedSNPIDsInHapMap.put("SNP_A-1809060", "rs41513046");
        mappedSNPIDsInHapMap.put("SNP_A-1856196", "rs56026748");
        mappedSNPIDsInHapMap.put("SNP_A-1864388", "rs55680733");
        mappedSNPIDsInHapMap.put("SNP_A-1965574", "rs41451553");
        mappedSNPIDsInHapMap.put("SNP_A-2074420", "rs56272869");
        mappedSNPIDsInHapMap.put("SNP_A-2097957", "rs760737");
        mappedSNPIDsInHapMap.put("SNP_A-2137777", "rs41450445");
        mappedSNPIDsInHapMap.put("SNP_A-2144818", "rs12635398");
        mappedSNPIDsInHapMap.put("SNP_A-2164680", "rs33943415");
        mappedSNPIDsInHapMap.put("SNP_A-2217336", "rs41413150");
        mappedSNPIDsInHapMap.put("SNP_A-2218168", "rs41346346");
        mappedSNPIDsInHapMap.put("SNP_A-2280133", "rs3092957");
        mappedSNPIDsInHapMap.put("SNP_A-2290639", "rs55704340");
        
        // Initial bit capacity of each individual's vectors; it grows in steps of 10240 as new
        // SNPs arrive.
        int availabeSNPSpace = 100000;
        int counter;
        AnnotSNP snp;
        // 'X' marks an allele not yet seen; strandLabel is applied to every SNP created here.
        char aAllele, bAllele, strandLabel = '+';
        int curSNPNum;
        List<String> indiviChipLabelList = new ArrayList();
       
        StringBuilder tmpBuffer = new StringBuilder();
        if(!isForward){
            strandLabel = '-';       
        }
        //Chromo number
        int chroNum;
        // Names map to numbers: X gives 23, Y 24, XY 25, MT 26; any other name must parse as an
        // integer, for example "7" gives 7, or parseInt throws.
        if(chroStr.equalsIgnoreCase("X")){
            chroNum=23;
        }else if(chroStr.equalsIgnoreCase("Y")){
            chroNum=24;
        }else if(chroStr.equalsIgnoreCase("MT")){
            chroNum=26;
        }else if(chroStr.equalsIgnoreCase("XY")){
            chroNum=25;
        }else{
            chroNum=Integer.parseInt(chroStr);
        }  
        
        // Positions are lifted to the chain target only for versions 35 and 37, the same versions
        // for which setReferenceGenomeVersion builds liftOver.
        boolean needConvert = false;
        if(referenceGenomeVersion==37 || referenceGenomeVersion==35){
            needConvert = true;
        }
        Interval interval = new Interval("chr"+chroStr,0,0);           
        
        //get specifidc physical regions
        long[] physicalRegions = hapIntgration.getPhysicalRegionMap().get(chroStr);
        int regionNum=physicalRegions.length/2;
        boolean checkRegion = false;
        int index=0;
        long pos=0;
        boolean invalid=true, noABAllele;
        counter = 0;
        curSNPNum=0; 
        boolean isInRegion = false;
        noABAllele=false;
        
        // A pair with both ends -9 is ignored; an end of -9 becomes Long.MAX_VALUE, so [1000,-9]
        // keeps positions from 1000 up. This rewrites the array held by the region map. If every
        // pair is ignored, checkRegion stays false and all positions are kept.
        for(int j=0;j<regionNum;j++){
            if(physicalRegions[j*2]!=-9 || physicalRegions[j*2+1]!=-9){
                checkRegion =true;
                if(physicalRegions[j*2+1]==-9){
                    physicalRegions[j*2+1] = Long.MAX_VALUE;
                }
                strRegion.append(" [").append(physicalRegions[j*2])
                        .append(",").append(physicalRegions[j*2+1]).append("]bp");
            }
        }
        
        boolean isXChrom;
        for (int j = 0; j < files.size(); j++) {//each one is complete chromosome data
            String info = "Encoding HapMap File "+ files.get(j) + " ...";
            GlobalVariables.mainView.setBriefRunningInfor(info);
            GlobalVariables.addInforLog(info);
            // Each population file is read with a 10 MB buffer; every file is a full chromosome
            // for one population.
            BufferedReader br = new BufferedReader(new FileReader(files.get(j)),10485760);
            try {
                // Chromosome X is recognised from the file name, with CHR23_ treated as CHRX_; it
                // enables the haploid rule for the second haplotype below.
                String tmpFileName= files.get(j).toUpperCase();
                tmpFileName = tmpFileName.replaceFirst("CHR23_", "CHRX_");
                isXChrom = tmpFileName.indexOf("CHRX_")>=0;
           
                // Header tokens are not upper-cased, so "rsID" must match exactly and the position
                // column needs a lower-case "position" in its name.
                if ((line = br.readLine()) != null) {//read tag line
                    tokenizer = new StringTokenizer(line, delmilit);
                    totalColNum=0;
                    startGtyCol=-1;
                    rsIndex=-1;
                    posIndex=-1;
                    indiviChipLabelList.clear();
                    while (tokenizer.hasMoreTokens()) {//To get column information
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        String tmpStr = tmpBuffer.toString();
                        // Every column whose name starts with "NA" is a haplotype column; the
                        // first one sets startGtyCol, and all later columns are assumed to be
                        // haplotypes too.
                        if (tmpStr.startsWith("NA")) {//individual haplotype column
                            if (startGtyCol < 0) {
                                startGtyCol = totalColNum;
                            }
                            //For NEW HAPMAP
                            int awfulIndex = tmpStr.indexOf(".");
                            if(awfulIndex>=0) {
                                tmpStr = tmpStr.substring(0, awfulIndex);//for part of unexpected header in HapMap files
                            }
                            // Cuts at the first dot, then drops the last two characters, so for
                            // example "NA12345_A" becomes the individual label "NA12345".
                            tmpStr = tmpStr.substring(0, tmpStr.length()-2);//strip the haplotype suffix
                        
                            // Vectors are created only for individuals not yet seen in this call,
                            // sized to the current capacity; earlier individuals keep their
                            // vectors and gain new bits.
                            if(allIndivGty.get(tmpStr) == null){
                                StatusGtySet genotypes = new StatusGtySet();
                                genotypes.existence = new BitVector(availabeSNPSpace);
                                genotypes.paternalChrom = new BitVector(availabeSNPSpace);
                                genotypes.maternalChrom = new BitVector(availabeSNPSpace);
                                allIndivGty.put(tmpStr, genotypes); 
                            }
                            // Added once per haplotype column, so each individual appears twice in
                            // a row and k - startGtyCol for even offsets lands on that
                            // individual's label.
                            indiviChipLabelList.add(tmpStr);
                            //As Collection has no key-index mechanism, So I have to use such a roundabout method to save all individuals' label 
                            if(!enteredHapIndiv.contains(tmpStr)){
                                enteredHapIndiv.add(tmpStr);
                            }                                   
                        } else if (tmpStr.equals("rsID")) {//SNP rsNumber
                            rsIndex = totalColNum;
                        } else if (tmpStr.indexOf("position") >= 0) {//SNP physical position
                            posIndex = totalColNum;
                        } 
                        totalColNum++;
                    }

                }
                //To assure the most efficiency. Avoid creating obj everywhere.
                cells = new String[totalColNum];
         
                // counter counts retained lines of the current file only and is reported after the
                // file.
                counter = 0;
                snp = null;
                while ((line = br.readLine()) != null) {
                    // Upper-casing makes allele letters, 'N' and ID prefixes such as "RS", "AFFX"
                    // and "SNP_A" comparable regardless of the file's case.
                    line = line.toUpperCase();
                    index=0;
                    tokenizer = new StringTokenizer(line, delmilit);
                    // Per-line state is reset; aAllele and bAllele start as 'X' so an unseen SNP
                    // learns its alleles from this line.
                    invalid=false;    
                    aAllele = 'X';
                    bAllele = 'X'; 
                    noABAllele = true;
                    isInRegion=false;
                    while (tokenizer.hasMoreTokens()) {                   
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        cells[index] = tmpBuffer.toString();
                        // The position is parsed when its column is reached, and the SNP is looked
                        // up there, so haplotype columns that follow it use this line's SNP.
                        if (index == posIndex) {
                            pos = Long.parseLong(cells[posIndex]);
                            if(needConvert){
                                // Positions are cast to int for the single-base interval; a
                                // position that cannot be lifted marks the line invalid and stops
                                // reading its tokens.
                                interval = new Interval("chr"+chroStr,(int)pos,(int)pos);
                                Interval liftedInterval = liftOver.liftOver(interval);
                                if (liftedInterval == null) {
                                    invalid = true;
                                    break;
                                }
                                pos = liftedInterval.getStart();
                                liftedInterval=null;
                            }
                            // Region limits are inclusive: a position equal to a start or end is
                            // inside.
                            if(checkRegion){
                                for(int k=0;k<regionNum;k++){
                                    if (pos >= physicalRegions[k*2] &&  pos <= physicalRegions[k*2+1]) {
                                        isInRegion=true;
                                        break;
                                    }
                                }                         
                            }
                            // A SNP already created from an earlier population file at this
                            // position keeps its alleles; the scan below runs only while one of
                            // them is still unknown.
                            snp = snpMapList.get(pos);
                            if (snp != null) {
                                aAllele = snp.getAAllele();
                                bAllele = snp.getBAllele();
                                if(aAllele!='X' && bAllele!='X'){
                                    noABAllele =false;
                                }
                            }
                        }
                        // The first non-'-' haplotype becomes allele A and the first differing one
                        // allele B; for haplotypes "A A G A", A is 'A' and B is 'G'. On a line
                        // with one allele B stays 'X'.
                        if (noABAllele) {//to find genotypes
                            if (cells[index].charAt(0)!='-' && index >= startGtyCol) {
                                if (aAllele == 'X') {
                                    aAllele = cells[index].charAt(0);
                                    if (snp!=null) {
                                        snp.setAAllele(aAllele);
                                    }
                                } else if (bAllele=='X' && aAllele != cells[index].charAt(0)) {
                                    bAllele = cells[index].charAt(0);
                                    if (snp!=null) {
                                        snp.setBAllele(bAllele);
                                    }
                                    noABAllele = false;
                                }
                            }
                        }
                        index++;
                    }
                
                    // Lines that failed lifting or fall outside every region are dropped before
                    // counting and before any genotype is stored.
                    if (invalid || (checkRegion && !isInRegion)) {
                        continue;
                    }
                    counter++;
                
                    // A new SNP takes its ID from the rsID column: AFFX IDs are cut to start at
                    // "RS" when that occurs in them, and SNP_A IDs go through the lookup table.
                    if (snp == null) {//if newly read, create the SNP
                        String rsIds = cells[rsIndex];
                        if(rsIds.startsWith("AFFX")){
                            int indexTmp = rsIds.indexOf("RS");
                            if(indexTmp>=0){
                                rsIds=rsIds.substring(indexTmp);
                            }
                        } else if(rsIds.startsWith("SNP_A")){
                            rsIds = mappedSNPIDsInHapMap.get(rsIds);
                            if(rsIds==null){continue;}
                        }

                        // Replaces the first two characters with "rs", so "RS12345" becomes
                        // "rs12345".
                        snp = new AnnotSNP("rs" + rsIds.substring(2), chroNum, pos, 0.0, aAllele, bAllele);
                        snp.setStrand(strandLabel);
                        // order is the SNP's bit index in every individual's vectors, assigned
                        // consecutively from 0 within one call and shared across the population
                        // files of that call.
                        snp.order =  curSNPNum;
                        curSNPNum++;
                        // putQuick does not check bounds, so vectors must grow before the first
                        // write: creating order 100000 makes curSNPNum 100001, and all vectors
                        // grow from 100000 to 110240 bits.
                        if (curSNPNum > availabeSNPSpace) {
                            availabeSNPSpace += 10240; 
                            for (Map.Entry<String, StatusGtySet> entry : allIndivGty.entrySet()) {
                                entry.getValue().paternalChrom.setSize(availabeSNPSpace);
                                entry.getValue().maternalChrom.setSize(availabeSNPSpace);
                                entry.getValue().existence.setSize(availabeSNPSpace);
                            }
                        }
                        snpMapList.put(pos, snp);
                    }

                    // Alleles are read back from the SNP because an existing one may have had them
                    // set by this or an earlier file.
                    aAllele = snp.getAAllele();
                    bAllele = snp.getBAllele();

                    //Record individual genotypes
                    //bAllele represents CheckAllele
                    //Assume only two cols per genotype, so the end of startGtyCol,totalColNum stops at index<totalColNum
                
                    for (int k = startGtyCol; k < totalColNum; k += 2) {
                        // Each k is the first haplotype column of an individual, so cells[k] is
                        // that individual's first haplotype and cells[k+1] the second.
                        String indivLabel = indiviChipLabelList.get(k - startGtyCol);
                        StatusGtySet gty = allIndivGty.get(indivLabel);
                    
                        //for paternalChrom genotype
                        if (cells[k].charAt(0) == bAllele) {
                            // The B allele sets both the paternal and the existence bit; the A
                            // allele sets existence only, so a cleared paternal bit with existence
                            // set means allele A.
                            gty.paternalChrom.putQuick(snp.order, true);
                            gty.existence.putQuick(snp.order, true);
                        } else if (cells[k].charAt(0) == aAllele) {
                            // 'N' or '0' leave all bits cleared, which marks the genotype as
                            // missing.
                            gty.existence.putQuick(snp.order, true);
                        } else if (cells[k].charAt(0) == 'N' || cells[k].charAt(0) =='0') {
                            //by default, it is 2 binary bit 0s
                        } else {
                            // Any other value is logged and the SNP ID kept for the per-file
                            // summary; the bits stay cleared.
                            String unexpectInfo = "Unexpected genotype " + cells[k] + " at " + snp.getRSID() + " for " + indivLabel;
                            GlobalVariables.addInforLog(unexpectInfo);
                            //keep the index of unexpected genotypes. It can be very useful for pinpoint unclear SNPs.
                            unexpectedSNPSet.add(snp.getRSID());
                        }//end of genetopes
                        
                        //for maternalChrom genotype
                        if(isXChrom && cells[k+1].charAt(0)=='-'){//haploid genotype on chromosome X
                            // On chromosome X a '-' second haplotype is replaced by the first, so
                            // a haploid call counts as the same allele twice.
                            cells[k+1] = cells[k];
                        } 
                        if (cells[k + 1].charAt(0) == bAllele) {
                            // Only the B allele sets a maternal bit; existence is driven by the
                            // first haplotype alone.
                            gty.maternalChrom.putQuick(snp.order, true);
                        } else if (cells[k + 1].charAt(0)== aAllele) {
                        } else if (cells[k + 1].charAt(0) == 'N'|| cells[k + 1].charAt(0) =='0' ) {
                        } else {
                            String unexpectInfo = "Unexpected genotype " + cells[k + 1] + " at " + snp.getRSID() + " for " + indivLabel;
                            GlobalVariables.addInforLog(unexpectInfo);
                            unexpectedSNPSet.add(snp.getRSID());
                        }//end of genetopes
                    }
                }
            } finally {
                br.close();
            }
            // Unexpected-genotype IDs are reported once per file and then cleared, so each file's
            // report lists only its own.
            if(unexpectedSNPSet.size()>0){
                // log and delete the set of rsnumbers
                GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+ files.get(j));
                GlobalVariables.addInforLog(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+ files.get(j) + ":\n"+unexpectedSNPSet.toString());
                GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.toString());
                unexpectedSNPSet.clear();
            }
            // strRegion is empty when no region was set, leaving a double space before "is".
            runningInfo.delete(0, runningInfo.length());
            runningInfo.append(files.get(j)).append(" encoded!\n");
            runningInfo.append("The number of SNPs on chromosome ");
            runningInfo.append(chroStr).append(" ");
            runningInfo.append(strRegion).append(" is ");
            runningInfo.append(counter).append(".");
            GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
            GlobalVariables.addInforLog(runningInfo.toString());
        }
    }//End of readHapMapPhasedNewbyChromosomeRegion
    
    /**
     * This method will read genotype from HapMap phased file. Only these genotypes at SNPs in projSnpMap will be considered. 
     * @param chroStr chromosome name such as 1 2,...,X,Y,XY,MT;
     * @param files files to be read
     * @param projSNPID rs IDs of the project; the ones found in HapMap are removed
     * @param projSnpMap physical positions of the project SNPs
     * @param snpMapList Map<physical position, AnnotSNP> SNP physical position - AnnotSNP object, Map
     * @param allIndivGty Map<indiv label, StatusGtySet> 
     * @param enteredHapIndiv labels of all HapMap individuals read so far
     * @param isForward whether the SNPs are on the forward strand
     * @throws java.lang.Exception
     */
    public void readHapMapPhasedNewbySNP(String chroStr, List<String> files,TreeSet<String> projSNPID,Map<Long,Boolean> projSnpMap,Map<Long,AnnotSNP> snpMapList, Map<String,StatusGtySet> allIndivGty,TreeSet<String> enteredHapIndiv,boolean isForward) throws Exception{
        // Same file layout and bit encoding as readHapMapPhasedNewbyChromosomeRegion, but lines
        // are kept by position in projSnpMap instead of by region.
        StringBuilder strRegion = new StringBuilder();
        String line=null;        
        StringTokenizer tokenizer =null;
        String delmilit = "\t ,";         
        StringBuilder runningInfo = new StringBuilder();   
        String unexpectInfo;
        int totalColNum = -1;
        int startGtyCol =-1;
        int rsIndex = -1;
        int posIndex = -1;
        TreeSet<String> unexpectedSNPSet = new TreeSet();
        
        // Capacity and order counter are local to this call, so bit indices start at 0 for each
        // chromosome.
        int availabeSNPSpace = 100000;
        int counter;
        AnnotSNP snp;
        char aAllele, bAllele , strandLabel='+';
        int curSNPNum;
        String[] cells;
        List<String> indiviChipLabelList = new ArrayList();
        
        if(!isForward){
            strandLabel = '-';       
        } 
        boolean needConvert = false;
        if(referenceGenomeVersion==37 || referenceGenomeVersion==35){
            needConvert = true;
        }
        // Region text is never filled here, so the per-file report shows no region.
        Interval interval = new Interval("chr"+chroStr,0,0); 
        //Chromo number
        int chroNum;
        if(chroStr.equalsIgnoreCase("X")){
            chroNum=23;
        }else if(chroStr.equalsIgnoreCase("Y")){
            chroNum=24;
        }else if(chroStr.equalsIgnoreCase("MT")){
            chroNum=26;
        }else if(chroStr.equalsIgnoreCase("XY")){
            chroNum=25;
        }else{
            chroNum=Integer.parseInt(chroStr);
        }  
        int index=0;
        long pos=0;
        boolean invalid=true;       
        curSNPNum=0;
        
        Map<String,String> mappedSNPIDsInHapMap = new HashMap<String,String>();
        mappedSNPIDsInHapMap.put("SNP_A-1809060", "rs41513046");
        mappedSNPIDsInHapMap.put("SNP_A-1856196", "rs56026748");
        mappedSNPIDsInHapMap.put("SNP_A-1864388", "rs55680733");
        mappedSNPIDsInHapMap.put("SNP_A-1965574", "rs41451553");
        mappedSNPIDsInHapMap.put("SNP_A-2074420", "rs56272869");
        mappedSNPIDsInHapMap.put("SNP_A-2097957", "rs760737");
        mappedSNPIDsInHapMap.put("SNP_A-2137777", "rs41450445");
        mappedSNPIDsInHapMap.put("SNP_A-2144818", "rs12635398");
        mappedSNPIDsInHapMap.put("SNP_A-2164680", "rs33943415");
        mappedSNPIDsInHapMap.put("SNP_A-2217336", "rs41413150");
        mappedSNPIDsInHapMap.put("SNP_A-2218168", "rs41346346");
        mappedSNPIDsInHapMap.put("SNP_A-2280133", "rs3092957");
        mappedSNPIDsInHapMap.put("SNP_A-2290639", "rs55704340");
        
        boolean isXChrom;
        boolean noABAllele=false;
        StringBuilder tmpBuffer = new StringBuilder();
        // Each file is one population's full chromosome; SNPs shared between populations reuse the
        // same AnnotSNP and bit index.
        for (int j = 0; j < files.size(); j++) {//each one is complete chromosome data
            String info = "Encoding HapMap File "+ files.get(j) + " ...";
            GlobalVariables.mainView.setBriefRunningInfor(info);
            GlobalVariables.addInforLog(info);
            BufferedReader br = new BufferedReader(new FileReader(files.get(j)),10485760);
            try {
 
                String tmpFileName= files.get(j).toUpperCase();
                tmpFileName = tmpFileName.replaceFirst("CHR23_", "CHRX_");
                isXChrom = tmpFileName.indexOf("CHRX_")>=0;

                if ((line = br.readLine()) != null) {//read tag line
                    tokenizer = new StringTokenizer(line, delmilit);
                    totalColNum=0;
                    startGtyCol=-1;
                    rsIndex=-1;
                    posIndex=-1;
                    indiviChipLabelList.clear();
                    while (tokenizer.hasMoreTokens()) {//To get column information
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        String tmpStr = tmpBuffer.toString();
                        // Columns starting with "NA" are haplotypes; the header is not
                        // upper-cased, so "rsID" and "position" must match case.
                        if (tmpStr.startsWith("NA")) {//individual haplotype column
                            if (startGtyCol < 0) {
                                startGtyCol = totalColNum;
                            }
                            //For NEW HAPMAP
                            int awfulIndex = tmpStr.indexOf(".");
                            if(awfulIndex>=0) {
                                tmpStr = tmpStr.substring(0, awfulIndex);//for part of unexpected header in HapMap files
                            }
                            // Dot cut and two-character strip as in the region reader, giving one
                            // label per individual shared by both haplotype columns.
                            tmpStr = tmpStr.substring(0, tmpStr.length()-2); //strip the haplotype suffix
                        
                            if(allIndivGty.get(tmpStr) == null){                           
                                StatusGtySet genotypes = new StatusGtySet();
                                genotypes.existence = new BitVector(availabeSNPSpace);
                                genotypes.paternalChrom = new BitVector(availabeSNPSpace);
                                genotypes.maternalChrom = new BitVector(availabeSNPSpace);
                                allIndivGty.put(tmpStr, genotypes);
                            }
                            // Two entries per individual keep indiviChipLabelList aligned with the
                            // haplotype columns.
                            indiviChipLabelList.add(tmpStr);
                            //As Collection has no key-index mechanism, So I have to use such a roundabout method to save all individuals' label 
                            if(!enteredHapIndiv.contains(tmpStr)){
                                enteredHapIndiv.add(tmpStr);
                            }
                        } else if (tmpStr.equals("rsID")) {//SNP rsNumber
                            rsIndex = totalColNum;
                        } else if (tmpStr.indexOf("position") >= 0) {//SNP physical position
                            posIndex = totalColNum;
                        }
                        totalColNum++;
                    }

                }
                //To assure the most efficiency. Avoid creating obj everywhere.
                cells = new String[totalColNum];
                counter = 0;
                snp = null;
                //each row represents a genotype at one SNP
                while ((line = br.readLine()) != null) {
                    // Upper-casing lets the ID prefix checks and the allele comparisons ignore
                    // case.
                    line = line.toUpperCase();
                    index=0;
                    tokenizer = new StringTokenizer(line, delmilit);
                    invalid=false;  
                    aAllele = 'X';
                    bAllele = 'X';
                    noABAllele = true;
                    while (tokenizer.hasMoreTokens()) {                   
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        cells[index] = tmpBuffer.toString();
                        if (index == posIndex) {
                            pos = Long.parseLong(cells[posIndex]);
                            if(needConvert){
                                interval = new Interval("chr"+chroStr,(int)pos,(int)pos);
                                Interval liftedInterval = liftOver.liftOver(interval);
                                if (liftedInterval == null) {
                                    invalid = true;
                                    break;
                                }
                                pos = liftedInterval.getStart();
                                liftedInterval=null;
                            }
                            // The lifted position must be a project SNP position; any other line
                            // is dropped before its ID or genotypes are read.
                            if (projSnpMap.get(pos) != null) {
                                snp = snpMapList.get(pos);
                                if (snp != null) {
                                    aAllele = snp.getAAllele();
                                    bAllele = snp.getBAllele();
                                    if(aAllele!='X' && bAllele!='X'){
                                        noABAllele =false;
                                    }
                                }
                            } else {
                                invalid = true;
                                break;
                            }
                        }
                        // Allele discovery as in the region reader: the first non-'-' haplotype is
                        // A, the first differing one is B.
                        if (noABAllele) {//to find genotypes
                            if (cells[index].charAt(0)!='-' && index >= startGtyCol) {
                                if (aAllele == 'X') {
                                    aAllele = cells[index].charAt(0);
                                    if (snp!=null) {
                                        snp.setAAllele(aAllele);
                                    }
                                } else if (bAllele=='X' && aAllele != cells[index].charAt(0)) {
                                    bAllele = cells[index].charAt(0);
                                    if (snp!=null) {
                                        snp.setBAllele(bAllele);
                                    }
                                    noABAllele = false;
                                }
                            }
                        }
                        index++;
                    }
                
                    // Lines at non-project positions or that failed lifting are skipped here.
                    if (invalid) {
                        continue;
                    }
         
                    //To deal with rsID disparity between previous and current phase
                    String rsIds = cells[rsIndex];
                    // AFFX IDs are cut to start at "RS" when present; SNP_A IDs are mapped, and
                    // unmapped ones skip the line before it is counted.
                    if(rsIds.startsWith("AFFX")){
                        index = rsIds.indexOf("RS");
                        if(index>=0){
                            rsIds=rsIds.substring(index);
                        }
                    } else if(rsIds.startsWith("SNP_A")){
                        rsIds = mappedSNPIDsInHapMap.get(rsIds);
                        if(rsIds==null){continue;}
                    }
                
               
                    // Removal uses the HapMap ID lower-cased, for example "RS12345" removes
                    // "rs12345"; a project SNP at the same position under another ID stays in the
                    // set.
                    projSNPID.remove(rsIds.toLowerCase());
                    counter++;
                    if (snp == null) {//if newly read, create the SNP
                  
                        // Upper-case "RS" becomes "rs" in the stored ID.
                        snp = new AnnotSNP("rs" + rsIds.substring(2), chroNum, pos, 0.0, aAllele, bAllele);
                        snp.setStrand(strandLabel);
                        snp.order =  curSNPNum;
                        curSNPNum++;
                        // Vectors grow by 10240 bits as soon as curSNPNum exceeds the capacity,
                        // since putQuick does not check bounds.
                        if (curSNPNum > availabeSNPSpace) {
                            availabeSNPSpace += 10240; 
                            for (Map.Entry<String, StatusGtySet> entry : allIndivGty.entrySet()) {
                                entry.getValue().paternalChrom.setSize(availabeSNPSpace);
                                entry.getValue().maternalChrom.setSize(availabeSNPSpace);
                                entry.getValue().existence.setSize(availabeSNPSpace);
                            }
                        }
                        snpMapList.put(pos, snp);
                    }
                    aAllele = snp.getAAllele();
                    bAllele = snp.getBAllele();
            
                    //Record individual genotypes
               
                    //Assume only two cols per genotype, so the end of startGtyCol,totalColNum stops at index<totalColNum
                    for (int k = startGtyCol; k < totalColNum; k += 2) {
                        // k advances two columns per individual, and the label list holds each
                        // label twice, so this picks the individual owning columns k and k+1.
                        String indivLabel = indiviChipLabelList.get(k - startGtyCol);
                        StatusGtySet gty = allIndivGty.get(indivLabel);
                
                        //for paternalChrom genotype
                        if (cells[k].charAt(0) == bAllele) {
                            // B sets paternal and existence bits; A sets existence only; 'N' or
                            // '0' leave the genotype missing.
                            gty.paternalChrom.putQuick(snp.order, true);
                            gty.existence.putQuick(snp.order, true);
                        } else if (cells[k].charAt(0) == aAllele) {
                            gty.existence.putQuick(snp.order, true);
                        } else if (cells[k].charAt(0) == 'N' || cells[k].charAt(0) =='0') {
                            //by default, it is 2 binary bit 0s
                        } else {
                            // Unexpected values are logged and collected for the per-file summary
                            // without setting bits.
                            unexpectInfo = "Unexpected genotype " + cells[k] + " at " + snp.getRSID() + " for " + indivLabel;
                            GlobalVariables.addInforLog(unexpectInfo);
                            //keep the index of unexpected genotypes. It can be very useful for pinpoint unclear SNPs.
                            unexpectedSNPSet.add(snp.getRSID());
                        }//end of genetopes
                    
                        //for maternalChrom genotype
                        if(isXChrom && cells[k+1].charAt(0)=='-'){//haploid genotype on chromosome X
                            // Haploid X calls copy the first haplotype into the second.
                            cells[k+1] = cells[k];
                        } 
                        if (cells[k+1].charAt(0) == bAllele) {
                            // Only the B allele sets the maternal bit.
                            gty.maternalChrom.putQuick(snp.order, true);
                        } else if (cells[k + 1].charAt(0)== aAllele) {
                        } else if (cells[k + 1].charAt(0) == 'N'|| cells[k + 1].charAt(0) =='0' ) {
                        } else {
                            unexpectInfo = "Unexpected genotype " + cells[k + 1] + " at " + snp.getRSID() + " for " + indivLabel;
                            GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
                            GlobalVariables.addInforLog(unexpectInfo);    
                            unexpectedSNPSet.add(snp.getRSID());
                        }//end of genetopes
                    }
                }//End of while ((line = br.readLine()) != null){                 
            } finally {
                br.close();
            }
            // Reported once per file, then cleared.
            if(unexpectedSNPSet.size()>0){
                // log and delete the set of rsnumbers
                GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+ files.get(j));
                GlobalVariables.addInforLog(unexpectedSNPSet.size()+" SNPs have unexpected genotypes in "+ files.get(j) + ":\n"+unexpectedSNPSet.toString());
                GlobalVariables.mainView.setBriefRunningInfor(unexpectedSNPSet.toString());
                unexpectedSNPSet.clear();
            }
            runningInfo.delete(0, runningInfo.length());
            runningInfo.append(files.get(j)).append(" encoded!\n");
            runningInfo.append("The number of SNPs on chromosome ");
            runningInfo.append(chroStr).append(" ");
            runningInfo.append(strRegion).append(" is ");
            runningInfo.append(counter).append(".");
            GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
            GlobalVariables.addInforLog(runningInfo.toString());
        }
    }//End of readHapMapPhasedNewbySNP
    
    /**
     * For old HapMap Data given as sample, legend and phase file sets. Only SNPs within the physical regions are fetched.
     * @param chroStr Chromosome name such as 1;...;X
     * @param files sample, legend and phase file sets
     * @param snpMapList AnnotSNP objects on the particular chromosome, keyed by physical position
     * @param allIndivGty Map<indiv label, StatusGtySet>
     * @param enteredHapIndiv labels of all HapMap individuals read so far
     * @param isForward whether the SNPs are on the forward strand
     * @throws java.lang.Exception
     */
    public void readHapMapPhaseOldbyChromosomeRegion(String chroStr,List<HapPhaseFileSet> files, Map<Long,AnnotSNP> snpMapList, Map<String,StatusGtySet> allIndivGty,TreeSet<String> enteredHapIndiv,boolean isForward) throws Exception{
        // Reads old-format sets: the legend gives SNP IDs, positions and alleles; the phase file
        // gives 0/1 codes per SNP; the sample file gives one label per individual.
        StringBuilder strRegion = new StringBuilder();
        String line=null;
        StringTokenizer tokenizer =null;
        String delmilit = "\t ,";       
       
        StringBuilder runningInfo = new StringBuilder();
     
        
        // Maps each legend data line index to the position of a kept SNP, so phase columns can be
        // found for kept SNPs only.
        Map<Integer,Long> snpPosInFile;//<Line Index,Position>
        
        // Legend columns are ID, position, allele A, allele B; cells has exactly four slots, so
        // each legend line must hold at most four tokens.
        int totalColNum = 4;//column numbers in legend file        
        String[] cells = new String[totalColNum];
        //Field position in legend file, zero based.
        int rsIndex=0;        
        int alleleAIndex = 2;
        int alleleBIndex = 3;
        int posIndex = 1;       
        int availabeSNPSpace = 100000;
        
        //Chromo number
        int chroNum; char strandLabel = '+';
        if(!isForward){
            strandLabel = '-';       
        }
        if(chroStr.equalsIgnoreCase("X")){
            chroNum=23;
        }else if(chroStr.equalsIgnoreCase("Y")){
            chroNum=24;
        }else if(chroStr.equalsIgnoreCase("MT")){
            chroNum=26;
        }else if(chroStr.equalsIgnoreCase("XY")){
            chroNum=25;
        }else{
            chroNum=Integer.parseInt(chroStr);
        }  
        
        boolean needConvert = false;
        if(referenceGenomeVersion==37 || referenceGenomeVersion==35){
            needConvert = true;
        }
        Interval interval = new Interval("chr"+chroStr,0,0);  
        
      
        //get specifidc physical regions
        long[] physicalRegions = hapIntgration.getPhysicalRegionMap().get(chroStr);
        // Region pairs use -9 for an unset bound, normalised below as in the new-format reader.
        int regionNum=physicalRegions.length/2;
        boolean checkRegion = false;
        int index=0;
        long pos=0;
        boolean invalid=true;    
        int curSNPNum=0; 
        int lineCounter=-1;
        boolean isInRegion=false;
        
        // A pair of two -9 values is ignored, an end of -9 becomes Long.MAX_VALUE in the shared
        // array, and checkRegion stays false if every pair is ignored.
        for(int j=0;j<regionNum;j++){
            if(physicalRegions[j*2]!=-9 || physicalRegions[j*2+1]!=-9){
                checkRegion =true;
                if(physicalRegions[j*2+1]==-9){
                    physicalRegions[j*2+1] = Long.MAX_VALUE;
                }
                strRegion.append(" [").append(physicalRegions[j*2])
                        .append(",").append(physicalRegions[j*2+1])
                        .append("]bp");
            }
        }
        
        StringBuilder tmpBuffer = new StringBuilder();
        //end of get specifidc physical regions
        for(int j=0;j<files.size();j++){ 
            //to get snpList from legend file
            BufferedReader brLegend = new BufferedReader(new FileReader(files.get(j).getLegendFile()),10485760);
            // The legend is read fully before the phase file, because phase columns are located by
            // legend line index.
            try {
                // The first legend line is a header and is not counted.
                brLegend.readLine();//to skip tag line
                lineCounter=-1;
                snpPosInFile = new HashMap();
                while ((line = brLegend.readLine()) != null){
                    line = line.toUpperCase();
                    // lineCounter advances for every data line, kept or not, because it must equal
                    // the SNP's column number in the phase lines.
                    lineCounter++;
                    index=0;
                    tokenizer = new StringTokenizer(line, delmilit);
                    invalid=false;
                    isInRegion=false;
                    while (tokenizer.hasMoreTokens()) {                    
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        cells[index] =tmpBuffer.toString();                
                        if(index==posIndex){//physical position
                            pos = Long.parseLong(cells[posIndex]);
                            // Lifted positions are compared with regions and used as map keys; a
                            // line that cannot be lifted is dropped.
                            if(needConvert){
                                interval = new Interval("chr"+chroStr,(int)pos,(int)pos);
                                Interval liftedInterval = liftOver.liftOver(interval);
                                if(liftedInterval==null){
                                    invalid=true;
                                    break;
                                }
                                pos = liftedInterval.getStart();
                                liftedInterval=null;
                            }
                            if(checkRegion){
                                for(int k=0;k<regionNum;k++){
                                    if (pos >= physicalRegions[k*2] &&  pos <= physicalRegions[k*2+1]) {
                                        isInRegion=true;
                                        break;
                                    }
                                }                         
                            }
                        }
                        index++;
                    } 
                
                    // Lines failing lifting or outside all regions are not recorded in
                    // snpPosInFile and so are ignored in the phase file.
                    if(invalid || (checkRegion && !isInRegion)){
                        continue;
                    }
                
                    // A SNP seen in an earlier population file at the same position is reused,
                    // keeping one bit index per position.
                    AnnotSNP snp = snpMapList.get(pos);
                    if(snp==null){//if none existed
                        // The first two ID characters are replaced by "rs"; alleles come from the
                        // legend's third and fourth columns.
                        snp = new AnnotSNP("rs"+cells[rsIndex].substring(2),chroNum,pos,0.0,cells[alleleAIndex].charAt(0),cells[alleleBIndex].charAt(0));
                        snp.order =  curSNPNum;
                        snp.setStrand(strandLabel);
                        curSNPNum++;
                        snpMapList.put(pos, snp);
                    }else if(cells[alleleAIndex].charAt(0)!=snp.getAAllele()|| cells[alleleBIndex].charAt(0)!=snp.getBAllele()){//to assure teh convert between numberic(phase) and  character(sample,legend) is the same
                        // 0/1 phase codes refer to the legend's A and B alleles, so a reused SNP
                        // whose legend alleles differ from the stored ones would mix codes; the
                        // call stops with an exception instead.
                        throw new Exception("Inconsistant strand for SNP "+snp.getRSID()+" in file ");
                    }
                    // Only kept SNPs are recorded, keyed by their legend line index.
                    snpPosInFile.put(lineCounter, pos);               
                }
            } finally {
                brLegend.close();
            }
            //To ajust the matrix size if necessary 
            if (curSNPNum > availabeSNPSpace) {
                // Capacity grows in 10240-bit steps until it covers curSNPNum; for 125000 SNPs it
                // goes 100000, 110240, 120480, 130720, and every existing individual is resized
                // before any phase bit is written.
                for (; curSNPNum > availabeSNPSpace; availabeSNPSpace += 10240);
                for (Map.Entry<String, StatusGtySet> entry : allIndivGty.entrySet()) {
                    entry.getValue().paternalChrom.setSize(availabeSNPSpace);
                    entry.getValue().maternalChrom.setSize(availabeSNPSpace);
                    entry.getValue().existence.setSize(availabeSNPSpace);
                }
            }      
            
            // Reports curSNPNum, which counts the distinct SNPs created so far in this call across
            // all files read so far, not only this file.
            runningInfo.delete(0, runningInfo.length());
            runningInfo.append(files.get(j).phaseFile);
            runningInfo.append(" encoded!\n");
            runningInfo.append("The number of SNPs on chromosome ");
            runningInfo.append(chroStr).append(" ");
            runningInfo.append(strRegion).append(" is ");
            runningInfo.append(curSNPNum).append(".");           
       
            //To read genotypes from Haplotype file
            BufferedReader brSample = new BufferedReader(new FileReader(files.get(j).getSampleFile()),10485760);
            // Phase lines come in pairs per individual, and the sample file must list individuals
            // in the same order, one per pair.
            BufferedReader brPhase = new BufferedReader(new FileReader(files.get(j).getPhaseFile()),10485760);
            try {
            
                //two phase lines (paternal and maternal copy) per individual
                String phase1, phase2, indivLabel;            
                while ((phase1 = brPhase.readLine())!=null){
                    // phase1 is taken as the paternal haplotype and phase2 as the maternal one.
                    phase2 = brPhase.readLine();
                    indivLabel = brSample.readLine();
                    // The label is the text before the first space, so each sample line must
                    // contain a space.
                    indivLabel = indivLabel.substring(0,indivLabel.indexOf(' '));
                    //Record individual genotypes
                    StatusGtySet indivGty = allIndivGty.get(indivLabel);
                    // An individual not yet seen gets vectors sized to the capacity fixed after
                    // the legend, so every bit index of this file fits.
                    if(indivGty==null){
                        indivGty = new StatusGtySet();
                        indivGty.existence = new BitVector(availabeSNPSpace);
                        indivGty.paternalChrom = new BitVector(availabeSNPSpace);
                        indivGty.maternalChrom = new BitVector(availabeSNPSpace);                   
                        allIndivGty.put(indivLabel, indivGty);  
                        if(!enteredHapIndiv.contains(indivLabel)){
                            enteredHapIndiv.add(indivLabel);
                        }
                    }
                    for(Map.Entry<Integer,Long> entry: snpPosInFile.entrySet()){
                        index = entry.getKey();
                        pos = entry.getValue();
                        AnnotSNP snp = snpMapList.get(pos);
                        // A paternal '0' marks the genotype present with allele A; '1' marks it
                        // present with allele B; anything else is logged and left missing.
                        switch (phase1.charAt(index* 2)) {
                            case '0':                                    
                                //by default, it is 2 binary bit 0s
                                indivGty.existence.putQuick(snp.order, true);
                                break;
                            case '1':
                                indivGty.existence.putQuick(snp.order, true);
                                indivGty.paternalChrom.putQuick(snp.order, true);
                                break;
                            default:
                                //unexpected genotypes
                                String unexpectInfo= "Unexpected genotype in " +  files.get(j).getPhaseFile()+ " for " + indivLabel;
                                GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
                                GlobalVariables.addInforLog(unexpectInfo);
                                break;
                        }                        
                        // A maternal '0' leaves the bit cleared (allele A), '1' sets it (allele
                        // B), and '-' copies the paternal bit for haploid calls.
                        switch (phase2.charAt(index* 2)) {
                            case '0':                                    
                                //by default, it is 2 binary bit 0s
                                break;
                            case '-': 
                                //haploid genotype: copy the paternal allele
                                indivGty.maternalChrom.putQuick(snp.order, indivGty.paternalChrom.getQuick(snp.order));
                                break;
                            case '1':
                                indivGty.maternalChrom.putQuick(snp.order, true);
                                break;
                            default:
                                //unexpected genotypes
                                String unexpectInfo= "Unexpected genotype in " +  files.get(j).getPhaseFile()+ " for " + indivLabel;
                                GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
                                GlobalVariables.addInforLog(unexpectInfo);
                                break;
                        }
                    }
                }//end of while ((phase1 = brPhase.readLine()) != null)
            } finally {
                brSample.close();
                brPhase.close();
            }
            // The per-file summary is logged after the phase file is fully read.
            GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
            GlobalVariables.addInforLog(runningInfo.toString());
        }
    }
            
    
    /**
     * For old HapMap Data. Only SNPs at the physical positions of the project SNPs are fetched.
     * @param chroStr Chromosome name such as 1;...;X
     * @param files sample, legend and phase file sets
     * @param projSNPID rs IDs of the project; the ones found in HapMap are removed
     * @param projSnpMap physical positions of the project SNPs
     * @param snpMapList AnnotSNP objects on the particular chromosome, keyed by physical position
     * @param allIndivGty Map<indiv label, StatusGtySet>
     * @param enteredHapIndiv labels of all HapMap individuals read so far
     * @param isForward whether the SNPs are on the forward strand
     * @throws Exception
     */
    public void readHapMapPhaseOldbySNP(String chroStr, List<HapPhaseFileSet> files, TreeSet<String> projSNPID,Map<Long,Boolean> projSnpMap, Map<Long,AnnotSNP> snpMapList, Map<String,StatusGtySet> allIndivGty,TreeSet<String> enteredHapIndiv,boolean isForward) throws Exception {
        // Old-format reader that keeps legend lines whose lifted position is a project SNP
        // position, with the same three-file layout as the region reader.
        StringBuilder strRegion = new StringBuilder();
        String line=null;
        StringTokenizer tokenizer =null;
        String delmilit = "\t ,"; 
          
        StringBuilder runningInfo = new StringBuilder();
        
        int totalColNum = 4;//column numbers in legend file        
        int rsIndex=0;
        int alleleAIndex = 2;
        int alleleBIndex = 3;
        int posIndex = 1;       
        int availabeSNPSpace = 100000;
        char strandLabel = '+';
        if(!isForward){
            strandLabel = '-';       
        }
       
        //Chromo number
        int chroNum;
        if(chroStr.equalsIgnoreCase("X")){
            chroNum=23;
        }else if(chroStr.equalsIgnoreCase("Y")){
            chroNum=24;
        }else if(chroStr.equalsIgnoreCase("MT")){
            chroNum=26;
        }else if(chroStr.equalsIgnoreCase("XY")){
            chroNum=25;
        }else{
            chroNum=Integer.parseInt(chroStr);
        }  
        int index=0;
        long pos=0;
        boolean invalid=true;    
        int curSNPNum=0; 
        
        boolean needConvert = false;
        if(referenceGenomeVersion==37 || referenceGenomeVersion==35){
            needConvert = true;
        }
        Interval interval = new Interval("chr"+chroStr,0,0);  
        
        
        String[] cells;
        int lineCounter=-1;
        // Reused for every file and cleared before each legend is read.
        Map<Integer,Long> snpPosInFile = new HashMap();//<Line Index,Position>
       
        StringBuilder tmpBuffer = new StringBuilder();
        for(int j=0;j<files.size();j++){
            
            //To get snpList from legend file
            BufferedReader brLegend = new BufferedReader(new FileReader(files.get(j).getLegendFile()),10485760);
            AnnotSNP snp;
            try {
                brLegend.readLine();//to skip tag line
                lineCounter=-1;
                snpPosInFile.clear();
                // Four slots for the ID, position, allele A and allele B columns.
                cells = new String[totalColNum];
            
                while ((line = brLegend.readLine()) != null){
                    line = line.toUpperCase();
                    lineCounter++;
                    index=0;
                    tokenizer = new StringTokenizer(line, delmilit);
                    invalid=false;
                    while (tokenizer.hasMoreTokens()) {                    
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        cells[index] =tmpBuffer.toString();                
                        if(index==posIndex){//physical position
                            pos = Long.parseLong(cells[posIndex]);
                            if(needConvert){
                                interval = new Interval("chr"+chroStr,(int)pos,(int)pos);
                                Interval liftedInterval = liftOver.liftOver(interval);
                                if(liftedInterval==null){
                                    invalid=true;
                                    break;
                                }
                                pos = liftedInterval.getStart();
                                liftedInterval=null;
                            }
                            // Legend lines at positions outside the project are dropped and never
                            // read from the phase file.
                            if (projSnpMap.get(pos) == null) {
                                invalid=true;
                                break;
                            }
                        }
                        index++;
                    } 
                
                    if(invalid){
                        continue;
                    }
                
                    // Removes the legend's rs ID lower-cased, for example "RS12345" removes
                    // "rs12345"; the line is kept by position even if the IDs differ.
                    projSNPID.remove(cells[rsIndex].toLowerCase());
             
                    snp = snpMapList.get(pos);
                    if(snp==null){//if none existed
                        // A new SNP takes its alleles from the legend; an existing one at the same
                        // position must have the same alleles or the call throws.
                        snp = new AnnotSNP("rs"+cells[rsIndex].substring(2),chroNum,pos,0.0,cells[alleleAIndex].charAt(0),cells[alleleBIndex].charAt(0));                  
                        snp.order =  curSNPNum;
                        snp.setStrand(strandLabel);
                        // Orders are even numbers: three SNPs get bit indices 0, 2 and 4 and leave
                        // curSNPNum at 6, so the odd bits stay unused.
                        curSNPNum+=2;//at least two genotype per SNP 
                        snpMapList.put(pos, snp);
                    }else if(cells[alleleAIndex].charAt(0)!=snp.getAAllele() || cells[alleleBIndex].charAt(0)!=snp.getBAllele()){//to assure teh convert between numberic(phase) and  character(sample,legend) is the same
                        throw new Exception("Inconsistant strand for SNP "+snp.getRSID()+" in file ");
                    }                
                    snpPosInFile.put(lineCounter, pos);               
                }
            } finally {
                brLegend.close();
            }
            //To ajust the matrix size if necessary 
            if (curSNPNum > availabeSNPSpace) {
                // Capacity is sized to curSNPNum, which is twice the SNP count, and every known
                // individual is resized before phase bits are written.
                for (; curSNPNum > availabeSNPSpace; availabeSNPSpace += 10240);
                for (Map.Entry<String, StatusGtySet> entry : allIndivGty.entrySet()) {
                    entry.getValue().paternalChrom.setSize(availabeSNPSpace);
                    entry.getValue().maternalChrom.setSize(availabeSNPSpace);
                    entry.getValue().existence.setSize(availabeSNPSpace);
                }
            }      
            
            runningInfo.delete(0, runningInfo.length());
            runningInfo.append(files.get(j).phaseFile).append(" encoded!\n");
            runningInfo.append("The number of SNPs on chromosome ");
            runningInfo.append(chroStr).append(" ");
            runningInfo.append(strRegion).append(" is ");
            // Halving curSNPNum gives the SNP count, for example 6 reports 3.
            runningInfo.append(curSNPNum/2).append(".");           
       
            //To read genotypes from Haplotype file
            BufferedReader brSample = new BufferedReader(new FileReader(files.get(j).getSampleFile()),10485760);
            BufferedReader brPhase = new BufferedReader(new FileReader(files.get(j).getPhaseFile()),10485760);
            try {
           
                //two phase lines (paternal and maternal copy) per individual
                String phase1, phase2, indivLabel;            
                // Two phase lines per individual, matched in order with one sample line whose
                // label ends at the first space.
                while ((phase1 = brPhase.readLine())!=null){
                    phase2 = brPhase.readLine();
                    indivLabel = brSample.readLine();
                    indivLabel = indivLabel.substring(0,indivLabel.indexOf(' '));
                    //Record individual genotypes
                    StatusGtySet indivGty = allIndivGty.get(indivLabel);
                    if(indivGty==null){
                        indivGty = new StatusGtySet();
                        indivGty.existence = new BitVector(availabeSNPSpace);
                        indivGty.paternalChrom = new BitVector(availabeSNPSpace);
                        indivGty.maternalChrom = new BitVector(availabeSNPSpace);                   
                        allIndivGty.put(indivLabel, indivGty);  
                        if(!enteredHapIndiv.contains(indivLabel)){
                            enteredHapIndiv.add(indivLabel);
                        }
                    }
                    // Only kept SNPs are visited; their legend line index i locates their code at
                    // character i*2 of each phase line.
                    for(Map.Entry<Integer,Long> entry: snpPosInFile.entrySet()){
                        index = entry.getKey();
                        pos = entry.getValue();
                        snp = snpMapList.get(pos);
                        // Paternal '0' sets existence (allele A), '1' sets existence and the
                        // paternal bit (allele B); other codes are logged and left missing.
                        switch (phase1.charAt(index* 2)) {
                            case '0':                                    
                                //by default, it is 2 binary bit 0s
                                indivGty.existence.putQuick(snp.order, true);
                                break;
                            case '1':
                                indivGty.existence.putQuick(snp.order, true);
                                indivGty.paternalChrom.putQuick(snp.order, true);
                                break;
                            default:
                                //unexpected genotypes
                                String unexpectInfo= "Unexpected genotype in " +  files.get(j).getPhaseFile()+ " for " + indivLabel;
                                GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
                                GlobalVariables.addInforLog(unexpectInfo);
                                break;
                        }                        
                        // Maternal '1' sets the bit, '0' leaves it cleared, and '-' copies the
                        // paternal bit for a haploid call.
                        switch (phase2.charAt(index* 2)) {
                            case '0':                                    
                                //by default, it is 2 binary bit 0s
                                break;
                            case '-': 
                                //haploid genotype: copy the paternal allele
                                indivGty.maternalChrom.putQuick(snp.order, indivGty.paternalChrom.getQuick(snp.order));
                                break;
                            case '1':
                                indivGty.maternalChrom.putQuick(snp.order, true);
                                break;
                            default:
                                //unexpected genotypes
                                String unexpectInfo= "Unexpected genotype in " +  files.get(j).getPhaseFile()+ " for " + indivLabel;
                                GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
                                GlobalVariables.addInforLog(unexpectInfo);
                                break;
                        }
                    }
                }//end of while ((phase1 = brPhase.readLine()) != null)
            } finally {
                brSample.close();
                brPhase.close();
            }
            // Reports the file's SNP count after its genotypes are stored.
            GlobalVariables.mainView.setBriefRunningInfor(runningInfo.toString(), true);
            GlobalVariables.addInforLog(runningInfo.toString());
        }
    }
    
    
}

/*
 * Integrates whole-genome chip genotype files for the current project, splitting subjects into
 * blocks so that only one block's genotypes are held in memory at a time. Subject labels are read
 * from each chip file first. They are grouped into blocks of at most bufferSize subjects, and each
 * block is encoded and merged per chromosome across Affymetrix-named and other chips. When more
 * than one block exists, each chromosome's per-block buffer files are read back and merged into
 * one result. Standalone helpers and a command-line entry point re-merge buffer files left in a
 * directory, or re-save chromosome object files.
 */
package org.cyletix.igg3.controller;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.EncodedChipFileSet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.Project;
import org.cyletix.igg3.entity.SNPPosiComparator;
import org.cyletix.igg3.entity.StatusGtySet;

public class WholeGenomeChipIntegrator extends BasicIntegrator {

    /**
     * Largest number of subjects placed in one block by spliteSubjects; the block count it
     * produces drives the whole integration loop.
     */
    int bufferSize = 2500;

    /**
     * Defaults to 2500 subjects per block.
     */
    public WholeGenomeChipIntegrator() {
        bufferSize = 2500;
    }

    /**
     * A value of zero or below never equals the running counter in spliteSubjects, so every
     * subject then ends up in a single block.
     */
    public WholeGenomeChipIntegrator(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    //Split the subjects found in the chip files into blocks of at most bufferSize subjects.
    private ArrayList<MultiValueMap> spliteSubjects(MultiValueMap chipFileMap) throws Exception {
        // First pass: builds chipIndivFile, mapping each chip name to {label, file path} pairs,
        // one pair per subject found in that chip's files.
        Iterator it = chipFileMap.keySet().iterator();
        MultiValueMap chipIndivFile = new MultiValueMap();
        //Read chip labels (IDs of subjects who have genotypic data) from chip files
        while (it.hasNext()) {
            String chipName = it.next().toString();
            Iterator iter = chipFileMap.getCollection(chipName).iterator();
            while (iter.hasNext()) {
                String chipFile = (String) iter.next();
                // A path ending in "*.*" is a wildcard: every entry of its directory is read as a
                // chip file of this chip name.
                if (chipFile.endsWith("*.*")) {
                    String filePath = chipFile.substring(0, chipFile.lastIndexOf(File.separator));                    
                    File chipFiles = new File(filePath);
                    String[] chipFileList = chipFiles.list();
                    for (int i = 0; i < chipFileList.length; i++) {
                        // Chip names starting with "Affy" are parsed as Affymetrix files; every
                        // other chip name goes to the Illumina reader.
                        if (chipName.startsWith("Affy")) {
                            getIndivChipLabelAffy(chipName, filePath+File.separator+chipFileList[i], chipIndivFile);
                        } else {
                            getIndivChipLabelIllum(chipName, filePath+ File.separator+chipFileList[i], chipIndivFile);
                        }
                    }
                } else {
                    if (chipName.startsWith("Affy")) {
                        getIndivChipLabelAffy(chipName, chipFile, chipIndivFile);
                    } else {
                        getIndivChipLabelIllum(chipName, chipFile, chipIndivFile);
                    }
                }
            }
        }

        // Second pass: deals the {label, path} pairs into blocks, counting subjects across chips
        // so one block can hold subjects from several chips.
        int indivCounter = 0;
        MultiValueMap splitedChipIndivFile = new MultiValueMap();
        it = chipIndivFile.keySet().iterator();
        ArrayList<MultiValueMap> allIndivFiles = new ArrayList<>();

        //Split and regroup the related chip files to several blocks;
        for (int k = ALL_CHIP_InSizeOrder.length - 1; k >= 0; k--) {
            Collection fileCollection = chipIndivFile.getCollection(ALL_CHIP_InSizeOrder[k]);
            if (fileCollection != null) {
                Iterator iter = fileCollection.iterator();
                while (iter.hasNext()) {
                    indivCounter = indivCounter + 1;
                    // The subject that brings the counter to bufferSize is added before the block
                    // is closed, so full blocks hold exactly bufferSize subjects. With 2500 and
                    // 6000 subjects this yields blocks of 2500, 2500 and 1000.
                    if (indivCounter == bufferSize) {
                        splitedChipIndivFile.put(ALL_CHIP_InSizeOrder[k], iter.next());
                        allIndivFiles.add(splitedChipIndivFile);
                        splitedChipIndivFile = new MultiValueMap();
                        indivCounter = 0;
                    } else {
                        splitedChipIndivFile.put(ALL_CHIP_InSizeOrder[k], iter.next());
                    }
                }
            }
        }
        // A leftover partial block is kept only if it has subjects; with exactly 5000 subjects and
        // bufferSize 2500 the counter is 0 here, so no empty block is added.
        if (indivCounter != 0) {
            allIndivFiles.add(splitedChipIndivFile);
        }

        return allIndivFiles;
    }

    /**
     * Adds exactly one {label, path} pair for an Affymetrix file, taken from its first line; an
     * empty file adds nothing. Duplicate labels across files are not filtered.
     */
    private void getIndivChipLabelAffy(String chipName, String filePath, MultiValueMap chipIndivFile) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader(filePath), 1024);
        try {
            String line;
            //the chip label follows the first ':' of the first line
            if ((line = br.readLine()) != null) {
                // Takes the text between the first and second ':' of the first line, trimmed. A
                // first line with no ':' makes index 1 absent and throws; a blank label throws
                // with the file path.
                String indivLabel = line.split(":")[1].trim();
                if (indivLabel.length() == 0) {
                    throw new Exception("Cannot read chip label in chip file, "+ filePath);
                } else {
                    String[] item = new String[2];
                    item[0] = indivLabel;
                    item[1] = filePath;
                    chipIndivFile.put(chipName, item);
                }
            }
        } finally {
            // Closing in finally releases the file even when the label check throws.
            br.close();
        }
    }

    /**
     * Collects Illumina subject labels either from a "Sample Names:" header line or from the
     * second column of the data lines. The TreeSet is local, so duplicates are dropped only within
     * one file.
     */
    private void getIndivChipLabelIllum(String chipName, String filePath, MultiValueMap chipIndivFile) throws Exception {
        String line = null;
        StringTokenizer tokenizer = null;
        String delmilit = "\t ,";
        String startLabel = "Sample Names:";
        TreeSet<String> indivLabelSet = new TreeSet<String>();
        // A 10 MB read buffer, since the fallback branch may scan every line of the file.
        BufferedReader br = new BufferedReader(new FileReader(filePath), 10 * 1024 * 1024);
        try {
            StringBuilder tmpBuffer = new StringBuilder();

            //either the first line lists the sample names, or each "rs" line carries a sample name in its second column
            if ((line = br.readLine()) != null && line.trim().startsWith(startLabel)) {
                line = line.trim();
                // Skips past "s:" plus one further character, e.g. "Sample Names: A,B C" becomes
                // "A,B C", which the tokenizer splits on tab, space or comma into A, B and C.
                line = line.substring(line.indexOf("s:")+3);
                tokenizer = new StringTokenizer(line, delmilit);
                while (tokenizer.hasMoreTokens()) {
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    String indivLabel = tmpBuffer.toString();
                    // The first occurrence of each label adds a pair, so a label repeated in the
                    // header is recorded once.
                    if (!indivLabelSet.contains(indivLabel)) {
                        indivLabelSet.add(indivLabel);
                        String[] item = new String[2];
                        item[0] = indivLabel;
                        item[1] = filePath;
                        chipIndivFile.put(chipName, item);
                    }
                }
            } else {
                // Fallback when the first line is not a sample header: data lines are those
                // starting with "rs" after trimming.
                startLabel = "rs";
                while ((line = br.readLine()) != null && !line.trim().startsWith(startLabel));
                do {
                    if (line == null || line.trim().length() == 0) {
                        // In a do-while, continue jumps to the loop condition, so a blank line reads
                        // the next line rather than looping. A file without an "rs" line (line is
                        // null) then ends the loop with no label added.
                        continue;
                    }
                    // Tabs, spaces and commas all separate columns; the first token is discarded
                    // and the second is the subject label.
                    tokenizer = new StringTokenizer(line, delmilit);
                    // A non-blank line with fewer than two tokens makes nextToken throw
                    // NoSuchElementException.
                    tokenizer.nextToken();
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    String indivLabel = tmpBuffer.toString();
                    if (!indivLabelSet.contains(indivLabel)) {
                        indivLabelSet.add(indivLabel);
                        String[] item = new String[2];
                        item[0] = indivLabel;
                        item[1] = filePath;
                        chipIndivFile.put(chipName, item);
                    }
                } while ((line = br.readLine()) != null);
            }
        } finally {
            br.close();
        }
    }

    /*
     * The whole genome chip files of the current project are integrated buffer by buffer,
     * and the buffers are merged afterwards if there are more than one.
     */
    public boolean integrateChipFiles(Integration intgration) throws Exception {
        // Returns true whenever every block and merge step finishes; any failure leaves the method
        // by exception rather than returning false.
        boolean succeed = false;
        Project prg = GlobalVariables.currentProject;
        MultiValueMap chipFileMaps = prg.getChipFilePathList();

        String msg = "Counting chip number...";
        GlobalVariables.mainView.setBriefRunningInfor(msg, true);
        GlobalVariables.addInforLog(msg);

        //spliting chip files to several sets (the number should be the same as the buffer number)
        ArrayList<MultiValueMap> splittedChipFileMaps = spliteSubjects(chipFileMaps);

        //Extract labels of individuals listed in the ped file
        TreeSet<String> indivChipLabelInPed = GlobalVariables.currentPedFile.extractIndivChipLabels();

        // One block per entry of the split list; with several blocks each block writes
        // per-chromosome buffer files that the merge further down reads back.
        int blockNum = splittedChipFileMaps.size();
        msg = "These files will be integrated in " + blockNum + " buffers sequentially.";
        GlobalVariables.mainView.setBriefRunningInfor(msg, true);
        GlobalVariables.addInforLog(msg);

        for (int blockN = 0; blockN < blockNum; blockN++) {
            msg = "Buffer " + (blockN + 1);
            GlobalVariables.mainView.setBriefRunningInfor(msg, true);
            GlobalVariables.addInforLog(msg);
            // Each block is encoded chip by chip: a chip's subjects in this block are read into a
            // fresh EncodedChipFileSet seeded from GlobalVariables.initialChipBuff for that chip
            // name.
            Iterator it = splittedChipFileMaps.get(blockN).keySet().iterator();
            Map<String, EncodedChipFileSet> encodedChipFileMap = new HashMap<String, EncodedChipFileSet>();
            while (it.hasNext()) {
                String chipName = it.next().toString();
                // The ped file labels are passed to both readers, so both chip families receive
                // the same subject list.
                EncodedChipFileSet encodeSet = new EncodedChipFileSet(GlobalVariables.initialChipBuff.get(chipName));
                if (chipName.startsWith("Affy")) {
                    encodeSet.readEncodeAffyChipFiles(splittedChipFileMaps.get(blockN).getCollection(chipName), indivChipLabelInPed);
                } else {
                    encodeSet.readEncodeIllumChipFiles(splittedChipFileMaps.get(blockN).getCollection(chipName), indivChipLabelInPed);
                }
                encodedChipFileMap.put(chipName, encodeSet);
            }
            //merging encoded genotypes according to the order of BP or CM
            mergeEnodedGenotypesbyList(intgration, encodedChipFileMap, blockN, blockNum);
            // The block's encoded sets are dropped and a collection requested before the next
            // block is read.
            encodedChipFileMap.clear();
            System.gc();
        }

        //Merging different blocks if there are more than 1 blocks
        if (blockNum > 1) {
            // Only reached with two or more blocks; with one block mergeEnodedGenotypesbyList has
            // already saved the final result.
            msg = "Merging genotypes in " + blockNum + " buffers ...";
            GlobalVariables.mainView.setBriefRunningInfor(msg, true);
            GlobalVariables.addInforLog(msg);
        
            File resultPath = new File(intgration.getResultPath() + File.separator);

            for (int i = 0; i < CHROM_NAME.length; i++) {
                String chrom = CHROM_NAME[i];
                // Uses the same skip rule as mergeEnodedGenotypesbyList, so only chromosomes that
                // had buffer files written are read back.
                if (intgration.getPhysicalRegionMap().get(chrom) == null && intgration.getGenetRegionMap().get(chrom) == null) {
                    continue;
                }
                //merging several blocks together
                ChromSNPGtySet chromSet0 = new ChromSNPGtySet();
                chromSet0.setChromName(chrom);
                // Block 0 is read first and serves as the accumulator; its SNP list and genotype
                // map grow as later blocks are merged in.
                chromSet0.readAllBufObjectsAndDelete(resultPath.getCanonicalPath(), 0);
                List<AnnotSNP> mergedSnpMap = chromSet0.getSnpInfoList();
                Map<String, StatusGtySet> mergedIndivGty = chromSet0.getIndiviGty();

                // Blocks are merged in ascending order 1..blockNum-1, matching the blockN index
                // each buffer was saved under.
                for (int blockN = 1; blockN < blockNum; blockN++) {
                    
                    ChromSNPGtySet chromSet = new ChromSNPGtySet();
                    chromSet.setChromName(chrom);
                    chromSet.readAllBufObjectsAndDelete(resultPath.getCanonicalPath(), blockN);
                    List<AnnotSNP> tmpSnpMap2 = chromSet.getSnpInfoList();
                    Map<String, StatusGtySet> tmpIndivGty = chromSet.getIndiviGty();
                    
                    // Merges the block's SNPs and subjects into the accumulated list and map; the
                    // temporary structures are then cleared.
                    mergeSNPGtybyListNoGtyExtend(mergedSnpMap, tmpSnpMap2, mergedIndivGty, tmpIndivGty);
                    
                    tmpSnpMap2.clear();
                    tmpIndivGty.clear();
                }
                
                msg = "Chromosome " + chrom + " is finished!";
                
                intgration.addAChromResult(chrom + " SNP#" + mergedSnpMap.size());
                GlobalVariables.mainView.setBriefRunningInfor(msg, true);
                GlobalVariables.addInforLog(msg);
                
                // Saves with the same argument 4 as the single-block path, so the final output is
                // written the same way whatever the block count.
                chromSet0.saveAllObjectsAndClear(resultPath.getCanonicalPath(), 4);
                
                mergedSnpMap.clear();
                mergedIndivGty.clear();
                System.gc();
            }
        }
        succeed = true;
        return succeed;
    }

    public void mergeEnodedGenotypesbyList(Integration intgration, Map<String, EncodedChipFileSet> encodedChipFileMap, int blockN, int blockNum) throws Exception {
        // tmpSnpMap, tmpSnpList and tmpIndivGty hold one chip's data for one chromosome; the
        // merged structures accumulate all chips of the chromosome and are emptied at the end of
        // each chromosome.
        Map<String, AnnotSNP> tmpSnpMap = new HashMap<String, AnnotSNP>();
        List<AnnotSNP> tmpSnpList = new ArrayList<AnnotSNP>();
        List<AnnotSNP> mergedSnpList = new ArrayList<AnnotSNP>();
        Map<String, StatusGtySet> tmpIndivGty = new HashMap<String, StatusGtySet>();
        Map<String, StatusGtySet> mergedIndivGty = new HashMap<String, StatusGtySet>();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        //get frequency file based on user's select, which population
        int populationID = 9;
        // The population ID is 9 unless the chosen frequency population is exactly "Caucasian
        // Population" or "African Population"; it is passed to every annotation lookup below.
        if ("Caucasian Population".equals(intgration.getFreqPopulation())) {
            populationID = 11;
        } else if ("African Population".equals(intgration.getFreqPopulation())) {
            populationID = 10;
        }

        // Creates only the last directory level; mkdir does not create missing parent directories.
        File resultPath = new File(intgration.getResultPath() + File.separator);
        if (!resultPath.exists()) {
            resultPath.mkdir();
        }

        for (int i = 0; i < CHROM_NAME.length; i++) {
            String chrom = CHROM_NAME[i];
            // A chromosome is processed only if it appears in the physical or the genetic region
            // map.
            if (intgration.getPhysicalRegionMap().get(chrom) == null && intgration.getGenetRegionMap().get(chrom) == null) {
                continue;
            }
            chromSet.setChromName(chrom);

            int j = 0;
            EncodedChipFileSet chipSet;
            // Affymetrix chips are merged first, then Illumina chips, each in array order; chips
            // absent from this block are skipped.
            for (j = 0; j < AFFY_CHIPS.length; j++) {
                //if does not contain specific chip, continue to next chip file
                chipSet = encodedChipFileMap.get(AFFY_CHIPS[j]);
                if (chipSet != null) {
                    // An empty genetic region map selects lookup by base-pair region; otherwise
                    // the cM region is used. The fourth argument is 0 here and 1 in the Illumina
                    // loop.
                    if (intgration.getGenetRegionMap().isEmpty()) {//if not applied cM range, retieve SNP annotation by information of BP
                        retrieveChipSNPAnnotationByPysic(AFFY_CHIPS[j], tmpSnpMap, 0, populationID, chrom, intgration.getPhysicalRegionMap().get(chrom));
                    } else {//if applied cM range, retieve SNP annotation by information of cM
                        retrieveChipSNPAnnotationByGenet(AFFY_CHIPS[j], tmpSnpMap, 0, populationID, chrom, intgration.getGenetRegionMap().get(chrom));
                    }

                    // A chip with no annotated SNPs in this chromosome's region contributes
                    // nothing.
                    if (tmpSnpMap.isEmpty()) {
                        continue;
                    }
                    
                    // Must run before tmpSnpMap is cleared, since it looks genotypes up by the
                    // map's SNP keys.
                    selectChipGenotypes(chipSet, tmpSnpMap, tmpIndivGty);

                    tmpSnpList.clear();
                    tmpSnpList.addAll(tmpSnpMap.values());
                    tmpSnpMap.clear();
                    // The chip's SNPs are sorted by SNPPosiComparator before merging.
                    Collections.sort(tmpSnpList, new SNPPosiComparator());

                    // The first chip with SNPs seeds the merged structures directly; later chips
                    // go through the merge and its returned message is shown and logged.
                    if (mergedSnpList.isEmpty()) {
                        mergedSnpList.addAll(tmpSnpList);
                        mergedIndivGty.putAll(tmpIndivGty);
                        tmpSnpList.clear();
                        tmpIndivGty.clear();
                    } else {
                        String runningInfo = mergeSNPGtybyListNoGtyExtend(mergedSnpList, tmpSnpList, mergedIndivGty, tmpIndivGty);
                        tmpSnpList.clear();
                        tmpIndivGty.clear();
                        GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
                        GlobalVariables.addInforLog(runningInfo);
                    }
                }
            }

            // Same steps as the Affymetrix loop, with 1 as the fourth lookup argument.
            for (j = 0; j < ILLUMINA_CHIPS.length; j++) {
                //if does not contain specific chip, continue to next chip file
                chipSet = encodedChipFileMap.get(ILLUMINA_CHIPS[j]);
                if (chipSet != null) {

                    if (intgration.getGenetRegionMap().isEmpty()) {//if not applied cM range, retieve SNP annotation by information of BP
                        retrieveChipSNPAnnotationByPysic(ILLUMINA_CHIPS[j], tmpSnpMap, 1, populationID, chrom, intgration.getPhysicalRegionMap().get(chrom));
                    } else {//if applied cM range, retieve SNP annotation by information of cM
                        retrieveChipSNPAnnotationByGenet(ILLUMINA_CHIPS[j], tmpSnpMap, 1, populationID, chrom, intgration.getGenetRegionMap().get(chrom));
                    }

                    if (tmpSnpMap.isEmpty()) {
                        continue;
                    }

                    selectChipGenotypes(chipSet, tmpSnpMap, tmpIndivGty);

                    tmpSnpList.clear();
                    tmpSnpList.addAll(tmpSnpMap.values());
                    tmpSnpMap.clear();
                    Collections.sort(tmpSnpList, new SNPPosiComparator());

                    if (mergedSnpList.isEmpty()) {
                        mergedSnpList.addAll(tmpSnpList);
                        mergedIndivGty.putAll(tmpIndivGty);
                        tmpSnpList.clear();
                        tmpIndivGty.clear();
                    } else {
                        String runningInfo = mergeSNPGtybyListNoGtyExtend(mergedSnpList, tmpSnpList, mergedIndivGty, tmpIndivGty);
                        tmpSnpList.clear();
                        tmpIndivGty.clear();
                        GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
                        GlobalVariables.addInforLog(runningInfo);
                    }
                }
            }

            // The merged structures are handed to chromSet and saved, then cleared below for the
            // next chromosome.
            chromSet.setSnpInfoList(mergedSnpList);
            chromSet.setIndiviGty(mergedIndivGty);

            // With one block the chromosome's result is recorded and saved as final; otherwise it
            // is saved as buffer blockN for the later cross-block merge.
            if (blockNum == 1) {
                intgration.addAChromResult(chrom + " SNP#" + mergedSnpList.size());
                chromSet.saveAllObjectsAndClear(resultPath.getCanonicalPath(), 4);
            } else {
                chromSet.saveAllBufObjectsAndClear(resultPath.getCanonicalPath(), blockN);
            }

            mergedSnpList.clear();
            mergedIndivGty.clear();
        }
    }

    /**
     * Copies, for each subject in the chip set, the genotypes of the SNPs in snpMapList into
     * compact bit vectors indexed by each AnnotSNP's order value.
     */
    public void selectChipGenotypes(EncodedChipFileSet chipSet, Map<String, AnnotSNP> snpMapList, Map<String, StatusGtySet> selectedIndivGty) throws Exception {
        //copy the genotypes of the selected SNPs from the large chip set into the small set
        int gtyNum = snpMapList.size();
        // Maps a SNP key to its bit position in the chip set's full genotype vectors.
        Map<String, Integer> largeSNPSet = chipSet.getSnpMap();
        StatusGtySet indi;
        String indivLabel;

        // Subjects already present in selectedIndivGty are reused and written into; new subjects
        // get three zeroed vectors of length gtyNum.
        for (Map.Entry<String, StatusGtySet> m : chipSet.indiviGtyMap.entrySet()) {
            indivLabel = m.getKey();
            indi = selectedIndivGty.get(indivLabel);
            if (indi == null) {
                indi = new StatusGtySet();
                indi.paternalChrom = new BitVector(gtyNum);
                indi.maternalChrom = new BitVector(gtyNum);
                indi.existence = new BitVector(gtyNum);
                selectedIndivGty.put(indivLabel, indi);
            }
            StatusGtySet largeIndi = m.getValue();
            Integer snpP;
            int smallSetSnpGtyP, largeSetSNPGtyP;
            // SNPs that the chip set does not hold are skipped, leaving their existence bit false.
            for (Map.Entry<String, AnnotSNP> snp : snpMapList.entrySet()) {
                snpP = largeSNPSet.get(snp.getKey());
                if (snpP == null) {
                    continue;
                }
                // BitVector.putQuick does no bounds check, so each order value must lie in
                // 0..gtyNum-1.
                smallSetSnpGtyP = snp.getValue().order;
                largeSetSNPGtyP = snpP.intValue();
                // Only present genotypes are copied; for example a SNP at full position 57 with
                // order 3 copies both allele bits to position 3 and sets existence bit 3.
                if (largeIndi.existence.getQuick(largeSetSNPGtyP)) {
                    indi.paternalChrom.putQuick(smallSetSnpGtyP, largeIndi.paternalChrom.getQuick(largeSetSNPGtyP));
                    indi.maternalChrom.putQuick(smallSetSnpGtyP, largeIndi.maternalChrom.getQuick(largeSetSNPGtyP));
                    indi.existence.putQuick(smallSetSnpGtyP, true);
                }
            }
        }
    }

    /*
     * Merging and generating the mega file
     */
    public void mergeBuffers(String rootPath) throws Exception {
        
        // The buffer count is fixed at 10, so blocks 0 to 9 are read whatever block count produced
        // the files.
        int blockNum = 10;

        String msg = "Merging genotypes in " + blockNum + " buffers ...";

        File resultPath = new File(rootPath + File.separator);

        for (int i = 0; i < CHROM_NAME.length; i++) {
            String chrom = CHROM_NAME[i];
            // Only the block-0 file "<chrom>.snp.buf0" is checked; a chromosome without it is
            // skipped entirely.
            File path = new File(resultPath.getCanonicalPath()+File.separator+chrom+".snp.buf0");                
            if(path.exists()){
                msg = "Chromosome "+chrom;
                System.out.println(msg);
                //merging several blocks together
                ChromSNPGtySet chromSet0 = new ChromSNPGtySet();
                chromSet0.setChromName(chrom);
                chromSet0.readAllBufObjectsAndDelete(resultPath.getCanonicalPath(), 0);
                List<AnnotSNP> mergedSnpMap = chromSet0.getSnpInfoList();
                Map<String, StatusGtySet> mergedIndivGty = chromSet0.getIndiviGty();

                // Same accumulate-into-block-0 merge as in integrateChipFiles, with progress
                // printed to standard output.
                for (int blockN = 1; blockN < blockNum; blockN++) { 
                    ChromSNPGtySet chromSet = new ChromSNPGtySet();
                    chromSet.setChromName(chrom);
                    chromSet.readAllBufObjectsAndDelete(resultPath.getCanonicalPath(), blockN);
                    List<AnnotSNP> tmpSnpMap2 = chromSet.getSnpInfoList();
                    Map<String, StatusGtySet> tmpIndivGty = chromSet.getIndiviGty();
                  
                    mergeSNPGtybyListNoGtyExtend(mergedSnpMap, tmpSnpMap2, mergedIndivGty, tmpIndivGty);
                    
                    tmpSnpMap2.clear();
                    tmpIndivGty.clear();
                }
                
                msg = "Chromosome " + chrom + " is finished!";
                
                System.out.println(msg +" And saved in " +resultPath.getCanonicalPath());       
                // Saves the merged chromosome with argument 4, as integrateChipFiles does.
                chromSet0.saveAllObjectsAndClear(resultPath.getCanonicalPath(), 4);
                
                mergedSnpMap.clear();
                mergedIndivGty.clear();
                System.gc();
            }
        }
    }
    
    public void furtherSplitObjs(String rootPath) throws Exception {   
        // blockNum is passed as the save argument for each chromosome file found.
        int blockNum = 4;
        String msg = "spliting genotypes in " + blockNum + " buffers ...";
        File resultPath = new File(rootPath + File.separator);
        for (int i = 0; i < CHROM_NAME.length; i++) {
            String chrom = CHROM_NAME[i];
            ChromSNPGtySet chromSet0 = new ChromSNPGtySet();            
            File path = new File(resultPath.getCanonicalPath()+File.separator+chrom+".obj");                                
            if(path.exists()){  
                // Loads "<chrom>.obj" from rootPath and saves it back into the same directory;
                // chromosomes without that file are skipped.
                chromSet0.readAllObjects(path.getCanonicalPath());
                chromSet0.saveAllObjectsAndClear(resultPath.getCanonicalPath()+File.separator, blockNum);    
                msg = "Chromosome " + chrom + " is finished!";
                System.out.println(msg +" And saved in " +resultPath.getCanonicalPath());       
            }
        }        
    }

    public static void main(String[] args) {
        // The buffer size given here plays no part in mergeBuffers.
        WholeGenomeChipIntegrator wholeGIntor = new WholeGenomeChipIntegrator(12);
        try {
            // Missing args[0] raises an index exception inside the try, which is caught and
            // printed like any merge failure.
            System.out.println("Working path: "+args[0]);
            wholeGIntor.mergeBuffers(args[0]);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}

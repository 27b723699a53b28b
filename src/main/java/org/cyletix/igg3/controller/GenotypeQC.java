/*
 * Runs quality-control passes over SNP genotype data. Every pass takes the SNP list, or map,
 * together with a map from individual key to StatusGtySet. The existence, paternalChrom and
 * maternalChrom bit vectors in each StatusGtySet are indexed by each SNP's order field. The
 * filters rebuild the caller's list in place and return a text report, and the trimming methods
 * keep one SNP per distance window. removeBadMendel looks up parents in
 * GlobalVariables.currentPedFile through getUniqueChipLabe, then uses mendelCheck1 and
 * isConsistent to find inconsistent SNPs and clear existence bits. The frequency methods count
 * only set existence bits, so genotypes masked beforehand no longer count toward allele
 * frequencies.
 */
package org.cyletix.igg3.controller;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.StatusGtySet;

/**
 * Has no fields. Each method reads only its arguments, plus the pedigree in
 * GlobalVariables.currentPedFile for parent lookup, so one instance can serve any number of calls.
 */
public class GenotypeQC
{
    /**
     * This function removes SNPs with all missing data
     */
    public String removeAllMissing(List<AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap) throws Exception 
    {
        // Rebuilds mainSnpMap in place. The entries are copied aside and the list is emptied. Each
        // SNP is then re-added, in its original relative order, only if at least one individual
        // has its existence bit set at that SNP. The caller's list object stays the same.
        StringBuilder msg = new StringBuilder();
        List<AnnotSNP> tmpSNPMap = new ArrayList<AnnotSNP>();
        
        // keep all genotype info.
        tmpSNPMap.addAll(mainSnpMap);
                
        // remove genotype info.
        mainSnpMap.clear();
                
        int counter = 0;
        int listSize = tmpSNPMap.size();
        AnnotSNP snp;
        // Each pass checks one SNP against every individual, so the cost is the number of SNPs
        // times the number of individuals in the worst case.
        for(int i = 0; i < listSize; i++)
        {
            snp = tmpSNPMap.get(i);
            
            // order indexes the per-individual bit vectors; it is not this SNP's index in the
            // list.
            int snpPos = snp.order;
            
            // assume all genotypes are missing first
            boolean allMiss = true;
            
            // Starts from allMiss true, so an empty indivGtyMap lets no SNP through and reports
            // every SNP as excluded.
            for (Entry<String, StatusGtySet> mIndivi : indivGtyMap.entrySet()) 
            {
                // An individual whose existence vector is too short to reach snpPos counts as
                // missing here. The scan stops at the first individual that has a genotype.
                if(mIndivi.getValue().existence.size() > snpPos && mIndivi.getValue().existence.getQuick(snpPos))
                {
                    allMiss = false;
                    break;
                }
            }
            
            if(allMiss)
            {
                // RSIDs are joined with a trailing space. For example, two removals give "2 SNP
                // are excluded due to no genotypes:\nrs1 rs2 ".
                msg.append(snp.getRSID());
                msg.append(" ");
                
                counter ++;
            }
            else
            {
                // add SNP with at least one genotype
                mainSnpMap.add(snp);
            }
        }

        // set tmpSNPMap to null, release memory for garbage collection
        tmpSNPMap = null;
        
        // An empty return means every SNP kept at least one genotype.
        if(msg.length() > 0)
        {
            return counter + " SNP are excluded due to no genotypes:\n" + msg.toString();
        }
        
        return "";
    }
    
    /**
     * This function removes SNPs with at least one missing data
     */
    public String removeOnceMissing(List<AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap) throws Exception 
    {
        // Uses the same in-place rebuild as removeAllMissing, but drops a SNP as soon as one
        // individual lacks its genotype.
        StringBuilder msg = new StringBuilder();
        List<AnnotSNP> tmpSNPMap = new ArrayList<AnnotSNP>();
        
        // keep all genotype info.
        tmpSNPMap.addAll(mainSnpMap);
                
        // remove genotype info.
        mainSnpMap.clear();
                
        int counter = 0;
        int listSize = tmpSNPMap.size();
        AnnotSNP snp;
        for(int i = 0; i < listSize; i++)
        {
            snp = tmpSNPMap.get(i);
            
            int snpPos = snp.order;
            
            // assume no genotype is missing first
            boolean onceMiss = false;
            
            // Starts from onceMiss false, so with an empty indivGtyMap every SNP is kept.
            for (Entry<String, StatusGtySet> mIndivi : indivGtyMap.entrySet()) 
            {
                // Only individuals whose existence vector reaches snpPos are tested. A shorter
                // vector is not treated as a missing call here, the reverse of removeAllMissing.
                if(mIndivi.getValue().existence.size() > snpPos && !mIndivi.getValue().existence.getQuick(snpPos))
                {
                    onceMiss = true;
                    break;
                }
            }
            
            if(onceMiss)
            {
                msg.append(snp.getRSID());
                msg.append(" ");
                
                counter ++;
            }
            else
            {
                // add SNP without missing genotypes
                mainSnpMap.add(snp);
            }
        }

        // set tmpSNPMap to null, release memory for garbage collection
        tmpSNPMap = null;
        
        // Returns the count and the space-separated RSIDs, or an empty string when no SNP had a
        // missing call.
        if(msg.length() > 0)
        {
            return counter + " SNP are excluded due to having missing genotypes:\n" + msg.toString();
        }
        
        return "";
    }
    
    // finds the key of the individual with the given family and individual IDs
    private String getUniqueChipLabe(String famID, String indivID) throws Exception 
    {
        // Linear scan over every pedigree individual on each call. It returns the map key of the
        // first entry, in the map's iteration order, whose family ID and individual ID both match,
        // or null if none does.
        Map<String, Individual> allIndiv = GlobalVariables.currentPedFile.getAllIndividuals();
        
        Individual indiv;
        for(Entry<String, Individual> mIndiv : allIndiv.entrySet())
        {
            indiv = mIndiv.getValue();
           
            // Both IDs must match, so an individual with the same ID in another family is not
            // taken.
            if(indiv.getFamilyID().equals(famID) && indiv.getIndividualID().equals(indivID))
            {
                return mIndiv.getKey();
            }
        }
        
        return null;
    }
    
    
    /**
     * This function masks genotypes at SNPs violating mendelian inheritance and reports them
     */
    public String removeBadMendel(List<AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap) throws Exception 
    {
        // msg gets one block per child that has at least one inconsistent SNP. Each block is a
        // header line followed by the per-SNP lines written by mendelCheck1.
        StringBuilder msg = new StringBuilder();
        
        Map<String, Individual> allIndiv = GlobalVariables.currentPedFile.getAllIndividuals();
        
        Individual indiv;
        
        StatusGtySet indivGty;
        String faID;
        String moID;
        String famID;
        
        StatusGtySet faGty = null;
        StatusGtySet moGty = null;
        
        for(Entry<String, Individual> mIndiv : allIndiv.entrySet())
        {
            if(mIndiv.getKey().startsWith("-"))
            {
                continue;// keys starting with "-" are skipped
            }
            
            indiv = mIndiv.getValue();
           
            // indivGty is null when the child has no genotype entry. In that case mendelCheck1
            // runs no check and reports nothing for this child.
            indivGty = indivGtyMap.get(mIndiv.getKey());

            // A parent ID of "0" stands for an unknown parent. The child is skipped only when both
            // IDs are "0", so a child with one known parent is still checked against that parent.
            faID = indiv.getDadID();
            moID = indiv.getMomID();
            famID = indiv.getFamilyID();
            
            faGty = null;
            moGty = null;
            
            // skip individuals without known parents
            if(faID.equals("0") && moID.equals("0"))
            {
                continue;
            }
            
            // Parents are searched only inside the child's family. When no individual matches, tmp
            // is null and the parent's genotype set can come back null, which mendelCheck1 treats
            // as that parent being absent.
            String tmp = getUniqueChipLabe(famID, faID);
            
            // father can be missing
            faGty = indivGtyMap.get(tmp);
            
            tmp = getUniqueChipLabe(famID, moID);
            
            // mother can be missing
            moGty = indivGtyMap.get(tmp);
            
            // A fresh builder for each child means the header below is written only when this
            // child produced at least one violation line.
            StringBuilder medmsg = new StringBuilder();
           
            // do mendel checking for all SNPs
            mendelCheck1(mainSnpMap, indivGty, faGty, moGty,medmsg);
                         
            if(medmsg.length()>0)
            {
                msg.append("Family: ");
                msg.append(famID);
                msg.append(" Father: ");
                msg.append(faID);
                msg.append(" Mother: ");
                msg.append(moID);
                msg.append(" Child: ");
                msg.append(indiv.getIndividualID());
                msg.append(" (Child's Genotypes are masked at SNPs with Mendelian Violation.)");
                msg.append("\n");
                msg.append(medmsg);
            }
            
        }

        // This method always returns a non-empty message, one text for each outcome.
        if (msg.length() > 0)
        {
            return "Violation of Mendelian Inheritance" + "\n" + msg.toString();
        }

        return "No Violation of Mendelian Inheritance!";
    }
    
    
    /**
     * Thins mainSnpMap to one SNP per distance window and reports the percentage removed. A
     * threshold of 0 skips everything and returns an empty string. type must be exactly "Physical
     * Map" or "Genetic Map"; any other value rewrites the list unchanged and reports 0.0%.
     */
    public String trimCompiledGtySet(List<AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap, double thresholdDistance, String type) throws Exception 
    {
        // Works on a copy that the helper can empty and refill; mainSnpMap is replaced only after
        // trimming finishes.
        List<AnnotSNP> snpList = new ArrayList<AnnotSNP>(mainSnpMap);
        
        int orgGenotypeInfoSize = snpList.size();
        int trimmedGenotypeInfoSize = 0;
        StringBuilder info = new StringBuilder();
        
        if(thresholdDistance != 0)
        {
            if(type.equals("Physical Map"))
            {
            	// The physical threshold is multiplied by 1000 and then truncated to long before
            	// it is compared with differences of getPhysicalPosition(); for example, 50
            	// becomes 50000 and 2.5 becomes 2500. The genetic threshold is used as given.
            	thresholdDistance = thresholdDistance * 1000;
            	
                // trimming is done for physical position based map
                trimDatasetbyPhyiscalDistance(snpList, indivGtyMap, (long)thresholdDistance);
            }
            else if(type.equals("Genetic Map"))
            {
                trimDatasetbyGeneticDistance(snpList, indivGtyMap, thresholdDistance);
            }
            
            // clear main SNP list
            mainSnpMap.clear();
            
            // Refills the cleared caller list from the trimmed copy, so callers holding mainSnpMap
            // see the result.
            trimmedGenotypeInfoSize = snpList.size();
            for(int i=0; i<trimmedGenotypeInfoSize; i++)
            {
                mainSnpMap.add(snpList.get(i));
            }
            
            // For example, trimming 1000 SNPs to 250 gives 0.25, then (1 - 0.25) * 100 = 75.0,
            // printed as "75.0" by the "0.0" pattern. With an empty input list, 0/0 in double
            // arithmetic yields NaN instead of throwing.
            double propotion = trimmedGenotypeInfoSize*1.0 /orgGenotypeInfoSize;
           
            propotion = (1-propotion)*100;
            
            DecimalFormat df = new DecimalFormat("0.0");

            info.append(df.format(propotion));
            info.append("% of SNPs are filtered out by the trimming criterion.");
        }
        
        return info.toString();
    }

    /**
     * Walks the list in its current order and splits it into windows. A window starts at some SNP
     * and takes in each later SNP that lies less than threshold past the window's first SNP. From
     * each window it keeps the SNP with the highest count of genotyped individuals whose paternal
     * and maternal bits are both set. Example with threshold 100 and positions 0, 30, 120, 150,
     * 260: the windows are {0,30}, {120,150} and {260}, so three SNPs survive.
     */
    private void trimDatasetbyPhyiscalDistance(List<AnnotSNP> snpInfo, Map<String, StatusGtySet> indivGtyMap, long threshold) throws Exception 
    {
        int genotypeInfoSize = snpInfo.size();
        
        int maxHeteroIndex, counter;
        int j, maxHeteroNumber, pos;
        
        List<AnnotSNP> tempSNPList = new ArrayList<AnnotSNP>();
        // snpInfo is emptied here and refilled with only the chosen SNPs, in window order.
        tempSNPList.addAll(snpInfo);
        
        snpInfo.clear();
        
        long startPosition = 0;
        
        // With an empty list, startPosition stays 0, the loop does not run and the final add is
        // skipped, leaving snpInfo empty.
        if(genotypeInfoSize > 0)
        {        
            startPosition = tempSNPList.get(0).getPhysicalPosition();
        }
        
        long accumulateDistance = 0;
        maxHeteroNumber = 0;
        maxHeteroIndex = 0;
        
        counter = 0;
        for (j = 0; j < genotypeInfoSize; j++)
        {
            // Distance is measured from the window's first SNP, not from the previous SNP. A
            // position smaller than startPosition gives a negative distance and stays in the
            // current window, so windows follow list order rather than sorted position.
            accumulateDistance = tempSNPList.get(j).getPhysicalPosition() - startPosition;

            // Reaching the threshold closes the window: its best pick is emitted and j becomes the
            // default pick of the new window with a score of 0. A window where no individual
            // scores therefore keeps its first SNP.
            if (accumulateDistance >= threshold)
            {
                // conditions are satisfied and ready for trimming
                snpInfo.add(tempSNPList.get(maxHeteroIndex));
               
                // reset all conditions; SNP j is counted below as the first of the new window
                maxHeteroIndex = j;
                startPosition = tempSNPList.get(j).getPhysicalPosition();

                accumulateDistance = 0;
                maxHeteroNumber = 0;
            }
            
            // After a reset accumulateDistance is 0, so with a positive threshold this scoring
            // block runs for every SNP, including the one that opened a new window.
            if (accumulateDistance < threshold)
            {
                pos = tempSNPList.get(j).order;
                counter = 0;
                
                // Individuals whose existence vector does not reach pos, or who have no call at
                // pos, add nothing to the score.
                for (Entry<String, StatusGtySet> mIndiv : indivGtyMap.entrySet())
                {
                    if(mIndiv.getValue().existence.size() > pos)
                    {
                        if(mIndiv.getValue().existence.getQuick(pos))
                        {
                            if(mIndiv.getValue().paternalChrom.getQuick(pos) && mIndiv.getValue().maternalChrom.getQuick(pos))
                            {
                                counter ++;
                            }
                        }
                    }
                }
                
                // Strict greater-than keeps the earliest SNP among equal scores.
                if (counter > maxHeteroNumber)
                {
                    maxHeteroNumber = counter;
                    maxHeteroIndex  = j;
                }
            }
        }
        
        // the last window's SNP
        if (genotypeInfoSize > 0)
        {
            snpInfo.add(tempSNPList.get(maxHeteroIndex));
        }
    }

    /**
     * Uses the same windowing as trimDatasetbyPhyiscalDistance, but with double distances taken
     * from getDecodeGeneticMap(). For example, threshold 1.0 and map values 0.2, 0.9, 1.3, 2.4
     * give windows {0.2,0.9}, {1.3} and {2.4}, keeping three SNPs.
     */
    private void trimDatasetbyGeneticDistance(List<AnnotSNP> snpInfo, Map<String, StatusGtySet> indivGtyMap, double threshold) throws Exception 
    {
        int genotypeInfoSize = snpInfo.size();

        int maxHeteroIndex, counter;
        int j, maxHeteroNumber, pos;
        
        List<AnnotSNP> tempSNPList = new ArrayList<AnnotSNP>();
        tempSNPList.addAll(snpInfo);
        
        snpInfo.clear();
        
        double startPosition = 0;
        
        if(genotypeInfoSize > 0)
        {        
            // Seeds the first window from the first SNP; an empty list skips this and yields an
            // empty result.
            startPosition = tempSNPList.get(0).getDecodeGeneticMap();
        }
        
        double accumulateDistance = 0;
        maxHeteroNumber = 0;
        maxHeteroIndex = 0;
        
        counter = 0;
        for (j = 0; j < genotypeInfoSize; j++)
        {
            // Measured from the window start; values that go back relative to startPosition stay
            // in the current window.
            accumulateDistance = tempSNPList.get(j).getDecodeGeneticMap() - startPosition;

            if (accumulateDistance >= threshold)
            {
                // conditions are satisfied and ready for trimming
                snpInfo.add(tempSNPList.get(maxHeteroIndex));
               
                // reset all conditions; SNP j is counted below as the first of the new window
                maxHeteroIndex = j;
                startPosition = tempSNPList.get(j).getDecodeGeneticMap();

                accumulateDistance = 0;
                maxHeteroNumber = 0;
            }
            
            if (accumulateDistance < threshold)
            {
                // Scores each SNP by the same both-bits-set count used in the physical version.
                pos = tempSNPList.get(j).order;
                counter = 0;
                
                for (Entry<String, StatusGtySet> mIndiv : indivGtyMap.entrySet())
                {
                    if(mIndiv.getValue().existence.size() > pos)
                    {
                        if(mIndiv.getValue().existence.getQuick(pos))
                        {
                            if(mIndiv.getValue().paternalChrom.getQuick(pos) && mIndiv.getValue().maternalChrom.getQuick(pos))
                            {
                                counter ++;
                            }
                        }
                    }
                }
                
                if (counter > maxHeteroNumber)
                {
                    maxHeteroNumber = counter;
                    maxHeteroIndex  = j;
                }
            }
        }
        
        // the last window's SNP
        if (genotypeInfoSize > 0)
        {
            snpInfo.add(tempSNPList.get(maxHeteroIndex));
        }
    }

    /**
     * Overwrites every SNP's A-allele frequency with a fresh count from the current bits. Each
     * genotyped individual adds two alleles, and a clear bit counts toward counter0, which is the
     * allele mendelCheck1 prints as the A allele. Example: genotypes 00, 01 and 11 give counter0 =
     * 3 and counter1 = 3, so the frequency is 0.5.
     */
    public void reEstimateFrequency(Map<Long, AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap) throws Exception 
    {
        double alleleAFreq = 0;
        
        for(Entry<Long, AnnotSNP> mSNP : mainSnpMap.entrySet())
        {
            int pos = mSNP.getValue().order;
            
            int counter1 = 0;
            int counter0 = 0;
            
            for (Entry<String, StatusGtySet> mIndiv : indivGtyMap.entrySet())
            {
                // An individual whose vector does not reach pos adds nothing, the same as a
                // missing call.
                if(mIndiv.getValue().existence.size() <= pos)
                {
                    continue;
                }
                
                if(mIndiv.getValue().existence.getQuick(pos))
                {
                    if(mIndiv.getValue().paternalChrom.getQuick(pos))
                    {
                        counter1 ++;
                    }
                    else
                    {
                        counter0 ++;
                    }
                    
                    if(mIndiv.getValue().maternalChrom.getQuick(pos))
                    {
                        counter1 ++;
                    }
                    else
                    {
                        counter0 ++;
                    }
                }
            }
            
            // A SNP with no genotyped individual gets 0/0 in double arithmetic, so NaN is stored
            // rather than an exception being thrown.
            alleleAFreq = counter0 * 1.0 / (counter1+counter0);
            mSNP.getValue().setAAlleleFreq(alleleAFreq);
        }
    }
    
    /**
     * Counts alleles exactly as reEstimateFrequency does. It replaces a stored frequency only when
     * that value is exactly 0.0 or exactly 1.0 and the observed value moves away from it.
     */
    public void correctFrequency(List<AnnotSNP> mainSnpMap, Map<String, StatusGtySet> indivGtyMap) throws Exception 
    {
        double alleleAFreq = 0;
        
        int listSize = mainSnpMap.size();
        AnnotSNP snp;
        for(int i = 0; i < listSize; i++)
        {
            snp = mainSnpMap.get(i);
            
            int pos = snp.order;
            
            int counter1 = 0;
            int counter0 = 0;
            
            for (Entry<String, StatusGtySet> mIndiv : indivGtyMap.entrySet())
            {
                if(mIndiv.getValue().existence.size() <= pos)
                {
                    continue;
                }
                
                if(mIndiv.getValue().existence.getQuick(pos))
                {
                    if(mIndiv.getValue().paternalChrom.getQuick(pos))
                    {
                        counter1 ++;
                    }
                    else
                    {
                        counter0 ++;
                    }
                    
                    if(mIndiv.getValue().maternalChrom.getQuick(pos))
                    {
                        counter1 ++;
                    }
                    else
                    {
                        counter0 ++;
                    }
                }
            }
            
            alleleAFreq = counter0 * 1.0 / (counter1+counter0);
            // Examples: stored 0.0 with observed 0.2 becomes 0.2; stored 1.0 with observed 0.9
            // becomes 0.9; a stored 0.3 is never changed, nor is 0.0 when observed is also 0.0. A
            // NaN from a SNP without genotypes fails both comparisons, so the stored value stays.
            if (alleleAFreq > 0.0 && snp.getAAlleleFreq() == 0.0)
            {
                snp.setAAlleleFreq(alleleAFreq);
            }
            else
            {
                if (alleleAFreq < 1.0 && snp.getAAlleleFreq() == 1.0)
                {
                    snp.setAAlleleFreq(alleleAFreq);
                }
            }
            
            
        }
    }

    
    /**
     * Walks every position of the child's existence vector rather than the listed SNPs and
     * collects flagged positions as keys of orderList. It then walks mainSnpMap to report SNPs
     * whose order is a key. Here only the child's existence bit is cleared, and both parents are
     * left untouched.
     */
    private void mendelCheck(List<AnnotSNP> mainSnpMap, StatusGtySet indivGty, StatusGtySet faGty, StatusGtySet moGty, StringBuilder msg) throws Exception 
    {
        Map<Integer,Integer> orderList = new HashMap<Integer,Integer>();
        
        int pos = 0;
        
        byte[] chGy = new byte[2];
        byte[] faGy = new byte[2];
        byte[] moGy = new byte[2];
        
        // Exactly one branch runs, chosen by which genotype sets are non-null. With a null child,
        // or with both parents null, nothing is flagged.
        if(indivGty != null && faGty != null && moGty != null)
        {
            int size = indivGty.existence.size();
            for(int i=0; i<size; i++)
            {
                pos = i;
                if (indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }
                    
                    if(faGty.existence.size() > pos && faGty.existence.getQuick(pos))
                    {
                        if (faGty.paternalChrom.getQuick(pos))
                        {
                            faGy[0] = 2;
                        }
                        else
                        {
                            faGy[0] = 1;
                        }
    
                        if (faGty.maternalChrom.getQuick(pos))
                        {
                            faGy[1] = 2;
                        }
                        else
                        {
                            faGy[1] = 1;
                        }
                    }
                    else
                    {
                        faGy[0] = 0;
                        faGy[1] = 0;
                    }
                    
                    if(moGty.existence.size() > pos && moGty.existence.getQuick(pos))
                    {
                        if (moGty.paternalChrom.getQuick(pos))
                        {
                            moGy[0] = 2;
                        }
                        else
                        {
                            moGy[0] = 1;
                        }
    
                        if (moGty.maternalChrom.getQuick(pos))
                        {
                            moGy[1] = 2;
                        }
                        else
                        {
                            moGy[1] = 1;
                        }
                    }
                    else
                    {
                        moGy[0] = 0;
                        moGy[1] = 0;
                    }

                    if(!isConsistent(chGy, faGy, moGy))
                    {
                        orderList.put(i-1, 0);
                    }
                }
            }
        }
        else if(indivGty != null && faGty != null)
        {
            // cases: offspring with father and mother, with father only, with mother only
            
            int size = indivGty.existence.size();
            for(int i=0; i<size; i++)
            {
                pos = i;
                if (indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }
                    
                    if(faGty.existence.size() > pos && faGty.existence.getQuick(pos))
                    {
                        if (faGty.paternalChrom.getQuick(pos))
                        {
                            faGy[0] = 2;
                        }
                        else
                        {
                            faGy[0] = 1;
                        }
    
                        if (faGty.maternalChrom.getQuick(pos))
                        {
                            faGy[1] = 2;
                        }
                        else
                        {
                            faGy[1] = 1;
                        }
                    }
                    else
                    {
                        faGy[0] = 0;
                        faGy[1] = 0;
                    }
                    
                    moGy[0] = 0;
                    moGy[1] = 0;

                    if(!isConsistent(chGy, faGy, moGy))
                    {
                        orderList.put(i-1, 0);
                    }
                }
            }
        }
        else if(indivGty != null && moGty != null)
        {
            int size = indivGty.existence.size();
            for(int i=0; i<size; i++)
            {
                pos = i;
                if (indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }
                    
                    faGy[0] = 0;
                    faGy[1] = 0;
                    
                    if(moGty.existence.size() > pos && moGty.existence.getQuick(pos))
                    {
                        if (moGty.paternalChrom.getQuick(pos))
                        {
                            moGy[0] = 2;
                        }
                        else
                        {
                            moGy[0] = 1;
                        }

                        if (moGty.maternalChrom.getQuick(pos))
                        {
                            moGy[1] = 2;
                        }
                        else
                        {
                            moGy[1] = 1;
                        }
                    }
                    else
                    {
                        moGy[0] = 0;
                        moGy[1] = 0;
                    }

                    if(!isConsistent(chGy, faGy, moGy))
                    {
                        orderList.put(i-1, 0);
                    }
                }
            }
        }
            
        int i =0;
        int listSize = mainSnpMap.size();
        // Report lines use the "rsid: father + mother -> child" layout, with "00" for a genotype
        // that is absent.
        if(orderList.size() > 0)
        {
            for(i=0; i<listSize; i++)
            {
                if(orderList.get(mainSnpMap.get(i).order) != null)
                {
                    // genotype will be masked
                    msg.append(mainSnpMap.get(i).getRSID());
                    msg.append(": ");
                    
                    pos = mainSnpMap.get(i).order;
                    
                    if(faGty!=null && faGty.existence.getQuick(pos))
                    {
                        if(faGty.paternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                        
                        if(faGty.maternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                    }
                    else
                    {
                        msg.append("00");
                    }
                    
                    msg.append(" + ");
                    
                    if(moGty!=null && moGty.existence.getQuick(pos))
                    {
                        if(moGty.paternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                        
                        if(moGty.maternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                    }
                    else
                    {
                        msg.append("00");
                    }
                    
                    msg.append(" -> ");
                    
                    if(indivGty.existence.getQuick(pos))
                    {
                        if(indivGty.paternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                        
                        if(indivGty.maternalChrom.getQuick(pos))
                        {
                            msg.append(mainSnpMap.get(i).getBAllele());
                        }
                        else
                        {
                            msg.append(mainSnpMap.get(i).getAAllele());
                        }
                        
                        // set genotype to missing
                        indivGty.existence.putQuick(pos, false);
                    }
                    else
                    {
                        msg.append("00");
                    }
                    
                    msg.append("\n");
                }
            }
        }
    }
    
    
    
    /**
     * Checks each SNP of mainSnpMap in list order. It encodes the child's and the available
     * parents' alleles, asks isConsistent, and on a violation writes one report line and clears
     * existence bits. The child's existence vector must reach every listed SNP's order, since the
     * child's bits are read at pos without a length test, unlike the parents'.
     */
    private void mendelCheck1(List<AnnotSNP> mainSnpMap, StatusGtySet indivGty, StatusGtySet faGty, StatusGtySet moGty, StringBuilder msg) throws Exception 
    {
        int pos = 0;
        
        // Each allele is coded 2 for a set bit, 1 for a clear bit, and 0 in both slots for a
        // parent without a genotype. For example, a father with the paternal bit set and the
        // maternal bit clear becomes {2,1}. The arrays are reused across SNPs and refilled before
        // every isConsistent call, which matters because isConsistent sorts chGy in place.
        byte[] chGy = new byte[2];
        byte[] faGy = new byte[2];
        byte[] moGy = new byte[2];
        
        int size = mainSnpMap.size();
        boolean isViolated = false;
        
        for(int i=0; i<size; i++)
        {
            pos = mainSnpMap.get(i).order;
        
            // Reset for each SNP, so masking happens only for a violation found at this SNP.
            isViolated = false;
            
            // Branch order matters: both parents present comes first, then father only, then
            // mother only. A null child or two null parents leaves isViolated false.
            if(indivGty != null && faGty != null && moGty != null)
            {
                if(indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }
                    
                    // A parent whose vector is too short, or whose call is missing, is coded
                    // {0,0}. isConsistent then falls back to a one-parent test or passes the SNP.
                    if (faGty.existence.size() > pos && faGty.existence.getQuick(pos))
                    {
                        if (faGty.paternalChrom.getQuick(pos))
                        {
                            faGy[0] = 2;
                        }
                        else
                        {
                            faGy[0] = 1;
                        }
    
                        if (faGty.maternalChrom.getQuick(pos))
                        {
                            faGy[1] = 2;
                        }
                        else
                        {
                            faGy[1] = 1;
                        }
                    }
                    else
                    {
                        faGy[0] = 0;
                        faGy[1] = 0;
                    }
                    
                    if (moGty.existence.size() > pos && moGty.existence.getQuick(pos))
                    {
                        if (moGty.paternalChrom.getQuick(pos))
                        {
                            moGy[0] = 2;
                        }
                        else
                        {
                            moGy[0] = 1;
                        }
    
                        if (moGty.maternalChrom.getQuick(pos))
                        {
                            moGy[1] = 2;
                        }
                        else
                        {
                            moGy[1] = 1;
                        }
                    }
                    else
                    {
                        moGy[0] = 0;
                        moGy[1] = 0;
                    }

                    if(!isConsistent(chGy, faGy, moGy))
                    {
                        isViolated = true;
                    }
                }
            }
            else if (indivGty != null && faGty != null)
            {
                // cases: offspring with father and mother, with father only, with mother only

                if (indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }

                    if (faGty.existence.size() > pos && faGty.existence.getQuick(pos))
                    {
                        if (faGty.paternalChrom.getQuick(pos))
                        {
                            faGy[0] = 2;
                        }
                        else
                        {
                            faGy[0] = 1;
                        }

                        if (faGty.maternalChrom.getQuick(pos))
                        {
                            faGy[1] = 2;
                        }
                        else
                        {
                            faGy[1] = 1;
                        }
                    }
                    else
                    {
                        faGy[0] = 0;
                        faGy[1] = 0;
                    }

                    // In the father-only branch the mother is coded absent, so isConsistent only
                    // asks whether the child shares an allele with the father.
                    moGy[0] = 0;
                    moGy[1] = 0;

                    if (!isConsistent(chGy, faGy, moGy))
                    {
                        isViolated = true;
                    }
                }
            }
            else if(indivGty != null && moGty != null)
            {
                if(indivGty.existence.getQuick(pos))
                {
                    if (indivGty.paternalChrom.getQuick(pos))
                    {
                        chGy[0] = 2;
                    }
                    else
                    {
                        chGy[0] = 1;
                    }

                    if (indivGty.maternalChrom.getQuick(pos))
                    {
                        chGy[1] = 2;
                    }
                    else
                    {
                        chGy[1] = 1;
                    }
                    
                    // In the mother-only branch the father is coded absent, so isConsistent tests
                    // only the shared allele with the mother.
                    faGy[0] = 0;
                    faGy[1] = 0;
                    
                    if (moGty.existence.size() > pos && moGty.existence.getQuick(pos))
                    {
                        if (moGty.paternalChrom.getQuick(pos))
                        {
                            moGy[0] = 2;
                        }
                        else
                        {
                            moGy[0] = 1;
                        }

                        if (moGty.maternalChrom.getQuick(pos))
                        {
                            moGy[1] = 2;
                        }
                        else
                        {
                            moGy[1] = 1;
                        }
                    }
                    else
                    {
                        moGy[0] = 0;
                        moGy[1] = 0;
                    }

                    if(!isConsistent(chGy, faGy, moGy))
                    {
                        isViolated = true;
                    }
                }
            }
            
            // The line reads rsid, father, mother, child. For example, with A allele C and B
            // allele T, father CT, mother CC and child TT give "rs1: CT + CC -> TT", because the
            // mother carries no T.
            if(isViolated)
            {
                // genotype will be masked
                msg.append(mainSnpMap.get(i).getRSID());
                msg.append(": ");

                pos = mainSnpMap.get(i).order;

                // Each person's alleles are printed before that person's bit is cleared, since the
                // printing tests the same bit. A parent cleared while an earlier child was checked
                // prints "00" and counted as absent in the test.
                if(faGty!=null && faGty.existence.getQuick(pos))
                {
                    if(faGty.paternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }

                    if(faGty.maternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }
                    
                    // set father's gtys to be missing
                    faGty.existence.putQuick(pos, false);
                }
                else
                {
                    msg.append("00");
                }

                msg.append(" + ");

                // The mother is handled like the father: printed if genotyped, then masked, so
                // neither parent's bits at this SNP count for later siblings or frequency
                // estimates.
                if(moGty!=null && moGty.existence.getQuick(pos))
                {
                    if(moGty.paternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }

                    if(moGty.maternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }
                    
                    // set mother's gtys to be missing
                    moGty.existence.putQuick(pos, false);
                }
                else
                {
                    msg.append("00");
                }

                msg.append(" -> ");

                // A violation is found only when the child had a genotype at pos, so this branch
                // prints the child's alleles and then clears the child's bit.
                if(indivGty.existence.getQuick(pos))
                {
                    if(indivGty.paternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }

                    if(indivGty.maternalChrom.getQuick(pos))
                    {
                        msg.append(mainSnpMap.get(i).getBAllele());
                    }
                    else
                    {
                        msg.append(mainSnpMap.get(i).getAAllele());
                    }
                    
                    // set genotype to missing
                    indivGty.existence.putQuick(pos, false);
                }
                else
                {
                    msg.append("00");
                }

                msg.append("\n");
            }
        }
    }

    
    /**
     * Decides whether the child's genotype can be explained by the parents' genotypes under the
     * 0/1/2 coding, and returns true whenever there is too little data to decide. chGy is sorted
     * in place so that chGy[0] <= chGy[1]; faGY and moGt are read as given, in any slot order.
     */
    private static boolean isConsistent(byte[] chGy, byte[] faGY, byte[] moGt)
    {
        byte tmp;
        
        // Sorting moves a missing child allele into chGy[0] and lets the homozygote test compare
        // the two slots directly; for example, {2,1} becomes {1,2}.
        if(chGy[0] > chGy[1])
        {
            tmp = chGy[1];
            chGy[1] = chGy[0];
            chGy[0] = tmp;
        }
        
        if(chGy[0] == 0)
        {
            // offspring genotype is missing
            return true;
        }
        
        // With both parents absent there is nothing to compare against, so any child genotype
        // passes.
        if(faGY[0] == 0 && faGY[1] == 0 && moGt[0] == 0 && moGt[1] == 0)
        {
            // father is missing
            // mother is missing
            return true; 
        }
        
        // With only one parent known, the child needs just one allele in common with that parent.
        // For example, child {1,1} fails against mother {2,2} but passes against mother {1,2}.
        if(faGY[0] == 0 && faGY[1] == 0 && moGt[0] != 0 && moGt[1] != 0)
        {
            // father is missing
            // case: offspring, mother
            
            // check whether offspring shares an allele with mother
            if(chGy[0] == moGt[0] || chGy[0] == moGt[1] || chGy[1] == moGt[0] || chGy[1] == moGt[1])
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        if(faGY[0] != 0 && faGY[1] != 0 && moGt[0] == 0 && moGt[1] == 0)
        {
            // mother is missing
            // case: offspring, father
            
            // check whether offspring shares an allele with father
            if(chGy[0] == faGY[0] || chGy[0] == faGY[1] || chGy[1] == faGY[0] || chGy[1] == faGY[1])
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        // we have both father and mother
        
        if(chGy[0] == chGy[1])
        {
            // homozygote
            
            tmp = 0;
            
            // For a homozygous child, tmp gains one if the father carries the child's allele in
            // either slot and one if the mother does, and only 2 passes. For example, child {2,2}
            // with father {1,2} and mother {1,1} gives tmp 1, a violation.
            if(chGy[0] == faGY[0])
            {
                tmp ++;
            }
            else
            {
                if(chGy[0] == faGY[1])
                {
                    tmp ++;
                }
            }

            if(chGy[0] == moGt[0])
            {
                tmp ++;
            }
            else
            {
                if(chGy[0] == moGt[1])
                {
                    tmp ++;
                }
            }
    
            if(tmp == 2)
            {
                // both father and mother carry the offspring's allele
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // heterozygote
            // one of chromsome is from father, one is from mother
            
            boolean consistant = false;
            
            // offspring - first allele is paternal but other one is from mother
            if((chGy[0] == faGY[0] || chGy[0] == faGY[1]) && (chGy[1] == moGt[0] || chGy[1] == moGt[1]))
            {
                consistant = true;        // inherited consistantly
			}
            else
            {
                // check the alternative
                if((chGy[1] == faGY[0] || chGy[1] == faGY[1]) && (chGy[0] == moGt[0] || chGy[0] == moGt[1]))
                {
                    consistant = true;
                }
            }
            
            // A heterozygous child passes if one allele can come from each parent in either
            // assignment. For example, child {1,2} with father {2,2} and mother {1,1} passes
            // through the alternative check, while father {1,1} and mother {1,1} fail both checks.
            if(consistant)
            {
                return true;    // genotypes are inherited consistantly
            }
            else
            {
                return false;
            }
        }
    }
}

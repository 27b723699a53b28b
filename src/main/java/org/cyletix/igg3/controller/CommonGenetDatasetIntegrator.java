package org.cyletix.igg3.controller;

import cern.colt.bitvector.BitVector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.CommonGenetFileSet;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.SNPPosiComparator;
import org.cyletix.igg3.entity.StatusGtySet;

/**
 * Merges the common genetic datasets of the current project into the chromosome results of an
 * integration. A dataset is a PLINK text pair (pedigree with two allele columns per map row, and a
 * map whose chromosome, rs and position columns the set names) or a PLINK binary trio (.bed with
 * its .fam and .bim). Its individuals are labelled "<set>@*@<family>@*@<individual>".
 */
public class CommonGenetDatasetIntegrator extends BasicIntegrator {

    /**
     * Each dataset is merged chromosome by chromosome over the integration's region map, after its
     * SNPs got the dbSNP flanking sequences (SNPs without one, as all of an unknown strand, are
     * dropped). The datasets' individuals are saved to <resultPath>/ped.
     */
    public void integrateCommonGenetDataset(Integration intgration) throws Exception {
        // mkdir creates only the last folder level.
        File resultPath = new File(intgration.getResultPath() + File.separator);
        if (!resultPath.exists()) {
            resultPath.mkdir();
        }
        // Collects the individuals of all datasets. They are written once, after the last set.
        List<Individual> commonIndivs = new ArrayList<Individual>();

        for (CommonGenetFileSet set : GlobalVariables.currentProject.getCommonGenetFileSetList()) {
            String msg = "Integrating the common genetic dataset " + set.getName() + " ...";
            GlobalVariables.mainView.setBriefRunningInfor(msg, true);
            GlobalVariables.addInforLog(msg);

            Map<String, List<AnnotSNP>> chromSnps = new HashMap<String, List<AnnotSNP>>();
            // The map is read first. Its row list lines up with the pedigree allele columns and
            // the .bed records, and its per-chromosome counts size the genotype vectors.
            List<AnnotSNP> mapSnps = readMapFile(set, intgration, chromSnps);
            Map<String, Map<String, StatusGtySet>> chromGtys = new HashMap<String, Map<String, StatusGtySet>>();
            for (String chrom : chromSnps.keySet()) {
                chromGtys.put(chrom, new HashMap<String, StatusGtySet>());
            }
            // Labels follow the pedigree row order, which is also the individual order within each
            // .bed record.
            List<String> labels = readPedigreeFile(set, mapSnps, chromSnps, chromGtys, commonIndivs);
            if (set.getPlinkBinaryFileName() != null) {
                readPlinkBedFile(set.getPlinkBinaryFileName(), mapSnps, labels, chromGtys);
            }

            // Chromosomes are visited in CHROM_NAME order. A chromosome with no SNPs in this set
            // is skipped, so its stored result stays untouched.
            for (String chrom : CHROM_NAME) {
                List<AnnotSNP> setSnpList = chromSnps.get(chrom);
                if (setSnpList == null) {
                    continue;
                }
                // Sorting moves the AnnotSNPs but not their order fields, which keep the bit index
                // assigned while the map was read.
                Collections.sort(setSnpList, new SNPPosiComparator());
                addDbSNPFlankingSequences(setSnpList, chrom, set.getMapFileName());
                removeDbSNPNullFlankingSequences(setSnpList);

                ChromSNPGtySet chromSet = new ChromSNPGtySet();
                chromSet.setChromName(chrom);
                // Reads the result stored so far for this chromosome. A missing result reads as
                // empty.
                chromSet.readAllObjects(resultPath.getCanonicalPath());
                String runningInfo = mergeSNPGtybyList(chromSet.getSnpInfoList(), setSnpList, chromSet.getIndiviGty(), chromGtys.get(chrom));
                // earlier individuals may have shorter bitsets; they are padded as missing
                appendMissingGty(nextFreeOrder(chromSet.getSnpInfoList(), chromSet.getIndiviGty()), chromSet.getIndiviGty());

                msg = "Chromosome " + chrom + " of " + set.getName() + " is merged! " + runningInfo;
                GlobalVariables.mainView.setBriefRunningInfor(msg, true);
                GlobalVariables.addInforLog(msg);
                intgration.updateChromResult(chrom, chromSet.getSnpInfoList().size());
                // Saved in 4 blocks and cleared, so only one chromosome's genotypes stay in memory
                // at a time.
                chromSet.saveAllObjectsAndClear(resultPath.getCanonicalPath(), 4);
            }
        }

        //the individuals of the datasets, read by PedFile.readCommonPedigrees
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(resultPath, "ped"))));
        out.writeObject(commonIndivs);
        out.close();
    }

    /**
     * Returns one entry per map row, in file order: the AnnotSNP of a row on a chromosome of the
     * integration's region map, else null. The AnnotSNPs are also listed per chromosome in
     * chromSnps, and their order is their index there. Alleles come from columns 4 and 5 of a .bim;
     * a text map has none, they are taken from the pedigree file.
     */
    private List<AnnotSNP> readMapFile(CommonGenetFileSet set, Integration intgration, Map<String, List<AnnotSNP>> chromSnps) throws Exception {
        List<AnnotSNP> mapSnps = new ArrayList<AnnotSNP>();
        boolean binary = set.getPlinkBinaryFileName() != null;
        // strand -1 is unknown, 0 forward and 1 reverse
        char strand = "0+-".charAt(set.getStrand() + 1);
        BufferedReader br = new BufferedReader(new FileReader(set.getMapFileName()));
        String line;
        while ((line = br.readLine()) != null) {
            // Blank lines are not entered in mapSnps, so they do not count as map rows for the
            // pedigree columns or .bed records.
            if (line.trim().length() == 0) {
                continue;
            }
            String[] cells = line.trim().split("\\s+");
            // Gives 0 for an unknown chromosome name, and such a row is kept only as a null entry.
            int chromNum = getChromosomeNum(cells[set.getChromIndex()]);
            long pos = Long.parseLong(cells[set.getPosIndex()]);
            AnnotSNP snp = null;
            // only the integration's chromosomes (the dialog selects whole ones); PLINK excludes a
            // SNP with a negative position
            if (chromNum > 0 && pos > 0 && intgration.getPhysicalRegionMap().containsKey(CHROM_NAME[chromNum - 1])) {
                List<AnnotSNP> snpList = chromSnps.get(CHROM_NAME[chromNum - 1]);
                if (snpList == null) {
                    snpList = new ArrayList<AnnotSNP>();
                    chromSnps.put(CHROM_NAME[chromNum - 1], snpList);
                }
                // Columns 4 and 5 are read only for a .bim, so a text map may have fewer columns.
                // 'X' marks an allele not yet known. The order is the SNP's index in its
                // chromosome list.
                snp = new AnnotSNP(cells[set.getRsIndex()], chromNum, pos, -9, 0, null,
                        binary && !cells[4].equals("0") ? cells[4].charAt(0) : 'X',
                        binary && !cells[5].equals("0") ? cells[5].charAt(0) : 'X', -0.5, 1.5, snpList.size(), strand);
                snpList.add(snp);
            }
            // The null entry keeps mapSnps one-to-one with the map rows, even for rows that are
            // not used.
            mapSnps.add(snp);
        }
        br.close();
        return mapSnps;
    }

    /**
     * A chromosome is named as in CHROM_NAME or by its number (X=23, Y=24, XY=25, MT=26). Returns 0
     * for any other name.
     */
    private static int getChromosomeNum(String name) {
        for (int i = 0; i < CHROM_NAME.length; i++) {
            // Matches case-insensitively; for example "x" and "23" both give 23, while "chrX"
            // gives 0.
            if (CHROM_NAME[i].equalsIgnoreCase(name) || String.valueOf(i + 1).equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Reads the pedigree file (.ped, or the .fam of a binary set). Its first six columns give an
     * Individual, added to indivs with empty genotypes on every chromosome of chromSnps; a .ped row
     * goes on with two allele columns per map row, where "0" is missing and the first two alleles
     * seen become A and B. Returns the labels in file order.
     */
    private List<String> readPedigreeFile(CommonGenetFileSet set, List<AnnotSNP> mapSnps, Map<String, List<AnnotSNP>> chromSnps,
            Map<String, Map<String, StatusGtySet>> chromGtys, List<Individual> indivs) throws Exception {
        List<String> labels = new ArrayList<String>();
        int traitNum = GlobalVariables.currentPedFile.getTraitNames().size();
        BufferedReader br = new BufferedReader(new FileReader(set.getPedigreeFileName()));
        String line;
        while ((line = br.readLine()) != null) {
            StringTokenizer tokenizer = new StringTokenizer(line);
            if (!tokenizer.hasMoreTokens()) {
                continue;
            }
            Individual ind = new Individual();
            // A row with fewer than six columns throws NoSuchElementException.
            ind.setFamilyID(tokenizer.nextToken());
            ind.setIndividualID(tokenizer.nextToken());
            ind.setDadID(tokenizer.nextToken());
            ind.setMomID(tokenizer.nextToken());
            ind.setGender(Integer.parseInt(tokenizer.nextToken()));
            String phenotype = tokenizer.nextToken();
            // the project's traits: the dataset's phenotype for the first, missing for the others
            for (int i = 0; i < traitNum; i++) {
                ind.addTrait(i == 0 ? phenotype : "-9");
            }
            String label = set.getName() + "@*@" + ind.getFamilyID() + "@*@" + ind.getIndividualID();
            ind.setLabelInChip(label);
            indivs.add(ind);
            labels.add(label);
            // Every individual gets vectors on every chromosome of the set, sized to that
            // chromosome's SNP count and all missing at first.
            for (Map.Entry<String, List<AnnotSNP>> entry : chromSnps.entrySet()) {
                StatusGtySet gty = new StatusGtySet();
                gty.paternalChrom = new BitVector(entry.getValue().size());
                gty.maternalChrom = new BitVector(entry.getValue().size());
                gty.existence = new BitVector(entry.getValue().size());
                chromGtys.get(entry.getKey()).put(label, gty);
            }
            // A binary set takes its genotypes from the .bed, so the .fam row ends after six
            // columns.
            if (set.getPlinkBinaryFileName() != null) {
                continue;
            }
            for (AnnotSNP snp : mapSnps) {
                // Both allele tokens are consumed even for skipped rows, so later columns stay
                // aligned with their map rows.
                char allele1 = tokenizer.nextToken().charAt(0);
                char allele2 = tokenizer.nextToken().charAt(0);
                if (snp == null) {
                    continue;
                }
                int code1 = getAlleleCode(snp, allele1);
                int code2 = getAlleleCode(snp, allele2);
                // A genotype with a missing or third allele on either side stays absent.
                if (code1 >= 0 && code2 >= 0) {
                    putGenotype(chromGtys.get(CHROM_NAME[snp.getChromosomeNum() - 1]).get(label), snp.order, code1 == 1, code2 == 1);
                }
            }
        }
        br.close();
        return labels;
    }

    /**
     * Returns 0 for allele A, 1 for allele B and -1 for a missing or third allele.
     */
    private static int getAlleleCode(AnnotSNP snp, char allele) {
        if (allele == '0') {
            return -1;
        }
        // Alleles are fixed in the order they are first seen. If "G" comes first and then "A", A =
        // G and B = A, and a later "C" gives -1.
        if (snp.getAAllele() == 'X') {
            snp.setAAllele(allele);
        } else if (snp.getBAllele() == 'X' && allele != snp.getAAllele()) {
            snp.setBAllele(allele);
        }
        return allele == snp.getAAllele() ? 0 : (allele == snp.getBAllele() ? 1 : -1);
    }

    /**
     * Reads a SNP-major .bed: three magic bytes, then per .bim row one byte per four individuals,
     * the first in the lowest two bits, coded 0 = homozygous A (first .bim allele), 1 = missing,
     * 2 = heterozygous, 3 = homozygous B.
     */
    private void readPlinkBedFile(String bedFile, List<AnnotSNP> mapSnps, List<String> labels, Map<String, Map<String, StatusGtySet>> chromGtys) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(bedFile)));
        // The three magic bytes are skipped without being checked.
        in.skipBytes(3);
        // Bytes per SNP, rounded up; for example 10 individuals need 3 bytes, and the last 4 bits
        // are padding.
        byte[] bytes = new byte[(labels.size() + 3) / 4];
        for (AnnotSNP snp : mapSnps) {
            in.readFully(bytes);
            // The record is read even for an unused row, so the following records stay aligned.
            if (snp == null) {
                continue;
            }
            Map<String, StatusGtySet> gtys = chromGtys.get(CHROM_NAME[snp.getChromosomeNum() - 1]);
            for (int k = 0; k < labels.size(); k++) {
                // For example k = 5 reads byte 1, bits 2 and 3.
                int code = (bytes[k / 4] >> (2 * (k % 4))) & 3;
                if (code != 1) {
                    // Code 0 sets both alleles to A, 2 sets paternal A and maternal B, and 3 sets
                    // both to B.
                    putGenotype(gtys.get(labels.get(k)), snp.order, code == 3, code >= 2);
                }
            }
        }
        in.close();
    }

    private static void putGenotype(StatusGtySet gty, int order, boolean paternalB, boolean maternalB) {
        // putQuick does no bounds check. order must be below the vector size, which holds because
        // the vectors were sized from the same per-chromosome lists.
        gty.existence.putQuick(order, true);
        gty.paternalChrom.putQuick(order, paternalB);
        gty.maternalChrom.putQuick(order, maternalB);
    }
}

package org.cyletix.igg3.controller;

import cern.colt.list.LongArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.igg3.genetformator.PlinkFiles;

/**
 * Shared steps of the genotype exporters: region filtering, quality control, and LINKAGE-style
 * pedigree files (pedigree columns, traits, then two alleles per SNP).
 */
public class BasicGenetExporter {

    protected ExportSetting exportSetting;
    protected Integration integration;
    /**
     * A path template in which '#' stands for the chromosome; null or "" when unset.
     */
    protected String geneticMapFile;

    public void setExportSetting(ExportSetting exportSetting) {
        this.exportSetting = exportSetting;
    }

    public void setIntegration(Integration integration) {
        this.integration = integration;
    }

    public void setGeneticMapFile(String geneticMapFile) {
        this.geneticMapFile = geneticMapFile;
    }

    /**
     * Keeps, in order, the SNPs whose physical position lies in one of the inclusive [start,end]
     * pairs of regions.
     */
    protected void filterSNPsbyRegion(List<AnnotSNP> snpList, LongArrayList regions) throws Exception {
        // The input is copied because snpList is refilled in place. Kept SNPs stay in their input
        // order.
        List<AnnotSNP> allSNPs = new ArrayList<AnnotSNP>(snpList);
        snpList.clear();
        for (AnnotSNP snp : allSNPs) {
            // Values are read as start,end pairs. An odd trailing value has no end and is ignored.
            // With no pairs, every SNP is dropped.
            for (int k = 0; k + 1 < regions.size(); k += 2) {
                if (snp.getPhysicalPosition() >= regions.get(k) && snp.getPhysicalPosition() <= regions.get(k + 1)) {
                    snpList.add(snp);
                    // A SNP inside overlapping regions is added only once.
                    break;
                }
            }
        }
    }

    /**
     * Runs the quality control that the export setting asks for, in place.
     */
    protected void preprocessSNPGty(List<AnnotSNP> snpList, Map<String, StatusGtySet> indivGtyMap, String chrom) throws Exception {
        GenotypeQC qc = new GenotypeQC();
        if (this.exportSetting.isRemoveBadMendel()) {
            // the Mendel check reads the child's vectors unchecked, and merged vectors may be short
            BasicIntegrator.appendMissingGty(BasicIntegrator.nextFreeOrder(snpList, indivGtyMap), indivGtyMap);
            reportQC(chrom, qc.removeBadMendel(snpList, indivGtyMap));
        }
        if (this.exportSetting.isRemoveMissingAll()) {
            reportQC(chrom, qc.removeAllMissing(snpList, indivGtyMap));
        }
        // Trimming always runs. The other steps depend on the setting, and the order is Mendel,
        // all-missing, trimming, then frequency.
        reportQC(chrom, qc.trimCompiledGtySet(snpList, indivGtyMap, this.exportSetting.getTrimmingInterval(),
                this.exportSetting.getTrimingType()));
        if (this.exportSetting.isCorrectAnnoFreq()) {
            qc.correctFrequency(snpList, indivGtyMap);
        }
    }

    private void reportQC(String chrom, String msg) {
        // An empty message means the step changed nothing, so nothing is logged or shown.
        if (msg.length() > 0) {
            msg = "Chromosome " + chrom + ": " + msg;
            GlobalVariables.addInforLog(msg);
            GlobalVariables.mainView.setBriefRunningInfor(msg, true);
        }
    }

    /**
     * Writes the genotypes of one chromosome, numbered 1 = A and 2 = B, to an intermediate file
     * and, when bwA2N is not null, the allele of each number to bwA2N.
     */
    protected void generalLinkPedGenotypeNumberAllele(BufferedWriter bwA2N, List<AnnotSNP> snpList,
            Map<String, StatusGtySet> indivGtyMap, String chrom) throws Exception {
        if (bwA2N != null) {
            for (AnnotSNP snp : snpList) {
                // One line per SNP, as chrom, position, rsID, A, B; for example "1 1000 rs1 A G"
                // means 1 = A and 2 = G.
                bwA2N.write(chrom + " " + snp.getPhysicalPosition() + " " + snp.getRSID() + " " + snp.getAAllele() + " "
                        + snp.getBAllele());
                bwA2N.newLine();
            }
        }
        writeGenotypeFile(snpList, indivGtyMap, chrom, true);
    }

    /**
     * Writes the genotypes of one chromosome, as allele letters, to an intermediate file.
     */
    protected void generalLinkPedGenotypeCharAllele(List<AnnotSNP> snpList, Map<String, StatusGtySet> indivGtyMap,
            String chrom) throws Exception {
        writeGenotypeFile(snpList, indivGtyMap, chrom, false);
    }

    private String genotypeFilePath(String chrom) {
        return this.exportSetting.getExportPath() + this.exportSetting.getPrefixFileName() + "." + chrom + ".gty.tmp";
    }

    /**
     * One line per individual: the project individuals in pedigree order, then the HapMap ones, as
     * in the pedigree rows of PlinkFiles. "0 0" marks a missing genotype.
     */
    private void writeGenotypeFile(List<AnnotSNP> snpList, Map<String, StatusGtySet> indivGtyMap, String chrom,
            boolean number) throws Exception {
        // The list is copied so that addAll leaves the pedigree's own list alone. The label order
        // must match the pedigree rows PlinkFiles writes, because the merge pairs lines by
        // position.
        List<String> labels = new ArrayList<String>(GlobalVariables.currentPedFile.getIndividualLabel());
        labels.addAll(this.integration.getHapIndivLabels());
        BufferedWriter bw = new BufferedWriter(new FileWriter(genotypeFilePath(chrom)));
        for (String label : labels) {
            StatusGtySet gty = indivGtyMap.get(label);
            for (AnnotSNP snp : snpList) {
                int order = snp.order;
                // An individual missing from the map, or with vectors not longer than order, is
                // written as missing. The size check keeps getQuick inside the vector.
                if (gty != null && gty.existence.size() > order && gty.existence.getQuick(order)) {
                    // A set bit means allele B, on either chromosome.
                    bw.write(" " + allele(snp, gty.paternalChrom.getQuick(order), number) + " "
                            + allele(snp, gty.maternalChrom.getQuick(order), number));
                } else {
                    bw.write(" 0 0");
                }
            }
            // Each line begins with a space, so it can follow the pedigree columns directly.
            bw.write("\n");
        }
        bw.close();
    }

    private static String allele(AnnotSNP snp, boolean isB, boolean number) {
        if (number) {
            return isB ? "2" : "1";
        }
        return String.valueOf(isB ? snp.getBAllele() : snp.getAAllele());
    }

    /**
     * Joins the intermediates of chromArray, in that order, behind the pedigree columns and traits
     * that PlinkFiles writes, into outPedPath, and deletes the intermediates.
     */
    protected void mergeGeneralLinkPedGenotypeFiles(List<String> chromArray, String outPedPath, PedFile hapPed)
            throws Exception {
        StringWriter pedRows = new StringWriter();
        BufferedWriter bwPedRows = new BufferedWriter(pedRows);
        // The pedigree columns and traits are built in memory first, one row per individual.
        new PlinkFiles().writePedigreeFileBinaryFormat(bwPedRows, this.integration, hapPed,
                this.exportSetting.getTraitProper());
        bwPedRows.close();

        BufferedReader[] genotypeReaders = new BufferedReader[chromArray.size()];
        for (int i = 0; i < genotypeReaders.length; i++) {
            genotypeReaders[i] = new BufferedReader(new FileReader(genotypeFilePath(chromArray.get(i))));
        }
        BufferedReader pedReader = new BufferedReader(new StringReader(pedRows.toString()));
        BufferedWriter bw = new BufferedWriter(new FileWriter(outPedPath));
        String line;
        // Row i of the pedigree takes line i of every intermediate, in chromArray order. The
        // intermediates must therefore hold one line per pedigree row, in the same order.
        while ((line = pedReader.readLine()) != null) {
            bw.write(line);
            for (BufferedReader genotypeReader : genotypeReaders) {
                bw.write(genotypeReader.readLine());
            }
            bw.write("\n");
        }
        bw.close();
        // Intermediates are deleted only after the output is closed. An exception earlier leaves
        // them on disk.
        for (int i = 0; i < genotypeReaders.length; i++) {
            genotypeReaders[i].close();
            new File(genotypeFilePath(chromArray.get(i))).delete();
        }
    }

    /**
     * Writes path + prefix + "." + chrom + ".ped" with numbered alleles; bwA2N may be null.
     */
    protected void generalLinkPedNumberAllele(BufferedWriter bwA2N, List<AnnotSNP> snpList,
            Map<String, StatusGtySet> indivGtyMap, String chrom, PedFile hapPed) throws Exception {
        generalLinkPedGenotypeNumberAllele(bwA2N, snpList, indivGtyMap, chrom);
        // Uses the same intermediate path that the previous call wrote.
        mergeGeneralLinkPedGenotypeFiles(Collections.singletonList(chrom), chromPedPath(chrom), hapPed);
    }

    /**
     * Writes path + prefix + "." + chrom + ".ped" with allele letters.
     */
    protected void generalLinkPedCharAllele(List<AnnotSNP> snpList, Map<String, StatusGtySet> indivGtyMap,
            String chrom, PedFile hapPed) throws Exception {
        generalLinkPedGenotypeCharAllele(snpList, indivGtyMap, chrom);
        mergeGeneralLinkPedGenotypeFiles(Collections.singletonList(chrom), chromPedPath(chrom), hapPed);
    }

    private String chromPedPath(String chrom) {
        return this.exportSetting.getExportPath() + this.exportSetting.getPrefixFileName() + "." + chrom + ".ped";
    }
}

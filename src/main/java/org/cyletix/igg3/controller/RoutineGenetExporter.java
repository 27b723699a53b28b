/*
 * Exports the integrated genotype results into the input files of many genetic analysis programs,
 * handling one chromosome at a time. Each public export method walks the chromosome list of the
 * integration and loads each chromosome's SNP annotations and individual genotypes into one reused
 * ChromSNPGtySet. When selected regions are set, it restricts the work to them, then runs
 * preprocessSNPGty and passes the lists to a writer class from the genetformator package. Output
 * goes either into whole-study files or into one file set per chromosome, all named from the
 * export path and file prefix held in exportSetting. All methods except exportImpute load the
 * HapMap sample pedigree first when the integration includes HapMap samples. exportBeagle,
 * exportPhase and exportImpute share the read, filter and check steps through readChromForExport;
 * progress goes to the main view and the info log through GlobalVariables.
 */
package org.cyletix.igg3.controller;

import cern.colt.list.LongArrayList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.igg3.genetformator.BIMBAMFiles;
import org.cyletix.igg3.genetformator.BeagleFiles;
import org.cyletix.igg3.genetformator.HapMapFiles;
import org.cyletix.igg3.genetformator.HaploviewFiles;
import org.cyletix.igg3.genetformator.ImputeFiles;
import org.cyletix.igg3.genetformator.LinkageFiles;
import org.cyletix.igg3.genetformator.Mega2Files;
import org.cyletix.igg3.genetformator.MerlinFiles;
import org.cyletix.igg3.genetformator.PhaseFiles;
import org.cyletix.igg3.genetformator.PlinkFiles;
import org.cyletix.igg3.genetformator.SolarFiles;

/**
 * Genotype exporter that processes the data one chromosome at a time.
 */
public class RoutineGenetExporter extends BasicGenetExporter {

    /**
     * Holds no state of its own. The fields integration, exportSetting and geneticMapFile used by
     * every export method are not declared here, so they come from the superclass and must be set
     * before an export is called.
     */
    public RoutineGenetExporter() {
    }

    /**
     * PLINK Analysis Format - Genotypes. All SNPs on all chromosomes are
     * integrated into a single .ped and .map file.
     * 
     * @return a message naming the exported files
     * @throws java.lang.Exception
     */
    public String exportPlink() throws Exception {
        // Each entry holds the chromosome name, then a space, then more text. Only the leading
        // name is used, both to look up regions and to build file names; an entry with no space
        // makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        List<String> chroms = this.integration.getChromResult();
        // One ChromSNPGtySet serves the whole loop. Each pass sets the chromosome name before
        // readAllObjects, so the read loads the current chromosome's saved results from the
        // integration's result path.
        ChromSNPGtySet chromSet = new ChromSNPGtySet();
        // Gets each chromosome whose genotypes were written, in loop order, which is also the
        // order its rows went into the .map file. The final merge receives this list, so a skipped
        // chromosome never appears in it.
        List<String> chromArray = new ArrayList<String>();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();
        // A single .map file gathers the SNP rows of every exported chromosome, appended one
        // chromosome after another. It stays open across the loop and is closed in the finally
        // block below.
        BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + ".map"));
        // Stays null unless the integration includes the HapMap sample set; the parsed pedigree,
        // or null, is passed to the merge step at the end.
        PedFile hapPed = null;
        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }
        PlinkFiles inputer = new PlinkFiles();
        int index = 0;

        // The File object is built whether or not numbering is on, so its canonical path can be
        // reported after the loop; the file itself is created only when numbered alleles are
        // chosen.
        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        // The header row is written once here. Each chromosome's numbered genotype transform
        // appends its rows beneath it, so the table covers all exported chromosomes.
        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        try {
            // A non-null, non-empty region map switches to region mode: chromosomes without an
            // entry are skipped, and the SNPs of the rest pass through filterSNPsbyRegion. A null
            // or empty map exports every chromosome whole. Apart from that lookup and filter, the
            // two loops run the same steps in the same order.
            Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
            if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

                for (int k = 0; k < chroms.size(); k++) {
                    chrom = chroms.get(k);
                    // the chromosome name is the text before the first space
                    chrom = chrom.substring(0, chrom.indexOf(' '));

                    // Regions are looked up by the bare chromosome name, so the map keys must
                    // match the text before the first space; an entry starting "7 " is found only
                    // under the key "7".
                    LongArrayList regions = selectedRegions.get(chrom);
                    if (regions == null) {
                        continue;
                    }

                    chromSet.setChromName(chrom);
                    chromSet.readAllObjects(this.integration.getResultPath());

                    mainSnpMap = chromSet.getSnpInfoList();
                    indivGtyMap = chromSet.getIndiviGty();

                    // The filter works on the list returned by getSnpInfoList, and the message
                    // below reads the size of that same list, so the count shown is whatever the
                    // filter left in it.
                    filterSNPsbyRegion(mainSnpMap, regions);

                    String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                    msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    // Quality checking comes before the map rows are written, so the .map file and
                    // the genotypes are both produced from the list as it stands after this call.
                    preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);
                    // Map rows for this chromosome are appended before its genotypes are
                    // transformed; both steps read the same mainSnpMap, which keeps marker order
                    // in the .map matched to the genotype columns.
                    inputer.writeMapFile(bwGeneticMaps, mainSnpMap);

                    msg = "Transforming Genotypes on Chromosome " + chrom;

                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    // The numbered variant also appends to the allele table through bwA2N; the
                    // character variant takes no writer. Both get the chromosome name, which is
                    // then recorded in chromArray for the merge.
                    if (this.exportSetting.isNumberAllele()) {
                        generalLinkPedGenotypeNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom);
                    } else {
                        generalLinkPedGenotypeCharAllele(mainSnpMap, indivGtyMap, chrom);
                    }

                    chromArray.add(chrom);
                    index++;
                }
            } else {
                // Same steps as the region loop, without the region lookup and the filter; every
                // chromosome of the list is exported.
                for (int k = 0; k < chroms.size(); k++) {
                    chrom = chroms.get(k);
                    chrom = chrom.substring(0, chrom.indexOf(' '));

                    chromSet.setChromName(chrom);
                    chromSet.readAllObjects(this.integration.getResultPath());

                    mainSnpMap = chromSet.getSnpInfoList();
                    indivGtyMap = chromSet.getIndiviGty();

                    String msg = "Checking Genotype Quality on Chromosome " + chrom;
                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);
                    inputer.writeMapFile(bwGeneticMaps, mainSnpMap);

                    msg = "Transforming Genotypes on Chromosome " + chrom;

                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    if (this.exportSetting.isNumberAllele()) {
                        generalLinkPedGenotypeNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom);
                    } else {
                        generalLinkPedGenotypeCharAllele(mainSnpMap, indivGtyMap, chrom);
                    }

                    chromArray.add(chrom);
                }

            }
        } finally {
            // Runs even when a chromosome fails, so the map file is flushed and released. bwA2N is
            // closed under the same isNumberAllele test that opened it.
            bwGeneticMaps.close();
            if (this.exportSetting.isNumberAllele()) {
                bwA2N.close();
            }
        }

        // Reported only after the table is closed, so the file named in the message is complete.
        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);
        }

        String msg = "Generating Pedigree File";

        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);

        // The merge runs only after every chromosome is written and the map is closed. It receives
        // the list of written chromosomes in loop order, the target .ped path and hapPed, and is
        // the only step here that produces the .ped file.
        mergeGeneralLinkPedGenotypeFiles(chromArray, path + File.separator + prefix + ".ped", hapPed);

        return "Files are expored into " + path + "\n " + prefix + ".ped, " + prefix + ".map.";

    }

    /**
     * Writes PLINK binary output: a .fam built from the integration, hapPed and the trait list
     * before any chromosome is read, then one .bed and one .bim that grow chromosome by
     * chromosome.
     */
    public String exportPlinkBinaryGenotypeFormat() throws Exception {
        PedFile hapPed = null;
        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        PlinkFiles inputer = new PlinkFiles();

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();
        List<String[]> phenotypeClasses = this.exportSetting.getTraitProper();
        // The .fam depends only on the integration, hapPed and trait settings, not on any
        // chromosome, so it is written and closed before the genotype loop starts.
        BufferedWriter bwPedFile = new BufferedWriter(new FileWriter(path + prefix + ".fam"));
        inputer.writePedigreeFileBinaryFormat(bwPedFile, this.integration, hapPed, phenotypeClasses);
        bwPedFile.close();

        String msg = "Generating Pedigree file and Binary genotype files";

        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);

        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        boolean bfile_SNP_major = true;
        // Genotypes go through a buffered DataOutputStream so the writer can emit raw bytes; the
        // buffer reaches the disk when the stream is closed in the finally block.
        DataOutputStream bedOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path + prefix
                + ".bed")));

        // The header bytes must be written before any body bytes from the loop; writing a body
        // first would place genotype bytes where the header belongs.
        inputer.writeBinaryGenotypesHead(bedOut);

        // The .bim collects the SNP rows of all chromosomes in the same loop order as the genotype
        // data appended to the .bed, so both files list markers in one sequence.
        BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + ".bim"));

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        String chrom;

        try {
            // Region mode works as in exportPlink: a non-empty map skips chromosomes without an
            // entry and filters the SNPs of the rest; a null or empty map exports everything.
            Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
            if ((selectedRegions != null) && (selectedRegions.size() > 0)) {
                for (int k = 0; k < chroms.size(); k++) {
                    chrom = chroms.get(k);
                    chrom = chrom.substring(0, chrom.indexOf(' '));

                    LongArrayList regions = selectedRegions.get(chrom);
                    if (regions == null) {
                        continue;
                    }

                    chromSet.setChromName(chrom);
                    chromSet.readAllObjects(this.integration.getResultPath());

                    mainSnpMap = chromSet.getSnpInfoList();
                    indivGtyMap = chromSet.getIndiviGty();
                    filterSNPsbyRegion(mainSnpMap, regions);

                    msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                    msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                    // Map rows and genotype bytes for one chromosome are written back to back from
                    // the same filtered and checked list, keeping the .bim and .bed in step.
                    inputer.writeMapFileBinaryFormat(bwGeneticMaps, mainSnpMap);

                    inputer.writeBinaryGenotypesBody(bedOut, mainSnpMap, indivGtyMap, this.exportSetting,
                            this.integration);
                }
            } else {
                for (int k = 0; k < chroms.size(); k++) {
                    chrom = chroms.get(k);
                    chrom = chrom.substring(0, chrom.indexOf(' '));

                    chromSet.setChromName(chrom);
                    chromSet.readAllObjects(this.integration.getResultPath());

                    mainSnpMap = chromSet.getSnpInfoList();
                    indivGtyMap = chromSet.getIndiviGty();

                    msg = "Checking Genotype Quality on Chromosome " + chrom;
                    GlobalVariables.mainView.setBriefRunningInfor(msg);
                    GlobalVariables.addInforLog(msg);

                    preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                    inputer.writeMapFileBinaryFormat(bwGeneticMaps, mainSnpMap);

                    inputer.writeBinaryGenotypesBody(bedOut, mainSnpMap, indivGtyMap, this.exportSetting,
                            this.integration);

                }
            }
        } finally {
            // Both outputs are closed even when a chromosome fails, so the stream buffers are
            // flushed and the handles released.
            bwGeneticMaps.close();
            bedOut.close();
        }
        return "Files are expored into " + path + "\n " + prefix + ".fam, " + prefix + ".bed, " + prefix
                + ".bim.";
    }

    /**
     * Writes a separate .dat, .map and .freq for each chromosome, named path + prefix + "." +
     * chrom + extension. Genotype output for each chromosome is handed to
     * generalLinkPedNumberAllele with hapPed, and no merge step follows.
     */
    public String exportMerlinByChromsome() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<String[]> phenotypeClasses;
        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> mainIndivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        // The allele table is shared by all chromosomes and stays open across the loop; it is
        // opened only when numbered alleles are chosen.
        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        MerlinFiles inputer = new MerlinFiles();

        // Selected regions decide which chromosomes are exported and which SNPs remain, in the
        // same way as the other export methods.
        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);

                // The trait list is read again in each iteration because each per-chromosome .dat
                // repeats the trait lines at its top.
                phenotypeClasses = this.exportSetting.getTraitProper();

                // These writers are opened and closed within one iteration, so a chromosome's
                // files are finished before the next one is read. With path "out/", prefix "run"
                // and chromosome "3", the names are out/run.3.dat, out/run.3.map and
                // out/run.3.freq.
                BufferedWriter bwPedFileDescription = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".dat"));
                BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".map"));
                BufferedWriter bwAlleleFrequencies = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".freq"));

                // Each trait entry holds its name at index 0 and its kind at index 1. The kind
                // picks a type letter by prefix: "Affection Status" gives A, "Quantitative Trait"
                // gives T, "Covariate" gives C. The entry {"bmi", "Quantitative Trait"} becomes
                // the line "T bmi"; a kind matching none of the three writes the name with no
                // letter.
                for (int i = 0; i < phenotypeClasses.size(); i++) {
                    if (phenotypeClasses.get(i)[1].startsWith("Affection Status")) {
                        bwPedFileDescription.write("A ");
                    } else if (phenotypeClasses.get(i)[1].startsWith("Quantitative Trait")) {
                        bwPedFileDescription.write("T ");
                    } else if (phenotypeClasses.get(i)[1].startsWith("Covariate")) {
                        bwPedFileDescription.write("C ");
                    }

                    bwPedFileDescription.write(phenotypeClasses.get(i)[0]);
                    bwPedFileDescription.write("\n");
                }

                // The column header is written before the chromosome is read, so it is the first
                // line of the map file whatever rows follow.
                bwGeneticMaps.write("CHROMOSOME  MARKER  POSITION\n");

                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                mainIndivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, mainIndivGtyMap, chrom);

                // Marker lines are appended after the trait lines written above, so in each .dat
                // the traits come first.
                inputer.writePedFileDescriptionMerlin(bwPedFileDescription, mainSnpMap);
                inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap);
                inputer.writeAlleleFrequenciesMerlin(bwAlleleFrequencies, mainSnpMap);

                // All three files are closed before the genotype transform starts, so they are
                // complete even if that step fails.
                bwPedFileDescription.close();
                bwGeneticMaps.close();
                bwAlleleFrequencies.close();

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // This variant always takes the numbered-allele transform, whatever isNumberAllele
                // returns; bwA2N is the shared table opened above when numbering is chosen.
                generalLinkPedNumberAllele(bwA2N, mainSnpMap, mainIndivGtyMap, chrom, hapPed);
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);

                phenotypeClasses = this.exportSetting.getTraitProper();

                BufferedWriter bwPedFileDescription = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".dat"));
                BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".map"));
                BufferedWriter bwAlleleFrequencies = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".freq"));

                for (int i = 0; i < phenotypeClasses.size(); i++) {
                    if (phenotypeClasses.get(i)[1].startsWith("Affection Status")) {
                        bwPedFileDescription.write("A ");
                    } else if (phenotypeClasses.get(i)[1].startsWith("Quantitative Trait")) {
                        bwPedFileDescription.write("T ");
                    } else if (phenotypeClasses.get(i)[1].startsWith("Covariate")) {
                        bwPedFileDescription.write("C ");
                    }

                    bwPedFileDescription.write(phenotypeClasses.get(i)[0]);
                    bwPedFileDescription.write("\n");
                }

                bwGeneticMaps.write("CHROMOSOME  MARKER  POSITION\n");

                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                mainIndivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, mainIndivGtyMap, chrom);

                inputer.writePedFileDescriptionMerlin(bwPedFileDescription, mainSnpMap);
                inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap);
                inputer.writeAlleleFrequenciesMerlin(bwAlleleFrequencies, mainSnpMap);

                bwPedFileDescription.close();
                bwGeneticMaps.close();
                bwAlleleFrequencies.close();

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                generalLinkPedNumberAllele(bwA2N, mainSnpMap, mainIndivGtyMap, chrom, hapPed);
            }

        }

        // The shared allele table is closed once, after all chromosomes, because each chromosome
        // appended its rows to it.
        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);

            bwA2N.close();
        }

        String msg = "Generating Pedigree File";

        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);

        // The "#" in the returned names stands for the chromosome name carried by each file set.
        return "Files are expored into " + path + "(chromosome#)\n " + prefix + ".#.ped, " + prefix
                + ".#.dat, " + prefix + ".#.map, " + prefix + ".#.freq.";

    }

    /**
     * Writes one .dat, .map and .freq covering all chromosomes and one .ped merged at the end from
     * the chromosomes listed in chromArray.
     */
    public String exportMerlin() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<String[]> phenotypeClasses;
        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> mainIndivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        List<String> chromArray = new ArrayList<String>();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        // The trait list is read once; its lines are written before any chromosome, so they head
        // the shared .dat and all marker lines follow them in loop order.
        phenotypeClasses = this.exportSetting.getTraitProper();

        // These three writers stay open across the whole loop, as every chromosome appends to
        // them; they are closed after the loop.
        BufferedWriter bwPedFileDescription = new BufferedWriter(new FileWriter(path + prefix + ".dat"));
        BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + ".map"));
        BufferedWriter bwAlleleFrequencies = new BufferedWriter(new FileWriter(path + prefix + ".freq"));

        for (int i = 0; i < phenotypeClasses.size(); i++) {
            if (phenotypeClasses.get(i)[1].startsWith("Affection Status")) {
                bwPedFileDescription.write("A ");
            } else if (phenotypeClasses.get(i)[1].startsWith("Quantitative Trait")) {
                bwPedFileDescription.write("T ");
            } else if (phenotypeClasses.get(i)[1].startsWith("Covariate")) {
                bwPedFileDescription.write("C ");
            }

            bwPedFileDescription.write(phenotypeClasses.get(i)[0]);
            bwPedFileDescription.write("\n");
        }

        // One header line for the shared map; the rows of every chromosome are appended beneath
        // it.
        bwGeneticMaps.write("CHROMOSOME  MARKER  POSITION\n");

        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        // The allele table is opened only with numbered alleles, and its header is written before
        // any chromosome adds rows.
        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        MerlinFiles inputer = new MerlinFiles();
        int index = 0;

        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);

                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                mainIndivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // Checking runs before any file receives this chromosome's markers, so all three
                // files describe the SNPs that remain after it.
                preprocessSNPGty(mainSnpMap, mainIndivGtyMap, chrom);

                inputer.writePedFileDescriptionMerlin(bwPedFileDescription, mainSnpMap);
                // When a genetic map file is set, "#" in its name is replaced by the chromosome
                // name to pick that chromosome's map, so "maps/gm#.txt" with chromosome "5" gives
                // "maps/gm5.txt". Without one, the writer gets only mainSnpMap.
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap, this.geneticMapFile.replaceAll("#",
                            chrom));
                } else {
                    inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap);
                }
                inputer.writeAlleleFrequenciesMerlin(bwAlleleFrequencies, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // Here isNumberAllele picks the coding; only the numbered variant writes to bwA2N.
                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedGenotypeNumberAllele(bwA2N, mainSnpMap, mainIndivGtyMap, chrom);
                } else {
                    generalLinkPedGenotypeCharAllele(mainSnpMap, mainIndivGtyMap, chrom);
                }

                // Only chromosomes that reached this point are added, so the merge sees exactly
                // the chromosomes written here, in loop order.
                chromArray.add(chrom);
                index++;
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);

                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                mainIndivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, mainIndivGtyMap, chrom);

                inputer.writePedFileDescriptionMerlin(bwPedFileDescription, mainSnpMap);
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap, this.geneticMapFile.replaceAll("#",
                            chrom));
                } else {
                    inputer.writeGeneticMapsMerlin(bwGeneticMaps, mainSnpMap);
                }
                inputer.writeAlleleFrequenciesMerlin(bwAlleleFrequencies, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedGenotypeNumberAllele(bwA2N, mainSnpMap, mainIndivGtyMap, chrom);
                } else {
                    generalLinkPedGenotypeCharAllele(mainSnpMap, mainIndivGtyMap, chrom);
                }

                chromArray.add(chrom);
            }
        }

        // The shared files are closed only after the last chromosome because every iteration
        // appended to them.
        bwPedFileDescription.close();
        bwGeneticMaps.close();
        bwAlleleFrequencies.close();

        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);

            bwA2N.close();
        }

        String msg = "Generating Pedigree File";

        // The merge runs after the shared files are closed; it takes chromArray, the target .ped
        // path and hapPed.
        mergeGeneralLinkPedGenotypeFiles(chromArray, path + File.separator + prefix + ".ped", hapPed);

        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);

        return "Files are expored into " + path + "\n " + prefix + ".ped, " + prefix + ".dat, " + prefix
                + ".map, " + prefix + ".freq.";

    }

    /**
     * Writes one .gty file per chromosome through HapMapFiles, passing the file path, the
     * chromosome name, the checked SNP list, the genotypes and hapPed; no allele table is written.
     */
    public String exportHapMapGenotypeFile() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        HapMapFiles inputer = new HapMapFiles();

        // A non-empty region map limits the export to chromosomes that have an entry; a null or
        // empty map exports every chromosome.
        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                // Quality checking runs before the file is written. For chromosome "2" the file is
                // path + prefix + ".2.gty".
                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                inputer.writeHapMapGenotypeFile(path + prefix + "." + chrom + ".gty", chrom, mainSnpMap, indivGtyMap,
                        hapPed);

            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                inputer.writeHapMapGenotypeFile(path + prefix + "." + chrom + ".gty", chrom, mainSnpMap, indivGtyMap,
                        hapPed);
            }

        }

        return "Files are expored into " + path + prefix + ".#.gty(chromosome#)";

    }

    /**
     * Writes a Mega2 .map and .dat for each chromosome and transforms each chromosome's genotypes
     * with hapPed, using character or numbered alleles as isNumberAllele chooses.
     */
    public String exportMega2() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        List<String[]> phenotypeClasses;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        // The trait list is read once and reused for each chromosome's data file.
        phenotypeClasses = this.exportSetting.getTraitProper();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        // One allele table serves all chromosomes; it is created only with numbered alleles and
        // closed after the loop.
        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        Mega2Files inputer = new Mega2Files();

        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                // The filter and the count message come before quality checking, so the check and
                // every file below work on the region SNPs only.
                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                // Both files are named per chromosome, so chromosome "X" gives prefix + ".X.map"
                // and prefix + ".X.dat" under the export path.
                BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".map"));
                BufferedWriter bwDataFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".dat"));

                // Individual ordering is set up again before each chromosome's data file, with the
                // same hapPed and integration each time.
                inputer.orderIndivIDbyNum(hapPed, this.integration);
                // The same "#" substitution feeds both the .dat and the .map writers, so both
                // files of one chromosome are given the same map source; without a map file, only
                // the SNP list is passed.
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeDataFilesMega2(bwDataFile, phenotypeClasses, mainSnpMap, this.geneticMapFile
                            .replaceAll("#", chrom));
                } else {
                    inputer.writeDataFilesMega2(bwDataFile, phenotypeClasses, mainSnpMap);
                }

                // The header line is written before the rows from writeGeneticMapsMega2.
                bwGeneticMaps.write("CHROMOSOME    cM   NAME\n");
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeGeneticMapsMega2(bwGeneticMaps, mainSnpMap, this.geneticMapFile.replaceAll("#", chrom));
                } else {
                    inputer.writeGeneticMapsMega2(bwGeneticMaps, mainSnpMap);
                }

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // The coding choice also decides whether the allele table gets rows: only the
                // numbered variant receives bwA2N.
                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                // Both files stay open while the genotype transform runs and are closed once it
                // returns.
                bwGeneticMaps.close();
                bwDataFile.close();
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                BufferedWriter bwGeneticMaps = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".map"));
                BufferedWriter bwDataFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".dat"));

                inputer.orderIndivIDbyNum(hapPed, this.integration);
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeDataFilesMega2(bwDataFile, phenotypeClasses, mainSnpMap, this.geneticMapFile
                            .replaceAll("#", chrom));
                } else {
                    inputer.writeDataFilesMega2(bwDataFile, phenotypeClasses, mainSnpMap);
                }

                bwGeneticMaps.write("CHROMOSOME cM NAME\n");
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeGeneticMapsMega2(bwGeneticMaps, mainSnpMap, this.geneticMapFile.replaceAll("#", chrom));
                } else {
                    inputer.writeGeneticMapsMega2(bwGeneticMaps, mainSnpMap);
                }

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                bwGeneticMaps.close();
                bwDataFile.close();
            }
        }

        // The listing is built before the allele table is closed; the table path is reported
        // separately in the message below.
        String infor = "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.map " + prefix + ".#.dat "
                + prefix + ".#.ped";

        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);

            bwA2N.close();
        }

        return infor;

    }

    /**
     * Writes one LINKAGE .dat per chromosome and hands the genotypes of each chromosome to the
     * character or numbered transform along with hapPed.
     */
    public String exportLinkage() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        List<String[]> phenotypeClasses;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        phenotypeClasses = this.exportSetting.getTraitProper();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        LinkageFiles inputer = new LinkageFiles();

        // Region mode skips chromosomes with no entry and filters the SNPs of the rest; without
        // regions every chromosome is written whole.
        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                // The data file is opened after quality checking, so it describes only the SNPs
                // that remain.
                BufferedWriter bwDataFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".dat"));

                // A set genetic map file name has "#" replaced by the chromosome name before it is
                // passed on; with "gm#.map" and chromosome "12" the writer gets "gm12.map".
                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeDataFileLinkage(bwDataFile, phenotypeClasses, mainSnpMap, this.geneticMapFile
                            .replaceAll("#", chrom));
                } else {
                    inputer.writeDataFileLinkage(bwDataFile, phenotypeClasses, mainSnpMap);
                }

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                // Closed after the genotype transform so the file stays open for that whole step.
                bwDataFile.close();
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                BufferedWriter bwDataFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".dat"));

                if ((this.geneticMapFile != null) && (this.geneticMapFile.length() > 0)) {
                    inputer.writeDataFileLinkage(bwDataFile, phenotypeClasses, mainSnpMap, this.geneticMapFile
                            .replaceAll("#", chrom));
                } else {
                    inputer.writeDataFileLinkage(bwDataFile, phenotypeClasses, mainSnpMap);
                }

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                bwDataFile.close();
            }

        }

        // The table is closed after all chromosomes have appended their rows, and its path is
        // reported then.
        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);

            bwA2N.close();
        }

        return "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.dat " + prefix + ".#.ped";

    }

    /**
     * Writes SOLAR input: one pedigree file and one phenotype file for the whole study, then a
     * marker, map and frequency file for each chromosome.
     */
    public String exportSolar() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        List<String[]> phenotypeClasses;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        phenotypeClasses = this.exportSetting.getTraitProper();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        SolarFiles inputer = new SolarFiles();

        // The .ped and .phen hold individuals and traits only, so they are written once from the
        // integration, hapPed and trait list before any chromosome is read.
        BufferedWriter bwPedFile = new BufferedWriter(new FileWriter(path + prefix + ".ped"));
        BufferedWriter bwPhenoFile = new BufferedWriter(new FileWriter(path + prefix + ".phen"));

        inputer.writePedigreeFileSolar(bwPedFile, this.integration, hapPed);
        inputer.writePhenotypeFileSolar(bwPhenoFile, this.integration, hapPed, phenotypeClasses);

        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        bwPedFile.close();
        bwPhenoFile.close();

        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);
                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                // Three per-chromosome files; the map and frequency files are written before the
                // marker file, which is the only one given the genotypes.
                BufferedWriter bwMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".mark"));
                BufferedWriter bwGeneticMapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".map"));

                BufferedWriter bwAlleleFrequencyFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".freq"));

                // The map writer gets the chromosome name along with the checked SNP list; the
                // frequency writer gets the list alone.
                inputer.writeGeneticMapFileSolar(bwGeneticMapFile, chrom, mainSnpMap);
                inputer.writeAlleleFrequencyFileSolar(bwAlleleFrequencyFile, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);

                // Genotypes are written here with the integration, the export settings and hapPed,
                // after the quality check has run on this chromosome.
                inputer.writeMarkerFileSolar(bwMarkerFile, mainSnpMap, indivGtyMap, this.integration, chrom,
                        this.exportSetting, hapPed);

                // All three files are closed at the end of the iteration, before the next
                // chromosome is read into chromSet.
                bwMarkerFile.close();
                bwGeneticMapFile.close();
                bwAlleleFrequencyFile.close();
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                BufferedWriter bwMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".mark"));
                BufferedWriter bwGeneticMapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".map"));

                BufferedWriter bwAlleleFrequencyFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".freq"));

                inputer.writeGeneticMapFileSolar(bwGeneticMapFile, chrom, mainSnpMap);
                inputer.writeAlleleFrequencyFileSolar(bwAlleleFrequencyFile, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);

                inputer.writeMarkerFileSolar(bwMarkerFile, mainSnpMap, indivGtyMap, this.integration, chrom,
                        this.exportSetting, hapPed);

                bwMarkerFile.close();
                bwGeneticMapFile.close();
                bwAlleleFrequencyFile.close();
            }
        }

        return "Files are expored into " + path + "(chromosome#)\n" + prefix + ".ped " + prefix + ".phen "
                + prefix + ".#.mark " + prefix + ".#.map " + prefix + ".#.freq.";
    }

    /**
     * Writes BIMBAM input: phenotype files once, then for each chromosome a study genotype file, a
     * position file and, with HapMap samples, a HapMap genotype file.
     */
    public String exportBIMBAM() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        PedFile hapPed = null;

        BIMBAMFiles inputer = new BIMBAMFiles();

        // The HapMap phenotype file is written only with HapMap samples; the study phenotype file
        // below is written in every case. Both calls get exportSetting instead of a writer opened
        // here.
        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
            inputer.writeHapMapPhenotypeFileBIMBAM(this.integration, this.exportSetting);
        }

        inputer.writeStudyPhenotypeFileBIMBAM(this.exportSetting);

        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);

                if (regions == null) {
                    continue;
                }
                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // hapPed is non-null exactly when isHapMapSet returned true above, so the
                // .hapmap.geno file is written only in that case.
                if (hapPed != null) {
                    BufferedWriter bwHapMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                            + ".hapmap.geno"));

                    inputer.writeHapMapGenotypeFileBIMBAM(bwHapMarkerFile, mainSnpMap, indivGtyMap, this.integration,
                            this.exportSetting, hapPed);

                    bwHapMarkerFile.flush();
                    bwHapMarkerFile.close();
                }

                // The study genotype file is written after the HapMap one, from the same checked
                // SNP list and genotypes.
                BufferedWriter bwStudyMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".geno"));

                inputer.writeStudyGenotypeFileBIMBAM(bwStudyMarkerFile, mainSnpMap, indivGtyMap, this.integration,
                        this.exportSetting);

                bwStudyMarkerFile.close();

                // The position file is written last, from the same SNP list, so its markers match
                // the genotype files of this chromosome.
                BufferedWriter bwPosFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".pos"));

                inputer.writePositionMapFileBIMBAM(bwPosFile, mainSnpMap);

                bwPosFile.close();
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                // Same test as in the region loop: the HapMap genotype file exists only when the
                // HapMap pedigree was loaded.
                if (hapPed != null) {
                    BufferedWriter bwHapMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                            + ".hapmap.geno"));

                    inputer.writeHapMapGenotypeFileBIMBAM(bwHapMarkerFile, mainSnpMap, indivGtyMap, this.integration,
                            this.exportSetting, hapPed);

                    bwHapMarkerFile.flush();
                    bwHapMarkerFile.close();
                }

                BufferedWriter bwStudyMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".geno"));

                inputer.writeStudyGenotypeFileBIMBAM(bwStudyMarkerFile, mainSnpMap, indivGtyMap, this.integration,
                        this.exportSetting);

                bwStudyMarkerFile.close();

                BufferedWriter bwPosFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".pos"));

                inputer.writePositionMapFileBIMBAM(bwPosFile, mainSnpMap);

                bwPosFile.close();
            }

        }

        // The listing names the per-chromosome and per-trait files; the HapMap names are added
        // only when hapPed was loaded.
        String infor = "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.geno " + prefix + ".#.pos "
                + prefix + ".(trait).pheno ";

        if (hapPed != null) {
            infor += prefix + ".#.hapmap.geno ";
            infor += prefix + ".(trait).hapmap.pheno";
        }

        return infor;
    }

    /**
     * Writes a Haploview .info marker file for each chromosome and transforms that chromosome's
     * genotypes with hapPed, using character or numbered alleles as isNumberAllele chooses.
     */
    public String exportHaploview() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();

        List<AnnotSNP> mainSnpMap;
        Map<String, StatusGtySet> indivGtyMap;
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        HaploviewFiles inputer = new HaploviewFiles();

        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();

        File a2NFile = new File(this.exportSetting.getExportPath() + File.separator
                + this.exportSetting.getPrefixFileName() + ".allele2number.txt");
        BufferedWriter bwA2N = null;

        // The shared allele table is opened only with numbered alleles and receives rows from
        // every chromosome's numbered transform.
        if (this.exportSetting.isNumberAllele()) {
            bwA2N = new BufferedWriter(new FileWriter(a2NFile));

            bwA2N.write("Chromosome Position SNPID 1Allele 2Allele");
            bwA2N.newLine();
        }

        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {

            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                LongArrayList regions = selectedRegions.get(chrom);

                if (regions == null) {
                    continue;
                }

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                filterSNPsbyRegion(mainSnpMap, regions);
                String msg = mainSnpMap.size() + " SNPs within the SELECTED region on Chromosome " + chrom;
                msg += "\nChecking Genotype Quality on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                // The .info file is written from the checked list before the genotypes are
                // transformed, and it is closed after the transform.
                BufferedWriter bwGeneticMapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".info"));

                inputer.writeMarkerInformationHaploview(bwGeneticMapFile, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);

                // Only the numbered variant receives bwA2N; both variants get hapPed.
                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                bwGeneticMapFile.close();
            }
        } else {
            for (int k = 0; k < chroms.size(); k++) {
                chrom = chroms.get(k);
                chrom = chrom.substring(0, chrom.indexOf(' '));

                chromSet.setChromName(chrom);
                chromSet.readAllObjects(this.integration.getResultPath());

                mainSnpMap = chromSet.getSnpInfoList();
                indivGtyMap = chromSet.getIndiviGty();

                String msg = "Checking Genotype Quality on Chromosome " + chrom;
                GlobalVariables.mainView.setBriefRunningInfor(msg);
                GlobalVariables.addInforLog(msg);

                preprocessSNPGty(mainSnpMap, indivGtyMap, chrom);

                BufferedWriter bwGeneticMapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".info"));

                inputer.writeMarkerInformationHaploview(bwGeneticMapFile, mainSnpMap);

                msg = "Transforming Genotypes on Chromosome " + chrom;

                GlobalVariables.mainView.setBriefRunningInfor(msg);

                if (this.exportSetting.isNumberAllele()) {
                    generalLinkPedNumberAllele(bwA2N, mainSnpMap, indivGtyMap, chrom, hapPed);
                } else {
                    generalLinkPedCharAllele(mainSnpMap, indivGtyMap, chrom, hapPed);
                }

                bwGeneticMapFile.close();
            }
        }

        // The table is closed once, after the loop, since each chromosome appended to it.
        if (this.exportSetting.isNumberAllele()) {
            String msg = "The original allele names and numbered allele names are saved in "
                    + a2NFile.getCanonicalPath();
            GlobalVariables.mainView.setBriefRunningInfor(msg);
            GlobalVariables.addInforLog(msg);

            bwA2N.close();
        }

        return "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.ped " + prefix + ".#.info.";
    }

    /**
     * Reads one chromosome of the integration into chromSet, keeps only the SNPs in its selected
     * regions when regions are selected, and checks the genotype quality. Returns the chromosome
     * name, or null when regions are selected but none lies on this chromosome.
     */
    private String readChromForExport(ChromSNPGtySet chromSet, String chromResult) throws Exception {
        // The entry must contain a space; the name is the text before it.
        String chrom = chromResult.substring(0, chromResult.indexOf(' '));
        Map<String, LongArrayList> selectedRegions = this.exportSetting.getSelectedRegions();
        LongArrayList regions = null;
        // In region mode a chromosome without an entry returns null before anything is read;
        // callers must skip it, and chromSet then still holds the previous chromosome.
        if ((selectedRegions != null) && (selectedRegions.size() > 0)) {
            regions = selectedRegions.get(chrom);
            if (regions == null) {
                return null;
            }
        }

        // chromSet is filled in place; the caller reads the loaded lists back through its getters.
        chromSet.setChromName(chrom);
        chromSet.readAllObjects(this.integration.getResultPath());

        // With regions, the count line is placed in front of the checking line: 42 SNPs kept on
        // chromosome 9 gives "42 SNPs within the SELECTED region on Chromosome 9" then a newline
        // and "Checking Genotype Quality on Chromosome 9".
        String msg = "Checking Genotype Quality on Chromosome " + chrom;
        if (regions != null) {
            // The filter runs before preprocessSNPGty, so the quality check only sees SNPs inside
            // the selected regions.
            filterSNPsbyRegion(chromSet.getSnpInfoList(), regions);
            msg = chromSet.getSnpInfoList().size() + " SNPs within the SELECTED region on Chromosome " + chrom + "\n"
                    + msg;
        }
        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);

        // After this call chromSet holds the filtered, checked SNP list and genotypes that the
        // caller passes to its format writer.
        preprocessSNPGty(chromSet.getSnpInfoList(), chromSet.getIndiviGty(), chrom);

        // The transform message is posted here, before the caller writes any file for this
        // chromosome.
        msg = "Transforming Genotypes on Chromosome " + chrom;
        GlobalVariables.mainView.setBriefRunningInfor(msg);
        GlobalVariables.addInforLog(msg);
        // A non-null result tells the caller that chromSet is ready and gives the bare name used
        // in file names.
        return chrom;
    }

    /**
     * Writes for each chromosome a Beagle file of the project individuals, one of the HapMap
     * individuals (when the integration has them) and a marker file.
     */
    public String exportBeagle() throws Exception {
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        // The HapMap pedigree is loaded only when the integration includes HapMap samples; a null
        // value here also decides that the HapMap Beagle file is not written.
        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        BeagleFiles inputer = new BeagleFiles();

        for (int k = 0; k < chroms.size(); k++) {
            // readChromForExport loads and checks the chromosome into chromSet in place and
            // returns its bare name, or null when region mode leaves it out.
            chrom = readChromForExport(chromSet, chroms.get(k));
            if (chrom == null) {
                continue;
            }

            // The project file is named path + prefix + "." + chrom + ".bgl", so chromosome "1"
            // gives prefix + ".1.bgl".
            BufferedWriter bwPrjFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".bgl"));
            // Without HapMap individuals the HapMap part has no columns and is not saved.
            BufferedWriter bwHapFile = new BufferedWriter(hapPed != null ? new FileWriter(path + prefix + "." + chrom
                    + ".hapmap.bgl") : new StringWriter());
            // One call fills both writers from the same SNP list and genotypes, and also gets
            // hapPed and the trait list.
            inputer.writeBeagleFile(bwPrjFile, bwHapFile, chromSet.getSnpInfoList(), chromSet.getIndiviGty(), hapPed,
                    this.exportSetting.getTraitProper());
            bwPrjFile.close();
            bwHapFile.close();

            // The marker file is written after the genotype files, from the same checked SNP list,
            // so both list markers in the same sequence.
            BufferedWriter bwMarkerFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".markers"));
            inputer.writeMarkerFile(bwMarkerFile, chromSet.getSnpInfoList());
            bwMarkerFile.close();
        }

        String infor = "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.bgl " + prefix
                + ".#.markers ";
        // The HapMap file is listed only when it was written to disk.
        if (hapPed != null) {
            infor += prefix + ".#.hapmap.bgl";
        }
        return infor;
    }

    /**
     * Writes a PHASE input file for each chromosome. HapMap haplotypes go into a file of known
     * haplotypes; unphased HapMap individuals follow the project individuals in the same file.
     */
    public String exportPhase() throws Exception {
        // The HapMap pedigree, when loaded, is passed to both PHASE writers below; without HapMap
        // samples hapPed stays null.
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        PedFile hapPed = null;

        if (this.integration.isHapMapSet()) {
            hapPed = new PedFile();
            hapPed.parseHapMapPed("resources/hapmap/" + File.separator + "pedinfor" + File.separator + "hap3Sample.txt");
        }

        PhaseFiles inputer = new PhaseFiles();

        for (int k = 0; k < chroms.size(); k++) {
            // Chromosomes left out by region mode come back as null and are skipped before any
            // file is opened.
            chrom = readChromForExport(chromSet, chroms.get(k));
            if (chrom == null) {
                continue;
            }

            BufferedWriter bwPrjFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".inp"));
            // isHapMapPhased picks two files per chromosome, the project .inp and the .hapmap.inp,
            // or a single .inp; both writers get hapPed, the trait list and the integration.
            if (this.integration.isHapMapPhased()) {
                BufferedWriter bwHapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".hapmap.inp"));
                inputer.writeInputFilePhase(bwPrjFile, bwHapFile, chromSet.getSnpInfoList(), chromSet.getIndiviGty(),
                        hapPed, this.exportSetting.getTraitProper(), this.integration);
                // The HapMap writer is closed inside its branch; the project file is closed after
                // either branch.
                bwHapFile.close();
            } else {
                inputer.writeInputFileUnPhase(bwPrjFile, chromSet.getSnpInfoList(), chromSet.getIndiviGty(), hapPed,
                        this.exportSetting.getTraitProper(), this.integration);
            }
            bwPrjFile.close();
        }

        // The HapMap file is listed under the same isHapMapPhased test that decided whether it was
        // written.
        String infor = "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.inp ";
        if (this.integration.isHapMapPhased()) {
            infor += prefix + ".#.hapmap.inp";
        }
        return infor;
    }

    /**
     * Writes the IMPUTE study genotype and strand files for each chromosome and one sample file.
     * With HapMap individuals it also writes the legend and haplotype files and a script running
     * impute2 on every chromosome.
     */
    public String exportImpute() throws Exception {
        // Writes IMPUTE input: one sample file for the study, then genotype and strand files for
        // each chromosome, plus legend, haplotype and script output when HapMap samples are
        // present.
        List<String> chroms = this.integration.getChromResult();
        ChromSNPGtySet chromSet = new ChromSNPGtySet();
        String chrom;

        String path = this.exportSetting.getExportPath();
        String prefix = this.exportSetting.getPrefixFileName();

        ImputeFiles inputer = new ImputeFiles();

        // The sample file depends only on the trait list, so it is written and closed once before
        // the loop.
        BufferedWriter bwSampleFile = new BufferedWriter(new FileWriter(path + prefix + ".study.sample"));
        inputer.writeSampleFilesIMPUTE(bwSampleFile, this.exportSetting.getTraitProper());
        bwSampleFile.close();

        BufferedWriter bwScriptFile = null;
        // The script writer exists only with HapMap samples; its null state later decides whether
        // legend and haplotype files are written and whether the script is closed and listed.
        if (this.integration.isHapMapSet()) {
            bwScriptFile = new BufferedWriter(new FileWriter(path + prefix + ".impute2.sh"));
        }

        for (int k = 0; k < chroms.size(); k++) {
            chrom = readChromForExport(chromSet, chroms.get(k));
            if (chrom == null) {
                continue;
            }

            // The names match those in the script of writeLegendHaploFilesIMPUTE.
            BufferedWriter bwGenoFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom + ".study.gens"));
            // Individual labels come from the global current pedigree, not from the integration,
            // so that pedigree must be loaded before this export runs.
            inputer.writeGenotypeFilesIMPUTE(bwGenoFile, chromSet.getSnpInfoList(), chromSet.getIndiviGty(),
                    GlobalVariables.currentPedFile.getIndividualLabel());
            bwGenoFile.close();

            BufferedWriter bwStrandFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                    + ".study.strand"));
            // The strand file needs only the checked SNP list.
            inputer.writeStrandFilesIMPUTE(bwStrandFile, chromSet.getSnpInfoList());
            bwStrandFile.close();

            if (bwScriptFile != null) {
                BufferedWriter bwLegendFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".hapmap.legend"));
                BufferedWriter bwHapFile = new BufferedWriter(new FileWriter(path + prefix + "." + chrom
                        + ".hapmap.haps"));
                // writeLegendHaploFilesIMPUTE fills both HapMap files and returns text for this
                // chromosome, which is appended to the script, so the script gains one piece per
                // exported chromosome in loop order.
                bwScriptFile.write(inputer.writeLegendHaploFilesIMPUTE(bwLegendFile, bwHapFile,
                        chromSet.getSnpInfoList(), chromSet.getIndiviGty(), this.integration, chrom, prefix));
                bwLegendFile.close();
                bwHapFile.close();
            }
        }

        String infor = "Files are expored into " + path + "(chromosome#)\n" + prefix + ".#.study.gens " + prefix
                + ".#.study.strand " + prefix + ".study.sample ";
        // The script is closed only after the loop, because each chromosome added its part to it.
        if (bwScriptFile != null) {
            bwScriptFile.close();
            infor += prefix + ".#.hapmap.legend " + prefix + ".#.hapmap.haps " + prefix + ".impute2.sh";
        }
        return infor;
    }
}

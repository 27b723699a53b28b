/*
 * Runs whole-genome integration end to end and checks the result against the inputs: generated
 * Affymetrix and Illumina chip files, a PLINK text pair and a PLINK binary set are put in a
 * project, integrated, and every call read back per chromosome must match a call of an input file,
 * with none left over. Other tests read chips by genetic regions and expect a
 * NumberFormatException from a row with a non-numeric position, check that an unreadable chip file
 * is reported in the brief text pane, and check that a merge after a dropped SNP keeps each SNP's
 * genotypes apart. The helpers call and gty convert between "AA"/"AB"/"BB" strings and
 * StatusGtySet bit vectors, where a set paternal bit gives the first letter B and a set maternal
 * bit the second.
 */
package org.cyletix.igg3.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.OptionPanes;
import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.CommonGenetFileSet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.Project;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.igg3.util.IGGTestDataGenerator;
import org.cyletix.util.thread.TaskQueue;
import org.cyletix.util.thread.ThreadPool;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.bitvector.BitVector;

public class WholeGenomeIntegrationTest {

    /**
     * The chip type names, used as keys of the project's chip map and, with ".txt", as annotation
     * file names.
     */
    static final String AFFY = "Affy_Mapping10K", ILLU = "Illumina_HumanHap300";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        // Installed once for the whole class; the genetic-region test rewrites the Affymetrix
        // annotation and reinstalls it in its finally block so that the other tests see these
        // files.
        TestApp.installAnnotation(AFFY + ".txt", ILLU + ".txt", "hapmap/1", "hapmap/2", "hapmap/X");
    }

    /** The call at order: "AA", "AB", "BB", or "" when missing. */
    static String call(StatusGtySet g, int order) {
        // A subject whose vectors are shorter than the order reads as missing instead of failing:
        // gty("AB") has length 1, so call at order 2 gives "".
        return g.existence.size() <= order || !g.existence.get(order) ? ""
                : (g.paternalChrom.get(order) ? "B" : "A") + (g.maternalChrom.get(order) ? "B" : "A");
    }

    /** A subject with the given calls at orders 0, 1, ... */
    static StatusGtySet gty(String... calls) {
        StatusGtySet g = new StatusGtySet();
        g.paternalChrom = new BitVector(calls.length);
        g.maternalChrom = new BitVector(calls.length);
        g.existence = new BitVector(calls.length);
        for (int i = 0; i < calls.length; i++) {
            // An empty string leaves all three bits clear, which reads back as missing.
            g.existence.put(i, calls[i].length() > 0);
            g.paternalChrom.put(i, calls[i].startsWith("B"));
            g.maternalChrom.put(i, calls[i].endsWith("B"));
        }
        return g;
    }

    static AnnotSNP snp(long pos, String alleles, char strand, int order) {
        // The rs ID is derived from the position, so each SNP can be named as rs<pos> in
        // assertions; the genetic position is -9.
        return new AnnotSNP("rs" + pos, 1, pos, -9, 0, null, alleles.charAt(0), alleles.charAt(1), -0.5, 1.5, order, strand);
    }

    static void write(File file, String text) throws Exception {
        // getBytes uses the platform's default charset; the texts here are plain ASCII.
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void integratesTwoChipsAndTwoCommonDatasetsThenRemovesTheIntegration() throws Exception {
        File dir = tmp.getRoot();
        ArrayList<String[]> types = new ArrayList<String[]>();
        types.add(new String[] {AFFY, "2"});
        types.add(new String[] {ILLU, "3"});
        IGGTestDataGenerator generator = new IGGTestDataGenerator(types);
        generator.generateSimplePedFile(dir.getPath());
        generator.generateChipFiles(dir.getPath(), true);
        // a PLINK text pair (rs9 has no dbSNP flank and is dropped) and a binary trio, both forward
        write(new File(dir, "s1.map"), "1 rs1004 0 61800\n1 rs1005 0 88200\n1 rs9 0 70000\n2 rs2002 0 35500\n");
        // Each row holds family, individual, father, mother, sex, phenotype, then two alleles per
        // SNP in the order of s1.map; with the result's alleles G/T for rs1004, I1's "G G" is AA
        // and I2's "G T" is AB, and I1's "0 0" at rs9 leaves no call.
        write(new File(dir, "s1.ped"), "F1 I1 0 0 1 2 G G A G 0 0 T T\nF1 I2 0 0 2 1 G T G G C C G T\n");
        write(new File(dir, "s2.fam"), "F2 J1 0 0 1 1\nF2 J2 0 0 2 2\n");
        write(new File(dir, "s2.bim"), "1 rs1004 0 61800 G T\n1 rs1005 0 88200 A G\n");
        Files.write(new File(dir, "s2.bed").toPath(), new byte[] {0x6c, 0x1b, 1, 0x08, 0x0d});

        // The pedigree path is the file generatePedFile wrote into dir.
        Project project = new Project("p", new Date(), dir + "/pedigree.txt", dir.getPath());
        MultiValueMap chips = new MultiValueMap();
        // The "*.*" pattern takes every file of the generated Affymetrix folder, while the
        // Illumina entry names a single csv file.
        chips.put(AFFY, dir + File.separator + AFFY + File.separator + "*.*");
        chips.put(ILLU, dir + File.separator + ILLU + ".csv");
        project.addChipFilePathList(chips);
        // The binary set is built from its fam and bim files, and its bed file is attached
        // separately on the next line.
        CommonGenetFileSet s2 = new CommonGenetFileSet("s2", dir + "/s2.fam", dir + "/s2.bim", 0, 0, 1, 3);
        s2.setPlinkBinaryFileName(dir + "/s2.bed");
        project.addCommonGenetFileSet(new CommonGenetFileSet("s1", dir + "/s1.ped", dir + "/s1.map", 0, 0, 1, 3));
        project.addCommonGenetFileSet(s2);
        // openProject loads the p.xml written here; the end of the test reads that same file to
        // see whether the integration is saved.
        project.writeProjectVariables();
        GlobalVariables.mainView.openProject(new File(dir, "p.xml"));

        Integration integration = new Integration("i1", "Asian Population", dir + File.separator + "i1");
        for (String chrom : new String[] {"1", "2", "X"}) {
            integration.addPhysicalRegionMap(chrom, new long[] {-9, -9});
        }
        // The chips are integrated first and the common datasets second, both into this
        // integration's result path.
        new WholeGenomeChipIntegrator(2500).integrateChipFiles(integration);
        new CommonGenetDatasetIntegrator().integrateCommonGenetDataset(integration);

        // every call of the input files, keyed "<label> <rs>"
        Map<String, String> expected = new HashMap<String, String>();
        Map<String, String> probeRs = new HashMap<String, String>();
        // The annotation's first tab column is the probe ID and its second the rs ID; chip files
        // name probes, so this maps them to the rs IDs the result uses.
        for (String line : Files.readAllLines(new File("resources/chip_annotation/" + AFFY + ".txt").toPath())) {
            probeRs.put(line.split("\t")[0], line.split("\t")[1]);
        }
        for (File file : new File(dir, AFFY).listFiles()) {
            List<String> lines = Files.readAllLines(file.toPath());
            // An Affymetrix file gives its label after ": " on its first line and its probe/call
            // pairs from the fourth line on; the call text such as "AB" is taken as the expected
            // call.
            for (String line : lines.subList(3, lines.size())) {
                expected.put(lines.get(0).split(": ")[1] + " " + probeRs.get(line.split("\t")[0]), line.split("\t")[1]);
            }
        }
        List<String> lines = Files.readAllLines(new File(dir, ILLU + ".csv").toPath());
        for (String line : lines.subList(2, lines.size())) {
            String[] cells = line.split(",");
            // From the third line on, an Illumina row gives rs ID, label and the two allele
            // letters, so "rs1004,X,A,B" would expect "AB" for "X rs1004".
            expected.put(cells[1] + " " + cells[0], cells[2] + cells[3]);
        }
        // the common datasets in the result's alleles: rs1004 G/T, rs1005 A/G, rs2002 G/T (T/G in s1)
        String[] common = {"s1@*@F1@*@I1 rs1004 AA", "s1@*@F1@*@I1 rs1005 AB", "s1@*@F1@*@I1 rs2002 BB",
            "s1@*@F1@*@I2 rs1004 AB", "s1@*@F1@*@I2 rs1005 BB", "s1@*@F1@*@I2 rs2002 AB",
            "s2@*@F2@*@J1 rs1004 AA", "s2@*@F2@*@J2 rs1004 AB", "s2@*@F2@*@J2 rs1005 BB"};
        for (String c : common) {
            // Splits "s1@*@F1@*@I1 rs1004 AA" into the key "s1@*@F1@*@I1 rs1004" and the call
            // "AA"; common individuals are labelled dataset@*@family@*@individual.
            expected.put(c.substring(0, c.length() - 3), c.substring(c.length() - 2));
        }

        ChromSNPGtySet set = new ChromSNPGtySet();
        for (String chrom : new String[] {"1", "2", "X"}) {
            set.setChromName(chrom);
            set.readAllObjects(integration.getResultPath());
            for (AnnotSNP snp : set.getSnpInfoList()) {
                for (Map.Entry<String, StatusGtySet> g : set.getIndiviGty().entrySet()) {
                    String c = call(g.getValue(), snp.order);
                    if (c.length() > 0) {
                        // remove returns null for a call with no input counterpart or one seen
                        // twice, so an extra or duplicated call fails here.
                        assertEquals(g.getKey() + " " + snp.getRSID(), expected.remove(g.getKey() + " " + snp.getRSID()), c);
                    }
                }
            }
        }
        assertTrue(expected.toString(), expected.isEmpty());
        // rs1003, rs1005 and rs1006 of both chips are one SNP each, with rs1001, rs1002; rs1004 joined, rs9 dropped
        set.setChromName("1");
        set.readAllObjects(integration.getResultPath());
        // The six SNPs and nine subjects of chromosome 1: the nine are the four common-dataset
        // individuals below plus the generated chip subjects.
        assertEquals(6, set.getSnpInfoList().size());
        assertEquals(9, set.getIndiviGty().size());
        // Each entry is the chromosome name followed by "SNP#" and its SNP count.
        assertEquals(Arrays.asList("1 SNP#6", "2 SNP#5", "X SNP#3"), integration.getChromResult());
        PedFile ped = new PedFile();
        ped.readCommonPedigrees(integration.getResultPath() + "/ped");
        assertEquals(Arrays.asList("s1@*@F1@*@I1", "s1@*@F1@*@I2", "s2@*@F2@*@J1", "s2@*@F2@*@J2"), ped.getIndividualLabel());

        // shown and saved as the dialog leaves it, then removed with its folder
        OptionPanes.answer();
        GlobalVariables.currentProject.addAIntegration(integration);
        GlobalVariables.mainView.addIntegrationNodes(integration);
        TestApp.start();
        // The saved project names the integration before removal, and the last assertion shows it
        // is gone afterwards.
        assertTrue(new String(Files.readAllBytes(new File(dir, "p.xml").toPath())).contains("name=\"i1\""));
        // Removal runs on the event thread and is waited for, so the folder and model checks see
        // its effect.
        SwingUtilities.invokeAndWait(() -> GlobalVariables.mainView.removeIntegration());
        assertFalse(new File(integration.getResultPath()).exists());
        assertEquals(0, GlobalVariables.allIntegrationModel.getSize());
        assertFalse(new String(Files.readAllBytes(new File(dir, "p.xml").toPath())).contains("name=\"i1\""));
    }

    @Test
    public void chipsReadByGeneticRegionsAndAMalformedAnnotationRowFails() throws Exception {
        File dir = tmp.getRoot();
        ArrayList<String[]> types = new ArrayList<String[]>();
        types.add(new String[] {AFFY, "1"});
        IGGTestDataGenerator generator = new IGGTestDataGenerator(types);
        generator.generateSimplePedFile(dir.getPath());
        generator.generateChipFiles(dir.getPath(), true);
        // an Illumina file without samples adds nobody
        write(new File(dir, "empty.csv"), "");
        Project project = new Project("p", new Date(), dir + "/pedigree.txt", dir.getPath());
        MultiValueMap chips = new MultiValueMap();
        chips.put(AFFY, dir + File.separator + AFFY + File.separator + "*.*");
        chips.put(ILLU, dir + File.separator + "empty.csv");
        project.addChipFilePathList(chips);
        project.writeProjectVariables();
        GlobalVariables.mainView.openProject(new File(dir, "p.xml"));

        // two cM regions of chromosome 1; rs1003 has no genetic position, which stays missing (-9)
        Integration byCM = new Integration("g", "Asian Population", dir + File.separator + "g");
        // The four values give the two regions 0 to 0.5 and 1 to 2 cM: rs1001 at 0.12 falls in the
        // first and rs1006 at 1.33 in the second.
        byCM.addGenetRegionMap("1", new double[] {0, 0.5, 1, 2});
        new WholeGenomeChipIntegrator(2500).integrateChipFiles(byCM);
        ChromSNPGtySet set = new ChromSNPGtySet();
        set.setChromName("1");
        set.readAllObjects(byCM.getResultPath());
        List<String> read = new ArrayList<String>();
        for (AnnotSNP snp : set.getSnpInfoList()) {
            read.add(snp.getRSID() + " " + snp.getDecodeGeneticMap());
        }
        assertEquals("[rs1001 0.12, rs1003 -9.0, rs1006 1.33]", read.toString());

        // a row with a non-numeric position stops the integration by either map
        File annotation = new File("resources/chip_annotation/" + AFFY + ".txt");
        // Inserts a row for rs1002 before the row of SNP_A-4103 whose position column reads
        // "unknown"; the file lives under resources, so it is restored in the finally block below.
        write(annotation, new String(Files.readAllBytes(annotation.toPath())).replace("SNP_A-4103", "SNP_A-4102\trs1002\t1\tunknown\nSNP_A-4103"));
        Integration byBP = new Integration("b", "Asian Population", dir + File.separator + "b");
        byBP.addPhysicalRegionMap("1", new long[] {-9, -9});
        try {
            for (Integration integration : Arrays.asList(byBP, byCM)) {
                try {
                    // Both the physical-map and the genetic-map integration must throw; if one
                    // returns, fail names it.
                    new WholeGenomeChipIntegrator(2500).integrateChipFiles(integration);
                    fail(integration.getName());
                } catch (NumberFormatException e) {
                }
            }
        } finally {
            // Reinstalls the original Affymetrix annotation even when an assertion failed, so
            // later tests read the unmodified file.
            TestApp.installAnnotation(AFFY + ".txt");
        }
    }

    @Test
    public void aChipFileThatCannotBeReadIsReportedInsteadOfDone() throws Exception {
        TaskQueue queue = new TaskQueue();
        // The chip file path does not exist, so reading it raises FileNotFoundException inside the
        // worker.
        queue.putTask(new ReadChipGenotypesTask(new ArrayList<String>(), new HashMap<String, StatusGtySet>(), 4,
                tmp.getRoot() + "/missing.txt"));
        ThreadPool pool = new ThreadPool(queue);
        pool.addWorkerThread();
        // Joining the single worker makes sure the task has ended before the pane is read.
        pool.jointAllWorkerThread();
        TestApp.start();
        String shown = GlobalVariables.mainView.getBreifTextPane().getText();
        // The report shows the exception and the path that could not be read.
        assertTrue(shown, shown.contains("failed: java.io.FileNotFoundException: " + tmp.getRoot() + "/missing.txt"));
    }

    @Test
    public void mergeAfterADroppedSNPKeepsEverySNPsGenotypesApart() {
        BasicIntegrator integrator = new BasicIntegrator();
        // P200 has the highest order and, with no B allele and no strand, cannot take the sub alleles
        List<AnnotSNP> main = new ArrayList<AnnotSNP>(Arrays.asList(snp(100, "AG", '+', 0), snp(200, "AX", '0', 2),
                snp(300, "CT", '+', 1)));
        Map<String, StatusGtySet> mainGty = new HashMap<String, StatusGtySet>();
        mainGty.put("M", gty("AB", "AA", "BB"));
        Map<String, StatusGtySet> subGty = new HashMap<String, StatusGtySet>();
        subGty.put("N", gty("AA"));
        integrator.mergeSNPGtybyList(main, new ArrayList<AnnotSNP>(Arrays.asList(snp(200, "AT", '+', 0))), mainGty, subGty);
        // One of the three main SNPs is gone after the merge.
        assertEquals(2, main.size());

        // N's vector is replaced so that its only call, AB at sub order 0, belongs to rs400.
        subGty.put("N", gty("AB"));
        integrator.mergeSNPGtybyListNoGtyExtend(main, new ArrayList<AnnotSNP>(Arrays.asList(snp(400, "GT", '+', 0))),
                mainGty, subGty);
        assertEquals(3, main.size());
        Map<String, String> calls = new HashMap<String, String>();
        for (AnnotSNP snp : main) {
            calls.put(snp.getRSID(), call(mainGty.get("M"), snp.order) + "/" + call(mainGty.get("N"), snp.order));
        }
        // The TreeMap sorts by rs ID so the text does not depend on hash order; M keeps AB at
        // rs100 and AA at rs300, and rs400 shows only N's AB, so rs400 did not take an order where
        // M still has a call such as order 2 with its BB.
        assertEquals("{rs100=AB/, rs300=AA/, rs400=/AB}", new java.util.TreeMap<String, String>(calls).toString());
    }
}

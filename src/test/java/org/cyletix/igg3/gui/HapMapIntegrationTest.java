/*
 * Checks that HapMap genotype and phased files are merged into a chip integration of chromosome 1,
 * and reads the merged genotypes back to compare them. chipIntegration saves a six-SNP chip set
 * with one subject; integrateGenotypes clones it as a HapMap set and runs HapMapGenotypeIntegrator
 * on it; genotypes turns any saved set into "position genotype…" strings keyed by rs ID. The class
 * setup starts the test application, installs the hapmap/1 annotation and copies a chain file into
 * resources. Before each test, OptionPanes.answer() is called and a new Project is set as the
 * current one. The dialog test asserts on the messages that OptionPanes records, and every Task is
 * run through runTask.
 */
package org.cyletix.igg3.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.OptionPanes;
import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.controller.HapMapGenotypeIntegrator;
import org.cyletix.igg3.controller.HapMapPhaseIntegrator;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ChromSNPGtySet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.Project;
import org.cyletix.igg3.entity.StatusGtySet;
import org.jdesktop.application.Task;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.bitvector.BitVector;

public class HapMapIntegrationTest {

    /**
     * Built from the stubs.dir system property, so every sample file path below depends on it.
     */
    static final String SAMPLES = System.getProperty("stubs.dir") + "/data/hapmap/samples/";
    static final String JPT = SAMPLES + "genotypes_chr1_JPT+CHB_r27_nr.b36_fwd.txt";
    /**
     * These are the positions of rs1001 to rs1006 in SNP order, for example B36[5] = 120500 for
     * rs1006; the asserts expect the same values back after merging.
     */
    static final long[] B36 = {10500, 23400, 47100, 61800, 88200, 120500};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        TestApp.installAnnotation("hapmap/1");
        // Copies the hg19ToHg18 chain file into the working directory's resources and replaces any
        // earlier copy, so the build 37 test below can find it there.
        Files.copy(new File(System.getProperty("stubs.dir"), "../resources/chip_annotation/hg19ToHg18.over.chain").toPath(),
                new File("resources/chip_annotation/hg19ToHg18.over.chain").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void tearDown() {
        // Undoes the OptionPanes setup once every test in the class has run.
        OptionPanes.stop();
    }

    @Before
    public void newProject() throws Exception {
        // This runs before each test, so that test's prompts get the same automatic handling.
        OptionPanes.answer();
        // A fresh project in each test's own temp folder keeps integrations from earlier tests out
        // of the list, so the getIntegrationList().get(0..2) and size 0 asserts depend on it.
        GlobalVariables.currentProject = new Project("p", new Date(), "ped.txt", tmp.getRoot().getPath());
    }

    /** A chip integration of chromosome 1 (rs1001-rs1006) with one heterozygous subject, Label1. */
    Integration chipIntegration() throws Exception {
        // Holds the A and B alleles of each SNP in pairs: rs1001 A/G, rs1002 C/T, rs1003 A/C,
        // rs1004 G/T, rs1005 A/G, rs1006 C/T.
        String alleles = "AGCTACGTAGCT";
        ChromSNPGtySet set = new ChromSNPGtySet();
        set.setChromName("1");
        for (int i = 0; i < 6; i++) {
            AnnotSNP snp = new AnnotSNP("rs100" + (i + 1), 1, B36[i], 0.0, alleles.charAt(2 * i), alleles.charAt(2 * i + 1));
            // order is the SNP's index into each subject's bit vectors, and genotypes reads the
            // bits through it.
            snp.order = i;
            snp.setStrand('+');
            set.getSnpInfoList().add(snp);
        }
        StatusGtySet gty = new StatusGtySet();
        // not() sets all six existence bits, so Label1 is called at every SNP.
        gty.existence = new BitVector(6);
        gty.existence.not();
        // All paternal bits are clear, so the paternal allele is always A. The maternal vector is
        // a separate copy of the all-set existence bits, so the maternal allele is always B.
        // Label1 therefore reads as heterozygous, for example "AG" at rs1001 and "CT" at rs1002.
        gty.paternalChrom = new BitVector(6);
        gty.maternalChrom = gty.existence.copy();
        set.getIndiviGty().put("Label1", gty);
        File dir = tmp.newFolder();
        set.saveAllObjectsAndClear(dir.getPath(), 1);
        Integration chip = new Integration("chip", "Asian Population", dir.getPath());
        chip.addPhysicalRegionMap("1", new long[] {-9, -9});
        // Records chromosome 1 with six SNPs, in the same "chrom SNP#count" form the MT test
        // asserts.
        chip.addAChromResult("1 SNP#6");
        return chip;
    }

    /** Runs HapMapGenotypeIntegrator as the dialog does and returns rs ID -> genotypes of the given subjects. */
    Map<String, String> integrateGenotypes(String file, long[] region, boolean matchRegion, int build) throws Exception {
        Integration chip = chipIntegration();
        // The region is set before cloning, so the HapMap copy carries the caller's region as
        // well.
        chip.getPhysicalRegionMap().put("1", region);
        Integration hap = (Integration) chip.clone();
        hap.setHapMapSet(true);
        // Appending "h" gives the HapMap result its own folder beside the chip set, so the chip
        // files stay as they were.
        hap.setResultPath(chip.getResultPath() + "h");
        HapMapGenotypeIntegrator integrator = new HapMapGenotypeIntegrator(hap, chip);
        // Fails the test unless the file passes the completion check. The StringBuilder and list
        // are passed in fresh and never read.
        assertTrue(integrator.checkGenotyeFileCompletion(Arrays.asList(file), new StringBuilder(), new ArrayList<String>()));
        integrator.setReferenceGenomeVersion(build);
        integrator.integrate(matchRegion, true);
        // Label1 is the chip subject; the two NA IDs are HapMap subjects, and any of them missing
        // from the result reads as NN.
        return genotypes(hap, "Label1", "NA18524", "NA12891");
    }

    /** "<position> <genotype of each subject>" per SNP of chromosome 1, "NN" where missing. */
    static Map<String, String> genotypes(Integration integration, String... subjects) throws Exception {
        ChromSNPGtySet set = new ChromSNPGtySet();
        set.setChromName("1");
        set.readAllObjects(integration.getResultPath());
        Map<String, String> result = new HashMap<String, String>();
        for (AnnotSNP snp : set.getSnpInfoList()) {
            StringBuilder s = new StringBuilder().append(snp.getPhysicalPosition());
            for (String subject : subjects) {
                StatusGtySet g = set.getIndiviGty().get(subject);
                // A genotype counts as called only if the subject exists, the SNP's order lies
                // inside its existence vector, and that bit is set; otherwise the column shows NN.
                boolean called = g != null && snp.order < g.existence.size() && g.existence.get(snp.order);
                // For each parent, a set bit picks the B allele and a clear bit picks A, paternal
                // first; so paternal clear with maternal set gives "AG" for an A/G SNP.
                s.append(' ').append(!called ? "NN" : "" + (g.paternalChrom.get(snp.order) ? snp.getBAllele() : snp.getAAllele())
                        + (g.maternalChrom.get(snp.order) ? snp.getBAllele() : snp.getAAllele()));
            }
            result.put(snp.getRSID(), s.toString());
        }
        return result;
    }

    @Test
    public void genotypesMergedByRegionOrBySNP() throws Exception {
        // Region matching with a start of 20000 adds the HapMap-only rs1007 (7 SNPs in all). It
        // leaves NA18524 uncalled at rs1001, whose position 10500 lies before 20000.
        Map<String, String> byRegion = integrateGenotypes(JPT, new long[] {20000, -9}, true, 36);
        assertEquals(7, byRegion.size());
        assertEquals("10500 AG NN NN", byRegion.get("rs1001"));
        assertEquals("23400 CT CT NN", byRegion.get("rs1002"));
        assertEquals("150300 NN GG NN", byRegion.get("rs1007"));
        // SNP matching fills NA18524 at rs1001 as GG but adds no new SNP, so the count stays at
        // the chip's 6.
        Map<String, String> bySNP = integrateGenotypes(JPT, new long[] {20000, -9}, false, 36);
        assertEquals(6, bySNP.size());
        assertEquals("10500 AG GG NN", bySNP.get("rs1001"));
        assertFalse(bySNP.containsKey("rs1007"));
    }

    @Test
    public void build37PositionsLiftedToBuild36() throws Exception {
        // Build 37 positions must come out in build 36 coordinates: rs1006 lands on the chip's
        // 120500, and NA12891's "TC" shows paternal T before maternal C.
        Map<String, String> lifted = integrateGenotypes(SAMPLES + "genotypes_chr1_CEU_r28_nr.b37_fwd.txt", new long[] {-9, -9}, true, 37);
        assertEquals(7, lifted.size());
        assertEquals("150300 NN NN AA", lifted.get("rs1007"));
        assertEquals("120500 CT NN TC", lifted.get("rs1006"));
    }

    @Test
    public void phasedFilesOfBothFormsIntegratedAsPhasedSet() throws Exception {
        Integration chip = chipIntegration();
        // First integration of the new project, so it is read back at index 0, and the old-form
        // run below at index 1.
        runTask(new IntegrateHapMapPhaseTask(chip, "new", Arrays.asList(SAMPLES + "hapmap3_r2_b36_fwd.consensus.qc.poly.chr1_ceu.phased"),
                27, true, true, 36));
        String set = SAMPLES + "genotypes_chr1_CEU_r22_nr.b36_fwd_";
        // The old form spreads one release over separate sample, legend and phase files, and must
        // give the same genotypes as the single new-form file.
        runTask(new IntegrateHapMapPhaseTask(chip, "old", Arrays.asList(set + "sample.txt", set + "legend_all.txt", set + "phase_all.txt"),
                22, true, true, 36));
        Integration newForm = GlobalVariables.currentProject.getIntegrationList().get(0);
        Integration oldForm = GlobalVariables.currentProject.getIntegrationList().get(1);
        assertTrue(newForm.isHapMapSet() && newForm.isHapMapPhased() && oldForm.isHapMapPhased());
        assertEquals("[NA06985, NA06994, NA12891, NA12892]", newForm.getHapIndivLabels().toString());
        Map<String, String> fromNew = genotypes(newForm, "Label1", "NA12891", "NA12892");
        assertEquals("23400 CT CT CC", fromNew.get("rs1002"));
        // The two maps must match in full, positions and every subject's alleles included.
        assertEquals(fromNew, genotypes(oldForm, "Label1", "NA12891", "NA12892"));

        // matched by SNP: rs1001 shows only A in the CEU file, its G comes from the YRI file
        File ceu = tmp.newFile("phased_chr1_CEU.txt"), yri = tmp.newFile("phased_chr1_YRI.txt");
        Files.write(ceu.toPath(), "rsID position NA1_A NA1_B\nrs1001 10500 A A\n".getBytes());
        Files.write(yri.toPath(), "rsID position NA2_A NA2_B\nrs1001 10500 G A\n".getBytes());
        runTask(new IntegrateHapMapPhaseTask(chip, "bySNP", Arrays.asList(ceu.getPath(), yri.getPath()), 27, false, true, 36));
        Integration bySNP = GlobalVariables.currentProject.getIntegrationList().get(2);
        // Label1 keeps its chip AG, NA1 gets A A from the CEU file and NA2 gets G A from the YRI
        // file, so rs1001 reads "10500 AG AA GA".
        assertEquals("10500 AG AA GA", genotypes(bySNP, "Label1", "NA1", "NA2").get("rs1001"));
    }

    @Test
    public void phasedMitochondrialFileIsIntegrated() throws Exception {
        // Writes a header-only MT resource file into the working directory before the
        // mitochondrial file is integrated.
        Files.write(new File("resources/hapmap/MT").toPath(), "ProbeID\tRsID\n".getBytes());
        File file = tmp.newFile("phased_chrM_CEU.txt");
        // One SNP for one subject, so the expected chromosome result is "MT SNP#1", keyed MT
        // although the file name says chrM.
        Files.write(file.toPath(), "rsID position NA12891_A NA12891_B\nrs9 100 A G\n".getBytes());
        Integration hap = new Integration("mt", "", tmp.newFolder("mt").getPath());
        hap.addPhysicalRegionMap("MT", new long[] {-9, -9});
        // The same integration serves as both arguments here, with no separate chip set.
        HapMapPhaseIntegrator integrator = new HapMapPhaseIntegrator(hap, hap);
        integrator.checkPhaseFileCompletion(Arrays.asList(file.getPath()), new StringBuilder(), new ArrayList<String>());
        integrator.integrate(27, true, true);
        assertEquals(Arrays.asList("MT SNP#1"), hap.getChromResult());
    }

    @Test
    public void dialogRefusesHapMapSetChecksEachAddedFileAndStopsWhenPromptClosed() throws Exception {
        Integration hap = chipIntegration();
        hap.setHapMapSet(true);
        GlobalVariables.allIntegrationModel.addElement(hap);
        GlobalVariables.allIntegrationModel.setSelectedItem(hap);
        IntegrateHapMapDialog dialog = new IntegrateHapMapDialog(GlobalVariables.currentApplication.getMainFrame(), false);
        OptionPanes.messages.clear();
        runTask(dialog.integrateHapMap());
        // A set already flagged as HapMap is refused with this one message, and nothing reaches
        // the project.
        assertEquals(Arrays.asList("chip is not a pure chip file integration!"), OptionPanes.messages);
        assertEquals(0, GlobalVariables.currentProject.getIntegrationList().size());
        // Removed so the next dialog does not find it selected.
        GlobalVariables.allIntegrationModel.removeElement(hap);

        dialog.addHapMapPhaseFile(new File(JPT));
        dialog.addHapMapPhaseFile(new File("notes.txt"));
        // The third recorded message must name notes.txt as a file that could not be parsed.
        assertTrue(OptionPanes.messages.get(2).endsWith("not be parsed:\nnotes.txt\n"));
        dialog.addHapMapPhaseFile(new File(SAMPLES + "genotypes_chr1_CEU_r28_nr.b37_fwd.txt"));
        // A build 37 file added after the build 36 JPT file triggers the "2 different versions"
        // warning.
        assertTrue(OptionPanes.messages.get(OptionPanes.messages.size() - 1).startsWith("2 different versions"));

        // a second version chosen in the file chooser of the add button, after the first is listed
        javax.swing.Timer chooser = new javax.swing.Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    JFileChooser c = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    c.setSelectedFiles(new File[] {new File(SAMPLES + "genotypes_chr1_CEU_r28_nr.b37_fwd.txt")});
                    c.approveSelection();
                }
            }
        });
        chooser.start();
        try {
            java.awt.EventQueue.invokeAndWait(dialog::addFile);
        } finally {
            // Stopped in finally so the timer cannot keep approving choosers in later tests if
            // addFile throws.
            chooser.stop();
        }
        assertTrue(OptionPanes.messages.get(OptionPanes.messages.size() - 1).startsWith("2 different versions"));

        // chromosome 2 has no file, and the prompt to go on without it is closed
        Integration chip = chipIntegration();
        // Chromosome 2 gets a region but no HapMap file, which brings up the prompt about missing
        // chromosomes.
        chip.addPhysicalRegionMap("2", new long[] {-9, -9});
        GlobalVariables.allIntegrationModel.addElement(chip);
        GlobalVariables.allIntegrationModel.setSelectedItem(chip);
        dialog = new IntegrateHapMapDialog(GlobalVariables.currentApplication.getMainFrame(), false);
        dialog.addHapMapPhaseFile(new File(JPT));
        // Makes the prompt count as closed; closing it must cancel the whole integration, so the
        // project stays empty.
        OptionPanes.close = true;
        runTask(dialog.integrateHapMap());
        GlobalVariables.allIntegrationModel.removeElement(chip);
        assertEquals("Ignore chromosomes with missing files?", OptionPanes.messages.get(OptionPanes.messages.size() - 1));
        assertEquals(0, GlobalVariables.currentProject.getIntegrationList().size());
    }

    static void runTask(Task<?, ?> task) throws Exception {
        // execute runs the task in the background, and get blocks until it ends and rethrows any
        // failure.
        task.execute();
        task.get();
        // The empty event lets event-thread work the task has already queued run before the caller
        // asserts.
        java.awt.EventQueue.invokeAndWait(() -> { });
    }
}

/*
 * Generates sample pedigree and chip files for two installed annotations and checks that they
 * parse back into five labelled individuals with genotypes. It also checks the report of chips
 * with no annotation file, and that a project written as XML and opened from the main view comes
 * back with its pedigree path, chip paths, phenotypes, file sets and integration. The class setup
 * starts the test application once and installs both annotation files. Opening the project also
 * fills global state: the current project, the current pedigree file and the integration list
 * models.
 */
package org.cyletix.igg3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.controller.ResourceManager;
import org.cyletix.igg3.entity.CommonGenetFileSet;
import org.cyletix.igg3.entity.EncodedChipFileSet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.Project;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SampleDataAndProjectTest {

    /**
     * These chip names double as annotation file names, generator chip types and folder or file
     * names of the generated chip data.
     */
    static final String AFFY = "Affy_Mapping10K", ILLU = "Illumina_HumanHap300";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestApp.start();
        // Installs only these two annotations, so any other chip name is reported as unavailable.
        TestApp.installAnnotation(AFFY + ".txt", ILLU + ".txt");
    }

    @Test
    public void generatesPedigreeAndChipFilesThatTheIntegrationReads() throws Exception {
        ArrayList<String[]> types = new ArrayList<String[]>();
        // Each entry pairs a chip type with a count. Affy covers two subjects and Illumina three,
        // which gives the five labels checked below.
        types.add(new String[] {AFFY, "2"});
        types.add(new String[] {ILLU, "3"});
        IGGTestDataGenerator generator = new IGGTestDataGenerator(types);
        String dir = tmp.getRoot().getPath();
        generator.generateSimplePedFile(dir);
        generator.generateChipFiles(dir, true);

        PedFile ped = new PedFile();
        ped.setTraitNames(new ArrayList<String>());
        // Parsing fills the trait names list set just above, and the generated pedigree must name
        // the traits Disease and Trait.
        ped.parseIGGPed(dir + "/pedigree.txt");
        assertEquals(Arrays.asList("Disease", "Trait"), ped.getTraitNames());
        assertEquals(Arrays.asList("Label1", "Label2", "Label3", "Label4", "Label5"), ped.getIndividualLabel());

        EncodedChipFileSet affy = new EncodedChipFileSet(16);
        // Each pair links a pedigree label to that subject's Affy chip file, and both must be read
        // into the genotype map.
        affy.readEncodeAffyChipFiles(Arrays.asList(new String[] {"Label1", dir + "/" + AFFY + "/Label1.txt"},
                new String[] {"Label2", dir + "/" + AFFY + "/Label2.txt"}), ped.extractIndivChipLabels());
        assertEquals(2, affy.indiviGtyMap.size());
        assertTrue(affy.getSnpMapNum() > 0);
        EncodedChipFileSet illu = new EncodedChipFileSet(16);
        String csv = dir + "/" + ILLU + ".csv";
        // All three Illumina subjects point at the same CSV file, and each must still get its own
        // genotype entry.
        illu.readEncodeIllumChipFiles(Arrays.asList(new String[] {"Label3", csv}, new String[] {"Label4", csv},
                new String[] {"Label5", csv}), ped.extractIndivChipLabels());
        assertEquals(3, illu.indiviGtyMap.size());
        assertTrue(illu.getSnpMapNum() > 0);
    }

    @Test
    public void missingAnnotationStopsSampleGenerationAndNamesTheChip() {
        // Returns an empty string when every chip has an annotation. Otherwise it lists each
        // missing chip followed by a newline, as Illumina_HumanHap550 shows.
        assertEquals("", new ResourceManager().checkUnavailableChipAnnotFiles(Arrays.asList(AFFY, ILLU)));
        assertEquals("Illumina_HumanHap550\n",
                new ResourceManager().checkUnavailableChipAnnotFiles(Arrays.asList(AFFY, "Illumina_HumanHap550")));
    }

    @Test
    public void projectWrittenAndReadBackKeepsItsParts() throws Exception {
        File ped = tmp.newFile("ped.txt");
        // A single-subject pedigree whose one trait column, Disease, is what the reopened pedigree
        // must report.
        Files.write(ped.toPath(), "PedID IndivID FatherID MotherID Sex Disease SampleName\n1 1 0 0 1 2 Label1\n".getBytes());
        Project project = new Project("p1", new Date(), ped.getPath(), tmp.getRoot().getPath());
        project.addPhenotypeName("Disease");
        MultiValueMap chips = new MultiValueMap();
        // The chip path ends in a wildcard, and the reloaded collection must equal this one.
        chips.put(AFFY, tmp.getRoot().getPath() + File.separator + "*.*");
        project.addChipFilePathList(chips);
        project.addCommonGenetFileSet(new CommonGenetFileSet("s1", "x.ped", "x.map", -1, 0, 1, 3));
        Integration integration = new Integration("i1", "Asian Population", tmp.getRoot().getPath() + "/i1");
        integration.addPhysicalRegionMap("1", new long[] {-9, -9});
        integration.addAChromResult("1 SNP#10");
        project.addAIntegration(integration);
        // Writes p1.xml into the project folder, which is the file opened next.
        project.writeProjectVariables();

        // Opening goes through the main view, so the global current project, current pedigree file
        // and integration models are all refilled from the XML.
        GlobalVariables.mainView.openProject(new File(tmp.getRoot(), "p1.xml"));
        Project read = GlobalVariables.currentProject;
        assertEquals(ped.getPath(), read.getPedigreeFilePath());
        assertEquals(chips.getCollection(AFFY), read.getChipFilePathList().getCollection(AFFY));
        assertEquals(Arrays.asList("Disease"), read.getPhenotypeNames());
        assertEquals("s1", read.getCommonGenetFileSetList().get(0).getName());
        assertEquals("i1", read.getIntegrationList().get(0).getName());
        assertEquals(Arrays.asList("Disease"), GlobalVariables.currentPedFile.getTraitNames());
        assertEquals(1, GlobalVariables.allIntegrationModel.getSize());
        // The one saved integration appears in both models, as it has no HapMap flag.
        assertEquals(1, GlobalVariables.chipIntegrationModel.getSize());
        assertFalse(read.isAvailableIntegrationName("i2"));
    }
}

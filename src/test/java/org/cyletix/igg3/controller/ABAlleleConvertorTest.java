/*
 * Checks AB allele conversion end to end on a running program. convert installs a chip's
 * annotation, writes a small genotype file and converts it; the first test reads the result back
 * with EncodedChipFileSet and compares the calls through call. The second test drives
 * ConvertABAlleleTask.ask with a timer that works its file choosers, while OptionPanes answers its
 * message boxes. It checks that ask refuses an output folder equal to the input folder and leaves
 * the input file untouched.
 */
package org.cyletix.igg3.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.OptionPanes;
import org.cyletix.igg3.TestApp;
import org.cyletix.igg3.entity.EncodedChipFileSet;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.igg3.gui.ConvertABAlleleTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ABAlleleConvertorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Converts text as a chipType file and returns the converted path. */
	private String convert(String chipType, String text) throws Exception {
		// The annotation must be in place before loadABNames, which the converter calls right
		// after.
		TestApp.installAnnotation(chipType + ".txt");
		File orig = tmp.newFile();
		Files.write(orig.toPath(), text.getBytes());
		ABAlleleConvertor convertor = new ABAlleleConvertor(chipType);
		convertor.loadABNames();
		return convertor.convertChipGty(orig.getPath(), tmp.getRoot() + "/out.txt");
	}

	/** The call the integration reads for label at probe, "" when missing. */
	private static String call(EncodedChipFileSet set, String label, String probe) {
		StatusGtySet g = set.indiviGtyMap.get(label);
		int i = set.getSnpMap().get(probe);
		// Gives the paternal bit then the maternal bit, false as A and true as B, e.g. false then
		// true gives AB. A probe without existence gives the empty string.
		return !g.existence.get(i) ? "" : (g.paternalChrom.get(i) ? "B" : "A") + (g.maternalChrom.get(i) ? "B" : "A");
	}

	@Test
	public void nucleotideCallsBecomeTheCallsTheIntegrationReads() throws Exception {
		// Starts the program on the first call only; later calls just wait for pending events.
		TestApp.start();
		// blank lines among and after the calls are passed over
		String path = convert("Affy_Mapping10K",
				"Sample Name: Label1\nProbe_Set_ID\tCall\nSNP_A-4101\tAG\nSNP_A-9999\tAA\n\nSNP_A-4103\tCC\nSNP_A-4105\tGA\n\n");
		EncodedChipFileSet affy = new EncodedChipFileSet(16);
		affy.readEncodeAffyChipFiles(Collections.singletonList(new String[] {"Affy_Mapping10K", path}),
				new TreeSet<String>(Arrays.asList("Label1")));
		// The letters follow the order of the nucleotide call: AG gives AB and GA gives BA, while
		// CC gives BB.
		assertEquals(Arrays.asList("AB", "BB", "BA"), Arrays.asList(call(affy, "Label1", "SNP_A-4101"),
				call(affy, "Label1", "SNP_A-4103"), call(affy, "Label1", "SNP_A-4105")));
		assertEquals(3, affy.getSnpMapNum()); // the unannotated probe is left out

		// The allele pair -,- is expected to read as missing, and rs9999 is expected to be
		// dropped, leaving two SNPs.
		path = convert("Illumina_HumanHap300", "Sample Names: L4, L5\nLocus_Name,Sample_Name,Allele1,Allele2\n"
				+ "rs1002,L4,C,T\n\nrs1003,L5,C,C\nrs1003,L4,-,-\nrs9999,L4,A,A\n\n");
		EncodedChipFileSet illu = new EncodedChipFileSet(16);
		// Both labels read the same converted file, each picking its own rows.
		illu.readEncodeIllumChipFiles(Arrays.asList(new String[] {"L4", path}, new String[] {"L5", path}),
				new TreeSet<String>(Arrays.asList("L4", "L5")));
		assertEquals(Arrays.asList("AB", "BB", ""), Arrays.asList(call(illu, "L4", "rs1002"), call(illu, "L5", "rs1003"),
				call(illu, "L4", "rs1003")));
		assertEquals(2, illu.getSnpMapNum());
	}

	/** Presses the button showing text in c or below it. */
	private static boolean press(Container c, String text) {
		// Searches depth-first; the first matching button is clicked and the search stops there.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && press((Container) child, text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theInputFolderIsRefusedAsOutputFolder() throws Exception {
		TestApp.start();
		File orig = tmp.newFile("Label1.txt");
		Files.write(orig.toPath(), "Sample Name: Label1\nProbe_Set_ID\tCall\nSNP_A-4101\tAG\n".getBytes());
		// picks orig in the files chooser, then presses Open in the output folder chooser as it comes up
		javax.swing.Timer choosers = new javax.swing.Timer(300, e -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
					if (chooser.isMultiSelectionEnabled()) {
						chooser.setSelectedFiles(new File[] {orig});
					}
					press(chooser, chooser.getUI().getApproveButtonText(chooser));
				}
			}
		});
		choosers.start();
		// Clears earlier messages and answers each box with its first choice, so the chip type box
		// takes its first entry.
		OptionPanes.answer();
		try {
			assertNull(ConvertABAlleleTask.ask(GlobalVariables.mainView.getFrame()));
		} finally {
			// Both timers stop even when the assertion fails, so they do not answer the dialogs of
			// later tests.
			choosers.stop();
			OptionPanes.stop();
		}
		// The messages are compared in the order the boxes appeared.
		assertEquals(Arrays.asList("Chip type:", "The output folder must not be the folder of the input files!"), OptionPanes.messages);
		// The input file keeps its exact bytes after the refusal.
		assertEquals("Sample Name: Label1\nProbe_Set_ID\tCall\nSNP_A-4101\tAG\n", new String(Files.readAllBytes(orig.toPath())));
	}
}

/*
 * Asks the user, on the event thread, for a chip integration, a new name and a set of phased
 * HapMap files, then builds a copy of the chosen integration in the background and fills it with
 * HapMapPhaseIntegrator. ask gathers the choices and constructs the task. doInBackground then
 * checks the name, the completeness of the files and the annotation files in turn, stopping at the
 * first refusal. After that it integrates and registers the copy with the project and the main
 * view. doInBackground sets realSuccess and startTime, and succeeded reads them to report the
 * elapsed time.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.controller.HapMapPhaseIntegrator;
import org.cyletix.igg3.controller.ResourceManager;
import org.cyletix.igg3.entity.Integration;
import org.jdesktop.application.Task;

/**
 * Integrates phased HapMap haplotypes into a chip integration with HapMapPhaseIntegrator, the way
 * IntegrateHapMapDialog's task integrates HapMap genotypes.
 */
public class IntegrateHapMapPhaseTask extends Task<Object, Void> {

    private Integration intgr;
    private String name;
    private List<String> fileList;
    private int hapV, genomeVersion;
    private boolean toMatchRegion, isForward;
    /**
     * Set only after the new integration has been added to the project. A refusal or a caught
     * exception still ends the task normally, so succeeded reports nothing while this stays false.
     */
    private boolean realSuccess = false;
    /**
     * Taken just before integrate runs, so the reported time leaves out the user's answers to the
     * dialogs.
     */
    private long startTime = 0l;

    /**
     * @param hapV the HapMap release: 22 or less reads sample/legend/phase sets, above 22 single phased files
     */
    IntegrateHapMapPhaseTask(Integration intgr, String name, List<String> fileList, int hapV, boolean toMatchRegion, boolean isForward, int genomeVersion) {
        super(IGG3App.getApplication());
        this.intgr = intgr;
        this.name = name;
        this.fileList = fileList;
        this.hapV = hapV;
        this.toMatchRegion = toMatchRegion;
        this.isForward = isForward;
        this.genomeVersion = genomeVersion;
    }

    /**
     * Asks for the chip integration, the new name, the form of the phased files, the match mode,
     * the strand, the build and the files. Returns null when cancelled.
     */
    public static IntegrateHapMapPhaseTask ask(java.awt.Frame frame) {
        JComboBox integrations = new JComboBox(GlobalVariables.chipIntegrationModel);
        JTextField nameField = new JTextField("HapMap_Phased");
        // The entries of these boxes are read by index when the task is built below, so their
        // order matters.
        JComboBox form = new JComboBox(new String[] { "Phased files (release 23 or later)", "Sample/legend/phase sets (release 22 or earlier)" });
        JComboBox match = new JComboBox(new String[] { "Match Available Regions", "Match Available SNPs" });
        JComboBox strand = new JComboBox(new String[] { "All Forward/+", "All Reverse/-" });
        JComboBox version = new JComboBox(new String[] { "Build 36", "Build 37", "Build 35" });
        Object[] inputs = { "Integrated dataset:", integrations, "Name:", nameField, "Phased files:", form, "Match:", match,
                "Strand:", strand, "Build:", version };
        // Closing the box, pressing Cancel, or pressing OK with no integration chosen all return
        // null before any file is asked for.
        if (JOptionPane.showConfirmDialog(frame, inputs, "Integrate Phased HapMap Haplotypes", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION || integrations.getSelectedItem() == null) {
            return null;
        }
        JFileChooser chooser = new IGGJFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle("Load HapMap phased files");
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        List<String> files = new ArrayList<String>();
        for (File file : chooser.getSelectedFiles()) {
            files.add(file.getPath());
            // Each file overwrites the remembered path, so the folder of the last selected file is
            // the one kept.
            GlobalVariables.lastAccessedPath = file.getParent();
        }
        // The release passed only acts as a switch: doInBackground compares it with 22, so form 0
        // gives 27 and picks the single phased file check, and form 1 gives 22 and picks the set
        // check. Picking Build 35, index 2, yields 35 from {36, 37, 35}.
        return new IntegrateHapMapPhaseTask((Integration) integrations.getSelectedItem(), nameField.getText(), files,
                form.getSelectedIndex() == 0 ? 27 : 22, match.getSelectedIndex() == 0, strand.getSelectedIndex() == 0,
                new int[] { 36, 37, 35 }[version.getSelectedIndex()]);
    }

    @Override
    protected Object doInBackground() {
        java.awt.Frame frame = GlobalVariables.currentApplication.getMainFrame();
        try {
            // The copy starts with its chromosome results cleared, while intgr stays as it was and
            // is handed to the integrator next to the copy.
            Integration newIngetrate = (Integration) intgr.clone();
            newIngetrate.setName(name);
            newIngetrate.setHapMapSet(true);
            newIngetrate.setHapMapPhased(true);
            newIngetrate.getChromResult().clear();
            String newPath = newIngetrate.getResultPath();
            // Keeps the folder of the old result path and puts the new name as its last part, e.g.
            // base/Chip1 with name HapMap_Phased becomes base/HapMap_Phased.
            newIngetrate.setResultPath(newPath.substring(0, newPath.lastIndexOf(File.separator)) + File.separator + name);
            // A true answer from isAvailableIntegrationName ends the task with an error before any
            // file is checked.
            if (GlobalVariables.currentProject.isAvailableIntegrationName(name)) {
                JOptionPane.showMessageDialog(frame, "Please set a new integration name!", "Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            StringBuilder msg = new StringBuilder();
            List<String> chroms = new ArrayList<String>();
            HapMapPhaseIntegrator integrator = new HapMapPhaseIntegrator(newIngetrate, intgr);
            // Both checks write their report into msg and the chromosomes they find into chroms,
            // which the annotation check below then uses.
            if (hapV <= 22 ? integrator.checkPhaseSetFileCompletion(fileList, msg, chroms) : integrator.checkPhaseFileCompletion(fileList, msg, chroms)) {
                JOptionPane.showMessageDialog(frame, msg.toString(), "Information", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(frame, msg.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                Object[] options = { "Yes, and go on", "Stop now!" };
                // Only "Stop now!", index 1, ends the task; closing the box returns -1 and goes on
                // like the first option.
                if (JOptionPane.showOptionDialog(frame, "Ignore chromosomes with missing files?", "Message", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.INFORMATION_MESSAGE, null, options, options[0]) == 1) {
                    return null;
                }
            }
            // A non-empty list of chromosomes without annotation always ends the task. Any answer
            // other than CANCEL, closing the box included, first hands the list to the main view
            // and opens its download dialog.
            String unAvailableFile = new ResourceManager().checkUnavailableHapAnnotFiles(chroms);
            if (unAvailableFile.length() > 0) {
                Object[] options = { "Donwload dbSNP Annotation", "CANCEL" };
                if (JOptionPane.showOptionDialog(frame, "The following chromsomes have no annotaion data:\n" + unAvailableFile, "Message",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]) != 1) {
                    GlobalVariables.mainView.specifyHapMapFiles(unAvailableFile);
                    GlobalVariables.mainView.openDownloadHapDialog();
                }
                return null;
            }
            startTime = System.currentTimeMillis();
            GlobalVariables.mainView.setBriefRunningIcons("start.gif");
            GlobalVariables.mainView.setBriefRunningInfor("Integrating HapMap phased genotypes. Please wait...\n");
            GlobalVariables.addInforLog("Integrating HapMap phased genotypes. Please wait...\n");
            // The build chosen in ask is handed to the integrator before integration starts.
            integrator.setReferenceGenomeVersion(genomeVersion);
            integrator.integrate(hapV, toMatchRegion, isForward);
            // The copy is registered with the project and the tree only after integrate returns
            // without throwing.
            GlobalVariables.currentProject.addAIntegration(newIngetrate);
            GlobalVariables.mainView.addIntegrationNodes(newIngetrate);
            realSuccess = true;
        } catch (Exception ex) {
            // Exceptions are shown and then swallowed, leaving realSuccess false, so the task
            // still ends in succeeded but without a time report.
            JOptionPane.showMessageDialog(frame, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    @Override
    protected void succeeded(Object result) {
        if (realSuccess) {
            // The elapsed milliseconds are divided by 1000.0, e.g. 12345 ms gives 12.345 Seconds.
            String inforString = "The Overall Lapsed Time: " + (System.currentTimeMillis() - startTime) / 1000.0 + " Seconds.\n";
            GlobalVariables.mainView.setBriefRunningIcons("time.gif");
            GlobalVariables.mainView.setBriefRunningInfor("The integration proccess is finished. " + inforString);
            GlobalVariables.addInforLog(inforString);
        }
    }
}

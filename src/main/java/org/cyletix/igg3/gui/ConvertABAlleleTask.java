/*
 * Runs a conversion of chip genotype files as a background task of the application. ask() gathers
 * the chip type, the input files and the output folder through dialogs and builds a task only when
 * every step is confirmed. doInBackground converts the files in turn with one shared convertor and
 * collects the results; succeeded or failed then reset the running icon and report in a message
 * box.
 */
package org.cyletix.igg3.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.controller.ABAlleleConvertor;
import org.jdesktop.application.Task;

/**
 * Converts chip genotype files from nucleotide calls to A/B calls with ABAlleleConvertor. Each
 * converted file keeps its name and is written into the chosen output folder, which must not be
 * the folder of its source.
 */
public class ConvertABAlleleTask extends Task<String, Void> {

    private String chipType;
    private File[] files;
    private File folder;

    /**
     * Package-private; instances come from ask(), which has already checked the folders.
     */
    ConvertABAlleleTask(String chipType, File[] files, File folder) {
        super(IGG3App.getApplication());
        this.chipType = chipType;
        this.files = files;
        this.folder = folder;
    }

    /**
     * Asks for the chip type, the genotype files and the output folder. Returns null when cancelled.
     */
    public static ConvertABAlleleTask ask(java.awt.Frame frame) {
        String chip = IGG3View.askChipType(frame, "Convert to A/B Alleles");
        // Each cancelled step returns null at once, so no task is created and nothing is
        // converted.
        if (chip == null) {
            return null;
        }
        JFileChooser chooser = new IGGJFileChooser();
        chooser.setDialogTitle("Chip genotype files with nucleotide calls");
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File[] files = chooser.getSelectedFiles();
        // The first selected file's folder is remembered as the last accessed path.
        GlobalVariables.lastAccessedPath = files[0].getParent();
        chooser = new IGGJFileChooser();
        chooser.setDialogTitle("Output folder");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // Only the first file's folder is compared; comparing absolute files lets a relative and
        // an absolute form of the same folder match.
        if (chooser.getSelectedFile().getAbsoluteFile().equals(files[0].getParentFile().getAbsoluteFile())) {
            JOptionPane.showMessageDialog(frame, "The output folder must not be the folder of the input files!",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return new ConvertABAlleleTask(chip, files, chooser.getSelectedFile());
    }

    /**
     * Returns the written paths, one a line.
     */
    @Override
    protected String doInBackground() throws Exception {
        GlobalVariables.mainView.setBriefRunningIcons("start.gif");
        ABAlleleConvertor convertor = new ABAlleleConvertor(chipType);
        // The A/B name table is loaded once before the loop and reused for every file.
        convertor.loadABNames();
        StringBuilder paths = new StringBuilder();
        for (File file : files) {
            // Each output keeps its source file's name inside the chosen folder; the convertor's
            // return value becomes one line of the result.
            paths.append(convertor.convertChipGty(file.getPath(), folder.getPath() + File.separator + file.getName()));
            paths.append("\n");
        }
        return paths.toString();
    }

    /**
     * Shows the collected lines, logs them and swaps the running icon back to time.gif.
     */
    @Override
    protected void succeeded(String paths) {
        String infor = "Converted " + chipType + " genotype files:\n" + paths;
        GlobalVariables.mainView.setBriefRunningIcons("time.gif");
        GlobalVariables.mainView.setBriefRunningInfor(infor, true);
        GlobalVariables.addInforLog(infor);
        JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), infor, "Information",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Any exception from doInBackground ends here; only its text is shown, and unlike succeeded
     * nothing is written to the info log.
     */
    @Override
    protected void failed(Throwable cause) {
        GlobalVariables.mainView.setBriefRunningIcons("time.gif");
        JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), cause.toString(), "Error",
                JOptionPane.ERROR_MESSAGE);
    }
}

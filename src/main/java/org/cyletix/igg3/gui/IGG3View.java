/*
 * Builds and runs the application's main window: a project tree on the left, a read-only pane for
 * short progress messages on the right, and a status bar with a message label, a running icon and
 * a hidden download progress bar. Menu items are bound by name to the @Action methods through the
 * framework's action map. Actions that declare an enabledProperty follow the projectOpened,
 * exportEnabled and hapIntegrationEnabled flags, which change through firePropertyChange. Project
 * state lives in GlobalVariables: new and opened projects pass through setProject, which refills
 * the two integration list models and rebuilds the tree, and the add and remove actions save the
 * project and rebuild the tree. Methods that may be called off the event thread queue their widget
 * work with SwingUtilities.invokeLater.
 */
package org.cyletix.igg3.gui;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.map.MultiValueMap;
import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.CommonGenetFileSet;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.Project;
import org.cyletix.util.download.HttpClient4API;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * The application's main frame: the project tree, the brief-information pane and the status bar.
 */
public class IGG3View extends FrameView implements Constants {

    /**
     * Builds the widgets, sets the window icon, makes sure both annotation folders exist, records
     * whether the download server answers, and then unpacks any annotation archives already
     * downloaded.
     */
    public IGG3View(SingleFrameApplication app) {
        super(app);

        // Must run first: every later step and every public method relies on the widget fields
        // this creates.
        initComponents();
        getFrame().setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
        // Creating the folders here gives downloads a destination. If creation fails, listFiles in
        // updateAnnos returns null and that method simply returns.
        new File("resources/chip_annotation").mkdirs();
        new File("resources/hapmap").mkdirs();
        // The result is kept in GlobalVariables for other code to read; this view does not read it
        // again.
        GlobalVariables.canConnect2Website = HttpClient4API.testConnection("http://chipdata.example:13080/iggweb/download/");
        updateChipAnnos();
        updateHapMapAnnos();
    }

    /**
     * Shows a line in the brief-information pane, replacing its text.
     */
    public void setBriefRunningInfor(String infor) {
        // Replaces the pane's text, so only this one line remains shown.
        setBriefRunningInfor(infor, false);
    }

    /**
     * Shows a line in the brief-information pane, after its text when append is true.
     */
    public void setBriefRunningInfor(final String infor, final boolean append) {
        // Queued on the event thread so background tasks can post messages. Because invokeLater
        // runs jobs in the order they are queued, messages appear in the order they were sent.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    Document doc = briefTextPane.getDocument();
                    if (!append) {
                        // When not appending, the whole document is cleared first, so the pane
                        // shows only the new line.
                        doc.remove(0, doc.getLength());
                    }
                    // A newline is added so each call forms its own line, even when appending.
                    doc.insertString(doc.getLength(), infor + "\n", null);
                } catch (BadLocationException ex) {
                    // The message is logged rather than thrown, because this runs inside the event
                    // queue where no caller could catch it.
                    GlobalVariables.addInforLog(ex.toString());
                }
            }
        });
    }

    /**
     * Shows one of the running icons ("start.gif", "time.gif") in the status bar.
     */
    public void setBriefRunningIcons(final String iconName) {
        // The icon is loaded by name from the resources folder beside the GUI classes and is set
        // on the event thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                runningIconLabel.setIcon(GUIUtil.readImageIcon(iconName));
            }
        });
    }

    /**
     * Queued on the event thread so background tasks can call it; the label shows the latest
     * message.
     */
    public void setStatusMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                statusMessageLabel.setText(message);
            }
        });
    }

    /**
     * Shows or hides the progress bar, which starts hidden, on the event thread.
     */
    public void setDownloadVisible(final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                downloadProgressBar.setVisible(visible);
            }
        });
    }

    /**
     * Hands callers the bar itself, so they can set its value; its visibility is switched through
     * setDownloadVisible.
     */
    public javax.swing.JProgressBar getDownloadProgressBar() {
        return downloadProgressBar;
    }

    /**
     * Hands callers the pane itself; setBriefRunningInfor is the queued way to write to it.
     */
    public javax.swing.JTextPane getBreifTextPane() {
        return briefTextPane;
    }

    /**
     * Extracts the downloaded chip annotation archives and records their sizes.
     */
    public void updateChipAnnos() {
        // Chip archives are keyed in resourceFileSize by their bare file name.
        updateAnnos("resources/chip_annotation", "");
    }

    /**
     * Extracts the downloaded dbSNP/HapMap annotation archives and records their sizes.
     */
    public void updateHapMapAnnos() {
        // The "hapmap/" prefix keeps these keys apart from chip archive keys in the same size map.
        updateAnnos("resources/hapmap", "hapmap/");
    }

    /**
     * For each .zip file in the folder, extracts its entries next to it, then records the
     * archive's length under keyPrefix plus the zip name. For example, resources/hapmap/chr1.zip
     * with 1000 bytes is stored as "hapmap/chr1.zip" mapped to 1000. A failure on one archive is
     * logged and the loop moves on to the next one; that archive's size is then not recorded,
     * because the put comes after extraction.
     */
    private void updateAnnos(String folder, String keyPrefix) {
        File[] files = new File(folder).listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to unpack.
        if (files == null) {
            return;
        }
        for (File zip : files) {
            if (!zip.getName().endsWith(".zip")) {
                continue;
            }
            try {
                ZipFile zipFile = new ZipFile(zip);
                for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                    File target = new File(folder, entry.getName());
                    // Skips an entry whose extracted file is newer than the archive, so restarts
                    // do not rewrite it until the zip is replaced. A file that does not exist has
                    // lastModified 0, so it is extracted. Equal timestamps also lead to
                    // extraction.
                    if (entry.isDirectory() || target.lastModified() > zip.lastModified()) {
                        continue;
                    }
                    InputStream in = zipFile.getInputStream(entry);
                    FileOutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[64 * 1024];
                    // Copies in 64 KB blocks until read returns -1 at the end of the entry.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                }
                zipFile.close();
                // Recorded only after all entries were written, so a listed size means the archive
                // was fully unpacked.
                GlobalVariables.resourceFileSize.put(keyPrefix + zip.getName(), zip.length());
            } catch (Exception ex) {
                GlobalVariables.addInforLog(zip + ": " + ex.toString());
            }
        }
    }

    /**
     * Names to tick in the next chip download dialog; null means none. The value is read when the
     * queued job runs, not when the dialog is requested.
     */
    private String chipAnnotFiles;

    /**
     * Same role as chipAnnotFiles, for the dbSNP download dialog.
     */
    private String hapMapFiles;

    /**
     * Call this before openDonloadChipAnnot; the menu action passes null so the dialog opens with
     * nothing ticked.
     */
    public void specifyChipAnnotFiles(String fileNames) {
        chipAnnotFiles = fileNames;
    }

    /**
     * Call this before openDownloadHapDialog; the menu action passes null.
     */
    public void specifyHapMapFiles(String fileNames) {
        hapMapFiles = fileNames;
    }

    /**
     * Opens the chip annotation download dialog with the names given to specifyChipAnnotFiles ticked.
     */
    public void openDonloadChipAnnot() {
        // The dialog is built and shown on the event thread, so this method can be called from
        // background code.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                showDownloadDialog(new DownloadChipAnnotationDialog(getFrame(), false), chipAnnotFiles);
            }
        });
    }

    /**
     * Opens the dbSNP annotation download dialog with the names given to specifyHapMapFiles ticked.
     */
    public void openDownloadHapDialog() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                showDownloadDialog(new DownloaddbSNPAnnotationDialog(getFrame(), false), hapMapFiles);
            }
        });
    }

    /**
     * Shows a download dialog and ticks the names once its server check has filled the table.
     */
    private void showDownloadDialog(final JDialog dialog, final String fileNames) {
        // Shows the dialog first, then, if names were given, polls every 200 ms until the dialog's
        // table has rows or the dialog has closed. It then stops the timer and passes the names to
        // the dialog. A Swing timer is used because it fires on the event thread, where the table
        // and the dialog may be touched.
        showDialog(dialog);
        if (fileNames == null) {
            return;
        }
        // Created without a listener so the listener can refer to the timer and stop it.
        final javax.swing.Timer timer = new javax.swing.Timer(200, null);
        timer.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                JTable table = findTable(dialog.getContentPane());
                // Stopping before the selection call means the selection happens once, on the
                // first tick that meets either condition.
                if (!dialog.isDisplayable() || table.getRowCount() > 0) {
                    timer.stop();
                    // Only these two dialog types reach this method, so the else branch handles
                    // the dbSNP dialog.
                    if (dialog instanceof DownloadChipAnnotationDialog) {
                        ((DownloadChipAnnotationDialog) dialog).specifySelection(fileNames);
                    } else {
                        ((DownloaddbSNPAnnotationDialog) dialog).specifySelection(fileNames);
                    }
                }
            }
        });
        timer.start();
    }

    /**
     * Depth-first search in component order. It returns the first JTable found, or null when the
     * tree holds none. A JTable is tested before the Container branch, so the search stops at it
     * and does not look inside it.
     */
    private JTable findTable(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                return (JTable) component;
            }
            if (component instanceof Container) {
                JTable table = findTable((Container) component);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Clears any preset names so the menu opens the dialog with nothing ticked.
     */
    @Action
    public void downloadChipAnnotation() {
        specifyChipAnnotFiles(null);
        openDonloadChipAnnot();
    }

    /**
     * Clears any preset names, as the chip action does.
     */
    @Action
    public void downloaddbSNPAnnotation() {
        specifyHapMapFiles(null);
        openDownloadHapDialog();
    }

    /**
     * This dialog is opened with no preset selection.
     */
    @Action
    public void downloadHapMapAnnotation() {
        showDialog(new DownloadHapmapAnnotationDialog(getFrame(), false));
    }

    @Action
    public void generateSample() {
        showDialog(new GenerateSampleDialog(getFrame(), true));
    }

    /**
     * enabledProperty ties the menu item to isProjectOpened, and it updates on each
     * "projectOpened" property change.
     */
    @Action(enabledProperty = "projectOpened")
    public void integrateWholeGenome() {
        showDialog(new IntegrateWholeGenomeDialog(getFrame(), true));
    }

    /**
     * Enabled only while the project has at least one chip integration; see
     * addToIntegrationModels.
     */
    @Action(enabledProperty = "hapIntegrationEnabled")
    public void integrateHapMap() {
        showDialog(new IntegrateHapMapDialog(getFrame(), true));
    }

    /**
     * Returns the Task built by ask for the framework to run. It follows the same flag as
     * integrateHapMap.
     */
    @Action(enabledProperty = "hapIntegrationEnabled")
    public Task integrateHapMapPhase() {
        return IntegrateHapMapPhaseTask.ask(getFrame());
    }

    /**
     * Like integrateHapMapPhase, but always enabled.
     */
    @Action
    public Task convertABAllele() {
        return ConvertABAlleleTask.ask(getFrame());
    }

    /**
     * Centres the dialog over the main frame, then shows it through the application, whose
     * configureWindow names each dialog after its class.
     */
    private void showDialog(JDialog dialog) {
        dialog.setLocationRelativeTo(getFrame());
        IGG3App.getApplication().show(dialog);
    }

    /**
     * Asks the user for a file, or a folder when folder is true, and remembers its folder.
     */
    private File chooseFile(String title, boolean folder) {
        // The dialog's result decides the return value: cancel or close gives null.
        JFileChooser chooser = new IGGJFileChooser();
        chooser.setDialogTitle(title);
        if (folder) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // A chosen folder is itself remembered; for a file its parent is remembered. For example,
        // picking /data/a.ped stores /data.
        GlobalVariables.lastAccessedPath = folder ? file.getPath() : file.getParent();
        return file;
    }

    /**
     * Parses the project's pedigree with the given phenotype names (empty for a new project).
     */
    private PedFile readPedigree(String path, List<String> traitNames) throws Exception {
        // The trait names are set before parsing; the parser's report is appended to the brief
        // pane. New projects pass an empty list, and the parsed file's trait names are then copied
        // into the project.
        PedFile pedFile = new PedFile();
        pedFile.setTraitNames(traitNames);
        setBriefRunningInfor(pedFile.parseIGGPed(path), true);
        return pedFile;
    }

    @Action
    public void newProject() {
        // Asks in order for the name, the working folder and the pedigree. Cancelling any of them
        // returns before anything is created.
        String name = JOptionPane.showInputDialog(getFrame(), "Project name:", "New Project", JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().length() == 0) {
            return;
        }
        File folder = chooseFile("Working folder", true);
        if (folder == null) {
            return;
        }
        File pedigree = chooseFile("Pedigree file", false);
        if (pedigree == null) {
            return;
        }
        try {
            // The trimmed name is used, so " trial " becomes "trial".
            Project project = new Project(name.trim(), new Date(), pedigree.getPath(), folder.getPath());
            setBriefRunningInfor("Project " + project.getName());
            PedFile pedFile = readPedigree(pedigree.getPath(), new ArrayList<String>());
            project.getPhenotypeNames().addAll(pedFile.getTraitNames());
            // Written only after the pedigree parsed, so a parse failure leaves no saved project
            // variables from this step.
            project.writeProjectVariables();
            // Reached only when everything succeeded. On an exception the error dialog is shown
            // and the current project stays in place.
            setProject(project, pedFile);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Action
    public void openProject() {
        // Filters the chooser to project .xml files.
        JFileChooser chooser = new IGGJFileChooser("xml", "IGG project (*.xml)");
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        GlobalVariables.lastAccessedPath = file.getParent();
        try {
            // Errors from reading the project or its pedigree end up in the error dialog below,
            // and the open project is left unchanged.
            openProject(file);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads a project file <folder>/<name>.xml and its pedigree, and makes it the current project.
     */
    public void openProject(File file) throws Exception {
        // The project name is the file name without its last extension, and the folder is its
        // parent. For example, /work/trial.xml gives "trial" in /work. A name with no dot makes
        // lastIndexOf return -1, so substring throws.
        String name = file.getName().substring(0, file.getName().lastIndexOf('.'));
        Project project = new Project(name, file.getParent());
        project.readProjectVariables();
        setBriefRunningInfor("Project " + project.getName());
        // Passes a copy of the saved phenotype names, so the parser works on its own list rather
        // than the project's.
        PedFile pedFile = readPedigree(project.getPedigreeFilePath(), new ArrayList<String>(project.getPhenotypeNames()));
        setProject(project, pedFile);
    }

    @Action(enabledProperty = "projectOpened")
    public void saveProject() {
        try {
            GlobalVariables.currentProject.writeProjectVariables();
            // Appended, so the saved notice follows the project's earlier messages.
            setBriefRunningInfor("Project " + GlobalVariables.currentProject.getName() + " saved.", true);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for a chip type, Affymetrix chips first; returns null when cancelled.
     */
    static String askChipType(java.awt.Frame frame, String title) {
        // Joins the two chip lists, Affymetrix first, and uses the first entry as the default. For
        // example, three Affymetrix and two Illumina chips give five choices, with the Illumina
        // ones at indexes 3 and 4.
        String[] chips = new String[AFFY_CHIPS.length + ILLUMINA_CHIPS.length];
        System.arraycopy(AFFY_CHIPS, 0, chips, 0, AFFY_CHIPS.length);
        System.arraycopy(ILLUMINA_CHIPS, 0, chips, AFFY_CHIPS.length, ILLUMINA_CHIPS.length);
        return (String) JOptionPane.showInputDialog(frame, "Chip type:", title, JOptionPane.QUESTION_MESSAGE, null,
                chips, chips[0]);
    }

    @Action(enabledProperty = "projectOpened")
    public void addChipFiles() {
        String chip = askChipType(getFrame(), "Add Chip Genotype Files");
        if (chip == null) {
            return;
        }
        JFileChooser chooser = new IGGJFileChooser();
        chooser.setDialogTitle("Chip genotype files, or a folder of them");
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        MultiValueMap chipFiles = new MultiValueMap();
        for (File file : chooser.getSelectedFiles()) {
            chipFiles.put(chip, file.isDirectory() ? file.getPath() + File.separator + "*.*" : file.getPath());
            // Overwritten for each selection, so the parent of the last selected item is kept.
            GlobalVariables.lastAccessedPath = file.getParent();
        }
        // The chip files are added to the project and then saved at once, and the tree is rebuilt
        // to show them.
        GlobalVariables.currentProject.addChipFilePathList(chipFiles);
        saveProject();
        refreshProjectTree();
    }

    @Action(enabledProperty = "projectOpened")
    public void addCommonGenetDataset() {
        String name = JOptionPane.showInputDialog(getFrame(), "Dataset name:", "Add Common Genetic Dataset",
                JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().length() == 0) {
            return;
        }
        // A true result is treated as the name being taken, and the dataset is refused.
        if (GlobalVariables.currentProject.isAvailableCommonGenetFileSetName(name.trim())) {
            JOptionPane.showMessageDialog(getFrame(), name + " is already used in this project!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        File pedigree = chooseFile("Pedigree file (.ped), or PLINK binary genotype file (.bed)", false);
        if (pedigree == null) {
            return;
        }
        CommonGenetFileSet set;
        // The strand is asked before the map file, so cancelling here ends the action with nothing
        // added.
        String[] strands = {"Unknown", "Forward", "Reverse"};
        Object strand = JOptionPane.showInputDialog(getFrame(), "Strand:", "Add Common Genetic Dataset",
                JOptionPane.QUESTION_MESSAGE, null, strands, strands[1]);
        if (strand == null) {
            return;
        }
        if (pedigree.getName().endsWith(".bed")) {
            // Strips ".bed" (4 characters) to find the sibling files. For example, /d/study.bed
            // uses /d/study.fam and /d/study.bim, with fixed map columns 0, 1 and 3.
            String stem = pedigree.getPath().substring(0, pedigree.getPath().length() - 4);
            set = new CommonGenetFileSet(name.trim(), stem + ".fam", stem + ".bim", -1, 0, 1, 3);
            set.setPlinkBinaryFileName(pedigree.getPath());
        } else {
            File map = chooseFile("Map file", false);
            if (map == null) {
                return;
            }
            String indexes = JOptionPane.showInputDialog(getFrame(),
                    "Columns (from 0) of the map file: chromosome, rs ID, position", "0 1 3");
            if (indexes == null) {
                return;
            }
            // Splits on spaces and/or commas, so "0 1 3" and "0, 1, 3" both give three indexes.
            // The input must hold at least three integers: chromosome, rs ID and position.
            String[] index = indexes.trim().split("[ ,]+");
            set = new CommonGenetFileSet(name.trim(), pedigree.getPath(), map.getPath(), -1,
                    Integer.parseInt(index[0]), Integer.parseInt(index[1]), Integer.parseInt(index[2]));
        }
        // Maps the chosen label to a code: Unknown gives -1, Forward gives 0 and Reverse gives 1.
        set.setStrand(java.util.Arrays.asList(strands).indexOf(strand) - 1);
        GlobalVariables.currentProject.addCommonGenetFileSet(set);
        saveProject();
        refreshProjectTree();
    }

    /**
     * Adds a new integration to the tree and the integration lists, and saves the project.
     */
    public void addIntegrationNodes(final Integration integration) {
        // Queued on the event thread so code running off it can report a finished integration.
        // Listing, saving and rebuilding then run in that order in one job.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addToIntegrationModels(integration);
                saveProject();
                refreshProjectTree();
            }
        });
    }

    @Action(enabledProperty = "exportEnabled")
    public void exportIntegration() {
        showDialog(new ExportDialog(getFrame(), true));
    }

    @Action(enabledProperty = "exportEnabled")
    public void removeIntegration() {
        // An empty model is rejected early, because the dialog below uses names[0] as its default.
        if (GlobalVariables.allIntegrationModel.getSize() == 0) {
            return;
        }
        Object[] names = new Object[GlobalVariables.allIntegrationModel.getSize()];
        for (int i = 0; i < names.length; i++) {
            names[i] = GlobalVariables.allIntegrationModel.getElementAt(i);
        }
        Object integration = JOptionPane.showInputDialog(getFrame(), "Integration (its result folder is deleted):",
                "Remove Integration", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
        if (integration == null) {
            return;
        }
        try {
            // Removed from the project first. If that throws, the list models are left untouched
            // and the error is shown.
            GlobalVariables.currentProject.removeAIntegration(((Integration) integration).getName());
            GlobalVariables.allIntegrationModel.removeElement(integration);
            // Removing an integration that is not in the chip model leaves that model unchanged.
            GlobalVariables.chipIntegrationModel.removeElement(integration);
            // The two flags are recomputed from the model sizes, so removing the last integration
            // disables export and removal.
            switchExort(GlobalVariables.allIntegrationModel.getSize() > 0);
            switchHapIntegration(GlobalVariables.chipIntegrationModel.getSize() > 0);
            saveProject();
            refreshProjectTree();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lists the integration for export, and for the HapMap integrations when it is a chip integration.
     */
    private void addToIntegrationModels(Integration integration) {
        // Every integration can be exported; only integrations that are not HapMap sets also go
        // into the chip model that gates the HapMap actions.
        GlobalVariables.allIntegrationModel.addElement(integration);
        if (!integration.isHapMapSet()) {
            GlobalVariables.chipIntegrationModel.addElement(integration);
        }
    }

    /**
     * Sets the globals first, because refreshProjectTree and saveProject read
     * GlobalVariables.currentProject. Both models are cleared so no integration of the previous
     * project remains listed.
     */
    private void setProject(Project project, PedFile pedFile) {
        GlobalVariables.currentProject = project;
        GlobalVariables.currentPedFile = pedFile;
        GlobalVariables.allIntegrationModel.removeAllElements();
        GlobalVariables.chipIntegrationModel.removeAllElements();
        for (Integration integration : project.getIntegrationList()) {
            addToIntegrationModels(integration);
        }
        // Fires at once, while the export and HapMap flags below are queued on the event thread.
        setProjectOpened(true);
        switchExort(GlobalVariables.allIntegrationModel.getSize() > 0);
        switchHapIntegration(GlobalVariables.chipIntegrationModel.getSize() > 0);
        refreshProjectTree();
    }

    /**
     * Builds the project tree: the project, its pedigree, chip types and files, common datasets and integrations.
     */
    private void refreshProjectTree() {
        // Builds a new model each time instead of editing the old one. Each node pairs a path with
        // its label: the project, the pedigree, chip types with their files, common datasets, and
        // integrations with one child per result chromosome.
        Project project = GlobalVariables.currentProject;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new FileTreeNode(project.getWorkingPath(), project.getName()));
        root.add(new DefaultMutableTreeNode(new FileTreeNode(project.getPedigreeFilePath(), "Pedigree: "
                + new File(project.getPedigreeFilePath()).getName())));
        DefaultMutableTreeNode chips = new DefaultMutableTreeNode(new FileTreeNode(project.getWorkingPath(), "Chip Genotype Files"));
        for (Object chip : project.getChipFilePathList().keySet()) {
            DefaultMutableTreeNode chipNode = new DefaultMutableTreeNode(new FileTreeNode(project.getWorkingPath(), chip.toString()));
            Collection paths = project.getChipFilePathList().getCollection(chip);
            for (Iterator it = paths.iterator(); it.hasNext();) {
                String path = it.next().toString();
                chipNode.add(new DefaultMutableTreeNode(new FileTreeNode(path, path)));
            }
            chips.add(chipNode);
        }
        root.add(chips);
        DefaultMutableTreeNode sets = new DefaultMutableTreeNode(new FileTreeNode(project.getWorkingPath(), "Common Genetic Datasets"));
        for (CommonGenetFileSet set : project.getCommonGenetFileSetList()) {
            sets.add(new DefaultMutableTreeNode(new FileTreeNode(set.getPedigreeFileName(), set.getName())));
        }
        root.add(sets);
        DefaultMutableTreeNode integrations = new DefaultMutableTreeNode(new FileTreeNode(project.getWorkingPath(), "Integrations"));
        for (Integration integration : project.getIntegrationList()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileTreeNode(integration.getResultPath(), integration.getName()));
            for (String chrom : integration.getChromResult()) {
                node.add(new DefaultMutableTreeNode(new FileTreeNode(integration.getResultPath(), "Chromosome " + chrom)));
            }
            // The HapMap individual count node is added only when the label list is non-null and
            // non-empty.
            if (integration.getHapIndivLabels() != null && integration.getHapIndivLabels().size() > 0) {
                node.add(new DefaultMutableTreeNode(new FileTreeNode(integration.getResultPath(), "HapMap individuals: "
                        + integration.getHapIndivLabels().size())));
            }
            integrations.add(node);
        }
        root.add(integrations);
        projectTree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows expand, so the loop also reaches the nested rows and expands
        // every level.
        for (int i = 0; i < projectTree.getRowCount(); i++) {
            projectTree.expandRow(i);
        }
    }

    public javax.swing.JTree getProjectTree() {
        return projectTree;
    }

    /**
     * Starts false, so the project actions stay disabled until setProject runs.
     */
    private boolean projectOpened = false;

    /**
     * Becomes true when the project holds at least one integration.
     */
    private boolean exportEnabled = false;

    /**
     * Becomes true when the project holds at least one chip integration.
     */
    private boolean hapIntegrationEnabled = false;

    public boolean isProjectOpened() {
        return projectOpened;
    }

    /**
     * firePropertyChange notifies the framework actions whose enabledProperty is "projectOpened".
     */
    public void setProjectOpened(boolean b) {
        boolean old = projectOpened;
        projectOpened = b;
        firePropertyChange("projectOpened", old, b);
    }

    public boolean isExportEnabled() {
        return exportEnabled;
    }

    public boolean isHapIntegrationEnabled() {
        return hapIntegrationEnabled;
    }

    /**
     * Enables the actions that need an integration: export and removal.
     */
    public void switchExort(final boolean b) {
        // The change is queued on the event thread, so isExportEnabled still returns the old value
        // right after this returns.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                boolean old = exportEnabled;
                exportEnabled = b;
                firePropertyChange("exportEnabled", old, b);
            }
        });
    }

    /**
     * Enables the HapMap integration actions, which need a chip integration.
     */
    public void switchHapIntegration(final boolean b) {
        // Queued in the same way as switchExort, for the "hapIntegrationEnabled" property.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                boolean old = hapIntegrationEnabled;
                hapIntegrationEnabled = b;
                firePropertyChange("hapIntegrationEnabled", old, b);
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Starts with an empty root until a project is set.
        projectTree = new javax.swing.JTree(new DefaultMutableTreeNode());
        jScrollPane2 = new javax.swing.JScrollPane();
        briefTextPane = new javax.swing.JTextPane();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        javax.swing.JMenu integrationMenu = new javax.swing.JMenu();
        javax.swing.JMenu exportMenu = new javax.swing.JMenu();
        javax.swing.JMenu resourceMenu = new javax.swing.JMenu();
        javax.swing.JMenu toolsMenu = new javax.swing.JMenu();
        statusPanel = new javax.swing.JPanel();
        statusMessageLabel = new javax.swing.JLabel();
        runningIconLabel = new javax.swing.JLabel();
        downloadProgressBar = new javax.swing.JProgressBar();

        ResourceMap resourceMap = getResourceMap();
        // The action map is built from this view's @Action methods. The names given to
        // addMenuItems must match those method names.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(IGG3App.class).getContext().getActionMap(IGG3View.class, this);

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setPreferredSize(new java.awt.Dimension(900, 600));
        mainPanel.setLayout(new java.awt.BorderLayout());
        // Gives the tree 260 pixels on the left; the text pane takes the rest.
        jSplitPane1.setDividerLocation(260);
        jSplitPane1.setName("jSplitPane1"); // NOI18N
        projectTree.setName("projectTree"); // NOI18N
        jScrollPane1.setViewportView(projectTree);
        jSplitPane1.setLeftComponent(jScrollPane1);
        briefTextPane.setEditable(false);
        briefTextPane.setName("briefTextPane"); // NOI18N
        jScrollPane2.setViewportView(briefTextPane);
        jSplitPane1.setRightComponent(jScrollPane2);
        mainPanel.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N
        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N
        // Each null in the list becomes a separator between menu groups.
        addMenuItems(fileMenu, actionMap, "newProject", "openProject", "saveProject", null, "addChipFiles",
                "addCommonGenetDataset", null, "quit");
        menuBar.add(fileMenu);
        integrationMenu.setText(resourceMap.getString("integrationMenu.text")); // NOI18N
        integrationMenu.setName("integrationMenu"); // NOI18N
        addMenuItems(integrationMenu, actionMap, "integrateWholeGenome", "integrateHapMap", "integrateHapMapPhase",
                "removeIntegration");
        menuBar.add(integrationMenu);
        exportMenu.setText(resourceMap.getString("exportMenu.text")); // NOI18N
        exportMenu.setName("exportMenu"); // NOI18N
        addMenuItems(exportMenu, actionMap, "exportIntegration");
        menuBar.add(exportMenu);
        resourceMenu.setText(resourceMap.getString("resourceMenu.text")); // NOI18N
        resourceMenu.setName("resourceMenu"); // NOI18N
        addMenuItems(resourceMenu, actionMap, "downloadChipAnnotation", "downloaddbSNPAnnotation", "downloadHapMapAnnotation");
        menuBar.add(resourceMenu);
        toolsMenu.setText(resourceMap.getString("toolsMenu.text")); // NOI18N
        toolsMenu.setName("toolsMenu"); // NOI18N
        addMenuItems(toolsMenu, actionMap, "generateSample", "convertABAllele");
        menuBar.add(toolsMenu);

        statusPanel.setName("statusPanel"); // NOI18N
        statusPanel.setLayout(new java.awt.BorderLayout(6, 0));
        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N
        statusPanel.add(statusMessageLabel, java.awt.BorderLayout.CENTER);
        runningIconLabel.setName("runningIconLabel"); // NOI18N
        statusPanel.add(runningIconLabel, java.awt.BorderLayout.WEST);
        downloadProgressBar.setName("downloadProgressBar"); // NOI18N
        downloadProgressBar.setStringPainted(true);
        // Hidden until setDownloadVisible(true) is called.
        downloadProgressBar.setVisible(false);
        statusPanel.add(downloadProgressBar, java.awt.BorderLayout.EAST);

        // Hands the panel, menu bar and status bar to the framework frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    /**
     * Adds a menu item for each action name; null adds a separator.
     */
    private void addMenuItems(javax.swing.JMenu menu, javax.swing.ActionMap actionMap, String... actionNames) {
        for (String actionName : actionNames) {
            if (actionName == null) {
                menu.addSeparator();
            } else {
                javax.swing.JMenuItem menuItem = new javax.swing.JMenuItem();
                // Text, icon and enabled state come from the named action.
                menuItem.setAction(actionMap.get(actionName)); // NOI18N
                menuItem.setName(actionName + "MenuItem"); // NOI18N
                menu.add(menuItem);
            }
        }
    }

    // Variables declaration
    private javax.swing.JTextPane briefTextPane;
    /**
     * Hidden by default; see setDownloadVisible and getDownloadProgressBar.
     */
    private javax.swing.JProgressBar downloadProgressBar;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    /**
     * Its model is replaced on each refreshProjectTree.
     */
    private javax.swing.JTree projectTree;
    private javax.swing.JLabel runningIconLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
}

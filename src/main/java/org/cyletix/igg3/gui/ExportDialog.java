/*
 * Collects the export choices in a dialog, packs them into an ExportSetting and hands a
 * RoutineGenetExporter to a background ExportTask. export() checks the required fields and parses
 * the folder, the trimming interval and the region text; any parse error stops before the dialog
 * hides. The task loads the integration's common pedigrees into the shared pedigree, dispatches on
 * the chosen format name through the static export method, and unloads them in a finally block.
 * Results and errors go to the main view, the info log and a message box.
 */
package org.cyletix.igg3.gui;

import cern.colt.list.LongArrayList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.controller.RoutineGenetExporter;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.Integration;
import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * Exports an integration to one of the analysis formats, with the quality control and the traits
 * chosen here.
 */
public class ExportDialog extends javax.swing.JDialog {

    /**
     * The formats of the format box; export() has one branch for each.
     */
    static final String[] FORMATS = {"PLINK", "PLINK Binary", "Merlin", "Merlin by Chromosome", "HapMap Genotype",
        "Mega2", "LINKAGE", "SOLAR", "BIMBAM", "Haploview", "Beagle", "PHASE", "IMPUTE"};

    /**
     * Also the choices of the combo editor in the trait table's type column; the first entry is
     * the type each new row starts with.
     */
    static final String[] TRAIT_TYPES = {"Affection Status", "Quantitative Trait", "Covariate"};

    /**
     * Choices of the trimming type box; the selected string is passed to the setting as is.
     */
    static final String[] TRIMMING_TYPES = {"Physical Map", "Genetic Map"};

    /**
     * Runs the export of the named format and returns its message.
     */
    static String export(RoutineGenetExporter exporter, String format) throws Exception {
        // Dispatch is by exact string match, so each entry of FORMATS must equal one branch;
        // renaming only one side sends that format to the exception below.
        if (format.equals("PLINK")) {
            return exporter.exportPlink();
        } else if (format.equals("PLINK Binary")) {
            return exporter.exportPlinkBinaryGenotypeFormat();
        } else if (format.equals("Merlin")) {
            return exporter.exportMerlin();
        } else if (format.equals("Merlin by Chromosome")) {
            return exporter.exportMerlinByChromsome();
        } else if (format.equals("HapMap Genotype")) {
            return exporter.exportHapMapGenotypeFile();
        } else if (format.equals("Mega2")) {
            return exporter.exportMega2();
        } else if (format.equals("LINKAGE")) {
            return exporter.exportLinkage();
        } else if (format.equals("SOLAR")) {
            return exporter.exportSolar();
        } else if (format.equals("BIMBAM")) {
            return exporter.exportBIMBAM();
        } else if (format.equals("Haploview")) {
            return exporter.exportHaploview();
        } else if (format.equals("Beagle")) {
            return exporter.exportBeagle();
        } else if (format.equals("PHASE")) {
            return exporter.exportPhase();
        } else if (format.equals("IMPUTE")) {
            return exporter.exportImpute();
        }
        // ExportTask catches this like any other export error and shows its text.
        throw new Exception("Unknown format " + format);
    }

    /**
     * Rows: export (Boolean), trait name, trait type, value written for HapMap individuals.
     */
    private DefaultTableModel traitTableModel = new DefaultTableModel() {

        // Column 0 as Boolean makes JTable draw and edit the export flag as a tick box; the other
        // columns render as text.
        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        // The trait name is fixed; the flag, the type and the HapMap value can be edited.
        @Override
        public boolean isCellEditable(int row, int column) {
            return column != 1;
        }
    };

    public ExportDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
    }

    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts are looked up as the component name plus ".text" and button actions by method
        // name, so the names passed to the helpers below must match the resource keys and the
        // @Action methods.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(IGG3App.class).getContext().getResourceMap(ExportDialog.class);
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(IGG3App.class).getContext().getActionMap(ExportDialog.class, this);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        JLabel jLabel1 = label(resourceMap, "jLabel1");
        // The box shares GlobalVariables.allIntegrationModel, so it lists the application's
        // integrations and its selection is that shared model's selection.
        integrationComboBox = new JComboBox(GlobalVariables.allIntegrationModel);
        integrationComboBox.setName("integrationComboBox"); // NOI18N
        JLabel jLabel2 = label(resourceMap, "jLabel2");
        formatComboBox = new JComboBox(FORMATS);
        formatComboBox.setName("formatComboBox"); // NOI18N
        JLabel jLabel3 = label(resourceMap, "jLabel3");
        folderTextField = textField(resourceMap, "folderTextField");
        JButton jButton1 = button(actionMap, "choosePath", "jButton1");
        JLabel jLabel4 = label(resourceMap, "jLabel4");
        prefixTextField = textField(resourceMap, "prefixTextField");

        JPanel jPanel1 = new JPanel();
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        removeBadMendelCheckBox = checkBox(resourceMap, "removeBadMendelCheckBox");
        removeMissingAllCheckBox = checkBox(resourceMap, "removeMissingAllCheckBox");
        correctFreqCheckBox = checkBox(resourceMap, "correctFreqCheckBox");
        JLabel jLabel5 = label(resourceMap, "jLabel5");
        trimmingTypeComboBox = new JComboBox(TRIMMING_TYPES);
        trimmingTypeComboBox.setName("trimmingTypeComboBox"); // NOI18N
        JLabel jLabel6 = label(resourceMap, "jLabel6");
        trimmingIntervalTextField = textField(resourceMap, "trimmingIntervalTextField");
        // The quality-control panel has two rows: the three check boxes, then the trimming type
        // and interval, the interval field held at 60 pixels.
        GroupLayout qcLayout = new GroupLayout(jPanel1);
        jPanel1.setLayout(qcLayout);
        qcLayout.setAutoCreateGaps(true);
        qcLayout.setHorizontalGroup(qcLayout.createParallelGroup()
                .addGroup(qcLayout.createSequentialGroup().addComponent(removeBadMendelCheckBox).addComponent(removeMissingAllCheckBox).addComponent(correctFreqCheckBox))
                .addGroup(qcLayout.createSequentialGroup().addComponent(jLabel5).addComponent(trimmingTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(jLabel6).addComponent(trimmingIntervalTextField, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)));
        qcLayout.setVerticalGroup(qcLayout.createSequentialGroup()
                .addGroup(qcLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(removeBadMendelCheckBox).addComponent(removeMissingAllCheckBox).addComponent(correctFreqCheckBox))
                .addGroup(qcLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel5).addComponent(trimmingTypeComboBox)
                .addComponent(jLabel6).addComponent(trimmingIntervalTextField)));

        numberAlleleCheckBox = checkBox(resourceMap, "numberAlleleCheckBox");

        // Four columns; their order must match the four values export() reads from each row.
        traitTableModel.setColumnIdentifiers(new Object[]{resourceMap.getString("traitTable.columnModel.title0"),
                    resourceMap.getString("traitTable.columnModel.title1"), resourceMap.getString("traitTable.columnModel.title2"),
                    resourceMap.getString("traitTable.columnModel.title3")}); // NOI18N
        // the first trait is ticked, as PLINK's .ped and .fam hold one phenotype column
        for (String trait : GlobalVariables.currentProject.getPhenotypeNames()) {
            traitTableModel.addRow(new Object[]{traitTableModel.getRowCount() == 0, trait, TRAIT_TYPES[0], "0"});
        }
        traitTable = new JTable(traitTableModel);
        traitTable.setName("traitTable"); // NOI18N
        // Only the type column gets a combo editor, so types stay within TRAIT_TYPES; the HapMap
        // value column keeps the default text editor.
        traitTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox(TRAIT_TYPES)));
        JScrollPane jScrollPane1 = new JScrollPane(traitTable);
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jScrollPane1.border.title"))); // NOI18N

        JLabel jLabel7 = label(resourceMap, "jLabel7");
        geneticMapTextField = textField(resourceMap, "geneticMapTextField");
        geneticMapTextField.setToolTipText(resourceMap.getString("geneticMapTextField.toolTipText")); // NOI18N
        JButton jButton2 = button(actionMap, "chooseGeneticMap", "jButton2");
        JLabel jLabel8 = label(resourceMap, "jLabel8");
        regionTextField = textField(resourceMap, "regionTextField");
        regionTextField.setToolTipText(resourceMap.getString("regionTextField.toolTipText")); // NOI18N
        JButton jButton3 = button(actionMap, "export", "jButton3");
        JButton jButton4 = button(actionMap, "cancel", "jButton4");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels stand in one column beside their fields; below come the QC panel, the allele
        // check box, the trait table, which takes any extra space, and the buttons at the right.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup().addComponent(jLabel1).addComponent(jLabel2).addComponent(jLabel3).addComponent(jLabel4).addComponent(jLabel7).addComponent(jLabel8))
                .addGroup(layout.createParallelGroup().addComponent(integrationComboBox).addComponent(formatComboBox)
                .addGroup(layout.createSequentialGroup().addComponent(folderTextField, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE).addComponent(jButton1))
                .addComponent(prefixTextField)
                .addGroup(layout.createSequentialGroup().addComponent(geneticMapTextField).addComponent(jButton2))
                .addComponent(regionTextField)))
                .addComponent(jPanel1).addComponent(numberAlleleCheckBox).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(jButton3).addComponent(jButton4)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(integrationComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel2).addComponent(formatComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel3).addComponent(folderTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jButton1))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel4).addComponent(prefixTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel7).addComponent(geneticMapTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jButton2))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel8).addComponent(regionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(numberAlleleCheckBox)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButton3).addComponent(jButton4)));

        // Sizes the dialog from the preferred sizes set above.
        pack();
    }

    private static JLabel label(ResourceMap resourceMap, String name) {
        JLabel label = new JLabel(resourceMap.getString(name + ".text")); // NOI18N
        label.setName(name); // NOI18N
        return label;
    }

    private static JTextField textField(ResourceMap resourceMap, String name) {
        JTextField textField = new JTextField(resourceMap.getString(name + ".text")); // NOI18N
        textField.setName(name); // NOI18N
        return textField;
    }

    private static JCheckBox checkBox(ResourceMap resourceMap, String name) {
        JCheckBox checkBox = new JCheckBox(resourceMap.getString(name + ".text")); // NOI18N
        checkBox.setName(name); // NOI18N
        return checkBox;
    }

    /**
     * The button takes its text, icon and behaviour from the named action.
     */
    private static JButton button(javax.swing.ActionMap actionMap, String action, String name) {
        JButton button = new JButton(actionMap.get(action)); // NOI18N
        button.setName(name); // NOI18N
        return button;
    }

    /**
     * Reads the regions text: "chrom" for a whole chromosome or "chrom:start-end" in bp, separated
     * by spaces, commas or semicolons. Returns null when the text is blank.
     */
    static Map<String, LongArrayList> parseRegions(String text) {
        // Blank text gives null rather than an empty map, and that null is what the setting
        // receives.
        if (text.trim().length() == 0) {
            return null;
        }
        Map<String, LongArrayList> regions = new HashMap<String, LongArrayList>();
        // Splits on runs of spaces, commas or semicolons: "1:100-200, X" gives "1:100-200" and
        // "X".
        for (String region : text.trim().split("[\\s,;]+")) {
            // Splits on colon or hyphen: "1:100-200" gives [1, 100, 200], "2:500" gives [2, 500]
            // and "X" gives [X].
            String[] cells = region.split("[:-]");
            // Several regions on one chromosome append to one list, so each list holds start and
            // end pairs in the order typed.
            if (regions.get(cells[0]) == null) {
                regions.put(cells[0], new LongArrayList());
            }
            // A missing start becomes 0 and a missing end Long.MAX_VALUE, so "X" covers the whole
            // chromosome and "2:500" runs from 500 on; a non-number throws NumberFormatException,
            // which export() shows.
            regions.get(cells[0]).add(cells.length > 1 ? Long.parseLong(cells[1]) : 0);
            regions.get(cells[0]).add(cells.length > 2 ? Long.parseLong(cells[2]) : Long.MAX_VALUE);
        }
        return regions;
    }

    /**
     * BlockingScope.ACTION disables this action while the returned task runs, so a second export
     * cannot start meanwhile; a null return starts nothing and leaves the dialog shown.
     */
    @Action(block = Task.BlockingScope.ACTION)
    public Task export() {
        Integration integration = (Integration) integrationComboBox.getSelectedItem();
        // Only integration, folder and prefix are required; the genetic map and the regions may
        // stay blank.
        if (integration == null || folderTextField.getText().trim().length() == 0
                || prefixTextField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please choose an integration, a folder and a file prefix!", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
        ExportSetting exportSetting = new ExportSetting();
        try {
            File folder = new File(folderTextField.getText().trim());
            // Creates the folder and any missing parents before its path is resolved.
            folder.mkdirs();
            // The path is stored canonical and ends with the separator, so a file name appended to
            // it lands inside the folder.
            exportSetting.setExportPath(folder.getCanonicalPath() + File.separator);
            // The interval must parse as a number, such as "0" or "0.5"; blank or other text
            // throws.
            exportSetting.setTrimmingInterval(Double.parseDouble(trimmingIntervalTextField.getText().trim()));
            exportSetting.setSelectedRegions(parseRegions(regionTextField.getText()));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        exportSetting.setPrefixFileName(prefixTextField.getText().trim());
        exportSetting.setTrimingType((String) trimmingTypeComboBox.getSelectedItem());
        exportSetting.setRemoveBadMendel(removeBadMendelCheckBox.isSelected());
        exportSetting.setRemoveMissingAll(removeMissingAllCheckBox.isSelected());
        exportSetting.setCorrectAnnoFreq(correctFreqCheckBox.isSelected());
        exportSetting.setNumberAllele(numberAlleleCheckBox.isSelected());
        // A cell still being edited has not written its value to the model; stopping the editor
        // commits it, so a box just ticked or a value just typed is read below.
        if (traitTable.isEditing()) {
            traitTable.getCellEditor().stopCellEditing();
        }
        // Only ticked rows become trait entries, in table order, each as name, type and HapMap
        // value.
        for (int i = 0; i < traitTableModel.getRowCount(); i++) {
            if (Boolean.TRUE.equals(traitTableModel.getValueAt(i, 0))) {
                exportSetting.addTraitProper(new String[]{(String) traitTableModel.getValueAt(i, 1),
                            (String) traitTableModel.getValueAt(i, 2), (String) traitTableModel.getValueAt(i, 3)});
            }
        }
        RoutineGenetExporter exporter = new RoutineGenetExporter();
        exporter.setExportSetting(exportSetting);
        exporter.setIntegration(integration);
        // The path is passed trimmed; a blank field passes an empty string.
        exporter.setGeneticMapFile(geneticMapTextField.getText().trim());
        // The dialog is hidden, not disposed, before the task is handed to the framework to run.
        setVisible(false);
        return new ExportTask(org.jdesktop.application.Application.getInstance(IGG3App.class), exporter,
                integration, (String) formatComboBox.getSelectedItem());
    }

    /**
     * Runs one export off the event thread; doInBackground fills infor and startTime, which
     * succeeded then reads.
     */
    private class ExportTask extends Task<Object, Void> {

        RoutineGenetExporter exporter;
        Integration integration;
        String format;
        String infor;
        long startTime;

        ExportTask(org.jdesktop.application.Application app, RoutineGenetExporter exporter, Integration integration,
                String format) {
            super(app);
            this.exporter = exporter;
            this.integration = integration;
            this.format = format;
        }

        /**
         * Failures are shown here, so the task always ends in succeeded(); infor stays null then.
         */
        @Override
        protected Object doInBackground() {
            // Taken before the pedigrees load, so the reported time includes reading them.
            startTime = System.currentTimeMillis();
            GlobalVariables.mainView.setBriefRunningIcons("start.gif");
            GlobalVariables.mainView.setBriefRunningInfor("Exporting " + integration.getName() + " to " + format);
            try {
                // the individuals of the common datasets are in the pedigree only while exporting
                File commonPed = new File(integration.getResultPath(), "ped");
                // The common pedigrees are the file named ped in the integration's result path;
                // when present, its individuals are added to the shared current pedigree for this
                // export only.
                if (commonPed.exists()) {
                    GlobalVariables.currentPedFile.readCommonPedigrees(commonPed.getPath());
                }
                // The inner finally unloads those pedigrees even when the export throws, so later
                // work does not see them.
                try {
                    infor = export(exporter, format);
                } finally {
                    if (commonPed.exists()) {
                        GlobalVariables.currentPedFile.unloadCommonPedigrees();
                    }
                }
            } catch (Exception ex) {
                // The error is logged and shown from here, and infor stays null, so succeeded adds
                // nothing.
                GlobalVariables.addInforLog(ex.toString());
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
            // Null is returned in every case; the outcome is carried by infor instead.
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            // Null means the export failed and was already reported, so the icon and status are
            // left as they are.
            if (infor == null) {
                return;
            }
            GlobalVariables.mainView.setBriefRunningIcons("time.gif");
            // Elapsed milliseconds are divided by 1000.0 for seconds with a fraction: 12345 ms
            // shows as 12.345 Seconds.
            GlobalVariables.mainView.setBriefRunningInfor(infor + "\nThe Overall Lapsed Time: "
                    + (System.currentTimeMillis() - startTime) / 1000.0 + " Seconds.", true);
            GlobalVariables.addInforLog(infor);
            JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), infor, "Message",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Closes the dialog without exporting.
     */
    @Action
    public void cancel() {
        dispose();
    }

    @Action
    public void choosePath() {
        JFileChooser fDialog = new IGGJFileChooser();
        fDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            folderTextField.setText(fDialog.getSelectedFile().getPath());
            // The chosen folder itself is remembered, while chooseGeneticMap remembers the map
            // file's parent folder.
            GlobalVariables.lastAccessedPath = fDialog.getSelectedFile().getPath();
        }
    }

    @Action
    public void chooseGeneticMap() {
        JFileChooser fDialog = new IGGJFileChooser();
        if (fDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            geneticMapTextField.setText(fDialog.getSelectedFile().getPath());
            GlobalVariables.lastAccessedPath = fDialog.getSelectedFile().getParent();
        }
    }

    /**
     * Assigned in initComponents, which the constructor runs first, and read by export() when it
     * builds the setting.
     */
    private JComboBox integrationComboBox;
    private JComboBox formatComboBox;
    private JTextField folderTextField;
    private JTextField prefixTextField;
    private JCheckBox removeBadMendelCheckBox;
    private JCheckBox removeMissingAllCheckBox;
    private JCheckBox correctFreqCheckBox;
    private JComboBox trimmingTypeComboBox;
    private JTextField trimmingIntervalTextField;
    private JCheckBox numberAlleleCheckBox;
    private JTable traitTable;
    private JTextField geneticMapTextField;
    private JTextField regionTextField;
}

/*
 * Lets the user build a new HapMap-based integration from an existing chip integration plus a list
 * of HapMap genotype files, and shows the physical regions that integration is limited to. The
 * constructor and the dataset combo box both render the selected Integration's per-chromosome
 * regions into the text area. addFile and addHapMapPhaseFile append file paths to the shared list
 * model and then re-check every listed name for a population token, a consistent name suffix and
 * the chosen strand label. integrateHapMap starts a background task that clones the source
 * integration, checks file and annotation coverage, runs HapMapGenotypeIntegrator and registers
 * the result with the project and main view.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.ActionMap;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.controller.HapMapGenotypeIntegrator;
import org.cyletix.igg3.controller.ResourceManager;
import org.cyletix.igg3.entity.Integration;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.Task;

/**
 * This dialog provides option to integrate chip data with HapMap dataset with constraint regions if desired.
 */
public class IntegrateHapMapDialog extends JDialog implements Constants{

    /** Creates new form IntegrateHapMapDialog */
    public IntegrateHapMapDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
        /** set description */
        Object item = GlobalVariables.chipIntegrationModel.getElementAt(0);
        if(item!=null){
            Integration intgr = (Integration)item;
            StringBuilder strRegion = new StringBuilder();
            try{
                List<String> chrList = intgr.getChromResult();
                // With an empty region map nothing is written, so the text area keeps whatever
                // text it already had.
                if(intgr.getPhysicalRegionMap().size()>0){
                    for(int i = 0; i<chrList.size(); i++){
                        String chroInfo = chrList.get(i);
                        strRegion.append("Chr");
                        strRegion.append(chroInfo);
                        // The map key is the text of the chromosome entry before its first space;
                        // for an entry "1 (more)" the key is "1". An entry with no space makes
                        // substring(0, -1) throw, and a key with no array gives null, which throws
                        // at .length; both cases end in the catch below.
                        long[] physicalRegions = intgr.getPhysicalRegionMap().get(chroInfo.substring(0, chroInfo.indexOf(' ')));
                        // The array holds start/end pairs, so {100, 200, 500, 900} is two regions;
                        // with an odd length the last value is dropped by the integer division.
                        int regionNum = physicalRegions.length/2;
                        for(int j = 0; j<regionNum; j++){
                            // -9 in both slots marks a region covering the whole chromosome; for
                            // {-9,-9} the line reads "Chr1 ... whole chrom.".
                            if(physicalRegions[j*2]==-9&&physicalRegions[j*2+1]==-9){
                                strRegion.append(" whole chrom.");
                            }else{
                                // An end of -9 means open-ended and is written back into the array
                                // taken from the map as Long.MAX_VALUE, so {100,-9} prints "
                                // [100,9223372036854775807]bp".
                                if(physicalRegions[j*2+1]==-9) physicalRegions[j*2+1] = Long.MAX_VALUE;
                                strRegion.append(" [");
                                strRegion.append(physicalRegions[j*2]);
                                strRegion.append(",");
                                strRegion.append(physicalRegions[j*2+1]);
                                strRegion.append("]bp");
                            }
                        }
                        // Each chromosome entry becomes one line of the text area.
                        strRegion.append('\n');
                    }
                    regionsTextArea.setText(strRegion.toString());
                }
            }catch(Exception ex){
                // Any exception while formatting is shown as an error dialog over the main frame;
                // the text area is then left unchanged.
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // initComponents builds and lays out the form; it runs from the constructor, after field
        // initializers, so hapmapGenotypeFileListModel already exists when the JList is created
        // with it.
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        integratedDatasetComboBox = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();
        integrationNameTextField = new javax.swing.JTextField();
        jPanel39 = new javax.swing.JPanel();
        jScrollPane21 = new javax.swing.JScrollPane();
        genotypeFileList = new javax.swing.JList(hapmapGenotypeFileListModel);
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        matchComboBox = new javax.swing.JComboBox();
        jLabel5 = new javax.swing.JLabel();
        strandComboBox = new javax.swing.JComboBox();
        jLabel4 = new javax.swing.JLabel();
        genomeVersionComboBox = new javax.swing.JComboBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        regionsTextArea = new javax.swing.JTextArea();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Titles, label texts and tooltips are looked up by keys such as "Form.title" in the
        // resource map for this class.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(IGG3App.class).getContext().getResourceMap(IntegrateHapMapDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);

        jPanel2.setName("jPanel2"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        // The combo box shares the global allIntegrationModel, so its items change wherever that
        // model is edited; each selection fires integratedDatasetComboBoxActionPerformed.
        integratedDatasetComboBox.setModel(GlobalVariables.allIntegrationModel);
        integratedDatasetComboBox.setName("integratedDatasetComboBox"); // NOI18N
        integratedDatasetComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                integratedDatasetComboBoxActionPerformed(evt);
            }
        });

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N

        integrationNameTextField.setText(resourceMap.getString("integrationNameTextField.text")); // NOI18N
        integrationNameTextField.setName("integrationNameTextField"); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(integratedDatasetComboBox, GroupLayout.PREFERRED_SIZE, 327, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(integrationNameTextField, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)
                        .addGap(95, 95, 95))))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(integrationNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(integratedDatasetComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        jPanel39.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel39.border.title"))); // NOI18N
        jPanel39.setName("jPanel39"); // NOI18N

        jScrollPane21.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jScrollPane21.setName("jScrollPane21"); // NOI18N

        genotypeFileList.setName("genotypeFileList"); // NOI18N
        jScrollPane21.setViewportView(genotypeFileList);

        // Buttons are bound by action name to the @Action methods of this instance; the names
        // passed to get must match those method names exactly, or the button receives no action.
        ActionMap actionMap = org.jdesktop.application.Application.getInstance(IGG3App.class).getContext().getActionMap(IntegrateHapMapDialog.class, this);
        jButton3.setAction(actionMap.get("addFile")); // NOI18N
        jButton3.setToolTipText(resourceMap.getString("jButton3.toolTipText")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N

        jButton4.setAction(actionMap.get("removeFile")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N

        // Bound to the method of this exact name, dwonloadHapMap.
        jButton5.setAction(actionMap.get("dwonloadHapMap")); // NOI18N
        jButton5.setToolTipText(resourceMap.getString("jButton5.toolTipText")); // NOI18N
        jButton5.setName("jButton5"); // NOI18N

        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N

        // These item strings are compared literally in doInBackground: "Match Available Regions"
        // sets region matching, any other item sets SNP matching.
        matchComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Match Available Regions", "Match Available SNPs" }));
        matchComboBox.setName("matchComboBox"); // NOI18N

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N

        // Index 1, "All Reverse/-", switches strandLabel to "rs"; index 0 keeps "fwd".
        strandComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "All Forward/+", "All Reverse/-" }));
        strandComboBox.setName("strandComboBox"); // NOI18N
        strandComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                strandComboBoxActionPerformed(evt);
            }
        });

        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N

        // doInBackground maps these strings to reference genome versions 36, 37 and 35; an item
        // text change here needs the same change there.
        genomeVersionComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Build 36", "Build 37", "Build 35" }));
        genomeVersionComboBox.setName("genomeVersionComboBox"); // NOI18N

        GroupLayout jPanel39Layout = new GroupLayout(jPanel39);
        jPanel39.setLayout(jPanel39Layout);
        jPanel39Layout.setHorizontalGroup(
            jPanel39Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel39Layout.createSequentialGroup()
                .addGroup(jPanel39Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel39Layout.createSequentialGroup()
                        .addComponent(jScrollPane21)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel39Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel39Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(matchComboBox, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(strandComboBox, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(genomeVersionComboBox, 0, 77, Short.MAX_VALUE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel39Layout.setVerticalGroup(
            jPanel39Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel39Layout.createSequentialGroup()
                .addGroup(jPanel39Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(matchComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5)
                    .addComponent(strandComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4)
                    .addComponent(genomeVersionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel39Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel39Layout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addComponent(jButton5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 81, Short.MAX_VALUE)
                        .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                        .addGap(48, 48, 48)
                        .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                        .addGap(41, 41, 41))
                    .addGroup(jPanel39Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane21, GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE))))
        );

        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jScrollPane1.border.title"))); // NOI18N
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        regionsTextArea.setColumns(20);
        regionsTextArea.setRows(5);
        regionsTextArea.setName("regionsTextArea"); // NOI18N
        jScrollPane1.setViewportView(regionsTextArea);

        jButton1.setAction(actionMap.get("integrateHapMap")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jButton2.setAction(actionMap.get("cancel")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(81, 81, 81)
                        .addComponent(jButton1)
                        .addGap(142, 142, 142)
                        .addComponent(jButton2))
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel39, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel39, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addContainerGap())
        );

        // pack sizes the non-resizable dialog from the preferred sizes set by the two GroupLayouts
        // above.
        pack();
    }

    /**
     * Re-renders the region text for whichever integration is selected; a null selection leaves
     * the text untouched.
     */
    private void integratedDatasetComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        Object item = integratedDatasetComboBox.getSelectedItem();
        if(item!=null){
            Integration intgr = (Integration)item;
            StringBuilder strRegion = new StringBuilder();
            try{
                List<String> chrList = intgr.getChromResult();
                // Same rule as in the constructor: an empty region map writes nothing.
                if(intgr.getPhysicalRegionMap().size()>0){
                    for(int i = 0; i<chrList.size(); i++){
                        String chroInfo = chrList.get(i);
                        strRegion.append("Chr");
                        strRegion.append(chroInfo);
                        // Key is the text before the first space of the chromosome entry; a
                        // missing space or missing key throws and is reported by the catch.
                        long[] physicalRegions = intgr.getPhysicalRegionMap().get(chroInfo.substring(0, chroInfo.indexOf(' ')));
                        int regionNum = physicalRegions.length/2;
                        for(int j = 0; j<regionNum; j++){
                            if(physicalRegions[j*2]==-9&&physicalRegions[j*2+1]==-9){
                                strRegion.append(" whole chrom.");
                            }else{
                                // Overwrites an open end (-9) in the stored array with
                                // Long.MAX_VALUE before printing it.
                                if(physicalRegions[j*2+1]==-9) physicalRegions[j*2+1] = Long.MAX_VALUE;
                                strRegion.append(" [");
                                strRegion.append(physicalRegions[j*2]);
                                strRegion.append(",");
                                strRegion.append(physicalRegions[j*2+1]);
                                strRegion.append("]bp");
                            }
                        }
                        strRegion.append('\n');
                    }
                    // The text is replaced wholesale, one line per chromosome entry.
                    regionsTextArea.setText(strRegion.toString());
                }
            }catch(Exception ex){
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
/**
 * Substring that every listed file name is expected to contain; also read by the task to decide
 * forward versus reverse integration.
 */
String strandLabel = "fwd";
    private void strandComboBoxActionPerformed(java.awt.event.ActionEvent evt) {
        // Only index 1 selects "rs"; every other index falls back to "fwd".
        if(strandComboBox.getSelectedIndex()==1){
            strandLabel = "rs";
        }else{
            strandLabel = "fwd";
        }
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Standalone launcher that opens the dialog modally on the event thread with a throwaway
        // parent frame.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                IntegrateHapMapDialog dialog = new IntegrateHapMapDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the window ends the whole JVM, which suits only this standalone
                        // launch.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Hides the dialog without disposing it, so the file list and field values are still there if
     * it is shown again.
     */
    @Action
    public void cancel() {
        this.setVisible(false);
    }
    /**
     * Initialized with the instance, before the constructor body runs, so initComponents can hand
     * it to the JList.
     */
    DefaultListModel hapmapGenotypeFileListModel = new DefaultListModel();
    @Action
    public void addFile() {
        // The chooser opens in the last accessed path when one is set and non-blank, otherwise in
        // the JFileChooser default directory.
        JFileChooser fDialog = null;
        if(GlobalVariables.lastAccessedPath!=null&&GlobalVariables.lastAccessedPath.trim().length()>0){
            fDialog = new JFileChooser(GlobalVariables.lastAccessedPath);
        }else
        fDialog = new JFileChooser();
        fDialog.setMultiSelectionEnabled(true);
        fDialog.setDialogTitle("Load HapMap genotype files");
        int result = fDialog.showOpenDialog(this);
        if(result==JFileChooser.APPROVE_OPTION){
            try{
                File[] files = fDialog.getSelectedFiles();
                int fileLength = files.length;
                StringBuilder badFileName = new StringBuilder();
                StringBuilder discordantVersion = new StringBuilder();
                StringBuilder fwdInfor = new StringBuilder();
                badFileName.append("The following files may be not HapMap genotype file(s) and will not be parsed:\n");
                int orgLen = badFileName.length();
                // New paths are appended without a duplicate check, so picking the same file twice
                // lists it twice.
                for(int i = 0; i<fileLength; i++)hapmapGenotypeFileListModel.addElement(files[i].getCanonicalPath());
                TreeSet<String> extendNames = new TreeSet<String>();
                for(int k = 0; k<hapmapGenotypeFileListModel.size(); k++){
                    // The checks below read every list entry, earlier ones included, with its
                    // directory part stripped.
                    String fileName = (String) hapmapGenotypeFileListModel.get(k);
                    // If no separator is present, lastIndexOf gives -1 and the +1 keeps the whole
                    // string.
                    fileName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
                    // A name without the current strand label, "fwd" by default, is collected for
                    // the not-forward warning.
                    if(fileName.indexOf(strandLabel)<0) {
                        fwdInfor.append(fileName);
                        fwdInfor.append('\n');
                    }
                    boolean found = false;
                    // Only the first population entry found in the name counts; a name containing
                    // none is reported as a bad file.
                    for(int i = 0; i< HAPMAP_POPULATIONS.length; i++){
                        int pos = fileName.indexOf( HAPMAP_POPULATIONS[i]);
                        if(pos<0) continue;
                        found = true;
                        // The suffix from the population token onward stands for the file version;
                        // with token P, "g_chr1_P_x.txt" and "g_chr2_P_x.txt" both give "P_x.txt"
                        // and count as one version, while the sorted set stores each distinct
                        // suffix once.
                        if(!extendNames.contains(fileName.substring(pos))) extendNames.add(fileName.substring(pos));
                        break;
                    }
                    if(!found) {
                        badFileName.append(fileName);
                        badFileName.append('\n');
                    }
                }
                // orgLen is the header length, so a longer builder means at least one bad name was
                // appended.
                if(orgLen<badFileName.length()){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), badFileName.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                // The bad-name error above is shown on its own; of the checks that follow, at most
                // one message appears, in this order of precedence, and "File(s) Loaded" appears
                // only when none applies.
                if(extendNames.size()>1){
                    String info = extendNames.size()+" different versions of genotype files are found!\n More than 1 version at a time may lead to inconsistant integration!!";
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), info, "Error", JOptionPane.ERROR_MESSAGE);
                }else if(discordantVersion.length()>0){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                        "The version of the following file may be discordant with you select:\n"+discordantVersion.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
                }else if(fwdInfor.length()>0){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                        "The following files are not forward format, which may result in wrong integration:\n"+fwdInfor.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
                }else
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), "File(s) Loaded", "Message", JOptionPane.INFORMATION_MESSAGE);
            }catch(Exception ex){
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }else {
            // A cancelled or failed chooser adds nothing to the list.
            JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), "Loading Cancelled", "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Single-file form of addFile: it appends one canonical path, then runs the same checks over
     * the whole list and ends with the same message order, naming the file on success.
     */
    public void addHapMapPhaseFile(File file){
        try{
                StringBuilder badFileName = new StringBuilder();
                StringBuilder discordantVersion = new StringBuilder();
                StringBuilder fwdInfor = new StringBuilder();
                badFileName.append("The following files may be not HapMap genotype file(s) and will not be parsed:\n");
                int orgLen = badFileName.length();
                // getCanonicalPath may throw IOException; the catch then reports it and the file
                // is not added.
                hapmapGenotypeFileListModel.addElement(file.getCanonicalPath());
                TreeSet<String> extendNames = new TreeSet<String>();
                for(int k = 0; k<hapmapGenotypeFileListModel.size(); k++){
                    String fileName = (String) hapmapGenotypeFileListModel.get(k);
                    fileName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
                    if(fileName.indexOf(strandLabel)<0) {
                        fwdInfor.append(fileName);
                        fwdInfor.append('\n');
                    }
                    boolean found = false;
                    for(int i = 0; i< HAPMAP_POPULATIONS.length; i++){
                        int pos = fileName.indexOf( HAPMAP_POPULATIONS[i]);
                        if(pos<0) continue;
                        found = true;
                        if(!extendNames.contains(fileName.substring(pos))) extendNames.add(fileName.substring(pos));
                        break;
                    }
                    if(!found) {
                        badFileName.append(fileName);
                        badFileName.append('\n');
                    }
                }
                if(orgLen<badFileName.length()){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), badFileName.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                if(extendNames.size()>1){
                    String info = extendNames.size()+" different versions of genotype files are found!\n More than 1 version at a time may lead to inconsistant integration!!";
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), info, "Error", JOptionPane.ERROR_MESSAGE);
                }else if(discordantVersion.length()>0){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                        "The version of the following file may be discordant with you select:\n"+discordantVersion.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
                }else if(fwdInfor.length()>0){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                        "The following files are not forward format, which may result in wrong integration:\n"+fwdInfor.toString(), "Warning", JOptionPane.WARNING_MESSAGE);
                }else
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), file.getName()+" Loaded", "Message", JOptionPane.INFORMATION_MESSAGE);
            }catch(Exception ex){
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
    }

    @Action
    public void removeFile() {
        // getSelectedIndices returns indices in ascending order, so removal runs from the highest
        // down; with {1,3} selected, index 3 goes first and index 1 still points at the intended
        // entry, whereas removing 1 first would shift the old entry 3 to index 2.
        int[] selectedIx = genotypeFileList.getSelectedIndices();
        for(int i = selectedIx.length-1; i>=0; i--){
            hapmapGenotypeFileListModel.removeElementAt(selectedIx[i]);
        }
    }

    /**
     * BlockingScope.ACTION disables this action while the returned task runs, so the button cannot
     * start a second integration at the same time.
     */
    @Action(block=Task.BlockingScope.ACTION)
    public Task integrateHapMap() {
        return new IntegrateHapMapTask(Application.getInstance(IGG3App.class));
    }
    /**
     * Runs the integration off the event thread; doInBackground does the work and sets
     * realSuccess, and succeeded reports the timing only when that flag is true.
     */
    private class IntegrateHapMapTask extends Task<Object, Void> {

        /**
         * Set true only after integration and registration complete, since every early return and
         * the catch leave it false.
         */
        private boolean realSuccess = false;
        private long startTime = 0l;
        private long endTime = 0l;

        IntegrateHapMapTask(Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            // The platform separator is used to split and rebuild the result path of the new
            // integration.
            String curFS = System.getProperty("file.separator");
            Integration intgr = (Integration)integratedDatasetComboBox.getSelectedItem();
            // Literal comparison with the first combo item; the second item yields false, which
            // selects SNP matching.
            boolean toMatchRegion = matchComboBox.getSelectedItem().toString().equals("Match Available Regions");
            boolean isForward = true;
            // isForward follows the label set by strandComboBoxActionPerformed, not the combo box
            // itself.
            if(strandLabel.equals("rs")) isForward = false;
            // Only integrations not already marked as HapMap sets are accepted as a source.
            if(intgr.isHapMapSet()){
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), intgr.getName()+" is not a pure chip file integration!", "Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            try{
                // The clone becomes the new integration: renamed from the text field, marked as a
                // HapMap set and with its chromosome results cleared, while intgr is also handed
                // to the integrator below.
                Integration newIngetrate = (Integration) intgr.clone();
                newIngetrate.setName(integrationNameTextField.getText());
                newIngetrate.setHapMapSet(true);
                newIngetrate.getChromResult().clear();
                String newPath = newIngetrate.getResultPath();
                // The result path is the directory part of the source path plus the new name; with
                // "/" as separator, "/data/chipRun" becomes "/data" + "/" + name. A path with no
                // separator makes substring(0, -1) throw, and the catch reports it.
                newPath = newPath.substring(0, newPath.lastIndexOf(curFS));
                newIngetrate.setResultPath(newPath+curFS+newIngetrate.getName());

                List<String> chroms = new ArrayList<String>();
                List<String> fileList = new ArrayList<String>();
                // Takes a snapshot of the listed paths so the integrator works from a fixed list.
                for(int i = 0; i<hapmapGenotypeFileListModel.size(); i++){
                    fileList.add((String) hapmapGenotypeFileListModel.get(i));
                }

                // When isAvailableIntegrationName returns true the task stops and asks for a
                // different name; only a false result lets it go on.
                boolean availableName = GlobalVariables.currentProject.isAvailableIntegrationName(integrationNameTextField.getText());
                if(availableName){
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), "Please set a new integration name!", "Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                StringBuilder msg = new StringBuilder();
                HapMapGenotypeIntegrator integrator = new HapMapGenotypeIntegrator(newIngetrate, intgr);
                // checkGenotyeFileCompletion writes its report into msg and is given chroms, the
                // list later passed to the annotation check; true means the files are complete and
                // only an information message is shown.
                if(integrator.checkGenotyeFileCompletion(fileList, msg, chroms)){//perfect
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), msg.toString(), "Information", JOptionPane.INFORMATION_MESSAGE);
                }else{
                    //check and ask for confirmation
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), msg.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                    Object[] options = {"Yes, and go on", "Stop now!"};
                    int response = JOptionPane.showOptionDialog(GlobalVariables.currentApplication.getMainFrame(),
                                                                    "Ignore chromosomes with missing files?",
                                                                    "Message",
                                                                    JOptionPane.DEFAULT_OPTION,
                                                                    JOptionPane.INFORMATION_MESSAGE,
                                                                    null,     //do not use a custom Icon
                                                                    options,  //the titles of buttons
                                                                    options[0]); //default button title
                    // Index 1 is "Stop now!". Closing the option dialog returns
                    // JOptionPane.CLOSED_OPTION (-1), which stops as well.
                    if (response==1 || response==JOptionPane.CLOSED_OPTION) {
                        return null;
                    }
                }
                // The dialog is hidden before the annotation check and the long-running
                // integration; an early return after this point leaves it hidden.
                setVisible(false);
                ResourceManager resourceManager = new ResourceManager();
                // A non-empty result lists the chromosomes lacking annotation files and stops the
                // task on either answer.
                String unAvailableFile = resourceManager.checkUnavailableHapAnnotFiles(chroms);
                if(unAvailableFile.length()>0){
                    Object[] options = {"Donwload dbSNP Annotation", "CANCEL"};
                    int response = JOptionPane.showOptionDialog(GlobalVariables.currentApplication.getMainFrame(),
                                                                    "The following chromsomes have no annotaion data:\n"+unAvailableFile,
                                                                    "Message",
                                                                    JOptionPane.DEFAULT_OPTION,
                                                                    JOptionPane.INFORMATION_MESSAGE,
                                                                    null,     //do not use a custom Icon
                                                                    options,  //the titles of buttons
                                                                    options[0]); //default button title
                    // Index 1 is "CANCEL", and closing the dialog (-1) cancels as well; the first
                    // option opens the download dialog. Both branches end the task here without
                    // integrating, so the integration has to be started again once the annotation
                    // files are present.
                    if (response==1 || response==JOptionPane.CLOSED_OPTION) {
                        return null;
                    }
                    GlobalVariables.mainView.specifyHapMapFiles(unAvailableFile);
                    GlobalVariables.mainView.openDownloadHapDialog();
                    return null;
                }

                // Timing starts here, so time spent in the dialogs above is left out of the
                // elapsed time reported by succeeded.
                startTime = System.currentTimeMillis();
                GlobalVariables.mainView.setBriefRunningIcons("start.gif");
                GlobalVariables.mainView.setBriefRunningInfor("Integrating HapMap genotype. Please wait...\n");
                GlobalVariables.addInforLog("Integrating HapMap genotype. Please wait...\n");
                // Maps the item text to a build number; an item matching none of the three leaves
                // the integrator at its own default.
                if(genomeVersionComboBox.getSelectedItem().toString().equals("Build 35")) integrator.setReferenceGenomeVersion(35);
                else if(genomeVersionComboBox.getSelectedItem().toString().equals("Build 37")) integrator.setReferenceGenomeVersion(37);
                else if(genomeVersionComboBox.getSelectedItem().toString().equals("Build 36")) integrator.setReferenceGenomeVersion(36);
                // Runs the merge with the chosen region-or-SNP matching and strand direction.
                integrator.integrate(toMatchRegion, isForward);

                GlobalVariables.mainView.setBriefRunningInfor("Genotypes of these questionable SNPs (detailed in Log files) are ignored!\n");

                // The new integration is added to the project and the main view tree only after
                // integrate returns without throwing.
                GlobalVariables.currentProject.addAIntegration(newIngetrate);
                GlobalVariables.mainView.addIntegrationNodes(newIngetrate);
                realSuccess = true;
            }catch(Exception ex){
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }

        @Override
        protected void succeeded(Object result) {
            if(realSuccess){
                StringBuilder inforString = new StringBuilder();
                inforString.append("The Overall Lapsed Time: ");
                endTime = System.currentTimeMillis();
                // Milliseconds to seconds: 12345 ms elapsed prints "12.345".
                inforString.append((endTime - startTime)/(1000.0));
                inforString.append(" Seconds.");
                inforString.append('\n');
                GlobalVariables.mainView.setBriefRunningIcons("time.gif");
                GlobalVariables.mainView.setBriefRunningInfor("The integration proccess is finished. "+inforString.toString());
                GlobalVariables.addInforLog(inforString.toString());
            }
        }
    }

    @Action
    public void dwonloadHapMap() {
        // The browser dialog is created on first use with this dialog as an argument and reused on
        // later clicks.
        if (webBrowserDialog == null) {
            webBrowserDialog = new WebBrowserDialog(GlobalVariables.currentApplication.getMainFrame(), true, this);
            webBrowserDialog.setLocationRelativeTo(GlobalVariables.currentApplication.getMainFrame());
        }
        IGG3App.getApplication().show(webBrowserDialog);
    }
    /**
     * Null until dwonloadHapMap first runs.
     */
    JDialog webBrowserDialog;
    // Variables declaration
    private javax.swing.JComboBox genomeVersionComboBox;
    private javax.swing.JList genotypeFileList;
    private javax.swing.JComboBox integratedDatasetComboBox;
    private javax.swing.JTextField integrationNameTextField;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel39;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane21;
    private javax.swing.JComboBox matchComboBox;
    private javax.swing.JTextArea regionsTextArea;
    private javax.swing.JComboBox strandComboBox;
}

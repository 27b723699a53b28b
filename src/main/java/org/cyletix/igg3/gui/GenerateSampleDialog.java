/*
 * A Swing dialog where the user builds a list of chip types, each paired with a subject count,
 * picks an output folder and starts generating sample pedigree and chip data. addTypes and
 * removeChipTypes edit a shared list model of "type Subjects Number: N" strings. generate starts a
 * background task that splits those strings back into pairs, hides the dialog and checks
 * annotation files through the resource manager. If files are missing, it hands off to the main
 * view's download step; otherwise it calls the generator for the pedigree file and, unless
 * pedigree-only is checked, the chip files. Elapsed time is reported to the main view and log only
 * when that work finished.
 */
package org.cyletix.igg3.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.controller.ResourceManager;
import org.cyletix.igg3.util.IGGTestDataGenerator;
import org.jdesktop.application.Action;
import org.jdesktop.application.Task;

public class GenerateSampleDialog extends javax.swing.JDialog implements
		Constants {
	/**
	 * Shared by the visible list, addTypes, removeChipTypes and GenerateTask; each entry is "type
	 * Subjects Number: N", and GenerateTask splits on that exact separator, so the format written
	 * in addTypes must stay in step with it.
	 */
	DefaultListModel chipTypeListModel = new DefaultListModel();
	/**
	 * Used only to find chip annotation files that are not available before generating.
	 */
	ResourceManager resourceManager = new ResourceManager();

	/**
	 * Creates new form GenerateSampleDialog
	 */
	public GenerateSampleDialog(java.awt.Frame parent, boolean modal) {
		// initComponents must run first because it creates chipTypeComboBox, which the loops below
		// fill.
		super(parent, modal);
		initComponents();
		setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
		// AFFY_CHIPS entries are added before ILLUMINA_CHIPS entries, so the combo lists them in
		// that order.
		for (int i = 0; i < AFFY_CHIPS.length; i++)
			chipTypeComboBox.addItem(AFFY_CHIPS[i]);
		for (int i = 0; i < ILLUMINA_CHIPS.length; i++)
			chipTypeComboBox.addItem(ILLUMINA_CHIPS[i]);

	}

	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		subNumberTextField = new javax.swing.JTextField();
		jLabel2 = new javax.swing.JLabel();
		chipTypeComboBox = new javax.swing.JComboBox();
		jButton1 = new javax.swing.JButton();
		jButton2 = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		folderTextField = new javax.swing.JTextField();
		jButton3 = new javax.swing.JButton();
		onlyPedigreeCheckBox = new javax.swing.JCheckBox();
		overwriteCheckBox = new javax.swing.JCheckBox();
		jButton4 = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		chipList = new javax.swing.JList();
		jButton5 = new javax.swing.JButton();

		// Closing the window disposes the dialog, whereas cancel only hides it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Texts are looked up by keys of the form "componentName.text" in the resource map for
		// this class.
		org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application
				.getInstance(IGG3App.class).getContext()
				.getResourceMap(GenerateSampleDialog.class);
		setTitle(resourceMap.getString("Form.title")); // NOI18N
		setName("Form"); // NOI18N
		setResizable(false);

		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		subNumberTextField.setText(resourceMap
				.getString("subNumberTextField.text")); // NOI18N
		subNumberTextField.setName("subNumberTextField"); // NOI18N

		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
		jLabel2.setName("jLabel2"); // NOI18N

		chipTypeComboBox.setName("chipTypeComboBox"); // NOI18N

		// The action map built for this instance wraps the @Action methods, keyed by method name,
		// so each button calls the method of that name.
		javax.swing.ActionMap actionMap = org.jdesktop.application.Application
				.getInstance(IGG3App.class).getContext()
				.getActionMap(GenerateSampleDialog.class, this);
		jButton1.setAction(actionMap.get("generate")); // NOI18N
		jButton1.setName("jButton1"); // NOI18N

		jButton2.setAction(actionMap.get("cancel")); // NOI18N
		jButton2.setName("jButton2"); // NOI18N

		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		folderTextField.setText(resourceMap.getString("folderTextField.text")); // NOI18N
		folderTextField.setName("folderTextField"); // NOI18N

		jButton3.setAction(actionMap.get("choosePath")); // NOI18N
		jButton3.setName("jButton3"); // NOI18N

		onlyPedigreeCheckBox.setText(resourceMap
				.getString("onlyPedigreeCheckBox.text")); // NOI18N
		// LEFT puts the label text to the left of the box.
		onlyPedigreeCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
		onlyPedigreeCheckBox.setName("onlyPedigreeCheckBox"); // NOI18N

		overwriteCheckBox.setText(resourceMap.getString("overwriteCheckBox.text")); // NOI18N
		overwriteCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
		overwriteCheckBox.setName("overwriteCheckBox"); // NOI18N

		jButton4.setAction(actionMap.get("addTypes")); // NOI18N
		jButton4.setName("jButton4"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		// The list shows chipTypeListModel directly, so adds and removes on the model appear at
		// once.
		chipList.setModel(chipTypeListModel);
		chipList.setName("chipList"); // NOI18N
		jScrollPane1.setViewportView(chipList);

		jButton5.setAction(actionMap.get("removeChipTypes")); // NOI18N
		jButton5.setName("jButton5"); // NOI18N

		// Rows from top to bottom: chip type combo; subject number field with the add button; the
		// chip list; the two check boxes with the remove button; the folder field with the browse
		// button; then generate and cancel.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
								layout.createSequentialGroup().addComponent(onlyPedigreeCheckBox).addGap(
										30, 30, 30).addComponent(overwriteCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
										97, Short.MAX_VALUE).addComponent(jButton5, GroupLayout.PREFERRED_SIZE, 31,
										GroupLayout.PREFERRED_SIZE).addGap(27, 27, 27)).addGroup(
												GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup().addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(
												GroupLayout.Alignment.LEADING,
												layout.createSequentialGroup().addComponent(jLabel2).addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED).addComponent(chipTypeComboBox,
																0, 298, Short.MAX_VALUE)).addGroup(
																		GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup().addComponent(jLabel3).addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED).addGroup(
																		layout.createParallelGroup(GroupLayout.Alignment.LEADING,
																false).addGroup(layout.createSequentialGroup().addComponent(jButton1).addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(
																		jButton2)).addComponent(folderTextField,
																GroupLayout.PREFERRED_SIZE, 295, GroupLayout.PREFERRED_SIZE)).addGap(
																		6, 6, 6).addComponent(jButton3, GroupLayout.PREFERRED_SIZE,
																31, GroupLayout.PREFERRED_SIZE)).addComponent(jScrollPane1,
																GroupLayout.Alignment.LEADING,
														GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE).addGroup(
																layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED).addComponent(
																		subNumberTextField, GroupLayout.PREFERRED_SIZE, 128,
																		GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
																		162, Short.MAX_VALUE).addComponent(jButton4, GroupLayout.PREFERRED_SIZE,
																		26, GroupLayout.PREFERRED_SIZE))).addGap(26, 26, 26)))));
		// Gives jButton4 and jButton5 the same width; the linkSize below does the same for height.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				jButton4, jButton5 });
		// The vertical group repeats the same row order; the list's scroll pane is the only row
		// allowed to grow.
		layout
				.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(
														jLabel2).addComponent(chipTypeComboBox,
														GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(
														jLabel1).addComponent(subNumberTextField,
														GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE).addComponent(jButton4,
														GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
												jScrollPane1, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
												layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(
														layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(
																onlyPedigreeCheckBox).addComponent(overwriteCheckBox)).addComponent(
														jButton5, GroupLayout.PREFERRED_SIZE, 24,
														GroupLayout.PREFERRED_SIZE)).addPreferredGap(
														LayoutStyle.ComponentPlacement.RELATED).addGroup(
																layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(
																		jLabel3).addComponent(folderTextField,
																		GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE).addComponent(jButton3))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
												layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(
														jButton1).addComponent(jButton2)).addContainerGap()));
		// Gives jButton4 and jButton5 the same height, matching the horizontal link above.
		layout
				.linkSize(SwingConstants.VERTICAL, new Component[] { jButton4,
						jButton5 });

		// Sizes the dialog to the preferred layout; since it is not resizable, this is its final
		// size.
		pack();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Standalone launcher for the dialog on the event thread; closing its window ends the
		// whole JVM.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				GenerateSampleDialog dialog = new GenerateSampleDialog(
						new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * BlockingScope.ACTION disables the generate action while its task runs, so a second run
	 * cannot start until the first ends.
	 */
	@Action(block = Task.BlockingScope.ACTION)
	public Task generate() {
		return new GenerateTask(org.jdesktop.application.Application
				.getInstance(IGG3App.class));
	}

	/**
	 * Always returns null, so realSuccess carries the outcome: succeeded runs even after an early
	 * return or a caught exception and must check it.
	 */
	private class GenerateTask extends org.jdesktop.application.Task<Object, Void> {
		/**
		 * Set only after generation calls return without throwing.
		 */
		boolean realSuccess = false;
		/**
		 * Set just before generation, so the annotation check and any prompts are not counted in
		 * the reported time.
		 */
		long startTime;
		long endTime;

		GenerateTask(org.jdesktop.application.Application app) {
			super(app);
		}

		protected Object doInBackground() {
			try {
				// An empty list stops here with an error message and no generation.
				int typeNumber = chipTypeListModel.size();
				if (typeNumber == 0) {
					JOptionPane.showMessageDialog(
							GlobalVariables.currentApplication.getMainFrame(),
							"Please add chip types first!", "Error",
							JOptionPane.ERROR_MESSAGE);
					return null;
				}
				ArrayList<String[]> types = new ArrayList();
				List<String> chipTypes = new ArrayList<String>();
				String[] items;
				for (int i = 0; i < typeNumber; i++) {
					String chipType = chipTypeListModel.get(i).toString();
					// For example "T Subjects Number: 100" becomes ["T", "100"]; the whole array
					// goes to the generator unchanged.
					items = chipType.split(" Subjects Number: ");
					types.add(items);
					// Only the trimmed type name is used for the annotation check.
					chipTypes.add(items[0].trim());
				}
				if (chipTypes.size() == 0) {
					JOptionPane.showMessageDialog(
							GlobalVariables.currentApplication.getMainFrame(),
							"Please add chip type and subject number first!", "Error",
							JOptionPane.ERROR_MESSAGE);
					return null;
				}
				// Hidden, not disposed, so the list and settings remain if the user reopens the
				// dialog.
				GenerateSampleDialog.this.setVisible(false);
				// A non-empty result lists the missing annotation files and diverts to the
				// download prompt below.
				String unAvailableFile = resourceManager.checkUnavailableChipAnnotFiles(chipTypes);
				
				if (unAvailableFile.length() > 0) {
					Object[] options = { "Donwload Chip Annotation", "CANCEL" };
					int response = JOptionPane.showOptionDialog(
							GlobalVariables.currentApplication.getMainFrame(),
							"The following annotaion data are not availalbe:\n"
									+ unAvailableFile, "Message",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, options,
							options[0]);
					// Index 1 is "CANCEL". Closing the option window returns -1, which cancels as
					// well.
					if (response == 1 || response == JOptionPane.CLOSED_OPTION)
						return null;
					// After handing the missing files to the main view's download step, the task
					// ends without generating; the user must run generate again.
					GlobalVariables.mainView.specifyChipAnnotFiles(unAvailableFile);
					GlobalVariables.mainView.openDonloadChipAnnot();
					return null;
				}
				startTime = System.currentTimeMillis();
				GlobalVariables.mainView.setBriefRunningIcons("start.gif");
				// The folder text is passed as typed, with no check here that it exists.
				String path = folderTextField.getText();
				IGGTestDataGenerator generator = new IGGTestDataGenerator(types);
				generator.generateSimplePedFile(path);
				// Chip files are skipped when pedigree-only is checked; the overwrite choice is
				// passed straight to the generator.
				if (onlyPedigreeCheckBox.isSelected() == false)
					generator.generateChipFiles(path, overwriteCheckBox.isSelected());
				realSuccess = true;

			} catch (Exception ex) {
				// Any failure is shown as its toString text; realSuccess stays false, so succeeded
				// reports nothing.
				JOptionPane.showMessageDialog(
						GlobalVariables.currentApplication.getMainFrame(),
						ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			return null;
		}

		/**
		 * Runs after doInBackground returns; reports only when realSuccess was set, giving elapsed
		 * time to the main view's status area and the info log.
		 */
		protected void succeeded(Object result) {
			if (realSuccess == false)
				return;
			StringBuffer inforString = new StringBuffer();
			inforString.append("The Overall Lapsed Time: ");
			endTime = System.currentTimeMillis();
			// Milliseconds are divided by 1000.0 to get fractional seconds, e.g. 2500 ms gives
			// 2.5.
			inforString.append((endTime - startTime) / 1000.0);
			inforString.append(" Seconds.\n");

			GlobalVariables.mainView.setBriefRunningIcons("time.gif");
			GlobalVariables.mainView.setBriefRunningInfor(
					"The generating proccess is finished. "
							+ inforString.toString(),true);
			GlobalVariables.addInforLog(inforString.toString());
		}
	}

	/**
	 * Only hides the dialog; its list model and fields keep their contents.
	 */
	@Action
	public void cancel() {
		this.setVisible(false);
	}

	@Action
	public void choosePath() {
		// IGGJFileChooser opens at the last accessed path when one is set; only folders can be
		// chosen here.
		JFileChooser fDialog = new IGGJFileChooser();
		fDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		String chipType = (String) chipTypeComboBox.getSelectedItem();
		fDialog.setDialogTitle("Load folder for sample data");
		int result = fDialog.showOpenDialog(this);
		try {
			// The canonical path can throw an IOException, which the catch below shows in an error
			// box; cancelling the chooser leaves the field unchanged.
			if (result == JFileChooser.APPROVE_OPTION)
				this.folderTextField.setText(fDialog.getSelectedFile()
						.getCanonicalPath());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(
					GlobalVariables.currentApplication.getMainFrame(), ex
							.toString(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	@Action
	public void addTypes() {
		// The subject number is appended as typed, without validation, and the same type may be
		// added more than once.
		String chipType = chipTypeComboBox.getSelectedItem().toString();
		chipTypeListModel.addElement(chipType + " Subjects Number: "
				+ this.subNumberTextField.getText());
	}

	@Action
	public void removeChipTypes() {
		int[] selectedIx = this.chipList.getSelectedIndices();
		// Removes from the highest selected index down, because getSelectedIndices is ascending
		// and removing a lower index first would shift the later ones; with [1, 3], removing 1
		// first would move item 3 to index 2.
		for (int i = selectedIx.length - 1; i >= 0; i--)
			chipTypeListModel.removeElementAt(selectedIx[i]);
	}

	/**
	 * Created in initComponents and read by the actions above.
	 */
	private JList chipList;
	private JComboBox chipTypeComboBox;
	private JTextField folderTextField;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton4;
	private JButton jButton5;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JScrollPane jScrollPane1;
	private JCheckBox onlyPedigreeCheckBox;
	private JCheckBox overwriteCheckBox;
	private JTextField subNumberTextField;

}

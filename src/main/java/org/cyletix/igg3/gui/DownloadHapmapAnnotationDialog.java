/*
 * Shows a dialog that lists the HapMap annotation archives on a remote download server, with their
 * sizes, and downloads the ones the user ticks into a local folder. The constructor builds the
 * table and starts HapDownloadWorker, which fetches each archive's size in the background. Its
 * done() hands the rows to the table model and sets loaded, which specifySelection waits for.
 * downloadSelected returns a DownloadSelectedTask that compares remote sizes with the sizes
 * recorded in GlobalVariables.resourceFileSize. After the user confirms, it downloads the changed
 * archives through a shared HTTP client and a two-thread pool, then refreshes the main view.
 */
package org.cyletix.igg3.gui;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.util.download.HttpClient4API;
import org.cyletix.util.download.HttpClient4DownloadTaskProgressBar;
import org.cyletix.util.download.HttpClient4TaskBeanProgressBar;
import org.cyletix.util.thread.TaskQueue;
import org.cyletix.util.thread.ThreadPool;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * Each table row is an Object[4] holding the archive name, a version label, a size text and a
 * Boolean selection flag; column 3 must always hold a Boolean because downloadSelected and the
 * task unbox it with a cast.
 */
public class DownloadHapmapAnnotationDialog extends JDialog implements Constants {
	/**
	 * Creates new form
	 */
	public DownloadHapmapAnnotationDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// The list and model are created before initComponents because initComponents hands
		// listTableModel to the JTable.
		listTableData = new ArrayList<Object[]>();
		listTableModel = new ArrayListObjectArrayTableModel();
		initComponents();

		setIconImage(GUIUtil.readImageIcon("igg.png").getImage());

		String[] titles = new String[] { "Chromosome", "Version", "Size", "Select" };

		// The four titles line up with the four slots of each row array.
		listTableModel.setTitle(titles);
		// Runs after initComponents because it writes to checkLabel; the rows arrive later, when
		// the worker finishes.
		retrieveResourceInfor();
		setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
	}

	/**
	 * Marks rows whose name is in the newline-separated list, without clearing rows already
	 * ticked; a call made before the worker has finished loading does nothing. For "chr2\nchr1"
	 * the names are sorted to {chr1, chr2} so binarySearch can test each row name. Lines are not
	 * trimmed, so each must equal column 0 exactly.
	 */
	public void specifySelection(String annotaionFileNames) {
		if (!loaded) {
			return;
		}
		if (annotaionFileNames == null || annotaionFileNames.trim().length() == 0) {
			return;
		}
		String names[] = annotaionFileNames.split("\n");
		Arrays.sort(names);
		for (int i = 0; i < listTableData.size(); i++) {
			String item = (String) listTableData.get(i)[0];
			if (Arrays.binarySearch(names, item) >= 0) {
				listTableData.get(i)[3] = new Boolean(true);
			}
		}
		// The model is told the whole table changed so the checkboxes redraw with the new flags.
		listTableModel.fireTableStructureChanged();
	}

	private void retrieveResourceInfor() {
		// retrieving resource info from the server

		checkLabel.setText("Checking...");
		// Clearing first keeps a repeated call from appending a second copy of every row.
		listTableData.clear();

		SwingWorker worker = new HapDownloadWorker();
		worker.execute();

	}

	private ArrayList<Object[]> listTableData = null;

	private ArrayListObjectArrayTableModel listTableModel = null;

	/**
	 * doInBackground runs off the event thread and only appends to listTableData; the list reaches
	 * the model in done(), on the event thread.
	 */
	private class HapDownloadWorker extends SwingWorker {
		@Override
		protected Object doInBackground() {
			String urlFile = "";
			long urlFileSize;
			int checkNum = Constants.HAPMAP_ANNO.length;
			try {
				for (int i = 0; i < checkNum; i++) {
					Object[] item = new Object[4];
					// One row per entry of Constants.HAPMAP_ANNO, in that order, and each row
					// starts unselected.
					item[0] = Constants.HAPMAP_ANNO[i];
					item[1] = "III";
					urlFile = "http://igg-server.example:13080/iggweb/download/";
					urlFile += "hapmap/" + Constants.HAPMAP_ANNO[i] + ".zip";
					urlFileSize = HttpClient4API.getContentLength(urlFile);
					// Integer division gives whole kilobytes, so 150000 bytes shows as "146k".
					urlFileSize /= 1024L;
					item[2] = String.valueOf(urlFileSize) + "k";
					item[3] = new Boolean(false);
					listTableData.add(item);

				}
			} catch (Exception ex) {
				// A failed size lookup ends the loop; rows added before it stay in the list.
				JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
						ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			}

			return null;
		}

		@Override
		protected void done() {
			try {

				// done() also runs after the background step caught an error, so loaded becomes
				// true with whatever rows were gathered.
				listTableModel.setDataList(listTableData);
				listTableModel.fireTableStructureChanged();
				checkLabel.setText("Ready");
				loaded = true;

			} catch (Exception ex) {
				JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
						ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	// Variables declaration - do not modify
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JButton jButton4;
	private JLabel checkLabel;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTable hapmapAnnoFilesTable;

	// End of variables declaration

	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				DownloadHapmapAnnotationDialog dialog = new DownloadHapmapAnnotationDialog(new JFrame(), true);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	/**
	 * Set only in HapDownloadWorker.done(); specifySelection ignores calls while it is false.
	 */
	private boolean loaded = false;

	/**
	 * Places the table in a scroll pane with the select-all button above it and the status label
	 * and unselect-all button below, and puts the download and cancel buttons under the panel.
	 */
	private void initComponents() {

		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		hapmapAnnoFilesTable = new JTable();
		jButton1 = new JButton();
		jButton2 = new JButton();
		checkLabel = new JLabel();
		jButton3 = new JButton();
		jButton4 = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Title and label text and font come from the resource map under these component names.
		ResourceMap resourceMap = Application.getInstance(IGG3App.class).getContext()
				.getResourceMap(DownloadHapmapAnnotationDialog.class);
		setTitle(resourceMap.getString("Form.title")); // NOI18N
		setName("Form"); // NOI18N
		setResizable(false);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Hapmap Annotations"));
		jPanel1.setName("jPanel1"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		hapmapAnnoFilesTable.setModel(listTableModel);

		hapmapAnnoFilesTable.setName("hapmapAnnoFilesTable"); // NOI18N
		jScrollPane1.setViewportView(hapmapAnnoFilesTable);

		// Buttons get their actions by method name from this map, so "selectAll", "unSelectAll",
		// "downloadSelected" and "cance" must match the @Action methods; renaming one breaks its
		// button.
		ActionMap actionMap = Application.getInstance(IGG3App.class).getContext()
				.getActionMap(DownloadHapmapAnnotationDialog.class, this);

		jButton1.setAction(actionMap.get("selectAll")); // NOI18N
		jButton1.setName("jButton1"); // NOI18N

		jButton2.setAction(actionMap.get("unSelectAll")); // NOI18N
		jButton2.setName("jButton2"); // NOI18N

		checkLabel.setFont(resourceMap.getFont("checkLabel.font")); // NOI18N
		checkLabel.setText(resourceMap.getString("checkLabel.text")); // NOI18N
		checkLabel.setName("checkLabel"); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(checkLabel, GroupLayout.PREFERRED_SIZE, 195,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 178, Short.MAX_VALUE)
										.addComponent(jButton2))
								.addComponent(jButton1, GroupLayout.Alignment.TRAILING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addComponent(jButton1)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 336, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(checkLabel).addComponent(jButton2))));

		jButton3.setAction(actionMap.get("downloadSelected")); // NOI18N
		jButton3.setName("jButton3"); // NOI18N

		jButton4.setAction(actionMap.get("cance")); // NOI18N
		jButton4.setName("jButton4"); // NOI18N

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(68, 68, 68).addComponent(jButton3)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 199, Short.MAX_VALUE)
						.addComponent(jButton4).addGap(95, 95, 95))
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup().addContainerGap()
								.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGap(10, 10, 10)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jButton3).addComponent(jButton4))
								.addContainerGap()));

		pack();
	}

	@Action
	public void selectAll() {
		// Every row's flag is set to true; unSelectAll below does the same with false.
		for (int i = 0; i < listTableData.size(); i++) {
			listTableData.get(i)[3] = new Boolean(true);
		}
		listTableModel.fireTableStructureChanged();
	}

	@Action
	public void unSelectAll() {
		for (int i = 0; i < listTableData.size(); i++) {
			listTableData.get(i)[3] = new Boolean(false);
		}
		listTableModel.fireTableStructureChanged();
	}

	/**
	 * With ACTION blocking scope the framework blocks this action while the returned task runs.
	 */
	@Action(block = Task.BlockingScope.ACTION)
	public Task downloadSelected() {
		int selectNum = 0;
		for (int i = 0; i < listTableData.size(); i++) {
			Object[] item = listTableData.get(i);
			if ((Boolean) item[3]) {
				selectNum++;
			}
		}

		// With nothing ticked, an error is shown and null is returned, so no task is created.
		if (selectNum == 0) {
			JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
					"Please select files for download!", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return new DownloadSelectedTask(Application.getInstance(IGG3App.class));
	}

	/**
	 * startTime is set just before the downloads begin, and realSuccess becomes true only when
	 * every download ends without a failure; succeeded() reads both.
	 */
	private class DownloadSelectedTask extends Task<Object, Void> {
		DownloadSelectedTask(Application app) {
			super(app);
		}

		long startTime;
		long endTime;
		boolean realSuccess = false;

		@Override
		protected Object doInBackground() {
			ArrayList<String> updatedFiles = new ArrayList<String>();
			ArrayList<String> noNeedFiles = new ArrayList<String>();
			String fileName;
			String urlFile = "";
			// The relative path is resolved against the working directory; mkdir makes only the
			// last level, so "resources" must already exist.
			String localFolder = "resources/hapmap/";
			long urlFileSize;
			Long fileSize;

			File lf = new File(localFolder);
			if (!lf.exists()) {
				lf.mkdir();
			}

			try {

				String downloadRoot = "http://igg-server.example:13080/iggweb/download/";
				for (int i = 0; i < listTableData.size(); i++) {
					Object[] itemObject = listTableData.get(i);
					if ((Boolean) itemObject[3]) {
						fileName = "hapmap/" + itemObject[0] + ".zip";

						urlFile = downloadRoot + fileName;
						urlFileSize = HttpClient4API.getContentLength(urlFile);
						fileSize = GlobalVariables.resourceFileSize.get(fileName);
						// A file is fetched when no local size is recorded under
						// "hapmap/<name>.zip" or the recorded size differs. For example, recorded
						// 2048 and remote 2048 is skipped, while remote 4096 is downloaded.
						if (fileSize == null || fileSize.longValue() != urlFileSize) {
							updatedFiles.add(fileName);
						} else {
							if (fileSize.longValue() == urlFileSize) {
								noNeedFiles.add(fileName);
							}
						}
					}

				}

				if (noNeedFiles.size() > 0) {
					StringBuffer msg = new StringBuffer(
							"No need download the following file(s) since you already have the latest version of them!\n");
					for (int j = 0; j < noNeedFiles.size(); j++) {
						msg.append(noNeedFiles.get(j));
						msg.append('\n');

					}

					JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), msg
							.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);
				}

				// This early return leaves realSuccess false, so the finishing code after the
				// catch block only resets the main view.
				if (updatedFiles.size() == 0) {
					JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
							"Resources have already been the latest! ", "Message",
							JOptionPane.INFORMATION_MESSAGE);
					return null;
				}

				// The dialog is hidden before the confirmation prompt appears.
				setVisible(false);
				StringBuffer infor = new StringBuffer();

				infor.append("The following ");
				infor.append(" data will be downloaded and updated!\n");
				for (int i = 0; i < updatedFiles.size(); i++) {
					infor.append(i + 1);
					infor.append(".  ");
					infor.append(updatedFiles.get(i));
					infor.append("\n");
					// Each entry is appended to the message as a relative name first and then
					// replaced in place by its full URL, so after the loop updatedFiles holds
					// URLs.
					updatedFiles.set(i, downloadRoot + updatedFiles.get(i));

				}

				Object[] options = { "OK", "CANCEL" };
				int response = JOptionPane.showOptionDialog(GlobalVariables.currentApplication
						.getMainFrame(), infor.toString(), "Message", JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
				// The options are {"OK", "CANCEL"}, so CANCEL returns index 1, which equals
				// NO_OPTION; closing the prompt (CLOSED_OPTION) cancels as well.
				if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION) {
					return null;
				}

				startTime = System.currentTimeMillis();

				GlobalVariables.mainView.setBriefRunningIcons("start.gif");
				GlobalVariables.mainView.setStatusMessage("Downloading...");
				GlobalVariables.mainView.setDownloadVisible(true);

				int filesNum = updatedFiles.size();

				// A thread-safe connection manager is needed because one HttpClient is shared by
				// every download task and pool thread.
				ClientConnectionManager cm = new ThreadSafeClientConnManager(
						GlobalVariables.httpParams, GlobalVariables.connectionSchemeRegistry);
				HttpClient httpClient = new DefaultHttpClient(cm, GlobalVariables.httpParams);

				File localFileAddress = new File(localFolder);

				TaskQueue queue = new TaskQueue();
				ArrayList<HttpClient4DownloadTaskProgressBar> downloads = new ArrayList<HttpClient4DownloadTaskProgressBar>();

				for (int i = 0; i < filesNum; i++) {

					HttpClient4TaskBeanProgressBar task = new HttpClient4TaskBeanProgressBar(httpClient);
					task.setDownURL(updatedFiles.get(i));
					// The save name is the text after the last '/', so ".../hapmap/chr1.zip" is
					// saved as "chr1.zip" inside the canonical local folder.
					task.setSaveFile(localFileAddress.getCanonicalPath()
							+ File.separator
							+ updatedFiles.get(i).substring(
									updatedFiles.get(i).lastIndexOf("/") + 1));
					// Each file is split into 10 sections handled by 10 workers, with a 128 KiB
					// (131072-byte) buffer.
					task.setSectionCount(10);
					task.setWorkerCount(10);
					task.setBufferSize(1024 * 128);
					task.setDownloadProgressBar(GlobalVariables.mainView
							.getDownloadProgressBar());
					task.setInforTextPane(GlobalVariables.mainView
							.getBreifTextPane());

					downloads.add(new HttpClient4DownloadTaskProgressBar(task));
					// downloads grows in step with i, so get(i) is the wrapper just added.
					queue.putTask(downloads.get(i));
				}

				ThreadPool pool = new ThreadPool(queue);
				// Two worker threads are attached to the pool, and they draw their tasks from the
				// queue.
				final int MAX_THREAD = 2;
				for (int i = 0; i < MAX_THREAD; i++) {
					pool.addWorkerThread();
				}
				GlobalVariables.mainView
						.setBriefRunningInfor("Updating resource files ...");

				GlobalVariables.addInforLog("Updating resource files ...");

				// Blocks until every queued download ends. Only after that is the connection
				// manager shut down, and realSuccess set unless a download failed.
				pool.jointAllWorkerThread();
				httpClient.getConnectionManager().shutdown();
				// The first recorded failure, in queue order, is thrown into the catch below,
				// which shows it and leaves realSuccess false.
				for (HttpClient4DownloadTaskProgressBar download : downloads) {
					if (download.getFailure() != null) {
						throw download.getFailure();
					}
				}

				realSuccess = true;

			} catch (Exception ex) {
				JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
						ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);

			}

			// Runs after both the normal path and a caught exception, so the status text and
			// download bar are always reset; the downloads are reported only when all succeeded.
			GlobalVariables.mainView.updateChipAnnos();
			// The size in the message counts only the files that were confirmed and downloaded,
			// not the skipped ones.
			if (realSuccess) {
				GlobalVariables.addInforLog(updatedFiles.size()
						+ " file(s) have been downloaded and updated!");
				GlobalVariables.mainView.setBriefRunningInfor(updatedFiles
						.size()
						+ " file(s) have been downloaded and updated!");
				JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
						updatedFiles.size() + " file(s) have been downloaded and updated!", "Message",
						JOptionPane.INFORMATION_MESSAGE);
			}
			GlobalVariables.mainView.setStatusMessage("Ready");
			GlobalVariables.mainView.setDownloadVisible(false);
			GlobalVariables.mainView.updateHapMapAnnos();
			return null;
		}

		@Override
		protected void succeeded(Object result) {
			// Runs on the EDT; reports the elapsed time when the download completed
			if (realSuccess) {
				StringBuffer inforString = new StringBuffer();
				inforString.append("The Overall Lapsed Time: ");
				endTime = System.currentTimeMillis();
				// Dividing by 1000.00 keeps the fraction, so 12345 ms is reported as 12.345
				// seconds.
				inforString.append((endTime - startTime) / 1000.00);
				inforString.append(" Seconds.\n");
				GlobalVariables.mainView.setBriefRunningIcons("time.gif");
				GlobalVariables.mainView.setBriefRunningInfor(
						"The downloading proccess is finished. " + inforString.toString(), true);
				GlobalVariables.addInforLog(inforString.toString());
			}
		}
	}

	/**
	 * Cancel only hides the dialog; it is not disposed, and the loaded rows and selections remain.
	 */
	@Action
	public void cance() {
		setVisible(false);
	}

}

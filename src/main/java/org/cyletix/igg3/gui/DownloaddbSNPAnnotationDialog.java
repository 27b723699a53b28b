/*
 * Lists the annotation archives named in Constants.HAPMAP_ANNO with their remote sizes, lets the
 * user tick some, and downloads the ticked ones into resources/hapmap/. The constructor builds the
 * table and, if GlobalVariables.canConnect2Website is set, starts a SwingWorker that fills the
 * shared listTableData row list. Its done() hands the list to the table model and sets loaded,
 * which specifySelection waits for. downloadSelected compares each ticked file's remote size with
 * GlobalVariables.resourceFileSize and asks for confirmation. It then queues segmented downloads
 * on a two-thread pool and refreshes the main view's annotation lists afterwards.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;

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
import org.jdesktop.application.Task;

public class DownloaddbSNPAnnotationDialog extends javax.swing.JDialog implements Constants {

    private JLabel checkLabel;

    private JTable hapmapAnnoFilesTable;

    private JButton jButton1;

    private JButton jButton2;

    private JButton jButton3;

    private JButton jButton4;

    private JPanel jPanel1;

    private JScrollPane jScrollPane1;

    /**
     * One row per archive, as Object[4]: {name without ".zip", version text, size text such as
     * "1500k", Boolean selected}. The selection loops, the download task and specifySelection all
     * index column 3 as the Boolean and column 0 as the name.
     */
    private List<Object[]> listTableData = null;

    private ArrayListObjectArrayTableModel listTableModel = null;

    /**
     * Set to true only in HapDownloadWorker.done(), so it stays false when no connection was
     * possible and the rows were never fetched.
     */
    private boolean loaded = false;

    public DownloaddbSNPAnnotationDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        listTableData = new ArrayList<Object[]>();
        listTableModel = new ArrayListObjectArrayTableModel();

        initComponents();
        setIconImage(GUIUtil.readImageIcon("igg.png").getImage());

        String[] titles = { "Chromosome", "Version", "Size", "Select" };

        listTableModel.setTitle(titles);

        // The remote lookup only starts when the application has marked the website reachable;
        // otherwise the table stays empty and the label keeps its resource text.
        if (GlobalVariables.canConnect2Website) {
            retrieveResourceInfor();
        }

        this.setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
    }

    /**
     * Ticks every row whose column-0 name appears in the newline-separated argument. It only sets
     * rows to true and never clears one. For example, "b\na" ticks rows named "a" and "b" and
     * leaves the rest as they were. It does nothing before loading has finished or when the
     * argument is null or blank.
     */
    public void specifySelection(String annotaionFileNames) {

        if (!loaded) {
            return;
        }

        if (annotaionFileNames == null || annotaionFileNames.trim().length() == 0) {
            return;
        }

        String[] fileNames = annotaionFileNames.split("\n");
        // Arrays.binarySearch below needs a sorted array; on an unsorted one its result is
        // undefined and matches could be missed.
        java.util.Arrays.sort(fileNames);

        for (int i = 0; i < listTableData.size(); i++) {
            String fileName = (String) listTableData.get(i)[0];

            if (java.util.Arrays.binarySearch(fileNames, fileName) >= 0) {
                listTableData.get(i)[3] = new Boolean(true);
            }
        }

        // A structure-changed event makes the JTable re-read every cell, so the new check marks
        // show.
        listTableModel.fireTableStructureChanged();
    }

    private void retrieveResourceInfor() {

        checkLabel.setText("Checking...");
        // The list is cleared before the worker refills it, so a repeated check does not append a
        // second copy of each row.
        listTableData.clear();
        SwingWorker worker = new HapDownloadWorker();
        worker.execute();
    }

    /**
     * Fetches the content length of each archive in the background, off the event thread, so the
     * dialog can appear while the requests run.
     */
    private class HapDownloadWorker extends SwingWorker<Object, Object> {

        @Override
        protected Object doInBackground() {
            int checkNum = Constants.HAPMAP_ANNO.length;

            try {

                for (int i = 0; i < checkNum; i++) {

                    Object[] item = new Object[4];
                    item[0] = Constants.HAPMAP_ANNO[i];
                    item[1] = "130";
                    // The URL is built from the archive name plus ".zip", the same form that
                    // DownloadSelectedTask later uses for the download.
                    String urlFile = "http://downloads.example:13080/iggweb/download/hapmap/" + Constants.HAPMAP_ANNO[i] + ".zip";

                    long urlFileSize = HttpClient4API.getContentLength(urlFile);

                    // Integer division truncates the byte count to whole kilobytes; for example,
                    // 1,536,500 bytes gives 1500 and is shown as "1500k".
                    urlFileSize = (urlFileSize / 1024);
                    item[2] = String.valueOf(urlFileSize) + "k";
                    item[3] = new Boolean(false);
                    listTableData.add(item);
                }
            } catch (Exception ex) {
                // An exception stops the loop but keeps the rows added so far, and done() still
                // publishes them.
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);

            }
            return null;
        }

        @Override
        protected void done() {
            try {
                // done() runs on the event thread after doInBackground returns, so the model is
                // handed the list only once it is complete, and loaded is set only then.
                listTableModel.setDataList(listTableData);
                listTableModel.fireTableStructureChanged();
                checkLabel.setText("Ready");
                loaded = true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);

            }

        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        hapmapAnnoFilesTable = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        checkLabel = new javax.swing.JLabel();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The title, border title and label text and font are read from this class's resource
        // bundle, so the keys used below must exist there.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application
                .getInstance(IGG3App.class).getContext().getResourceMap(
                        DownloaddbSNPAnnotationDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        hapmapAnnoFilesTable.setModel(listTableModel);
        hapmapAnnoFilesTable.setName("hapmapAnnoFilesTable"); // NOI18N
        jScrollPane1.setViewportView(hapmapAnnoFilesTable);

        // Each button action is looked up by name in the framework action map for this instance,
        // so the strings must match the @Action method names selectAll, unSelectAll,
        // downloadSelected and cance.
        ActionMap actionMap = org.jdesktop.application.Application
                .getInstance(IGG3App.class).getContext().getActionMap(DownloaddbSNPAnnotationDialog.class, this);
        jButton1.setAction(actionMap.get("selectAll")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jButton2.setAction(actionMap.get("unSelectAll")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N

        checkLabel.setFont(resourceMap.getFont("checkLabel.font")); // NOI18N
        checkLabel.setText(resourceMap.getString("checkLabel.text")); // NOI18N
        checkLabel.setName("checkLabel"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout
                .setHorizontalGroup(jPanel1Layout
                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel1Layout
                                        .createSequentialGroup()
                                        .addGroup(
                                                jPanel1Layout
                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                jPanel1Layout
                                                                        .createSequentialGroup()
                                                                        .addComponent(checkLabel,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE, 195,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                                180, Short.MAX_VALUE).addComponent(jButton2))
                                                        .addComponent(jButton1, javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addGroup(
                                                                jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(
                                                                        jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addContainerGap()));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                jPanel1Layout.createSequentialGroup().addComponent(jButton1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 336, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)
                        .addGroup(
                                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(checkLabel)
                                        .addComponent(jButton2))));

        jButton3.setAction(actionMap.get("downloadSelected")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N

        jButton4.setAction(actionMap.get("cance")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addGap(68, 68, 68).addComponent(jButton3).addPreferredGap(
                        javax.swing.LayoutStyle.ComponentPlacement.RELATED, 201, Short.MAX_VALUE).addComponent(jButton4)
                        .addGap(95, 95, 95)).addGroup(
                        layout.createSequentialGroup().addContainerGap().addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE,
                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)
                        .addGap(10, 10, 10)
                        .addGroup(
                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jButton3).addComponent(
                                        jButton4)).addContainerGap()));

        pack();
    }

    /**
     * Opens the dialog on its own with a throwaway parent frame; closing the window ends the JVM.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                DownloaddbSNPAnnotationDialog dialog = new DownloaddbSNPAnnotationDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    @Action
    public void selectAll() {
        // Every row's column 3 holds a Boolean, so this overwrites the flag for all rows; on an
        // empty list it changes nothing.
        for (int i = 0; i < listTableData.size(); i++) {
            listTableData.get(i)[3] = new Boolean(true);
        }

        listTableModel.fireTableStructureChanged();
    }

    @Action
    public void unSelectAll() {
        // The mirror of selectAll, clearing the flag on every row.
        for (int i = 0; i < listTableData.size(); i++) {
            listTableData.get(i)[3] = new Boolean(false);
        }

        listTableModel.fireTableStructureChanged();
    }

    /**
     * With blocking scope ACTION, the framework disables this action while the returned task runs,
     * which prevents a second concurrent download from the same button. Returning null means no
     * task is started.
     */
    @Action(block = Task.BlockingScope.ACTION)
    public Task downloadSelected() {

        int selectNum = 0;
        for (int i = 0; i < listTableData.size(); i++) {
            Object[] item = listTableData.get(i);

            // The cast relies on column 3 always holding a Boolean, which the worker and the
            // selection methods set for every row.
            if ((Boolean) item[3]) {
                selectNum++;
            }
        }

        if (selectNum == 0) {
            JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                    "Please select files for download!", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return new DownloadSelectedTask(org.jdesktop.application.Application.getInstance(IGG3App.class));
    }

    /**
     * Runs the whole check, confirm and download sequence in the background. It reports success
     * through realSuccess, which succeeded() reads to log the elapsed time.
     */
    private class DownloadSelectedTask extends org.jdesktop.application.Task<Object, Void> {

        long startTime;

        long endTime;

        DownloadSelectedTask(org.jdesktop.application.Application app) {
            super(app);
        }

        @Override
        protected Object doInBackground() {
            ArrayList<String> updatedFiles = new ArrayList<String>();
            ArrayList<String> noNeedFiles = new ArrayList<String>();

            // The folder is relative to the working directory, and both the existence check and
            // the save paths below use it.
            String localFolder = "resources/hapmap/";
            java.io.File lf = new File(localFolder);

            if (!lf.exists()) {
                lf.mkdir();
            }

            try {
                for (int i = 0; i < listTableData.size(); i++) {
                    Object[] item = listTableData.get(i);

                    if (!(Boolean) item[3]) {
                        continue;
                    }

                    // The same "hapmap/<name>.zip" string is used as the key into
                    // GlobalVariables.resourceFileSize and as the URL suffix.
                    String fileName = "hapmap/" + item[0] + ".zip";
                    String urlFile = "http://downloads.example:13080/iggweb/download/" + fileName;

                    long urlFileSize = HttpClient4API.getContentLength(urlFile);
                    Long fileSize = GlobalVariables.resourceFileSize.get(fileName);

                    // A file with no recorded local size is always downloaded.
                    if (fileSize == null) {
                        updatedFiles.add(fileName);
                    } else {
                        // Comparing a Long with a long unboxes the Long, so this compares values.
                        // For example, a stored 2048 against a remote 2048 puts the file in
                        // noNeedFiles, while 2048 against 4096 puts it in updatedFiles.
                        if (fileSize != urlFileSize) { // not matching
                            updatedFiles.add(fileName);
                        } else {
                            if (fileSize == urlFileSize) {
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
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), msg.toString(), "Message",
                            JOptionPane.INFORMATION_MESSAGE);
                }

                // Returning here skips the status reset and the annotation refresh at the end of
                // the method, and no download is started.
                if (updatedFiles.size() == 0) {
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(),
                            "Resources have already been the latest! ", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return null;
                }

                // The dialog is hidden before the confirmation prompt, so cancelling at the prompt
                // leaves it hidden too.
                DownloaddbSNPAnnotationDialog.this.setVisible(false);
                StringBuffer infor = new StringBuffer();
                infor.append("The following ");

                infor.append(" data will be downloaded and updated!\n");

                // This loop does two things: it builds the numbered list for the prompt and
                // rewrites each entry in place from "hapmap/<name>.zip" into the full URL. From
                // here on, updatedFiles holds URLs, and its size is still the count reported at
                // the end.
                for (int i = 0; i < updatedFiles.size(); i++) {
                    infor.append(i + 1);
                    infor.append(".  ");
                    infor.append(updatedFiles.get(i));
                    infor.append("\n");
                    String urlFile = "http://downloads.example:13080/iggweb/download/" + updatedFiles.get(i);
                    updatedFiles.set(i, urlFile);
                }

                Object[] options = {"OK", "CANCEL" };
                int response = JOptionPane.showOptionDialog(GlobalVariables.currentApplication.getMainFrame(), infor.toString(),
                        "Message", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

                // Index 1 is the "CANCEL" button, and closing the prompt gives CLOSED_OPTION;
                // either returns before anything is downloaded.
                if (response == 1 || response == JOptionPane.CLOSED_OPTION) {
                    return null;
                }

                // startTime is set only once the user has confirmed, and succeeded() uses it only
                // when realSuccess is true.
                startTime = System.currentTimeMillis();

                GlobalVariables.mainView.setBriefRunningIcons("start.gif");
                GlobalVariables.mainView.setStatusMessage("Downloading...");
                GlobalVariables.mainView.setDownloadVisible(true);

                int filesNum = updatedFiles.size();

                java.io.File localFileAddress = new File(localFolder);
                // One HttpClient backed by a thread-safe connection manager is shared by every
                // download task, because several pool threads and section workers send requests
                // through it at the same time.
                ClientConnectionManager cm = new ThreadSafeClientConnManager(GlobalVariables.httpParams,
                        GlobalVariables.connectionSchemeRegistry);
                HttpClient httpClient = new DefaultHttpClient(cm, GlobalVariables.httpParams);
                TaskQueue queue = new TaskQueue();
                ArrayList<HttpClient4DownloadTaskProgressBar> downloads = new ArrayList<HttpClient4DownloadTaskProgressBar>();
                HttpClient4TaskBeanProgressBar task = null;
                for (int i = 0; i < filesNum; i++) {
                    task = new HttpClient4TaskBeanProgressBar(httpClient);
                    task.setDownURL(updatedFiles.get(i));
                    // The local name is the text after the last '/' of the URL, so
                    // ".../hapmap/X.zip" is saved as X.zip in the canonical path of the local
                    // folder.
                    task.setSaveFile(localFileAddress.getCanonicalPath() + File.separator
                            + updatedFiles.get(i).substring(updatedFiles.get(i).lastIndexOf("/") + 1));

                    /**
                     * Number of sections and worker threads
                     */
                    task.setSectionCount(10);
                    task.setWorkerCount(10);
                    task.setDownloadProgressBar(GlobalVariables.mainView.getDownloadProgressBar());
                    task.setInforTextPane(GlobalVariables.mainView.getBreifTextPane());

                    task.setBufferSize(128 * 1024); // 128k

                    downloads.add(new HttpClient4DownloadTaskProgressBar(task));
                    // Wrappers are added to downloads in the same order as i, so downloads.get(i)
                    // is the wrapper just created; the list is kept so failures can be checked
                    // after the pool finishes.
                    queue.putTask(downloads.get(i));

                }

                ThreadPool pool = new ThreadPool(queue);

                // add threads

                int MAX_THREAD = 2;

                // Two pool threads take tasks from the queue, so at most two files download at
                // once, each split across its own section workers.
                for (int i = 0; i < MAX_THREAD; i++) {
                    pool.addWorkerThread();
                }

                GlobalVariables.mainView.setBriefRunningInfor("Updating resource files ...");
                GlobalVariables.addInforLog("Updating resource files ...");

                // The method blocks until every queued download has finished. Only then is the
                // connection manager shut down, and the first recorded failure, in queue order, is
                // rethrown into the catch below. That leaves realSuccess false.
                pool.jointAllWorkerThread();
                httpClient.getConnectionManager().shutdown();
                for (HttpClient4DownloadTaskProgressBar download : downloads) {
                    if (download.getFailure() != null) {
                        throw download.getFailure();
                    }
                }

                realSuccess = true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
            // This runs whether the downloads succeeded or failed, but not after the early returns
            // above.
            GlobalVariables.mainView.updateChipAnnos();

            if (realSuccess) {
                GlobalVariables.addInforLog(updatedFiles.size() + " file(s) have been downloaded and updated!");

                GlobalVariables.mainView.setBriefRunningInfor(updatedFiles.size() + " file(s) have been downloaded and updated!");

                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), updatedFiles.size()
                        + " file(s) have been downloaded and updated!", "Message", JOptionPane.INFORMATION_MESSAGE);
            }
            GlobalVariables.mainView.setStatusMessage("Ready");
            GlobalVariables.mainView.setDownloadVisible(false);

            GlobalVariables.mainView.updateHapMapAnnos();
            return null;
        } // end of doInBackground

        /**
         * Set only after every download has finished without a recorded failure; both the success
         * messages and succeeded() depend on it.
         */
        boolean realSuccess = false;

        @Override
        protected void succeeded(Object result) {
            if (realSuccess) {
                StringBuffer inforString = new StringBuffer();
                inforString.append("The Overall Lapsed Time: ");
                endTime = System.currentTimeMillis();
                inforString.append(((endTime - startTime) / 1000.0));
                inforString.append(" Seconds.\n");
                GlobalVariables.mainView.setBriefRunningIcons("time.gif");
                GlobalVariables.mainView.setBriefRunningInfor("The downloading proccess is finished. " + inforString.toString(),
                        true);
                GlobalVariables.addInforLog(inforString.toString());
            }
        }
    }

    @Action
    public void cance() {
        this.setVisible(false);
    }
}

/*
 * Shows a dialog that lists chip annotation zip files available for download and lets the user
 * tick which ones to fetch. A background SwingWorker builds one row per chip from the two
 * chip-name arrays in Constants, asking the server for each file's size, then hands the rows to
 * the table model on the event thread and sets the loaded flag. The selection actions and
 * specifySelection flip the Boolean in column 4 of those same row arrays. The download task reads
 * that column, compares each ticked file's remote size with the size recorded in
 * GlobalVariables.resourceFileSize, and downloads the files that differ into
 * resources/chip_annotation through a two-thread pool.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;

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

public class DownloadChipAnnotationDialog extends javax.swing.JDialog implements Constants
{

    /**
     * Rows shared by the loader worker, the table model, the selection actions and the download
     * task. Each row is a five-element array in title order: platform, file name with ".txt.zip",
     * version text, size text such as "4882k", and a Boolean selected flag.
     */
    private List<Object[]> listTableData = null;
    /**
     * Table model for chipAnnoFilesTable; it receives listTableData only in the worker's done(),
     * so the table is empty until loading finishes.
     */
    private ArrayListObjectArrayTableModel listTableModel = null;
    /**
     * Set only after done() has installed the rows; specifySelection returns at once while it is
     * false.
     */
    private boolean loaded = false;

    /**
     * Builds the model and widgets before initComponents, because initComponents binds the table
     * to listTableModel. Row loading then runs in the background, so the dialog can be shown while
     * sizes are still being fetched.
     */
    public DownloadChipAnnotationDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        this.listTableData = new ArrayList<Object[]>();
        this.listTableModel = new ArrayListObjectArrayTableModel();
        initComponents();
        this.setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
        this.checkLabel.setText("Checking...");


        // The title order must match the indexes written into each row array below, for example
        // index 1 is "Chip Name" and index 4 is "Select".
        String[] titles = new String[]
                {
                    "Platform", "Chip Name", "Version", "Size", "Select"
                };
        this.listTableModel.setTitle(titles);
        try
        {
            // doInBackground runs off the event thread and only appends to listTableData. done()
            // runs on the event thread and publishes the list to the model. If a size lookup
            // throws, the loop stops, and only the rows added so far are shown.
            SwingWorker worker = new SwingWorker()
            {

                @Override
                protected Object doInBackground()
                {

                    try
                    {
                        // Rows from the first chip array get the version text "-"; rows from the
                        // second array get "na29". Every row starts unselected.
                        for (int i = 0; i < ILLUMINA_CHIPS.length; i++)
                        {
                            Object[] item = new Object[5];
                            item[0] = "Illumina";
                            item[1] = ILLUMINA_CHIPS[i] + ".txt.zip";
                            item[2] = "-";
                            String urlFile = "http://chipdata.example:13080/iggweb/download/" + ILLUMINA_CHIPS[i] + ".txt.zip";
                            long urlFileSize = HttpClient4API.getContentLength(urlFile);
                            // Integer division truncates the size to whole kibibytes, for example
                            // 5,000,000 bytes / 1024 = 4882, shown as "4882k".
                            urlFileSize /= 1024;
                            item[3] = String.valueOf(urlFileSize) + "k";
                            item[4] = new Boolean(false);
                            listTableData.add(item);
                        }
                        for (int i = 0; i < AFFY_CHIPS.length; i++)
                        {
                            Object[] item = new Object[5];
                            item[0] = "Affymetrix";
                            item[1] = AFFY_CHIPS[i] + ".txt.zip";
                            item[2] = "na29";
                            String urlFile = "http://chipdata.example:13080/iggweb/download/" + AFFY_CHIPS[i] + ".txt.zip";
                            long urlFileSize = HttpClient4API.getContentLength(urlFile);
                            urlFileSize /= 1024;
                            item[3] = String.valueOf(urlFileSize) + "k";
                            item[4] = new Boolean(false);
                            listTableData.add(item);
                        }
                    }
                    catch (Exception ex)
                    {
                        JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                    }

                    return null;
                }

                @Override
                protected void done()
                {
                    try
                    {
                        // Passing the list ties the model to the same row arrays that the
                        // selection methods later change, so their changes appear after a table
                        // event is fired.
                        listTableModel.setDataList(listTableData);
                        // A structure change makes the table rebuild its columns, which drops any
                        // width set earlier. That is why the width of column 1 is set again right
                        // after this call, both here and in the select methods.
                        listTableModel.fireTableStructureChanged();
                        TableColumn firsetColumn = chipAnnoFilesTable.getColumnModel().getColumn(1);
                        firsetColumn.setPreferredWidth(230);
                        firsetColumn.setMaxWidth(230);
                        firsetColumn.setMinWidth(230);
                        checkLabel.setText("Ready");
                        loaded = true;
                    }
                    catch (Exception ex)
                    {
                        JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            // When the website is marked unreachable, the worker never runs. The table keeps its
            // titles but has no rows, the label stays at "Checking...", and loaded stays false.
            if (GlobalVariables.canConnect2Website)
            {
                worker.execute();
            }


        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        chipAnnoFilesTable = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        checkLabel = new javax.swing.JLabel();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();

        // DISPOSE_ON_CLOSE applies to the window close button. The cancel action only hides the
        // dialog, so the loaded rows and ticks survive for a later reuse of the same instance.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(org.cyletix.igg3.gui.IGG3App.class).getContext().getResourceMap(DownloadChipAnnotationDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N
        setResizable(false);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("GeneChip Annotations"));
        jPanel1.setName("jPanel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The model is attached here, while still empty; the rows arrive later through
        // setDataList.
        chipAnnoFilesTable.setModel(listTableModel);
        chipAnnoFilesTable.setName("chipAnnoFilesTable"); // NOI18N
        jScrollPane1.setViewportView(chipAnnoFilesTable);

        // The action map binds each button to the @Action method of this instance whose name is
        // given, so renaming one of those methods breaks the matching button.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(org.cyletix.igg3.gui.IGG3App.class).getContext().getActionMap(DownloadChipAnnotationDialog.class, this);
        jButton1.setAction(actionMap.get("selectAll")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N

        jButton2.setAction(actionMap.get("unSelectedAll")); // NOI18N
        jButton2.setName("jButton2"); // NOI18N

        checkLabel.setFont(resourceMap.getFont("checkLabel.font")); // NOI18N
        checkLabel.setText(resourceMap.getString("checkLabel.text")); // NOI18N
        checkLabel.setName("checkLabel"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jButton2, javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addComponent(checkLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 195, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButton1))
                .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 475, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(checkLabel))
                .addGap(1, 1, 1)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton2))
        );

        jButton3.setAction(actionMap.get("downloadSelectedChipAnnot")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N

        jButton4.setAction(actionMap.get("cancel")); // NOI18N
        jButton4.setName("jButton4"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(36, 36, 36)
                .addComponent(jButton3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 246, Short.MAX_VALUE)
                .addComponent(jButton4)
                .addGap(75, 75, 75))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton3)
                    .addComponent(jButton4))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Standalone launch for trying out the dialog, with a throwaway parent frame.
        java.awt.EventQueue.invokeLater(new Runnable()
        {

            public void run()
            {
                DownloadChipAnnotationDialog dialog = new DownloadChipAnnotationDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter()
                {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        // Closing the dialog in this standalone mode ends the whole JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Ticks the rows whose file names appear in a newline-separated list of bare chip names. Rows
     * not in the list keep their current tick, and nothing happens before loading has finished or
     * when the text is null or blank.
     */
    public void specifySelection(String annotaionFileNames)
    {
        if (!loaded)
        {
            return;
        }
        if (annotaionFileNames == null || annotaionFileNames.trim().length() == 0)
        {
            return;
        }
        else
        {
            // Each line is matched as is, after ".txt.zip" is appended. For example,
            // "chipA\nchipB" becomes {"chipA.txt.zip", "chipB.txt.zip"}.
            String[] fileNames = annotaionFileNames.split("\n");
            for (int i = 0; i < fileNames.length; i++)
            {
                fileNames[i] += ".txt.zip";
            }
            // Arrays.binarySearch only gives defined results on a sorted array, so the names are
            // sorted first. Each row lookup then costs a logarithmic search.
            Arrays.sort(fileNames);
            for (int i = 0; i < this.listTableData.size(); i++)
            {
                String fileName = (String) this.listTableData.get(i)[1];
                // A non-negative index means an exact match. A missing name returns a negative
                // insertion point and leaves the row unchanged.
                if (Arrays.binarySearch(fileNames, fileName) >= 0)
                {
                    this.listTableData.get(i)[4] = new Boolean(true);
                }
            }
            this.listTableModel.fireTableStructureChanged();
        }
    }

    /**
     * Ticks every loaded row. With no rows loaded, the loop does nothing, but the table still gets
     * a structure event.
     */
    @Action
    public void selectAll()
    {
        for (int i = 0; i < this.listTableData.size(); i++)
        {
            this.listTableData.get(i)[4] = new Boolean(true);
        }
        // The structure event redraws the checkbox column, then the fixed 230-pixel width of the
        // chip-name column is applied again.
        this.listTableModel.fireTableStructureChanged();
        TableColumn firsetColumn = this.chipAnnoFilesTable.getColumnModel().getColumn(1);
        firsetColumn.setPreferredWidth(230);
        firsetColumn.setMaxWidth(230);
        firsetColumn.setMinWidth(230);
    }

    /**
     * Clears every tick. It redraws the table and restores column widths in the same way as
     * selectAll.
     */
    @Action
    public void unSelectedAll()
    {
        for (int i = 0; i < this.listTableData.size(); i++)
        {
            this.listTableData.get(i)[4] = new Boolean(false);
        }
        this.listTableModel.fireTableStructureChanged();
        TableColumn firsetColumn = this.chipAnnoFilesTable.getColumnModel().getColumn(1);
        firsetColumn.setPreferredWidth(230);
        firsetColumn.setMaxWidth(230);
        firsetColumn.setMinWidth(230);
    }

    /**
     * BlockingScope.ACTION keeps this action disabled while the returned task runs, so the user
     * cannot start a second download from the button.
     */
    @Action(block = Task.BlockingScope.ACTION)
    public Task downloadSelectedChipAnnot()
    {
        return new DownloadSelectedChipAnnotTask(org.jdesktop.application.Application.getInstance(IGG3App.class));
    }

    /**
     * Background task that decides which ticked files need downloading, asks the user to confirm,
     * downloads them, and reports the outcome.
     */
    private class DownloadSelectedChipAnnotTask extends org.jdesktop.application.Task<Object, Void>
    {

        /**
         * Set just before downloads begin and when succeeded runs, used to report the total
         * elapsed time.
         */
        long startTime, endTime;
        /**
         * True only when every download finished without a recorded failure; it controls the
         * success messages in both doInBackground and succeeded.
         */
        boolean realSuccess = false;

        DownloadSelectedChipAnnotTask(org.jdesktop.application.Application app)
        {
            super(app);
        }

        /**
         * Each exception is caught inside this method, so the framework still calls succeeded
         * afterwards. The early returns for "nothing to update" and "user cancelled" skip the
         * chip-list refresh and the status reset at the end.
         */
        @Override
        protected Object doInBackground()
        {
            ArrayList<String> updatedFiles = new ArrayList<String>();
            ArrayList<String> noNeedFiles = new ArrayList<String>();
            try
            {
                for (int i = 0; i < listTableData.size(); i++)
                {
                    Object[] item = listTableData.get(i);
                    // Unboxes the checkbox value; rows are created with a Boolean in slot 4, so
                    // this is non-null for loaded rows.
                    boolean selected = (Boolean) item[4];
                    if (selected)
                    {
                        String fileName = (String) item[1];
                        String urlFile = "http://chipdata.example:13080/iggweb/download/" + fileName;
                        long urlFileSize = HttpClient4API.getContentLength(urlFile);
                        // Holds the locally recorded size for this file name, or null when none
                        // was recorded.
                        Long fileSize = GlobalVariables.resourceFileSize.get(fileName);

                        // A file is downloaded when there is no local record or the byte counts
                        // differ. For example, a local 120000 against a remote 121500 means
                        // download, and equal counts put the file in the "no need" list.
                        if (fileSize == null || fileSize.longValue() != urlFileSize)
                        {
                            updatedFiles.add(fileName);
                        }
                        else if (fileSize.longValue() == urlFileSize)
                        {
                            noNeedFiles.add(fileName);
                        }
                    }
                }

                //no need to update
                if (noNeedFiles.size() > 0)
                {
                    // Lists the skipped files first, so the user sees them even when other files
                    // will still be downloaded.
                    StringBuffer msg = new StringBuffer("No need download the following file(s) since you already have the latest version of them!\n");
                    for (int i = 0; i < noNeedFiles.size(); i++)
                    {
                        msg.append(noNeedFiles.get(i));
                        msg.append('\n');
                    }
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), msg.toString(), "Message", JOptionPane.INFORMATION_MESSAGE);

                }
                //no need download
                if (updatedFiles.size() == 0)
                {
                    // Reached when nothing was ticked or every ticked file already matched.
                    JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), "Resources have already been the latest! ", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return null;
                }

                // Hides this dialog before the confirmation box, so the confirmation and the later
                // progress appear on the main frame.
                setVisible(false);
                StringBuffer infor = new StringBuffer();
                infor.append("The following ");
                infor.append(" data will be downloaded and updated!\n");
                for (int i = 0; i < updatedFiles.size(); i++)
                {
                    infor.append(i + 1);
                    infor.append(".  ");
                    infor.append(updatedFiles.get(i));
                    infor.append("\n");
                    // Each entry is rewritten in place from a file name to its full URL after it
                    // has been added to the message. From here on, updatedFiles holds URLs, and
                    // its size stays the file count used in the final messages.
                    updatedFiles.set(i, "http://chipdata.example:13080/iggweb/download/" + updatedFiles.get(i));
                }
                Object[] options =
                {
                    "OK",
                    "CANCEL"
                };
                int response = JOptionPane.showOptionDialog(GlobalVariables.currentApplication.getMainFrame(), infor.toString(), "Message", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                // Index 1 is the "CANCEL" option, and CLOSED_OPTION means the box was dismissed.
                // Both stop the task without changing the main view.
                if (response == 1 || response == JOptionPane.CLOSED_OPTION)
                {
                    return null;
                }
                // Timing starts only after confirmation, so the time spent waiting on the dialog
                // is not counted.
                startTime = System.currentTimeMillis();

                GlobalVariables.mainView.setBriefRunningIcons("start.gif");
                GlobalVariables.mainView.setStatusMessage("Downloading...");
                GlobalVariables.mainView.setDownloadVisible(true);

                int filesNum = updatedFiles.size();
                // A relative path, resolved against the process working directory when
                // getCanonicalPath is called.
                File localFileAddress = new File("resources/chip_annotation/");

                // One thread-safe connection manager and client are shared by every download task,
                // since several threads use them at once.
                ClientConnectionManager cm = new ThreadSafeClientConnManager(GlobalVariables.httpParams, GlobalVariables.connectionSchemeRegistry);
                HttpClient httpClient = new DefaultHttpClient(cm, GlobalVariables.httpParams);

                TaskQueue queue = new TaskQueue();
                ArrayList<HttpClient4DownloadTaskProgressBar> downloads = new ArrayList<HttpClient4DownloadTaskProgressBar>();
                for (int i = 0; i < filesNum; i++)
                {
                    HttpClient4TaskBeanProgressBar task = new HttpClient4TaskBeanProgressBar(httpClient);

                    task.setDownURL(updatedFiles.get(i));
                    // The save name is the text after the last '/'. For example, a URL ending in
                    // "/chipA.txt.zip" is saved as chipA.txt.zip in the annotation folder.
                    task.setSaveFile(localFileAddress.getCanonicalPath() + File.separator + updatedFiles.get(i).substring(updatedFiles.get(i).lastIndexOf("/") + 1));

                    // Each file is split into 10 sections, handled by 10 workers within that
                    // single file's task.
                    task.setSectionCount(10);
                    task.setWorkerCount(10);

                    task.setDownloadProgressBar(GlobalVariables.mainView.getDownloadProgressBar());
                    task.setInforTextPane(GlobalVariables.mainView.getBreifTextPane());

                    // Buffer of 128 KiB, that is 131072 bytes.
                    task.setBufferSize(128 * 1024);

                    downloads.add(new HttpClient4DownloadTaskProgressBar(task));
                    // downloads and the queue hold the same wrapper objects, so each task's
                    // failure can be read back after the pool finishes.
                    queue.putTask(downloads.get(i));
                }
                // Two worker threads are added to the pool that reads this queue.
                ThreadPool pool = new ThreadPool(queue);
                int MAX_THREAD = 2;
                for (int i = 0; i < MAX_THREAD; i++)
                {
                    pool.addWorkerThread();
                }
                GlobalVariables.mainView.setBriefRunningInfor("Updating resource files ...", true);
                GlobalVariables.addInforLog("Updating resource files ...");
                // The connection manager is shut down only after this call returns, so downloads
                // still in progress keep their connections.
                pool.jointAllWorkerThread();
                httpClient.getConnectionManager().shutdown();
                // Rethrows the first recorded failure in list order. The catch below shows it, and
                // realSuccess stays false.
                for (HttpClient4DownloadTaskProgressBar download : downloads)
                {
                    if (download.getFailure() != null)
                    {
                        throw download.getFailure();
                    }
                }
                realSuccess = true;

            }
            catch (Exception ex)
            {
                // Failures, including rethrown download failures, are shown only as a message box.
                // The cleanup below still runs.
                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            // Refreshes the main view's chip annotations after both a successful and a failed
            // download attempt.
            GlobalVariables.mainView.updateChipAnnos();
            if (realSuccess)
            {
                GlobalVariables.addInforLog(updatedFiles.size() + " file(s) have been downloaded and updated!");
                GlobalVariables.mainView.setBriefRunningInfor(updatedFiles.size() + " file(s) have been downloaded and updated!", true);

                JOptionPane.showMessageDialog(GlobalVariables.currentApplication.getMainFrame(), updatedFiles.size() + " file(s) have been downloaded and updated!", "Message", JOptionPane.INFORMATION_MESSAGE);
            }

            // Resets the status text and hides the download bar whether or not the downloads
            // succeeded.
            GlobalVariables.mainView.setStatusMessage("Ready");
            GlobalVariables.mainView.setDownloadVisible(false);
            return null;
        }

        /**
         * Reports the elapsed time only after a fully successful download. For example, startTime
         * 1000 and endTime 13500 give (13500 - 1000) / 1000.0 = 12.5 seconds.
         */
        @Override
        protected void succeeded(Object result)
        {
            if (realSuccess)
            {
                StringBuffer inforString = new StringBuffer();
                inforString.append("The Overall Lapsed Time: ");
                endTime = System.currentTimeMillis();
                inforString.append((endTime - startTime) / 1000.0);
                inforString.append(" Seconds.\n");
                GlobalVariables.mainView.setBriefRunningIcons("time.gif");
                GlobalVariables.mainView.setBriefRunningInfor("The downloading proccess is finished. " + inforString.toString(), true);
                GlobalVariables.addInforLog(inforString.toString());
            }

        }
    }

    /**
     * Hides the dialog without disposing it, leaving the loaded rows and the loaded flag in place.
     */
    @Action
    public void cancel()
    {
        this.setVisible(false);
    }
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel checkLabel;
    private javax.swing.JTable chipAnnoFilesTable;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}

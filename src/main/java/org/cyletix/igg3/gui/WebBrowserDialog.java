/*
 * Shows HTML pages in a dialog so the user can browse to files and fetch them. An address typed in
 * the field or a clicked link goes through open. open displays the URL when its path ends with '/'
 * and otherwise hands it to a DownloadTask. The task copies the URL into the download folder named
 * in the resource map, then gives the saved file to the IntegrateHapMapDialog passed to the
 * constructor.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.cyletix.igg3.GlobalVariables;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

/**
 * A plain HTML browser for fetching HapMap files: a link to a folder (ending with '/') opens it,
 * a link to a file downloads it into the download folder and adds it to the HapMap dialog.
 */
public class WebBrowserDialog extends javax.swing.JDialog {

    private IntegrateHapMapDialog hapMapDialog;
    private ResourceMap resourceMap;

    public WebBrowserDialog(java.awt.Frame parent, boolean modal, IntegrateHapMapDialog hapMapDialog) {
        super(parent, modal);
        this.hapMapDialog = hapMapDialog;
        // initComponents must run before open, since it creates the address field and the editor
        // pane and loads resourceMap, which supplies the start page.
        initComponents();
        setIconImage(GUIUtil.readImageIcon("igg.png").getImage());
        open(resourceMap.getString("startPage"));
    }

    private void initComponents() {

        addressTextField = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        pageEditorPane = new javax.swing.JEditorPane();

        // Closing only hides the dialog, so it keeps its current page and can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        resourceMap = IGG3App.getApplication().getContext().getResourceMap(WebBrowserDialog.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        addressTextField.setName("addressTextField"); // NOI18N
        addressTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                open(addressTextField.getText().trim());
            }
        });
        getContentPane().add(addressTextField, java.awt.BorderLayout.NORTH);

        pageEditorPane.setEditable(false);
        pageEditorPane.setContentType("text/html"); // NOI18N
        pageEditorPane.setName("pageEditorPane"); // NOI18N
        // Only ACTIVATED events, that is clicks, are followed; moving the pointer onto or off a
        // link does nothing.
        pageEditorPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    open(evt.getURL().toString());
                }
            }
        });
        jScrollPane1.setName("jScrollPane1"); // NOI18N
        jScrollPane1.setPreferredSize(new java.awt.Dimension(640, 420));
        jScrollPane1.setViewportView(pageEditorPane);
        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * Shows a folder page, or downloads a file in the background.
     */
    private void open(String address) {
        addressTextField.setText(address);
        try {
            URL url = new URL(address);
            // URL.getPath leaves out any query, so a path like /data/ shows the page while
            // /data/chr1.txt starts a download.
            if (url.getPath().endsWith("/")) {
                pageEditorPane.setPage(url);
            } else {
                IGG3App.getApplication().getContext().getTaskService().execute(new DownloadTask(url));
            }
        } catch (Exception ex) {
            // A malformed address or a failed page load lands here and is shown, and the address
            // field keeps the text as entered.
            JOptionPane.showMessageDialog(this, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private class DownloadTask extends Task<File, Void> {

        private URL url;

        DownloadTask(URL url) {
            super(IGG3App.getApplication());
            this.url = url;
        }

        @Override
        protected File doInBackground() throws Exception {
            GlobalVariables.mainView.setBriefRunningInfor("Downloading " + url + " ...");
            // The file is named after the last part of the URL path, e.g. /phasing/chr1.txt is
            // saved as chr1.txt in the download folder. An existing file of that name is
            // overwritten.
            File file = new File(resourceMap.getString("downloadFolder"), new File(url.getPath()).getName());
            file.getParentFile().mkdirs();
            InputStream in = url.openStream();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            return file;
        }

        @Override
        protected void succeeded(File file) {
            // Runs on the event thread after doInBackground returns normally, as Task callbacks
            // do, and then lists the file in the HapMap dialog.
            GlobalVariables.mainView.setBriefRunningInfor(file.getPath() + " downloaded.", true);
            hapMapDialog.addHapMapPhaseFile(file);
        }

        @Override
        protected void failed(Throwable cause) {
            // Any exception from the download is shown over this dialog, and no file is added.
            JOptionPane.showMessageDialog(WebBrowserDialog.this, cause.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Variables declaration
    private javax.swing.JTextField addressTextField;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JEditorPane pageEditorPane;
}

/*
 * Drives the chip annotation, dbSNP annotation and HapMap annotation download dialogs through
 * their own actions against StubServer. Each test deletes the local files with reset, opens a
 * dialog from the main view, ticks rows, runs the download action and answers the message boxes
 * until an expected text appears, then waits until the extracted file equals the server's data
 * file. A second run checks that a current file is reported as latest and not fetched again, a
 * missing server file is reported as an error, and closing a confirmation cancels the download.
 * Every check polls on the event thread through waitFor.
 */
package org.cyletix.igg3.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.StubServer;
import org.cyletix.igg3.TestApp;
import org.cyletix.util.download.HttpClient4API;
import org.jdesktop.application.Application;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three download dialogs against the stand-in server, driven as the program drives them; the
 * message boxes of their tasks are answered with their first button.
 */
public class DownloadDialogsTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        // The server starts before the program so the connection test below can succeed.
        StubServer.start();
        TestApp.start();
        // The program checks the server once at start, which may have come before the server.
        GlobalVariables.canConnect2Website = HttpClient4API.testConnection("http://chipdata.example:13080/iggweb/download/");
    }

    @Test
    public void chipAnnotationsAreExtractedAndNotFetchedAgain() throws Exception {
        // reset also drops the remembered size, so the file counts as not yet downloaded.
        File affy = reset("chip_annotation/Affy_Mapping10K.txt", "Affy_Mapping10K.txt.zip");
        File illumina = reset("chip_annotation/Illumina_HumanHap300.txt", "Illumina_HumanHap300.txt.zip");
        GlobalVariables.mainView.specifyChipAnnotFiles("Affy_Mapping10K\nIllumina_HumanHap300");
        GlobalVariables.mainView.openDonloadChipAnnot();
        // tick is null, so the two rows are those the main view ticked from the names given to
        // specifyChipAnnotFiles.
        download(DownloadChipAnnotationDialog.class, null, 2, "downloadSelectedChipAnnot", "2 file(s) have been downloaded");
        assertExtracted(affy, "Affy_Mapping10K.txt");
        assertExtracted(illumina, "Illumina_HumanHap300.txt");

        long fetched = new File(affy + ".zip").lastModified();
        GlobalVariables.mainView.openDonloadChipAnnot();
        String messages = download(DownloadChipAnnotationDialog.class, null, 2, "downloadSelectedChipAnnot", "already been the latest");
        assertTrue(messages, messages.contains("Illumina_HumanHap300.txt.zip\nAffy_Mapping10K.txt.zip"));
        // An unchanged modification time shows the archive was not fetched again on the second
        // run.
        assertEquals(fetched, new File(affy + ".zip").lastModified());
    }

    @Test
    public void dbSNPAnnotationsAreExtracted() throws Exception {
        File chrom1 = reset("hapmap/1", "hapmap/1.zip");
        File chromX = reset("hapmap/X", "hapmap/X.zip");
        GlobalVariables.mainView.specifyHapMapFiles("1\nX");
        GlobalVariables.mainView.openDownloadHapDialog();
        download(DownloaddbSNPAnnotationDialog.class, null, 2, "downloadSelected", "2 file(s) have been downloaded");
        assertExtracted(chrom1, "hapmap/1");
        assertExtracted(chromX, "hapmap/X");
    }

    @Test
    public void hapMapAnnotationIsExtractedAndNotFetchedAgain() throws Exception {
        File chrom2 = reset("hapmap/2", "hapmap/2.zip");
        act(GlobalVariables.mainView, "downloadHapMapAnnotation");
        // This dialog is not preselected, so the test ticks the row named "2".
        download(DownloadHapmapAnnotationDialog.class, "2", 1, "downloadSelected", "1 file(s) have been downloaded");
        assertExtracted(chrom2, "hapmap/2");

        act(GlobalVariables.mainView, "downloadHapMapAnnotation");
        String messages = download(DownloadHapmapAnnotationDialog.class, "2", 1, "downloadSelected", "already been the latest");
        assertTrue(messages, messages.contains("hapmap/2.zip"));
    }

    @Test
    public void missingServerFileIsReportedAsError() throws Exception {
        // the stand-in server has no chromosome 3 (404)
        act(GlobalVariables.mainView, "downloadHapMapAnnotation");
        // Chromosome 3 must fail in both the HapMap and the dbSNP dialog.
        String messages = download(DownloadHapmapAnnotationDialog.class, "3", 1, "downloadSelected", "No content at");
        GlobalVariables.mainView.specifyHapMapFiles("3");
        GlobalVariables.mainView.openDownloadHapDialog();
        messages += download(DownloaddbSNPAnnotationDialog.class, null, 1, "downloadSelected", "No content at");
        // Waiting until the task service is empty makes sure no later task adds a success message
        // before the check.
        waitFor(() -> Application.getInstance(IGG3App.class).getContext().getTaskService().getTasks().isEmpty());
        assertFalse(messages, messages.contains("have been downloaded"));
    }

    @Test
    public void closedConfirmationCancelsDownload() throws Exception {
        File chrom2 = reset("hapmap/2", "hapmap/2.zip");
        File chromX = reset("hapmap/X", "hapmap/X.zip");
        File affy = reset("chip_annotation/Affy_Mapping10K.txt", "Affy_Mapping10K.txt.zip");
        act(GlobalVariables.mainView, "downloadHapMapAnnotation");
        // With close set, each confirmation with buttons is closed instead of confirmed, so none
        // of the three downloads may leave an archive.
        download(DownloadHapmapAnnotationDialog.class, "2", 1, "downloadSelected", "will be downloaded", true);
        GlobalVariables.mainView.specifyHapMapFiles("X");
        GlobalVariables.mainView.openDownloadHapDialog();
        download(DownloaddbSNPAnnotationDialog.class, null, 1, "downloadSelected", "will be downloaded", true);
        GlobalVariables.mainView.specifyChipAnnotFiles("Affy_Mapping10K");
        GlobalVariables.mainView.openDonloadChipAnnot();
        download(DownloadChipAnnotationDialog.class, null, 1, "downloadSelectedChipAnnot", "will be downloaded", true);
        waitFor(() -> Application.getInstance(IGG3App.class).getContext().getTaskService().getTasks().isEmpty());
        assertFalse(new File(chrom2 + ".zip").exists() || new File(chromX + ".zip").exists() || new File(affy + ".zip").exists());
    }

    /** Forgets a local annotation file and its archive. */
    private static File reset(String path, String key) {
        // The resources folder is relative to the working directory, as the program reads it.
        File file = new File("resources", path);
        file.delete();
        new File(file + ".zip").delete();
        GlobalVariables.resourceFileSize.remove(key);
        return file;
    }

    private static void assertExtracted(File file, String source) throws Exception {
        // The expected bytes come from the data folder under the stubs.dir system property, named
        // as on the server.
        byte[] expected = Files.readAllBytes(new File(System.getProperty("stubs.dir"), "data/" + source).toPath());
        // Extraction happens in a background task, so the file is polled until it exists with the
        // expected content.
        waitFor(() -> file.exists() && Arrays.equals(expected, Files.readAllBytes(file.toPath())));
    }

    private static String download(Class<? extends JDialog> type, String tick, int ticked, String action, String last)
            throws Exception {
        return download(type, tick, ticked, action, last, false);
    }

    /**
     * Waits for the showing dialog of the type to list the files, ticks the row named tick as a user
     * would (null: the main view ticks), runs the download action and answers the message boxes
     * until one contains last; if close, boxes with buttons are closed by their close box instead.
     * Returns their messages.
     */
    private static String download(Class<? extends JDialog> type, String tick, int ticked, String action, String last,
            boolean close) throws Exception {
        // A one-element array lets the polling lambda hand the dialog back.
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // A table with rows shows that the dialog has loaded its file list before rows are
                // ticked.
                if (type.isInstance(window) && window.isShowing() && find(JTable.class, window).getRowCount() > 0) {
                    dialog[0] = (JDialog) window;
                }
            }
            return dialog[0] != null;
        });
        JTable table = find(JTable.class, dialog[0]);
        // The tick box is the last column.
        int select = table.getColumnCount() - 1;
        waitFor(() -> {
            int n = 0;
            for (int row = 0; row < table.getRowCount(); row++) {
                // With tick null, equals is false for every row value, so the test ticks nothing
                // and relies on rows already ticked.
                if (table.getValueAt(row, 0).equals(tick)) {
                    table.setValueAt(Boolean.TRUE, row, select);
                }
                n += Boolean.TRUE.equals(table.getValueAt(row, select)) ? 1 : 0;
            }
            // Polled until exactly ticked rows are ticked, which also waits out a late
            // preselection.
            return n == ticked;
        });
        act(dialog[0], action);
        StringBuilder messages = new StringBuilder();
        Set<JOptionPane> seen = new HashSet<JOptionPane>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isVisible() ? find(JOptionPane.class, window) : null;
                // answered from the second look on, once the box is fully shown
                if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && !seen.add(pane)) {
                    messages.append(pane.getMessage()).append('\n');
                    // Only boxes with their own buttons are closed; a plain message box has null
                    // options and is answered with OK_OPTION.
                    if (close && pane.getOptions() != null) {
                        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                    } else {
                        pane.setValue(pane.getOptions() == null ? JOptionPane.OK_OPTION : pane.getOptions()[0]);
                    }
                }
            }
            // Messages from all boxes are gathered, and the loop stops only once one of them holds
            // last.
            return messages.indexOf(last) >= 0;
        });
        // hidden as by its cancel button (it stays open when nothing was downloaded), so that the
        // next call finds the new dialog
        EventQueue.invokeAndWait(() -> dialog[0].setVisible(false));
        return messages.toString();
    }

    /** Runs an action of the object as its button or menu item does. */
    private static void act(Object target, String action) throws Exception {
        // The action comes from the application's action map for the target's class, so it runs
        // the same code as the button or menu item, on the event thread.
        EventQueue.invokeAndWait(() -> Application.getInstance(IGG3App.class).getContext().getActionMap(target.getClass(), target)
                .get(action).actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, action)));
    }

    /** Checks the condition on the event thread every 100 ms, for up to 30 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 checks 100 ms apart give the 30 s limit.
        for (int i = 0; i < 300; i++) {
            FutureTask<Boolean> check = new FutureTask<Boolean>(condition);
            // The condition runs on the event thread because it reads Swing components; get then
            // returns its result or rethrows its exception.
            EventQueue.invokeAndWait(check);
            if (check.get()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /**
     * Searches depth first in component order and returns the first match, or null when the
     * container holds none, as for windows without a JOptionPane.
     */
    private static <T> T find(Class<T> type, Container container) {
        for (Component component : container.getComponents()) {
            T found = type.isInstance(component) ? type.cast(component)
                    : component instanceof Container ? find(type, (Container) component) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Starts the application and checks that the main frame is showing and that the brief information
 * pane either appends a line (when true is passed) or replaces its text with the new line.
 */
package org.cyletix.igg3.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.TestApp;
import org.junit.Test;

public class IGG3AppTest {

    @Test
    public void startsWithMainWindowAndBriefInformation() throws Exception {
        TestApp.start();
        assertTrue(GlobalVariables.currentApplication.getMainFrame().isShowing());
        GlobalVariables.mainView.setBriefRunningInfor("first");
        GlobalVariables.mainView.setBriefRunningInfor("second", true);
        // The empty runnable waits until the pane updates queued on the event thread have run,
        // before the text is read.
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
        assertEquals("first\nsecond\n", GlobalVariables.mainView.getBreifTextPane().getText());
        GlobalVariables.mainView.setBriefRunningInfor("third");
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
        assertEquals("third\n", GlobalVariables.mainView.getBreifTextPane().getText());
    }
}

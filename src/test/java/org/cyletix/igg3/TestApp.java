package org.cyletix.igg3;

import org.cyletix.igg3.gui.IGG3App;

/**
 * Starts the stand-in server and the program once per test run, as the README does, and waits for the main window.
 */
public class TestApp {

    public static synchronized void start() throws Exception {
        if (GlobalVariables.mainView == null) {
            StubServer.start();
            IGG3App.main(new String[0]);
            for (int i = 0; i < 300 && (GlobalVariables.mainView == null || !GlobalVariables.mainView.getFrame().isShowing()); i++) {
                Thread.sleep(100);
            }
        }
        java.awt.EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }
}

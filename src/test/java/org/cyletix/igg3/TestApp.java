package org.cyletix.igg3;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.cyletix.igg3.gui.IGG3App;

/**
 * Starts the stand-in server and the program once per test run, as the README does, and waits for the main window.
 */
public class TestApp {

    public static synchronized void start() throws Exception {
        // A null mainView means the program has not been started in this run.
        if (GlobalVariables.mainView == null) {
            StubServer.start();
            IGG3App.main(new String[0]);
            // Waits up to about 30 s for the main frame to show.
            for (int i = 0; i < 300 && (GlobalVariables.mainView == null || !GlobalVariables.mainView.getFrame().isShowing()); i++) {
                Thread.sleep(100);
            }
        }
        // This empty task runs on every call. It returns only after the events queued before it
        // have been handled.
        java.awt.EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    /**
     * Puts annotation files where the readers look, as a download would: stubs/data/<chip>.txt into
     * resources/chip_annotation, stubs/data/hapmap/<chrom> into resources/hapmap.
     */
    public static void installAnnotation(String... names) throws Exception {
        for (String name : names) {
            // Relative to the working directory. "hapmap/chr1" goes to resources/hapmap/chr1, and
            // "Affy_Mapping10K.txt" goes to resources/chip_annotation/Affy_Mapping10K.txt.
            File target = new File(name.startsWith("hapmap/") ? "resources/" + name : "resources/chip_annotation/" + name);
            target.getParentFile().mkdirs();
            Files.copy(new File(System.getProperty("stubs.dir"), "data/" + name).toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

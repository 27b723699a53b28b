package org.cyletix.igg3;

import java.io.File;
import java.net.Socket;

/**
 * Starts the stand-in download server (stubs/DownloadServer.java) once per test run, as the README
 * starts it, and stops it when the tests end.
 */
public class StubServer {

    private static Process server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            // The stubs.dir system property must point at the stubs folder.
            String stubs = System.getProperty("stubs.dir");
            // The java of the running JVM launches the .java source file directly.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stubs + "/DownloadServer.java",
                    stubs + "/data").redirectErrorStream(true).redirectOutput(new File("stub-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        // Also runs when the server is already up, and then returns at once. It polls port 13080
        // every 100 ms, up to about 30 s.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 13080)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The stand-in server did not start, see stub-server.log");
    }
}

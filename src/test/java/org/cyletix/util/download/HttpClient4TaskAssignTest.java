/*
 * Checks the sectioned download from end to end. One task bean is reused, first for a real file
 * split into seven sections across three workers, then for a missing URL. That failure must show
 * both as an IOException and in the main view's brief text pane.
 */
package org.cyletix.util.download;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.StubServer;
import org.cyletix.igg3.TestApp;
import org.junit.Test;

public class HttpClient4TaskAssignTest {

	@Test
	public void sectionsReassembleTheFileAndAMissingFileFails() throws Exception {
		StubServer.start();
		HttpClient4TaskBean bean = new HttpClient4TaskBean(new DefaultHttpClient(new ThreadSafeClientConnManager(
				GlobalVariables.httpParams, GlobalVariables.connectionSchemeRegistry), GlobalVariables.httpParams));
		bean.setDownURL("http://chipdata.example:13080/iggweb/download/Illumina_HumanHap1M.txt");
		bean.setSaveFile("sectioned.txt");
		// 7 uneven sections over 3 workers, each through a 16-byte buffer.
		bean.setSectionCount(7);
		bean.setWorkerCount(3);
		bean.setBufferSize(16);
		new HttpClient4TaskAssign().work(bean);
		// The saved file must match the served data file byte for byte, so any gap or overlap
		// between sections fails here. The reference copy is read from the folder named by the
		// stubs.dir system property.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "data/Illumina_HumanHap1M.txt").toPath()),
				Files.readAllBytes(new File("sectioned.txt").toPath()));

		// Only the URL and the save file change; the section, worker and buffer settings carry
		// over from the first download.
		bean.setDownURL("http://chipdata.example:13080/iggweb/download/missing.txt.zip");
		bean.setSaveFile("missing.txt.zip");
		try {
			new HttpClient4TaskAssign().work(bean);
			fail();
		} catch (IOException expected) {
			// A failed download must leave no partial file behind.
			assertFalse(new File("missing.txt.zip").exists());
		}
		// the download task shows the failure in place of "done"
		TestApp.start();
		new HttpClient4DownloadTask(bean).execute();
		TestApp.start();
		assertTrue(GlobalVariables.mainView.getBreifTextPane().getText().contains("failed: java.io.IOException: No content at "
				+ bean.getDownURL()));
	}
}

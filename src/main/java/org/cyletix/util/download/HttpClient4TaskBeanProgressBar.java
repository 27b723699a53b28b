package org.cyletix.util.download;

import javax.swing.JProgressBar;
import javax.swing.JTextPane;

import org.apache.http.client.HttpClient;

/**
 * A download that also shows its progress in a progress bar and writes to a text pane.
 */
public class HttpClient4TaskBeanProgressBar extends HttpClient4TaskBean {
	/**
	 * Must be set before the download starts. HttpClient4TaskAssignProgressBar updates it from
	 * started() on.
	 */
	private JProgressBar downloadProgressBar;
	/**
	 * The main window's text pane; HttpClient4TaskAssignProgressBar writes to it through
	 * GlobalVariables.mainView.setBriefRunningInfor.
	 */
	private JTextPane inforTextPane;

	public HttpClient4TaskBeanProgressBar(HttpClient httpClient){
		super(httpClient);
	}

	public JProgressBar getDownloadProgressBar() {
		return downloadProgressBar;
	}

	public void setDownloadProgressBar(JProgressBar downloadProgressBar) {
		this.downloadProgressBar = downloadProgressBar;
	}

	public void setInforTextPane(JTextPane inforTextPane) {
		this.inforTextPane = inforTextPane;
	}
}

package org.cyletix.util.download;

import java.io.File;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.cyletix.igg3.GlobalVariables;

/**
 * The download of HttpClient4TaskAssign, shown in the bean's progress bar (percent of the file) and
 * in the main window's text pane (a line at the start and at the end).
 */
public class HttpClient4TaskAssignProgressBar extends HttpClient4TaskAssign {
	/**
	 * Starts at -1 so that the first call, at 0%, always updates the bar.
	 */
	private int shownPercent = -1;

	@Override
	protected void started(HttpClient4TaskBean bean, long length) {
		progressed(bean, 0, length);
		GlobalVariables.mainView.setBriefRunningInfor("Downloading " + bean.getDownURL() + " (" + length + " bytes) ...", true);
	}

	@Override
	protected synchronized void progressed(HttpClient4TaskBean bean, long done, long length) {
		// For example, 512 of 2048 bytes gives 25. Repeats of the same percent are skipped.
		final int percent = (int) (done * 100 / length);
		if (percent == shownPercent) {
			return;
		}
		shownPercent = percent;
		// The bean must be an HttpClient4TaskBeanProgressBar with its bar set, or this throws.
		final JProgressBar bar = ((HttpClient4TaskBeanProgressBar) bean).getDownloadProgressBar();
		final String text = new File(bean.getSaveFile()).getName() + " " + percent + "%";
		// The bar is a Swing component, so it is changed on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setValue(percent);
				bar.setString(text);
			}
		});
	}

	@Override
	protected void finished(HttpClient4TaskBean bean) {
		GlobalVariables.mainView.setBriefRunningInfor(bean.getSaveFile() + " downloaded.", true);
	}
}

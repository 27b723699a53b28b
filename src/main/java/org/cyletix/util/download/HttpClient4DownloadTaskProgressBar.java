/*
 * Runs a progress-bar download as a task. execute hands the bean to a new
 * HttpClient4TaskAssignProgressBar, logs the start and outcome to the info log only, and keeps any
 * exception for getFailure.
 */
package org.cyletix.util.download;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.util.thread.Task;

public class HttpClient4DownloadTaskProgressBar implements Task {
	private static int count = 0;
	/**
	 * Takes count before the constructor increments it, so ids start at 0.
	 */
	private int num = count;
	private HttpClient4TaskBeanProgressBar taskBean;
	private Exception failure;

	public HttpClient4DownloadTaskProgressBar(HttpClient4TaskBeanProgressBar task){
		count++;
		taskBean = task;
	}

	public void execute() {	
		GlobalVariables.addInforLog("[Download "+num+"] start...");
		try{			
			HttpClient4TaskAssignProgressBar ta = new HttpClient4TaskAssignProgressBar();
			ta.work(taskBean);
		}catch(Exception ie){
			failure = ie;
			GlobalVariables.addInforLog("[Download "+num+"] failed: "+ie.toString());
			return;
		}
		GlobalVariables.addInforLog("[Download "+num+"] done.");
	}

	/**
	 * The exception that stopped the download, or null when it completed.
	 */
	public Exception getFailure() {
		return failure;
	}
}

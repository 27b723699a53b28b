/*
 * Wraps a download bean as a task. execute passes it to a new HttpClient4TaskAssign and reports
 * the start, then the failure or completion, to both the status line and the info log, tagged with
 * the task's number.
 */
package org.cyletix.util.download;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.util.thread.Task;

public class HttpClient4DownloadTask implements Task {
	private static int count = 0;	//count total tasks, to generate id
	/**
	 * Read from count before the constructor increments it, so tasks are numbered 0, 1, 2 in
	 * creation order.
	 */
	private int num = count;		//task id
	private HttpClient4TaskBean taskBean; //task bean

	public HttpClient4DownloadTask(HttpClient4TaskBean task){
		count++;
		taskBean = task;
	}

	public void execute() {	
		GlobalVariables.mainView.setBriefRunningInfor("[Download "+num+"] start...");
		GlobalVariables.addInforLog("[Download "+num+"] start...");
		try{			
			HttpClient4TaskAssign ta = new HttpClient4TaskAssign();
			ta.work(taskBean);
		}catch(Exception ie){
			GlobalVariables.mainView.setBriefRunningInfor("[Download "+num+"] failed: "+ie.toString());
			GlobalVariables.addInforLog("[Download "+num+"] failed: "+ie.toString());
			return;
		}
		GlobalVariables.mainView.setBriefRunningInfor("[Download "+num+"] done.");
		GlobalVariables.addInforLog("[Download "+num+"] done.");
	}
}

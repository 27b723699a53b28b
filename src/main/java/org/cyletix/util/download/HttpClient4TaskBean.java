package org.cyletix.util.download;

import org.apache.http.client.HttpClient;

/**
 * One download: the URL, the file it is saved to, and how it is split into byte-range sections.
 */
public class HttpClient4TaskBean {
	/**
	 * Shared by all section threads, so it must accept concurrent execute calls.
	 */
	private HttpClient httpClient;
	private String downURL;
	private String saveFile;
	/**
	 * At least 1. HttpClient4TaskAssign uses at most one section per byte.
	 */
	private int sectionCount;	//number of byte-range sections
	private int workerCount;	//number of threads fetching the sections
	/**
	 * At least 1. With 0 every read returns nothing and each section fails as short.
	 */
	private int bufferSize;		//bytes read at a time by each thread

	public HttpClient4TaskBean(HttpClient httpClient){
		this.httpClient = httpClient;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public String getDownURL() {
		return downURL;
	}

	public void setDownURL(String downURL) {
		this.downURL = downURL;
	}

	public String getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(String saveFile) {
		this.saveFile = saveFile;
	}

	public int getSectionCount() {
		return sectionCount;
	}

	public void setSectionCount(int sectionCount) {
		this.sectionCount = sectionCount;
	}

	public int getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}

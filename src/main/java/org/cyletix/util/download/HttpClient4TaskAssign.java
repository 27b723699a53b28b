package org.cyletix.util.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.cyletix.util.thread.Task;
import org.cyletix.util.thread.TaskQueue;
import org.cyletix.util.thread.ThreadPool;

/**
 * Downloads the URL of a task bean into its file: the file is sized to the content length, split
 * into sectionCount byte ranges, and the ranges are fetched by workerCount threads, each writing
 * at its own offset.
 */
public class HttpClient4TaskAssign {
	/**
	 * Total bytes written, summed over all section threads.
	 */
	private final AtomicLong downloaded = new AtomicLong();
	/**
	 * Written by the section threads and read after the join. When several sections fail, the last
	 * one written wins.
	 */
	private volatile Exception failure;

	public void work(final HttpClient4TaskBean bean) throws Exception {
		final long length = HttpClient4API.getContentLength(bean.getDownURL());
		// An unknown or empty length is refused before the save file is created.
		if (length <= 0) {
			throw new IOException("No content at " + bean.getDownURL());
		}
		RandomAccessFile file = new RandomAccessFile(bean.getSaveFile(), "rw");
		// The file is sized first so that sections can be written at any offset, in any order.
		file.setLength(length);
		file.close();
		started(bean, length);

		// The last section also takes the remainder, e.g. 25 bytes in 10 sections: 9 of 2 bytes and one of 7.
		int sections = (int) Math.min(bean.getSectionCount(), length);
		long sectionSize = length / sections;
		TaskQueue queue = new TaskQueue();
		for (int i = 0; i < sections; i++) {
			final long from = i * sectionSize;
			final long to = (i == sections - 1) ? length - 1 : from + sectionSize - 1;
			queue.putTask(new Task() {
				public void execute() {
					try {
						downloadSection(bean, from, to, length);
					} catch (Exception ex) {
						// Caught so that the other sections still run. The failure is rethrown
						// after the join.
						failure = ex;
					}
				}
			});
		}
		ThreadPool pool = new ThreadPool(queue);
		// workerCount must be at least 1 for any section to be fetched.
		for (int i = 0; i < bean.getWorkerCount(); i++) {
			pool.addWorkerThread();
		}
		// The queue was filled before the workers started, as ThreadPool requires.
		pool.jointAllWorkerThread();
		if (failure != null) {
			throw failure;
		}
		finished(bean);
	}

	/**
	 * Fetches bytes from..to (inclusive) and writes them at offset from of the save file.
	 */
	private void downloadSection(HttpClient4TaskBean bean, long from, long to, long length) throws Exception {
		HttpGet get = new HttpGet(bean.getDownURL());
		get.setHeader("Range", "bytes=" + from + "-" + to);
		HttpResponse response = bean.getHttpClient().execute(get);
		// Only 206 is accepted. A 200 with the whole file would write its first bytes at offset
		// from.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
			get.abort();
			throw new IOException(bean.getDownURL() + " bytes " + from + "-" + to + ": " + response.getStatusLine());
		}
		InputStream in = response.getEntity().getContent();
		RandomAccessFile out = new RandomAccessFile(bean.getSaveFile(), "rw");
		try {
			out.seek(from);
			byte[] buffer = new byte[bean.getBufferSize()];
			long left = to - from + 1;
			int n;
			// Each read is capped at the bytes left, so extra bytes from the server never go past
			// to.
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				left -= n;
				// Called from several section threads at once.
				progressed(bean, downloaded.addAndGet(n), length);
			}
			// The stream ended before the range was complete.
			if (left > 0) {
				throw new IOException(bean.getDownURL() + " bytes " + from + "-" + to + ": " + left + " bytes missing");
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Called once the file has been sized, before any section is fetched.
	 */
	protected void started(HttpClient4TaskBean bean, long length) {
	}

	/**
	 * Called by the section threads after each buffer written, with the bytes written so far.
	 */
	protected void progressed(HttpClient4TaskBean bean, long done, long length) {
	}

	/**
	 * Called after every section has been written.
	 */
	protected void finished(HttpClient4TaskBean bean) {
	}
}

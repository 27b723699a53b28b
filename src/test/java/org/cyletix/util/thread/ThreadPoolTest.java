/*
 * Checks that two workers drain a queue of twenty tasks, running each exactly once, before
 * jointAllWorkerThread returns.
 */
package org.cyletix.util.thread;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class ThreadPoolTest {
	@Test
	public void everyTaskRunsOnceBeforeJoinReturns() throws Exception {
		// There is one counter per task id, held in an atomic array because both workers increment
		// it concurrently.
		final AtomicIntegerArray runs = new AtomicIntegerArray(20);
		TaskQueue queue = new TaskQueue();
		for (int i = 0; i < runs.length(); i++) {
			final int id = i;
			queue.putTask(new Task() {
				public void execute() {
					try {
						Thread.sleep(5);
					} catch (InterruptedException ex) {
					}
					runs.incrementAndGet(id);
				}
			});
		}
		ThreadPool pool = new ThreadPool(queue);
		pool.addWorkerThread();
		pool.addWorkerThread();
		// All tasks are queued before any worker exists, so any skipped or repeated task shows as
		// a count other than 1.
		pool.jointAllWorkerThread();
		for (int i = 0; i < runs.length(); i++) {
			assertEquals(1, runs.get(i));
		}
	}
}

package org.cyletix.util.thread;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker threads that run the tasks of a TaskQueue. Each worker takes tasks until the queue is
 * empty and then ends, so all tasks should be queued before the workers are added.
 */
public class ThreadPool 
{
	private final TaskQueue queue;
	private final List<Thread> workers = new ArrayList<Thread>();

	public ThreadPool(TaskQueue queue)
	{
		this.queue = queue;
	}

	public void addWorkerThread()
	{
		Thread worker = new Thread()
		{
			@Override
			public void run()
			{
				Task task;
				// A worker ends on the first null, so a task queued later is only run by a worker
				// added after it.
				while ((task = queue.getTask()) != null)
				{
					// An exception thrown here ends this worker. The other workers take the tasks
					// left.
					task.execute();
				}
			}
		};
		workers.add(worker);
		worker.start();
	}

	/**
	 * Waits until every worker has ended.
	 */
	public void jointAllWorkerThread() throws InterruptedException
	{
		// Waits only for the workers added so far.
		for (Thread worker : workers)
		{
			worker.join();
		}
	}
}

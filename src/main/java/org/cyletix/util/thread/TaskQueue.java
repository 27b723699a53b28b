package org.cyletix.util.thread;

import java.util.LinkedList;

/**
 * First-in first-out queue of tasks shared by the workers of a ThreadPool.
 */
public class TaskQueue 
{
	private final LinkedList<Task> tasks = new LinkedList<Task>();

	public synchronized void putTask(Task task)
	{
		tasks.add(task);
	}

	/**
	 * Returns the next task, or null when the queue is empty.
	 */
	public synchronized Task getTask()
	{
		// Returns null on empty instead of blocking, which is what ends ThreadPool workers.
		return tasks.poll();
	}
}

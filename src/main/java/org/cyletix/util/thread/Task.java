package org.cyletix.util.thread;

/**
 * Unit of work with no arguments or result; implementations report outcomes themselves.
 */
public interface Task 
{

	/**
	 * Execute the Task
	 */
	public void execute();
	
}

/*
 * Runs as a task carrier, whose id, index, screen, name, data and target fields are handed to the
 * owner's runTask. When built through create, it also owns a queue of such tasks that runQueue
 * works through. enqueue adds a task at the tail or the front and wakes a waiter. takeFrom blocks
 * until a task is present and removes index 0, so the Stack behaves first-in first-out and
 * preemptive tasks jump ahead. busy is 1 while a queued task runs.
 */
package unnamed;

import java.util.Stack;

class WorkerThread implements Runnable
{
	private Renderer owner;
	
	int id;
	
	int index;
	
	LoadingScreen screen;
	
	String name;
	
	byte[] data;
	
	SceneNode target;
	
	private Stack queue;
	
	int busy;
	
	WorkerThread(Renderer renderer, int id)
	{
		this.owner = renderer;
		this.id = id;
	}
	
	static WorkerThread create(Renderer renderer, int id)
	{
		WorkerThread thread = new WorkerThread(renderer, id);
		
		thread.queue = new Stack();
		
		return thread;
	}
	
	/**
	 * Hands itself to the owner and reports any exception instead of letting it end the thread.
	 */
	public void run()
	{
		try
		{
			dispatch();
		}
		
		catch (Exception e)
		{
			Renderer.reportError();
		}
	}
	
	private void dispatch()
	{
		owner.runTask(this);
	}
	
	final void start(String name)
	{
		new Thread(this, name).start();
	}
	
	/**
	 * Loops until the wait is interrupted. A failing task is reported and the loop goes on, while
	 * finally clears busy either way.
	 */
	final void runQueue()
	{
		while (true)
		{
			try
			{
				Object object;
				WorkerThread w;
				
				if ((object = takeFrom(queue)) == null)
					return;
				
				busy = 1;
				
				w = (WorkerThread) object;
				
				w.dispatch();
			}
			
			catch (InterruptedException e)
			{
				return;
			}
			
			catch (Exception e)
			{
				Renderer.reportError();
			}
			
			finally
			{
				busy = 0;
			}
		}
	}
	
	final Object take() throws InterruptedException
	{
		return takeFrom(queue);
	}
	
	final void enqueue(WorkerThread w)
	{
		enqueue(w, false);
	}
	
	final void enqueue(WorkerThread w, boolean preemptive)
	{
		synchronized (queue)
		{
			if (preemptive)
				queue.insertElementAt(w, 0);
			else
				queue.push(w);
				
			// Wakes one thread blocked in takeFrom.
			queue.notify();
		}
	}
	
	private static Object takeFrom(Stack stack) throws InterruptedException
	{
		synchronized (stack)
		{
			while (stack.size() == 0)
				stack.wait();
				
			Object object;
			
			object = stack.elementAt(0);
			
			stack.removeElementAt(0);
			
			return object;
		}
	}
}

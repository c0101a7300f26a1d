/*
 * Makes threads for the DelayTimer executor through the default factory, then sets each thread's
 * priority from the timer it was created with.
 */
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class PriorityThreadFactory
									implements ThreadFactory
{
	private final DelayTimer timer;
	
	PriorityThreadFactory(DelayTimer timer)
	{
		this.timer = timer;
	}

	public final Thread newThread(Runnable task)
	{
		final ThreadFactory factory = Executors.defaultThreadFactory();
		final Thread thread = factory.newThread(task);
		
		thread.setPriority(timer.getThreadPriority());
		
		return thread;
	}
}

/*
 * Counts down ticks on one scheduled thread and notifies an ExpiryListener when the count hits
 * zero. start builds a single-thread executor whose thread takes its priority from this timer,
 * then runs run at a fixed rate; setCountdown arms the count, listener and id; stop cancels the
 * task and shuts the executor down. run holds the instance lock, so a tick never overlaps the
 * other synchronized methods.
 */
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DelayTimer
								implements Runnable
{
	/**
	 * Creates a timer. The given period is not used; the timer
	 * always ticks every 100 ms.
	 * @param nsPeriod requested nanosecond period (ignored)
	 */
	public DelayTimer(long nsPeriod)
	{
		periodNanos = 100000000L;
	}

	private ScheduledExecutorService executor = null;
	private ScheduledFuture future = null;
	private volatile int threadPriority = 5;
	
	/**
	 * Start this instance's timer task.
	 */
	public final synchronized boolean start(int priority)
	{
		threadPriority = 5;

		// Reset so a countdown left from an earlier start cannot reach zero on the first ticks.
		remainingTicks = 0;
		try
		{
			executor = createExecutor();
			future = executor.scheduleAtFixedRate(this, 0, periodNanos, TimeUnit.NANOSECONDS);
		}
		catch(RejectedExecutionException e)
		{
			ShruthiWaveGen.log("DelayTimer:"+"fatal error: RejectedExecutionException: "+e);
			return false;
		}
		catch(NullPointerException e)
		{
			ShruthiWaveGen.log("DelayTimer:"+"fatal error: NullPointerException: "+e);
			return false;
		}
		catch(IllegalArgumentException e)
		{
			ShruthiWaveGen.log("DelayTimer:"+"fatal error: IllegalArgumentException: "+e);
			return false;
		}
		
		return true;
	}	
	
	private synchronized ScheduledExecutorService createExecutor()
	{
		return Executors.newSingleThreadScheduledExecutor(new PriorityThreadFactory(this));
	}
	
	private volatile long periodNanos = 1000000;
	/**
	 * This takes the field value 1,000,000 before the constructor sets periodNanos to 100,000,000,
	 * so the first run sees them differ and rebuilds the executor once.
	 */
	private volatile long lastPeriodNanos = periodNanos;
	private volatile long remainingTicks = 0;
	private volatile ExpiryListener callback = null;
	private volatile int callbackArg = 0;
	
	public final synchronized void setCountdown(long ticks, ExpiryListener listener, int id)
	{
		remainingTicks = ticks;
		callback = listener;
		callbackArg = id;
	}
	
	/**
	 * Stop this instance's timer task.
	 */
	public final synchronized void stop()
	{
		if (future != null)
			future.cancel(true);
		if (executor != null)
			executor.shutdown();
	}
	
	public final synchronized void run()
	{
		remainingTicks--;
	
		// Fires only when a tick brings the count exactly to zero; a count of zero or below from
		// setCountdown keeps falling and never fires.
		if (remainingTicks == 0 && callback != null)
		{
			// Cleared before the call, so a listener that arms a new countdown from onExpired is
			// not wiped afterwards.
			ExpiryListener callbackCopy = callback;
			callback = null;

			callbackCopy.onExpired(callbackArg);
		}
		
		// reschedule when the period has changed
		if (periodNanos != lastPeriodNanos)
		{
			lastPeriodNanos = periodNanos;
			future.cancel(true);
			executor.shutdown();
			
			executor = createExecutor();
			future = executor.scheduleAtFixedRate(this, periodNanos, periodNanos, TimeUnit.NANOSECONDS);
		}
	}

	int getThreadPriority()
	{
		return threadPriority;
	}
}

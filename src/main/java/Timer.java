/**
 * Periodically calls tick() on a Timed object
 */
public class Timer extends Thread
{
	/* Object that receives the calls to tick() */
	private Timed mTarget;

	/* Delay between consequetive calls to tick(). */
	private int mInterval;

	/**
	 * getTimeElapsed truncates to int, which wraps after 2^31 ms, about 24.8 days.
	 */
	private long mTimeStart; // mSecs, System.currentTimeMillis()

	/* When false, the timer thread's main loop ends. */
	private volatile boolean mRun;

	/* When false, calling tick() is not performed. */
	private volatile boolean mTick;

	/**
	 * Creates a new timer and starts its thread.
	 * @param target Object to be timed (receives calls to tick())
	 * @param interval Delay between consequetive calls to tick(), in
	 * milliseconds.<br><br>
	 */
	public Timer(Timed target, int interval)
	{
		mTarget = target;
		mInterval = interval;
		// As a daemon, this thread does not keep the JVM alive.
		setDaemon(true);
		mRun = true;
		mTick = true;
		mTimeStart = System.currentTimeMillis();
		// The thread starts before the constructor returns, so tick() may run on this thread while
		// the caller still sets up.
		start();
	}
	/*-------------------------------------------------------------------
	 * Public Interface
	 *-----------------------------------------------------------------*/

	/* Reset the timer to zero and enable the tick() method.  Interrupts
	 * the current sleep of the thread. */
	public void reset()
	{
		mTimeStart = System.currentTimeMillis();
		mTick = true;
		// This cuts the current sleep short, so the next tick comes right after a reset.
		interrupt();
	}

	/** Main loop for the thread */
	public void run()
	{
		/* Stays alive so the thread doesn't have to be stopped and started */
		while(mRun == true)
		{
			// The interval runs from the end of one tick, so ticks drift by tick duration. After
			// halt(), the loop ends only when this sleep ends.
			try {sleep(mInterval);}
			catch (InterruptedException e) { }

			// tick() runs on this timer thread, not on the AWT event thread.
			if(mTick == true)
				mTarget.tick(this);
		}
	}
	/**
	 * Pause calls to tick() */
	public void pause() { mTick = false; }
	/**
	 * Stop the thread. */
	public void halt() { mTick = mRun = false; }


	/**
	 * @return Amount of time in milliseconds since the timer was created
	 * or last reset.
	 */
	public int getTimeElapsed()
		{ return (int)(System.currentTimeMillis() - mTimeStart); }
}

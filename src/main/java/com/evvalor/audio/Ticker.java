package com.evvalor.audio;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task on its own timer thread every PERIOD ms, the first time at once. The task may call
 * stop() itself; callers that change views post to the UI thread on their own.
 */
public class Ticker
{
	private static final long PERIOD=250;
	
	private final Runnable task;
	private Timer timer=null;
	
	
	public Ticker(Runnable task)
	{
		this.task=task;
	}
	
	
	public synchronized void start()
	{
		// A second start while running is ignored, so there is never a second timer.
		if(timer!=null)
			return;
		timer=new Timer("Ticker",true);
		// At a fixed rate, runs that start late follow each other quickly to catch up instead of
		// drifting.
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				task.run();
			}
		},0,PERIOD);
	}
	
	
	public synchronized void stop()
	{
		// cancel() from inside the task lets that run finish and schedules no more
		if(timer!=null)
			timer.cancel();
		// Cleared because a cancelled Timer takes no new tasks; start() makes a new one.
		timer=null;
	}
	
	
	public synchronized void toggle()
	{
		if(timer!=null)
			stop();
		else
			start();
	}
	
	
	public synchronized boolean isRunning()
	{
		return timer!=null;
	}
}

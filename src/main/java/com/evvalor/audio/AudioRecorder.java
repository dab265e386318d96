package com.evvalor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Reads the microphone (mono, 16-bit) in blocks on its own thread and hands each block to the
 * listener on the main thread. Every block is a new array, so the listener may keep it.
 */
public class AudioRecorder
{
	public interface AudioRecordReady
	{
		void onReady(short[] buffer, int size);
	}
	
	private final int blockSize;
	private final int sampleRate;
	private final Handler handler=new Handler(Looper.getMainLooper());
	private AudioRecordReady listener;
	/**
	 * Volatile because stop() is called from another thread than the recording loop that reads it.
	 */
	private volatile boolean running=false;
	
	
	public AudioRecorder(int blockSize, int sampleRate)
	{
		this.blockSize=blockSize;
		this.sampleRate=sampleRate;
	}
	
	
	public void setOnBlockReady(AudioRecordReady listener)
	{
		this.listener=listener;
	}
	
	
	public void start()
	{
		// Set before the thread starts, so the loop does not end at once.
		running=true;
		Thread thread=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				record();
			}
		},"AudioRecorder");
		// A daemon thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	
	public void stop()
	{
		// the thread ends after its current block and releases the microphone
		running=false;
	}
	
	
	private void record()
	{
		int min=AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
		// Room for at least two blocks of 2-byte samples: a block of 1024 needs 4096 bytes, so one
		// block can fill while the last is read.
		AudioRecord rec=new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate,AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,Math.max(min,blockSize*2*2));
		// without the RECORD_AUDIO permission the recorder does not initialize
		if(rec.getState()!=AudioRecord.STATE_INITIALIZED)
		{
			Log.e("+++","AudioRecorder: microphone is not available");
			rec.release();
			return;
		}
		rec.startRecording();
		Log.i("+++","AudioRecorder started rate="+sampleRate+" block="+blockSize);
		
		long start=System.nanoTime();
		long got=0;
		while(running)
		{
			// A new array each time, because the posted runnable reads it later while the next
			// read fills another.
			final short[] buffer=new short[blockSize];
			final int size=rec.read(buffer,0,blockSize);
			// A negative count is an error code; the loop ends, and the recorder is still stopped
			// and released below.
			if(size<0)
			{
				Log.e("+++","AudioRecorder read error "+size);
				break;
			}
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// A block that arrives after stop() is dropped, so the listener hears nothing
					// once stopped.
					if(running)
						listener.onReady(buffer,size);
				}
			});
			
			// A real microphone blocks until the block is there; a source that does not
			// (Robolectric's) is held to real time here.
			got+=size;
			// Milliseconds of audio read minus milliseconds gone: 44100 samples at 44100 Hz after
			// 600 ms gives 400 ms to sleep.
			long ahead=got*1000/sampleRate-(System.nanoTime()-start)/1000000;
			if(ahead>0)
			{
				try
				{
					Thread.sleep(ahead);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		rec.stop();
		rec.release();
		Log.i("+++","AudioRecorder stopped");
	}
}

package com.evvalor.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Mixes every playing copy of a voice into one AudioTrack. A copy is new Voice(v): its index is
 * the position in frames, speed the frames stepped per output frame, volume its gain. The list of
 * copies is touched by the looper's timer, the UI and the mixer thread, so it is used only under
 * this object's lock.
 */
public class SoundEngine
{
	/**
	 * Set by init and read by speedOf and scratchEvent; a speed worked out before a later init
	 * keeps the old rate in its ratio.
	 */
	public static int engine_sample_rate=44100;

	private static final int BLOCK_FRAMES=512;
	private static final float SCRATCH_GAIN=0.05f; // speed per unit of finger or sensor delta
	private static final float SCRATCH_DAMP=0.85f; // scratch speed kept after each block

	// a playing copy and the id of the pool voice it was made from
	private static class Copy
	{
		final Voice v;
		final int src;
		
		Copy(Voice v, int src)
		{
			this.v=v;
			this.src=src;
		}
	}

	private final ArrayList<Copy> playing=new ArrayList<Copy>();
	private AudioTrack track;
	private Thread thread;
	private volatile boolean running=false;
	private int channels;
	private int bufferBytes;


	public void init(int sampleRate, int channels)
	{
		engine_sample_rate=sampleRate;
		this.channels=channels;
		int config=channels==2?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO;
		// At least two blocks: stereo gives 512*2*2*2 = 4096 bytes.
		bufferBytes=Math.max(AudioTrack.getMinBufferSize(sampleRate,config,AudioFormat.ENCODING_PCM_16BIT),BLOCK_FRAMES*channels*2*2);
		track=new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,config,AudioFormat.ENCODING_PCM_16BIT,bufferBytes,AudioTrack.MODE_STREAM);
		track.play();
		
		running=true;
		thread=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mix();
			}
		},"SoundEngine");
		thread.setDaemon(true);
		thread.start();
		Log.i("+++","SoundEngine::init() rate="+sampleRate+" channels="+channels+" buffer="+bufferBytes);
	}


	public void close()
	{
		running=false;
		try
		{
			// The mixer thread is joined first, so it never writes to a stopped or released track.
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		track.stop();
		track.release();
		synchronized(this)
		{
			playing.clear();
		}
		Log.i("+++","SoundEngine::close()");
	}


	public int play(Voice v, int tone)
	{
		// size counts samples over all channels, so a stereo voice of one sample has 0 frames and
		// is refused.
		if(v==null || v.data==null || v.size/v.fmt.channels<1)
			return -1;
		// Only the new Voice's index, speed and volume are ever moved; the voice passed in never
		// joins the list.
		Voice c=new Voice(v);
		c.speed=speedOf(c,tone);
		return add(c,v.id);
	}


	/**
	 * A copy that stands still at its start until scratchEvent moves it.
	 */
	public int scratch(Voice v)
	{
		if(v==null || v.data==null || v.size/v.fmt.channels<1)
			return -1;
		Voice c=new Voice(v);
		c.type=Voice.TYPE_WAV_SCRATCH;
		c.speed=0;
		return add(c,v.id);
	}


	public synchronized void scratchEvent(int id, float delta)
	{
		Copy c=byId(id);
		if(c!=null)
			c.v.speed=delta*SCRATCH_GAIN*c.v.fmt.rate/engine_sample_rate;
	}


	public synchronized void scratchRewind(int id, float point)
	{
		Copy c=byId(id);
		if(c!=null)
		{
			// render clamps an index outside the voice into its first or last frame.
			c.v.index=point;
			c.v.speed=0;
		}
	}


	/**
	 * The playing copy of that pool voice (the same file), or null.
	 */
	public synchronized Voice getCurrent(Voice v)
	{
		// Matched by file name; the first match in list order is returned.
		for(Copy c:playing)
			if(c.v.fname.equals(v.fname))
				return c.v;
		return null;
	}


	/**
	 * The playing copy of the pool voice with that id, or null.
	 */
	public synchronized Voice getCurrent(int voiceId)
	{
		for(Copy c:playing)
			if(c.src==voiceId)
				return c.v;
		return null;
	}


	/**
	 * Stops the copy with that id; an id no copy has is taken as a pool voice id and all its
	 * copies stop.
	 */
	public synchronized void stopVoice(int id)
	{
		Copy c=byId(id);
		if(c!=null)
		{
			// A copy's id wins, so the pool id is tried only when no copy has it.
			playing.remove(c);
			return;
		}
		// Backwards, so a removal does not skip the next element.
		for(int k=playing.size()-1;k>=0;k--)
			if(playing.get(k).src==id)
				playing.remove(k);
	}


	/**
	 * Stops every copy of that voice (the same file).
	 */
	public synchronized void stopVoice(Voice v)
	{
		if(v==null)
			return;
		for(int k=playing.size()-1;k>=0;k--)
			if(playing.get(k).v.fname.equals(v.fname))
				playing.remove(k);
	}


	public synchronized void changeSpeed(int id, float tone)
	{
		Copy c=byId(id);
		if(c!=null)
			c.v.speed=speedOf(c.v,tone);
	}


	public synchronized void changeVolume(int id, float volume)
	{
		Copy c=byId(id);
		if(c!=null)
			c.v.volume=volume;
	}


	private synchronized int add(Voice c, int src)
	{
		playing.add(new Copy(c,src));
		return c.id;
	}


	/**
	 * Takes no lock itself; every caller holds this object's lock.
	 */
	private Copy byId(int id)
	{
		for(Copy c:playing)
			if(c.v.id==id)
				return c;
		return null;
	}


	// frames of the voice stepped per output frame, for a pitch shift in semitones
	private static float speedOf(Voice v, float tone)
	{
		// Tone 0 on a 22050 Hz voice at 44100 Hz gives 0.5; tone 12 doubles it to 1.0.
		return (float)Math.pow(2,tone/12.0)*v.fmt.rate/engine_sample_rate;
	}


	private void mix()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		float[] sum=new float[BLOCK_FRAMES];
		byte[] out=new byte[BLOCK_FRAMES*channels*2];
		// 4096 bytes of stereo at 44100 Hz hold 1000*4096/176400 = 23 ms.
		long bufferMs=1000L*bufferBytes/(engine_sample_rate*channels*2);
		long start=System.nanoTime();
		long written=0;
		
		while(running)
		{
			Arrays.fill(sum,0);
			// The lock covers only the rendering, not the write below, so a blocking write does
			// not hold up the other callers.
			synchronized(this)
			{
				for(int k=playing.size()-1;k>=0;k--)
					if(!render(playing.get(k).v,sum))
						playing.remove(k);
			}
			
			// clipped to 16 bits, little-endian, the same sample on every channel
			for(int i=0;i<BLOCK_FRAMES;i++)
			{
				// Clamped before the cast, so 40000 gives 32767 instead of wrapping to a negative
				// sample.
				int s=Math.max(-32768,Math.min(32767,(int)sum[i]));
				for(int ch=0;ch<channels;ch++)
				{
					out[(i*channels+ch)*2]=(byte)s;
					out[(i*channels+ch)*2+1]=(byte)(s>>8);
				}
			}
			track.write(out,0,out.length);
			
			// A real track blocks while its buffer is full, so the mixer never gets further ahead
			// than the buffer; a track that does not block (Robolectric's) is held to that here.
			written+=BLOCK_FRAMES;
			// After 100 blocks (51200 frames, 1161 ms) at 1000 ms gone, it is 161 ms ahead; only
			// the part beyond the buffer is slept.
			long ahead=written*1000/engine_sample_rate-(System.nanoTime()-start)/1000000;
			if(ahead>bufferMs)
			{
				try
				{
					Thread.sleep(ahead-bufferMs);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Adds one block of the copy into sum, with linear interpolation between frames of its first
	 * channel. Returns false when a copy that does not loop has reached its end.
	 */
	private static boolean render(Voice c, float[] sum)
	{
		int ch=c.fmt.channels;
		int len=(int)c.size/ch;
		boolean loop=c.type==Voice.TYPE_WAV_LOOP;
		boolean scratch=c.type==Voice.TYPE_WAV_SCRATCH;
		
		for(int i=0;i<sum.length;i++)
		{
			if(scratch)
				c.index=Math.max(0,Math.min(len-1,c.index));
			else if(c.index>=len)
			{
				if(!loop)
					return false;
				// The fraction is kept: index 100.5 in 100 frames goes on at 0.5.
				c.index%=len;
			}
			int p=(int)c.index;
			// At the last frame a loop interpolates toward frame 0; anything else repeats the last
			// frame.
			int q=p+1<len?p+1:(loop?0:p);
			// Samples are interleaved, so frame p of the first channel is data[p*ch].
			float a=c.data[p*ch];
			// Between 100 and 200 at index 3.25 this adds 125 times the volume.
			sum[i]+=(a+(c.data[q*ch]-a)*(c.index-p))*c.volume;
			c.index+=c.speed;
		}
		if(scratch)
			c.speed*=SCRATCH_DAMP;
		return true;
	}
}

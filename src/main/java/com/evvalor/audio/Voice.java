/*
 * A Voice holds one sound sample with its playback settings, and loads 16-bit PCM WAV data into
 * it. check asks the shared file storage for the file under SAMPLES. LoadWavAsync then decodes it
 * on a background thread through LoadWav. LoadWav reads the header with WavFormat.readHeader on
 * one stream and the samples with WavFormat.readWavPcm on a second, freshly opened stream. The
 * inherited loaded field tracks progress from STATE_NO through LOAD_LOADING and STATE_WAIT to
 * STATE_FINISH or STATE_ERROR. LoadWavStream instead builds a streaming voice that holds only the
 * format, and the time and duration getters turn streamPos and fmt.sizeFrames into seconds with
 * fmt.rate.
 */
package com.evvalor.audio;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class Voice extends PoolItem
{	
	/**
	 * Values for the state field; STATE_WAIT, STATE_FINISH and STATE_ERROR are also stored in the
	 * inherited loaded field by LoadWavAsync and check.
	 */
	public static final int STATE_NO=0;
	public static final int STATE_STOP=1;
	public static final int STATE_PLAY=2;
	public static final int STATE_PAUSE=3;
	public static final int STATE_WAIT=4;
	public static final int STATE_FINISH=5;
	public static final int STATE_ERROR=6;
	
	/**
	 * Values for type; LoadWav forces TYPE_STATIC unless the role is ROLE_LOOP, and LoadWavStream
	 * sets TYPE_WAV_STREAMING.
	 */
	public static final int TYPE_STATIC=1;
	public static final int TYPE_WAV_STREAMING=2;
	public static final int TYPE_OPUS_STREAMING=3;
	public static final int TYPE_WAV_SCRATCH=4;
	public static final int TYPE_WAV_LOOP=5;
	
	
	public int type=TYPE_STATIC;	
	/**
	 * Null until LoadWav, LoadWavStream, the copy constructor or copyFrom sets it, so the time and
	 * duration getters and assertSize need one of those to run first.
	 */
	public WavFormat.WavFileFormat fmt;
	
	public int state=STATE_NO;
	
	public long size=0; // samples count 
	public short data[]=null; // sample array
	public float index=0; // current index from sample start	
	/**
	 * Playback position in frames, returned by getTimeFrames and turned into seconds by
	 * getTimeSec.
	 */
	public long streamPos=0;
	
	/**
	 * LoadWav works on a local stream of the same name and leaves this field unset; only the copy
	 * constructor assigns it.
	 */
	public FileInputStream audioStream=null;
	
	public int out_prob=0; // play probability
	
	public int tone=0;
		
	public float speed=1;
	public float volume=1;
	public float target=0; // -1 ... +1 dir to target
	
	
	public Voice()
	{		
	}
	
	/**
	 * fmt, data and audioStream are shared by reference with other, so both voices read the same
	 * sample array. State, speed, target and loaded are not copied, and a fresh id comes from
	 * makeId.
	 */
	public Voice(Voice other)
	{
		//THIS IS COPY CONSTRUCTOR - NOT INITIALIZATION
		type=other.type;
		fmt=other.fmt;
		index=0;
		size=other.size;	
		
		fname=other.fname;
		name=other.name;
		out_prob=other.out_prob;
		
		audioStream=other.audioStream;		
		data=other.data;
		tone=other.tone;
		streamPos=other.streamPos;
		volume=other.volume;
		
		id=makeId();
	}
	
	
	@Override 
	public int hashCode()
	{
		// hash by string fname
		int summ=0;
		// Sums the character codes of fname, so "ab" gives 97+98=195 and names with the same
		// letters in another order get the same hash; a null fname throws NullPointerException.
		for(int i=0;i<fname.length();i++)
			summ+=fname.charAt(i);
		return summ;
	}
	
	
	public void LoadWavAsync()
	{
		// Set before the task starts so check sees a state other than STATE_NO and does not
		// request the file again while decoding runs.
		loaded=STATE_WAIT;
		
		AsyncTask<Void, Void, Integer> task =new AsyncTask<Void, Void, Integer>()
		{		
			 @Override
			 protected Integer doInBackground(Void... params) 
			 {
			     return LoadWav();
			 }

			 @Override
			 protected void onPostExecute(Integer res)
			 {
			     super.onPostExecute(res);
			     Log.i("+++", name+" - WAV loaded");
			     // onPostExecute runs on the main thread after LoadWav has returned; 0 means
			     // success, and any of LoadWav's codes 2 to 8 becomes STATE_ERROR.
			     if(res==0)
			     	loaded=STATE_FINISH;
			     else
			     	loaded=STATE_ERROR;
			 }
		};
		
		// From Honeycomb on, plain execute runs tasks one after another on a single thread, so the
		// thread pool lets several voices decode at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();			 
	}
	
	
	/**
	 * Returns 0 on success or an error code: 2 unreadable file, 3 first open failed, 4 no header,
	 * 5 not PCM, 6 not 16-bit, 7 second open failed, 8 no sample data. The path is the external
	 * storage root plus /OMI/SAMPLES/ plus fname.
	 */
	private int LoadWav()
	{
		// runs in a background thread
		
		// open stream - only to get format
		String fullpath=Environment.getExternalStorageDirectory()+"/OMI/SAMPLES/"+fname;
		FileInputStream audioStream=null;
		File audioFile=new File(fullpath);
		
		int result=0; // no errors
		
		if(!audioFile.canRead())
		{
			Log.i("+++","Voice::LoadWav() Cannot found file:"+fname);
			result=2;
		}
		else
		{		
			try
			{
				audioStream=new FileInputStream(audioFile);
	    	} 
			catch (IOException e)
	    	{
				Log.e("+++","Error reading wav file");
				e.printStackTrace();
				return 3;
	    	}
			
			// readHeader reads up to and past the data chunk, so this stream cannot then supply
			// the samples; it is closed and the file opened again below.
			WavFormat.WavFileFormat afmt=WavFormat.readHeader(audioStream);      
			if (afmt==null)
	        {
				Log.e("+++","no WAV header or format error");
				result=4;
	        } 
			else if(afmt.format!=1)
	        {
	            Log.e("+++","wrong WAV format: not PCM:"+afmt.format);
	            result=5;
	        } 
			else if(afmt.bits!=16)
			{
	            Log.e("+++","wrong WAV format: wrong bits:"+afmt.bits);
	            result=6;
	        }                
			else
	        {                    
	            // A voice with role ROLE_LOOP keeps its existing type; every other role is forced to
	            // static.
	            if(role!=Enums.ROLE_LOOP)
            		type=Voice.TYPE_STATIC;	
            	fmt=afmt;
            	// Example: an 88200-byte data chunk with 2 channels of 16 bits gives
            	// 88200/(2*2)=22050 frames, and size becomes 44100 samples.
            	fmt.sizeFrames=fmt.sizeBytes/(fmt.channels*(fmt.bits/8));
            	size=fmt.sizeFrames*fmt.channels; // samples of all channels, interleaved
            	try
            	{
            		audioStream.close();
            	} 
            	catch (IOException e) 
            	{
            		e.printStackTrace();
            	}
            	
            	// re-open stream for data
            	try
                {
                	audioStream=new FileInputStream(audioFile);
                } 
            	catch (IOException e)
                {
            		Log.e("+++","Error reading wav file");
            		e.printStackTrace();
                	return 7;
                }
                // readWavPcm walks the chunks again from the start of the fresh stream and returns
                // the data chunk's bytes, possibly fewer than fmt.sizeBytes.
                byte[] pcmBytes=WavFormat.readWavPcm(audioStream);
                if(pcmBytes==null)
                {
                	Log.e("+++","Error reading wav data");
                	try
                	{
                		audioStream.close();
                	} catch (IOException e)
                	{
                		e.printStackTrace();
                	}
                	return 8;
                }
                // The short view covers pcmBytes.length/2 samples, so a trailing odd byte is
                // dropped.
                ByteBuffer buffer=ByteBuffer.wrap(pcmBytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer shorts=buffer.asShortBuffer();
                // The sample count is capped by the shorts actually read, because readWavPcm may
                // return fewer bytes than the header declared.
                if(size>shorts.limit())
                	size=shorts.limit();
                if(size<0)
                	size=0;
                    
                // Create data for this voice, with spare samples after the end
                data=new short[(int)size+32];
                    
                // All size shorts are copied, every channel's samples interleaved as in the file.
                for(int i=0;i<size;i++)
                {
                	data[i]=shorts.get(i);
                }
                                    
                try
                {
                	audioStream.close();
                } catch (IOException e)
                {
                	e.printStackTrace();
                }
			} // wave format is OK
			// The first stream is still open here only for codes 4, 5 and 6; on success it was
			// already closed above.
			if(result!=0)
				try { audioStream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return result;
	}
	
	
	/**
	 * Takes a full path, unlike LoadWav's SAMPLES-relative name. Returns a TYPE_WAV_STREAMING
	 * voice holding only the format, with no sample data, size or name set, or null if the file is
	 * unreadable or not 16-bit PCM.
	 */
	public static Voice LoadWavStream(String fname)
	{
		Voice voice=null;
        
    	FileInputStream audioStream=null;
    	
    	File audioFile=new File(fname);
    	if(!audioFile.canRead())
    	{
    		Log.i("+++","Voice::LoadWavStream() Cannot found file:"+fname);
    	}
    	else
    	{
	    	try
	    	{
	    		audioStream=new FileInputStream(fname);
	    	} 
	    	catch (FileNotFoundException e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	WavFormat.WavFileFormat fmt=WavFormat.readHeader(audioStream);
	                    
	        if (fmt==null)
	        {            
	            Log.e("+++","wrong WAV format: fmt is null");
	        } 
	        else if(fmt.format!=1)
	        {
	            Log.e("+++","wrong WAV format: not PCM");
	        } 
	        else if(fmt.bits!=16)
	        {
	            Log.e("+++","wrong WAV format: wrong bits");
	        }                
	        else
	        {                    
	        	voice=new Voice();
	        	voice.type=TYPE_WAV_STREAMING;	        	
	            voice.fmt=fmt;
	            // Same frame count as in LoadWav; size stays 0 because no samples are loaded.
	            voice.fmt.sizeFrames=voice.fmt.sizeBytes/(voice.fmt.channels*(voice.fmt.bits/8));
	            
	            try
	            {
					audioStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
	        } // wave format is OK
	        // On success the stream was closed above; this closes it after the three format
	        // failures.
	        if(voice==null && audioStream!=null)
	        	try { audioStream.close(); } catch (IOException e) { e.printStackTrace(); }
    	} // file open
    	return voice;
	}
	
	
	public long getTimeFrames()
	{
		Log.i("+++","ID="+id+"  get:"+streamPos);
		return streamPos;	
	}
	
	
	public int getTimeSec()
	{
		// Integer division truncates: streamPos 66150 at 44100 Hz gives 1 second.
		return (int)(streamPos/fmt.rate);
	}
	
	
	public long getDurationFrames()
	{		
		return fmt.sizeFrames;
	}
	
	
	public long getDurationSec()
	{
		// Also truncates to whole seconds; sizeFrames is a long, so the result stays long, where
		// getTimeSec casts to int.
		return fmt.sizeFrames/fmt.rate;
	}
	
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}


	/**
	 * Starts loading only from STATE_NO; in any other state cb gets the current loaded value at
	 * once. After a successful fetch cb is told STATE_WAIT as soon as decoding starts, not when it
	 * ends, so callers learn the outcome from loaded. cb may be null.
	 */
	public void check(final FileStorage.FileLoadListener cb) 
	{
		Log.i("+++","Voice "+name+ " CHECKdata()... ROLE="+role+" from:");
		if(loaded==STATE_NO)
		{
			// Set before the request so a second check during the fetch takes the else branch
			// instead of fetching twice.
			loaded=LOAD_LOADING; // file load requested
			App.getCommon().fileStorage.loadFile("SAMPLES/"+fname,"Voice "+name, new FileStorage.FileLoadListener()
			{
				@Override
				public void fileLoaded(int result,String path)
				{
					if(result!=0)
					{
						Log.e("+++","Loading Voice "+name+ " - FAILED");
						loaded=STATE_ERROR;
						if(cb!=null)
							cb.fileLoaded(STATE_ERROR,path);
					}
					else
			        {
			        	// here file is ready - read the wav
			        	LoadWavAsync();			        	
			        	if(cb!=null)
			        		cb.fileLoaded(Voice.STATE_WAIT,"OK");			        	
					}
				}
			});			
			return;
		}
		else
		{
			Log.i("+++","Voice Check "+name+ " is just OK or loading. state="+loaded);
			if(cb!=null)
        		cb.fileLoaded(loaded,"OK");
		}			
	}


	/**
	 * fmt and data are shared with other by reference; this voice's name, fname, id and playback
	 * settings stay as they were.
	 */
	public void copyFrom(Voice other) 
	{
		// copies sample data and load state from another voice
		type=other.type;
		fmt=other.fmt;
		size=other.size;	
		
		data=other.data;
		loaded=other.loaded;
	}
	
	
	public void assertSize() 
	{
		// Throws Error, not Exception, so catch blocks for Exception do not stop it. The check
		// holds after LoadWav and LoadWavStream, since both compute sizeFrames this way.
		if(fmt.sizeFrames!=(fmt.sizeBytes/(fmt.channels*(fmt.bits/8))))
		{
			throw new Error("voice size is incorrect");
		}		
	}
	
	
	
} // end voice

/*
 * Parses RIFF WAVE files chunk by chunk from an InputStream. readHeader fills a WavFileFormat from
 * the fmt chunk and the data chunk's size, then skips the data. readWavPcm walks the same chunks
 * and returns the data chunk's bytes. Both start at the stream's current position and consume it
 * up to the end of data, so a caller needing both opens the file twice, as Voice.LoadWav does.
 * Each method returns null when the stream ends before a data chunk or most reads fail.
 */
package com.evvalor.audio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WavFormat
{
    /**
     * Used only as the capacity of the fmt and fact chunk buffer, so readChunk keeps at most 44
     * bytes of those chunks.
     */
    public static final int WAV_HEADER_SIZE=44;
    
    
	/**
	 * Reads up to the buffer capacity and skips the rest, so oversized chunks only fill the first
	 * 44 bytes; a negative size or a stream that ends inside those bytes fails.
	 */
	private static boolean readChunk(final InputStream wavStream, final ByteBuffer buffer, int chunksize)
	{
		// reads what fits into the buffer and skips the rest of the chunk
		if(chunksize<0)
			return false;
		// Example: a 16-byte fmt chunk reads all 16 bytes; a 50-byte chunk reads 44 and skips the
		// other 6.
		int len=Math.min(chunksize, buffer.capacity());
		try
		{
			// a read may give fewer bytes than asked, so read until len bytes are in
			int got=0, n;
			while(got<len && (n=wavStream.read(buffer.array(),buffer.arrayOffset()+got,len-got))>0)
				got+=n;
			// A stream that ends early leaves got short and fails the whole chunk, so callers
			// never parse a partly filled buffer.
			if(got<len)
				return false;
			if(chunksize>len)
				wavStream.skip(chunksize-len);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
    
	/**
	 * Defaults describe 16-bit mono PCM at 44100 Hz. readHeader overwrites format, channels, rate
	 * and bits from the fmt chunk and sizeBytes from the data chunk, while sizeFrames is left for
	 * callers to derive.
	 */
	public static class WavFileFormat
    {
		public int format=1;    // 1 - PCM
        public int channels=1;
        public int rate=44100;
        public int bits=16;
        public long sizeFrames=0;
        public int sizeBytes=0;
        
        public WavFileFormat(){}
        /**
         * The two five-argument constructors differ only in the last parameter's type: an int such
         * as 1000 picks this one and sets sizeBytes, while 1000L picks the next and sets
         * sizeFrames; neither fills in the other field.
         */
        public WavFileFormat(int aformat, int achannels, int arate, int abits, int asizeBytes)
        {
        	this.format=aformat;
        	this.channels=achannels;
        	this.rate=arate;
        	this.bits=abits;
        	this.sizeBytes=asizeBytes;
        }
    
        public WavFileFormat(int aformat, int achannels, int arate, int abits, long asizeFrames)
        {
        	this.format=aformat;
        	this.channels=achannels;
        	this.rate=arate;
        	this.bits=abits;
        	this.sizeFrames=asizeFrames;
        }
    }
	
	
	public static WavFileFormat readHeader(final InputStream wavStream) 
    {
        // If the data chunk comes before any fmt chunk, the returned format keeps these defaults.
        WavFileFormat format=new WavFileFormat();
        
        // chunk ids and sizes are read 4 bytes at a time; ids are compared as little-endian ints
        ByteBuffer buffer4=ByteBuffer.allocate(4);
        buffer4.order(ByteOrder.LITTLE_ENDIAN);
        
        ByteBuffer chunkBuffer=ByteBuffer.allocate(WAV_HEADER_SIZE);
        chunkBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        boolean dataCaptured=false;
        
        
        // Each pass consumes one chunk header and its body; the loop ends only at the data chunk,
        // or with null when fewer than four id bytes remain.
        while(!dataCaptured)
        {
	        try 
	        {
	            if(wavStream.read(buffer4.array(),buffer4.arrayOffset(),4)<4)
	            	return null;
	        } 
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            return null;
	        }
	        
	        buffer4.rewind();
	        int chunkId=buffer4.getInt();
	        
	        // The RIFF size is only logged, and the four form bytes after it are consumed so the
	        // next pass starts at the first sub-chunk.
	        if(chunkId==0x46464952) // RIFF
	        {   
	            // really no more needed
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	int chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","RIFF chunk global sz="+chunksize);
	        	
	        	// skip magic ident 
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        }
	        else if(chunkId==0x20746d66) // fmt
	        {        
	        	buffer4.rewind();
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            } 	        	
	        	buffer4.rewind();
	        	int chunksize=buffer4.getInt();
	        	
	        	Log.i("+++","fmt chunk sz="+chunksize);
	        	
	        	// read everything need
	        	if(!readChunk(wavStream,chunkBuffer,chunksize))
	        		return null;
	        	chunkBuffer.rewind();
	        	
            	// Fields follow the standard fmt layout: 16-bit format tag and channel count,
            	// 32-bit sample rate, then the 4-byte byte rate and 2-byte block align that are
            	// skipped, then 16-bit bits per sample.
            	format.format=chunkBuffer.getShort();
            	format.channels=chunkBuffer.getShort();
            	format.rate=chunkBuffer.getInt();
            	chunkBuffer.position(chunkBuffer.position()+6); // skip 6 bytes
            	format.bits=chunkBuffer.getShort();
	        }
	        else if(chunkId==0x74636166) // fact 
	        {
	        	buffer4.rewind();
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	        	catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	int chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","fact chunk sz="+chunksize);
	        	
	        	// just skip!!!
	        	if(!readChunk(wavStream,chunkBuffer,chunksize))
	        		return null;
	        	chunkBuffer.rewind();
	        }
	        else if(chunkId==0x61746164) // data - read size and exit
	        {        	
	        	buffer4.rewind();
	        	try
        		{
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
        		catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	int chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","data chunk sz="+chunksize);
	        	
	        	// A size of 2^31 or more reads back negative as a signed int and is rejected here.
	        	if(chunksize<0)
	        		return null;
	        	format.sizeBytes=chunksize;
	        	long skipBytes=chunksize;
	            try 
	            {
	            	// The data bytes are skipped, not read, so this pass leaves the stream after
	            	// the data chunk and cannot also supply samples.
	            	wavStream.skip(skipBytes);
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					// A failed skip still ends the loop, and null is returned through format.
					format=null;
				}
	            dataCaptured=true;
	        }
	        else if(chunkId==0x74786562) // bext - just skip!
	        {   
	            buffer4.rewind();
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }	            
	            buffer4.rewind();
	            int chunksize=buffer4.getInt();
	            
	            Log.i("+++","bext chunk sz="+chunksize);
	            if(chunksize<0)
	            	return null;
	            
	            // just skip!!!
	            long skipBytes=chunksize+(chunksize&1);
	            try 
	            {
					wavStream.skip(skipBytes);					
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					return null;
				}
	        }
	        else if(chunkId==0x64696361) // acid - just skip!		
	        {
	            buffer4.rewind();
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }	            
	            buffer4.rewind();
	            int chunksize=buffer4.getInt();
	        	
	            Log.i("+++","acid chunk sz="+chunksize);
	            if(chunksize<0)
	            	return null;
	            
	        	// just skip!!!
	        	long skipBytes=chunksize+(chunksize&1);
	            try 
	            {
					wavStream.skip(skipBytes);
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					return null;
				}
	        }
	        else if(chunkId==0x6b6e756a) // junk - just skip!		
	        {
	            buffer4.rewind();
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }	            
	            buffer4.rewind();
	            int chunksize=buffer4.getInt();
	        	
	            Log.i("+++","junk chunk sz="+chunksize);
	            if(chunksize<0)
	            	return null;
	            
	        	// just skip!!!
	        	long skipBytes=chunksize+(chunksize&1);
	            try 
	            {
					wavStream.skip(skipBytes);
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					return null;
				}
	        }
	        else // unknown chunk - skip it
	        {            	
	        	buffer4.rewind();
	        	chunkId=buffer4.getInt();
            	Log.e("+++","Unknown chunk "+Integer.toHexString(chunkId));
            	
            	// next 4 is size
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	            
	            buffer4.rewind();
	            int chunksize=buffer4.getInt();
	            Log.i("+++","unknown chunk sz="+chunksize);
	            if(chunksize<0)
	            	return null;
            	
	        	long skipBytes=chunksize+(chunksize&1); // an odd-sized chunk is followed by a pad byte
	            try 
	            {
					wavStream.skip(skipBytes);
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					return null;
				}            	
	        }
        }
        return format;
    }	

	
	/**
	 * Returns the data chunk's bytes, shorter than declared if the stream ends early. It returns
	 * null on a negative size, a read error, or a stream that ends before a data chunk. There are
	 * no bext, acid or junk branches here; those chunks reach the unknown branch, which skips them
	 * with the same padding.
	 */
	public static byte[] readWavPcm(final InputStream wavStream) 
    {
		byte[] data=null;
        
        // chunk ids and sizes are read 4 bytes at a time; ids are compared as little-endian ints
        ByteBuffer buffer4=ByteBuffer.allocate(4);
        buffer4.order(ByteOrder.LITTLE_ENDIAN);
        
        ByteBuffer chunkBuffer=ByteBuffer.allocate(WAV_HEADER_SIZE);
        chunkBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        
        boolean dataCaptured=false;
                
        while(!dataCaptured)
        {
	        try 
	        {
	            if(wavStream.read(buffer4.array(),buffer4.arrayOffset(),4)<4)
	            	return null;
	        } 
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            return null;
	        }
	        
	        buffer4.rewind();
	        int chunkId=buffer4.getInt();
	        
	        // Same as in readHeader: the size is logged and the form bytes consumed.
	        if(chunkId==0x46464952) // RIFF
	        {   
	            // really no more needed
	            int chunksize=0;
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","RIFF chunk global sz="+chunksize);
	        	
	        	// skip magic ident 
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        }
	        else if(chunkId==0x20746d66) // fmt
	        {        
	        	int chunksize=0;
	        	buffer4.rewind();
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            } 	        	
	        	buffer4.rewind();
	        	chunksize=buffer4.getInt();
	        	
	        	Log.i("+++","fmt chunk sz="+chunksize);
	        	
	        	// read everything need
	        	if(!readChunk(wavStream,chunkBuffer,chunksize))
	        		return null;
	        	chunkBuffer.rewind();
	        } // fmt end
	        else if(chunkId==0x74636166) // fact 
	        {
	        	int chunksize=0;
	        	buffer4.rewind();
	        	try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	        	catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","fact chunk sz="+chunksize);
	        	
	        	// just skip!!! 
	        	if(!readChunk(wavStream,chunkBuffer,chunksize))
	        		return null;
	        	chunkBuffer.rewind();
	        }
	        else if(chunkId==0x61746164) // data - read it and exit
	        {  
	        	int chunksize=0;
	        	buffer4.rewind();
	        	try
        		{
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
        		catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	        	buffer4.rewind();
	        	chunksize=buffer4.getInt();	     
	        	
	        	Log.i("+++","data chunk sz="+chunksize);
	        	
	        	if(chunksize<0)
	        		return null;
	        	try 
	        	{
	        		// Reads until the chunk is full or the stream ends, so a truncated file gives a
	        		// shorter array instead of a failed read.
	        		int len=0, n;
	        		// The whole declared size is allocated before any byte is read, so chunksize
	        		// bytes of memory are needed up front.
	        		data=new byte[chunksize];
	        		while(len<chunksize && (n=wavStream.read(data,len,chunksize-len))>0)
	        			len+=n;
	        		if(len<chunksize)
	        			data=Arrays.copyOf(data,len);
				} 
	        	catch (IOException e) 
	        	{
					e.printStackTrace();
					// After a read error null is returned, and dataCaptured still ends the loop.
					data=null;
				}
	            dataCaptured=true;
	        }
	        else // unknown chunk - skip it
	        {            	
	        	int chunksize=0;
	        	buffer4.rewind();
	        	chunkId=buffer4.getInt();
            	
            	// next 4 is size
	            try
	            {
	                wavStream.read(buffer4.array(),buffer4.arrayOffset(),4);
	            } 
	            catch (IOException e)
	            {
	                e.printStackTrace();
	                return null;
	            }
	            
	            buffer4.rewind();
	            chunksize=buffer4.getInt();
	            Log.i("+++","UNKNOWN chunk "+Integer.toHexString(chunkId)+" sz="+chunksize);
	            if(chunksize<0)
	            	return null;
            	
	        	long skipBytes=chunksize+(chunksize&1); // an odd-sized chunk is followed by a pad byte
	            try 
	            {
					wavStream.skip(skipBytes);
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
					return null;
				}            	
	        }
        }
        return data;
    }
	  
}

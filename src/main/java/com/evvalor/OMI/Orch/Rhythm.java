package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.Utils;
import com.evvalor.tools.ValueHolder;

import java.util.List;

/**
 * Rolls, for each position in a tact, whether a note starts there and how long it lasts, in 64ths
 * of a whole note.
 */
public class Rhythm
{
	 // duration probabilities
	/* 0 = 64/64 (waited)
	   1 = 32/64 (DE) -- Default
	   2 = 16/64 (D)
	   3 = 8/64 (S)
	   4 = 4/64 (hS)
	   5 = 2/64 (fdS)
	   6 = 1/64 (hdS)
	 */
	public int[] dur_probability;
	
	
	/*
	 * THIS probabilities dimentions 
	 * depend on TYMe measure and divider
	 */
	public int[] place_probability; //every place probability
	/**
	 * Must not exceed 128, the fixed size of place_probability; toData and fromString read this
	 * many places.
	 */
	public int dimention; //how many different places we have -- depend on Tact Size
	
	/**
	 * those flags are set by controller, based on global context
	 * and passed to this function, since this function is only 
	 * synchronous point in rithm-generation where there al lnecessary info
	 * 
	 * everything works:
	 * 0:	NO PAUSE	- if some SMART here
	 * 1:	DIMENTION DROP - drop in note duration because of length of the song
	 * 
	 *
	 */
	
	
	/*
	 * if positive - smartness chooses not only lowest common time dwould be fit, but, if possible, decreased by one x2 -- looks more beautyfulls
	 */
	public boolean smart=true;
	public int syncopa=0; // 0-100 probability of syncopation
	
	// constructor:
	public Rhythm(int dim)
	{
		dimention = dim;
		dur_probability = new int[7];
		place_probability = new int[OrchParams.MAX_TACT_SIZE];
	}
	
	//copy-constructor
	public Rhythm(Rhythm in)
	{
		this.dimention=in.dimention;
		this.smart = in.smart;
		this.syncopa = in.syncopa;
		
		this.dur_probability = new int[7];		
		for (int i=0; i<7; i++)
		{this.dur_probability[i] = in.dur_probability[i];}
		
		this.place_probability = new int[OrchParams.MAX_TACT_SIZE];
		for (int i=0; i<OrchParams.MAX_TACT_SIZE; i++) this.place_probability[i] = in.place_probability[i];
	}
	
	
	public int nextNote(OrchParams orch_params, OrchContext orch_context, ManContext bandman_context, ValueHolder<Integer> flags)
	{
		int rnd = App.getCommon().random.get(100);
		
		// Place probabilities are indexed by the position within the current tact.
		if (rnd < place_probability[orch_context.time % orch_params.tact_size])
		{
			//rolling dice to find duration
			rnd = App.getCommon().random.get(100);
			
			int i;
			// Picks a duration by cumulative probability. Index i gives a length of 64>>i, e.g.
			// i=2 gives 16. If the probabilities add up to no more than the roll, i ends at 7.
			for (i=0;i<dur_probability.length;i++)
			{
				rnd-=dur_probability[i];
				if (rnd<0) break;
			}
			
			//if syncopa TICKED =)
			if ((syncopa!=0)&&(App.getCommon().random.get(100)<syncopa))
			{
				if (orch_params.tact_size>0)
				{
					// A syncopated note is dotted, 1.5 times the length: for i=1 that is 32+16=48.
					// It is returned only if 96>>i fits in the tact, and it skips fitting and
					// bounce handling.
					if (96/(1<<i)<=orch_params.tact_size)
					{
						return 64/(1<<i)+32/(1<<i);
						
					}
				}
			}
			
			//suppress, to prevent waited moments
			boolean was_smart_decreased=false;
			
			
			// Halves the length until the note ends within the tact. For a tact of 64 at position
			// 48, a length of 32 becomes 16.
			while(
					(orch_context.time % orch_params.tact_size + 64/(1<<i))
					> orch_params.tact_size
				)
            {
					i++;
					was_smart_decreased=true;
            }
			
			if (smart==false)
			{
				return 64/(1<<i); //simply return, no smartness
			}
			
			// checked at least once, then lowered up to 1/16 of measure
			do
            {	
	            //look forward, if there will be place for whole dur
	            boolean last_broken=false;
	            
	            //bounce checking:
	            for (int bn=0; bn<10; bn++)
	            {
	            	// A positive bounce is time still left in an earlier note; a note longer than
	            	// any of them is halved, down to index 6, a length of 1.
	            	if (
	            			(bandman_context.smart_bounces[bn]>0) 
	            			&& (
	            					(64/(1<<i)) 
	            					> bandman_context.smart_bounces[bn]
	            				)
	            	)
	            	{
	            		last_broken=true;
	            		break;
	            	}
	            }
	            
	            // SMARTNESS
	            if (!last_broken)
	            	break;
	            
	            was_smart_decreased=true;
	            i++;
            } while (i<6);
						
			//max - to cursor, otherwise we shift down
			if (was_smart_decreased)
			{
				// Messeging dimention shift (up for dimshift only, since no down)
				int trnd = App.getCommon().random.get(100); 
				// Sets flag 1 when a shortened note's new duration loses a fresh roll against its
				// own probability.
				if (trnd>dur_probability[i])
				{
			    	flags.set(1); 
				}
			}
			
			
            //Bounce ADJUST
			for(int lev=0; lev<10; lev++)
			{
				// Pending bounces count down by this note's length; an empty slot at this note's
				// level starts a new countdown.
				if (bandman_context.smart_bounces[lev]>0)
				{
					bandman_context.smart_bounces[lev]-=64/(1<<i);
				}
				else if (lev == i)
				{
					bandman_context.smart_bounces[lev]=64/(1<<i);
				}
			}
            
			return 64/(1<<i);
	    
		}
		
		// 0 means no note starts at this position.
		return 0;
	}
	
	public void CreateMockRithm(int role)
	{
		if (role==Enums.ROLE_BASSDRUM)
		{
		 	dur_probability[0]=100;
		 	dur_probability[1]=0;
		 	dur_probability[2]=0;
		 	dur_probability[3]=0;
		 	dur_probability[4]=0;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=100;
		}
		
		if (role==Enums.ROLE_PAD)
		{
		 	dur_probability[0]=100;
		 	dur_probability[1]=0;
		 	dur_probability[2]=0;
		 	dur_probability[3]=0;
		 	dur_probability[4]=0;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=100;
		}
		
		
		// COPY DRUM - drum repeats each tact
		if (role==Enums.ROLE_HIHAT)
		{
		 	smart=false;
			
			dur_probability[0]=0;
		 	dur_probability[1]=0;
		 	dur_probability[2]=100;
		 	dur_probability[3]=0;
		 	dur_probability[4]=0;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=100;
		}
		
		
		//CONVENTIONAL RHITM
		if (role==Enums.ROLE_SNARE)
		{
		 	smart=false;
			
			dur_probability[0]=0;
		 	dur_probability[1]=0;
		 	dur_probability[2]=50;
		 	dur_probability[3]=50;
		 	dur_probability[4]=00;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=0;
		 	
		 	place_probability[8]=50;
		 	place_probability[16]=100;
		 	place_probability[31]=0;
		 	place_probability[48]=100; 
		}
		
		
		
		//falling little dust
		if (role==Enums.ROLE_SOLO)
		{
		 	smart=false;
			
			dur_probability[0]=10;
		 	dur_probability[1]=50;
		 	dur_probability[2]=30;
		 	dur_probability[3]=10;
		 	dur_probability[4]=00;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=100;
		}
		
		
		
		// COPY PRIMI - mirror-like short :=)
		if (role==Enums.ROLE_ARPEGGIO)
		{
		 	smart=false;
			
			dur_probability[0]=0;
		 	dur_probability[1]=0;
		 	dur_probability[2]=50;
		 	dur_probability[3]=50;
		 	dur_probability[4]=0;
		 	dur_probability[5]=0;
		 	dur_probability[6]=0;
		 	for (int i=0; i<place_probability.length; i++) place_probability[i]=100;
		}
	}
	
	
	/**
	 * Format: dimention, syncopa, the 7 duration probabilities, then dimention place
	 * probabilities, each followed by "+".
	 */
	public String toData()
	{
		String s = "";
		s+= dimention+"+";
		s+= syncopa+"+";
		
		for (int i=0;i<7;i++)
			s+=dur_probability[i]+"+";
		
		for (int i=0; i<dimention; i++) 
			s+=place_probability[i]+"+";
		
		return s;
	}
	
	/**
	 * Returns null if the header cannot be read; a failure later returns a Rhythm filled up to
	 * that point.
	 */
	public static Rhythm fromString(final String in)
	{
		Rhythm rth = null;
		
		try
		{
			final List<String> vals = Utils.split(in,"+"); 
			final int dim = Integer.parseInt(vals.get(0));
			rth = new Rhythm(dim);
			rth.syncopa = Integer.parseInt(vals.get(1));
			
			for (int i=0;i<7;i++)
				rth.dur_probability[i] = Integer.parseInt(vals.get(i+2));
			
			for (int i=0; i<dim; i++)
				rth.place_probability[i] = Integer.parseInt(vals.get(i+9));
		} catch (Exception e) { Log.e("+++","Error parsing Rhythm from string"); }
		return rth;
	}
	
	
	public void redim(int newdim)
	{
		// Only the count changes; place_probability keeps its size and contents.
		dimention = newdim;
		//TODO resize the lambda probabilities
	}
	
	public void check(FileStorage.FileLoadListener cb)
    {
    	// Always reports LOAD_COMPLETE with "OK".
    	cb.fileLoaded(PoolItem.LOAD_COMPLETE, "OK");
    }
	
	
	
}

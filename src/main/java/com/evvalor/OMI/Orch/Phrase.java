package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parameters of Phrase, such as:
 * used previous phrase
 * rithm parameters for this phrase
 * chord and melodic parameters for this phrase
 * 
 *
 * TODO: add sub struct that rules next phras compoosition:
 * e.g. new phrase same as previous one, copy of it or varuation.
 *  
 * 
 */


public class Phrase 
{
	/**
	 * Behaviour codes stored in rithmBehav and melodyBehav; BEHAV_NAMES is indexed by these
	 * values, so the order of names must follow the codes.
	 */
	public static final int BEHAV_COMPOSE=0; 	// compose this phrase from new
	public static final int BEHAV_COPY_LAG_LINE=1; 	// copy a line above, every tact
	public static final int BEHAV_COPY_LAG_TACT=2;	// copy and shuffle a previous tact


	/**
	 * Template codes index TEMPLATE_NAMES and TEMPLATE_ABBR, and fromString turns an
	 * abbreviation's position into the code, so all three must keep the same order.
	 */
	private static final int TEMPLATE_COMPOSE=0;
	private static final int TEMPLATE_RIFF=1;
	private static final int TEMPLATE_COPYLINE=2; 
	private static final int TEMPLATE_COPYTACT=3; 
	private static final int TEMPLATE_DRUM=4;

	public static final String[] BEHAV_NAMES = 
	{"Compose anew","Copy line","Copy tact"}; 
	
	public static final String[] TEMPLATE_NAMES = 
	{"Compose anew","play RIFFs","Copy Line above","Copy Previous Tact","Drums"}; 


	public static final String[] TEMPLATE_ABBR = 
	{"anew","riff","line","tact","drum"}; 

	
	/**
	 * One state a phrase can be in: in and out are percentages rolled against by getState, the
	 * behaviours say how rhythm and melody are produced, and the lags say how far back to copy
	 * from.
	 */
	public static class PhraseState
	{
		public int in; //probability to enter this phrase type somewhere in this tact
		public int out; //probability to exit this type of phrase
		
		public int rithmBehav;
		public int melodyBehav;
		
		public int rithmLag;
		public int melodyLag; 
		
		//OPTIONAL - name for testing
		public String name=null;
		
	
		public PhraseState()
		{
			in = 100;
			out = 100;
			
			rithmBehav=BEHAV_COMPOSE;
			melodyBehav=BEHAV_COMPOSE;
			
			rithmLag=1;
			melodyLag=1; 
		}
		public PhraseState(PhraseState inp)
		{
			in = inp.in;
			out = inp.out;
			
			rithmBehav = inp.rithmBehav;
			melodyBehav = inp.melodyBehav;
			
			rithmLag = inp.rithmLag;
			melodyLag = inp.melodyLag; 
			
			name = inp.name; 
		}
	}
	
	public PhraseState[] states;
	
	public Phrase()
	{
		
	}
	/**
	 * Deep copy of every state; if the source has no states array, this one stays null too.
	 */
	public Phrase(Phrase in)
	{
		if (in.states!=null)
		{
			states=new PhraseState[in.states.length]; 
			for (int i=0; i<in.states.length; i++)
				{
				states[i]= new PhraseState(in.states[i]);
				}
		}
	}
	
	/**
	 * Rolls once per call. If the current state's out value beats the roll, the same roll is spent
	 * through the in values: with in values 50,50 and a roll of 70, 70-50=20, then 20-50<0 picks
	 * state 1. When the in values add up to no more than the roll, states.length is returned,
	 * which is why normalize aims at a sum of 100.
	 */
	public int getState(OrchParams orch_params, OrchContext orch_context, ManContext context)
	{
		int rnd = App.getCommon().random.get(100);
		
		//test if we should go out of current state
		if (states[context.current_phrase_state].out>rnd)
		{
			//determine and return a state, that should next go on.
			int i=0;
			for(i=0; i<states.length; i++)
			{
				rnd -=states[i].in;
				if (rnd <0)
					return i;
			}
			return i; 
		}
		// The roll did not beat out, so the current state is kept.
		return context.current_phrase_state;
		
	}
	
	//---- TEMPLATES -------------
	
	public void CreateMockPhrase(int role)
	{
	
		// Starts from an empty list so repeated calls do not stack presets; a role not listed
		// below leaves no states.
		states=new PhraseState[0];
		
		//compose anew
		if (role==Enums.ROLE_ANY)
		{
			addPreset(TEMPLATE_COMPOSE,100,0);
		}
		
		//playing abstract riffs
		if (role==Enums.ROLE_ARPEGGIO)
		{
			addPreset(TEMPLATE_RIFF,100,0);
		}
		
		//conventional rithm compositor
		if (role==Enums.ROLE_BASS)
		{
			addPreset(TEMPLATE_RIFF,50,80);
			addPreset(TEMPLATE_COMPOSE,50,80);
		}
		
		//playing abstructed drums
		if (role==Enums.ROLE_BASSDRUM)
		{
			addPreset(TEMPLATE_DRUM,100,0);
		}
		
		//composing new rhithms, plus shuffle of previous
		if (role==Enums.ROLE_DRUM)
		{
			addPreset(TEMPLATE_DRUM,100,0);
		}
		
		//conventional rithm and drums, just few templates of it
		if (role==Enums.ROLE_HIHAT)
		{
			addPreset(TEMPLATE_COPYTACT,100,0);
		}
		
		//primi lead playing new melodies based on chorus
		if (role==Enums.ROLE_PAD)
		{
			addPreset(TEMPLATE_COMPOSE,100,0);
		}
		
		if (role==Enums.ROLE_SNARE)
		{
			addPreset(TEMPLATE_DRUM,100,0);
		}
		
		
		//----------COOL NON-TTYPICAL BEHAVIORS----------------------
		
		if (role==Enums.ROLE_SFX)
		{
			addPreset(TEMPLATE_COMPOSE,100,100);
		}
		
		if (role==Enums.ROLE_SOLO)
		{
			addPreset(TEMPLATE_RIFF,30,80);
			addPreset(TEMPLATE_COPYLINE,30,80);
			addPreset(TEMPLATE_COMPOSE,40,80);
		}
	}

	
	
	//--------- SERVICE ---------
	
	public void normalize()
	{
		// Only raises the in values, one point per state per pass, until they sum to 100. For
		// 30,30: 40 is missing, and 20 passes give 50,50. A sum above 100 is left as it is.
		if (states==null ||
			states.length == 0)
			return; 
		
		int summ = 0;
		for (PhraseState st : states)
		{
			summ += st.in; 
		}
		
		if (summ!=100)
		{
			//rise up prropotionally, if below 100%
			int add = 100 - summ;
			if (add > 0)
			{
				do
				{
					if (add <=0)
						break;
					for (int i=0; i<states.length;i++)
					{
						// A state already at 100 takes no more points, and the others absorb the
						// rest.
						if (states[i].in + 1 <=100 && add > 0)
							{
								states[i].in++;
								add--;
							}
						
					}
				} while(add!=0); 
			}
			//lower down if above 100% :=) and remove last proportionally
			//TODO
		}
		
	}
	
	
	public void check()
	{
		
	}
	
	//-------- SAVE/LOAD --------
	
	/**
	 * Writes what fromString reads: each state as "abbr|in|out", joined by "+". A state's template
	 * is the one whose preset gives its name, else the first whose preset gives its behaviours.
	 */
	public String toData()
	{
		String res = "";
		for (PhraseState st : states)
		{
			int type = -1;
			for (int t=0; t<TEMPLATE_ABBR.length; t++)
			{
				Phrase p = new Phrase();
				p.addPreset(t, st.in, st.out);
				if (p.states[0].name.equals(st.name))
				{
					type = t;
					break;
				}
				if (type == -1 && p.states[0].rithmBehav == st.rithmBehav && p.states[0].melodyBehav == st.melodyBehav)
					type = t;
			}
			if (type == -1) type = TEMPLATE_COMPOSE;
			res += (res.equals("") ? "" : "+") + TEMPLATE_ABBR[type] + "|" + st.in + "|" + st.out;
		}
		return res; 
	}
	
	public int fromString(String data)
	{
		// Expected format is "abbr|in|out" entries joined by "+", for example
		// "riff|50|80+anew|50|80".
		List<String> phrases = Utils.split(data,"+"); 
		
		for (int p=0; p<phrases.size(); p++)
		{
			List<String> args = Utils.split(phrases.get(p),"|"); 
			
			// A wrong argument count stops parsing and returns 1; states added from earlier
			// entries are kept.
			if ((args == null) ||
				(args.size() != 3)
			)			
			{
				Log.i("+++", "Making Phrase from String: Wrong num of args");
				return 1; 
			}
			
			String stype = args.get(0); 
			
			// An unknown abbreviation falls back to TEMPLATE_COMPOSE.
			int type = TEMPLATE_COMPOSE; 
			for (int t=0; t<Phrase.TEMPLATE_ABBR.length; t++) 
			{
				if (stype.equals(Phrase.TEMPLATE_ABBR[t]))
				{
					type = t;
				}
			}
			
			int in = 0; 
			// An unparsable number skips only this entry and parsing goes on.
			try
			{
				in = Integer.valueOf(args.get(1)); 
			}
			catch(Exception e){ Log.i("+++", "Phrase::fromString() Error parsing INprob argument"); continue;}
			
			int out = 0;
			try
			{
				out = Integer.valueOf(args.get(2)); 
			}
			catch(Exception e){ Log.i("+++", "Phrase::fromString() Error parsing OUTprob argument"); continue;}
			
			addPreset(type, in, out); 
		}	
		
		return 0; 
	}
	
	
	/**
	 * Appends one state built from a template by rebuilding the array. prob becomes the state's in
	 * value. A type matching no template keeps the constructor defaults, in and out 100.
	 */
	public void addPreset(int type, int prob, int out)
	{
		ArrayList<PhraseState> res;
		
		if (states == null ||
			states.length == 0
		) 
		{
			res = new ArrayList<PhraseState>();
		}
		else 
		{
			res = new ArrayList<PhraseState>(Arrays.asList(states));
		}
		
		PhraseState st = new PhraseState();
		
		
		if (type == TEMPLATE_RIFF)
		{
			st.name="Riff";
			st.in=prob;
			st.out=out;
			st.rithmBehav=BEHAV_COPY_LAG_LINE;
			st.melodyBehav=BEHAV_COPY_LAG_TACT;
			st.rithmLag=1;
			st.melodyLag=1;
		}
		if (type == TEMPLATE_DRUM)
		{
			st.name="Drum";
			st.in=prob;
			st.out=out;
			st.rithmBehav=BEHAV_COPY_LAG_TACT;
			st.melodyBehav=BEHAV_COPY_LAG_TACT;
			st.rithmLag=1;
			st.melodyLag=1; 
		}
		if (type == TEMPLATE_COPYLINE)
		{
			st.name="RepeatLn";
			st.in=prob;
			st.out=out;
			st.rithmBehav=BEHAV_COPY_LAG_LINE;
			st.melodyBehav=BEHAV_COPY_LAG_LINE;
			st.rithmLag=1;
			st.melodyLag=1;
		}
		if (type == TEMPLATE_COPYTACT)
		{
			st.name="RepeatTc";
			st.in=prob;
			st.out=out;
			st.rithmBehav=BEHAV_COPY_LAG_TACT;
			st.melodyBehav=BEHAV_COPY_LAG_TACT;
			st.rithmLag=1;
			st.melodyLag=1; 
		}
		if (type == TEMPLATE_COMPOSE)
		{
			st.name="Compose";
			st.in=prob;
			st.out=out;
			st.rithmBehav=BEHAV_COMPOSE;
			st.melodyBehav=BEHAV_COMPOSE;
			// Composing anew copies nothing, so both lags are 0.
			st.rithmLag=0;
			st.melodyLag=0; 
		}
		
		
		res.add(st);
		states = res.toArray(new PhraseState[res.size()]); 
		
		
	}
	
}

/*
 * Holds one case rule: three flags for the last note, last tact and last line, plus four integer
 * values. It converts to and from a seven-field text form joined by "+". The integer values are
 * read through accessors that clamp them to a given length.
 */
package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.tools.Utils;

import java.util.List;

public class OmiCaseRule {


	public boolean last_note = false;
	public boolean last_tact = false;
	public boolean last_line = false;
	
		
	public int voice_res  = 0;
	public int rithm_res  = 0;
	public int melody_res = 0;
	public int phrase_res = 0;

	/**
	 * The stored value is returned only when it is below length, otherwise 0; e.g. melody_res 5
	 * gives 0 for length 4 and 5 for length 8, and a negative value passes through unchanged.
	 */
	public int  melody_res(int length){ return melody_res < length ? melody_res : 0 ; }
	public int  rithm_res(int length) { return rithm_res < length ? rithm_res : 0 ; }
	public int voice_res(int length) { return voice_res < length ? voice_res : 0 ; }
	public int phrase_res(int length){ return phrase_res < length ? phrase_res : 0 ; }
		
	public OmiCaseRule() { }
	public OmiCaseRule(OmiCaseRule in){
		
		last_note = in.last_note ;
		last_tact = in.last_tact;
		last_line = in.last_line;
		voice_res = in.voice_res ;
		rithm_res = in.rithm_res ;
		melody_res = in.melody_res;
		phrase_res = in.phrase_res;
		
	}
	public OmiCaseRule(boolean lastnote_case, boolean lasttact_case, boolean lastline_case){
				
		last_note = lastnote_case;
		last_tact = lasttact_case;
		last_line = lastline_case;
	}
	
	/**
	 * Field order is fixed and must match fromString; a default rule yields
	 * "false+false+false+0+0+0+0".
	 */
	public String toData(){
			String res = "";
			res += Boolean.valueOf(last_note).toString() + "+";
			res += Boolean.valueOf(last_tact).toString() + "+";
			res += Boolean.valueOf(last_line).toString() + "+";
			res += voice_res + "+";
			res += rithm_res + "+";
			res += melody_res + "+";
			res += phrase_res;		
		return res;
	}
	
	/**
	 * Returns null unless the split gives exactly seven pieces. A flag is true only for the exact
	 * text "true". If a number fails to parse, the exception is swallowed: earlier numbers stay
	 * set, later ones stay 0, and the rule is still returned.
	 */
	public static OmiCaseRule fromString(String data){
		OmiCaseRule res = null;
		List<String> list = Utils.split(data, "+");
		if (list.size() != 7){
			Log.i("+++", "OmiCaseRule.fromString() not enough args:[" + data + "]");
		} else{
			res = new OmiCaseRule();
			res.last_note = list.get(0).equals("true");
			res.last_tact = list.get(1).equals("true");
			res.last_line = list.get(2).equals("true");
			try{
				res.voice_res  = Integer.valueOf(list.get(3));
				res.rithm_res  = Integer.valueOf(list.get(4));
				res.melody_res = Integer.valueOf(list.get(5));
				res.phrase_res = Integer.valueOf(list.get(6));
			} catch(Exception e){
				
			} 	
		}
		
		return res;		
	}

	/**
	 * Only the three flags are compared, so rules that differ only in their four integer values
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj){
		OmiCaseRule case_rule = (OmiCaseRule) obj;
		if (case_rule == null)
			return false;
		return case_rule.last_line == last_line 
				&& case_rule.last_tact == last_tact 
					&& case_rule.last_note == last_note;
	}

	@Override
	public String toString(){
		return "lastNote:" +  last_note + " lastTact:" + last_tact + " lastLine:" +  last_line; 	
	}
}

/*
 * Holds the settings of one verse of the orchestra: its men with their mutes and volumes, tick
 * period, tact, line and fragment sizes, bridge length, base melodies and lad. Only the lad id and
 * key, tact_size, lines_num and lines_len_in_tacts are serialized, as comma-separated fields.
 */
package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.OMI.App;
import com.evvalor.tools.Utils;

import java.util.List;

public class OrchParams {
	public boolean[] mutes;
	public int[] manIds;
	public int[] volumes;
	public String name;
	public int probability;
	
	public int time_quant = 20;
	
	public Melody base_melody = null;
	public Melody line_base_melody = null;

	public int tact_size;
	public int lines_num;
	public int lines_len_in_tacts;
	public int bridge_size = 0;
	public int ladId = 0;
	public int changeBaseOnTact = 0;
	
	public Lad lad;
	
	public static final int MIN_TACT_SIZE = 16;
	public static final int MAX_TACT_SIZE = 128;
	public static final int MIN_LINE_SIZE = 1;
	public static final int MAX_LINE_SIZE = 10;
	public static final int MAX_LINES_NUM = 16;
	
	public OrchParams(){
		lad = null;
		
		tact_size = 64;
		
		lines_num = 4;
		lines_len_in_tacts = 1;
		
	};
	
	/**
	 * Copies only the lad reference, ladId and the three size fields; everything else keeps its
	 * field default.
	 */
	public OrchParams(OrchParams copy){
		lad = copy.lad;
		ladId = copy.ladId;
		
		tact_size = copy.tact_size;
		
		lines_num = copy.lines_num;
		lines_len_in_tacts = copy.lines_len_in_tacts;

	}		
	
	/**
	 * E.g. "2+5,32,4,1" sets ladId 2, then the key 5 on the pool's lad if it is found, tact_size
	 * 32, lines_num 4 and lines_len_in_tacts 1. Missing trailing fields keep their current values.
	 */
	public void fromData(String data){
		List<String> args = Utils.split(data, ",");
		
		List<String> subArgs = Utils.split(args.get(0), "+");
		
		if (subArgs == null){
			Log.e("+++", "Error decoding Lad ID");
		} else{
			if (subArgs.size() >= 1){
				ladId = Utils.atoi(subArgs.get(0), "Parsing OrchParams (ladId)");
				lad = App.getCommon().ladPool.get(ladId);
				if (subArgs.size() > 1 && lad != null){
					lad.key = Utils.atoi(subArgs.get(1), "parsing Lad key");
				}				
			}
		}
		
		
		if (args.size() > 1){
			tact_size = Utils.atoi(args.get(1), "tact size");
		} 
		if (args.size() > 2){
			lines_num = Utils.atoi(args.get(2), "lines num");
		} 
		if (args.size() > 3){
			lines_len_in_tacts = Utils.atoi(args.get(3), "lines len");
		} 		
		return;
	}
	
	public String toData(){
		String res = "";

		// A missing lad is written as "0+0", which fromData reads back as ladId 0.
		res += (lad == null ? "0+0" : (lad.id + "+" + lad.key)) + ",";
		
		res += tact_size + ",";
		
		res += lines_num + ",";
		res += lines_len_in_tacts;
		
		return res; 
	}
}

/*
 * Mutable playback position shared with an Orchestre: time counts quanta within a line, line
 * counts lines within a fragment, and bridge marks bridge playback.
 */
package com.evvalor.OMI.Orch;

public class OrchContext{
	public  int time = 0;
	public  int line = 0;
	public  boolean bridge = false;
	public int currentbase = 0;
	public int currentLinebase = 0;
	private Orchestre orch;
	
	public OrchContext(Orchestre inorch) { orch = inorch;}


	public void init() {
		time = 0;
		line = 0;
		if (orch.params[orch.verseIdx].bridge_size > 0) {
			orch.getOrchContext().bridge = true;
		}
	}

	public Orchestre getOrch(){
		return orch;
	}
	
	public void endFragment() {
		currentbase = 0;
	}
	public void endLine() {
		
	}
	
	public void endTact() {
		
		
	}	
}

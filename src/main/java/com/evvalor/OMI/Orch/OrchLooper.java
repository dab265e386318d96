/*
 * Drives playback from a java.util.Timer that runs MainLoop at a fixed rate, with a period of
 * time_quant milliseconds. Each tick asks every listed man's context for its next note, plays it
 * through the sound engine and reports events to the event bus. It then advances the shared
 * OrchContext through tact, line and fragment ends, and into a bridge or context switch. Speed
 * changes are applied by rebuilding the timer on the next tick.
 */
package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.audio.Voice;

import java.util.Timer;
import java.util.TimerTask;

public class OrchLooper {
	
	private boolean running = false;
	private boolean schedule_stop = false;
	private Timer timer;
	private TimerTask timerTask;
	
	private Orchestre getOrch(){	
		return App.getCommon().orch;
	}

	public boolean isRunning(){
		return running;
	}
	
	/**
	 * Does nothing if already running or if there are no orchestra params. The period is read only
	 * here, so a later change to time_quant needs changeSpeed to take effect.
	 */
	public synchronized void start(){
		if (running) 
			return;
		
		if (App.getCommon().orch == null || App.getCommon().orch.params == null) 
		return;
		
		timerTask = new OrchestreTimerTask();
		timer = new Timer();
		timer.scheduleAtFixedRate(timerTask, 0, getOrch().getParams().time_quant);
		running = true;
	}
	
	/**
	 * Only raises a flag. The next MainLoop tick rebuilds the timer with the current time_quant,
	 * and the new timer fires at once because its delay is 0.
	 */
	public void changeSpeed(){
		if(running) {
			schedule_stop = true;
		} 		
	} 
	

	
	/**
	 * Cancels the timer, stops every ManContext and reports COMMAND_STOP. The OrchContext position
	 * is left as it is.
	 */
	public synchronized void stop(){
		if (!running) 
			return;
		
		timer.cancel();
		timer = null;
		timerTask.cancel();
		
		for (ManContext man_context: getOrch().man_contexts){
			man_context.stop();
		}
		running = false;
		if (App.getCommon().eventBus != null){
			App.getCommon().eventBus.tick(
						App.COMMAND_STOP, 
						new App.VisualizerObj(getOrch().getOrchContext(), getOrch().getParams()));
		}
	}
	
/** Internals ***/

	private synchronized void MainLoop(){
		// A tick that was waiting on the lock while stop ran still enters here, so it must return
		// rather than play.
		if (!running)
			return;
		
		if (schedule_stop){
			
			schedule_stop = false;
			
			timer.cancel();
			timer = null;
			timerTask.cancel();
			timerTask = null;
			
			timerTask = new OrchestreTimerTask();
			timer = new Timer();
			timer.scheduleAtFixedRate(timerTask, 0, getOrch().getParams().time_quant);
			
		}
	
		OrchContext orchContext = getOrch().getOrchContext();
	
		// COMMAND_INIT (87) marks the very start of a fragment, sent only outside a bridge.
		if (orchContext.line == 0 && orchContext.time == 0 && orchContext.bridge == false){
			if (App.getCommon().eventBus != null){
				App.getCommon().eventBus.tick(
							App.COMMAND_INIT, 
							new App.VisualizerObj(orchContext, getOrch().getParams()));
			}			
		}
		
		for (int manId: getOrch().getParams().manIds){
			ManContext man_context = ManContext.getById(getOrch().man_contexts, manId);
			if (man_context == null)
				continue;			

			Man man = getOrch().getMan(man_context.manId);
			if (man == null){
				Log.e("+++", "Man is not found with ID:" + man_context.manId);
				continue;
			}			
			
			// Solo men stay silent while a bridge plays.
			if (orchContext.bridge == true && man.role == Enums.ROLE_SOLO){
				continue;
			}			
			
			// nextNote runs before the mute check, so a muted man still advances his position and
			// stays in step.
			Note note = man_context.nextNote(getOrch().getParams(), orchContext);
			
			if (note == null || note.instrument == -1 || man_context.mute || note.duration == 0 || note.tone == -1){
				continue;
			} 
						
			Voice voice = null;
			
			voice = App.getCommon().voicePool.get(note.instrument);
			if (voice != null){
				voice.volume = man_context.volume;
				
				// The note's tone is mapped through the lad to a semitone, and the handle returned
				// by play is kept as the man's currentVoice.
				int semitone = getOrch().getParams().lad.get(false, note.tone);
				man_context.currentVoice = App.getCommon().soundEngine.play(voice, semitone);
			} else{
				Log.i("+++", "nextNote() voice is not found by ID:" + note.instrument);
			}
			
			if (App.getCommon().eventBus != null){
				App.getCommon().eventBus.tick(
						App.COMMAND_NOTE, 
						new App.VisualizerObj(orchContext, getOrch().getParams(), note));
			}

			
		}
		if (App.getCommon().eventBus != null){
			App.getCommon().eventBus.tick(
						App.COMMAND_PROGRESS, 
						new App.VisualizerObj(orchContext, getOrch().getParams(), null));
			
		}
		
		// Time advances only after this tick's notes are played, so the tick at time t plays step
		// t.
		orchContext.time++;
		
		// A bridge lasts bridge_size * tact_size ticks; e.g. 2 * 64 means it ends after 128 ticks.
		// The tick that ends it skips the tact, line and base handling below.
		if (orchContext.bridge == true && orchContext.time >= getOrch().getParams().bridge_size * getOrch().getParams().tact_size){
			orchContext.bridge = false;
			orchContext.time = 0;
			orchContext.line = 0;
			getOrch().switchContext();
		} else{
			// With tact_size 64, tact ends fire at time 64, 128 and so on within a line.
			if (orchContext.time % getOrch().getParams().tact_size == 0){
				orchContext.endTact();
				for (ManContext _man_context: getOrch().man_contexts){
					_man_context.endTact(getOrch().getParams(), orchContext);
				}
			}
		
			if (orchContext.time >= getOrch().getParams().lines_len_in_tacts * getOrch().getParams().tact_size){
				orchContext.time = 0;
				orchContext.endLine();
				getOrch().endLine();
				orchContext.line ++;
				if (orchContext.line >= getOrch().getParams().lines_num){ 
					orchContext.endFragment();
					getOrch().endFragment();
					orchContext.line = 0;
					getOrch().randomize();
					if (getOrch().getParams().bridge_size > 0){
						orchContext.bridge = true;
					} else {
						getOrch().switchContext();
					}
				}
			}
			
			calcBase();
			calcLineBase();
		}

		 
	}


	private class OrchestreTimerTask extends TimerTask {

		@Override
		public void run() {
			MainLoop();
		}
		
	}

	public void prepare(){
		getOrch().prepare();

	}
	
	/**
	 * Only acts when time is 0, that is, at the start of each line. endFragment has already reset
	 * currentbase to 0, so a new fragment's first line calls nextNote(0).
	 */
	private void calcBase() {
		if (getOrch().getBaseMelody() != null && getOrch().getOrchContext().time == 0){
			getOrch().getOrchContext().currentbase =  getOrch().getBaseMelody().nextNote(getOrch().getOrchContext().currentbase);
		}
	}

	/**
	 * A random draw is taken on every tick, and a draw below changeBaseOnTact allows the change.
	 * It is applied only when time falls on a tact boundary.
	 */
	private void calcLineBase() {
		if (getOrch().getLineBaseMelody() != null){
			boolean change = false;
			if (App.getCommon().random.get(100) < getOrch().getParams().changeBaseOnTact){
				change = true;
			}
			
			if (getOrch().getOrchContext().time % getOrch().getParams().tact_size == 0 && change){
				getOrch().getOrchContext().currentLinebase =  getOrch().getLineBaseMelody().nextNote(getOrch().getOrchContext().currentLinebase);
			}
		}
	}

	
}

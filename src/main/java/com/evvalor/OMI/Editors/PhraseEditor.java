/*
 * Edits the list of states in one phrase of a man. The phrase is found from the intent extras
 * "man_idx" and "phr_idx" through the orchestra's man contexts and the man pool. A PhraseAdapter
 * shows phrase.states, and its click callback turns each action tag into a change to the tapped
 * state, then refreshes the list. The add button lists the template names in a MenuDialog and
 * passes the chosen index to addPreset. An event bus listener is registered in onCreate and
 * removed in onDestroy, and it marks the state index reported for this man and phrase.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.Phrase;
import com.evvalor.OMI.R;
import com.evvalor.OMI.TopSlider;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.MenuDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class PhraseEditor extends Activity {
	private TopSlider topSlider;
	private ListView phraseList;
	private PhraseAdapter phraseAdapter;
	private Button addButton;
	private EventBus.EventBusListener visuListener;
	
	/**
	 * Both indexes come from the extras; man_idx indexes orch.man_contexts and is used again by
	 * the visualizer to match the event's manId.
	 */
	private int phr_idx = 0;
	private int man_idx = 0;

	/**
	 * Shared by the adapter's list and every edit handler; while null there is nothing to edit.
	 */
	private Phrase phrase = null;
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.edit_phrase);
	    
	    topSlider = new TopSlider(this);
	    TextView title = (TextView)findViewById(R.id.pageTitle);
		title.setText("Phrase struct:");
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			//retrieved data
			man_idx = extras.getInt("man_idx");
			// When there are no contexts or man_idx is past their end, -1 is the id that gets
			// looked up.
			int manId = (App.getCommon().orch.man_contexts == null || man_idx >= App.getCommon().orch.man_contexts.length)?-1:App.getCommon().orch.man_contexts[man_idx].manId;
			//actual own data
			Man man = App.getCommon().manPool.get(manId);
			phr_idx = extras.getInt("phr_idx");
			// phr_idx is used as given, so it must be a valid index into man.phrases.
			if(man != null) phrase = man.phrases[phr_idx];
		}	
		// With no extras or no man found there is no phrase to edit, and the editor closes.
		if(phrase == null){
			finish();
			return;
		}
        
		phraseAdapter = new PhraseAdapter(this, R.layout.item_phrase);			
		phraseAdapter.setHeaderLayout(R.layout.item_phrase_hdr);
		
        phraseList = (ListView)findViewById(R.id.phrase_listview);		        
         
        phraseList.setAdapter(phraseAdapter);
        // Arrays.asList gives a fixed-size view backed by phrase.states, so changes made inside a
        // state show after notifyDataSetChanged, but a replaced array needs setList again.
        phraseAdapter.setList(Arrays.asList(phrase.states));
        phraseAdapter.notifyDataSetChanged();
        
        phraseAdapter.setExternalListener(new PhraseAdapter.ExternalListener() {
			@Override
			public void onClick(final int ind, int action) {
				// in
				if(action==PhraseAdapter.TAG_IN){
					incIn(ind);				
				}
				// melody behaviour
				if(action==PhraseAdapter.TAG_MELODY){
					// The behaviour cycles through the indexes of BEHAV_NAMES; when it wraps to 0
					// the lag is reset to 1. With three names, 2 goes to 3, which wraps to 0 with
					// lag 1.
					phrase.states[ind].melodyBehav++;
					if(phrase.states[ind].melodyBehav >= Phrase.BEHAV_NAMES.length){
						phrase.states[ind].melodyBehav = 0;
						phrase.states[ind].melodyLag = 1;
					}
				}
				// rithm behaviour
				if(action==PhraseAdapter.TAG_RITHM){
					phrase.states[ind].rithmBehav++;
					if(phrase.states[ind].rithmBehav >= Phrase.BEHAV_NAMES.length){
						phrase.states[ind].rithmBehav = 0;
						phrase.states[ind].rithmLag = 1;
					}
				}
				// melody lag
				if(action==PhraseAdapter.TAG_MELODY_LAG){
					// The lag cycles 1, 2, 3, 1.
					phrase.states[ind].melodyLag++;
					if(phrase.states[ind].melodyLag>3){
						phrase.states[ind].melodyLag = 1;
					}
				}
				// rithm lag
				if(action==PhraseAdapter.TAG_RITHM_LAG){					
					phrase.states[ind].rithmLag++;
					if(phrase.states[ind].rithmLag>3){
						phrase.states[ind].rithmLag = 1;
					}
				}
				// out increment
				if(action==PhraseAdapter.TAG_OUT_UP){
					// These single steps keep out within 0 to 100.
					if(phrase.states[ind].out<100){
						phrase.states[ind].out++;
					}
				}
				// out decrement
				if(action==PhraseAdapter.TAG_OUT_DN){
					if(phrase.states[ind].out>0){
						phrase.states[ind].out--;
					}
				}
				// remove
				if(action==PhraseAdapter.TAG_DEL){
					removeStyle(ind);
				}
				// A state whose behaviour or lag changed is no longer its template, so it loses the
				// template's name (toData then goes by its behaviours); in, out and remove keep it.
				if(action >= PhraseAdapter.TAG_MELODY && action <= PhraseAdapter.TAG_RITHM_LAG && ind < phrase.states.length){
					phrase.states[ind].name = "Noname".intern();
				}
				// Runs for every action, so changes made inside a state are redrawn as well.
				phraseAdapter.notifyDataSetChanged();					
			}    		
    	});	
        
        addButton = (Button)findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuDialog dlg = new MenuDialog(PhraseEditor.this);
				dlg.setTitle("Add Phrasing Style");
				// Each item id equals its template index, so item.id goes straight to addStyle as
				// the preset.
				for(int i=0;i<Phrase.TEMPLATE_NAMES.length;i++){
					dlg.addItem(new MenuDialog.MenuDialogItem(i, R.drawable.btn_empty, Phrase.TEMPLATE_NAMES[i]));
				}				
				dlg.setListener(new MenuDialog.MenuDialogListener() {					
					@Override
					public void onClick(MenuDialog.MenuDialogItem item) {
						addStyle(item.id);
						// The list is rebuilt from phrase.states after the add, so the adapter
						// sees the current array and not a view of the one before it.
						phraseAdapter.setList(Arrays.asList(phrase.states));
				        phraseAdapter.notifyDataSetChanged();						
					}
				});
				dlg.show();
			}
		});
        
		visuListener = new EventBus.EventBusListener() {			
			@Override
			public void tick(final int command, final Object obj) {		
				// The thread of the bus callback is not relied on; the adapter is only touched on
				// the UI thread.
				PhraseEditor.this.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						// rithm visualization
						if(command==App.COMMAND_PROGRESS){
						}
						// phrase visualization
						if(command==App.COMMAND_PHRASE_INFO){
							App.VisualizerPhrase data = (App.VisualizerPhrase)obj;
							// Only events for this man and this phrase move the mark, which is set
							// to the reported state index.
							if(data.manId==App.getCommon().orch.man_contexts[man_idx].manId && data.phrase_idx==phr_idx){
								phraseAdapter.mark = data.state_idx;
						        phraseAdapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
		};
		App.getCommon().eventBus.addListener(visuListener);
	}
	
	/**
	 * Raises one state's "in" share by taking 1 from each other nonzero state, up to 100 minus its
	 * current value, so the total stays unchanged. Example: in = {50, 30, 20} and ind 0 takes 1
	 * from each of the other two, giving {52, 29, 19}. Does nothing with
	 * fewer than two states.
	 */
	private void incIn(int ind){
		int max_add = 0;
		if(phrase!=null && phrase.states.length>1){
			max_add = 100 - phrase.states[ind].in;
			int add = 0;
			for(int i=0;i<phrase.states.length;i++){
				if(i==ind){
					continue;
				}
				// States already at 0 are skipped, and add stops at max_add. With in = {99, 1, 0}
				// and ind 0, max_add is 1, so only state 1 gives, which yields {100, 0, 0}.
				if(add<=max_add-1 && phrase.states[i].in!=0){
					phrase.states[i].in--;
					add++;
				}
			}
			phrase.states[ind].in+= add;
		}
	}
	
	/**
	 * Copies the states into an ArrayList, removes idx and turns the list back into an array, then
	 * calls normalize on the phrase.
	 */
	private void removeStyle(int idx){
		if(phrase!=null){
			ArrayList<Phrase.PhraseState> new_arr = new ArrayList<Phrase.PhraseState>(Arrays.asList(phrase.states));
			new_arr.remove(idx);
			new_arr.trimToSize();
			phrase.states = new_arr.toArray(new Phrase.PhraseState[new_arr.size()]);			
			phrase.normalize();
			// The adapter here gets its own ArrayList copy and not a view of the array.
			phraseAdapter.setList(new ArrayList<Phrase.PhraseState>(Arrays.asList(phrase.states)));
		}
	}	
	
	public void addStyle(int preset){
		// Callers must refresh the adapter afterwards, as the add dialog does.
		phrase.addPreset(preset, 0, 80);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	@Override
	protected void onDestroy() {
		// The listener is removed before super so the bus no longer calls into this destroyed
		// activity.
		App.getCommon().eventBus.removeListener(visuListener);
		super.onDestroy();
	}
	
}

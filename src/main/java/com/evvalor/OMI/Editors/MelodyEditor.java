/*
 * An activity that shows a Melody's square table of integer weights as a tappable grid and lets
 * the user reshape it. onCreate picks the melody from the intent extras, then wires grid taps to
 * Inc and the preset buttons to Melody.preset, each followed by fillMelody to refresh the grid.
 * The two test buttons toggle a Ticker that plays prevTone, asks the melody for the next note and
 * highlights the cell at row prevTone, column nextTone. While resumed, an event-bus listener
 * highlights the same kind of cell for notes heard elsewhere.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.Orch.OmiCaseRule;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.R;
import com.evvalor.OMI.TopSlider;
import com.evvalor.audio.Ticker;
import com.evvalor.audio.Voice;
import com.evvalor.tools.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MelodyEditor extends Activity {
	
	private Melody melody = null;
	private int man_idx = 0;
	private int melody_idx = 0;
	private GridView list;
	private MelodyAdapter melodyAdapter;
	/**
	 * Side of the square table: it sets the grid's column count and the bounds walked by
	 * fillMelody and Inc. It is replaced in onCreate by the scale's dimention when lad is set.
	 */
	private int dimention = 7;
	/**
	 * prevTone and nextTone are shared by the ticker, its UI runnable and the event listener, and
	 * together give the highlighted cell index prevTone * dimention + nextTone.
	 */
	private int prevTone = 0;
	private int nextTone = 0;
	private Ticker ticker;
	private TopSlider topSlider;
	private Voice voice = null;
	/**
	 * Set by whichever test button was pressed last; when true, each tick also plays the tones two
	 * and four scale steps above prevTone.
	 */
	private boolean testModeAcc;
	private EventBus.EventBusListener visuListener;
	private Man man;
	private int mode = 0;
	private int verse_idx = 0;
    public static final String EXTRA_EDIT_MODE = "extraEditBase";
    public static final int EXTRA_EDIT_MODE_FRAGBASE = 803;
    public static final int EXTRA_EDIT_MODE_LINEBASE = 804;

    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_melody);

		topSlider = new TopSlider(this);

		TextView title = ((TextView)findViewById(R.id.pageTitle));
		title.setText("Melody Martix:");

		Bundle extras = getIntent().getExtras(); 
		if ( extras != null ) {
			// A missing key yields 999, which matches neither base mode, so the melody is then
			// taken from a man.
			mode = extras.getInt(EXTRA_EDIT_MODE,999);
			man_idx = extras.getInt("man_idx");
			melody_idx = extras.getInt("mel_idx");
			verse_idx = extras.getInt("verse_idx");
			
			if ( mode == EXTRA_EDIT_MODE_FRAGBASE ){
				melody = App.getCommon().orch.getBaseMelody(verse_idx);
			}
			else if ( mode == EXTRA_EDIT_MODE_LINEBASE ){
				melody = App.getCommon().orch.getLineBaseMelody(verse_idx);
			}
			else{
				// When there are no man contexts or man_idx is out of range, -1 is passed to the
				// pool, which has no man for it.
				int manId = App.getCommon().orch.man_contexts==null 
						|| man_idx >= App.getCommon().orch.man_contexts.length ? -1  : App.getCommon().orch.man_contexts[man_idx].manId; 	
				man = App.getCommon().manPool.get(manId);
				// If the pool has no man for manId, melody stays null and the activity finishes
				// below.
				if ( man != null ) melody = man.melodies[melody_idx];
			}
		}
		// With no melody to edit the editor closes.
		if ( melody == null ) {
			finish();
			return;
		}
		
		// voice may be null; the ticker then plays nothing but still advances and highlights the
		// cells.
		voice  = App.getCommon().voicePool.getAny(App.getCommon().current_voice_id,Enums.ROLE_SOLO);
		
		ticker = new Ticker(new Runnable() {
			public void run() {
				final Orchestre orch = App.getCommon().orch;
				if ( voice != null ) {
					// base melodies have no man attached
					if ( man != null )
						voice.volume = man.recomm_volume;
					
					// The scale maps the step index prevTone to the tone value that the sound
					// engine plays.
					int t =  orch.getParams().lad.get(false, prevTone);
					App.getCommon().soundEngine.play(voice, t);
					Log.i("+++","TST:"+prevTone+" t="+t);
					
					if ( testModeAcc ) {
						
						int t2 =  orch.getParams().lad.get(false, prevTone+2);
						int t3 =  orch.getParams().lad.get(false, prevTone+4);
						App.getCommon().soundEngine.play(voice,t2 );
						App.getCommon().soundEngine.play(voice,t3 );
					}
				}
				// The adapter is changed only inside a runnable posted to the UI thread; the next
				// note is chosen there from the current prevTone.
				runOnUiThread(new Runnable() {
					public void run() {
						nextTone = melody.nextNote(prevTone);
						melodyAdapter.unmark();
						// With dimention 7, prevTone 2 and nextTone 5 mark cell 2 * 7 + 5 = 19,
						// which is the third row's sixth cell.
						melodyAdapter.mark(prevTone * dimention + nextTone);
						melodyAdapter.notifyDataSetChanged();
						prevTone = nextTone;
					}
				});
			}
		});
		
		// Computed before the grid's column count is set and before fillMelody runs, both of which
		// depend on it.
		dimention = App.getCommon().orch.getParams().lad == null ? 7 : App.getCommon().orch.getParams().lad.dimention;

		melodyAdapter = new MelodyAdapter(this, R.layout.item_melody); 
		list = (GridView) findViewById(R.id.melody_grid);
		list.setNumColumns(dimention);
		list.setAdapter(melodyAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				// Row is the previous tone and column the next one, matching the layout of
				// fillMelody. With 7 columns, position 19 gives row 2, column 5.
				int row = pos / dimention;
				int col = pos % dimention;
				
				Inc(melody, col, row);
				fillMelody();
			}
		});
	
		
		Button btnPresetStay = (Button)findViewById(R.id.btn_preset_stay);
		btnPresetStay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_STAY);
				fillMelody();
			}
		});

		Button btnPresetUp = (Button)findViewById(R.id.btn_preset_up);
		btnPresetUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_UP);
				fillMelody();
			}
		});

		Button btnPresetDn = (Button)findViewById(R.id.btn_preset_dn);
		btnPresetDn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_DOWN);
				fillMelody();
			}
		});
		
		Button btnPresetFlat = (Button)findViewById(R.id.btn_preset_flat);
		btnPresetFlat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_FLAT);
				fillMelody();
			}
		});
		
		Button btnPresetArp = (Button)findViewById(R.id.btn_preset_arpeggio);
		btnPresetArp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_ARPEGGIO);
				fillMelody();
			}
		});
		
		Button btnPresetRnd = (Button)findViewById(R.id.btn_preset_random);
		btnPresetRnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_RANDOM);
				fillMelody();
			}
		});
		
		Button btnPresetGold = (Button)findViewById(R.id.btn_preset_gold);
		btnPresetGold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_GOLD);
				fillMelody();
			}
		});
		
		Button btnPresetTonika = (Button)findViewById(R.id.btn_preset_tonika);
		btnPresetTonika.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				melody.preset(Melody.PRESET_TONIKA);
				fillMelody();
			}
		});
	
		Button btnTest = (Button)findViewById(R.id.btn_test);
		btnTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mode flag is set before toggling. On start, playback restarts from row 0; on
				// stop, the highlight is cleared.
				testModeAcc = false;
				ticker.toggle();
				if (ticker.isRunning())
					prevTone = 0;
				else {
					melodyAdapter.unmark();
					melodyAdapter.notifyDataSetChanged();
				}
			}
		});
	
		Button btnTestAcc = (Button)findViewById(R.id.btn_test_accord);
		btnTestAcc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				testModeAcc = true;
				ticker.toggle();
				if (ticker.isRunning())
					prevTone = 0;
				else {
					melodyAdapter.unmark();
					melodyAdapter.notifyDataSetChanged();
				}
			}
		});

		visuListener = new EventBus.EventBusListener() { public void tick(final int command, final Object obj) { 
			MelodyEditor.this.runOnUiThread(new Runnable() {
				public void run() {
					if (command == App.COMMAND_NOTE) {
                        // The lookups below need man_contexts[man_idx] and man, and neither is
                        // available for base melodies.
                        if ( man_idx == -1  || mode == EXTRA_EDIT_MODE_FRAGBASE|| mode == EXTRA_EDIT_MODE_LINEBASE) //если это базовая мелодия
                            return;
						App.VisualizerObj visualizerData = (App.VisualizerObj) obj;
						
						/*calculate current melody*/
						OmiCaseRule cs = 	App.getCommon().orch.man_contexts[man_idx]
												.calculateCase(visualizerData.p, visualizerData.c, 0);
						if (cs != null) {
							if (visualizerData.note.instrument == man.voices[cs.voice_res]) { 
								if (melody_idx == cs.melody_res) {
									nextTone = visualizerData.note.tone;
									melodyAdapter.unmark();
									melodyAdapter.mark(prevTone * dimention + nextTone);
									prevTone = nextTone;
								}
								else {
									melodyAdapter.unmark();
								}
								melodyAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}};		
		
		
		fillMelody();
		Show();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so highlights only arrive while the
		// screen is in front.
		App.getCommon().eventBus.addListener(visuListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the ticker on pause keeps it from playing while the editor is not visible.
		ticker.stop();
		App.getCommon().eventBus.removeListener(visuListener);
	}

	/**
	 * Flattens the table row by row, so row i, column j lands at index i * dimention + j, the same
	 * indexing used by grid positions and mark.
	 */
	private void fillMelody() {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < dimention; i++) {
			for (int j = 0; j < dimention; j++) {
				l.add(melody.data[i][j]);
			}
		}
		melodyAdapter.setList(l);
		melodyAdapter.notifyDataSetChanged();		
	}

	private void Show() {
	}
	
	
	// moves one point from each other non-zero cell of the row into the chosen cell
	private void Inc(Melody mel, int ind, int row) {
		// max_add is the room left below 100 in the chosen cell, and the loop stops taking points
		// once add reaches it; the row's sum is unchanged. Example with dimention 4, row
		// [10,0,3,87] and ind 3: max_add is 13, cells 0 and 2 each give one point, and the result
		// is [9,0,2,89]. A cell already at 100 receives nothing.
		int max_add = 100 - mel.data[row][ind];
		int add = 0;
		for (int i = 0; i < dimention; i++) {
			if (i != ind && 
					add <= (max_add-1) && 
					mel.data[row][i] != 0) {
				mel.data[row][i]--;
				add++;
			}
		}
		mel.data[row][ind] += add;  
	}
	
	
	
}

/*
 * Edits one rhythm of a man, found from the extras "man_idx" and "rit_idx". Seven duration weights
 * are raised with "up" buttons, and each beat of the bar has a placement weight set with its own
 * vertical slider. A button press runs Inc, which takes points from the other durations, then Show
 * rewrites the labels and the sliders from the rhythm. A slider change writes its value straight
 * into place_probability. saveMan is called after each change.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.Rhythm;
import com.evvalor.OMI.R;
import com.evvalor.OMI.TopSlider;
import com.evvalor.tools.Utils;
import com.evvalor.views.OSlider;

public class RithmEditor extends Activity {
	/**
	 * One slider per beat; a slider's array index, its tag and its place_probability index are the
	 * same.
	 */
	private OSlider sliders[];
	private TopSlider topSlider;
	private Man man = null;
	private int man_idx = 0;
	private int rithm_idx = 0;
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.edit_rithm);
	    topSlider = new TopSlider(this);
	    TextView title = (TextView)findViewById(R.id.pageTitle);
	    title.setText("Rithm Martix:");
		
	    // When man_contexts is null none of the setup below runs, and the activity stays open with
	    // only its title set.
	    if(App.getCommon().orch.man_contexts!=null){ 		
		    Bundle extras = getIntent().getExtras();
		    if(extras!=null){
		    	man_idx = extras.getInt("man_idx");
		    	rithm_idx = extras.getInt("rit_idx");
		    	int manId = (App.getCommon().orch.man_contexts == null || man_idx >= App.getCommon().orch.man_contexts.length)?-1:App.getCommon().orch.man_contexts[man_idx].manId;
		        man = App.getCommon().manPool.get(manId);
		    }
		    // With no man found there is no rhythm to edit, and the editor closes.
		    if(man==null){
		    	finish();
		    	return;
		    }
	    
	    View.OnClickListener upListener = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// rithm_idx must be a valid index into man.rhythms, because every branch reads
				// man.rhythms[rithm_idx].
				int id = v.getId();				
				// Buttons btn11 to btn64 raise duration indexes 0 to 6.
				if(id==R.id.btn11){
					Inc(man.rhythms[rithm_idx], 0);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn12){
					Inc(man.rhythms[rithm_idx], 1);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn14){
					Inc(man.rhythms[rithm_idx], 2);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn18){
					Inc(man.rhythms[rithm_idx], 3);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn16){
					Inc(man.rhythms[rithm_idx], 4);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn32){
					Inc(man.rhythms[rithm_idx], 5);
					Show(man.rhythms[rithm_idx]);
				}
				if(id==R.id.btn64){
					Inc(man.rhythms[rithm_idx], 6);
					Show(man.rhythms[rithm_idx]);
				}
				saveMan();
			}
		};

		Button up11 = (Button)findViewById(R.id.btn11);
		up11.setOnClickListener(upListener);
		
		Button up12 = (Button)findViewById(R.id.btn12);
		up12.setOnClickListener(upListener);

		Button up14 = (Button)findViewById(R.id.btn14);
		up14.setOnClickListener(upListener);

		Button up18 = (Button)findViewById(R.id.btn18);
		up18.setOnClickListener(upListener);
		
		Button up16 = (Button)findViewById(R.id.btn16);
		up16.setOnClickListener(upListener);

		Button up32 = (Button)findViewById(R.id.btn32);
		up32.setOnClickListener(upListener);

		Button up64 = (Button)findViewById(R.id.btn64);
		up64.setOnClickListener(upListener);			
				
		OSlider.OSliderOnChangeListener onSliderChanged = new OSlider.OSliderOnChangeListener() {			
			@Override
			public void OnChange(OSlider v, int val) {				
				// The tag was set to the loop index i and boxed as an Integer, so the cast
				// recovers the beat index.
				Integer idx = (Integer)v.getTag();
				man.rhythms[rithm_idx].place_probability[idx] = val;
				saveMan();
			}
		};				
		
	    // Each slider and ruler label is 20dp wide; summ_w adds up these widths so the placeholder
	    // can be sized to fit them all, for example 16 beats give 320dp.
	    int w = Utils.dp2px(this, 20);
	    int summ_w = 0;
		sliders = new OSlider[App.getCommon().orch.getParams().tact_size];
		LinearLayout placeholder = (LinearLayout)findViewById(R.id.sliders_placeholder); 
		LinearLayout ruler = (LinearLayout)findViewById(R.id.sliders_ruler);
		for(int i=0;i<App.getCommon().orch.getParams().tact_size;i++){
			sliders[i] = new OSlider(this, null, 100, 100, 0);  
			ViewGroup.LayoutParams sliderParams = new ViewGroup.LayoutParams(w, 130);
			sliders[i].setLayoutParams(sliderParams);
			sliders[i].setPadding(1, 0, 0, 0);
			sliders[i].setBackgroundColor(0x99444444);
			placeholder.addView(sliders[i]);
			summ_w+=w;
			sliders[i].setTag(i);
			sliders[i].setOnchangeListener(onSliderChanged);
			
			//ruler
			TextView label = new TextView(this);
				ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
				label.setLayoutParams(labelParams);
				label.setGravity(Gravity.CENTER);
				label.setText(""+i);
				// Beat 0 gets the light shade. The middle beat of an even bar and the third points
				// of a bar divisible by 3 get the darker one. With tact_size 12, beat 0 is light
				// and beats 4, 6 and 8 are darker.
				if(i==0){
					label.setBackgroundColor(0xffdddddd);
				}
				if(App.getCommon().orch.getParams().tact_size%2==0 && i==App.getCommon().orch.getParams().tact_size/2){
					label.setBackgroundColor(0xffaaaaaa);
				}
				if(App.getCommon().orch.getParams().tact_size%3==0 && (i==App.getCommon().orch.getParams().tact_size/3 || i== (App.getCommon().orch.getParams().tact_size*2)/3)){
					label.setBackgroundColor(0xffaaaaaa);
				}
			ruler.addView(label);
		}		
		
		// The placeholder is given the summed width so that every slider is laid out at its full
		// width.
		placeholder.setLayoutParams(new LinearLayout.LayoutParams(summ_w, ViewGroup.LayoutParams.MATCH_PARENT));
	    
		// Fills the labels and sliders with the rhythm's current values.
		Show(man.rhythms[rithm_idx]);
	    }
				
	  }
	  
	/**
	 * Needs the sliders already built and at least tact_size entries in place_probability, since
	 * it writes one slider per beat.
	 */
	private void Show(Rhythm rhythm){
		if(rhythm!=null){
		    TextView lab11 = (TextView)findViewById(R.id.lab11);
		    lab11.setText(""+rhythm.dur_probability[0]);
		    TextView lab12 = (TextView)findViewById(R.id.lab12);
		    lab12.setText(""+rhythm.dur_probability[1]);
		    TextView lab14 = (TextView)findViewById(R.id.lab14);
		    lab14.setText(""+rhythm.dur_probability[2]);
		    TextView lab18 = (TextView)findViewById(R.id.lab18);
		    lab18.setText(""+rhythm.dur_probability[3]);
		    TextView lab16 = (TextView)findViewById(R.id.lab16);
		    lab16.setText(""+rhythm.dur_probability[4]);
		    TextView lab32 = (TextView)findViewById(R.id.lab32);
		    lab32.setText(""+rhythm.dur_probability[5]);
		    TextView lab64 = (TextView)findViewById(R.id.lab64);
		    lab64.setText(""+rhythm.dur_probability[6]);
	
		    for(int i=0;i<App.getCommon().orch.getParams().tact_size;i++){
		    	sliders[i].setValue(rhythm.place_probability[i]);
		    }		    
		}
	}
	
	/**
	 * Raises one duration weight by taking 1 from each other nonzero weight among the seven, up to
	 * 100 minus its value, so the total stays the same. With {40, 30, 30, 0, 0, 0, 0} and ind 3,
	 * the result is {39, 29, 29, 3, 0, 0, 0}.
	 */
	private void Inc(Rhythm rhythm, int ind){
		int max_add = 100 - rhythm.dur_probability[ind];
		int add = 0;
		for(int i=0;i<7;i++){
			if(i==ind){
				continue;
			}
			if(add<=max_add-1 && rhythm.dur_probability[i] != 0){
				rhythm.dur_probability[i]--;
				add++;
			}
		}
		rhythm.dur_probability[ind]+= add;
	}
	
	/**
	 * Called after every duration button and slider change.
	 */
	private void saveMan(){	
	}
	
}

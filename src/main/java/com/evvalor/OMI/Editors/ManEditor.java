/*
 * Edits one musician of the orchestra. onCreate finds the musician from the intent's context
 * index, then shows only a voice picker for a loop musician, or builds the full case editor. Three
 * toggles choose a case (last note, last tact, last line). findCase looks up the matching rule in
 * man.rules, stores it in rule_idx and current_rule, and relabels the resource buttons, while
 * showCasesTable redraws the list of rules. The voice, rhythm, melody and phrase buttons add a
 * rule and a resource slot when needed, then open a picker or a sub-editor on that slot; delete
 * buttons reset a slot and prune rules. An event-bus listener highlights the case playing now and
 * is removed in onDestroy.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.App.VisualizerObj;
import com.evvalor.OMI.App.VisualizerPhrase;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.Orch.OmiCaseRule;
import com.evvalor.OMI.Orch.Phrase;
import com.evvalor.OMI.Orch.Rhythm;
import com.evvalor.OMI.R;
import com.evvalor.OMI.TopSlider;
import com.evvalor.audio.Voice;
import com.evvalor.dialogs.ChooseDialog;
import com.evvalor.tools.ArrayUtils;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.MenuDialog;
import com.evvalor.tools.MenuDialog.MenuDialogItem;
import com.evvalor.tools.MenuDialog.MenuDialogListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds per-screen edit state (the chosen case flags, the matching rule and its index) that every
 * click handler reads and that findCase rewrites after each change.
 */
public class ManEditor extends Activity
{
	/**
	 * These sections are hidden together for a loop musician, which has no cases or per-case
	 * resources.
	 */
	private LinearLayout caseWrapper;
	private LinearLayout rthWrapper;
	private LinearLayout melWrapper;
	private LinearLayout baseWrapper;
	private LinearLayout phrWrapper;
	
	/**
	 * Filled by showCasesTable with one row per entry of man.rules, in the same order, which
	 * markCaseLine relies on.
	 */
	private LinearLayout casesTable;
	private TopSlider topSlider;
	
	private Button manName;
	private Button manRole;
	private Button manVoice;
	private Button manRithm;
	private Button manMelody;
	private Button manPhrase;	
	private Button delRithm;
	private Button delMelody;
	private Button delVoice;
	private Button delPhrase;
	private EventBus.EventBusListener visuListener;

	private ManContext man_context; //контекст для визуализации. чтобы вычислить текущий кейс
	private int man_idx; //индекс в таблице контекстов
	private Man man=null; //описание музыканта
	ImageButton check_lastnote,check_lasttact,check_lastline;
	
	
	/**
	 * The case being edited: all three false selects the base rule at index 0, and any true
	 * selects a flagged rule matched by findCase.
	 */
	private boolean lastnote_case=false;
	private boolean lasttact_case=false;
	private boolean lastline_case=false;
	
	/**
	 * Index into man.rules of the rule for the current flags, or -1 when findCase found none; the
	 * resource buttons add a rule when it is -1 or out of range.
	 */
	private int rule_idx=-1;
	private OmiCaseRule current_rule;
	private TextView debug_line;
	/**
	 * Set in onCreate so the event-bus callback can reach debug_line.
	 */
	private static ManEditor instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_bandman);
		instance=this;
		
		topSlider=new TopSlider(this);
		
		TextView title=(TextView)findViewById(R.id.pageTitle);
		
		title.setText(getResources().getString(R.string.man));
	
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The musician is reached in two steps: this index picks a ManContext, whose manId then
        // keys the manPool lookup.
        man_idx=extras.getInt("idx"); //ид. в таблице контекстов для визуализации
        man_context=App.getCommon().orch.man_contexts[man_idx];
        int man_id=man_context.manId; //человеческий ид-р музыканта, по которому его найти в manPool
        man=App.getCommon().manPool.get(man_id);
        
        manName=(Button)findViewById(R.id.man_name);
        manRole=(Button)findViewById(R.id.man_role);
        
        check_lastnote=(ImageButton)findViewById(R.id.man_check_note);
        check_lasttact=(ImageButton)findViewById(R.id.man_check_tact);
        check_lastline=(ImageButton)findViewById(R.id.man_check_line);
        
        casesTable=(LinearLayout)findViewById(R.id.cases_table);
        manVoice=(Button)findViewById(R.id.man_voice);
       
        //кнопки перехода
        
        manRithm=(Button)findViewById(R.id.man_rithm);
        manMelody=(Button)findViewById(R.id.man_melody);
        manPhrase=(Button)findViewById(R.id.man_phrase);
        
        caseWrapper=(LinearLayout)findViewById(R.id.case_wrapper);
        rthWrapper=(LinearLayout)findViewById(R.id.rth_wrapper);
        melWrapper=(LinearLayout)findViewById(R.id.mel_wrapper);
        baseWrapper=(LinearLayout)findViewById(R.id.base_wrapper);
        phrWrapper=(LinearLayout)findViewById(R.id.phr_wrapper);
        
        if (man.role==Enums.ROLE_LOOP)   //кейсы и другие вещи тут не актуальны, музыкант-петля  которая независима
		{
        	String voi_name;
        	// The name shown is that of the first voice; a missing voices array or a pool miss
        	// gives the "no-voice!" label.
        	Voice v=man.voices==null?null:App.getCommon().voicePool.get(man.voices[0]);
        	if (v!=null) voi_name=v.name;
        	else voi_name="no-voice!";
        	manName.setText(voi_name);
        	manRole.setText("LOOP");
        	caseWrapper.setVisibility(View.GONE);
    		rthWrapper.setVisibility(View.GONE);
    		melWrapper.setVisibility(View.GONE);
    		baseWrapper.setVisibility(View.GONE);
    		phrWrapper.setVisibility(View.GONE);
    		manVoice.setText(voi_name);
    		
    		manVoice.setOnClickListener(new  OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				// Makes voices[0] writable before the dialog, seeding it with the role's
    				// default voice.
    				if (man.voices==null)
    				{
    					Log.e("+++", "man.voices is NULL");
    					man.voices=new int[1];
    					man.voices[0]=App.getCommon().voicePool.getDefaultVoice(man.role).id;
    				}
    					
    				
    				ChooseDialog<Voice> dlg=new ChooseDialog<Voice>(ManEditor.this);
    				dlg.setTitle("Choose Voice");
    				dlg.setList(App.getCommon().voicePool.getByRole(man.role,Enums.GENRE_ALL));
    				dlg.show();
    				dlg.setListener(dlg.new ExternalListener()
    				{
    				 	//выбран элемент
    					public void onClick(Voice item)
    					{
    						// A loop musician only uses slot 0, and its name follows the chosen
    						// voice; man.check(null) is then called on the changed musician.
    						man.voices[0]=item.id;
    						manVoice.setText(item.name);
    						man.name=item.name;
    						man.check(null);
    					}
    				});
    			}
        	});
    		
		}
        else
        {
        	//выбор роли
            manName.setText(man.name);
        	// Role numbers index Enums.RoleNames directly, so the label is the array entry.
        	manRole.setText( Enums.RoleNames[man.role]);
        	
        	manRole.setOnClickListener(new  OnClickListener()
			{
				public void onClick(View v)
				{
					MenuDialog dlg=new MenuDialog(ManEditor.this);
					dlg.setTitle("Choose Role");
				    for (int i = 0; i < Enums.RoleNames.length; i++) 
				    {
				    	// Each menu item's id is the role's index, which the listener below stores
				    	// straight into man.role.
				    	dlg.addItem(new MenuDialogItem(i,R.drawable.btn_help,Enums.RoleNames[i]));
				    }
				    dlg.setListener(new MenuDialogListener()
				    {	
				    	public void onClick(MenuDialogItem item)
				    	{
				    		man.role=item.id;
					    	manRole.setText(item.text);
				    	}
				    });
				    dlg.show();
				}
			});
        	
        	// One listener serves all three toggles: it flips the flag matching the clicked view's
        	// id, swaps the image, then reruns findCase and showCasesTable so buttons and table
        	// follow the new case.
        	OnClickListener checkListener=new OnClickListener()
        	{
        		public void onClick(View v)
        		{
        			boolean on=false;
        			if (v.getId()==R.id.man_check_note)
        			{
        				lastnote_case=(!lastnote_case);
        				on=(lastnote_case);
        			}
        			if (v.getId()==R.id.man_check_tact)
        			{
        				lasttact_case=(!lasttact_case);
        				on=(lasttact_case);
        			}
        			if (v.getId()==R.id.man_check_line)
        			{
        				lastline_case=(!lastline_case);
        				on=(lastline_case);	
        			}
        			ImageButton bt=(ImageButton)v;
        			bt.setImageResource(on?R.drawable.check_on:R.drawable.check_off);
        			findCase();
        			showCasesTable();
        		}
        	};
        	
        	check_lastnote.setOnClickListener(checkListener);
        	check_lasttact.setOnClickListener(checkListener);
        	check_lastline.setOnClickListener(checkListener);
        	
        	delVoice=(Button)findViewById(R.id.del_voice);
        	delVoice.setOnClickListener(new OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				// Voice slots are cleared to -1 rather than removed, so indexes other rules
    				// hold into man.voices keep their positions; this rule falls back to the base
    				// with index 0.
    				man.voices[current_rule.voice_res]=-1;
    				if (current_rule!=null) current_rule.voice_res=0;
    				// optimizeRules may then drop a flagged rule that no longer differs from the
    				// base; if this rule is the one dropped, findCase reports the case as not
    				// found.
    				optimizeRules();
    				
    				findCase();
    				showCasesTable();
    				
    			}
    		});
        	delRithm=(Button)findViewById(R.id.del_rithm);
        	delRithm.setOnClickListener(new OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				// Same as for voices, with null marking an empty rhythm slot.
    				man.rhythms[current_rule.rithm_res]=null;
    				if (current_rule!=null) current_rule.rithm_res=0;
    				optimizeRules();
    				
    				findCase();
    				showCasesTable();
    				
    			}
    		});
        	delMelody=(Button)findViewById(R.id.del_melody);
        	delMelody.setOnClickListener(new OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				man.melodies[current_rule.melody_res]=null;
    				if (current_rule!=null) current_rule.melody_res=0;
    				optimizeRules();
    				
    				findCase();
    				showCasesTable();
    				
    			}
    		});
        	delPhrase=(Button)findViewById(R.id.del_phrase);
        	delPhrase.setOnClickListener(new OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				man.phrases[current_rule.phrase_res]=null;
    				if (current_rule!=null) current_rule.phrase_res=0;
    				optimizeRules();
    				
    				findCase();
    				showCasesTable();
    				
    			}
    		});
        	
        	
        	//выбор голоса
        	
        	manVoice.setOnClickListener(new  OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				// Creates a rule for the current flags when none exists; the findCase call
    				// right after is what points current_rule at it, since addRule only returns
    				// the index.
    				if (rule_idx==-1 || man.rules==null || rule_idx>=man.rules.length || man.rules[rule_idx]==null) 
    					{
    						rule_idx=addRule(new OmiCaseRule(lastnote_case,lasttact_case,lastline_case));
    						findCase();
							showCasesTable();
    					}
    				
    				// Voice slots use -1 for empty, so a freshly appended slot stays -1 until a
    				// voice is picked in the dialog. With no voices yet, the base made below takes
    				// slot 0 and the case slot 1.
    				if (current_rule.voice_res==0)
    					if (lastnote_case || lasttact_case || lastline_case)
    						current_rule.voice_res=man.voices==null?1:man.voices.length;
    				
    				// Example with flags on and no voices yet: voice_res was set to 1 above, this
    				// block makes voices hold just the default, and the growth step below appends
    				// a -1 slot at index 1 for the dialog to fill.
    				if (man.voices==null)
    				{
    					Log.e("+++", "man.voices is NULL");
    					man.voices=new int[1];
    					man.voices[0]=App.getCommon().voicePool.getDefaultVoice(man.role).id;
    				}
    					
    				// Grows by exactly one slot, which is enough because a new case index equals
    				// the old length.
    				if (current_rule.voice_res>=man.voices.length || man.voices[current_rule.voice_res]==-1) 
    					{
    					int new_voices[]=new int[man.voices.length+1];
    					for (int i=0;i<man.voices.length;i++) new_voices[i]=man.voices[i];
    					new_voices[man.voices.length]=-1;
    					man.voices=new_voices;
    					
    					}
    				// Refreshes the labels for the current rule before the picker opens.
    				findCase();
    				ChooseDialog<Voice> dlg=new ChooseDialog<Voice>(ManEditor.this);
    				dlg.setTitle("Choose Voice");
    				dlg.setList(App.getCommon().voicePool.getByRole(man.role,Enums.GENRE_ALL));
    				dlg.show();
    				dlg.setListener(dlg.new ExternalListener()
    				{
    				 	//выбран элемент
    					public void onClick(Voice item)
    					{
    						// The chosen voice goes into the slot the rule points at, which is the
    						// base slot 0 when no flag is on.
    						man.voices[current_rule.voice_res]=item.id;
    						manVoice.setText(item.name);
    					}
    				});
    			}
        	});
        	
        	
        	//создание или выбор мотива
        	
        	manRithm.setOnClickListener(new  OnClickListener()
        	{
    			public void onClick(View v)
    			{
    				//сделать общий Rithms если надо
    				if (man.rhythms==null) 
    				{
    					// A missing rhythms array gets a base rhythm at index 0, built with 7, so
    					// case rhythms start at index 1.
    					man.rhythms=new Rhythm[1];
    					man.rhythms[0]=new Rhythm(7);
    				}
    				
    				// Same rule creation as for voices; findCase afterwards binds current_rule to
    				// the new rule.
    				if (rule_idx==-1 || rule_idx>=man.rules.length ||man.rules[rule_idx]==null) 
					{
						rule_idx=addRule(new OmiCaseRule(lastnote_case,lasttact_case,lastline_case));
						findCase();
						showCasesTable();
					}
    				
    				// A flagged rule still on the base index gets the next free index. Example:
    				// with rhythms of length 1 the rule gets 1, and the block below appends a mock
    				// rhythm there so the array grows to 2.
    				if (current_rule.rithm_res==0)
    					if (lastnote_case || lasttact_case || lastline_case)
    						current_rule.rithm_res=man.rhythms.length;
    				
    				
    				if (current_rule.rithm_res>=man.rhythms.length || man.rhythms[current_rule.rithm_res]==null)
    				{
    					// New case rhythms are sized by the orchestra's tact_size and seeded by
    					// CreateMockRithm for the role.
    					Rhythm new_rithm=new Rhythm(App.getCommon().orch.getParams().tact_size);
    					new_rithm.CreateMockRithm(man.role);
    					Rhythm new_rithms[]=new Rhythm[man.rhythms.length+1];
    					for(int i=0;i<man.rhythms.length;i++) new_rithms[i]=man.rhythms[i];
    					new_rithms[man.rhythms.length]=new_rithm;
    					man.rhythms=new_rithms;
    				}
    				
    				
    				findCase();
    				showCasesTable();
    				
    				// RithmEditor gets the context index and the slot to edit; for the base case
    				// that slot is 0.
    				Intent intent = new Intent(ManEditor.this, RithmEditor.class);
					intent.putExtra("man_idx", man_idx);
					intent.putExtra("rit_idx", current_rule.rithm_res);
					startActivity(intent);
    				
    			}
    		});
        	
        	//создание или выбор мелодии
         	manMelody.setOnClickListener(new  OnClickListener()
         	{
    			public void onClick(View v)
    			{
    				if (man.melodies==null)
    				{ 
    					// Melody size comes from the orchestra's lad dimention, falling back to 7
    					// when there is no orchestra or lad.
    					int dim=7;
    					if (App.getCommon().orch!=null && App.getCommon().orch.getParams().lad!=null) dim=App.getCommon().orch.getParams().lad.dimention;
    					man.melodies=new Melody[1];
    					man.melodies[0]=new Melody(dim);
    				}
    				
    				if (rule_idx==-1 || rule_idx>=man.rules.length ||man.rules[rule_idx]==null) 
					{
						rule_idx=addRule(new OmiCaseRule(lastnote_case,lasttact_case,lastline_case));
						findCase();
						showCasesTable();
					}
					
    				// Same index scheme as rhythms: a flagged rule on index 0 moves to the current
    				// array length.
    				if (current_rule.melody_res==0)
    					if (lastnote_case || lasttact_case || lastline_case)
    						current_rule.melody_res=man.melodies.length;
    				
    				if (current_rule.melody_res>=man.melodies.length || man.melodies[current_rule.melody_res]==null) 
    				{
    					int dim;
    					// New case melodies take the lad dimention with the same fallback of 7 and
    					// are seeded by CreateMockMelody.
    					if (App.getCommon().orch.getParams().lad==null) dim=7; else dim=App.getCommon().orch.getParams().lad.dimention;
    					Melody new_melody=new Melody(dim);
    					new_melody.CreateMockMelody(man.role,dim);
    					Melody new_melodies[]=new Melody[man.melodies.length+1];
    					for(int i=0;i<man.melodies.length;i++) new_melodies[i]=man.melodies[i];
    					new_melodies[man.melodies.length]=new_melody;
    					man.melodies=new_melodies;
    				}
    				
    				findCase();
    				showCasesTable();
    				
    				// MelodyEditor is told which musician context and which melody slot to open.
    				Intent intent = new Intent(ManEditor.this, MelodyEditor.class);
					intent.putExtra("man_idx", man_idx);
					intent.putExtra("mel_idx", current_rule.melody_res);
					startActivity(intent);
    			}
         	});
         	
         	//создание или выбор фразы
         	manPhrase.setOnClickListener(new  OnClickListener()
         	{
    			public void onClick(View v)
    			{
    				if (man.phrases==null)
    				{ 
    					// As with rhythms and melodies, a base phrase is made at index 0.
    					Log.e("+++","man.phrases is NULL");
    					man.phrases=new Phrase[1];
    					man.phrases[0]=new Phrase();
    					man.phrases[0].CreateMockPhrase(man.role);
    				}
    				
    				if (rule_idx==-1 || rule_idx>=man.rules.length ||man.rules[rule_idx]==null) 
					{
						rule_idx=addRule(new OmiCaseRule(lastnote_case,lasttact_case,lastline_case));
						findCase();
						showCasesTable();
						Log.e("+++", "no rules for this case found, rule added");
					}
					
    				// Same index scheme again; with phrases of length 1, a new case phrase lands
    				// at index 1.
    				if (current_rule.phrase_res==0)
    					if (lastnote_case || lasttact_case || lastline_case)
    						current_rule.phrase_res=man.phrases.length;
    				
    				if (current_rule.phrase_res>=man.phrases.length || man.phrases[current_rule.phrase_res]==null) 
    				{
    					Phrase new_phrase=new Phrase();
    					new_phrase.CreateMockPhrase(man.role);
    					Phrase new_phrases[]=new Phrase[man.phrases.length+1];
    					for(int i=0;i<man.phrases.length;i++) new_phrases[i]=man.phrases[i];
    					new_phrases[man.phrases.length]=new_phrase;
    					man.phrases=new_phrases;
    				}
    				
    				findCase();
    				showCasesTable();
    				
    				// PhraseEditor opens on the slot chosen for the current case.
    				Intent intent = new Intent(ManEditor.this, PhraseEditor.class);
					intent.putExtra("man_idx", man_idx);
					intent.putExtra("phr_idx", current_rule.phrase_res);
					startActivity(intent);
    			}
         	});
         	
         	
         	debug_line=(TextView) findViewById(R.id.debug_line);

         	// Visualizer callbacks arrive through the event bus and are moved onto the UI thread
         	// before they touch views.
         	visuListener=new EventBus.EventBusListener() 
         	{
				public void tick(final int command, final Object obj) 
				{
					ManEditor.this.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if (command==App.COMMAND_PROGRESS) //данные визуализатора
								{
								VisualizerObj visualizerData=(VisualizerObj)obj;
								// currentCase is the rule the context computes for the playing
								// position; rows are marked below by comparing it with each rule
								// through equals.
								OmiCaseRule currentCase=man_context.calculateCase(visualizerData.p, visualizerData.c, 0);
								
								// вычисление и подсветка текущего кейса
								int tacts_in_line=visualizerData.p.lines_len_in_tacts;

								// Example with 4 tacts per line and tact_size 8: last tact when
								// time exceeds 24, last note when time plus the pending duration
								// reaches 32, last line when line equals lines_num-1.
								boolean last_tact=(visualizerData.c.time>(tacts_in_line-1)*visualizerData.p.tact_size)?true:false;
								boolean last_note=((visualizerData.c.time+man_context.pending_duration)>=(visualizerData.p.lines_len_in_tacts*visualizerData.p.tact_size))?true:false;
								boolean last_line=(visualizerData.c.line==visualizerData.p.lines_num-1)?true:false;
								
								
								// Each toggle gets a red background while its condition holds and
								// a transparent one otherwise, independent of its on/off image.
								check_lastline.setBackgroundColor(last_line?0xffDD0000:0x00000000);
								check_lasttact.setBackgroundColor(last_tact?0xffDD0000:0x00000000);
								check_lastnote.setBackgroundColor(last_note?0xffDD0000:0x00000000);
								
								// Relies on row i of casesTable showing man.rules[i], as
								// showCasesTable builds it.
								for(int i=0;i<man.rules.length;i++)
								{
									OmiCaseRule r=man.rules[i];
									boolean marked=r.equals(currentCase);
									markCaseLine(i,marked);
								}
								
							}
							
							if (command==App.COMMAND_PHRASE_INFO) //информация о фразе
								{
								VisualizerPhrase data=(VisualizerPhrase) obj;
								// Phrase info is shown only for events about this musician.
								if (data.manId==man.id)
									instance.debug_line.setText(data.info);
								}
						}
						
					}); 
				}
			};
			// Registered only in this branch; onDestroy removes it.
			App.getCommon().eventBus.addListener(visuListener);
			
		// The first pass runs with all flags false, so it selects the base rule and builds the
		// table.
		findCase();
		showCasesTable();
	    
		}
		
	}

	
	
	/**
	 * Matches the three flags against man.rules and sets rule_idx, current_rule and the button
	 * labels. A label starting "=base" means the case inherits the base resource; "edit" means it
	 * has its own slot, with a visible delete button.
	 */
	private void findCase()
	{
		if (lasttact_case || lastnote_case || lastline_case)
		{
			// The first rule with equal flags wins, so a later rule with the same flags is not
			// selected here.
			for (int i=0;i<man.rules.length;i++)
			{
				OmiCaseRule rule=man.rules[i];
				if (rule.last_tact==lasttact_case && rule.last_note==lastnote_case && rule.last_line==lastline_case)
				{
					rule_idx=i;
					current_rule=rule;
					
					if (rule.voice_res==0)
					{
						manVoice.setText("=base Voice");
						delVoice.setVisibility(View.GONE);
					}
					else
					{
						// The voice label names the pool voice in the rule's slot, or "NO" when
						// the pool returns nothing for it.
						Voice v=App.getCommon().voicePool.get(man.voices[rule.voice_res]);
						manVoice.setText(v==null?"NO":v.name);
						delVoice.setVisibility(View.VISIBLE);
					}
					
					if (rule.rithm_res==0)
					{
						manRithm.setText("=base Rhythm");
						delRithm.setVisibility(View.GONE);
					}
					else
					{
						manRithm.setText("edit Rhythm");
						delRithm.setVisibility(View.VISIBLE);
					}
					
					if (rule.melody_res==0) 
					{
						manMelody.setText("=base Melody");
						delMelody.setVisibility(View.GONE);
					}
					else 
					{
						manMelody.setText("edit Melody");
						delMelody.setVisibility(View.VISIBLE);
					}
					
					if (rule.phrase_res==0) 
					{
						manPhrase.setText("=base Phrase");
						delPhrase.setVisibility(View.GONE);
					}
					else 
					{
						manPhrase.setText("edit Phrase");
						delPhrase.setVisibility(View.VISIBLE);
					}
					return;
				}
			}
			//case isnt found
			manRithm.setText("=base Rhythm");
			manMelody.setText("=base Melody");
			manVoice.setText("=base Voice");
			manPhrase.setText("=base Phrase");
			delRithm.setVisibility(View.GONE);
			delMelody.setVisibility(View.GONE);
			delVoice.setVisibility(View.GONE);
			delPhrase.setVisibility(View.GONE);
			// Signals to the resource buttons that a rule must be added before they can edit.
			rule_idx=-1;
			current_rule=null;
			return;
		}	
		else 
		{
			// With no flag on, rule 0 is the base; current_rule keeps its old value if man.rules
			// is null or empty.
			rule_idx=0;
			if (man.rules!=null && man.rules.length>0) current_rule=man.rules[0];
			Voice voi=null;
			Log.i("+++", "ManEDITOR::findCase() man.rules="+(man.rules==null?"NULL":man.rules.length));
			// The base voice is voices[0]; a missing array shows "-".
			if (man.voices!=null && man.voices.length>0) voi=App.getCommon().voicePool.get(man.voices[0]);
			manVoice.setText("base Voice:"+(voi==null?"-":voi.name));
			manRithm.setText("base Rhythm");
			manMelody.setText("base Melody");
			manPhrase.setText("base Phrase");
			delRithm.setVisibility(View.GONE);
			delMelody.setVisibility(View.GONE);
			delVoice.setVisibility(View.GONE);
			delPhrase.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the table from scratch, one inflated row per rule with its three flags as on/off
	 * images; any row whose flags equal the toggles gets a translucent green background.
	 */
	private void showCasesTable()
	{
		final LayoutInflater layoutInflater = LayoutInflater.from(this);
		casesTable.removeAllViews();
		for (int i=0;i<man.rules.length;i++)
		{
			OmiCaseRule rule=man.rules[i];
			LinearLayout casesRow = (LinearLayout) layoutInflater.inflate(R.layout.item_rules_row, null);
			ImageButton checkNote = (ImageButton) casesRow.findViewById(R.id.man_check_note);
			ImageButton checkTact = (ImageButton) casesRow.findViewById(R.id.man_check_tact);
			ImageButton checkLine = (ImageButton) casesRow.findViewById(R.id.man_check_line);
			
			checkNote.setImageResource(rule.last_note?R.drawable.check_on:R.drawable.check_off);
			checkTact.setImageResource(rule.last_tact?R.drawable.check_on:R.drawable.check_off);
			checkLine.setImageResource(rule.last_line?R.drawable.check_on:R.drawable.check_off);
			
			if (rule.last_note==lastnote_case && rule.last_tact==lasttact_case && rule.last_line==lastline_case)
			{
				casesRow.setBackgroundColor(0x6600ff33);
			}
			casesTable.addView(casesRow);
			// Shared by the row (select) and its delete icon; the RowTag on the clicked view tells
			// them apart.
			OnClickListener listener=new OnClickListener()
			{
				public void onClick(View v)
				{
					RowTag tag=(RowTag)v.getTag();
					if (tag.operation==RowTag.TAG_DELETE)
					{
						// After the drop, the table is rebuilt below, so each row's tag index
						// again matches its rule.
						man.rules=ArrayUtils.drop(man.rules, tag.index);
					}
					if (tag.operation==RowTag.TAG_SELECT)
					{
						
						OmiCaseRule currule=man.rules[tag.index];
						// Selecting a row copies its flags into the toggles so that findCase picks
						// that rule.
						lastnote_case=currule.last_note;
						lasttact_case=currule.last_tact;
						lastline_case=currule.last_line;
						check_lastnote.setImageResource((currule.last_note?R.drawable.check_on:R.drawable.check_off));
		        		check_lasttact.setImageResource((currule.last_tact?R.drawable.check_on:R.drawable.check_off));
		        		check_lastline.setImageResource((currule.last_line?R.drawable.check_on:R.drawable.check_off));
						
					}
					
					findCase();
					showCasesTable();
	        		
				}
			};
			ImageView del=(ImageView)casesRow.findViewById(R.id.del_row);
			del.setTag(new RowTag(i,RowTag.TAG_DELETE));
			del.setOnClickListener(listener);
			casesRow.setTag(new RowTag(i,RowTag.TAG_SELECT));
			casesRow.setOnClickListener(listener);
		}
		
	}
	
	/**
	 * Tag stored on a view: the rule's index when the table was built, and whether the click
	 * selects or deletes.
	 */
	private class RowTag
	{
		public static final int TAG_SELECT=0;
		public static final int TAG_DELETE=1;
		RowTag(int i, int op)
		{
			index=i;operation=op;
		}
		private int index;
		private int operation;
	}
	
	/**
	 * Shows or hides the playing mark on row i; an index past the rows present is logged and
	 * ignored.
	 */
	private void markCaseLine(int i, boolean marked)
	{
		if (i>=casesTable.getChildCount())
		{
			Log.e("+++", "Error mark case Row:"+i);
			return;
		}
		LinearLayout casesRow = (LinearLayout)casesTable.getChildAt(i);
		View mark=casesRow.findViewById(R.id.case_row_mark);
		mark.setVisibility(marked?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Appends a rule by copying into an array one longer and returns its index. Example: with 2
	 * rules the new one goes at 2; with none it becomes rule 0.
	 */
	private int addRule(OmiCaseRule new_rule)
	{
		int sz;
		if (man.rules==null) sz=1; else sz=man.rules.length+1;
		OmiCaseRule new_rules[]=new OmiCaseRule[sz];
		if (man.rules!=null)
			for (int i=0;i<sz-1;i++)
			new_rules[i]=man.rules[i];
		new_rules[sz-1]=new_rule;
		man.rules=new_rules;
		return sz-1; //  (индекс)
	}
	
	/**
	 * Only the last case rule (not the base, rule 0 with no flag on) found with all four resource
	 * indexes at 0 is removed, so one call removes at most one such rule.
	 */
	private void optimizeRules() //удаление бесполезных рулз (без отклонений от базы)
	{
		List<OmiCaseRule> a_rules=new LinkedList<OmiCaseRule>(Arrays.asList(man.rules));
		OmiCaseRule todel=null;
		// todel is overwritten on every match, so the last matching rule is the one removed.
		for (OmiCaseRule r:a_rules)
		{
			if ((r.last_note || r.last_tact || r.last_line) && r.rithm_res==0 && r.melody_res==0 && r.voice_res==0 && r.phrase_res==0){ todel=r; }
		}
		if (todel!=null) a_rules.remove(todel);
		man.rules=a_rules.toArray(new OmiCaseRule[0]);
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		
	}
	
	@Override
	protected void onDestroy() 
	{
		// Unregisters the listener so the bus stops calling into this finished activity.
		App.getCommon().eventBus.removeListener(visuListener);
		super.onDestroy();
	}
	

}

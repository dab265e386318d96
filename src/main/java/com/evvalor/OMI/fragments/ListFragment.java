/*
 * Shows the orchestra's men as a list and lets the user mute, edit, delete, mutate, re-level and
 * add them. Each action changes shared state reached through App.getCommon(): the
 * orch.man_contexts array and the current verse's manIds, volumes and mutes arrays, which are kept
 * position by position in step, plus the man pool, voice pool and sound engine for loop men. After
 * changing that state, the code hands the adapter a fresh list or asks it to redraw. Adding goes
 * through a role menu and then a voice or man menu. An event bus listener, registered in onAttach
 * and removed in onDetach, redraws the list on loading events, and onShow reloads it whenever the
 * page is shown.
 */
package com.evvalor.OMI.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Editors.BandmanAdapter;
import com.evvalor.OMI.Editors.ManEditor;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.R;
import com.evvalor.audio.Voice;
import com.evvalor.tools.ArrayUtils;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.MenuDialog;
import com.evvalor.tools.PoolItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListFragment extends BaseFragment {
	
	/**
	 * Created in onCreateView; every change path below ends by calling setList or
	 * notifyDataSetChanged on it.
	 */
	private BandmanAdapter manAdapter;	
	/**
	 * Request code for the man editor; onActivityResult matches on it to redraw the list.
	 */
	private static final int RESULT_MAN = 745;
	
    public static ListFragment newInstance() {
        return new ListFragment();
    }

    /**
     * Listens on the app event bus while attached; of the two commands it tests, only
     * COMMAND_LOADING does any work.
     */
    private final EventBus.EventBusListener visuListener = new EventBus.EventBusListener() {
        
		@Override
		public void tick(int command, Object tag) {
        	// Event bus ticks may arrive off the UI thread; the adapter must only be notified on
        	// the UI thread, while the fragment still has its activity.
        	Activity activity = getActivity();
        	if(activity == null) return;
        	activity.runOnUiThread(new Runnable() {
				public void run() {
			        if (command==App.COMMAND_PHRASE_INFO) {
			        	
			        }
			        if (command==App.COMMAND_LOADING) {
			        	manAdapter.notifyDataSetChanged();
			        }
				}
			});
		}
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    						 Bundle savedInstanceState) {
        // Необходимо получить объект View, полученный в результате наполнения
        // макета фрагмента
        page = inflater.inflate(R.layout.fragment_list, container, false);
        
        manAdapter = new BandmanAdapter(getActivity(),R.layout.item_bandman);
        ListView list = (ListView)page.findViewById(R.id.man_listview);
        list.setAdapter(manAdapter);
        
        // Row buttons report through onClick with an operation code, and the level slider reports
        // through onSlide; each operation is tested with its own if.
        manAdapter.setExternalListener(new BandmanAdapter.ExternalListener() {
            public void onClick(final ManContext man_context, int operation) {
            	// The list position of the context, used by the editor extra and when dropping the
            	// context on delete.
            	int idx = man_context.indexOf();
            	// Men are found by id in the pool; a context whose id is not there is ignored
            	// after logging.
            	final Man man = App.getCommon().manPool.get(man_context.manId); 
            	if(man==null) {
            		Log.e("+++", "click man list: cannot found man in a pool");
            		return;
            	}
            	
            	// toggle mute
            	if(operation==BandmanAdapter.MUTE) {
            		// The flag is flipped in the context first, then copied into the verse below.
            		man_context.mute = !man_context.mute;
            		Orchestre orch = App.getCommon().orch;
            		
            		// The man's position in the current verse's manIds also indexes its mutes;
            		// e.g. manIds {12, 40, 7} and id 40 give mutesIdx 1, so mutes[1] is set.
            		final int mutesIdx = ArrayUtils.indexOf(man_context.manId, orch.params[orch.verseIdx].manIds); 
            		// If the verse does not list this man, the mute lives only in his context, and
            		// both id lists are logged for comparison.
            		if(mutesIdx == -1) {
						Log.e("+++", "in global (orch.man_contexts) man IDs:");
						for(ManContext man_cxt:orch.man_contexts) {
		            		Log.e("+++", "" + man_cxt.manId);
						}
						Log.e("+++", "in this verse (orch.params[orch.verseIdx].manIds) man IDs:");
						for(int manId:orch.params[orch.verseIdx].manIds) {
		            		Log.e("+++", "" + manId);
						}
            		}else 
            			orch.params[orch.verseIdx].mutes[mutesIdx] = man_context.mute;
            		Log.i("+++", "MUTED:" + man.name+" id=" + man_context.manId+"  mutes:"+man_context.mute);
            		Log.i("+++", "MUTED array:" + ArrayUtils.showArray(orch.params[orch.verseIdx].mutes));
            		Log.i("+++", "MUTEs idx:" + mutesIdx);
            		Log.i("+++", "MAN Ids:" + ArrayUtils.showArray(orch.params[orch.verseIdx].manIds));
            		
            		// ROLE_LOOP is a looping man: his sound is a single voice, so muting is applied
            		// directly to that voice's volume, both in the pool and on the currently
            		// playing copy from the sound engine.
            		if(man.role==Enums.ROLE_LOOP) {
						int voiceId = man.voices[0]; 
						Voice v = App.getCommon().voicePool.get(voiceId);
						if(v!=null) {
							// Muted gives 0; unmuted restores the context volume, a 0..1 fraction
							// set by the slider.
							v.volume = man_context.mute?0:man_context.volume;
							Voice cv = App.getCommon().soundEngine.getCurrent(v);
							if(cv!=null)
								cv.volume = man_context.mute?0:man_context.volume;
						}
            		}
            		// Redraws so the row shows the new mute state.
            		manAdapter.notifyDataSetChanged();
           		}
            	
            	// edit
            	if(operation==BandmanAdapter.EDIT) {
            		
            		Intent intent;
    				// The editor receives the list position under "idx"; its result comes back to
    				// onActivityResult under RESULT_MAN.
    				intent = new Intent(getActivity(), ManEditor.class);
    				intent.putExtra("idx", idx);
    				startActivityForResult(intent, RESULT_MAN);
    				
            	}
            	// delete
            	if(operation==BandmanAdapter.FIRE) {
                	// A loop's single voice is stopped before he is removed, only when he has
                	// exactly one voice.
                	if(man.role == Enums.ROLE_LOOP) {
		    			if(man.voices!=null && man.voices.length==1) {
		    				App.getCommon().soundEngine.stopVoice(man.voices[0]);
		    			} else {
		    				Log.e("+++", "Looping man have no voice");
		    			}
                		
                	}
            		
    				// Removal goes by list position idx for the contexts, but by man id for each
    				// verse's manIds, so every verse drops the man even if its order differs; his
    				// volume and mute go with him from the same position.
    				App.getCommon().orch.man_contexts = ArrayUtils.drop(App.getCommon().orch.man_contexts, idx);
    				for(OrchParams verse:App.getCommon().orch.params) {
    					int pos = ArrayUtils.indexOf(man.id, verse.manIds);
    					if(pos!=-1) {
    						verse.manIds = ArrayUtils.drop(verse.manIds, pos);
    						verse.volumes = ArrayUtils.drop(verse.volumes, pos);
    						verse.mutes = ArrayUtils.drop(verse.mutes, pos);
    					}
    				}
    				// drop's result is assigned back to the arrays, so the adapter is handed a
    				// list over the new context array.
    				manAdapter.setList(Arrays.asList(App.getCommon().orch.man_contexts));
    				manAdapter.notifyDataSetChanged();
   		
            	}
            	// mutate
            	if(operation==BandmanAdapter.MUTATE) {
            		// Loop men are not randomized; the user is told and nothing else changes.
            		if(man.role == Enums.ROLE_LOOP) {
            			App.alert("cannot Mutate LOOP");
            			return;
            		}
            		
            		// Randomizes the pooled man with the current orchestra params; no list redraw
            		// follows here.
            		App.getCommon().manPool.get(man_context.manId)
            			.randomize(App.getCommon().orch.getParams());
            	}
            	
            }
            @Override
            public void onSlide(ManContext man_context, int operation, int val) {
            	// level slider
            	if(operation==BandmanAdapter.VOLUME) {
            		Man man = App.getCommon().manPool.get(man_context.manId);

            		// Slider value 0..100 becomes a fraction in the context, while the verse keeps
            		// the raw integer; e.g. val 75 gives 0.75 and stores 75.
            		man_context.volume = (float)val/100f;
            		Orchestre orch = App.getCommon().orch;
            		
                	// Volumes in the verse are parallel to the verse's manIds, as its mutes are; a
                	// man the verse does not list keeps the volume only in his context.
                	int man_idx = ArrayUtils.indexOf(man_context.manId, orch.params[orch.verseIdx].manIds);
                	if(man_idx==-1) Log.e("+++", "Slide::Man is not in this verse, id="+man_context.manId);
                	// This check only logs; the following write still runs and throws if the index
                	// is past the end.
                	if(man_idx>=orch.params[orch.verseIdx].volumes.length)
                		Log.e("+++", "Slide::Man volumes size is wrong! " + orch.params[orch.verseIdx].volumes.length+" idx="+man_idx);
                	if(man_idx!=-1)
                		orch.params[orch.verseIdx].volumes[man_idx] = val;
            		// For a loop, the currently playing copy of his voice takes the new fraction
            		// at once; the pooled voice is not touched on this path.
            		if(man.role==Enums.ROLE_LOOP) {
            			if(man.voices==null || man.voices.length<1) Log.i("+++","Change level: Loop's voice is not found (1)");
            			Voice cv = App.getCommon().soundEngine.getCurrent(man.voices[0]); 
            			if(cv==null) Log.i("+++","Change level: Loop's voice is not found (2)");
            			else
            				cv.volume = man_context.volume;
            		}
            	}
            }
        });
        
        // The add button opens a menu of roles; the chosen role decides between a loop man and an
        // instrument man.
        Button addButton = (Button) page.findViewById(R.id.btnAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getCommon().orch.check("add man");
				final MenuDialog dlg = new MenuDialog(getActivity());
				// One item per role name, with the role's index as the item id.
				for(int i=0;i<Enums.RoleNames.length;i++)
					dlg.addItem(new MenuDialog.MenuDialogItem(i, R.drawable.check_off, Enums.RoleNames[i]));
				dlg.setListener(new MenuDialog.MenuDialogListener() {
					public void onClick(final MenuDialog.MenuDialogItem item) {
				        // Item ids are the RoleNames indices, and ROLE_LOOP is the loop role, which
				        // needs a voice instead of a man template.
				        if(item.id==Enums.ROLE_LOOP) {
				        	addLoopMan();
				        } else {	// if selected some other role
				        	addInstrumentMan(item);	
				        }
					}});
				dlg.show();
			}});
		
        // With no orchestra or no contexts, the adapter gets an empty list instead.
        manAdapter.setList(App.getCommon().orch!=null&&App.getCommon().orch.man_contexts!=null?Arrays.asList(App.getCommon().orch.man_contexts):new ArrayList<ManContext>());
        manAdapter.notifyDataSetChanged();
        return page;
    }
    
	/**
	 * If the pool holds no man for the role, builds a mock man and asks for a voice; otherwise
	 * asks for one of the pooled men and adds a copy of him.
	 */
	private void addInstrumentMan(MenuDialog.MenuDialogItem item) {
		List<Man> l = App.getCommon().manPool.getByRole(item.id, Enums.GENRE_ALL);
		if(l==null||l.size()==0) {
			Log.i("+++", "Man list in this role is empty. Creating mock man");
			final Man man = new Man();
			// The mock man is built from the current params, and makeId's result becomes his id.
			man.CreateMockMan(item.id, App.getCommon().orch.getParams());
			man.id = man.makeId();
			// Each voice item carries the voice id, which becomes the man's only voice.
			final List<Voice> pro_voices = App.getCommon().voicePool.getByRole(item.id, Enums.GENRE_ALL);
			final MenuDialog voices_dlg = new MenuDialog(getActivity());
			for(int i=0;i<pro_voices.size();i++)
				voices_dlg.addItem(new MenuDialog.MenuDialogItem(pro_voices.get(i).id, R.drawable.check_off, pro_voices.get(i).name));
			voices_dlg.setListener(new MenuDialog.MenuDialogListener() {
				public void onClick(final MenuDialog.MenuDialogItem voice_item_selected) {
		            man.voices = new int[1];
		            man.voices[0] = voice_item_selected.id;
		            // He is the user's own man, saved to his own file as the loop man is.
		            man.fname = man.name + man.id + ".man";
		            man.local = true;
	            	App.getCommon().manPool.add(man);
	            	man.saveMan(man.fname);
	            	// A fresh unmuted context, initialised from the current params, is appended to
	            	// the orchestra.
	            	ManContext man_context = new ManContext(man.id);
	            	man_context.mute = false;
	            	man_context.init(App.getCommon().orch.getParams());
	            	App.getCommon().orch.man_contexts = ArrayUtils.append(App.getCommon().orch.man_contexts, man_context);
	            	Orchestre orch = App.getCommon().orch;
	            	// The verse's volumes, mutes and manIds are appended in step, keeping their
	            	// positions aligned; volume is the recommended value times 100, truncated,
	            	// e.g. 0.8 gives 80.
	            	orch.params[orch.verseIdx].volumes = ArrayUtils.append(orch.params[orch.verseIdx].volumes, (int)(man.recomm_volume*100));
	            	orch.params[orch.verseIdx].mutes = ArrayUtils.append(orch.params[orch.verseIdx].mutes, false);
	        		orch.params[orch.verseIdx].manIds = ArrayUtils.append(orch.params[orch.verseIdx].manIds, man.id);
	        		manAdapter.setList(Arrays.asList(App.getCommon().orch.man_contexts));
					manAdapter.notifyDataSetChanged();
					// Runs the file check after the list shows the new man, so the row can update
					// when it finishes.
					checkNewMan(man);
		            }
		        });
			voices_dlg.show();
		} else {	// Man list is not empty
			Log.i("+++", "Man list has "+l.size()+" candidates for "+Enums.RoleNames[item.id]);
			final MenuDialog mandlg = new MenuDialog(getActivity());
			for(int i=0;i<l.size();i++)
				mandlg.addItem(new MenuDialog.MenuDialogItem(l.get(i).id, R.drawable.check_off, l.get(i).name));
				mandlg.setListener(new MenuDialog.MenuDialogListener() {
		            public void onClick(final MenuDialog.MenuDialogItem item) {
		            	// A copy of the chosen pooled man is added to the pool; the context and
		            	// the verse refer to the id the copy carries.
		            	Man man = new Man(App.getCommon().manPool.get(item.id));
		            	App.getCommon().manPool.add(man);
		            	
		            	Orchestre orch = App.getCommon().orch;
		    			orch.man_contexts = ArrayUtils.append(orch.man_contexts, new ManContext(man.id));
	            		orch.params[orch.verseIdx].volumes = ArrayUtils.append(orch.params[orch.verseIdx].volumes, (int)(man.recomm_volume*100));
	               		orch.params[orch.verseIdx].mutes = ArrayUtils.append(orch.params[orch.verseIdx].mutes, false);
	               		orch.params[orch.verseIdx].manIds = ArrayUtils.append(orch.params[orch.verseIdx].manIds, man.id);
	               		App.getCommon().orch = orch;
	               		manAdapter.setList(Arrays.asList(App.getCommon().orch.man_contexts));
	               		manAdapter.notifyDataSetChanged();
		            }
		        });
			mandlg.show();
		}
	}

	/**
	 * Lists the loop voices; picking one builds a loop man around that voice, saves him and adds
	 * him to the current verse.
	 */
	private void addLoopMan() {
		List<Voice> l = App.getCommon().voicePool.getByRole(Enums.ROLE_LOOP, Enums.GENRE_ALL);
		final MenuDialog dlg = new MenuDialog(getActivity());
		for(int i=0;i<l.size();i++)
			dlg.addItem(new MenuDialog.MenuDialogItem(l.get(i).id, R.drawable.check_off, l.get(i).name));
		dlg.setListener(new MenuDialog.MenuDialogListener() {
            public void onClick(final MenuDialog.MenuDialogItem item) {
            	final Man man = new Man();
            	man.makeId();
            	man.role = Enums.ROLE_LOOP;
            	man.voices = new int[1];
            	man.voices[0] = item.id;
            	// The menu text becomes his name, and his file name joins that name with his id.
            	man.name = item.text;
            	man.fname = man.name + man.id + ".man";
            	man.local = true;
            	// Marked loaded at once; checkNewMan later replaces this with the file check's
            	// result.
            	man.loaded = PoolItem.LOAD_LOADED;
            	App.getCommon().manPool.add(man);
            	Log.i("+++", "man for loop created. fname=" + man.fname+".man");
            	man.saveMan(man.fname);

            	
    			ManContext man_context = new ManContext(man.id);
    			// len is the old length, so after expanding by one, index len is the new last
    			// slot.
    			int len = App.getCommon().orch.man_contexts.length;
    			App.getCommon().orch.man_contexts = ArrayUtils.expand(App.getCommon().orch.man_contexts, 1);
    			App.getCommon().orch.man_contexts[len] = man_context;
    			Orchestre orch = App.getCommon().orch;
    			// The loop joins the current verse at his recommended volume and unmuted, as the
    			// other men added here do.
    			orch.params[orch.verseIdx].manIds = ArrayUtils.append(orch.params[orch.verseIdx].manIds, man_context.manId);
    			orch.params[orch.verseIdx].volumes = ArrayUtils.append(orch.params[orch.verseIdx].volumes, (int)(man.recomm_volume*100));
    			orch.params[orch.verseIdx].mutes = ArrayUtils.expand(orch.params[orch.verseIdx].mutes, 1);
    			manAdapter.setList(Arrays.asList(App.getCommon().orch.man_contexts));
				manAdapter.notifyDataSetChanged();
    			checkNewMan(man);
            }
        });
		dlg.show();
	}

	/**
	 * Used for each newly built man on both the mock-instrument path and the loop path.
	 */
	private void checkNewMan(final Man man) {
		// Loading state starts at LOAD_LOADED and is replaced by the result of the file check; the
		// list is refreshed to show it.
		man.check(new FileStorage.FileLoadListener() {
			public void fileLoaded(final int result, String local_path) {
				man.loaded = result;
				manAdapter.notifyDataSetChanged();
			}
		});
	}

    public ListFragment() {
    }

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The listener lives only while the fragment is attached, so the bus does not call into a
	 * detached fragment.
	 */
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		App.getCommon().eventBus.addListener(visuListener);
	}
	 
    public void onDetach() {
    	App.getCommon().eventBus.removeListener(visuListener);
    	super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Each time the page is shown, the list is rebuilt from the orchestra's current contexts.
	 */
	@Override
	public void onShow(int command, Object tag) {
		super.onShow(command, tag);
		if(App.getCommon().orch!=null) {
			manAdapter.setList(Arrays.asList(App.getCommon().orch.man_contexts));
			manAdapter.notifyDataSetChanged();
			if(tag!=null) {
				// A non-null tag is taken to be the verse just selected; its name and first volume,
				// if it has men, go to the status pool.
				OrchParams params = (OrchParams)tag;
				// E.g. a verse named Chorus with volumes {70, 50} is stored as "Chorus 70"; with
				// no volumes, just "Chorus".
				App.getCommon().statusPool.put("verse", params.name+(params.volumes.length>0?" "+params.volumes[0]:""));
				Log.i("+++", "Verse changed to:"+params.name);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the result code is tested, not the result; any return from the editor redraws the
		// list.
		if(requestCode==RESULT_MAN) {
			manAdapter.notifyDataSetChanged();
		}
	}

}

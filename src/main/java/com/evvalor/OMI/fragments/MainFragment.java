/*
 * Runs the app's main screen: a start/stop button for the shared looper, menus that open the
 * instrument activities, the musician and voice pools, and local save and load of the orchestre,
 * plus a live view of the playing verse. All handlers read and replace shared state through
 * App.getCommon(): orch, looper, the pools and eventBus. onShow refreshes the start button text
 * and the gear animation from the looper state, and the start button calls it after each toggle.
 * The bus listener is added in onAttach and removed in onDetach, and its ticks update the verse
 * view, title, bridge mark and debug text on the UI thread.
 */
package com.evvalor.OMI.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Common;
import com.evvalor.OMI.Input.Drums;
import com.evvalor.OMI.Input.Keyboard;
import com.evvalor.OMI.Input.Scratch;
import com.evvalor.OMI.Input.Shaker;
import com.evvalor.OMI.Input.Thermen;
import com.evvalor.OMI.Input.Vocoder;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.R;
import com.evvalor.OMI.ShuffleActivity;
import com.evvalor.audio.Voice;
import com.evvalor.dialogs.ChooseDialog;
import com.evvalor.dialogs.InputTextDialog;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.MenuDialog;
import com.evvalor.tools.PoolItem;
import com.evvalor.views.VerseStruc;

import java.util.List;

public class MainFragment extends BaseFragment {
    /**
     * Its label doubles as the state display: onShow sets "[]" while the looper runs and ">" when
     * stopped.
     */
    private Button btnStart;
    /**
     * Spins while the looper runs; it is also the marker onShow uses to tell that the views are
     * bound.
     */
    private ImageView gear;

    /**
     * Visible only after a progress tick that reports a bridge; any other progress tick hides it
     * again.
     */
    private ImageView bridgeMark;
    /**
     * Shows the phrase info text, or an unknown-musician message, from COMMAND_PHRASE_INFO events.
     */
    private TextView debugView;
    /**
     * Verse visualizer driven by the bus listener: tick advances it, clear resets it during a
     * bridge, and stop ends it.
     */
    private VerseStruc poetry;
    private TextView poetryTitle;


	/**
	 * Takes no arguments, because every value the fragment shows is read from App.getCommon() when
	 * needed.
	 */
	public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the fragment manager attaches it to the container;
        // page is kept in the base class.
        page = inflater.inflate(R.layout.fragment_main, container, false);

		gear = page.findViewById(R.id.gear);
		btnStart = page.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no orchestre the press only logs, so neither the looper nor the button
				// display changes.
				if(App.getCommon().orch==null)
					Log.e("+++","start pressed but NO orch");
				else {
                    // Toggles the looper: a running one is only stopped, while a stopped one goes
                    // through the orchestre check, then prepare, then start, in that order.
                    if (App.getCommon().looper.isRunning()) {
                        App.getCommon().looper.stop();
                    } else {
                        App.getCommon().orch.check("Btn start");
                        App.getCommon().looper.prepare();
                        App.getCommon().looper.start();
                    }
                    // Refreshes the button text and gear to match the looper state just set;
                    // command 0 with null data matters only to the base class.
                    onShow(0, null);
                }
			}
		});

        Button btnInput = page.findViewById(R.id.btnInput);
		btnInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh menu is built on each press; ids 1 to 5 and 7 each open their own input
				// activity through the listener below.
				MenuDialog dlg = new MenuDialog(getActivity());
				dlg.setTitle("Instrument type");

				dlg.addItem(new MenuDialog.MenuDialogItem(1, R.drawable.btn_help, "Keys"));
				dlg.addItem(new MenuDialog.MenuDialogItem(2, R.drawable.btn_help, "Drum"));
				dlg.addItem(new MenuDialog.MenuDialogItem(3, R.drawable.btn_help, "Shaker"));
				dlg.addItem(new MenuDialog.MenuDialogItem(4, R.drawable.btn_help, "Sctratch"));
                dlg.addItem(new MenuDialog.MenuDialogItem(5, R.drawable.btn_help, "Voice"));
                dlg.addItem(new MenuDialog.MenuDialogItem(6, R.drawable.btn_help, "Guitar"));
                dlg.addItem(new MenuDialog.MenuDialogItem(7, R.drawable.btn_help, "Thermen"));
				dlg.setListener(new MenuDialog.MenuDialogListener() {
					@Override
					public void onClick(MenuDialog.MenuDialogItem item) {
		 				// The ids are distinct, so at most one of these separate checks matches
		 				// for a given item.
		 				if(item.id==1) {
                            Intent intent = new Intent(getActivity(), Keyboard.class);
                            startActivity(intent);
                        }
		 				if(item.id==2) {
							Intent intent = new Intent(getActivity(), Drums.class);
							startActivity(intent);
						}
                        if(item.id==3) {
                            Intent intent = new Intent(getActivity(), Shaker.class);
                            startActivity(intent);
                        }
                        if(item.id==4) {
                            Intent intent = new Intent(getActivity(), Scratch.class);
                            startActivity(intent);
                        }
                        if(item.id==5) {
                            Intent intent = new Intent(getActivity(), Vocoder.class);
                            startActivity(intent);
                        }
                        if(item.id==7) {
                            Intent intent = new Intent(getActivity(), Thermen.class);
                            startActivity(intent);
                        }
					}
				});
				dlg.show();
			}
		});

        Button btnShuffle = page.findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ShuffleActivity.class));
			}
		});

        // Opens a two-entry menu whose ids 1 and 2 lead to the musician pool and voice pool lists.
        Button btnInfo = page.findViewById(R.id.btnMusList);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuDialog dlg = new MenuDialog(getActivity());
				dlg.setTitle("Pick & Share");
				dlg.addItem(new MenuDialog.MenuDialogItem(1, R.drawable.check_off, "Men Pool"));
				dlg.addItem(new MenuDialog.MenuDialogItem(2, R.drawable.check_off, "Voices Pool"));
				dlg.setListener(new MenuDialog.MenuDialogListener() {
					@Override
					public void onClick(MenuDialog.MenuDialogItem item) {
						if (item.id==1) showMenPool();
						if (item.id==2) showVoicePool();
					}
				});
				dlg.show();
			}
		});

        // Storage menu; the listener acts on ids 1 (save), 2 (load from the local orchestre
        // folder) and 6 (purge).
        Button btnCloud = page.findViewById(R.id.main_cloud);
		btnCloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuDialog dlg = new MenuDialog(getActivity());
				dlg.setTitle("Pick & Share");
				dlg.addItem(new MenuDialog.MenuDialogItem(1, R.drawable.btn_empty, "Save Local"));
                dlg.addItem(new MenuDialog.MenuDialogItem(2, R.drawable.btn_empty, "Load Local"));
				dlg.addItem(new MenuDialog.MenuDialogItem(3, R.drawable.btn_empty, "Get luck! Pick Random from Inet"));
				dlg.addItem(new MenuDialog.MenuDialogItem(4, R.drawable.btn_empty, "Share your Orchestre to Inet"));
				dlg.addItem(new MenuDialog.MenuDialogItem(5, R.drawable.btn_empty, "Load Local"));
                dlg.addItem(new MenuDialog.MenuDialogItem(6, R.drawable.btn_empty, "Purge Locals"));
                dlg.setListener(new MenuDialog.MenuDialogListener() {
					@Override
					public void onClick(MenuDialog.MenuDialogItem item) {
                        // Saving needs a current orchestre; without one, picking this entry does
                        // nothing.
                        if (item.id==1) if(App.getCommon().orch!=null) {
                            InputTextDialog textDlg = new InputTextDialog(getActivity());
                            textDlg.setTitle(R.string.title_save_orch);
                            textDlg.setListener(new InputTextDialog.InputTextDialogListener() {
                                @Override
                                public void onClick(int result, String text) {
                                    // Result 0 takes the typed name; any other result just closes
                                    // the dialog.
                                    if(result!=0)
                                        textDlg.dismiss();
                                    else {
                                        // An empty name is ignored and the dialog, which closed
                                        // itself on the click, is shown again for another try.
                                        if(text.length()==0) {
                                            textDlg.show();
                                            return;
                                        }
                                        // Names get the .orh extension once: "song" becomes
                                        // "song.orh", while "song.orh" stays as typed.
                                        if(!text.endsWith(".orh"))
                                            text = text + ".orh";
                                        // The orchestre is written under the chosen name, added to
                                        // the orchestre pool, and then both pools are saved to
                                        // their local files so the new entry is kept.
                                        App.getCommon().orch.saveOrch(text);

                                        App.getCommon().orchPool.add(App.getCommon().orch);

                                        App.getCommon().orchPool.save("orchPool.loc",true);
                                        App.getCommon().manPool.save("manPool.loc",true);
                                    }
                                }
                            });
                            textDlg.show();
                        }
                        if(item.id==2){
                            // Lists the entries Common.getDir returns for ORCH_PATH; picking one
                            // replaces the shared orchestre with a new Orchestre for that file
                            // name, loads it, then checks it.
                            ChooseDialog<PoolItem> dlg = new ChooseDialog<>(getActivity());
                            dlg.setTitle(R.string.choose_orchestre);
                            List<PoolItem> l = Common.getDir(Enums.ORCH_PATH);
                            dlg.setList(l);
                            dlg.setListener(dlg.new ExternalListener() {
                                @Override
                                public void onClick(PoolItem item) {
                                    Log.i("+++","Loading "+item.fname+" ...");
                                    App.getCommon().orch = new Orchestre(item.fname);
                                    App.getCommon().orch.LoadOrch();
                                    App.getCommon().orch.check("'load local' from menu");
                                }
                            });
                            dlg.show();
                        }
                        if (item.id==3) ;
                        // Purge delegates entirely to Common.clearLocals.
                        if (item.id==6) App.getCommon().clearLocals();
					}
				});
				dlg.show();
			}
		});

        debugView = page.findViewById(R.id.debug_view);

        poetry = page.findViewById(R.id.visualizer);

        bridgeMark = page.findViewById(R.id.bridge_mark);

        poetryTitle = page.findViewById(R.id.poetry_title);

		return page;
	}

    @Override
    public void onShow(int command, Object obj) {
	    super.onShow(command, obj);
	    // Returns early when there is no orchestre, when the fragment is detached, or before
	    // onCreateView has bound the views, as gear is still null then.
	    if(App.getCommon().orch ==null || getActivity() == null || gear==null){
            return;
        }
        // The rotate animation is loaded anew on each call while running; when stopped it is
        // cleared, leaving the gear at rest.
        if(App.getCommon().looper.isRunning()) {
            btnStart.setText("[]");
// gear spining code
            Animation anima = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate);
            gear.startAnimation(anima);
        }
        else{
            btnStart.setText(">");
            gear.clearAnimation();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered for as long as the fragment is attached, so bus ticks reach the listener only
        // between this call and onDetach.
        App.getCommon().eventBus.addListener(visualizerListener);
    }

	@Override
	public void onDetach() {
        // Removed before the base detach runs, so no new tick is dispatched to a fragment without
        // an activity.
        App.getCommon().eventBus.removeListener(visualizerListener);
		super.onDetach();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    public static class PoolItemE extends PoolItem{
    }

	/**
	 * Lists one entry per id in the musician pool, with a checked icon when the musician is local
	 * and the musician's name as the label.
	 */
	private void showMenPool(){
		MenuDialog dlg = new MenuDialog(getActivity());
		dlg.setTitle("Musicians:");
		List<Integer> l = App.getCommon().manPool.getIds();
		for (int id : l) {
			Man m = App.getCommon().manPool.get(id);
			dlg.addItem(new MenuDialog.MenuDialogItem(1,
					(m.local) ? R.drawable.check_on : R.drawable.check_off, m.name));
		}
		dlg.show();
	}

	/**
	 * Lists one entry per id in the voice pool, labelled with the voice name.
	 */
	private void showVoicePool(){
		MenuDialog dlg = new MenuDialog(getActivity());
		dlg.setTitle("Voices:");
		List<Integer> l = App.getCommon().voicePool.getIds();
		// A check mark is shown only for voices whose sample data is loaded.
		for (int id : l) {
			Voice voice = App.getCommon().voicePool.get(id);
			dlg.addItem(new MenuDialog.MenuDialogItem(1,
					(voice.loaded == Voice.STATE_FINISH) ? R.drawable.check_on : R.drawable.check_off, voice.name));
		}
		dlg.show();
    }

    /**
     * Bus events may come from any thread: they are skipped unless PAGE_MAIN is on screen, and the
     * view work is posted to the UI thread.
     */
    private EventBus.EventBusListener visualizerListener = new EventBus.EventBusListener(){
        public void tick(final int command, final Object obj) {
            // Assumes the host activity is Main; any other host would throw a ClassCastException
            // here. The activity is read once, as the fragment may be detached meanwhile.
            final Activity activity = getActivity();
            if (activity == null || ((Main)activity).getPage()!=Main.PAGE_MAIN)
                return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again on the UI thread because the shared orchestre can be replaced
                    // or cleared between posting and running.
                    if (App.getCommon().orch == null)
                        return;
                    //=======================================
                    if (command == App.COMMAND_INIT) {
                        App.VisualizerObj visualizerData = (App.VisualizerObj) obj;
                    }
                    if (command == App.COMMAND_STOP) {
                        App.VisualizerObj visualizerData = (App.VisualizerObj) obj;
                        // COMMAND_STOP ends the verse display with the given visualizer data.
                        poetry.stop(visualizerData);
                    }
                    // COMMAND_PROGRESS: a bridge shows the bridge mark and clears the view,
                    // otherwise the title follows the current verse params and the view advances.
                    if (command == App.COMMAND_PROGRESS) {
                        App.VisualizerObj visualizerData = (App.VisualizerObj) obj;
                        if (visualizerData.c.bridge) {
                            bridgeMark.setVisibility(View.VISIBLE);
                            poetryTitle.setText("Bridge");
                            poetry.clear(visualizerData);
                        } else {
                            bridgeMark.setVisibility(View.GONE);
                            // The title is taken from the orchestre's params at its current
                            // verseIdx, not from the event data.
                            OrchParams verse = App.getCommon().orch.params[App.getCommon().orch.verseIdx];
                            poetryTitle.setText(verse.name);
                            poetry.tick(visualizerData);
                        }
                    }
                    //=======================================
                    if(command == App.COMMAND_VERSE_CHANGED){
                        OrchParams verse = (OrchParams)obj;
                        poetryTitle.setText(verse.name);
                    }
                    // COMMAND_PHRASE_INFO shows the info, or the id if this orchestre has no such
                    // musician.
                    if(command == App.COMMAND_PHRASE_INFO){
                        App.VisualizerPhrase vm = (App.VisualizerPhrase)obj;
                        // The musician id is looked up in the current orchestre, which may differ
                        // from the one that sent the phrase.
                        Man man = App.getCommon().orch.getMan(vm.manId);
                        if (man==null)
                            debugView.setText("Unknown man "+vm.manId);
                        else
                            debugView.setText(vm.info);
                    }
                }
            });
        }
	};

}

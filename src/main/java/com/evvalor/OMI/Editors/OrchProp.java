/*
 * Drives the orchestra properties panel: it binds the panel's views, edits the shared orchestra in
 * App.getCommon().orch, and redraws the affected views after each change. Every verse-level
 * control reads and writes the OrchParams at selectedVerseIdx, so the verse tabs decide which
 * verse the rest of the panel shows and changes. The constructor wires all click handlers first
 * and calls showOrch last, and showOrch fans out to one show method per field. Verse add and
 * delete keep orch.params and orch.contexts the same length. Scale changes come back through
 * setLad, and markActive highlights the verse given by orch.verseIdx.
 */
package com.evvalor.OMI.Editors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Lad;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.Orch.OrchContext;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.R;
import com.evvalor.OMI.fragments.OrchFragment;
import com.evvalor.dialogs.InputTextDialog;
import com.evvalor.tools.ArrayUtils;
import com.evvalor.tools.MenuDialog;
import com.evvalor.tools.ResultCallback;

public class OrchProp {
    /**
     * Used to build dialogs and inflate verse tabs, and to read string resources.
     */
    private final Context context;
    /**
     * Receives focus at start-up so that no input field is focused first.
     */
    private View focus_dummy;
    /**
     * Holds one inflated tab per verse, in the same order as orch.params, so a child's position
     * equals its verse index.
     */
    private final LinearLayout verseBase;
    private final Button verseRenameButt;

    private EditText orchNameEdit;
    private final Button orchNameButt;

    private final Button  verseMansButt;

    private TextView orchMetricsTact;
    private TextView orchMetricsLine;
    private TextView orchMetricsLines;

    private Button orchScale;
    private TextView orchTempo;

    private TextView orchBridge;

    /**
     * Shows the selected verse's probability as a percentage.
     */
    private final TextView orchProb;

    private Button delBase;
    private Button manBase;

    private final Button  delLineBase;
    private final Button  manLineBase;

    /**
     * Holds the per-verse controls; showOrch hides it when the orchestra has no verses.
     */
    private final ScrollView versePanel;

    /**
     * Index into orch.params and orch.contexts of the verse this panel edits; showOrch, delVerse
     * and addVerse keep it inside the arrays.
     */
    private int selectedVerseIdx = 0;


    /**
     * Takes its views from the given root, so the root's layout must contain every id looked up
     * below.
     */
    public OrchProp(Activity activity, View root) {
        context = activity;

        focus_dummy = root.findViewById(R.id.focus_dummy);
        verseBase = root.findViewById(R.id.verse_base);
        Button verseAddButt = root.findViewById(R.id.verse_add);
        Button verseDelButt = root.findViewById(R.id.verse_del);
        verseRenameButt = root.findViewById(R.id.verse_edit);

        orchNameEdit = root.findViewById(R.id.orchname_edit);
        orchNameButt = root.findViewById(R.id.orchname_butt);

        verseMansButt = root.findViewById(R.id.orchMen_button);

        Button orchMetricsTactPlus = root.findViewById(R.id.orchMetrics_tact_plus);
        Button orchMetricsTactMinus = root.findViewById(R.id.orchMetrics_tact_minus);
        orchMetricsTact = root.findViewById(R.id.orchMetrics_tact);

        Button orchMetricsLinePlus = root.findViewById(R.id.orchMetrics_line_plus);
        Button orchMetricsLineMinus = root.findViewById(R.id.orchMetrics_line_minus);
        orchMetricsLine = root.findViewById(R.id.orchMetrics_line);

        Button orchMetricsLinesPlus = root.findViewById(R.id.orchMetrics_lines_plus);
        Button orchMetricsLinesMinus = root.findViewById(R.id.orchMetrics_lines_minus);
        orchMetricsLines = root.findViewById(R.id.orchMetrics_lines);

        orchScale = root.findViewById(R.id.orchScale);

        orchTempo = root.findViewById(R.id.orchTempo);
        Button orchTempoUp = root.findViewById(R.id.orchTempoUp);
        Button orchTempoDown = root.findViewById(R.id.orchTempoDown);

        orchBridge = root.findViewById(R.id.orchBridge);
        Button orchBridgeUp = root.findViewById(R.id.orchBridgeUp);
        Button orchBridgeDown = root.findViewById(R.id.orchBridgeDown);

        orchProb = root.findViewById(R.id.orchprob);
        Button orchProbUp = root.findViewById(R.id.orchprob_up);
        Button orchProbDown = root.findViewById(R.id.orchprob_down);

        delBase = root.findViewById(R.id.del_base);
        manBase = root.findViewById(R.id.man_base);

        delLineBase = root.findViewById(R.id.del_line_base);
        manLineBase = root.findViewById(R.id.man_line_base);

        versePanel = root.findViewById(R.id.verse_props_panel);

        focus_dummy.requestFocus(); // чтобы не сфокусировалось поле orchNameEdit

        // clicks

        verseAddButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                addVerse();
            }});

        verseDelButt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                delVerse();
            }});

        verseRenameButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextDialog dlg = new InputTextDialog(context);
                dlg.setTitle(R.string.title_verse_name);
                // Starts the dialog with the selected verse's current name.
                dlg.setText(App.getCommon().orch.params[selectedVerseIdx].name);
                dlg.setListener(new InputTextDialog.InputTextDialogListener() {
                    @Override
                    public void onClick(int opt, String text) {
                        // A rename happens only for option 0 with non-empty text; any other answer
                        // leaves the name unchanged.
                        if (opt == 0 && text != null && text.length() > 0) {
                            App.getCommon().orch.params[selectedVerseIdx].name = text;
                            // The verse tabs and the rename button both show the name, so they are
                            // rebuilt.
                            showVerses();
                        }
                    }
                });
                dlg.show();
            }
        });

        orchNameButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputTextDialog dlg = new InputTextDialog(context);
                dlg.setTitle(R.string.title_orch_name);
                dlg.setText(App.getCommon().orch.name);
                dlg.setListener(new InputTextDialog.InputTextDialogListener() {
                    @Override
                    public void onClick(int opt, String text) {
                        if (opt == 0 && text != null && text.length() > 0) {
                            // Sets the model's name and the visible field together, so the field
                            // matches the model without a full refresh.
                            App.getCommon().orch.name = text;
                            orchNameEdit.setText(text);
                        }
                    }
                });
                dlg.show();
            }
        });

        verseMansButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the members dialog is cancelled, the callback refreshes the member count.
                chooseVerseMembers(chooseVerseCallback);
            }
        });

        orchMetricsTactPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps up to the next multiple of 8 and stops at MAX_TACT_SIZE. For example, 12
                // becomes 13 and then counts on to 16; 16 becomes 17 and counts on to 24.
                if(App.getCommon().orch.getParams(selectedVerseIdx).tact_size < OrchParams.MAX_TACT_SIZE) {
                    App.getCommon().orch.getParams(selectedVerseIdx).tact_size++;
                    while (App.getCommon().orch.getParams(selectedVerseIdx).tact_size % 8 != 0 && App.getCommon().orch.getParams(selectedVerseIdx).tact_size < OrchParams.MAX_TACT_SIZE)
                        App.getCommon().orch.getParams(selectedVerseIdx).tact_size++;
                }
                showTactMetrics();
            }
        });

        orchMetricsTactMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the plus button, but downward, with MIN_TACT_SIZE as the floor. For
                // example, 24 goes down through 23 to 16.
                if(App.getCommon().orch.getParams(selectedVerseIdx).tact_size > OrchParams.MIN_TACT_SIZE) {
                    App.getCommon().orch.getParams(selectedVerseIdx).tact_size--;
                    while (App.getCommon().orch.getParams(selectedVerseIdx).tact_size % 8 != 0 && App.getCommon().orch.getParams(selectedVerseIdx).tact_size > OrchParams.MIN_TACT_SIZE)
                        App.getCommon().orch.getParams(selectedVerseIdx).tact_size--;
                }
                showTactMetrics();
            }
        });

        orchMetricsTact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuDialog dlg = new MenuDialog(activity);

                dlg.setTitle(R.string.title_choose_meter);

                // Offers each multiple of 4 from MIN_TACT_SIZE up to, but not including,
                // MAX_TACT_SIZE; each item's id is the tact size itself.
                for(int i=OrchParams.MIN_TACT_SIZE; i<OrchParams.MAX_TACT_SIZE; i++) {
                    if (i%4 == 0)
                        dlg.addItem(new MenuDialog.MenuDialogItem(i, R.drawable.check_off, makeMeterName(i) + "  " + Enums.makeMeterNameExt(i)));
                }

                dlg.setListener(new MenuDialog.MenuDialogListener() {
                    @Override
                    public void onClick(MenuDialog.MenuDialogItem item) {
                        // The item id is the tact size, so it is stored directly without further
                        // checks.
                        App.getCommon().orch.getParams(selectedVerseIdx).tact_size = item.id;
                        showTactMetrics();
                    }
                });

                dlg.show();
            }
        });

        orchMetricsLinePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Line length in tacts stays between MIN_LINE_SIZE and MAX_LINE_SIZE.
                if(App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts < OrchParams.MAX_LINE_SIZE)
                    App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts++;
                showLineMetrics();
            }
        });

        orchMetricsLineMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts > OrchParams.MIN_LINE_SIZE)
                    App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts--;
                showLineMetrics();
            }
        });

        orchMetricsLinesPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number of lines rises to MAX_LINES_NUM at most.
                if(App.getCommon().orch.getParams(selectedVerseIdx).lines_num < OrchParams.MAX_LINES_NUM)
                    App.getCommon().orch.getParams(selectedVerseIdx).lines_num++;
                showLinesMetrics();
            }
        });

        orchMetricsLinesMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lower limit here is the literal 2, not a constant from OrchParams.
                if(App.getCommon().orch.getParams(selectedVerseIdx).lines_num > 2)
                    App.getCommon().orch.getParams(selectedVerseIdx).lines_num--;
                showLinesMetrics();
            }
        });

        orchScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code RESULT_LAD is the one the activity must match when the result arrives.
                Intent intent = new Intent(activity, LadEditor.class);
                // LadEditor receives the current scale id so that it can start from it.
                intent.putExtra(LadEditor.LAD_ID, App.getCommon().orch.getParams(selectedVerseIdx).ladId);
                activity.startActivityForResult(intent, OrchFragment.RESULT_LAD);
            }
        });

        orchTempoUp.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // time_quant is the length of one quant, so a smaller value plays faster; that is
                // why "up" decrements it, down to 1 ms.
                if(App.getCommon().orch.getParams(selectedVerseIdx).time_quant > 1)
                    App.getCommon().orch.getParams(selectedVerseIdx).time_quant--;
                // Shows the raw quant value, not a tempo name.
                orchTempo.setText("" + App.getCommon().orch.getParams(selectedVerseIdx).time_quant);
                // Tells the looper to pick up the new time_quant.
                App.getCommon().looper.changeSpeed();
            }
        });

        orchTempoDown.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // Has no upper limit, so the quant can keep growing and playback keeps slowing.
                App.getCommon().orch.getParams(selectedVerseIdx).time_quant++;
                orchTempo.setText("" + App.getCommon().orch.getParams(selectedVerseIdx).time_quant);
                App.getCommon().looper.changeSpeed();
            }
        });

        orchTempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuDialog dlg = new MenuDialog(activity);

                dlg.setTitle(R.string.title_choose_tempo);

                // Each tempo item's id is its bpm, and its text is the tempo name.
                for(Enums.Tempo tempo: Enums.tempos)
                    dlg.addItem(new MenuDialog.MenuDialogItem(tempo.bpm, R.drawable.check_off, tempo.name));

                dlg.setListener(new MenuDialog.MenuDialogListener() {
                    @Override
                    public void onClick(MenuDialog.MenuDialogItem item) {
                        int bpm = item.id;
                        // These logged values only trace the conversion; only q is stored.
                        float bps = (float)bpm / 60;
                        Log.i("+++","beats per second=" + bps);

                        float t = 60.0F / bpm;
                        Log.i("+++","time between beats=" + t);

                        // Each beat is split into 16 quants and converted to whole milliseconds.
                        // For example, 120 bpm gives t = 0.5 s and q = 1000*0.5/16 = 31.25, which
                        // the cast truncates to 31.
                        int q = (int)(1000*t/16);
                        Log.i("+++","Quant=" + q);

                        // The label shows the tempo name here, while showTempo and the up and down
                        // buttons show the numeric quant.
                        orchTempo.setText(item.text);
                        App.getCommon().orch.getParams(selectedVerseIdx).time_quant = q;
                        App.getCommon().looper.changeSpeed();
                    }
                });

                dlg.show();
            }
        });

        orchBridgeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bridge size runs from 0 up to the line length in tacts; the limit is read
                // from the current lines_len_in_tacts on each click.
                if(App.getCommon().orch.getParams(selectedVerseIdx).bridge_size < App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts)
                    App.getCommon().orch.getParams(selectedVerseIdx).bridge_size++;
                showBridge();
            }
        });

        orchBridgeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(App.getCommon().orch.getParams(selectedVerseIdx).bridge_size > 0)
                    App.getCommon().orch.getParams(selectedVerseIdx).bridge_size--;
                showBridge();
            }
        });

        orchProbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The probability stays within 0..100.
                if(App.getCommon().orch.getParams(selectedVerseIdx).probability < 100)
                    App.getCommon().orch.getParams(selectedVerseIdx).probability++;
                showProbability();
                // Each verse tab shows its probability too, so the tabs are rebuilt.
                showVerses();
            }
        });

        orchProbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(App.getCommon().orch.getParams(selectedVerseIdx).probability > 0)
                    App.getCommon().orch.getParams(selectedVerseIdx).probability--;
                showProbability();
                showVerses();
            }
        });

        delBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the melody makes showBase hide the delete button and put back the
                // default label.
                App.getCommon().orch.params[selectedVerseIdx].base_melody = null;
                showBase();
            }
        });

        manBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A verse without a base melody gets a new one before the editor opens. Its size
                // comes from the verse's scale dimension, or 7 when no scale is set, and it starts
                // from PRESET_GOLD.
                if(App.getCommon().orch.params[selectedVerseIdx].base_melody == null) {
                    int dim = 7;
                    if(App.getCommon().orch.params[selectedVerseIdx].lad != null)
                        dim = App.getCommon().orch.getParams(selectedVerseIdx).lad.dimention;
                    App.getCommon().orch.params[selectedVerseIdx].base_melody = new Melody(dim);
                    App.getCommon().orch.params[selectedVerseIdx].base_melody.preset(Melody.PRESET_GOLD);
                }
                // Refreshed before the editor starts, so the button already reads as an edit
                // button.
                showBase();
                final Intent intent = new Intent(activity, MelodyEditor.class);
                // The editor is told to edit this verse's base melody: no man or melody index
                // (-1), only verse_idx.
                intent.putExtra(MelodyEditor.EXTRA_EDIT_MODE, MelodyEditor.EXTRA_EDIT_MODE_FRAGBASE);
                intent.putExtra("man_idx", -1);
                intent.putExtra("mel_idx", -1);
                intent.putExtra("verse_idx", selectedVerseIdx);
                // Started without waiting for a result, so nothing here refreshes when the editor
                // closes.
                activity.startActivity(intent);
            }
        });

        delLineBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getCommon().orch.params[selectedVerseIdx].line_base_melody = null;
                showLineBase();
            }
        });

        manLineBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same set-up as the base melody, but for line_base_melody, and it opens the
                // editor in LINEBASE mode.
                if(App.getCommon().orch.params[selectedVerseIdx].line_base_melody == null) {
                    int dim = 7;
                    if(App.getCommon().orch.params[selectedVerseIdx].lad != null)
                        dim = App.getCommon().orch.getParams(selectedVerseIdx).lad.dimention;
                    App.getCommon().orch.params[selectedVerseIdx].line_base_melody = new Melody(dim);
                    App.getCommon().orch.params[selectedVerseIdx].line_base_melody.preset(Melody.PRESET_GOLD);
                }
                showLineBase();
                final Intent intent = new Intent(activity, MelodyEditor.class);
                intent.putExtra(MelodyEditor.EXTRA_EDIT_MODE, MelodyEditor.EXTRA_EDIT_MODE_LINEBASE);
                intent.putExtra("man_idx", -1);
                intent.putExtra("mel_idx", -1);
                intent.putExtra("verse_idx", selectedVerseIdx);
                // Reads the mode back from the intent only to log it.
                Log.e("+++", "Melody edit MODE:" + intent.getIntExtra(MelodyEditor.EXTRA_EDIT_MODE, 999));
                activity.startActivity(intent);
            }
        });

        // Assigned before showOrch runs below, so the verse tabs built by showVerses get a
        // non-null listener.
        selectVerseListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is the verse index that showVerses stored on each tab.
                Integer tag = (Integer) v.getTag();
                if(tag == null) {
                    Log.e("+++","Tag is null!");
                }
                else {
                    selectedVerseIdx = tag;
                    showOrch(App.getCommon().orch); // с обновлением всех полей
                }
            }
        };

        // With no orchestra or no verses, only a "not loaded" label is shown and no field is
        // filled. The orchestra is shown only now, so its verse tabs get the listener above.
        if(App.getCommon().orch != null && App.getCommon().orch.params != null)
            showOrch(App.getCommon().orch);
        else
            orchNameEdit.setText(R.string.label_not_loaded);

    }

    /**
     * Ignores its arguments and only refreshes the member count.
     */
    private ResultCallback<Boolean> chooseVerseCallback = new ResultCallback<Boolean>() {
        @Override
        public void onResult(int opt, Boolean marks) {
            showMembers();
        }
    };

    @SuppressLint("SetTextI18n")
    private void showProbability() {
        // Example: a probability of 75 shows as "75%".
        orchProb.setText(App.getCommon().orch.getParams(selectedVerseIdx).probability + "%");
    }

    private void delVerse() {
        // Keeps at least one verse, because every show method indexes params[selectedVerseIdx].
        if(App.getCommon().orch.params.length <= 1) {
            App.alert("Cannot delete the last verse");
        }
        else {
            // Contexts and params are dropped at the same index so the two arrays stay aligned.
            App.getCommon().orch.contexts = ArrayUtils.drop(App.getCommon().orch.contexts, selectedVerseIdx);
            App.getCommon().orch.params = ArrayUtils.drop(App.getCommon().orch.params, selectedVerseIdx);
            // The old index may now be past the end, so the selection goes back to the first
            // verse.
            selectedVerseIdx = 0;
            showOrch(App.getCommon().orch);
        }
    }

    private void addVerse() {
        // Allows at most four verses: with four already present, the request is refused.
        if(App.getCommon().orch.params.length > 3) {
            App.alert("Too much verses!");
            return;
        }
        // The new verse takes the selected verse's scale and sizes.
        OrchParams selected = App.getCommon().orch.params[selectedVerseIdx];
        // Both arrays grow together, and the new verse takes the last slot in each.
        App.getCommon().orch.contexts = ArrayUtils.expand(App.getCommon().orch.contexts, 1);
        App.getCommon().orch.params = ArrayUtils.expand(App.getCommon().orch.params, 1);
        selectedVerseIdx = App.getCommon().orch.contexts.length-1;
        App.getCommon().orch.contexts[selectedVerseIdx] = new OrchContext(App.getCommon().orch);
        // Copy-constructs from the verse that was selected before the selection moved, then
        // overrides name, probability and members.
        App.getCommon().orch.params[selectedVerseIdx] = new OrchParams(selected);
        // The name comes from the new index; for example, a third verse at index 2 is named
        // "Verse2".
        App.getCommon().orch.params[selectedVerseIdx].name = "Verse" + selectedVerseIdx;
        App.getCommon().orch.params[selectedVerseIdx].probability = 100;
        // An empty member list, not null, so showMembers and the member dialog can read its
        // length; its volumes and mutes stand empty beside it.
        App.getCommon().orch.params[selectedVerseIdx].manIds = new int[0];
        App.getCommon().orch.params[selectedVerseIdx].volumes = new int[0];
        App.getCommon().orch.params[selectedVerseIdx].mutes = new boolean[0];
        showOrch(App.getCommon().orch);
    }

    private void chooseVerseMembers(@SuppressWarnings("TypeMayBeWeakened") final ResultCallback<Boolean> cb) {

        final MenuDialog dlg = new MenuDialog(context);

        dlg.setTitle("in this Verse plays:");

        // Adds one item per man context in the orchestra; the item id is the position in
        // man_contexts, not the man id.
        for(int i=0; i< App.getCommon().orch.man_contexts.length; i++) {
            ManContext manContext = App.getCommon().orch.man_contexts[i];
            // The man is looked up in the shared pool by id, only to show its name.
            Man man = App.getCommon().manPool.get(manContext.manId);
            // Marks the item as checked when this man's id is in the selected verse's manIds.
            int inVerse = ArrayUtils.indexOf(manContext.manId, App.getCommon().orch.params[selectedVerseIdx].manIds);
            Log.e("+++", "Man context of man:" + manContext.manId);
            Log.e("+++", "In this verse plays:" + ArrayUtils.showArray(App.getCommon().orch.params[selectedVerseIdx].manIds));
            dlg.addItem(new MenuDialog.MenuDialogItem(i, inVerse == -1 ? R.drawable.check_off : R.drawable.check_on, man.name));
        }

        dlg.setListener(new MenuDialog.MenuDialogListener() {
            @Override
            public void onClick(MenuDialog.MenuDialogItem item) {
                ManContext manContext = App.getCommon().orch.man_contexts[item.id];
                int inVerse = ArrayUtils.indexOf(manContext.manId, App.getCommon().orch.params[selectedVerseIdx].manIds);
                // Volumes and mutes stand beside manIds by position, so they change with it: an
                // added man plays at 100 and unmuted.
                OrchParams verse = App.getCommon().orch.params[selectedVerseIdx];
                if (inVerse == -1) { // add it to verse
                    // Appends the man id at the end, in step with the appended volume and mute.
                    App.getCommon().orch.params[selectedVerseIdx].manIds = ArrayUtils.expand(App.getCommon().orch.params[selectedVerseIdx].manIds, 1);
                    int len = App.getCommon().orch.params[selectedVerseIdx].manIds.length;
                    App.getCommon().orch.params[selectedVerseIdx].manIds[len-1] = manContext.manId;
                    verse.volumes = ArrayUtils.append(verse.volumes, 100);
                    verse.mutes = ArrayUtils.append(verse.mutes, false);
                }
                else { // remove it from verse
                    // Finds the man's position again so that manIds, volumes and mutes all drop
                    // the same entry.
                    int manIdx = ArrayUtils.indexOf(manContext.manId, App.getCommon().orch.params[selectedVerseIdx].manIds);
                    App.getCommon().orch.params[selectedVerseIdx].manIds = ArrayUtils.drop(App.getCommon().orch.params[selectedVerseIdx].manIds, manIdx);
                    verse.volumes = ArrayUtils.drop(verse.volumes, manIdx);
                    verse.mutes = ArrayUtils.drop(verse.mutes, manIdx);
                }
                // Here inVerse serves as a flag for the new state: 1 means the man now plays in
                // the verse and gets the checked icon.
                inVerse = (inVerse == -1 ? 1 : -1); // toggle mark
                // Replaces only the clicked item, keeping its id and text, so the open dialog
                // shows the new mark at once.
                dlg.changeItem(item.id, new MenuDialog.MenuDialogItem(item.id, inVerse == -1 ? R.drawable.check_off : R.drawable.check_on, item.text));
            }
        });

        // Cancelling the dialog is the only path that reaches the callback, so the member count
        // updates when the dialog is dismissed.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                cb.onResult(0, false);
            }
        });

        // The dialog is cancelable and persistable, so several men can be toggled before it is
        // dismissed.
        dlg.setCancelable(true);
        dlg.setPersistable(true);

        dlg.show();
    }

    /**
     * Refreshes the whole panel from the given orchestra. It does nothing unless orch.loaded is at
     * least 2, which leaves earlier values on screen.
     */
    public void showOrch(Orchestre orch) {
        if(orch.loaded >= 2) {
            orchNameEdit.setText(orch.name);
            // Another orchestra may have fewer verses than the one the selection was made in.
            if(orch.params != null && selectedVerseIdx >= orch.params.length)
                selectedVerseIdx = 0;

            // The tabs are built before the empty check, so an orchestra with no verses ends up
            // with an empty tab strip.
            showVerses();

            // With no verses there is nothing for the other show methods to index, so the panel is
            // hidden and verse renaming is disabled.
            if (orch.params == null || orch.params.length == 0) {
                versePanel.setVisibility(View.GONE);
                verseRenameButt.setEnabled(false);
                return;
            }

            versePanel.setVisibility(View.VISIBLE);
            verseRenameButt.setEnabled(true);

            // Each of these reads params[selectedVerseIdx], which the checks above keep valid.
            showProbability();
            showMembers();
            showTactMetrics();
            showLineMetrics();
            showLinesMetrics();
            showLad();
            showTempo();
            showBridge();
            showBase();
            showLineBase();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showVerses() {
        // Rebuilds every tab from scratch on each call, so the tabs always follow the current
        // params array and selection.
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        verseBase.removeAllViews();

        for(int i=0; i< App.getCommon().orch.params.length; i++) {
            OrchParams verse = App.getCommon().orch.params[i];

            final LinearLayout verseItem = (LinearLayout) layoutInflater.inflate(R.layout.item_verse, null);

            final TextView verseName = verseItem.findViewById(R.id.verse_name);
            final TextView verseProb = verseItem.findViewById(R.id.verse_prob);
            final View verseMark = verseItem.findViewById(R.id.verse_mark);

            verseName.setText(verse.name);
            verseProb.setText(verse.probability + "%");
            // Each rebuild makes every mark visible again until markActive runs.
            verseMark.setVisibility(View.VISIBLE);

            verseItem.setTag(i); // номер куплета
            verseItem.setOnClickListener(selectVerseListener);
            // The selected verse gets the highlighted tab background.
            verseItem.setBackgroundResource(i == selectedVerseIdx ? R.drawable.tabheader_selected : R.drawable.tabheader);

            verseBase.addView(verseItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if(i == selectedVerseIdx) {
                // The rename button shows the selected verse's name.
                verseRenameButt.setText(verse.name);
            }
        }

    }

    /**
     * The shared click handler for all verse tabs; it is set in the constructor.
     */
    private final View.OnClickListener selectVerseListener;

    private void showMembers() {
        // With no men or no verses there is nothing to count, so the button keeps its old text.
        if(App.getCommon().orch.man_contexts == null || App.getCommon().orch.man_contexts.length == 0 ||
           App.getCommon().orch.params == null || App.getCommon().orch.params.length == 0)
            return;

        int inOrchCnt = App.getCommon().orch.man_contexts.length;
        int inVerseCnt = App.getCommon().orch.params[selectedVerseIdx].manIds.length;

        // Shows the verse members over the orchestra members; for example, two of five men gives
        // "2/5".
        verseMansButt.setText(inVerseCnt + "/" + inOrchCnt);
    }

    private void showTactMetrics() {
        if(App.getCommon().orch.params == null || App.getCommon().orch.params.length == 0)
            return;

        int tact_size = App.getCommon().orch.getParams(selectedVerseIdx).tact_size;
        orchMetricsTact.setText(makeMeterName(tact_size));
    }

    /**
     * Treats the tact size as a count of 1/64 notes and uses the coarsest note value that divides
     * it evenly. For example, 16 gives "1/4", 24 gives "3/8", 12 gives "3/16" and 7 gives "7/64".
     */
    private static String makeMeterName(int tact_size) {
        String name = "";
        // The order of checks matters: 32 must match the /4 case first to give "2/4" rather than
        // "4/8".
        if(tact_size%16 == 0)
            name = tact_size/16 + "/4";
        else if(tact_size%8 == 0)
            name += tact_size/8 + "/8";
        else if(tact_size%4 == 0)
            name += tact_size/4 + "/16";
        else if(tact_size%2 == 0)
            name += tact_size/2 + "/32";
        else
            name += tact_size + "/64";
        return name;
    }

    @SuppressLint("SetTextI18n")
    private void showLineMetrics() {
        int linesLen = App.getCommon().orch.getParams(selectedVerseIdx).lines_len_in_tacts;
        orchMetricsLine.setText(""+linesLen);
    }

    @SuppressLint("SetTextI18n")
    private void showLinesMetrics() {
        int linesNum = App.getCommon().orch.getParams(selectedVerseIdx).lines_num;
        orchMetricsLines.setText(""+linesNum);
    }

    @SuppressLint("SetTextI18n")
    private void showTempo() {
        orchTempo.setText(""+ App.getCommon().orch.getParams(selectedVerseIdx).time_quant);
    }

    @SuppressLint("SetTextI18n")
    private void showBridge() {
        orchBridge.setText(""+ App.getCommon().orch.getParams(selectedVerseIdx).bridge_size);
    }

    private void showBase() {
        // The delete button appears only when a base melody exists.
        delBase.setVisibility(App.getCommon().orch.params[selectedVerseIdx].base_melody == null ? View.GONE : View.VISIBLE);
        // The label invites creating a melody when there is none and editing one when it exists.
        manBase.setText(context.getResources().getString(App.getCommon().orch.params[selectedVerseIdx].base_melody == null ? R.string.melbase_const : R.string.edit));
    }


    private void showLineBase() {
        delLineBase.setVisibility(App.getCommon().orch.params[selectedVerseIdx].line_base_melody == null ? View.GONE : View.VISIBLE);
        manLineBase.setText(context.getResources().getString(App.getCommon().orch.params[selectedVerseIdx].line_base_melody == null ? R.string.melbase_const : R.string.edit));
    }

    private void showLad() {
        // With no scale set, the button keeps whatever text it had.
        if(App.getCommon().orch.getParams(selectedVerseIdx).lad != null)
            orchScale.setText(Lad.makeLadName(App.getCommon().orch.getParams(selectedVerseIdx).lad));
    }

    // == public ==
    public void setLad(int ladId) {
        // The id and the looked-up scale object are stored together so that they stay consistent
        // for this verse.
        App.getCommon().orch.getParams(selectedVerseIdx).ladId = ladId;
        App.getCommon().orch.getParams(selectedVerseIdx).lad = App.getCommon().ladPool.get(ladId);
        showLad();
    }

    /**
     * Marks the tab whose position equals orch.verseIdx and hides the other marks; this relies on
     * showVerses adding tabs in params order.
     */
    public void markActive() {
        for(int i=0; i<verseBase.getChildCount(); i++)
            verseBase.getChildAt(i).findViewById(R.id.verse_mark).setVisibility(i == App.getCommon().orch.verseIdx ? View.VISIBLE : View.INVISIBLE);
    }
    // == end public ==

}

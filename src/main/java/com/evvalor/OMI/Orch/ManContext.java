/*
 * Generates and records the notes of one performer (man) in the orchestra, one nextNote call at a
 * time. Each note's duration and tone are either composed from the man's rhythm and melody tables
 * or copied from what the man played some tacts or lines earlier. The tables are picked by case
 * rules, which are scored on whether the note ends a tact, the tact ends its line and the line
 * ends the verse. Every note goes into a per-line MetaRecord, padded with pauses so the record
 * reaches the orchestra time; these records serve the lag lookups and checkTone. init must run
 * before the records are used (nextNote runs it itself at time 0), and endTact, endLine and
 * endFragment reset the tact state, log a line and clear the records.
 */
package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.audio.Voice;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.ValueHolder;

public class ManContext {

    /**
     * One MetaRecord per line a verse may have, created in init(); null until then, and nextNote()
     * calls init() lazily only at time 0.
     */
    private MetaRecord[] lines = null;

    public int pending_duration; // duration of the note started last
    /**
     * Time at which the last composed note ends; nextNote makes a new note only once the orchestra
     * time reaches it, and 0 forces a new note.
     */
    private int finish_time;
    /**
     * Last composed melody step, passed back to Melody.nextNote as the row to draw from; copied
     * tones do not change it.
     */
    private int prevtone;
    /**
     * Index of the phrase state chosen for the last composed note; init resets it to 0.
     */
    int current_phrase_state;
    public int manId;
    public boolean mute = false;
    public float volume = 1.0f;
    public boolean recording = false;
    public boolean mutating = false;
    int currentVoice = 0;

    /**
     * Ten counters that init and every endTact set back to 0.
     */
    int[] smart_bounces;

    public ManContext(int aid) {
        manId = aid;
    }

    public OmiCaseRule calculateCase(OrchParams orch_params, OrchContext orch_context, int new_dur) {

        boolean a_last_note;
        boolean a_last_tact;
        boolean a_last_line;

        int tacts_in_line = orch_params.lines_len_in_tacts;

        a_last_tact = orch_context.time >= (tacts_in_line - 1) * orch_params.tact_size;
        // With new_dur 0, as in nextNote's first call, this is always false, because time %
        // tact_size stays below tact_size.
        a_last_note = (orch_context.time % orch_params.tact_size + new_dur) >= orch_params.tact_size;
        a_last_line = (orch_context.line) == orch_params.lines_num - 1;

        OmiCaseRule result = null;
        Man man = App.getCommon().manPool.get(manId);

        OmiCaseRule[] rules = man == null ? null : man.rules;

        if (rules != null) {

            int best_rule = -1;
            int best_summ = 0;
            int rule_idx = 0;
            for (OmiCaseRule next_rule : rules) {
                int summ = 0;
                if (next_rule.last_note == a_last_note && a_last_note) {
                    summ += 10;
                }
                if (next_rule.last_tact == a_last_tact && a_last_tact) {
                    summ += 11;
                }
                if (next_rule.last_line == a_last_line && a_last_line) {
                    summ += 12;
                }

                if (summ > best_summ) {
                    best_summ = summ;
                    best_rule = rule_idx;
                }
                rule_idx++;
            }

            result = best_rule == -1 ? null : rules[best_rule];
        }

        return result;

    }

    /**
     * Pads the line up to the orchestra time first, so a note logged after a silent stretch sits
     * at its true offset. lines is indexed directly, so init must have run.
     */
    private void logNote(Note note, OrchContext orch_context) {
        normLine(orch_context);
        lines[orch_context.line].record(note);
    }

    // pads the current line with a pause up to the current time
    private void normLine(OrchContext orch_context) {
        if (lines != null) {
            MetaRecord line = lines[orch_context.line];
            int summ = 0;
            for (Note n : line.data) {
                summ += n.duration;
            }
            // Example: logged notes summing to 24 at time 32 add a pause of 8; a record already at
            // or past the time is left as is.
            if (summ < orch_context.time) {
                Note p = new Note(-1, orch_context.time - summ);
                p.comment = "P";
                p.instrument = -1;
                line.record(p);
            }

        }
    }

    /**
     * Resets this context for a new run: fresh empty records for every line, note timing and
     * phrase state back to 0, and the bounce counters cleared.
     */
    public void init(OrchParams a_orch_params) {
        Man man = App.getCommon().manPool.get(manId);


        // ROLE_LOOP is the loop man; the listener only logs whether voices[0] resolves once loading
        // reports LOAD_COMPLETE.
        if (man != null && man.role == Enums.ROLE_LOOP && man.voices != null) { // loop man
            man.check(new FileStorage.FileLoadListener() {
                @Override
                public void fileLoaded(int code, String filename) {
                    if (code == PoolItem.LOAD_COMPLETE) {
                        Log.i("+++", "Loop Voice loaded_COMPLETE, recount orch speed");
                        if (man.voices != null && man.voices.length >= 1) {
                            int vId = man.voices[0];
                            Voice v = App.getCommon().voicePool.get(vId);
                            if (v == null)
                                Log.e("+++", "init man context:: Loop voice is not found in a pool");
                        } else
                            Log.e("+++", "init man context:: Loop man has no voice[0]");
                    }
                }
            });
        }

        // All line records are replaced, so init() drops everything logged so far. There are
        // records for as many lines as a verse may have, since a verse change or the orchestra
        // page can give more lines than this verse has now.
        lines = new MetaRecord[Math.max(a_orch_params.lines_num, OrchParams.MAX_LINES_NUM)];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = new MetaRecord();
        }

        pending_duration = 0;
        finish_time = 0;

        prevtone = 0;
        current_phrase_state = 0;

        smart_bounces = new int[10];
        for (int i = 0; i < smart_bounces.length; i++) {
            smart_bounces[i] = 0;
        }


    }

    /**
     * Runs at each tact end and only clears the bounce counters; records and note timing stay as
     * they are.
     */
    void endTact(OrchParams a_orch_params, OrchContext orch_context) {
        if (smart_bounces != null) {
            for (int i = 0; i < smart_bounces.length; i++) {
                smart_bounces[i] = 0;
            }
        }
    }

    /**
     * Pads the finished line so its record covers up to the current time, then logs it with a bar
     * mark at each tact boundary.
     */
    void endLine(OrchParams a_orch_params, OrchContext orch_context) {
        normLine(orch_context);

        if (lines != null) {
            Log.i("+++", "LINE " + (orch_context.line + 1) + ":" + lines[orch_context.line].toString(a_orch_params));
        }
    }

    /**
     * Drops every recorded line, so lag lookups in the next fragment find nothing until new notes
     * are logged. For a loop man it also stops the instance of voices[0] that the sound engine is
     * playing now. It does nothing before init.
     */
    void endFragment(OrchParams a_orch_params, OrchContext orch_context) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = new MetaRecord();
            }
            Man man = App.getCommon().manPool.get(manId);
            if (man==null){
                Log.e("+++", "ERROR! cannot get man with ID "+manId);
            }
            else {
                if (man.role == Enums.ROLE_LOOP && man.voices != null && man.voices.length > 0) {
                    int vId = man.voices[0];
                    Voice voice = App.getCommon().voicePool.get(vId);
                    if (voice != null) {
                        Voice v = App.getCommon().soundEngine.getCurrent(voice);
                        if (v != null) {
                            App.getCommon().soundEngine.stopVoice(v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops voices[0] of this man whatever its role, through the pooled Voice rather than the
     * engine's current instance that endFragment uses.
     */
    public void stop() {
        Man man = App.getCommon().manPool.get(manId);
        if (man != null && man.voices != null && man.voices.length >= 1) {
            int vId = man.voices[0];
            Voice v = App.getCommon().voicePool.get(vId);
            if (v != null) {
                App.getCommon().soundEngine.stopVoice(v);
            }
        } else
            Log.e("+++", "man context::stop() - no voice found");

    }

    private Note findLineLagNote(OrchParams orch_params, OrchContext orch_context, int lag) {
        Note line_lag_note = null;
        if (orch_context.line - lag >= 0) {
            line_lag_note = lines[orch_context.line - lag].findPlace(orch_params, orch_context.time);
        }
        return line_lag_note;
    }

    /**
     * Looks back lag tacts within the current line only, so it gives null during the first lag
     * tacts. Example: tact_size 16, lag 1 and time 20 read the note covering time 4.
     */
    private Note findTactLagNote(OrchParams orch_params, OrchContext orch_context, int lag) {
        Note tact_lag_note = null;
        int lag_line = orch_context.line;

        if (orch_context.time >= orch_params.tact_size * lag) {
            tact_lag_note = lines[lag_line].findPlace(orch_params, orch_context.time - orch_params.tact_size * lag);
        }

        if (tact_lag_note != null && tact_lag_note.duration < tact_lag_note.already_played_time) {
            Log.e("+++", "tact_lag: DUR IS WRONG! <0 time=" + orch_context.time + " " + tact_lag_note.comment + " dur(" + tact_lag_note.duration + ") - already_played_time(" + tact_lag_note.already_played_time + ")");
        }

        return tact_lag_note;
    }

    /**
     * Returns the note this man starts at the orchestra time, or null when none starts now. That
     * happens while the previous note still sounds, while the man loads, when its tables are
     * missing, or when the rhythm yields duration 0. Records are created here only at time 0; a
     * call at a later time before that returns null.
     */
    Note nextNote(OrchParams orch_params, OrchContext orch_context) {
        Note result = null;

        if (orch_context == null) {
            Log.e("+++", "nextNote() orch_context==null!");
        } else {
            if (lines == null || lines[orch_context.line] == null) {
                if (orch_context.time != 0) {
                    return null;
                }
                init(orch_params);
            }

            // A new note is due once the previous one has ended. finish_time 0 and time 0 also
            // force one, so a restart at time 0 never waits on a note left from before.
            if (orch_context.time >= finish_time || finish_time <= 0 || orch_context.time <= 0) {
                pending_duration = 0;
                finish_time = 0;

                // This first case is scored with duration 0, so its last_note flag is never set;
                // it picks the phrase and the rhythm table.
                OmiCaseRule mcase = calculateCase(orch_params, orch_context, 0);
                Man man = App.getCommon().manPool.get(manId);

                if (man == null) {
                    Log.e("+++", "man is not found! CRITICAL!");
                } else {

                    // LOAD_NOT starts loading and LOAD_LOADING means loading, so both return null for this
                    // call and try again later.
                    if (man.loaded == PoolItem.LOAD_NOT) {
                        Log.e("+++", "man " + man.name + " start load-on-demand");
                        man.check(null);
                    } else if (man.loaded == PoolItem.LOAD_LOADING) {
                        // still loading, nothing to play
                    } else if (man.role == Enums.ROLE_LOOP) { // loop man
                        // The loop man plays only at time 0: a tact-long note on the current base
                        // with voices[0]. finish_time stays 0, so later calls reach this branch
                        // again but yield nothing.
                        if (orch_context.time == 0) {
                            int instr = man.voices[0];
                            Voice v = App.getCommon().voicePool.get(instr);
                            if (v != null && currentVoice > 0)
                                App.getCommon().soundEngine.stopVoice(currentVoice);
                            int add_base = orch_context.currentbase;
                            Note note = new Note();
                            note.duration = orch_params.tact_size;
                            note.tone = add_base;
                            note.instrument = man.voices[0];
                            note.volume = 1.0f;
                            note.comment = man.name + ":" + note.tone;
                            result = note;
                            logNote(result, orch_context);
                        }

                    } else {

                        // The first case selects the phrase here and the rhythm table further on;
                        // the case rescored with the note's duration selects the melody table and
                        // the voice.
                        int phr_case = mcase == null ? 0 : mcase.phrase_res;
                        Phrase.PhraseState state;
                        int new_dur = 0;
                        int new_phraseState = -1;
                        int new_tone = 0;
                        Note melody_lineLag_note, rithm_lineLag_note, melody_tactLag_note, rithm_tactLag_note;


                        // Without usable states for this phrase a default PhraseState is used and
                        // new_phraseState stays -1, which only appears in the visualizer event.
                        if (man.phrases == null || man.phrases.length == 0 || man.phrases[phr_case].states == null || man.phrases[phr_case].states.length == 0) {
                            new_phraseState = -1;
                            state = new Phrase.PhraseState();
                        } else {
                            new_phraseState = man.phrases[phr_case].getState(orch_params, orch_context, this);
                            current_phrase_state = new_phraseState;
                            state = man.phrases[phr_case].states[new_phraseState];
                        }

                        melody_lineLag_note = findLineLagNote(orch_params, orch_context, state.melodyLag);
                        rithm_lineLag_note = findLineLagNote(orch_params, orch_context, state.rithmLag);
                        melody_tactLag_note = findTactLagNote(orch_params, orch_context, state.melodyLag);
                        rithm_tactLag_note = findTactLagNote(orch_params, orch_context, state.rithmLag);

                        int rithm_behav = state.rithmBehav;

                        /////////Rithm transformations: 2 - tact lag, 1 - line lag, 0 - compose

                        if (rithm_behav == 2) {
                            if (rithm_tactLag_note == null) {
                                rithm_behav = 1;
                            } else {
                                // Copies only the part of the earlier note still to come from the
                                // matching point, so note boundaries line up with the copied tact.
                                // Example: a note of 8 matched 2 into it gives new_dur 6.
                                new_dur = rithm_tactLag_note.duration - rithm_tactLag_note.already_played_time;
                                if (new_dur == 0) rithm_behav = 0;
                            }
                        }
                        // Also reached when the tact lag found nothing or a zero remainder; a
                        // missing or zero line-lag note then falls back to composing.
                        if (rithm_behav == 1) {
                            if (rithm_lineLag_note == null) {
                                rithm_behav = 0;
                            } else {
                                new_dur = rithm_lineLag_note.duration - rithm_lineLag_note.already_played_time;
                                if (new_dur == 0) rithm_behav = 0;
                            }
                        }
                        //special for Rithm
                        ValueHolder<Integer> rth_flags = new ValueHolder<>(0);

                        // Composing asks the rhythm picked by the first case; any flags it raises
                        // come back through rth_flags.
                        if (rithm_behav == 0) {
                            if (man.rhythms == null) {
                                Log.e("+++", "man " + man.name + " has no rhythm");
                                return null;
                            } else
                                new_dur = man.rhythms[mcase == null ? 0 : mcase.rithm_res(man.rhythms.length)].nextNote(orch_params, orch_context, this, rth_flags);
                            if (new_dur == 0)
                                return null; //context goes to dead,  time isn't moved. It means  this man doesent play
                        }

                        int melody_behav = state.melodyBehav;
                        // Rescored with the real duration, so a note that reaches the tact end now
                        // sets last_note and can select a closing rule.
                        mcase = calculateCase(orch_params, orch_context, new_dur);

                        String trace_rule = mcase == null ? "" : (mcase.last_line + ":" + mcase.last_tact + ":" + mcase.last_note);

                        /////////Melody transformations

                        if (melody_behav == 2) {
                            if (melody_tactLag_note == null) {
                                melody_behav = 1;
                            } else {
                                new_tone = melody_tactLag_note.tone;
                            }
                        }

                        if (melody_behav == 1) {
                            if (melody_lineLag_note == null) {
                                melody_behav = 0;
                            } else {
                                new_tone = melody_lineLag_note.tone;
                            }
                        }

                        if (melody_behav == 0) {
                            if (man.melodies == null) {
                                Log.e("+++", "man " + man.name + " has no melody");
                                return null;
                            } else {
                                // Only composed steps update prevtone, so the melody chain carries
                                // on from the last composed step across copied notes.
                                new_tone = man.melodies[mcase == null ? 0 : mcase.melody_res(man.melodies.length)].nextNote(prevtone);
                                prevtone = new_tone;
                            }
                        }
                        // Trace labels give, for rhythm and melody, Com for composed or L-/T- with
                        // the lag for a line or tact copy; they go to the visualizer and the note
                        // comment.
                        String tracerithm = null;
                        if (rithm_behav == 0) tracerithm = "Com";
                        if (rithm_behav == 1)
                            tracerithm = "L-" + state.rithmLag;
                        if (rithm_behav == 2)
                            tracerithm = "T-" + state.rithmLag;

                        String tracemel = null;
                        if (melody_behav == 0) tracemel = "Com";
                        if (melody_behav == 1)
                            tracemel = "L-" + state.melodyLag;
                        if (melody_behav == 2)
                            tracemel = "T-" + state.melodyLag;

                        if (App.getCommon().eventBus != null)
                            App.getCommon().eventBus.tick(App.COMMAND_PHRASE_INFO, new App.VisualizerPhrase(manId, phr_case, new_phraseState, "(" + tracerithm + ":" + tracemel + ")"));

                        int add_base = orch_context.currentbase + orch_context.currentLinebase;

                        //NO TRANSPOSITION for some instruments, nor for a copied tone, which
                        // already holds the base it was played on
                        if (man.role == Enums.ROLE_BASSDRUM || man.role == Enums.ROLE_SNARE || man.role == Enums.ROLE_DRUM || man.role == Enums.ROLE_HIHAT || melody_behav != 0)
                            add_base = 0;

                        // The orchestra's offset for the transposed tone is added to it below.
                        int tone_add = orch_context.getOrch().checkTone(new_tone + add_base, manId);

                        Note note = new Note();
                        note.duration = new_dur;
                        note.tone = new_tone + add_base + tone_add;
                        // voice_res indexes man.voices directly, so it must lie within that array;
                        // with no case voices[0] is used.
                        note.instrument = man.voices[mcase == null ? 0 : mcase.voice_res];
                        note.volume = 1.0f;

                        note.comment = tracerithm + ":" + tracemel;
                        // A nonzero rhythm flag, or a copied pause, makes the note a pause (tone -1)
                        // while keeping its duration.
                        if (rth_flags.get() != 0 || new_tone == -1) note.tone = -1;
                        result = note;

                        // The note is logged with its final tone, so later lag copies and clash
                        // checks see transposed tones.
                        logNote(result, orch_context);

                        // finish_time marks where this note ends, e.g. time 32 plus duration 8
                        // gives 40; calls before then return null.
                        pending_duration = result.duration;
                        finish_time = orch_context.time + note.duration;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Position of this context in the orchestra's man_contexts, matched by manId, or -1 when it is
     * absent.
     */
    public int indexOf() {
        int i = 0;
        int result = -1;

        while (i < App.getCommon().orch.man_contexts.length) {
            ManContext man_context = App.getCommon().orch.man_contexts[i];
            if (man_context.manId == manId) {
                result = i;
                break;
            }
            i++;
        }

        return result;
    }

    /**
     * Reads this man's own record for the current line at the current time; before init it returns
     * 0.
     */
    public int checkTone(OrchContext orch_context, OrchParams orch_params, int tone) {
        int result = 0;

        if (lines != null) {
            Note note = lines[orch_context.line].findPlace(orch_params, orch_context.time);

            // Returns 1 only for a one-step clash with the note this man sounds at that time; a
            // pause (tone -1) sounds none.
            if (note != null && note.tone != -1 && Math.abs(note.tone - tone) == 1) result = 1;
        }

        return result;
    }

    /**
     * Index of the first context whose manId equals id, or -1; the array and its entries must be
     * non-null.
     */
    public static int indexOf(int id, ManContext[] man_contexts) {
        int i = 0;
        int result = -1;

        for (ManContext mc : man_contexts) {
            if (mc.manId == id) return i;
            i++;
        }

        return result;
    }

    /**
     * First context with the given id, or null when none has it.
     */
    public static ManContext getById(ManContext[] contexts, int id) {
        for (ManContext mc : contexts) {
            if (mc.manId == id) return mc;
        }

        return null;
    }
}

/*
 * Keeps the notes one man played on one line in order and back to back, so a time offset in the
 * line maps to the note sounding there. Notes go in as copies, and findPlace hands out copies
 * marked with how far into the note the offset falls.
 */
package com.evvalor.OMI.Orch;

import java.util.ArrayList;
import java.util.List;

public class MetaRecord {
    public List<Note> data = new ArrayList<Note>();

    public void record(Note note) {
        data.add(new Note(note));
    }

    /**
     * Example: durations 8, 4, 8 and time 10 give the second note, with already_played_time 2 and
     * comment i=1; a time at or past the total gives null.
     */
    public Note findPlace(OrchParams orch_params, int time) {
        Note note = null;
        int accum = 0;
        int i = 0;

        while (i < data.size()) {
            if (data.get(i).duration + accum > time) {
                note = new Note(data.get(i));
                note.already_played_time = time - accum;
                note.comment = "i="+i;
                break;
            }

            accum += data.get(i).duration;

            i++;
        }

        return note;
    }

    public String toString(OrchParams params) {
        String s = "";
        int summ = 0;
        for (Note note : data) {
            // A bar mark comes before each note that starts on a nonzero multiple of tact_size.
            s += ((summ % params.tact_size==0 && summ!=0)? " | " :  " " ) + note.toString();
            summ += note.duration;
        }
        return s;
    }
}

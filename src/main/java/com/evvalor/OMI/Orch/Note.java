/*
 * Describes one note or pause: its voice, tone, duration and volume, plus a text comment shown in
 * traces. The tone/duration constructor gives a full-volume note with instrument -1, and the copy
 * constructor copies every field. The string constructor gives a zero-length label, which toString
 * prints as the comment in parentheses; other notes print as duration:tone(comment).
 */
package com.evvalor.OMI.Orch;

public class Note {
    public int instrument; // =-1 pause
    public int tone;
    public int duration;
    public int already_played_time; // пока только для MetaRecord.findPlace. показывает, через какое время началась нота
    public float volume;
    public String comment = null;

    public Note() {
    }

    public Note(int tn, int dur) {
        instrument = -1;
        tone = tn;
        duration = dur;
        already_played_time = 0;
        volume = 1.0f;
    }

    public Note(Note note) {
        this.instrument = note.instrument;
        this.tone = note.tone;
        this.duration = note.duration;
        this.already_played_time = note.already_played_time;
        this.volume = note.volume;
        this.comment = note.comment;
    }

    public Note(String s) {
        this.instrument = -1;
        this.tone = 0;
        this.duration = 0;
        this.already_played_time = 0;
        this.volume = 0;
        this.comment = s;
    }

    @Override
    public String toString() {
        return (duration == 0) ? "(" + comment + ")" : duration + ":" + tone + (comment == null ? "" : "(" + comment + ")");
    }
}

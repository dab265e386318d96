/*
 * Stores Voice entries as ten tab-separated fields and offers lookups that pick a fallback when a
 * requested voice is absent. getDefaultVoice and getAny consult the shared voicePool from
 * App.getCommon() rather than this instance. Both fall back from the id, to the first voice of the
 * role across all genres, to the first voice in the pool. getAny also calls check on whatever
 * voice it returns.
 */
package com.evvalor.OMI.Pools;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.audio.Voice;
import com.evvalor.tools.Pool;

import java.util.Iterator;
import java.util.List;

public class VoicePool extends Pool<Voice> {

    @Override
    public Voice loadItem(String s) {
        String s_extra1, s_extra2, s_name, s_filename = null;
        Voice v = null;
        // Any failure, such as too few fields or a bad number, is logged with the filename if it
        // was already read, and the method returns null or a partly filled Voice. split drops
        // trailing empty fields, so a record with an empty name has only nine fields and fails
        // here.
        try {
            String[] fields = s.split("\t");
            String s_genre = fields[0];
            String s_role = fields[1];
            String s_id = fields[2];
            String s_type = fields[3];
            String s_volume = fields[4];
            s_extra1 = fields[5];
            s_extra2 = fields[6];
            String s_outChance = fields[7];
            s_filename = fields[8];
            s_name = fields[9];
            v = new Voice();
            v.id = Integer.parseInt(s_id);
            v.genre = Integer.parseInt(s_genre);
            v.role = Integer.parseInt(s_role);
            v.type = Integer.parseInt(s_type);
            v.volume = Float.parseFloat(s_volume);
            v.out_prob = Integer.parseInt(s_outChance);
            v.name = s_name;

            v.fname = s_filename;
        } catch (Exception e) {
            Log.i("+++", "ERROR PARSING VoicePool name:" + s_filename);
        }
        return v;
    }

    /**
     * Writes the 10 fields loadItem reads; the extras, which are not stored, as 0.
     */
    @Override
    public String saveItem(Voice v) {
        String s = "";

        s = s + Integer.valueOf(v.genre).toString() + "\t";
        s = s + Integer.valueOf(v.role).toString() + "\t";
        s = s + Integer.valueOf(v.id).toString() + "\t";
        s = s + Integer.valueOf(v.type).toString() + "\t";
        s = s + Float.valueOf(v.volume).toString() + "\t";
        s = s + "0\t0\t";
        s = s + Integer.valueOf(v.out_prob).toString() + "\t";
        s = s + (v.fname) + "\t";
        s = s + (v.name);

        return s;
    }

    public Voice getDefaultVoice(int role) {
        Voice v = null;
        int v_id = App.getCommon().current_voice_id;
        v = App.getCommon().voicePool.get(v_id);
        // The current voice is kept only if its id is positive, it exists and its role matches. If
        // it exists with the wrong role and no voice has that role, v keeps the current voice,
        // because the fallback at 348 runs only on null.
        if (v_id <= 0 || v == null || (App.getCommon().voicePool.get(v_id).role != role)) {
            List<Voice> l = App.getCommon().voicePool.getByRole(role, Enums.GENRE_ALL);
            if (l != null && l.size() > 0) {
                v = l.get(0);
            }
            if (v == null) {
                v = App.getCommon().voicePool.getAll().get(0);
            }
            v_id = v.id;

        }
        return v;
    }

    public void showDebug(String info) {
        Log.i("+++", "VOICES state in " + info);
        List<Voice> list = getAll();
        for (Iterator<Voice> iter = list.iterator(); iter.hasNext(); ) {
            Voice v = iter.next();
            // Logging stops at the first voice whose loaded value is not 2, so voices after it are
            // not listed.
            if (v.loaded != 2)
                break;
            Log.i("+++", "" + v.name + " " + (v.data != null ? "OK" : "deleted"));
        }
    }

    public Voice getAny(int id, int role)
    {
        Voice v;
        // Tries the exact id first, then the role, then any voice in the pool.
        v = App.getCommon().voicePool.get(id);
        if (v==null)
        {
            Log.e("+++", "voice "+id+" is not found");
            // An empty list gives null, so the fallbacks below run.
            List<Voice> l = App.getCommon().voicePool.getByRole(role,Enums.GENRE_ALL);
            v = l.isEmpty() ? null : l.get(0);
            if (v==null)
            {
                Log.e("+++", "voice is not found by Genre. getting ANY");
                // The isEmpty test keeps get(0) from running on an empty pool, leaving v null
                // instead.
                v = App.getCommon().voicePool.isEmpty() ? null : App.getCommon().voicePool.getAll().get(0);
                if (v==null)
                {
                    Log.e("+++", "voice is not found AT ALL");
                }
            }
        }
        if (v!=null)
        {
            // check(null) runs on whichever voice was found, including a fallback.
            v.check(null);
        }
        return v;
    }
}

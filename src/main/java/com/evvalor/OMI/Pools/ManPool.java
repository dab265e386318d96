/*
 * Serialises Man entries as seven tab-separated fields and manages a second set of "local" men
 * listed in manPool.loc. loadLocals sets a flag around the base load call, so each Man that
 * loadItem builds during that call is marked local; it then checks the local men. saveLocals
 * writes the list file and each local man's own file. clearLocals deletes those files, removes the
 * men from the pool, and deletes the list file.
 */
package com.evvalor.OMI.Pools;

import android.os.Environment;
import android.util.Log;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.Pool;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ManPool extends Pool<Man> {

    /**
     * True only while loadLocals is inside load(); loadItem copies it into Man.local.
     */
    private boolean loadingLocals = false;

    /*
     MANPOOL record, tab separated:
     man_genre man_role man_id name fname volume out_prob
     */
    @Override
    public Man loadItem(String s) {
        int defaultOutProb = 0;
        // The limit of -1 keeps trailing empty fields, so a record with an empty out_prob still
        // has an index 6 holding "".
        String[] fields = s.split("\t", -1);
        String s_genre = fields[0];
        String s_role = fields[1];
        String s_id = fields[2];
        String s_name = fields[3];

        String s_filename = fields[4];
        String s_volume = fields[5];
        String s_outChance = fields[6];

        Man man = new Man();

        // The man's data file is read from the BANDMEN folder only when isStored reports it
        // present; otherwise the Man keeps whatever its constructor set.
        String fullpath = Environment.getExternalStorageDirectory() + "/BANDMEN/" + s_filename;

        if (isStored(fullpath))
        {
            man.loadMan(fullpath);
        }

        man.genre = Integer.parseInt(s_genre);
        man.role = Integer.parseInt(s_role);
        man.id = Integer.parseInt(s_id);

        // A stored id of 0 is replaced with the value from makeId().
        if (man.id == 0) {
            man.id = man.makeId();
        }

        man.name = s_name;
        man.fname = s_filename;
        man.recomm_volume = Float.parseFloat(s_volume);
        // An empty out_prob field becomes 0.
        man.out_prob = (s_outChance == null || s_outChance.length() == 0) ? defaultOutProb : Integer.parseInt(s_outChance);
        man.local = loadingLocals;

        return man;
    }

    @Override
    public String saveItem(Man v) {
        String s = "";

        s = s + Integer.valueOf(v.genre).toString() + "\t";
        s = s + Integer.valueOf(v.role).toString() + "\t";
        s = s + Integer.valueOf(v.id).toString() + "\t";
        s = s + (v.name) + "\t";
        s = s + (v.fname) + "\t";
        s = s + Float.valueOf(v.recomm_volume).toString() + "\t";
        // The last field has no trailing tab; loadItem's split with -1 reads it unchanged.
        s = s + Integer.valueOf(v.out_prob).toString();
        return s;
    }

    public void saveLocals(Orchestre orch) {
        // The list file is written first; afterwards only men flagged local get their own file
        // saved.
        save("manPool.loc", true);
        List<Integer> ids = getIds();
        for (Iterator<Integer> iter = ids.iterator(); iter.hasNext(); ) {
            Man man = get(iter.next());
            if (man.local) {
                man.saveMan(man.fname);
            }
        }
    }

    public void loadLocals(Orchestre orch) {
        Log.i("+++", "==Loading Locals...");
        // The flag is cleared after load so that men loaded by other calls are not marked local.
        loadingLocals = true;
        int recordCount = load("manPool.loc", true);
        loadingLocals = false;
        Log.i("+++", "==Locals loaded:" + recordCount);
        List<Integer> ids = getIds();
        for (Iterator<Integer> iter = ids.iterator(); iter.hasNext(); ) {
            Man man = get(iter.next());
            // This loop covers every id in the pool, so local men that were already present before
            // this load are checked too.
            if (man.local) {
                man.check(null);
            }
        }
    }

    /**
     * Removes local men from the pool while iterating a separate id list, then deletes the list
     * file; deletion failure is only reported, whether it throws or not.
     */
    public void clearLocals(Orchestre orch) {
        List<Integer> ids = getIds();
        for (Iterator<Integer> iter = ids.iterator(); iter.hasNext(); ) {
            Man man = get(iter.next());
            if (man.local) {
                man.deleteManLocal(man.fname);
                remove(man);
            }
        }
        String fullpath;
        // The list file lives under App.OMI_PATH on external storage, not in the BANDMEN folder
        // that loadItem reads men from.
        fullpath = Environment.getExternalStorageDirectory() + App.OMI_PATH + "manPool.loc";
        File file = new File(fullpath);
        try {
            // If delete() returns false but the file no longer exists, that counts as success;
            // only a file that still exists raises the alert.
            if (!file.delete() && file.exists()) App.alert("Cannot DELETE manPool.loc");
        } catch (Exception ex) {
            ex.printStackTrace();
            App.alert("Cannot DELETE manPool.loc");
        }
    }

}

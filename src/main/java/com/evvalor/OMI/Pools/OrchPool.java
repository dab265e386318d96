/*
 * Reads and writes Orchestre records made of genre, id, name, filename and author separated by
 * tabs. Parsing uses indexOf and substring instead of split. The name, filename and author may be
 * cut short at the end of the line and then come out empty. saveItem writes all five fields, each
 * followed by a tab.
 */
package com.evvalor.OMI.Pools;

import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.Pool;

public class OrchPool extends Pool<Orchestre> {
    @Override
    public Orchestre loadItem(String s) {
        int pos, prev_pos;

        pos = 0;
        prev_pos = pos;
        // Genre and id must each be followed by a tab; otherwise indexOf gives -1 and substring
        // throws.
        pos = s.indexOf("\t", 0);
        String s_genre = s.substring(prev_pos, pos);

        prev_pos = pos + 1;
        pos = s.indexOf("\t", pos + 1);
        String s_id = s.substring(prev_pos, pos);

        prev_pos = pos + 1;
        pos = s.indexOf("\t", pos + 1);
        if (pos == -1) {
            pos = s.length();
        }

        String s_name = s.substring(prev_pos, pos);

        // For "1\t7\tRock" the name ends at length 8, so prev_pos becomes 9, which is greater than
        // 8, and filename and author both come out empty.
        prev_pos = pos + 1;
        pos = s.indexOf("\t", pos + 1);

        // When no tab follows, the field runs to the end of the line; past the end it is empty.
        if (pos == -1) {
            pos = s.length();
        }

        String s_filename = prev_pos > pos ? "" : s.substring(prev_pos, pos);

        prev_pos = pos + 1;
        pos = s.indexOf("\t", pos + 1);

        if (pos == -1) {
            pos = s.length();
        }

        String s_author = prev_pos > pos ? "" : s.substring(prev_pos, pos);

        int id = Integer.parseInt(s_id);
        // The Orchestre is built from the filename before its other fields are set.
        Orchestre orch = new Orchestre(s_filename);
        orch.id = id;
        orch.genre = Integer.parseInt(s_genre);
        orch.id = Integer.parseInt(s_id);
        orch.name = s_name;
        orch.fname = s_filename;
        orch.author = s_author;

        return orch;
    }

    @Override
    public String saveItem(Orchestre v) {
        String s = "";

        s = s + Integer.valueOf(v.genre).toString() + "\t";
        s = s + Integer.valueOf(v.id).toString() + "\t";
        s = s + (v.name) + "\t";
        s = s + (v.fname) + "\t";
        // On reload, loadItem takes this trailing tab as the end of the author field.
        s = s + (v.author) + "\t";

        return s;
    }


}

/*
 * Converts Lad objects to and from tab-separated text records for the generic Pool base. loadItem
 * reads genre, role, id, name and a dimension, then dim "to" values followed by dim "back" values.
 * saveItem writes the same fields in the same order, with a tab after every field, including the
 * last.
 */
package com.evvalor.OMI.Pools;

import com.evvalor.OMI.Orch.Lad;
import com.evvalor.tools.Pool;

public class LadPool extends Pool<Lad> {

    @Override
    public Lad loadItem(String line) {
        Lad lad = null;
        // Any parse failure, such as a missing field or non-numeric text, is swallowed. lad stays
        // null if the failure comes before construction; otherwise a partly filled Lad is
        // returned.
        try {
            String[] fields = line.split("\t");
            String s_genre = fields[0];
            String s_role = fields[1];
            String s_id = fields[2];
            String s_name = fields[3];
            String s_dim = fields[4];

            int dim = Integer.parseInt(s_dim);
            int id = Integer.parseInt(s_id);
            int index;
            // The fixed fields occupy indices 0–4, so the arrays start at 5. For example, dim 3
            // puts "to" at 5–7 and "back" at 8–10.
            int offset = 5;

            lad = new Lad(dim);

            lad.id = id;
            lad.name = s_name;
            lad.genre = Integer.parseInt(s_genre);
            lad.role = Integer.parseInt(s_role);

            for (index = 0; index < dim; index++) {
                String val_s = fields[offset + index];
                lad.to[index] = Integer.parseInt(val_s);
            }
            offset += dim;
            for (index = 0; index < dim; index++) {
                String val_s = fields[offset + index];
                lad.back[index] = Integer.parseInt(val_s);

            }

        } catch (Exception ex) {
        }

        return lad;
    }

    @Override
    public String saveItem(Lad v) {
        String s = "";

        // The field order must match loadItem's indices. split("\t") discards the empty string
        // after the final tab on reload.
        s = s + Integer.valueOf(v.genre).toString() + "\t";
        s = s + Integer.valueOf(v.role).toString() + "\t";
        s = s + Integer.valueOf(v.id).toString() + "\t";
        s = s + (v.name) + "\t";
        s = s + Integer.valueOf(v.dimention).toString() + "\t";

        int index;
        for (index = 0; index < v.dimention; index++) {
            s = s + Integer.valueOf(v.to[index]).toString() + "\t";
        }
        for (index = 0; index < v.dimention; index++) {
            s = s + Integer.valueOf(v.back[index]).toString() + "\t";
        }

        return s;
    }

}

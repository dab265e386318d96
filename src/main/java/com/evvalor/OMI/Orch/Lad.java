/*
 * Holds a scale as two tables of semitone offsets per degree, one for each direction, plus a key
 * shift. get and translate turn degree indices into semitones, and makeFake builds and registers a
 * seven-degree major scale.
 */
package com.evvalor.OMI.Orch;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.tools.PoolItem;

public class Lad extends PoolItem {
    public int dimention;
    public int key;
    public int back[];
    public int to[];

    public Lad(int adimention) {
        dimention=adimention;
        key=0;
        to=new int[dimention];
        back=new int[dimention];
        id=makeId();
    }

    /**
     * Indices beyond one octave wrap by degree. For dimention 7 and i=9 the octave is 9/7=1 and
     * the degree is 9%7=2, so the result is 12+to[2], which is 16 in the fake major.
     */
    public int  get(boolean back_dir, int i) {
        if (back_dir) return 12*(i/dimention)+back[i%dimention];
        else return 12*(i/dimention)+to[i%dimention];
    }

    /**
     * Uses back below notes_in_scale and to otherwise, then adds key.
     */
    public int translate(int note, int notes_in_scale) {

        int keynote;
        if (note<notes_in_scale) {
            keynote = back[note]+key;
        }
        else {
            keynote = to[note]+key;
        }
        return keynote;
    }


    public  static Lad makeFake() {
        Lad lad = new Lad(7);
        lad.genre = Enums.GENRE_ALL;
        lad.role = Enums.ROLE_ANY;
        lad.id = 1;
        lad.name = "Fake Major";

        lad.to[0] = 0;// до
        lad.to[1] = 2;// ре
        lad.to[2] = 4;// ми
        lad.to[3] = 5;// фа
        lad.to[4] = 7;// соль
        lad.to[5] = 9;// ля
        lad.to[6] = 11;// си

        lad.back[0] = 0;// до
        lad.back[1] = 2;// ре
        lad.back[2] = 4;// ми
        lad.back[3] = 5;// фа
        lad.back[4] = 7;// соль
        lad.back[5] = 9;// ля
        lad.back[6] = 11;// си
        App.getCommon().ladPool.add(lad);
        return lad;
    }
    public static String makeLadName(Lad lad) {
        if (lad == null) return "";
        return Enums.ScaleKeyNames[lad.key]+ " "+ lad.name;

    }

    public void randomize() {


    }

    public void check() {


    }
}

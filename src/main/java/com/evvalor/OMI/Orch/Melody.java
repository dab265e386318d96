/*
 * Draws melody steps from a table of step-to-step chances. Row prev_step gives each next step's
 * share of 100. Only the top-left dimention square of the fixed 12 by 12 table is drawn from,
 * preset, copied or serialized. preset fills that square with fixed patterns, and normalize
 * repairs rows so each sums to 100. toData and fromString turn the square into text and back.
 */
package com.evvalor.OMI.Orch;

import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.Utils;

import java.util.List;

public class Melody {
    public int[][] data;
    public int dimention;

    public static final int PRESET_STAY = 1;
    public static final int PRESET_UP = 2;
    public static final int PRESET_DOWN = 3;
    public static final int PRESET_FLAT = 4;
    public static final int PRESET_RANDOM = 5;
    public static final int PRESET_ARPEGGIO = 6;
    public static final int PRESET_GOLD = 7;
    public static final int PRESET_TONIKA = 8;

    /**
     * prev_step is the previous step and must be below 12; the result is a step index, or dimention
     * when the row sums to 100 or less and the draw falls past it.
     */
    public int nextNote(int prev_step) {
        int idx = 0;
        int r = App.getCommon().random.get(100);
        int prob = App.getCommon().random.get(100);

        // Walks the row, subtracting each chance from the draw until it goes negative. Example:
        // row 20, 30, 50 with a draw of 35 gives 15 and then -15, so step 1.
        for (idx = 0; idx < this.dimention; idx++) {
            prob -= this.data[prev_step][idx];
            if (prob < 0) break;
        }

        return idx;
    }

    public Melody(int dimen) {
        // A dimension of 0 becomes 7; the table is 12 by 12 whatever the dimension.
        dimention = dimen == 0 ? 7 : dimen;
        this.data = new int[12][12];
    }

    public Melody(Melody in) {
        this.dimention = in.dimention;

        this.data = new int[12][12];
        // Only the active square is copied; the rest of the new table is 0.
        for (int i = 0; i < in.dimention; i++)
            for (int j = 0; j < in.dimention; j++)
                this.data[i][j] = in.data[i][j];
    }

    public void preset(int mode) {
        int i, j;
        // Only the active square is cleared before a pattern is written.
        for (i = 0; i < this.dimention; i++) {
            for (j = 0; j < this.dimention; j++) {
                this.data[i][j] = 0;
            }
        }

        switch (mode) {
            case PRESET_STAY:
                for (i = 0; i < this.dimention; i++) this.data[i][i] = 100;
                break;
            case PRESET_UP:
                // Each step moves up one, and the top step wraps to 0.
                for (i = 0; i < this.dimention - 1; i++) this.data[i][i + 1] = 100;
                this.data[this.dimention - 1][0] = 100;
                break;
            case PRESET_DOWN:
                // Each step moves down one, and step 0 wraps to the top step.
                for (i = 1; i < this.dimention; i++) this.data[i][i - 1] = 100;
                this.data[0][this.dimention - 1] = 100;
                break;
            case PRESET_FLAT: {
                // Each cell gets 100 / dimention and the last column also takes the remainder, so
                // each row sums to 100. Example: dimention 7 gives 14 per cell and 16 in the last.
                int val = 100 / this.dimention;
                int add = 100%this.dimention;
                for (i = 0; i < this.dimention; i++)
                    for (j = 0; j < this.dimention; j++)
                        this.data[i][j] = (j != this.dimention - 1)? val: val + add;
            }
            break;
            case PRESET_ARPEGGIO:
                // Steps 0 and 1 lead to 2, steps 2 and 3 to 4, and steps 4 to 6 back to 0, so
                // steps 0, 2 and 4 cycle; rows 0 to 6 are written whatever the dimension.
                this.data[0][2] = 100;
                this.data[1][2] = 100;
                this.data[2][4] = 100;
                this.data[3][4] = 100;
                this.data[4][0] = 100;
                this.data[5][0] = 100;
                this.data[6][0] = 100;
            // PRESET_GOLD writes fixed rows 0 to 6: 0 goes to 5, 5 to 3, 3 to 4, and 4 back to 0,
            // with the rest going to 0.
            break;case PRESET_GOLD:
                this.data[0][5] = 100;
                this.data[1][0] = 100;
                this.data[2][0] = 100;
                this.data[3][4] = 100;
                this.data[4][0] = 100;
                this.data[5][3] = 100;
                this.data[6][0] = 100;
            // Under PRESET_TONIKA every row from 0 to 6 leads to step 0.
            break;case PRESET_TONIKA:
                this.data[0][0] = 100;
                this.data[1][0] = 100;
                this.data[2][0] = 100;
                this.data[3][0] = 100;
                this.data[4][0] = 100;
                this.data[5][0] = 100;
                this.data[6][0] = 100;
            break;
        }
    }

    /**
     * Sets the dimension without resizing, then presets by role: flat for solo, arpeggio for
     * arpeggio and pad; other roles keep the current data.
     */
    public void CreateMockMelody(int role, int dimen) {
        this.dimention = dimen;

        if (role == Enums.ROLE_SOLO) preset(PRESET_FLAT);
        if (role == Enums.ROLE_ARPEGGIO || role == Enums.ROLE_PAD) preset(PRESET_ARPEGGIO);

    }

    /**
     * Writes the dimension, then each row with cells joined by + and ended by |. Example:
     * dimension 2 with rows 50,50 and 100,0 gives 2|50+50|100+0|.
     */
    public String toData() {
        String result = "";

        result += dimention + "|";
        for (int i = 0; i < dimention; i++) {
            for (int j = 0; j < dimention; j++) {
                result += data[i][j] + ((j < dimention - 1) ? "+" : "");
            }
            result += "|";
        }

        return result;
    }

    /**
     * Reverses toData, reading the dimension and then one +-joined row per entry; any parse or
     * index error returns null rather than a partial melody.
     */
    public static Melody fromString(String string_data) {
        Melody mel = null;
        List<String> strs;

        try {
            strs = Utils.split(string_data, "|");

            int dim = Integer.parseInt(strs.get(0));
            mel = new Melody(dim);
            int i, j;

            for (i = 0; i < dim; i++) {
                List<String> line = Utils.split(strs.get(i + 1), "+");
                for (j = 0; j < dim; j++) {
                    mel.data[i][j] = Integer.parseInt(line.get(j));
                }
            }
        } catch (Exception e) {
            Log.i("+++", "Melody.fromString() ERROR");
            mel = null;
        }

        return mel;
    }

    /**
     * Changes how much of the table is used, then normalizes the rows of the new square; cells
     * that come into range keep their earlier values.
     */
    public void recalcDimention(int new_val) {
        this.dimention= new_val;
        normalize();
    }

    // makes every row sum up to 100, keeping each cell within 0..100
    public void normalize() {
        int i, j, sum, diff, addon, sign;

        for (i = 0; i < dimention; i++) {
            sum = 0;
            for (j = 0; j < dimention; j++) {
                sum += data[i][j];
            }
            if (sum != 100) {

                if (sum < 100) {
                    diff = 100 - sum;
                    sign = 1;
                } else {
                    diff = sum - 100;
                    sign = -1;
                }

                addon = diff;

                // The whole difference goes to the first cell; a cell pushed past 100 or below 0
                // is clamped and the excess is carried to the next cell. Example: row 10, 80, 30
                // sums to 120, so cell 0 becomes 0 with 10 carried, and cell 1 becomes 70.
                for (j = 0; j < dimention; j++) {
                    data[i][j] += sign * addon;

                    if (sign > 0 ? data[i][j] <= 100 : data[i][j] >= 0) break;
                    addon = sign > 0 ? data[i][j] - 100 : -data[i][j];
                    data[i][j] = sign > 0 ? 100 : 0;
                }
            }


        }
    }

    /**
     * Reports load complete at once to cb, which must not be null.
     */
    public void check(FileStorage.FileLoadListener cb) {
        cb.fileLoaded(PoolItem.LOAD_COMPLETE, "OK");
    }
}

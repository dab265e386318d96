/*
 * Returns pseudo-random ints by adding a running counter and the current time to each Random
 * value. get(limit) turns a negative value positive and then takes the remainder, e.g. -7 with
 * limit 5 gives 2.
 */
package com.evvalor.tools;

import java.util.Random;

public class OndyRandom {

    int seed = 0;
    Random random;

    public OndyRandom() {
        random = new Random();
    }

    private void shuffle(int amount) {
        seed += amount;
    }

    public int get() {
        seed++;
        seed += System.currentTimeMillis();
        return random.nextInt() + seed;
    }

    public int get(int limit) {
        int v = get();
        if (v < 0)  v = -v;
        return v % limit;
    }

    public void close() {
    }
}

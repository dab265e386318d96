package com.evvalor.tools;

/**
 * Base record for Pool entries; id is the key used by add, get and replace.
 */
public class PoolItem {
    public int id;
    public String name;
    public int role;
    public int genre;
    public int out_prob = 100;
    public int loaded = LOAD_NOT;
    public boolean local = false;
    public String fname;

    public static final int LOAD_NOT = 0;
    public static final int LOAD_LOADING = 1;
    public static final int LOAD_LOADED = 2;
    public static final int LOAD_LOADING_DATA = 3;
    public static final int LOAD_LOADING_DATA_DISK = 4;
    public static final int LOAD_COMPLETE = 5;
    public static final int LOAD_ERROR = 6;

    /**
     * Names of the constants above, indexed by them.
     */
    public static final String[] STATUSES = { "LOAD_NOT", "LOAD_LOADING", "LOAD_LOADED", "LOAD_LOADING_DATA", "LOAD_LOADING_DATA_DISK", "LOAD_COMPLETE", "LOAD_ERROR" };

    static private int seed = 1;
    public PoolItem() {}
    /**
     * Copies everything except id and local, so the copy needs a new id.
     */
    public PoolItem(PoolItem o) {
        this.name = o.name;  this.fname = o.fname;  this.role = o.role;
        this.genre = o.genre;  this.out_prob = o.out_prob;  this.loaded = o.loaded;
    }

    public synchronized int makeId() {
        // Uses the low 32 bits of the clock plus a counter; seed is static, so it is changed under
        // the class lock.
        synchronized (PoolItem.class) {  id = seed + Math.abs((int) System.currentTimeMillis());  seed++;  if (seed < 0)  seed = 1;  }
        return id;
    }
}

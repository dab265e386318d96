/*
 * Maps keys to status messages for loads in progress. After each change it posts an eventBus tick
 * with COMMAND_LOADING and the key, outside the lock, so listeners can read getAll again. fade
 * removes a key after STATUS_FADE_PERIOD milliseconds.
 */
package com.evvalor.tools;

import com.evvalor.OMI.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StatusPool {

    public static final int STATUS_FADE_PERIOD = 5000;  // 5 sec

    private Map<String, String> hash;

    public StatusPool() {
        hash = new HashMap<String, String>();
    }

    /**
     * put and change behave the same: both overwrite the key's message.
     */
    public void put(String key, String event) {
        synchronized (this) {
            hash.put(key, event);
        }
        App.getCommon().eventBus.tick(App.COMMAND_LOADING, key);
    }

    public void change(String key, String event) {
        synchronized (this) {
            hash.put(key, event);
        }
        App.getCommon().eventBus.tick(App.COMMAND_LOADING, key);
    }

    public void del(String key) {
        synchronized (this) {
            hash.remove(key);
        }
        App.getCommon().eventBus.tick(App.COMMAND_LOADING, key);
    }

    /**
     * Copies the messages under the lock so that callers never iterate the live map; the order
     * follows the HashMap, not insertion order.
     */
    public List<String> getAll() {
        List<String> list = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, String>> it = hash.entrySet().iterator();
            while (it.hasNext()) {
                synchronized (this) {
                    Map.Entry<String, String> pair = it.next();
                    list.add(pair.getValue());
                }
            }
            return list;
        }
    }

    public void fade(final String key) {
        // Each call starts a new Timer thread, which ends once its task has run.
        Timer t = new Timer();
        // del runs on the timer's thread and ticks the event bus from that thread.
        t.schedule(new TimerTask(){ @Override public void run() { del(key);  t.cancel(); } }, STATUS_FADE_PERIOD);
    }

}

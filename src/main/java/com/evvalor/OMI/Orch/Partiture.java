/*
 * Collects recorded notes in a public list, in the order they arrive.
 */
package com.evvalor.OMI.Orch;

import java.util.ArrayList;
import java.util.List;

public class Partiture {
    public List<Note> data = new ArrayList<Note>();
    public Partiture()
    {
    }
    public void record(Note n)
    {
        data.add(n);
    }
}

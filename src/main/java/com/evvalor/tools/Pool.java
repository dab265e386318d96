/*
 * Keeps items of one kind in a list with unique ids and loads them from or saves them to a text
 * file under OMI on external storage, one item per line. Subclasses supply the line format through
 * loadItem and saveItem. load appends to the list and records the file name used in log messages,
 * getByRole filters by role and genre, and save can write only the items flagged local.
 */
package com.evvalor.tools;

import android.os.Environment;
import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class Pool<T extends PoolItem> {
    /**
     * getAll returns this list itself, so callers share it.
     */
    private List<T> list;
    private String dat_filename;

    public Pool() {
        list = new ArrayList<T>();
    }

    /**
     * Parses one non-empty line with its comment already stripped; returning null skips the line.
     */
    protected abstract T loadItem(String line);

    /**
     * Returns one line of text for item without a line ending; save adds the line ending.
     */
    protected abstract String saveItem(T item);

    /**
     * Replaces an existing item with the same id in place, keeping its position; otherwise appends
     * the item.
     */
    public void add(T item) {
        for (int i=0;i<list.size();i++) {
            T v=list.get(i);
            if (v!=null && v.id == item.id) {
                list.set(i, item);
                return;
            }
        }
        list.add(item);
    }

    /**
     * Linear search; a miss is logged with the last loaded file name and returns null.
     */
    public T get(int id) {
        for (T item : list) {
            if (item.id == id) {
                return item;
            }
        }
        Log.i("+++", "Pool:"+dat_filename+" illegal id:" + id + " pool size:" + list.size());
        return null;
    }

    public List<T> getAll() {
        return list;
    }

    /**
     * GENRE_ALL matches on either side. A query for GENRE_ALL takes every genre of that role, and
     * an item with GENRE_ALL matches any query. Example: role 2 with genre 3 takes the role-2
     * items whose genre is 3 or GENRE_ALL.
     */
    public List<T> getByRole(final int role, final int genre) {
        List<T> l = new ArrayList<T>();
        for (T v : list) {
            if (v.role == role && (genre==Enums.GENRE_ALL || v.genre==Enums.GENRE_ALL || v.genre==genre))  l.add(v);
        }
        return l;
    }

    public List<Integer> getIds() {
        List<Integer> l = new ArrayList<Integer>();
        for (T voice : list)  l.add(voice.id);
        return l;
    }

    public int size() {  return list.size();  }
    public boolean isEmpty() {  return (list==null) ? true : list.isEmpty();  }
    public void clear() {  list.clear();  }

    public void showList() {
        if (list == null || list.size() == 0) {
            App.alert("LIST IS EMPTY");  return;
        }
        String str = "";
        for (T v : list) {
            str += ( str.equals("") ? "" : "\n" ) + "[" + v.id + "]";
        }
        App.alert(str);
    }

    /**
     * Reads OMI/afilename into the list and marks the items as not local.
     */
    public int load(final String afilename) {
        return load(afilename, false);
    }
    /**
     * Appends without clearing the list or checking ids, so loading the same file twice duplicates
     * items. Returns the number of non-empty lines, including lines that loadItem rejected, or 0
     * if the file cannot be read.
     */
    public int load(final String afilename, boolean local) {
        dat_filename = afilename;

        String fname = Environment.getExternalStorageDirectory() + "/OMI/" + dat_filename;
        File file = new File(fname);
        if (file.canRead()) {  // File exists and readable
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            InputStreamReader inputreader = new InputStreamReader(stream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String s;
            int cnt = 0;
            while (true) {
                try {
                    s = buffreader.readLine();
                    if (s == null) break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                int pos = s.indexOf("#");
                if (pos != -1) s = s.substring(0, pos);  // Ignore comments
                if (!s.equals("")) {
                    T item = loadItem(s);
                    if (item != null) {
                        // Records where the item came from, so save with local set to true writes
                        // only these items.
                        item.local = local;
                        list.add(item);
                    }
                    cnt++;
                }
            }
            try {
                 stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Log.i("+++", "POOL LOADED:"+dat_filename+"  SIZE:"+size());
            return cnt;
        } else {
            Log.i("+++", "Pool<" + dat_filename + "> Cannot found file:" + fname );
        }
        return 0;
    }

    public int save(final String dat_filename) {
        return save(dat_filename, false);
    }
    /**
     * Creates or truncates OMI/dat_filename and writes one line per item, skipping items that are
     * not local when local is true. Returns the full list size rather than the number of lines
     * written, and returns 0 on any failure.
     */
    public int save(final String dat_filename, boolean local) {
        String fname = Environment.getExternalStorageDirectory() + "/OMI/" + dat_filename;
        File file = new File(fname);

        // createNewFile only creates a missing file; an existing file is left for the output
        // stream to truncate.
        try {  file.createNewFile();  } catch (IOException e1) {
            e1.printStackTrace();
            App.alert("Cannot CREATE file:" + fname);  return 0;
        }
        if (!file.canWrite()) {  // File exists and writable
            App.alert("Cannot WRITE file:" + fname);
        } else {
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return 0;
            }

            for (final T v : list) {
                if (local && !v.local)  continue;
                String str = saveItem(v);
                // Lines end with CRLF; the text is written in the charset load reads it with.
                str += "\r\n";
                byte[] bytes = str.getBytes();
                for (int k = 0; k < bytes.length; k++) {
                    try {
                        stream.write(bytes[k]);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // A write error closes the stream and abandons the save, leaving a partly
                        // written file behind.
                        try {  stream.close();  } catch (IOException e2) {  e2.printStackTrace();  }
                        App.alert("Cannot WRITE file:" + fname);  return 0;
                    }
                }
            }
            try {
                stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return list.size();
        }
        return 0;
    }


    /**
     * Takes a full path, unlike load and save, which prefix the OMI directory.
     */
    protected boolean isStored(String filename) {
        File file = new File(filename);
        return file.canRead();
    }

    /**
     * Same as size().
     */
    public int getSize() {
        return list.size();
    }

    public void remove(T item) {
        list.remove(item);
    }

}

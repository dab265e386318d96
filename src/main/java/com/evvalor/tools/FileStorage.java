/*
 * Keeps a map from data file name to expected byte size, filled from a tab-separated list that is
 * downloaded into OMI/files.dat on external storage, and uses it to decide whether each data file
 * must be fetched again. checkDataUpdates has to run before loadFile: loadFile compares the map's
 * size with the local file's length, so with an empty map every file is downloaded when online.
 * After a download, loadFile records the new length in the map. Progress shows in the shared
 * status pool under one key per request, and that key is faded out after each result. Results
 * reach a FileLoadListener either before the call returns or later from the loader's callback.
 */
package com.evvalor.tools;

import android.os.Environment;
import android.util.Log;

import com.evvalor.OMI.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class FileStorage { // "files.dat" list of files and sizes
    public interface FileLoadListener {
        /**
         * perror is 0 on success and nonzero on failure. fname is "files.pl" for the file list, or
         * the data file name for loadFile.
         */
        void fileLoaded(int perror, String fname);
    }

    /**
     * Expected byte size per data file path, as listed in files.dat or as measured after a
     * download.
     */
    private HashMap<String, Long> files;

    public FileStorage() {
        files = new HashMap<String, Long>();
    }

    /**
     * Downloads the file list and saves it over OMI/files.dat. The local copy is parsed on success
     * and on failure alike, so a copy left from an earlier run still fills the map when offline.
     */
    public void checkDataUpdates(final FileLoadListener fListener) {
        App.getCommon().asyncLoader.prepareDownload(
                "http://omi-data.example/cgi-bin/files.pl",
                AsyncLoader.MODE_SAVE,
                Environment.getExternalStorageDirectory() + "/OMI/files.dat",
        new AsyncLoader.OnLoadListener() {
            @Override
            public void onLoadError(String url, String error_text) {
                App.getCommon().statusPool.change("files", "Loading File list - Failed");
                Log.e("+++", "Error loading File list from INTET, taking local copy:" + error_text);
                // Falls back to whatever files.dat is already on disk, but the listener still gets
                // code 1.
                loadUpdates();
                App.getCommon().statusPool.fade("files");
                fListener.fileLoaded(1, "files.pl");
            }
            @Override
            public void onLoad(String url, String result) {
                App.getCommon().statusPool.change("files", "Loading File list - OK");
                Log.i("+++", "Loading File list - OK");
                loadUpdates();
                App.getCommon().statusPool.fade("files");
                fListener.fileLoaded(0, "files.pl");
            }
        }).getRequest();
        // Set right after the request is issued; the callbacks later change this same "files" key
        // and then fade it.
        App.getCommon().statusPool.put("files", "Loading File list...");
    }

    /**
     * Parses files.dat line by line into the files map and returns how many entries it stored, or
     * 0 when the file cannot be read. The map is not cleared first, so a path that repeats keeps
     * the last size seen.
     */
    private int loadUpdates() {
        String fname = Environment.getExternalStorageDirectory() + "/OMI/files.dat";
        File file = new File(fname);
        if(file.canRead()) {  // File exists and readable
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            InputStreamReader inputreader = new InputStreamReader(stream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            String s, path, type;  // File list format:  type<\t>fname<\t>size
            long sz;
            String[] arr;
            int cnt = 0;
            while(true) {
                try {  s = buffreader.readLine(); if (s == null) break;  } catch (IOException e) {  e.printStackTrace();  break;  }
                // Everything from the first '#' onward is dropped, so a line that holds only a
                // comment becomes empty and is skipped.
                int pos = s.indexOf("#");  if (pos != -1)  s = s.substring(0, pos);  // Ignore comments
                if (!s.equals("")) {
                    // Example: the line "x<tab>voices.dat<tab>1024" yields files["voices.dat"] =
                    // 1024. A line with any other field count is logged and skipped.
                    arr = s.split("\t");
                    if (arr.length != 3) {
                        Log.e("+++", "File list format error: arguments number is not 3 but " + arr.length + " LINE=("+s+")");
                    } else {
                        type = arr[0];
                        path = arr[1];
                        try {
                            sz = Long.valueOf(arr[2]);
                        } catch(NumberFormatException e) {
                            Log.e("+++", "File list format error: number format error:" + arr[2]);
                            // A size that does not parse as a long skips the line without counting
                            // it.
                            continue;
                        }
                        files.put(path, sz);
                        cnt++;
                    }

                }
            }
            try { stream.close(); } catch (IOException e1) {  e1.printStackTrace();  }
            return cnt;
        } else {
            Log.e("+++", "File list reading error:" + fname);
        }
        return 0;
    }

    /**
     * Reports code 0 at once when the listed size equals the local file's length. Example: listed
     * 1024 and local 1024 gives 0 with no download; listed 2048 and local 1024 starts a download
     * when online.
     */
    public void loadFile(final String filename, final String textinfo, final FileLoadListener listener) {
        String datfname = Environment.getExternalStorageDirectory() + "/OMI/" + filename;
        File datfile = new File(datfname);
        // -1 marks a missing or unreadable local file.
        long localSize = -1;
        if (datfile.canRead())  localSize = datfile.length();
        Log.i("+++", "File to load:" + filename+" remoteSz:"+files.get(filename)+" localSz:"+localSize);
        if (files.get(filename)!=null && files.get(filename)==localSize) {
            Log.i("+++", "File and size OK - NO NEED to load:" + filename);
            listener.fileLoaded(0, filename);
            return;
        }

        // When offline, any non-empty local copy is accepted with code 0 even if its size differs
        // from the listed one; an absent or empty file gives code 1.
        if (!AsyncLoader.hasNetworkConnection()) {
            if (localSize>0) {
                listener.fileLoaded(0, filename);
            } else {
                listener.fileLoaded(1, filename);
            }
            return;
        }

        Log.i("+++", "loadFile():" + filename);
        App.getCommon().asyncLoader.prepareDownload(
                "http://omi-data.example/data/" + filename,
                AsyncLoader.MODE_SAVE,
                Environment.getExternalStorageDirectory() + "/OMI/" + filename,
        new AsyncLoader.OnLoadListener() {
            @Override
            public void onLoadError(String url, String error_text) {
                // A download failure reports code 2, which sets it apart from the offline case.
                App.getCommon().statusPool.change("sig"+filename, "Loading " + textinfo + " - Failed");
                App.getCommon().statusPool.fade("sig"+filename);
                listener.fileLoaded(2, filename);
            }

            @Override
            public void onLoad(String url, String result) {
                App.getCommon().statusPool.change("sig"+filename, "Loading " + textinfo + " - OK");
                App.getCommon().statusPool.fade("sig"+filename);

                String datfname = Environment.getExternalStorageDirectory() + "/OMI/" + filename;
                File datfile = new File(datfname);
                long sz = -1;
                if (datfile.canRead()) {
                    sz = datfile.length();
                }
                // Stores the length actually written, so a later call for the same file finds a
                // match and skips the download.
                files.put(filename, sz);

                listener.fileLoaded(0, filename);
            }
        }).getRequest();
        // The status key is "sig" plus the file name; both callbacks change and fade this same
        // key.
        App.getCommon().statusPool.put("sig" + filename, "Loading " + textinfo + "...");
    }

}

/*
 * Describes one band member: a list of voice ids plus arrays of rhythms, melodies, phrases and
 * case rules, kept in a text file of key=value lines under /OMI/BANDMEN on external storage.
 * writeBandman and readBandman produce and parse that format, and loadMan and saveMan open the
 * file around them. check brings a member to a usable state. A local member is read from its file,
 * while a remote one is first fetched through the shared file storage, falling back to a generated
 * mock member if the fetch fails. checkData then asks each referenced voice to check itself and
 * reports completion through the listener once every voice has answered.
 */
package com.evvalor.OMI.Orch;

import android.os.Environment;
import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.audio.Voice;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.Utils;
import com.evvalor.tools.ValueHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Man extends PoolItem {
    public float recomm_volume;
    public int out_prob;
    /**
     * Ids looked up in the shared voice pool; randomize and CreateMockMan write slot 0, where -1
     * means no voice chosen yet.
     */
    public int voices[]; //pool of voices
    public Rhythm rhythms[];
    public Melody melodies[];
    public Phrase phrases[];
    public OmiCaseRule rules[];

    public Man() {
        recomm_volume=1.0f;
        voices=null;
        rhythms=null;
        melodies=null;
        phrases=null;
        out_prob=0;
        name="Unknown";

        recomm_volume=1.0f;
        id=makeId();
    }

    public Man(Man in) {
        clone(in);
    }


    /**
     * Copies the member under a fresh id and marks the copy local, so check later reads it from
     * its own file. The name gets the last four digits of the new id, so id 1234567 turns "Bass"
     * into "Bass 4567".
     */
    public void clone(Man in) {

        Log.i("+++","clone from:"+in.name);
        loaded = in.loaded;
        local = true;
        id = makeId();
        String nid = (""+id);
        name = in.name+" "+nid.substring(nid.length()-4,nid.length());
        recomm_volume = in.recomm_volume;
        fname = in.name + id + ".man";
        out_prob = in.out_prob;
        role = in.role;
        genre = in.genre;


        // Voice ids are copied value by value, while every other array is rebuilt element by
        // element through that class's copy constructor.
        if (in.voices!=null) {
            voices=new int[in.voices.length];
            for(int i=0;i <in.voices.length;i++) {
                    voices[i]=in.voices[i];
                }
            Log.i("+++","voices:"+voices.length);
            }
        else Log.i("+++","clone: NO voices");

        if (in.rhythms!=null) {
            rhythms=new Rhythm[in.rhythms.length];
            for(int i=0;i <in.rhythms.length;i++) {
                rhythms[i]=new Rhythm(in.rhythms[i]);
                }
            Log.i("+++","rhytmes:"+rhythms.length);
            }
        else Log.i("+++","clone: NO rhytmes");

        if (in.melodies!=null) {
            melodies=new Melody[in.melodies.length];
            for(int i=0;i <in.melodies.length;i++) {
                melodies[i]=new Melody(in.melodies[i]);
                }
            Log.i("+++","mels:"+melodies.length);
            }
        else Log.i("+++","clone: NO melodies");

        if (in.phrases!=null) {
            phrases=new Phrase[in.phrases.length];
            for(int i=0;i <in.phrases.length;i++) {
                phrases[i]=new Phrase(in.phrases[i]);
            }
            Log.i("+++","phrases:"+phrases.length);
        }
        else Log.i("+++","clone: NO phrases");

        //rules
        if (in.rules!=null) {
            rules=new OmiCaseRule[in.rules.length];
            for(int i=0;i <in.rules.length;i++) {
                rules[i]=new OmiCaseRule(in.rules[i]);
            }
            Log.i("+++","rules:"+rules.length);
        }
        else Log.i("+++","clone: NO rules");

    }

    /**
     * Puts a random voice of this member's role into voices[0]. When the pool has none for the
     * role, an existing voices[0] is kept, else the app's current voice is used, else the pool's
     * first voice. voices must already have at least one slot.
     */
    public void randomize(OrchParams params) {
        List<Voice> poolVoices = App.getCommon().voicePool.getByRole(role, Enums.GENRE_ALL);
            if (poolVoices != null && !poolVoices.isEmpty()){
                    int n =  App.getCommon().random.get(poolVoices.size());//random...
                    this.voices[0] = (poolVoices.get(n).id);
                }
                else {
                    poolVoices = App.getCommon().voicePool.getAll();
                    if (this.voices[0] == -1)
                        this.voices[0] = App.getCommon().current_voice_id;
                    if (this.voices[0]==-1)
                        this.voices[0] = poolVoices.get(0).id;
                }

    }

    /**
     * Fills this member with one generated rule, rhythm, melody and phrase for the given role,
     * registers it in the shared man pool and marks it loaded; check falls back to this when a
     * remote file cannot be fetched.
     */
    public void CreateMockMan(int arole,OrchParams orch_params) {
                this.name=Enums.RoleNames[arole]+"-man";
                this.rules= new OmiCaseRule[1];
                rules[0]=new OmiCaseRule();
                this.role = arole;
                this.voices=new int[] {-1};
                List<Voice> poolVoices = App.getCommon().voicePool.getByRole(role, Enums.GENRE_ALL);
                if (poolVoices != null && !poolVoices.isEmpty())
                        this.voices[0] = (poolVoices.get(App.getCommon().random.get(poolVoices.size())).id);
                    else {
                        poolVoices = App.getCommon().voicePool.getAll();
                        // voices[0] starts at -1, so it takes the current voice, else the first
                        // of the pool, if the pool has any.
                        if (this.voices[0] == -1)
                            this.voices[0] = App.getCommon().current_voice_id;
                        if (this.voices[0] == -1 && !poolVoices.isEmpty()) this.voices[0] = poolVoices.get(0).id;
                    }

                this.rhythms = new Rhythm[1];

                this.rhythms[0]=new Rhythm(orch_params.tact_size);
                this.rhythms[0].CreateMockRithm(this.role);


                // The melody size follows the scale's degree count, with 7 when no scale is set.
                int sz=7;
                if (orch_params.lad==null) sz=7;
                else sz=orch_params.lad.dimention;
                this.melodies =new Melody[1];
                //melody
                this.melodies[0]=new Melody(sz);
                this.melodies[0].CreateMockMelody(this.role,sz);

                this.phrases =new Phrase[1];
                this.phrases[0]=new Phrase();
                this.phrases[0].CreateMockPhrase(this.role);

                Log.i("+++","MOCK MAN created:"+this.name+" id="+this.id);
                App.getCommon().manPool.add(this);
                this.loaded = LOAD_LOADED;
    }

    /**
     * Reads lines until the end of the stream or a read error, dropping text after "#". Each
     * recognised key replaces its whole array with the comma-separated items after it, so a key
     * repeated later wins. Keys are found with contains, but the value is cut at the key's fixed
     * length, so a key must start its line. For example, "voices=1,2" yields "1,2".
     */
    public  void  readBandman(FileInputStream stream)   {

        //Read text from file
        InputStreamReader inputreader = new InputStreamReader(stream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        while (true)
            try {
                line = buffreader.readLine();
                if (line==null) break;

                //parse line, dropping "#" comments

                int pc=line.indexOf("#");
                if (pc!=-1) line=line.substring(0,pc);
                if (!line.equals("")) {
                    if (line.contains("voices="))
                        this.voices=Utils.parseIntArray(line.substring(7));

                    if (line.contains("rithms="))
                        {
                            List<String> rths= Utils.split(line.substring(7),",");
                            this.rhythms=new Rhythm[rths.size()];
                            for (int i=0;i<rths.size();i++) {
                                this.rhythms[i]=Rhythm.fromString(rths.get(i));
                            }

                        }
                    if (line.contains("melodies="))
                    {
                        List<String> mels= Utils.split(line.substring(9),",");
                        this.melodies=new Melody[mels.size()];
                        for (int i=0;i<mels.size();i++) {
                            this.melodies[i]=Melody.fromString(mels.get(i));
                            }

                    }

                    if (line.contains("phrases="))
                    {
                        List<String> phrs= Utils.split(line.substring(8),",");
                        this.phrases=new Phrase[phrs.size()];
                        for (int i=0;i<phrs.size();i++) {
                            this.phrases[i] = new Phrase();
                            this.phrases[i].fromString(phrs.get(i));
                        }
                    }

                    //rules
                    if (line.contains("rules=")) {
                        List<String> rls=Utils.split(line.substring(6),",");
                        this.rules=new OmiCaseRule[rls.size()];
                        for (int i=0;i<rls.size();i++) {
                            this.rules[i] = OmiCaseRule.fromString(rls.get(i));
                        }
                    }

                }

            }
            catch (IOException e) {
                e.printStackTrace();
                break;
                }
    }

    /**
     * Writes five lines in the fixed order voices, rithms, melodies, phrases, rules, which are the
     * keys readBandman looks for. Every item is followed by a comma, and a null array gives an
     * empty list. Each char goes out through write(int), which keeps only its low eight bits.
     * Returns false at the first write error.
     */
    public boolean writeBandman(FileOutputStream stream)   {

        String lines = "";

        lines+="voices=";
        if (this.voices!=null) {
            for (int vi:this.voices) lines+=vi+",";
        }
        lines+="\r\n";

        lines+="rithms=";
        if (this.rhythms!=null) {
            for (Rhythm r:this.rhythms) lines+=r.toData()+",";
        }
        lines+="\r\n";

        lines+="melodies=";
        if (this.melodies!=null) {
            for (Melody v:this.melodies) lines+=v.toData()+",";
        }
        lines+="\r\n";

        lines+="phrases=";
        if (this.phrases!=null) {
            for (Phrase v:this.phrases) lines+=v.toData()+",";
        }
        lines+="\r\n";

        lines+="rules=";
        if (this.rules!=null) {
            for (OmiCaseRule v:this.rules) lines+=v.toData()+",";
        }
        lines+="\r\n";

        for (int i=0;i<lines.length();i++) {
            try {
                stream.write(lines.charAt(i));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * path is relative to external storage and should begin with '/'. Returns 2 if unreadable,
     * otherwise 0 and sets loaded to 2.
     */
    public int loadMan(String path) {

        int loadResult=0;

        File manFile =new File(Environment.getExternalStorageDirectory()+path);
        if (!manFile.canRead()) {
            Log.i("+++","Bandman::loadMan()  Cannot found file:"+path);
            loadResult=2;
        }
        else {


            FileInputStream manStream = null;
            try {
                manStream = new FileInputStream(manFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // read bandman content
            try {
                readBandman(manStream);
            } finally {
                try {
                    manStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A file lacking some keys leaves those arrays as they were, yet the member is still
            // marked loaded.
            this.loaded=LOAD_LOADED;
            loadResult=0;


        }

        return loadResult;

    }

    /**
     * Writes the member to /OMI/BANDMEN/filename and returns 0 on success. It returns 2 when the
     * file cannot be created or written or a write fails, and 3 when it cannot be opened. An
     * existing file is truncated by FileOutputStream.
     */
    public int saveMan(String filename) {
        int saveResult=0;
        String fullpath=Environment.getExternalStorageDirectory()+  "/OMI/BANDMEN/" +filename;

        File file = new File(fullpath);
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            App.alert("Cannot CREATE file:"+ fname);
            // Creation failure returns 2, as a file that cannot be written does.
            return 2;
        }

        if (!file.canWrite()) {
            saveResult=2;
            App.alert("Cannot WRITE file:"+ fname);
        } else {

            FileOutputStream stream ;
            try {
                stream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 3;
            }

            if (!writeBandman(stream)) saveResult=2;

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    return saveResult;
    }

    /**
     * cb can be called several times: first with the file result, then with the progress codes
     * from checkData, ending with LOAD_COMPLETE when all voices answer.
     */
    public void check(final FileStorage.FileLoadListener cb) {
        Log.i("+++","Man "+this.name+" CHECK...");


        if (this.local) {
            //Load from local file
            String fullpath="/OMI/BANDMEN/" +fname;

            int result = this.loadMan(fullpath);

                Log.e("+++", "Man " + name + " is local - loaded from local file OK");

                // Reports the file's result, 0 when read, as the download does; 5 comes from
                // checkData once his voices are checked.
                if (cb != null) cb.fileLoaded(result, this.fname);

                checkData(cb);
        }
        else {
            //Remote file - download it from file storage
            if (this.loaded!=LOAD_LOADING) { // если ещё не в загрузке
                if (this.loaded==LOAD_NOT) {// !! если на нуле
                    this.loaded=LOAD_LOADING;
                    App.getCommon().fileStorage.loadFile("BANDMEN/" + this.fname, "Man", new FileStorage.FileLoadListener() {
                        @Override
                        public void fileLoaded(int result, String path) {
                            // On failure the member becomes a mock for its role, using the running
                            // orchestra's params when there are any.
                            if (result != 0) {
                                Log.i("+++", "Loading Man file " + name + " - FAILED");
                                OrchParams params;
                                if (App.getCommon().orch != null) {
                                    if (App.getCommon().orch.getParams() != null)
                                        params = App.getCommon().orch.getParams();
                                    else params = new OrchParams();
                                } else params = new OrchParams();

                                CreateMockMan(role, params);

                                Log.i("+++", "MOCK MAN created id=" + id);
                            } else {
                                String fullpath = "/OMI/BANDMEN/" + fname;
                                loadMan(fullpath);
                                // A fetched file without rhythms gets one mock rhythm of size 64,
                                // so this member ends with at least one rhythm.
                                if (rhythms==null || rhythms.length==0) {
                                    rhythms = new Rhythm[1];
                                    rhythms[0] = new Rhythm(64);
                                    rhythms[0].CreateMockRithm(role);
                                }
                            }
                            loaded = LOAD_LOADING_DATA;
                            if (cb != null) cb.fileLoaded(result, fname);
                            // This wrapper passes fname to cb instead of checkData's message text.
                            checkData(new FileStorage.FileLoadListener() {
                                @Override
                                public void fileLoaded(int result, String path) {
                                    if (cb != null) cb.fileLoaded(result, fname);
                                }
                            });
                        }
                    });
                }
                else {
                    loaded=LOAD_LOADING_DATA;
                    if (cb != null) cb.fileLoaded(0,fname);
                    Log.i("+++","Man "+this.name+" is just OK...");
                    checkData(cb);
                }
            }
        }


    }

    /**
     * Stops with LOAD_ERROR when there is no voice array or the voice pool is missing or empty.
     * Otherwise it reports LOAD_LOADING_DATA and counts down once per voice.
     */
    private void checkData(final FileStorage.FileLoadListener cb) {
        if (voices==null) {
            voices=new int[0];
            if (cb != null) cb.fileLoaded(LOAD_ERROR,"man have no voices");
            return;
            }

        if (App.getCommon().voicePool==null) {
            Log.e("+++","Voice pool is empty!!!");
            if (cb != null) cb.fileLoaded(LOAD_ERROR,"Voice pool is empty!!!");
            return;
        }
       if (App.getCommon().voicePool.getSize()==0) {
           Log.e("+++","Voice pool is empty!!!");
           if (cb != null) cb.fileLoaded(LOAD_ERROR,"Voice pool is empty!!!");
           return;
       }

        // The counter lives in a ValueHolder because the anonymous listeners can only capture
        // final variables, yet must decrement it.
        final ValueHolder<Integer> voicesLoaded = new ValueHolder<>(0);
        if (cb != null) cb.fileLoaded(LOAD_LOADING_DATA,"Checking data");

        // The counter starts at voices.length; a voice missing from the pool is counted down at
        // once, and a man with no voices is complete at once.
        voicesLoaded.set(voices.length);
        if (voices.length == 0) {
            loaded = LOAD_COMPLETE;
            if (cb != null) cb.fileLoaded(LOAD_COMPLETE, "all data loaded");
        }

        // Suppose voices is {3,8} and 8 is missing from the pool. The counter of 2 drops to 1 at
        // once, and when voice 3's check answers it reaches 0, so LOAD_COMPLETE is reported once.
        for(int vId: voices) {
            Voice v = App.getCommon().voicePool.get(vId);
            if (v==null) {
                Log.e("+++","Voice is not found in pool (even not loaded!)");
                voicesLoaded.set(voicesLoaded.get() - 1);
                if (voicesLoaded.get() == 0) {
                    loaded = LOAD_COMPLETE;
                    if (cb != null) cb.fileLoaded(LOAD_COMPLETE, "all data loaded");
                }
            }
            else {
                v.check(new FileStorage.FileLoadListener() {
                    @Override
                    public void fileLoaded(int result, String path) {
                        voicesLoaded.set(voicesLoaded.get() - 1);
                        if (voicesLoaded.get() == 0) {
                            loaded = LOAD_COMPLETE;
                            if (cb != null) cb.fileLoaded(LOAD_COMPLETE, "all data loaded");
                        }

                    }
                });
            }
        }

    }
    //delete local file
    public void deleteManLocal(String filename) {
        // File.delete reports failure by returning false rather than throwing, so the alert
        // appears only when an exception such as a security error occurs.
        String fullpath=Environment.getExternalStorageDirectory()+  "/OMI/BANDMEN/" +filename;

        File file = new File(fullpath);
        try {
            file.delete();
        } catch (Exception e1) {
            e1.printStackTrace();
            App.alert("Cannot DELETE file:"+ fname);
        }
    }
}

/*
 * Keeps an arrangement split into verses: params and contexts are indexed by verseIdx, while
 * man_contexts hold one runtime context per man id shared by all verses. readOrch parses a
 * key=value text file under OMI/ORCH on external storage, and writeOrch produces the same format.
 * check drives loading through the not-loaded, loading, loaded and complete states: it fetches the
 * file through fileStorage when missing, then resolves each verse's scale and checks every man in
 * the global man pool. During playback switchContext picks the next verse by probability, and
 * prepareContext applies that verse's volumes and mutes to the man contexts, which endFragment and
 * endLine then step. Status changes go to the single callback set by scedule.
 */
package com.evvalor.OMI.Orch;

import android.os.Environment;
import android.util.Log;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.audio.SoundEngine;
import com.evvalor.audio.Voice;
import com.evvalor.tools.ArrayUtils;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.ResultCallback;
import com.evvalor.tools.Utils;
import com.evvalor.tools.ValueHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Orchestre extends PoolItem
{
	/**
	 * Index of the current verse into params and contexts; every accessor without a verse argument
	 * reads through it, so it must stay below both lengths.
	 */
	public int         verseIdx = 0;
	/**
	 * Holds at most one status callback; each scedule call replaces it.
	 */
	private ResultCallback<Boolean> sceduledTask = null;
	public OrchParams[] params  = null;
	public OrchContext[] contexts = null;
	/**
	 * Per-man runtime state keyed by man id and shared by all verses; a man absent from the
	 * current verse is muted rather than removed.
	 */
	public ManContext[] man_contexts = null;
    public String  author;
	public Orchestre()
	{
		// Gives verse 0 a context before any file is read; readOrch and clone replace it with one
		// context per verse.
		contexts = new OrchContext[1];
		contexts[0] = new OrchContext(this);
		man_contexts = new ManContext[0];
	}

	public Orchestre(String s_filename)
	{
		contexts = new OrchContext[1];
		contexts[0] = new OrchContext(this);
		man_contexts = new ManContext[0];
		// Only records the file name; nothing is read until LoadOrch or check runs.
		fname = s_filename;
	}

	public OrchContext getOrchContext()
	{
		if (verseIdx >= contexts.length )
			Log.e("+++", "getOrchContext() - Out of index:"+verseIdx+" len="+contexts.length);
		return contexts[verseIdx];
	}

	public OrchParams getParams()
	{
		return params[verseIdx];
	}

	public OrchParams getParams(int idx)
	{
		if (idx >= params.length)
			Log.e("+++", "getParams["+idx+"] but size="+params.length);
		return params[idx];
	}
    public Melody getBaseMelody()
    {
        return params[verseIdx].base_melody;
    }
    public Melody getBaseMelody(int verse)
    {
        return params[verse].base_melody;
    }
    public Melody getLineBaseMelody()
    {
        return params[verseIdx].line_base_melody;
    }
    public Melody getLineBaseMelody(int verse)
    {
        return params[verse].line_base_melody;
    }

	//delete local pool file from SDCARD
	public void delLocal()
	{
		String fullpath = Environment.getExternalStorageDirectory() + "/OMI/ORCH/manPool.loc";
		File localFile = new File(fullpath);
		try
		{
			// File.delete reports failure by returning false, which is not checked; the catch only
			// sees exceptions thrown by the call.
			localFile.delete();
		} catch (Exception e)
		{
			e.printStackTrace();
			App.alert("Cannot DELETE manPool.loc");
		}
	}

    /**
     * Asks each other man's context whether the tone clashes in the current verse. It skips the
     * caller, men missing from the pool, percussion roles and muted men, returns the first
     * non-zero answer unchanged, and returns 0 when no man objected.
     */
    public int checkTone(int tone, int me_id)
    {
        for (ManContext man_con : man_contexts)
        {
            if (me_id == man_con.manId) // not check yourself
                continue;
            Man man = getMan(man_con.manId);
            if (man == null || man.role == Enums.ROLE_DRUM ||
                               man.role == Enums.ROLE_HIHAT ||
		                       man.role == Enums.ROLE_SNARE ||
	                           man.role == Enums.ROLE_BASSDRUM ||
                               man_con.mute)
                continue;
            int check_res = man_con.checkTone(getOrchContext(), params[verseIdx], tone);
            if (check_res != 0) {
                return check_res;
            }
        }
        return 0;
    }

	/**
	 * Applies the current verse's volumes and mutes first, then resets every verse context and
	 * initialises each man context against the current verse's params.
	 */
	public void prepare()
	{
        prepareContext();
		for (OrchContext context : contexts)
		  context.init();
		for (ManContext man_context : man_contexts)
		  man_context.init(params[verseIdx]);
	}

	private  void prepareContext() // set mutes and volumes of men for the current verse
	{
		for (ManContext man_context : man_contexts)
		{
			int gManId = man_context.manId;
			// Maps the global man id to its position in this verse's manIds, the same position
			// used in volumes and mutes; manIds [4,9], volumes [80,100] and mutes [false,true]
			// give man 9 a gain of 1.0 and mute him.
			int lManIdx = ArrayUtils.indexOf(gManId, params[verseIdx].manIds);
            if (lManIdx == -1)
            {
               // A man not listed in the verse stays silent for it.
               man_context.mute = true;
            }
			else  if ( lManIdx >= params[verseIdx].manIds.length )
			{
	          	Log.e("+++", "man id "+gManId+" is not found in verses[].manIds[] "+ ArrayUtils.showArray(params[verseIdx].manIds)+" idx="+lManIdx);
			    man_context.mute = true;
			}
	        else if ( lManIdx >= params[verseIdx].mutes.length )
		    {
		        Log.e("+++", "man id "+gManId+" is not found in Mutes[] "+ ArrayUtils.showArray(params[verseIdx].mutes)+" idx="+lManIdx);
			    man_context.mute = true;
		    }
	          else if ( lManIdx >= params[verseIdx].volumes.length )
		    {
	           	// In this case mute and volume keep their previous values.
	           	Log.e("+++", "man id "+gManId+" is not playing in this verse(2) volumes outOfBounds "+ ArrayUtils.showArray(params[verseIdx].volumes)+" idx="+lManIdx );
		    }
			else
		    {
	           	// Turns a percentage into a gain: 75 becomes 0.75.
	           	man_context.volume = (float)params[verseIdx].volumes[lManIdx]/100.0f;
	           	man_context.mute = params[verseIdx].mutes[lManIdx];
		    }
		}
	}

	public void switchContext() // change verse
	{
		if (params.length != 1)
		{
			// Verses are tried in array order, skipping the current one; each gets a draw from
			// random.get(100) and is taken if the draw is below its probability. With
			// probabilities [100, 30, 50] and verse 0 current, verse 1 wins on a draw under 30,
			// otherwise verse 2 on a draw under 50, otherwise verse 0 stays.
			for (int i=0; i< params.length; i++)
			{
				if (i != verseIdx ) {
					if (App.getCommon().random.get(100) < params[i].probability) {
						verseIdx = i;
						break;
					}
				}
			}

            // Runs even when no new verse was picked, so the man contexts match the verse in
            // effect.
            prepareContext();
			// Notifies listeners with COMMAND_VERSE_CHANGED and the verse now in effect.
			App.getCommon().eventBus.tick(App.COMMAND_VERSE_CHANGED, params[verseIdx]);
		}
        else
        {
            // A single verse is always verse 0.
            verseIdx = 0;
        }
	}

	public void randomize()
	{
	}

	/**
	 * Builds a one-verse orchestra with no men, tact_size 64, 2 tacts per line and 4 lines. It
	 * takes a random scale from the scale pool, or a fake one when the pool is missing or empty,
	 * then registers itself in orchPool and marks itself loaded.
	 */
	public void CreateMockOrch()
	{
		params = new OrchParams[1];
		params[0] = new OrchParams();
		params[0].tact_size = 64;
		params[0].lines_len_in_tacts = 2;
		params[0].lines_num = 4;
		params[0].manIds = new int[0];
		params[0].volumes = new int[0];
		params[0].mutes = new boolean[0];
		if ( App.getCommon().ladPool == null || App.getCommon().ladPool.isEmpty() ) // is ladPool empty?
            params[0].lad = Lad.makeFake();
		else
		{
			int idx = App.getCommon().random.get(App.getCommon().ladPool.size());
			params[0].lad = App.getCommon().ladPool.getAll().get(idx);
		}
		App.getCommon().orchPool.add(this);
		loaded = LOAD_LOADED;
	}

	/**
	 * Parses the line-based format. Lines before the first verse= form the header: mans= adds a
	 * man context for each id not yet known, and name= sets the name. Each verse= starts a new
	 * OrchParams, and the in=, props=, mans=, volumes=, base_melody= and line_base_melody= lines
	 * after it fill that verse.
	 */
	private void readOrch(FileInputStream stream)
	{
		{
			InputStreamReader inputreader = new InputStreamReader( stream, StandardCharsets.UTF_8 );
			BufferedReader buffreader = new BufferedReader( inputreader );
			// Stays -1 until the first verse= line; the header-only keys test for it.
			int dest_verse = -1;
            String s;
            // Starts empty, so a file with no verse= line leaves no verses.
            params = new OrchParams[0];

			while (true)
			{
				try {
					if ((s = buffreader.readLine()) == null) break;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
                //delete comments
                int pos =  s.indexOf("#");
                // A line that is only a comment becomes empty and is skipped below.
                if (pos != -1) s = s.substring(0,pos);

				if ( s.equals(""))
					continue;
				if ( s.contains("mans=") && dest_verse == -1 )
                {
                    s = s.substring(5);
                    int[] ids = Utils.parseIntArray(s);
                    if (man_contexts == null) man_contexts = new ManContext[0];

                    for (int id : ids)
                    {
                        // Duplicate header ids, and ids that already have a context, get no second
                        // context.
                        if (ManContext.indexOf(id, man_contexts) == -1)
                        {
                            man_contexts = ArrayUtils.expand(man_contexts, 1);
                            man_contexts[man_contexts.length - 1] = new ManContext(id);
                        }
                    }
                }
				// The verse's own mans= line must come first, since the count is checked against
				// manIds. Entries are volume:state pairs: the state 'mute' mutes and anything else
				// plays, and an unparsable volume becomes 100. '60:on,90:mute' gives volumes
				// [60,90] and mutes [false,true].
				if ( s.contains("volumes=") && dest_verse != -1 )
				{
					s = s.substring(8);
					String[] volumes = s.split(",");
					if ( volumes.length !=  params[dest_verse].manIds.length )
					{
						Log.e("+++", "Load Orch:: man's volumes num != man nums");
						continue;
					}
					if ( volumes.length != params[dest_verse].manIds.length)
					{
						Log.e("+++","readOrch()::volumes size not eq mans size");
						continue;
					}
					params[dest_verse].volumes = new int[volumes.length];
					params[dest_verse].mutes = new boolean[volumes.length];

					for (int i=0; i< volumes.length; i++)
					{
						String[] pair = volumes[i].split(":");
						try
						{
							params[dest_verse].volumes[i] = Integer.parseInt(pair[0]);
						} catch (NumberFormatException e)
						{
							Log.e("+++", "readOrch()::volume is not a number for verse:" + dest_verse);
							params[dest_verse].volumes[i] = 100;
						}
						params[dest_verse].mutes[i] = pair[1].equals("mute");
					}
				}
				if ( s.contains("name=") && dest_verse == -1 )
				{
					name = s.substring(5);
				}
				if ( s.contains("verse=") )
				{
					if ( dest_verse == -1 )
					{
						// The first verse replaces the empty array; each later one grows it by one
						// slot.
						params = new OrchParams[1];
						dest_verse = 0;
					}
					else
					{
						params = ArrayUtils.expand(params,1);
						dest_verse++;
					}
					params[dest_verse] = new OrchParams();
					// The verse name is the rest of the line after verse=.
					params[dest_verse].name = new String(s.substring(6));
				}

				if ( dest_verse < 0 )
				{
					Log.i("+++", "Reading Orch. some spare info before 1st verse:" + s);
				}
				if ( s.contains("props=") )
				{
					params[dest_verse].fromData(s.substring(6));
				}

				// Inside a verse, mans= sets that verse's own man list; a header mans= line was
				// already stripped of its key above, so it does not match here.
				if ( s.contains("mans=") )
				{
					s = s.substring(5);
					params[dest_verse].manIds = Utils.parseIntArray(s);
				}
				if ( s.contains("in=") )
				{
					s = s.substring(3);
					// A malformed number leaves the verse at probability 100.
					int p = 100;
					try {
						p = Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						Log.e("+++","Error parsing orch in="+s );
					}
					params[dest_verse].probability = p;
				}

				// startsWith keeps line_base_melody= lines out of this branch; the contains test
				// below handles them.
				if ( s.startsWith("base_melody=") )
				{
					params[dest_verse].base_melody = Melody.fromString(s.substring(12));
				}

                if (s.contains("line_base_melody="))
                {
                    params[dest_verse].line_base_melody = Melody.fromString(s.substring(17));
                }
			}
			if (params == null) {
				Log.e("+++", "After Loading orch params is null! Assume standard");
				params[dest_verse] = new OrchParams();
			}
			// Creates one runtime context per verse, so contexts and params have the same length.
			contexts = new OrchContext[params.length];
			for (int i=0; i < params.length ; i++)
				contexts[i] = new OrchContext(this);

			// Verses without a volumes= line default each of their men to volume 100 and unmuted.
			for (OrchParams o_par: params)
            {
                if (o_par.volumes == null) {
                    o_par.volumes = new int[o_par.manIds.length];
                    for (int i = 0; i < o_par.manIds.length; i++)
                        o_par.volumes[i] = 100;
                }
                if (o_par.mutes == null) {
                    o_par.mutes = new boolean[o_par.manIds.length];
                    for (int i = 0; i < o_par.manIds.length; i++)
                        o_par.mutes[i] = false;
                }
            }
		}
	}

	/**
	 * Produces the format readOrch parses, with CRLF line ends: first the header name and men,
	 * saving each local man to his own file, then one block per verse. Volume entries pair each
	 * man's volume with 'mute' or 'on' by position, so volumes [80,100] with mutes [false,true]
	 * are written as '80:on,100:mute'.
	 */
	private boolean writeOrch(FileOutputStream stream)
	{
        StringBuilder s = new StringBuilder();
        s.append("name=");
        s.append(name);
        s.append("\r\n");

        s.append("mans=");
        int menCnt = 0;
        for (ManContext man_context : man_contexts)
        {
            Man man = getMan(man_context.manId);
            if (man != null) {
                if (man.local) // save local mans
                    man.saveMan(man.fname);
                if (menCnt > 0) s.append(",");
                s.append(man.id);
            }
            else
                Log.e("+++", "Saving orch: cannot found man with ID:"+man_context.manId);
            menCnt++;
        }
        s.append("\r\n");
        for (int i_verse =0; i_verse < params.length; i_verse++)
        {
            s.append("\r\n");
            s.append("verse=");
            s.append(params[i_verse].name);
            s.append("\r\n");
            s.append("in=");       s.append(params[i_verse].probability);  s.append("\r\n");
            s.append("props=");    s.append(params[i_verse].toData());    s.append("\r\n");

            s.append("mans=");
            StringBuilder volumes  = new StringBuilder();
            menCnt = 0;
            for (int manId : params[i_verse].manIds  )
            {
                s.append( (menCnt==0)?"":",").append(manId);
                // A volume entry is written only when both arrays reach this position; otherwise
                // the gap is logged and the entry left out.
                if ( params[i_verse] == null ) Log.e("+++","params["+i_verse+"] = NULL");
                else
                if ( params[i_verse].volumes == null ) Log.e("+++","params["+i_verse+"].volumes = NULL");
                else
                if ( params[i_verse].mutes == null ) Log.e("+++","params["+i_verse+"].mutes = NULL");
                else
                if ( menCnt >= params[i_verse].volumes.length ) Log.e("+++","params["+i_verse+"].volumes["+menCnt+"] is out sz="+params[i_verse].volumes.length );
                else
                if ( menCnt >= params[i_verse].mutes.length ) Log.e("+++","params["+i_verse+"].mutes["+menCnt+"] is out sz="+params[i_verse].mutes.length );
                else
                {
                 volumes.append( (menCnt==0)?"":",").append(params[i_verse].volumes[menCnt]).append(":").append(params[i_verse].mutes[menCnt]?"mute":"on");
                 menCnt++;
                }
            }
            s.append("\r\n");
            s.append("volumes=");  s.append(volumes.toString()); s.append("\r\n");
            // An absent melody is written as an empty value.
            s.append("base_melody=");  s.append( (params[i_verse].base_melody != null ) ? params[i_verse].base_melody.toData() : "" ); s.append("\r\n");
            s.append("line_base_melody=");  s.append( (params[i_verse].line_base_melody != null ) ? params[i_verse].line_base_melody.toData() : "" ); s.append("\r\n");
        }

        // Writes the text as UTF-8, which readOrch reads; false on a write error.
        try{
            stream.write( s.toString().getBytes(StandardCharsets.UTF_8) );
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

	/**
	 * Shares, not copies, the other orchestra's params and man contexts; later changes show up in
	 * both. Each verse gets a runtime context of its own, as readOrch gives it.
	 */
	public  void clone(Orchestre o)
	{
		params = o.params;
		man_contexts = o.man_contexts;
		contexts = new OrchContext[params.length];
		for (int i=0; i < params.length ; i++)
			contexts[i] = new OrchContext(this);
		loaded = LOAD_LOADED;
		// Reports the loaded status to the scheduled callback.
		trigStatus(false);
	}

	/**
	 * Passes the new value to every melody of each man that is in the man pool; men with no
	 * melodies are logged and skipped.
	 */
	public void recalcDimention(int new_val)
	{
		for (ManContext man_context : man_contexts)
		{
			Man man = getMan(man_context.manId);
			if ( man != null )
			{
				if ( man.melodies == null )
				{
					Log.e("+++","man "+man.name+" has no melodies, skipping");
					continue;
				}
				for (Melody mel : man.melodies) {
					mel.recalcDimention(new_val);
				}
			}
		}
	}
	/**
	 * Men live in the global manPool; callers treat a null result as a man who is not there.
	 */
	public Man getMan(int manId)
	{
		return App.getCommon().manPool.get(manId);
	}

	/**
	 * Reads OMI/ORCH/fname from external storage. If the file is unreadable or cannot be opened,
	 * it returns with the status untouched. Otherwise the stream is closed even if parsing throws,
	 * the status becomes loaded, the current verse's volumes and mutes are applied and the
	 * scheduled callback is notified.
	 */
	public void LoadOrch()
	{
		String fullpath     = Environment.getExternalStorageDirectory()+"/OMI/ORCH/" + fname;

		//check if alredy have it
		File orchFile = new File(fullpath);
		if ( !orchFile.canRead()  ) {
			Log.e("+++", "Orch::LoadOrch() Cannot found file:" + fullpath);
			return;
		}
		FileInputStream orchStream;
		try
		{
			orchStream = new FileInputStream(orchFile);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			readOrch(orchStream);
		} finally
		{
			try
			{
				orchStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Log.i("+++","OrchLoaded! params:"+ (params==null?"NULL":params.length) + " contexts:"+ (contexts==null?"NULL":contexts.length) + " man_contexts:" + (man_contexts==null?"NULL":man_contexts.length)  );
		loaded = LOAD_LOADED;
		prepareContext();
		trigStatus(false);
	}

	/**
	 * Replaces any file of that name under OMI/ORCH by deleting it, creating it anew, checking
	 * that it is writable and then writing; creation and permission failures raise an alert.
	 */
	public int saveOrch(String filename) //returns 1 on success, 0 on error
	{
		String fullpath     = Environment.getExternalStorageDirectory()+"/OMI/ORCH/" + filename;
		File orchFile = new File(fullpath);
		FileOutputStream stream;
		try
		{
			orchFile.delete();
		} catch (Exception e)
		{
			Log.i("+++","Removing "+orchFile.getPath()+" error "+e.getMessage());
		}

		try
		{
			orchFile.createNewFile();
		} catch (IOException e)
		{
			e.printStackTrace();
			App.alert("Cannot CREATE file:" + orchFile.getPath() );
			return 0;
		}
		if ( !orchFile.canWrite() )
		{
			App.alert("Cannot WRITE file:"+fname);
			return 0;
		}

		try
		{
			stream = new FileOutputStream(orchFile);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return 0;
		}
		int result = writeOrch(stream) ? 1 : 0;
		try
		{
			stream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Moves loading forward one step per call. When not loaded, it marks the orchestra as loading
	 * and fetches ORCH/fname; on success it loads the file and calls itself again, which then
	 * takes the loaded path. While loading it waits. When loaded it resolves each verse's scale,
	 * checks each man and passes the outcome to the scheduled callback.
	 */
	public void check(String from)
	{
		Log.i("+++","Orchestre CHECK... from "+from);
		if (loaded == LOAD_NOT)
		{
			Log.e("+++","orch::check() - not loaded at all, loading from inet...!");
			loaded = LOAD_LOADING;
			trigStatus(false);
			App.getCommon().fileStorage.loadFile("ORCH/"+fname, "Orchestre", new FileStorage.FileLoadListener()
			{
				@Override
				public void fileLoaded(int result, String path)
				{
					// A non-zero result is taken as a failed fetch.
					if ( result != 0 )
					{
						Log.e("+++","Loading Orchestre file"+name+" - FAILED");
						loaded = LOAD_ERROR;
						trigStatus(false);
					}
					else
					{
						LoadOrch();
						// A file that came but cannot be read fails as a failed download does.
						if ( loaded == LOAD_LOADING ) { loaded = LOAD_ERROR; trigStatus(false); }
						Log.i("+++","Orch file is loaded "+name);
						check("second try after load from net");
					}
				}
			});
			return;

		}
		if (loaded == LOAD_LOADING)
		{
			Log.i("+++", "check() status == LOADING, returning");
			return;
		}

		if (loaded == LOAD_LOADED)
		{
			checkLads();
			checkData(new ResultCallback<Boolean>()
			{
				@Override
				public void onResult(int code, Boolean data)
				{
					trigStatus(data);
				}
			});
			return;
		}

		if (loaded == LOAD_COMPLETE)
		{
			Log.i("+++", "orch::check() LOAD_COMPLETE - nothing to do, returning");
			return;
		}
		Log.e("+++", "orch::check() unknown status");
	}

	/**
	 * Has each man in the pool check himself, and moves the orchestra to complete once every man
	 * has answered with the complete status.
	 */
	private void checkData(final ResultCallback<Boolean> cb)
	{
		Log.i("+++", "orch::checkData()...");
		// With no man contexts it returns without calling back.
		if (this.man_contexts == null)
		{
			Log.e("+++", "orch::checkData() ORCH is not fully loaded: man_contexts is NULL");
			return;
		}
		// Counts men still to be checked; completion is reported once, when it reaches zero, or at
		// once for an orchestra of no men. Men whose check never reports status 5 keep the
		// orchestra from completing.
		final ValueHolder<Integer> counter = new ValueHolder<Integer>(man_contexts.length); // Just a way to capture in in next loop
		if ( man_contexts.length == 0 )
		{
			loaded = LOAD_COMPLETE;
			cb.onResult(loaded,true);
		}

		for (ManContext man_context: man_contexts)
		{
			Man man = getMan(man_context.manId);
			// A man missing from the pool counts as done, so he does not hold up completion.
			if ( man == null )
			{
				Log.i("+++", "orch::checkData() man id:"+man_context.manId+" IS NOT IN the POOL (even not loaded!)");
				counter.set(counter.get()-1);
				Log.e("+++","man is null, skipped. to go:"+counter.get());
				if ( counter.get() == 0)
				{
					loaded = LOAD_COMPLETE;
					cb.onResult(loaded,true);
				}
			} else {
				man.check(new FileStorage.FileLoadListener() {
					@Override
					public void fileLoaded(int result, String path) {
						Log.i("+++", "man.check " + man.name + " callback: staus:" + result);
						// Any other status leaves the count unchanged.
						if (result == LOAD_COMPLETE)   //loaded
						{
							counter.set(counter.get() - 1);
							Log.e("+++", "man loaded. to go:" + counter.get());
							if (counter.get() == 0) {
								loaded = LOAD_COMPLETE;
								cb.onResult(loaded, true);
							}

						}
					}
				});
			}
		}
	}

	/**
	 * Walks the verses by the length of contexts, which matches params after readOrch and clone.
	 */
	private void checkLads()
	{
		for (int i=0; i< this.contexts.length; i++)
		{
			checkLad(i);
		}
	}
	/**
	 * Resolves the verse's scale from its stored id, falling back to the first entry in the pool
	 * when the id is not found; with an empty pool it stays null.
	 */
	private void checkLad(int verse)
	{
		if ( params == null || params[verse] == null )
			return;
		// A scale that is already set is left alone; only a null one is looked up by ladId.
		if ( params[verse].lad == null )
		{
            params[verse].lad = App.getCommon().ladPool.get(params[verse].ladId);
			if ( params[verse].lad != null )
			{
				Log.i("+++","Lad Substituted OK");
				params[verse].lad.check();
			}
			else
			{
				Log.i("+++","Lad still null, getting any first");
				params[verse].lad = App.getCommon().ladPool.isEmpty() ? null : App.getCommon().ladPool.getAll().get(0);
				if ( params[verse].lad != null )
				{
					Log.e("+++","assume Lad any");
					params[verse].lad.check();
				}
				else
					Log.e("+++","Lad still NULL");
			}

		}
	}

	/**
	 * Sets the time quant from the loop sample length. The rate ratio is a float division, and a
	 * result of 0 is replaced by 20 only after looper.changeSpeed has run.
	 */
	public void recountIfLoop(Voice v, OrchParams orch_params)
	{
		// Four bytes per frame: 705600 bytes give 176400 frames.
		long t_size = v.size / 4; // size in stereo 16 bit frames
        if ( v.fmt == null )
        {
            Log.e("+++","no Wav format info in voice "+v.name);
            return;
        }
        // With the engine and the file both at 44100, wav_ratio is 0.5, and tact_size 64 gives
        // 1000*0.5*176400/(44100*64) = 31.25, so time_quant becomes 31.
        float wav_ratio = ((float)SoundEngine.engine_sample_rate/v.fmt.rate/2.0f);
        orch_params.time_quant = (int)(1000.0f*wav_ratio*t_size/(SoundEngine.engine_sample_rate*orch_params.tact_size));
		App.getCommon().looper.changeSpeed();
		Log.i("+++","Time quant changed to "+orch_params.time_quant);
		if (orch_params.time_quant == 0)  orch_params.time_quant = 20; // Float to int problem protection
	}

    /**
     * Appends the man to the current verse only, at volume 100 and unmuted; the new man
     * also gets a global ManContext, even if one already exists for him.
     */
    public void addManRealtime(int manId)
    {
      int verse = verseIdx;
      int[] manIds = getParams(verse).manIds;

      // idx is the old length, so it addresses the slot that expand adds: manIds [3,7] become
      // [3,7,manId] with idx 2.
      int idx = manIds.length; // add to the last position
      getParams(verse).manIds = ArrayUtils.expand(manIds, 1);
      getParams(verse).manIds[idx] = manId;
      getParams(verse).volumes = ArrayUtils.append(getParams(verse).volumes, 100);
      getParams(verse).mutes   = ArrayUtils.expand(getParams(verse).mutes, 1);

      idx = man_contexts.length;
      man_contexts = ArrayUtils.expand(man_contexts, 1);
      man_contexts[idx] = new ManContext(manId);
    }

    /**
     * trigStatus later passes each status change to this callback, together with a result flag.
     */
    public void scedule(ResultCallback<Boolean> resultCallback)
    {
		sceduledTask = resultCallback;
    }

	private void trigStatus(boolean res)
	{
		Log.e("+++","orch Status changed:"+loaded);
		if ( sceduledTask != null)
			sceduledTask.onResult(loaded, res);
    }

	/**
	 * Forwards the end of a fragment to every man context with the current verse's params and
	 * context; endLine below does the same for the end of a line.
	 */
	public void endFragment()
	{
		for (ManContext man_context : man_contexts)
			man_context.endFragment(getParams(), getOrchContext());
	}
	public void endLine()
	{
		for (ManContext man_context : man_contexts)
			man_context.endLine(getParams(), getOrchContext());
	}

}

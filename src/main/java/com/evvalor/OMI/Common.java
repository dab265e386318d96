/*
 * Holds the shared services of the running app: pools for lads, voices, men and orchestras, the
 * looper, sound engine, event bus, status list, loader, random source and file storage, plus the
 * current orchestra. App creates one instance through getCommon, and other classes reach it there.
 * finish tears everything down and ends the process, while the locals methods hand the current
 * orchestra to the man pool.
 */
package com.evvalor.OMI;

import android.os.Environment;
import android.util.Log;

import com.evvalor.OMI.Orch.OrchLooper;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.Pools.LadPool;
import com.evvalor.OMI.Pools.ManPool;
import com.evvalor.OMI.Pools.OrchPool;
import com.evvalor.OMI.Pools.VoicePool;
import com.evvalor.audio.SoundEngine;
import com.evvalor.tools.AsyncLoader;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.FileStorage;
import com.evvalor.tools.OndyRandom;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.StatusPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Common {
	
	public static final int RANDOMIZE_LAD_IDX_NOT = 0;
	public static final int RANDOMIZE_LAD_IDX_MUTATE = 1;
	public static final int RANDOMIZE_LAD_IDX_SWITCH = 2;
	public static final int RANDOMIZE_LAD_IDX_INIT = 3;
	
	public static final int RANDOMIZE_MAN_IDX_NOT = 0;
	public static final int RANDOMIZE_MAN_IDX_MUTE = 1;
	public static final int RANDOMIZE_MAN_IDX_FIRE = 2;
	public static final int RANDOMIZE_MAN_IDX_MUTATE = 3;
	public static final int RANDOMIZE_MAN_IDX_INIT = 4;
	

	public static int[] RANDOMIZE_LAD = new int[3];
	public static int[] RANDOMIZE_MAN = new int[4];
	
	public static int INFLUENCE_LAD = 0;
	public static int INFLUENCE_MELODY = 0;
	public static int INFLUENCE_SPEED = 0;
	public static int INFLUENCE_RYTHM = 0;
	
	public static final boolean RECOUNT_SPEED_ONLOOP = false;
	
	/**
	 * Field initialisers run before this body, so the pools, looper, sound engine and random
	 * source already exist here.
	 */
	public Common() {
		orch = null;
		
		eventBus = new EventBus();
		asyncLoader = new AsyncLoader();
		statusPool = new StatusPool();
		fileStorage = new FileStorage();
	}

	public OrchLooper looper = new OrchLooper();
	
	public LadPool ladPool = new LadPool();
	public VoicePool voicePool = new VoicePool();
	public ManPool manPool = new ManPool();

	public int current_voice_id = -1;
	
	public Orchestre orch = null;
	
	public SoundEngine soundEngine = new SoundEngine();
	public EventBus eventBus;
	public StatusPool statusPool;
	public AsyncLoader asyncLoader;
	public OndyRandom random = new OndyRandom();
	public FileStorage fileStorage;
	public OrchPool orchPool = new OrchPool();
	
	/**
	 * The looper is stopped only when an orchestra is set; each service is then closed or cleared
	 * and its field set to null, and System.exit(0) ends the process, so this call does not return
	 * to its caller.
	 */
	public void finish() {

		
		if( orch != null ) looper.stop();
		
		if( soundEngine != null ) soundEngine.close();
		soundEngine = null;
		
		if( voicePool != null ) voicePool.clear();
		voicePool = null;

		if( ladPool != null ) ladPool.clear(); 
		ladPool = null;
		
		if( manPool != null ) manPool.clear();
		manPool = null;
		
		if( orchPool != null ) orchPool.clear();
		orchPool = null;
		
		if( random != null ) random.close();
		random = null;
		
		orch = null;
		
		System.exit(0);
	}

	public void saveLocals() {
		manPool.saveLocals(orch);
	}

	/**
	 * Passes whatever orch is current at call time; at startup App calls this before assigning the
	 * newly created Orchestre.
	 */
	public void loadLocals() {
		manPool.loadLocals(orch);
	}

	/**
	 * Requires orch to be non-null, since delLocal is called on it directly.
	 */
	public void clearLocals() {
		manPool.clearLocals(orch);
		orch.delLocal();
	}

	/**
	 * Returns null, not an empty list, when the folder is unreadable. Items get ids 0, 1, 2 in
	 * listing order, and names drop the last four characters, so "drums.orh" becomes "drums".
	 */
	public static List<PoolItem> getDir(String type) {
		List<PoolItem> l = new ArrayList<PoolItem>();
		File f = new File(Environment.getExternalStorageDirectory() + App.OMI_PATH + type);
		if( !f.canRead() ) {
			Log.e("+++","Path is invalid:"+Environment.getExternalStorageDirectory() + App.OMI_PATH + type);
			l = null;
		} else {
			File[] files = f.listFiles(); 
			int i=0;
			for( File inFile: files ) {
				PoolItem it = new PoolItem();
				it.fname = inFile.getName();
				it.name = it.fname.substring(0,it.fname.length()-4);
				it.id = i;
				l.add(it);
				i++;
			}
		}
		return l;
	}

}

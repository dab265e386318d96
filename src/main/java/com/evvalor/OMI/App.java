/*
 * Starts the application: it creates the shared Common on first use, initialises its sound engine
 * and asks file storage to check for data updates. When that check calls back, four pool files are
 * requested with one shared listener; each successful load fills its pool and sets a flag, and
 * only when all four flags are set does the listener pick the orchestra. It reads current.orh from
 * external storage when readable, otherwise takes the first orchestra in the pool, otherwise
 * builds a mock one. Other classes reach the instance and Common through getApp and getCommon.
 */
package com.evvalor.OMI;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.evvalor.Enums;
import com.evvalor.OMI.Orch.Note;
import com.evvalor.OMI.Orch.OrchContext;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.FileStorage;

import java.io.File;
import java.util.List;

public class App extends Application{
	private static final int BASE_BITRATE = 22050;
	
	/**
	 * Codes passed as the command to EventBus listeners; Main reacts to COMMAND_LOADING and
	 * COMMAND_VERSE_CHANGED.
	 */
	public static final int COMMAND_INIT = 0x57;
	public static final int COMMAND_PROGRESS = 0x58;
	public static final int COMMAND_STOP = 0x59;
	public static final int COMMAND_PHRASE_INFO = 0x5a;
	public static final int COMMAND_NOTE = 0x5b;
	public static final int COMMAND_LOADING = 0x5c;
	public static final int COMMAND_VERSE_CHANGED = 0x5d;
	
	/**
	 * File name under which Main saves the orchestra on exit and from which startup loads it.
	 */
	public static final String CURRENT_ORCH = "current.orh";
	
	public static Common common = null;
	
	
	public static final String HOST = "media.example";
	public static final String OMI_PATH = "/OMI/";
	public static final String OMI_URL = "http://media.example/data/";
	
	/**
	 * Set by the pool listener as each file loads; together they let the orchestra step run only
	 * after the last of the four loads, whatever their order.
	 */
	private boolean ladLoaded = false;
	private boolean manLoaded = false;
	private boolean orchLoaded = false;
	private boolean voiceLoaded = false;
	
	/**
	 * Synchronized lazy creation, so concurrent first calls share a single Common.
	 */
	public static synchronized Common getCommon() {
		if( common == null ) common = new Common();
		return common;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreate() {
		// Assigned first so getApp and alert work during the rest of startup, for example when
		// Main.calcScreen reads resources through getApp.
		app = this;
		
		super.onCreate();

		// Creates common, which the following lines use directly through the static field.
		getCommon();
		common.soundEngine.init(BASE_BITRATE,1);
		
		// The outer callback ignores its result and path; it only starts the four pool loads
		// below.
		common.fileStorage.checkDataUpdates(new FileStorage.FileLoadListener() {
			
			@Override
			public void fileLoaded(int result, String path) {
				
				FileStorage.FileLoadListener listener = new FileStorage.FileLoadListener() {
					
					@Override
					public void fileLoaded(int result, String path) {
						// A result of 0 counts as success; with any other result the flag stays
						// false, so that load never leads to the orchestra step.
						if( path.equals("ladPool.dat") && result == 0 ) {
							common.ladPool.load(path);
							ladLoaded = true;
						}
						if( path.equals("manPool.dat") && result == 0 ){
							common.manPool.load(path);
							manLoaded = true;
						}
						if( path.equals("orchPool.dat") && result == 0 ) {
							common.orchPool.load(path);
							orchLoaded = true;
						}
						if( path.equals("voicePool.dat") && result == 0 ){
							common.voicePool.load(path);
							voiceLoaded = true;
						}

						if( ladLoaded && manLoaded && orchLoaded && voiceLoaded ) {
							Log.i("+++","POOLS LOADED, now loading orch");
							
							// For example: external storage root + "/OMI/" + "ORCH/" +
							// "current.orh".
							String fullpath = Environment.getExternalStorageDirectory() + App.OMI_PATH + Enums.ORCH_PATH + CURRENT_ORCH;
							File orchFile = new File(fullpath);

							//Checking orch existence
							if( orchFile == null || !orchFile.canRead() ) {
								Log.i("+++","Loading default.orh...");
								
								//loading first orch
								List<Integer> l = common.orchPool.getIds();
								// The first id the pool lists is used; with a null or empty list a
								// mock orchestra is built instead.
								if( l != null && l.size() > 0 ) {
									Log.i("+++","Loading default.orh from pool...");
									common.orch = common.orchPool.get(l.get(0));
	
									common.orch.check("load default.orh");
								} else {
									Log.e("+++","Create mock orch...");
									common.orch = new Orchestre();
									common.orch.CreateMockOrch();
									
									common.orch.check("check mock.orh");
								}
							} else {
								Log.i("+++","Loading current.orh ...");

								// The local men join the man pool before the orchestra loads, since
								// it finds its men in that pool.
								common.loadLocals();
								common.orch = new Orchestre(CURRENT_ORCH);
								common.orch.LoadOrch();
								common.orch.check("launch app - load default");
							}
						}
					}
				};

				common.fileStorage.loadFile("ladPool.dat", "ladPool", listener);
				common.fileStorage.loadFile("manPool.dat", "manPool", listener);
				common.fileStorage.loadFile("orchPool.dat", "orchPool", listener);
				common.fileStorage.loadFile("voicePool.dat", "voicePool", listener);
			}
		});
		
		
		
	}

	private static App app = null;
	public static App getApp() { return app; }


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		common.finish();
		Log.i("+++","APP terminated");
		super.onTerminate();
	}

	
	/**
	 * Bundles an orchestra context and params, with a note only from the three-argument
	 * constructor; otherwise note stays null.
	 */
	public static class VisualizerObj {
		public OrchParams p;
		public OrchContext c;
		public Note note;
		public VisualizerObj(OrchContext context, OrchParams params) {
			c = context;
			p = params;
		}
		public VisualizerObj(OrchContext context, OrchParams params, Note note) {
			c = context;
			p = params;
			this.note = note;
		}
	}

	/**
	 * Carries a man id, phrase index, state index and text, defaulting to 0 and null.
	 */
	public static class VisualizerPhrase {
		public int manId = 0;
		public int phrase_idx = 0;
		public int state_idx = 0;
		public String info = null;
		public VisualizerPhrase(int manId, int phrase_idx, int state_idx, String info) {
			this.manId = manId;
			this.phrase_idx = phrase_idx;
			this.state_idx = state_idx;
			this.info = info;
		}
	}

	
	/**
	 * Uses the static app, so it works only after onCreate has run; the text is both logged and
	 * shown as a long toast.
	 */
	public static void alert(String text) {
		Log.i("+++","ALERT: "+text);
		Toast toast = Toast.makeText(app.getApplicationContext(), text, Toast.LENGTH_LONG);
		toast.show();
	}
	
}

/*
 * Holds the shared constant tables for genres, instrument roles, tempos, meters, scale keys and
 * storage folder names. Each name array is indexed by its matching int constants. The tempo and
 * meter tables are listed or searched by value, and makeMeterNameExt is the only method, reading
 * only the meters table.
 */
package com.evvalor;

public class Enums {
	public static final int APP_GENRE = 0;
	
	public static final int GENRE_ALL = 0;
	public static final int GENRE_DANCE = 1;
	public static final int GENRE_ROCK = 2;
	public static final int GENRE_JAH = 3;
	public static final int GENRE_JAZZ = 4;
	public static final int GENRE_LATINA = 5;
	public static final int GENRE_CLASSIC = 6;
	public static final int GENRE_TRANCE = 7;
	/**
	 * Indexed by the GENRE_ constants, so GenreNames[GENRE_JAZZ] is "Jazz"; a new genre needs its
	 * constant and its name at the same position.
	 */
	public static final String[] GenreNames = new String[]{ "Any","Dance","Rock","Reggey","Jazz","Latina","Classics","Trance & Ambient" };

	public static final int ROLE_ANY = 0;
	public static final int ROLE_BASSDRUM = 1;
	public static final int ROLE_SNARE = 2;
	public static final int ROLE_DRUM = 3;
	public static final int ROLE_HIHAT = 4;
	public static final int ROLE_BASS = 5;
	public static final int ROLE_SOLO = 6;
	public static final int ROLE_PAD = 7;
	public static final int ROLE_ARPEGGIO = 8;
	public static final int ROLE_SFX = 9;
	public static final int ROLE_LOOP = 10;
	/**
	 * Indexed by the ROLE_ constants 0 to 10, so RoleNames[ROLE_HIHAT] is "HIHAT"; both lists must
	 * keep the same order.
	 */
	public static final String[] RoleNames = new String[]{ "ANY", "BASSDRUM", "SNARE", "DRUM","HIHAT","BASS","SOLO","PAD","ARPEGGIO","SFX","LOOP" };

	public static final int PIANO_ID = 25527;
	public static final int SCRATCH_ID = 100099;
	public static final int SINE_ID = 600666;
	
	/**
	 * A named tempo whose name carries the bpm in parentheses for display, while bpm holds the
	 * same number as an int.
	 */
	public static class Tempo{
		public Tempo(String name, int bpm) {
			this.name = name;
			this.bpm = bpm;
		}
		public String name;
		public int bpm;
	}
	
	/**
	 * Entries run in rising bpm from 44 to 196, and each name ends with its own bpm.
	 */
	public static Tempo[] tempos = new Tempo[]{
		new Tempo("grave (44bpm)",44),
		new Tempo("largo (48)",48),
		new Tempo("largamente (50)",50),
		new Tempo("adagio (52)",52),
		new Tempo("lento (54)",54),
		new Tempo("lentamente (56)",56),
		new Tempo("larghetto (58)",58), 
		new Tempo("andante assai (61)",61),
		new Tempo("adagietto (63)",63),
		new Tempo("andante (65)",65),
		new Tempo("andante maestoso (67)",67),
		new Tempo("andante mosso (69)",69),
		new Tempo("comodo, comodamente (71)",71),
		new Tempo("andante non troppo (73)",73),
		new Tempo("andante con moto (76)",76),
		new Tempo("andantino (80)",80),
		new Tempo("moderato assai (84)",84), 
		new Tempo("moderato (88)",88), 
		new Tempo("con moto (92)",92), 
		new Tempo("allegretto moderato (96)",96), 
		new Tempo("allegretto (100)",100),
		new Tempo("allegretto mosso (104)",104),
		new Tempo("animato (108)",108),
		new Tempo("animato assai (112)",112),
		new Tempo("allegro moderato (117)",117),
		new Tempo("tempo di marcia (119)",119),
		new Tempo("allegro tranquillo (121)",121),
		new Tempo("allegro non troppo (124)",124),
		new Tempo("allegro (132)",132),
		new Tempo("allegro molto (149)",149),
		new Tempo("allegro assai (156)",156),
		new Tempo("allegro animato (164)",164),
		new Tempo("allegro vivace (172)",172),
		new Tempo("vivo, vivace (180)",180),
		new Tempo("presto (192)",192),
		new Tempo("prestissimo (196)",196),
	};
	
	/**
	 * A meter value paired with a descriptive name, which is an empty string for values that have
	 * none.
	 */
	public static class Meter{
		public Meter(int value, String extName) {
			this.value = value;
			this.extName = extName;
		}
		public int value;
		public String extName;
	}
	/**
	 * Values rise from 16 to 120 and each appears once, so a lookup by value finds at most one
	 * entry.
	 */
	public static Meter[] meters = new Meter[]{
		new Meter(16,""),
		new Meter(24,""),
		new Meter(28,"Chetvorno horo"),
		new Meter(32,"March"),
		new Meter(36,"Daychovo horo"),
		new Meter(40,"Paydushko horo"),
		new Meter(44,"Traichovo horo"),
		new Meter(48,"Walz"),
		new Meter(52,"Krivo plovdivsko horo"),
		new Meter(56,"Lesnoto horo"),
		new Meter(60,"Buchimish"),
		new Meter(64,"Rock, Pop"),
		new Meter(72,"Svornato, Varnensko Horo"),
		new Meter(80,"Take Five"),
		new Meter(88,"Acano mlada nevesto"),
		new Meter(96,""),
		new Meter(104,"Horo"),
		new Meter(112,""),
		new Meter(120,""),
	};
	/**
	 * Scans meters in order and returns the name of the entry whose value equals val, e.g. 48
	 * gives "Walz"; a value not in the table, such as 20, gives "", the same as a listed value
	 * with an empty name, such as 16.
	 */
	public static String makeMeterNameExt(int val) {
		for(int i=0; i<meters.length; i++) {
			if( meters[i].value == val ) 
				return meters[i].extName;
		}
		return "";
	}
	/**
	 * Twelve key names, one per semitone from C at index 0 to H at index 11, in the German naming
	 * where H stands for B.
	 */
	public static final String[] ScaleKeyNames = new String[] {"C","C#","D","D#","E","F","F#","G","G#","A","A#","H"};

	/**
	 * Folder names with a trailing slash, appended after App.OMI_PATH under external storage; App
	 * builds the orchestra file path from ORCH_PATH this way.
	 */
	public static final String VOICE_PATH = "SAMPLES/";
	public static final String MEN_PATH = "BANDMEN/";
	public static final String ORCH_PATH = "ORCH/";
	
}

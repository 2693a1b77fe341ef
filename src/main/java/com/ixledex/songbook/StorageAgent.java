/*
 * StorageAgent keeps a song library of MIDI files: each import copies a file into the app's
 * private files folder and stores its settings as a row in a SQLite Library table, while named
 * lists are kept in a List table joined to songs through ListItem rows. getInstance hands out the
 * single shared object, and open(context) must run before any other method because it sets the
 * database helper and the folder path. getLibrary and getListItems both replace a shared cache,
 * loadedItems plus itemMap, which getItem reads, so getItem only sees songs from whichever of the
 * two ran last.
 */
package com.ixledex.songbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class StorageAgent {
	
	private static final String DATABASE_NAME = "library.db";
	/**
	 * onUpgrade only reruns the CREATE TABLE IF NOT EXISTS statements, so raising this number adds
	 * missing tables but never changes columns of tables that already exist.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static final String LIBRARY = "Library";
	private static final String LIST = "List";
	private static final String LISTITEM = "ListItem";
	
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String ARTIST = "artist";
	private static final String TRACK = "track";
	private static final String BASS = "bass";
	private static final String OCTAVE = "octave";
	private static final String BARWIDTH = "barwidth";
	private static final String CLEF = "clef";
	private static final String SPEED = "speed";
	private static final String FILE = "file";
	private static final String TRANSPOSE = "transpose";
	private static final String DENSITY = "density";
	private static final String INSTRUMENT = "instrument";
	private static final String GUITAR_OCTAVE = "guitaroctave";
	
	private static final String LISTID = "listid";
	private static final String SONGID = "songid";
	
	/**
	 * addSong and updateSong put every column, so the bass, speed and density defaults apply only
	 * to inserts that leave those columns out.
	 */
	private static final String CREATE_LIBRARY = "CREATE TABLE IF NOT EXISTS " + LIBRARY + " (" + 
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			TITLE + " TEXT, " + 
			ARTIST + " TEXT, " + 
			TRACK + " INTEGER, " + 
			BASS + " INTEGER DEFAULT -1, " + 
			OCTAVE + " INTEGER, " + 
			BARWIDTH + " INTEGER, " +
			CLEF + " INTEGER, " +
			SPEED + " REAL default 1.0, " + 
			TRANSPOSE + " INTEGER, " + 
			INSTRUMENT + " INTEGER, " + 
			GUITAR_OCTAVE + " INTEGER, " + 
			DENSITY + " REAL default 0.0, " + 
			FILE + " TEXT" + ")";
	
	/**
	 * The UNIQUE title is what makes addList return -1 when a list with the same name is already
	 * stored.
	 */
	private static final String CREATE_LIST = "CREATE TABLE IF NOT EXISTS " + LIST + " (" + 
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			TITLE + " TEXT UNIQUE" + ")";
	
	/**
	 * There is no key or uniqueness here, so the same list and song pair can be stored more than
	 * once; the queries below use DISTINCT and IN, so such duplicates never produce a song or list
	 * twice.
	 */
	private static final String CREATE_LISTITEM = "CREATE TABLE IF NOT EXISTS " + LISTITEM + " (" + 
			LISTID + " INTEGER, " + 
			SONGID + " INTEGER)";
	
	private static final String LIST_QUERY = "SELECT " + ID + ", " + TITLE + " FROM " + LIST + " ORDER BY " + TITLE + " COLLATE NOCASE ASC";
	
	/**
	 * The column order must match the indexes 0 to 13 read in getListItems. Sorting is by title,
	 * then empty artists after named ones, then artist; for example "Aria" by "Bach" comes before
	 * "Aria" with artist "".
	 */
	private static final String LISTITEM_QUERY = "SELECT " + 
			ID + ", " + 
			TITLE + ", " + 
			ARTIST + ", " + 
			TRACK + ", " + 
			BASS + ", " + 
			OCTAVE + ", " + 
			BARWIDTH + ", " + 
			CLEF + ", " + 
			SPEED + ", " + 
			TRANSPOSE + ", " + 
			INSTRUMENT + ", " + 
			GUITAR_OCTAVE + ", " + 
			DENSITY + ", " + 
			FILE + " FROM " + LIBRARY + 
			" WHERE " + ID + " IN (SELECT DISTINCT " + SONGID + " FROM " + LISTITEM + " WHERE " + LISTID + " = ?)" +
			" ORDER BY " + TITLE + " COLLATE NOCASE ASC, CASE WHEN " + ARTIST + " IS \"\" THEN 1 ELSE 0 END, " + ARTIST + " COLLATE NOCASE ASC";
	
	private static final String LIST_BY_SONG_QUERY = "SELECT " + ID + ", " + TITLE + " FROM " + LIST + 
			" WHERE " + ID + " IN (SELECT DISTINCT " + LISTID + " FROM " + LISTITEM + " WHERE " + SONGID + " = ?)" + 
			" ORDER BY " + TITLE + " COLLATE NOCASE ASC";
	
	/**
	 * Same columns and order as LISTITEM_QUERY, so getLibrary can read either this or ARTIST_QUERY
	 * with one set of indexes.
	 */
	private static final String TITLE_QUERY = "SELECT " + 
			ID + ", " + 
			TITLE + ", " + 
			ARTIST + ", " + 
			TRACK + ", " + 
			BASS + ", " +
			OCTAVE + ", " +
			BARWIDTH + ", " +
			CLEF + ", " +
			SPEED + ", " +
			TRANSPOSE + ", " +
			INSTRUMENT + ", " + 
			GUITAR_OCTAVE + ", " + 
			DENSITY + ", " + 
			FILE + " FROM " + LIBRARY + 
			" ORDER BY " + TITLE + " COLLATE NOCASE ASC, CASE WHEN " + ARTIST + " IS \"\" THEN 1 ELSE 0 END, " + ARTIST + " COLLATE NOCASE ASC";
	
	/**
	 * Rows with an empty artist sort after every named artist, not just within one title; within
	 * one artist, titles are ordered case-insensitively.
	 */
	private static final String ARTIST_QUERY = "SELECT " + 
			ID + ", " + 
			TITLE + ", " + 
			ARTIST + ", " + 
			TRACK + ", " + 
			BASS + ", " +
			OCTAVE + ", " +
			BARWIDTH + ", " +
			CLEF + ", " +
			SPEED + ", " +
			TRANSPOSE + ", " +
			INSTRUMENT + ", " + 
			GUITAR_OCTAVE + ", " + 
			DENSITY + ", " + 
			FILE + " FROM " + LIBRARY +  
			" ORDER BY CASE WHEN " + ARTIST + " IS \"\" THEN 1 ELSE 0 END, " + ARTIST + " COLLATE NOCASE ASC, " + TITLE + " COLLATE NOCASE ASC";
	
	/**
	 * Null until open is called; every database method dereferences it.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean chordDetection;
	
	private String libFolder;
	
	/**
	 * The same list object that getLibrary or getListItems returned to its caller, so changes the
	 * caller makes to that list are what getItem later sees.
	 */
	private ArrayList<SongItem> loadedItems;
	// Maps song id to its index in loadedItems
	private Hashtable<Long, Integer> itemMap = new Hashtable<Long, Integer>();
	
	/**
	 * volatile lets the unsynchronized first check in getInstance see a fully built object
	 * published by another thread.
	 */
	private static volatile StorageAgent uniqueInstance = null;
	
	private StorageAgent() {
		
	}
	
	/**
	 * Double-checked locking: the lock is taken only while no instance exists, and the second
	 * check stops two threads that both passed the first from creating two instances.
	 */
	public static StorageAgent getInstance() {
		if (uniqueInstance == null) {
			synchronized (StorageAgent.class) {
				if (uniqueInstance == null) uniqueInstance = new StorageAgent();
			}
		}
		
		return uniqueInstance;
	}
	
	/**
	 * Each call builds a new helper; libFolder is the app's internal files directory, where
	 * imported copies live and where getRealFilePath resolves short names.
	 */
	public void open(Context context) {
		dbHelper = new DatabaseHelper(context);
		libFolder = context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Copies the stream into the library folder under a fresh name and inserts a Library row. The
	 * row keeps only the short name; getRealFilePath rebuilds the full path. When the copy fails,
	 * the partial file is removed, no row is added and null is returned.
	 */
	public SongItem importNewSong(InputStream is, String fName) {
		
		// Strip extension
		if (fName.contains(".")) fName = fName.substring(0, fName.lastIndexOf('.'));
		// Prepend date
		String newFName = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US).format(new Date()) + "_" + fName + ".mid";
		
		File outFile = new File(libFolder, newFName);
		// Both the caller's stream and the output are closed here, even on success, so the caller
		// must not reuse the stream afterwards.
		try (is; FileOutputStream os = new FileOutputStream(outFile)) {
			byte[] buf = new byte[1024];
			int readBytes;
			
			while ((readBytes = is.read(buf)) > 0) {
				os.write(buf, 0, readBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			outFile.delete();
			return null;
		}
		
		SongItem newItem = new SongItem(newFName);
		
		// fName has already lost its last extension, so a second dot strips again: "Song.v2.mid"
		// is stored as "..._Song.v2.mid" but gets the title "Song".
		int dot = fName.lastIndexOf('.');
		if (dot > 0) newItem.setTitle(fName.substring(0, dot));
		else newItem.setTitle(fName);
		
		// The id is the new Library row id, or -1 when SQLiteDatabase.insert fails.
		newItem.setSongId(addSong(newItem));
		
		return newItem;
	}
	
	/**
	 * Same as the stream import, but reads from a path; null when the copy fails.
	 */
	public SongItem importNewSong(String origPath) {
		File origFile = new File(origPath);
		
		String origFileBase = origFile.getName();
		// Strip extension
		if (origFileBase.contains(".")) origFileBase = origFileBase.substring(0, origFileBase.lastIndexOf('.'));
		// Prepend date
		String newFName = new SimpleDateFormat("yyyyMMdd-HHmmssSSS", Locale.US).format(new Date()) + "_" + origFileBase + ".mid";
		
		File outFile = new File(libFolder, newFName);
		// A path that does not exist or is a directory makes FileInputStream throw, which lands in
		// the catch and returns null.
		try (FileInputStream fis = new FileInputStream(origFile); FileOutputStream os = new FileOutputStream(outFile)) {
			byte[] buf = new byte[1024];
			int readBytes;
			
			while ((readBytes = fis.read(buf)) > 0) {
				os.write(buf, 0, readBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			outFile.delete();
			return null;
		}
		
		SongItem newItem = new SongItem(newFName);
		
		// Same title rule as the stream import: "a.b.mid" becomes base "a.b" and title "a".
		int dot = origFileBase.lastIndexOf('.');
		if (dot > 0) newItem.setTitle(origFileBase.substring(0, dot));
		else newItem.setTitle(origFileBase);
		
		newItem.setSongId(addSong(newItem));
		
		return newItem;
	}
	
	/**
	 * Walks the folder tree depth first, importing every file whose name ends in ".mid" in any
	 * letter case. Every run makes new timestamped copies and rows, so scanning the same folder
	 * twice adds each song again.
	 */
	public void importSdcardSongs(Context context, String path) {
		Log.d("Songbook+", "Checking SDCard: " + path);
		
		File sdcardFolder = new File(path);
		File[] sdcardFiles = sdcardFolder.listFiles();
		// listFiles returns null when the path is not a readable directory, which ends this branch
		// of the walk.
		if (sdcardFiles == null) return;
		for (int i = 0; i < sdcardFiles.length; i++) {
			String tmpPath = sdcardFiles[i].getAbsolutePath();
			Log.d("Songbook+", "importing: " + tmpPath);
			if (tmpPath.toLowerCase().endsWith(".mid")) {
				importNewSong(tmpPath);
			} else if (sdcardFiles[i].isDirectory()) {
				importSdcardSongs(context, sdcardFiles[i].getAbsolutePath());
			}
		}
	}
	
	/**
	 * "unknown artist" is stored as an empty string so the sort queries place it after named
	 * artists. Returns the row id, or -1 when the insert fails.
	 */
	public long addSong(SongItem anItem) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TITLE, anItem.getTitle());
		values.put(ARTIST, anItem.getArtist().equals("unknown artist") ? "" : anItem.getArtist());
		values.put(TRACK, anItem.getTrebleTrack());
		values.put(BASS, anItem.getBassTrack());
		values.put(OCTAVE, anItem.getOctave());
		values.put(BARWIDTH, anItem.getBarWidth());
		values.put(CLEF, anItem.getClef());
		values.put(SPEED, anItem.getSpeed());
		values.put(TRANSPOSE, anItem.getTranspose());
		values.put(INSTRUMENT, anItem.getInstrument());
		values.put(GUITAR_OCTAVE, anItem.getGuitarOctave());
		values.put(DENSITY, anItem.getDensity());
		values.put(FILE, anItem.getFilename());
		
		long newRowId = db.insert(LIBRARY, null, values);
		
		return newRowId;
	}
	
	/**
	 * Matches the row by the item's song id and overwrites every column, file name included.
	 */
	public void updateSong(SongItem anItem) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TITLE, anItem.getTitle());
		values.put(ARTIST, anItem.getArtist().equals("unknown artist") ? "" : anItem.getArtist());
		values.put(TRACK, anItem.getTrebleTrack());
		values.put(BASS, anItem.getBassTrack());
		values.put(OCTAVE, anItem.getOctave());
		values.put(BARWIDTH, anItem.getBarWidth());
		values.put(CLEF, anItem.getClef());
		values.put(SPEED, anItem.getSpeed());
		values.put(TRANSPOSE, anItem.getTranspose());
		values.put(INSTRUMENT, anItem.getInstrument());
		values.put(GUITAR_OCTAVE, anItem.getGuitarOctave());
		values.put(DENSITY, anItem.getDensity());
		values.put(FILE, anItem.getFilename());
		
		db.update(LIBRARY, values, ID + " = ?", new String[] {String.valueOf(anItem.getSongId())});
	}
	
	/**
	 * sortByTitle picks TITLE_QUERY or ARTIST_QUERY. Besides returning the list, it replaces the
	 * getItem cache: with rows A, B and C, itemMap becomes {idA=0, idB=1, idC=2}.
	 */
	public ArrayList<SongItem> getLibrary(boolean sortByTitle) {
		ArrayList<SongItem> libraryList = new ArrayList<SongItem>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sortByTitle ? TITLE_QUERY : ARTIST_QUERY, null);
		
		// Cleared first so ids from an earlier load cannot point at wrong positions in the new
		// list.
		itemMap.clear();
		if (cursor.moveToFirst()) {
			int i = 0;
			
			do {
				// Index 13 is the file column; the other indexes follow the SELECT order shared by
				// all three song queries.
				SongItem anItem = new SongItem(cursor.getString(13));
				anItem.setSongId(cursor.getLong(0));
				anItem.setTitle(cursor.getString(1));
				anItem.setArtist(cursor.getString(2));
				anItem.setTrebleTrack(cursor.getInt(3));
				anItem.setBassTrack(cursor.getInt(4));
				anItem.setOctave(cursor.getInt(5));
				anItem.setBarWidth(cursor.getInt(6));
				anItem.setClef(cursor.getInt(7));
				anItem.setSpeed(cursor.getDouble(8));
				anItem.setTranspose(cursor.getInt(9));
				anItem.setInstrument(cursor.getInt(10));
				anItem.setGuitarOctave(cursor.getInt(11));
				anItem.setDensity(cursor.getFloat(12));
				
				libraryList.add(anItem);
				itemMap.put(anItem.getSongId(), i++);
			} while (cursor.moveToNext());
		}
		cursor.close();
		loadedItems = libraryList;
		return libraryList;
	}
	
	/**
	 * Removes only the Library row; ListItem rows for it and the copied file stay, and list
	 * queries skip the song because they select from Library. The getItem cache is not updated.
	 */
	public void deleteSong(SongItem anItem) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(LIBRARY, ID + " = ?", new String[] {String.valueOf(anItem.getSongId())});
	}
	
	public ArrayList<ListItem> getList() {
		ArrayList<ListItem> listArr = new ArrayList<ListItem>(); 
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor listCursor = db.rawQuery(LIST_QUERY, null);
		if (listCursor.moveToFirst()) {
			do {
				ListItem anItem = new ListItem();
				anItem.setListId(listCursor.getLong(0));
				anItem.setTitle(listCursor.getString(1));
				listArr.add(anItem);
			} while (listCursor.moveToNext());
		}
		listCursor.close();
		
		return listArr;
	}
	
	/**
	 * Returns the new list id, or -1 when insertOrThrow hits the UNIQUE title constraint.
	 */
	public long addList(String inTitle) {	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TITLE, inTitle);
		
		long newRowId = 0;
		try {
			newRowId = db.insertOrThrow(LIST, null, values);
		} catch (SQLiteConstraintException sce) {
			newRowId = -1;
			sce.printStackTrace();
		}
		
		return newRowId;
	}
	
	/**
	 * Item rows are removed only when a list row was actually deleted, so an unknown id changes
	 * nothing.
	 */
	public void deleteList(long listId) {	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.delete(LIST, ID + " = ?", new String[] {String.valueOf(listId)}) > 0) {
			db.delete(LISTITEM, LISTID + " = ?", new String[] {String.valueOf(listId)});
		}
	}
	
	public void renameList(long listId, String newTitle) {	
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TITLE, newTitle);
		db.update(LIST, values, ID + " = ?", new String[] {String.valueOf(listId)});
	}
	
	/**
	 * Replaces the getItem cache like getLibrary does, so afterwards getItem finds only songs in
	 * this list.
	 */
	public ArrayList<SongItem> getListItems(long listId) {	
		ArrayList<SongItem> songArr = new ArrayList<SongItem>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(LISTITEM_QUERY, new String[] {String.valueOf(listId)});
		
		itemMap.clear();
		
		if (cursor.moveToFirst()) {
			int i = 0;
			
			do {
				SongItem anItem = new SongItem(cursor.getString(13));
				anItem.setSongId(cursor.getLong(0));
				anItem.setTitle(cursor.getString(1));
				anItem.setArtist(cursor.getString(2));
				anItem.setTrebleTrack(cursor.getInt(3));
				anItem.setBassTrack(cursor.getInt(4));
				anItem.setOctave(cursor.getInt(5));
				anItem.setBarWidth(cursor.getInt(6));
				anItem.setClef(cursor.getInt(7));
				anItem.setSpeed(cursor.getDouble(8));
				anItem.setTranspose(cursor.getInt(9));
				anItem.setInstrument(cursor.getInt(10));
				anItem.setGuitarOctave(cursor.getInt(11));
				anItem.setDensity(cursor.getFloat(12));
				
				songArr.add(anItem);
				
				itemMap.put(anItem.getSongId(), i++);
			} while(cursor.moveToNext());
		}
		cursor.close();
		loadedItems = songArr;
		
		return songArr;
	}
	
	/**
	 * No duplicate check; adding a song already in the list adds another row, which the DISTINCT
	 * in the queries hides.
	 */
	public long addListItem(long songId, long listId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LISTID, listId);
		values.put(SONGID, songId);
		
		long newRowId = db.insert(LISTITEM, null, values);
		
		return newRowId;
	}
	
	/**
	 * Deletes every row matching both ids, so duplicated pairs are removed together.
	 */
	public void deleteListItem(long songId, long listId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(LISTITEM, LISTID + " = ? AND " + SONGID + " = ?", new String[] {String.valueOf(listId), String.valueOf(songId)});
	}
	
	/**
	 * Returns the lists that contain the song, ordered by title ignoring case; empty when the song
	 * is in none.
	 */
	public ArrayList<ListItem> getListBySongId(long songId) {
		ArrayList<ListItem> listBySong = new ArrayList<ListItem>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor listCursor = db.rawQuery(LIST_BY_SONG_QUERY, new String[] {String.valueOf(songId)});
		if (listCursor.moveToFirst()) {
			do {
				ListItem anItem = new ListItem();
				anItem.setListId(listCursor.getLong(0));
				anItem.setTitle(listCursor.getString(1));
				listBySong.add(anItem);
			} while (listCursor.moveToNext());
		}
		listCursor.close();
		
		return listBySong;
	}
	
	/**
	 * Turns a short name stored in the file column into a full path under libFolder; needs open to
	 * have run.
	 */
	public String getRealFilePath(String shortFn) {
		File fullPath = new File(libFolder, shortFn);
		return fullPath.getAbsolutePath();
	}
	
	/**
	 * An id not in itemMap makes get return null, and unboxing it into int throws
	 * NullPointerException, as does any call made before the first load.
	 */
	public SongItem getItem(long songId) {
		int i = itemMap.get(songId);
		return loadedItems.get(i);
	}
	
	public boolean isChordDetection() {
		return chordDetection;
	}

	public void setChordDetection(boolean chordDetection) {
		this.chordDetection = chordDetection;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_LIBRARY);
			db.execSQL(CREATE_LIST);
			db.execSQL(CREATE_LISTITEM);
		}

		/**
		 * Rerunning onCreate leaves existing tables and their data as they are, because each
		 * statement uses IF NOT EXISTS.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}
}

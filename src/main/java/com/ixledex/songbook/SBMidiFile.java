/*
 * Turns a song's MIDI file into the data the rest of the app reads: treble and bass note lists,
 * lyrics, time-signature and tempo segments, track infos, a guessed key and optional chords. It
 * also writes a speed-scaled, transposed copy of the file for playback. loadItem decodes the file
 * once and calls parse. parse first builds the time-signature segments from track 0, which every
 * later music-time and bar lookup walks, then splits mixed-channel tracks, picks treble and bass
 * tracks, reads and groups notes, and guesses the key and chords. firstLoading limits the one-time
 * steps to the first load, while tempos, notes, key and chords are rebuilt on every load.
 */
package com.ixledex.songbook;

import android.net.Uri;
import android.util.Log;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.CopyrightNotice;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TextualMetaEvent;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;
import com.leff.midi.util.MetronomeTick;
import com.leff.midi.util.MidiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

public class SBMidiFile {
	private SBMetaInfo metaInfo = null;
	private ArrayList<SBNote> notesTreble = null;
	private ArrayList<SBNote> notesBass = null;
	private ArrayList<SBLyrics> notesLyrics = null;
	private ArrayList<SBTimeSignature> timeSignatures = null;
	private ArrayList<SBTrackInfo> trackInfos = null;
	private ArrayList<SBTempoInfo> tempoInfos = null;
	/**
	 * Ticks per quarter note, used by every tick conversion; 480 holds only until parse replaces
	 * it with the file's resolution.
	 */
	private int ppq = 480;
	private MidiFile midi;
	private SongItem songItem;
	private boolean firstLoading;
	private String tempDir ;
	/**
	 * Largest rounded event time over all tracks, filled on the first parse; it sizes the chord
	 * grids and closes the open-ended final time signature in is4based.
	 */
	private double lastTimestamp;
	/**
	 * Set once any track has been split by channel; the chord guessers then skip the mixed source
	 * tracks.
	 */
	private boolean isMultipleChannel;
	/**
	 * Compares timestamps only, so simultaneous notes compare as 0. Collections.sort is stable, so
	 * they keep their event order, and sortNotes relies on that when it makes the last of a group
	 * the carrier.
	 */
	static class SBNoteCompare implements Comparator<SBNote> {
	    public int compare(SBNote o1, SBNote o2) {
	        if(o1.getTimestamp() > o2.getTimestamp())
	            return 1;
	        else if(o1.getTimestamp() == o2.getTimestamp())
	            return 0;
	        else
	            return -1;
	    }
	}
	/**
	 * Creates empty containers so the getters and releaseMidi work before any load; nothing is
	 * read until loadItem.
	 */
	public SBMidiFile(SongItem si) {
		songItem = si;
		
		metaInfo = new SBMetaInfo();
		trackInfos = new ArrayList<SBTrackInfo>();
		notesTreble = new ArrayList<SBNote>();
		notesBass = new ArrayList<SBNote>();
		notesLyrics = new ArrayList<SBLyrics>();
		timeSignatures = new ArrayList<SBTimeSignature>();
		tempoInfos = new ArrayList<SBTempoInfo>();
		firstLoading = true;
		midi = null;
		tempDir = null;
		lastTimestamp = 0;
		copyright = "";
		chords = new ArrayList<Chord>();
	}

	/**
	 * Drops the parsed data and the song reference. Afterwards every list getter returns null and
	 * loadItem cannot run again, so the object must not be reused.
	 */
	public void releaseMidi() {
		midi = null;
		songItem = null;

		metaInfo.releaseMetaInfo();
		metaInfo = null;

		trackInfos.clear();
		trackInfos = null;

		notesTreble.clear();
		notesTreble = null;
		
		notesBass.clear();
		notesBass = null;

		notesLyrics.clear();
		notesLyrics = null;

		timeSignatures.clear();
		timeSignatures = null;

		tempoInfos.clear();
		tempoInfos = null;
		
		chords.clear();
		chords = null;
		
		isMultipleChannel = false;
	}

	/**
	 * Opens and decodes the file only on the first call; a failed read leaves midi null, skips
	 * parsing and leaves every list empty. Later calls reuse the same decoded MidiFile, including
	 * any per-channel tracks appended by an earlier split, so stored track indices stay valid.
	 */
	public void loadItem() {
		if (firstLoading) {
			String filename = StorageAgent.getInstance().getRealFilePath(songItem.getFilename());
			
			File file = new File(filename);
			Log.d("profile", "start midi file open...");
			// Open the file
			try (FileInputStream fileInput = new FileInputStream(file)) {
				midi = new MidiFile(fileInput);
			} catch (IOException e) {
				e.printStackTrace(); 
			}
			Log.d("profile", "end midi file open...");
		}
		
		if (midi != null)
			parse();
	}

	/**
	 * Must be called with an existing directory before getPlayFileUri, because makePlayFile
	 * creates its temp file there.
	 */
	public void setTempDirectory(String dir) {
		tempDir = dir;
	}
	
	/**
	 * Builds a fresh playback file on every call and returns null when reading or writing fails.
	 */
	public Uri getPlayFileUri() {
		String temppath = makePlayFile();
		
		return temppath == null ? null : Uri.fromFile(new File(temppath));
	}
	
	/**
	 * The order of steps matters. timeSignatures must exist before any getMusicTimestamp call, the
	 * track choice before readTrack, treble notes before the key guess, and the key before chord
	 * guessing, which passes it to ChordGuesser.
	 */
	private void parse() {
		// Read midi.
		ArrayList<MidiTrack> tracks = midi.getTracks();
		Log.d("Songbook+", "track count = " + tracks.size());

		if (tracks.size() == 0)
			return;
		
		int size = 0;
		ppq = midi.getResolution();
		// Converts ticks to music time under its current time signature; it starts with a default
		// TimeSignature and is switched as each one is read.
		MetronomeTick tick = new MetronomeTick(new TimeSignature(), ppq);
		Tempo t = null;
		
		Log.d("profile", "start tempo parsing...");
		tempoInfos.clear();
		double prevtime = 0;
		int duration_ms = 0;
		// prevticks and prevtime mark the start of the time-signature segment being built.
		// prevtempoticks and duration_ms mark the start tick and accumulated milliseconds of the
		// tempo segment. mpqn starts at the MIDI default of 500000 microseconds per quarter note.
		long prevticks = 0, prevtempoticks = 0, duration_tick = 0;
		int mpqn = 500000;
		long ticks;
		// Holds the tick of the first time signature once one is seen, and is subtracted in every
		// segment gap computed below.
		long barticks = -1;
		int bar = 0;
		
		// Only track 0 is scanned for time signatures and tempos.
		Iterable<MidiEvent> events = tracks.get(0).getEvents();
		for (MidiEvent event : events) {
			// Time signatures are collected only on the first load; later loads keep the list
			// built then.
			if (firstLoading && event instanceof TimeSignature) {
				if (barticks == -1)
					barticks = event.getTick();
				
				// The new segment starts at the previous segment's start plus the music time of
				// the tick gap, measured while the previous signature is still set on tick.
				double cur = prevtime + tick.getMusicTime(event.getTick()-prevticks-barticks);
				TimeSignature tse = (TimeSignature) event;
				SBTimeSignature ts = new SBTimeSignature(cur, tse.getNumerator(), tse.getRealDenominator(), tse);
				ts.setStartTicks(event.getTick());
				// Closing the previous segment sets its duration and end tick, which
				// getMusicTimestamp and getBar4Timestamp depend on; the final segment is never
				// closed here.
				if (timeSignatures.size() > 0) {
					SBTimeSignature prev = timeSignatures.get(timeSignatures.size()-1);
					prev.setDuration(cur - prevtime);
					prev.setEndTicks(event.getTick());
					
					// The new segment's first bar is the previous bar plus the previous duration
					// divided by its bar length, rounded. For example, a 4/4 segment lasting 32.0
					// adds 8 bars, and a 6/8 segment lasting 12.0 (bar length 3.0) adds 4.
					ts.setBar(bar + (int) Math.round(prev.getDuration() / getBeatsinbar(prev)));
					bar = ts.getBar();
				}
				timeSignatures.add(ts);
				prevticks = event.getTick();
				prevtime = cur;
				// Switched only after cur is computed, so the gap above is measured in the old
				// signature.
				tick.setTimeSignature(tse);
			} else if (event instanceof Tempo) {
				// A new Tempo is built, so the speed-scaled bpm does not alter the event inside
				// midi; with speed 2.0 the bpm doubles and the mpqn halves.
				t = new Tempo(event.getTick(), event.getDelta(), ((Tempo)event).getMpqn());
				t.setBpm(t.getBpm() * (float) songItem.getSpeed());
				ticks = t.getTick();
				// Example at 480 ppq: a tempo change at tick 960 after the default 500000 mpqn
				// adds 960*500000/480/1000 = 1000 ms, so its segment starts at 1000 ms.
				duration_tick = ticks - prevtempoticks;
				// the previous tempo applies up to this event
				duration_ms += (int) MidiUtil.ticksToMs(duration_tick, mpqn, ppq);
				mpqn = t.getMpqn();
				SBTempoInfo sbt = new SBTempoInfo(mpqn, ticks, duration_ms);
				// Each entry records a segment's mpqn, start tick and start time in milliseconds,
				// in file order; getMsToTicks and getTicksToMs search these entries.
				tempoInfos.add(sbt);
				prevtempoticks = ticks;
			}
		}
		
		// A file without time signatures gets one 4/4 segment at time 0, so the timestamp and bar
		// lookups always find a segment.
		if (timeSignatures.size() == 0) {
			SBTimeSignature sbt = new SBTimeSignature(0.0, 4, 4, new TimeSignature());
			timeSignatures.add(sbt);
		}
		
		// Likewise a default 500000 mpqn segment at tick 0 and 0 ms keeps tempoInfos non-empty for
		// the millisecond conversions.
		if (tempoInfos.size() == 0) {
			SBTempoInfo sbt = new SBTempoInfo(500000, 0, 0);
			tempoInfos.add(sbt);
		}
		
		Log.d("profile", "end tempo parsing...");
		
		if (firstLoading) {
			getLyrics(notesLyrics, tracks);
			getCopyright(tracks);
		}
		
		// split track to channel
		if (firstLoading) {
			Log.d("profile", "start spliting...");
			// size is fixed before the loop, so tracks appended by splitChannel are not examined
			// again here.
			size = tracks.size();
			for (int i = 0; i < size; i++) {
				if (hasMultipleChannel(tracks.get(i))) {
					isMultipleChannel = true;
					splitChannel(tracks, tracks.get(i));
				}
			}
			Log.d("profile", "end spliting...");
		}
		
		// prepare read track.
		String name;
		int program;
		
		// Marks tracks that contain at least one NoteOn; used only for the fallback track choice
		// below.
		boolean[] validTrack = new boolean[tracks.size()];
		
		// bestRank starts at 11, so only a track ranked below 11 can become the treble candidate,
		// and the earliest such track wins ties.
		int bestRank = 11, ttrack = -1, btrack = -1, trackrank;
		
		if (firstLoading) {
			Log.d("profile", "start track info...");
			for (int i = 0; i < tracks.size(); i++) {
				boolean isnote = false;
				name = null;
				program = -1;
				events = tracks.get(i).getEvents();
				for (MidiEvent event : events) {
					if (event instanceof NoteOn) {
						isnote = true;
					} else if (event instanceof ProgramChange) {
						program = ((ProgramChange)event).getProgramNumber();
					} else if (event instanceof TrackName) {
						name = ((TrackName)event).getTrackName();						
					}
					// Every event, not just notes, can push lastTimestamp forward; times are
					// rounded to the nearest 0.25 as in readTrack.
					double d = getMusicTimestamp(event.getTick(), tick);
					int pow = 100 / 25;
					d = (int) Math.round(d * pow);
					d *= 25;
					d /= 100;
					if (d > lastTimestamp)
						lastTimestamp = d;
				}
				// trackInfos holds only tracks with notes, so its positions may differ from track
				// indices; each info carries its own track index i.
				if (isnote == false) {
					validTrack[i] = false;
					continue;
				}
				
				validTrack[i] = true;
				SBTrackInfo info = new SBTrackInfo(name, program, i);
				
				trackrank = info.getRank();
				if (trackrank < bestRank) {
					ttrack = i;
					bestRank = trackrank;
				}
				
				// The first track that reports itself as a bass track is kept.
				if (btrack == -1 && info.isBassTrack())
					btrack = i;
				
				trackInfos.add(info);
			}
			// A value of -1 means no track has been chosen yet; a stored choice is used as is.
			int treble = songItem.getTrebleTrack();
			if (treble == -1) {			
				Log.d("Songbook+", "guessing treble track...");
				
				// Fallback when no track ranked below 11: the first track with notes, or else
				// track 1 (track 0 if there is only one track).
				if (ttrack == -1) {
					ttrack = tracks.size() > 1 ? 1 : 0;
					for (int i = 0; i < tracks.size(); i++) {
						if (validTrack[i]) {
							ttrack = i;
							break;
						}
					}
				}
				songItem.setTrebleTrack(ttrack);
				treble = ttrack;
			}
			int bass = songItem.getBassTrack();
			if (bass == -1) {
				// Bass fallback: the first track with notes, otherwise the treble track.
				if (btrack == -1) {
					for (int i = 0; i < tracks.size(); i++) {
						if (validTrack[i]) {
							btrack = i;
							break;
						}
					}
					if (btrack == -1)
						btrack = treble;
				}
				bass = btrack;
				songItem.setBassTrack(bass);
			}
			
			Log.d("Songbook+", "treble track = " + treble + ", bass track = " + bass);
			
			Log.d("profile", "end track info...");
		}
		
		Log.d("profile", "start reading track...");
		// Runs on every load, so the notes reflect the current transpose and track choice; the
		// bass notes are read only when the song's clef value is above 1.
		readTrack(notesTreble, tracks.get(songItem.getTrebleTrack()));
		sortNotes(notesTreble);
		if (songItem.getClef() > 1 && songItem.getBassTrack() != -1) {
			readTrack(notesBass, tracks.get(songItem.getBassTrack()));
			sortNotes(notesBass);
		}
		Log.d("profile", "end reading track...");

		// The key is guessed from the treble notes only.
		guessOriginalScale();
		
		chords.clear();
		// Bar-based guessing is used when non-quarter metres dominate, beat-based guessing
		// otherwise; see is4based.
		if (StorageAgent.getInstance().isChordDetection()) {
			if (is4based())
				guessChords(tracks);
			else 
				guessChords4Bar(tracks);
		}
		
		firstLoading = false;
	}

	/**
	 * Returns true at the first channel event whose channel differs from that of the first channel
	 * event; a track without channel events returns false.
	 */
	private boolean hasMultipleChannel(MidiTrack track) {
		Iterable<MidiEvent> events = track.getEvents();

		int c = -1;
		for (MidiEvent event : events) {
			if (event instanceof ChannelEvent) {
				if (c == -1) {
					c = ((ChannelEvent) event).getChannel();
				} else if (c != ((ChannelEvent) event).getChannel()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends one new track per channel, in order of first appearance, holding only that channel's
	 * events. The source track is left in place, which is why the chord guessers skip the tracks
	 * with more than one channel when isMultipleChannel is set.
	 */
	private void splitChannel(ArrayList<MidiTrack> tracks, MidiTrack track) {
		Iterable<MidiEvent> events = track.getEvents();

		int next = tracks.size();
		// Maps each channel number to the index of its new track. For example, a track using
		// channels 0 and 9 in a five-track file gets new tracks 5 and 6.
		Hashtable<Integer, Integer>  channels = new Hashtable<Integer, Integer>();
		MidiTrack t = null;
		Integer i = null;
		for (MidiEvent event : events) {
			if (event instanceof ChannelEvent) {
				int key = ((ChannelEvent) event).getChannel();
				i = channels.get(key);
				if (i == null) {
					channels.put(key, next);
					next++;
					t = new MidiTrack();
					tracks.add(t);
					t.insertEvent(event);
				} else {
					tracks.get(i).insertEvent(event);
				}
			}
		}
	}

	/**
	 * Collects every TextualMetaEvent from all tracks, in track order and then event order, with
	 * its time rounded to the nearest 0.25; the list is not sorted here.
	 */
	private void getLyrics(ArrayList<SBLyrics> listLyrics, ArrayList<MidiTrack> tracks) {
		Log.d("profile", "start extracting lyrics...");
		MetronomeTick tick = new MetronomeTick(new TimeSignature(), ppq);
		listLyrics.clear();
		for (int i = 0; i < tracks.size(); i++) {
			Iterable<MidiEvent> events = tracks.get(i).getEvents();
			for (MidiEvent event : events) {
				if (event instanceof TextualMetaEvent) {
					double timestamp = getMusicTimestamp(event.getTick(), tick);
					int pow = 100 / 25;
					
					timestamp = (int) Math.round(timestamp * pow);					
					timestamp *= 25;
					timestamp /= 100;
					
					SBLyrics lyrics = new SBLyrics(timestamp, ((TextualMetaEvent)event).getText());
					listLyrics.add(lyrics);
				}
			}
		}
		Log.d("profile", "end extracting lyrics...");
	}
	
	public String copyright;
	/**
	 * Scans all tracks; when several notices exist the last one found wins, and the field stays
	 * empty when there is none.
	 */
	private void getCopyright(ArrayList<MidiTrack> tracks) {
		Log.d("profile", "start extracting copyright...");
		for (int i = 0; i < tracks.size(); i++) {
			Iterable<MidiEvent> events = tracks.get(i).getEvents();
			for (MidiEvent event : events) {
				if (event instanceof CopyrightNotice) {
					copyright = ((CopyrightNotice)event).getNotice();
				}
			}
		}
		Log.d("profile", "end extracting copyright...");
	}
	
	/**
	 * Pairs note starts with their ends to build SBNote entries. Starts wait in queNote with
	 * transposed pitches, so each end is matched on its pitch plus the transpose, and the earliest
	 * open note of that pitch closes first. Notes are appended when they end, so listNote is in
	 * end order until sortNotes runs; a start with no matching end is dropped.
	 */
	private void readTrack(ArrayList<SBNote> listNote, MidiTrack track) {		
		Iterator<MidiEvent> eventIterator = track.getEvents().iterator();
		MidiEvent event;
		
		MetronomeTick tick = new MetronomeTick(new TimeSignature(), ppq);
		listNote.clear();
				
		ArrayList<SBNote> queNote = new ArrayList<SBNote>();
	
		while (eventIterator.hasNext()) {
			event = eventIterator.next();

			if (event instanceof NoteOn) {
				double timestamp = getMusicTimestamp(event.getTick(), tick);
				// to round 2 position
				int pow = 100 / 25;
				// Rounds to the nearest quarter: 100/25 is 4, so 1.3 becomes round(5.2) = 5, then
				// 5*25/100 = 1.25.
				timestamp = (int) Math.round(timestamp * pow);
				pow = 25;
				timestamp *= pow;
				timestamp /= 100;
				NoteOn noteOn = (NoteOn) event;
				
				// A NoteOn with velocity 0 ends a note, exactly like a NoteOff.
				if (noteOn.getVelocity() == 0) {
					int curnote = noteOn.getNoteValue();
					
					for (int j = 0; j < queNote.size(); j++) {
						SBNote note = queNote.get(j);
						if (note.getNote() == (curnote + songItem.getTranspose())) {
							double duration = timestamp - note.getTimestamp();
							// Durations round up to the next 0.25: 0.3 gives ceil(1.2) = 2, so
							// 0.5. A zero length gets the minimum of 0.25 below.
							duration = (int) Math.ceil(duration * 100 / 25);
							duration *= 25;
							duration /= 100;
							if (duration == 0.0)
								duration = 0.25;
							note.setDuration(duration);
							listNote.add(note);
							queNote.remove(j);
							break;
						}
					}
				} else  {
// add to temp note list
					SBNote note = new SBNote(timestamp, 0.0, noteOn.getNoteValue() + songItem.getTranspose());
					queNote.add(note);
				}
			} else if (event instanceof NoteOff) {
				int curnote = ((NoteOff) event).getNoteValue();
				double timestamp = getMusicTimestamp(event.getTick(), tick);
				// to round 2 position
				int pow = 100 / 25;
				timestamp = (int) Math.round(timestamp * pow);
				pow = 25;
				timestamp *= pow;
				timestamp /= 100;
				
				for (int j = 0; j < queNote.size(); j++) {
					SBNote note = queNote.get(j);
					if (note.getNote() == (curnote + songItem.getTranspose())) {
						double duration = timestamp - note.getTimestamp();
						duration = (int) Math.ceil(duration * 100 / 25);
						duration *= 25;
						duration /= 100;
						if (duration == 0.0)
							duration = 0.25;
						note.setDuration(duration);
						listNote.add(note);
						queNote.remove(j);
						break;
					}
				}
			}
		}
	}

	/**
	 * Initialised to null here, but field initialisers run before the constructor body, so chords
	 * always starts as an empty list.
	 */
	private ArrayList<Chord> chords = null;
	
	/**
	 * Beat-resolution chord guess. For each track, every note adds one count to its pitch class in
	 * each whole-beat slot it covers. Each slot's busiest track is then smoothed bar by bar, and
	 * ChordGuesser turns that track's 12 pitch-class counts into a chord, dropping repeats of the
	 * previous chord.
	 */
	private void guessChords(ArrayList<MidiTrack> tracks) {
		// trace voice
		int beatlen = (int) Math.floor(lastTimestamp + 100.0);
		int[][][] chroma = new int[tracks.size()][beatlen][12];
		int[][] noteCount = new int[tracks.size()][beatlen];

		// Counts note starts that share the beat of the previous start, per track and beat slot.
		int[][] repeatPhase = new int[tracks.size()][beatlen];

		for (int i = 0; i < tracks.size(); i++) {
			for (int j = 0; j < beatlen; j++) {
				noteCount[i][j] = 0;
				repeatPhase[i][j] = 0;
				for (int k = 0; k < 12; k++)
					chroma[i][j][k] = 0;
			}
		}

		MetronomeTick tick = new MetronomeTick(new TimeSignature(), ppq);
		double prevbeat = 0.0;
		
		for (int i = 0; i < tracks.size(); i++) {
			// When channels were split, each split track still holds the mixed events and would
			// count every note twice.
			if (isMultipleChannel && hasMultipleChannel(tracks.get(i)))
				continue;
			
			Iterator<MidiEvent> eventIterator = tracks.get(i).getEvents().iterator();
			MidiEvent event;

			ArrayList<SBNote> queNote = new ArrayList<SBNote>();

			while (eventIterator.hasNext()) {
				event = eventIterator.next();

				// channel 9 means percussion
				// break loop because cannot detected chord in the percussion track
				if (event instanceof ChannelEvent && ((ChannelEvent) event).getChannel() == 9) {
					break;
				}

				boolean isnoteon = false;
				double beat = 0.0;
				if (event instanceof NoteOn
						&& ((NoteOn) event).getVelocity() != 0) {
					beat = getMusicTimestamp(event.getTick(), tick);
					// to round 2 position
					beat = (int) Math.round(beat * 100 / 25);
					beat *= 25;
					beat = (beat / 100);
					
					if (prevbeat == beat) {
						repeatPhase[i][(int) Math.floor(prevbeat)]++;
					}
					
					isnoteon = true;
				}

				if (isnoteon) {
					SBNote note = new SBNote(beat, 0.0, ((NoteOn) event)
							.getNoteValue() + songItem.getTranspose());
					queNote.add(note);
					prevbeat = beat;
				}

				if (event instanceof NoteOff
						|| (event instanceof NoteOn && ((NoteOn) event).getVelocity() == 0)) {
					int curnote = 0;
					if (event instanceof NoteOff)
						curnote = ((NoteOff) event).getNoteValue();
					else
						curnote = ((NoteOn) event).getNoteValue();
					double timestamp = getMusicTimestamp(event.getTick(), tick);
					// to round 2 position
					timestamp = (int) Math.round(timestamp * 100 / 25);
					timestamp *= 25;
					timestamp /= 100;

					for (int j = 0; j < queNote.size(); j++) {
						SBNote note = queNote.get(j);
						if (note.getNote() == (curnote + songItem.getTranspose())) {
							double duration = timestamp - note.getTimestamp();
							duration = (int) Math.ceil(duration * 100 / 25);
							duration *= 25;
							duration /= 100;

							if (duration == 0.0)
								duration = 0.25;

							note.setDuration(duration);

							// The slot range runs from the start beat to the beat holding the end
							// minus 0.125, so a note ending exactly on a boundary does not reach
							// the next slot. Start 1.0 with duration 1.0 covers slot 1 only; start
							// 1.5 with duration 1.0 covers slots 1 and 2.
							for (int k = (int) Math.floor(note.getTimestamp()); k <= (int) Math
									.floor(note.getTimestamp()
											+ note.getDuration() - 0.125); k++) {
								if (k < 0 || k >= beatlen)
									break;

								// Adding 12 keeps the index non-negative for any transpose of -12
								// or more, giving a pitch class from 0 to 11.
								chroma[i][k][(songItem.getTranspose() + curnote + 12) % 12]++;
								noteCount[i][k]++;
							}

							queNote.remove(j);
							break;
						}
					}
				}
			}
		}

		int[] maxtrack = new int[beatlen];
		Arrays.fill(maxtrack, 0);

		int i, j;
		int max = 0;
		int c = 0, cbar = 0;
		// Buffers the per-beat winning tracks of the current bar; c counts how many are stored.
		int[] mbar = new int[16 * 4]; // 16 bars
		Arrays.fill(mbar, 0);

		// The beat index i doubles as a timestamp for the bar lookup.
		for (i = 0; i < beatlen; i++) {
			int b = getBar4Timestamp(i);
			
			max = 0;
			// The winning track of a beat is the one with the most note counts; ties keep the
			// lower index, and silent beats default to track 0.
			for (j = 0; j < tracks.size(); j++) {
				if (noteCount[j][i] > max) {
					maxtrack[i] = j;
					max = noteCount[j][i];
				}
			}

//			 trace voice leading
			if (b != cbar) {
				int[] tmp = new int[tracks.size() + 1];
				Arrays.fill(tmp, 0);

				for (j = 0; j < c; j++) {
					tmp[mbar[j] + 1]++;
				}

				max = 0;
				int maxidx = 0;
				for (int k = 1; k <= tracks.size(); k++) {
					if (tmp[k] > max) {
						max = tmp[k];
						maxidx = k - 1;
					}
				}

				// substitute max
				for (int k = 0; k < c; k++)
					maxtrack[i - 1 - k] = maxidx;

				Arrays.fill(mbar, 0);
				mbar[0] = maxtrack[i];
				c = 1;
				cbar = b;
			} else
				mbar[c++] = maxtrack[i];
		}

		ChordGuesser cg = ChordGuesser.getInstance();

		Chord curChord = null;
		Chord newChord;
		for (i = 0; i < beatlen; i++) {
			// The chosen track's pitch-class counts at this beat are matched against the current
			// key.
			newChord = cg.getChord(chroma[maxtrack[i]][i], getMetaInfo().getKey());
			if (newChord != null) {
				String msg = "";
				for (int k = 0; k < 12; k++)
					msg += chroma[maxtrack[i]][i][k];
				Log.d("Songbook+", "(" + i + ") " + msg + " : " + newChord.getChordName(getMetaInfo().getKey()));
				
				// A chord equal to the previously kept chord is skipped, so chords holds only
				// changes; the beat stored is the slot index.
				if (curChord != null) {
					if (cg.isSameChord(curChord, newChord)) {
						continue;
					}
				}
				
				newChord.setBeat(i);
				newChord.setTrack(maxtrack[i]);
				chords.add(newChord);
				curChord = newChord;
			}
		}
		
	}

	/**
	 * Same accumulation as guessChords, but the slots are bars from getBar4Timestamp and no bar
	 * smoothing is applied. Each chord's beat is converted back to its bar's start time with
	 * getTimestamp4Bar.
	 */
	private void guessChords4Bar(ArrayList<MidiTrack> tracks) {
		// Sized for bars up to the last event, plus 10 spare ones.
		int beatlen = getBar4Timestamp(lastTimestamp) + 10;
		
		int[][][] chroma = new int[tracks.size()][beatlen][12];
		int[][] noteCount = new int[tracks.size()][beatlen];

		int[][] repeatPhase = new int[tracks.size()][beatlen];

		for (int i = 0; i < tracks.size(); i++) {
			for (int j = 0; j < beatlen; j++) {
				noteCount[i][j] = 0;
				repeatPhase[i][j] = 0;
				for (int k = 0; k < 12; k++)
					chroma[i][j][k] = 0;
			}
		}

		MetronomeTick tick = new MetronomeTick(new TimeSignature(), ppq);
		double prevbeat = 0.0;
		
		for (int i = 0; i < tracks.size(); i++) {
			if (isMultipleChannel && hasMultipleChannel(tracks.get(i)))
				continue;
			
			Iterator<MidiEvent> eventIterator = tracks.get(i).getEvents().iterator();
			MidiEvent event;

			ArrayList<SBNote> queNote = new ArrayList<SBNote>();

			while (eventIterator.hasNext()) {
				event = eventIterator.next();

				// channel 9 means percussion
				// break loop because cannot detected chord in the percussion track
				if (event instanceof ChannelEvent && ((ChannelEvent) event).getChannel() == 9) {
					break;
				}

				boolean isnoteon = false;
				double beat = 0.0;
				if (event instanceof NoteOn
						&& ((NoteOn) event).getVelocity() != 0) {
					beat = getMusicTimestamp(event.getTick(), tick);
					// to round 2 position
					beat = (int) Math.round(beat * 100 / 25);
					beat *= 25;
					beat /= 100;
					
					if (prevbeat == beat) {
						repeatPhase[i][getBar4Timestamp(prevbeat)]++;
					}
					
					isnoteon = true;
				}

				if (isnoteon) {
					SBNote note = new SBNote(beat, 0.0, ((NoteOn) event)
							.getNoteValue() + songItem.getTranspose());
					queNote.add(note);
					prevbeat = beat;
				}

				if (event instanceof NoteOff
						|| (event instanceof NoteOn && ((NoteOn) event).getVelocity() == 0)) {
					int curnote = 0;
					if (event instanceof NoteOff)
						curnote = ((NoteOff) event).getNoteValue();
					else
						curnote = ((NoteOn) event).getNoteValue();
					double timestamp = getMusicTimestamp(event.getTick(), tick);
					// to round 2 position
					timestamp = (int) Math.round(timestamp * 100 / 25);
					timestamp *= 25;
					timestamp /= 100;

					for (int j = 0; j < queNote.size(); j++) {
						SBNote note = queNote.get(j);
						if (note.getNote() == (curnote + songItem.getTranspose())) {
							double duration = timestamp - note.getTimestamp();
							duration = (int) Math.ceil(duration * 100 / 25);
							duration *= 25;
							duration /= 100;

							if (duration == 0.0)
								duration = 0.25;

							note.setDuration(duration);

							// A note spans bars from its start bar to the bar holding its end
							// minus 0.125.
							for (int k = getBar4Timestamp(note.getTimestamp()); k <= getBar4Timestamp(note.getTimestamp()
											+ note.getDuration() - 0.125); k++) {
								if (k < 0 || k >= beatlen)
									break;

								chroma[i][k][(songItem.getTranspose() + curnote + 12) % 12]++;
								noteCount[i][k]++;
							}

							queNote.remove(j);
							break;
						}
					}
				}
			}
		}

		int[] maxtrack = new int[beatlen];
		Arrays.fill(maxtrack, 0);

		int i, j;
		int max = 0;

		for (i = 0; i < beatlen; i++) {
			max = 0;
			for (j = 0; j < tracks.size(); j++) {
				if (noteCount[j][i] > max) {
					maxtrack[i] = j;
					max = noteCount[j][i];
				}
			}
		}

		ChordGuesser cg = ChordGuesser.getInstance();

		Chord curChord = null;
		Chord newChord;

		for (i = 0; i < beatlen; i++) {
			newChord = cg.getChord(chroma[maxtrack[i]][i], getMetaInfo().getKey());
			if (newChord != null) {
				// debug
				String msg = "";
				for (int k = 0; k < 12; k++)
					msg += chroma[maxtrack[i]][i][k];
				Log.d("Songbook+", "(" + i + ")" + msg + " : " + newChord.getChordName(getMetaInfo().getKey()));
			
				if (curChord != null) {
					if (cg.isSameChord(curChord, newChord)) {
						continue;
					}
				}
				
				newChord.setBeat(getTimestamp4Bar(i));
				newChord.setTrack(maxtrack[i]);
				chords.add(newChord);
				curChord = newChord;
			}
		}
		
	}

	/**
	 * Re-reads the file from disk so the parsed midi keeps its original tempos and pitches. Speed
	 * scaling touches only track 0 tempos, transposition skips channel 9, and the result goes to a
	 * new temp file in tempDir. An IOException is printed and yields null.
	 */
	private String makePlayFile() {
		String tempFileName = null;
		Log.d("profile", "start making play file...");

		String filename = StorageAgent.getInstance().getRealFilePath(songItem.getFilename());
		
		File file = new File(filename);
		
		try {
			// Open the file
			MidiFile m;
			try (FileInputStream fileInput = new FileInputStream(file)) {
				m = new MidiFile(fileInput);
			}
			
			if (songItem.getSpeed() != 1.0) {
				Iterable<MidiEvent> events = m.getTracks().get(0).getEvents();
				for (MidiEvent event : events) {
					if (event instanceof Tempo) {
						((Tempo)event).setBpm(((Tempo)event).getBpm() * (float) songItem.getSpeed());
					}
				}
			}
			
			// change key
			if (songItem.getTranspose() != 0) {
				ArrayList<MidiTrack> tracks = m.getTracks();
				for (int i = 0; i < tracks.size(); i++) {
					Iterable<MidiEvent> events = tracks.get(i).getEvents();
					for (MidiEvent event : events) {
						if (event instanceof NoteOn) {
							if (((NoteOn)event).getChannel() != 9)
								((NoteOn)event).setNoteValue(((NoteOn)event).getNoteValue() + songItem.getTranspose());
						} else if (event instanceof NoteOff) {
							if (((NoteOff)event).getChannel() != 9)
								((NoteOff)event).setNoteValue(((NoteOff)event).getNoteValue() + songItem.getTranspose());
						}
					}
				}
			}

			File out = File.createTempFile("songbook", "mid", new File(tempDir));
			m.writeToFile(out);
			
			tempFileName = out.getAbsolutePath();
			
		} catch (IOException e) {
			e.printStackTrace(); 
		}

		Log.d("profile", "end making play file...");
		return tempFileName;
	}
	
	/**
	 * Sorts by time and merges notes that start together into one carrier, the last note of the
	 * group. The carrier keeps the group's shortest duration, clipped to end by the next start;
	 * the others get duration 0 and their pitches go into the carrier's note list. Example: notes
	 * at 1.0 with durations 1.0 and 0.5, then one at 1.25; the second becomes carrier with
	 * duration 0.25 and lists the first's pitch.
	 */
	private void sortNotes(ArrayList<SBNote> notes) {
		if (notes == null || notes.size() == 0) 
			return;
		
		Collections.sort(notes, new SBNoteCompare());
		SBNote carrier = null;
		SBNote cur = notes.get(0);
		double duration = cur.getDuration();
		int rows = 1;
		
		for (int i = 1; i < notes.size(); i++) {
			SBNote newNote = notes.get(i);
			if (newNote.getTimestamp() == cur.getTimestamp()) {
				if (newNote.getDuration() < duration)
					duration = newNote.getDuration();
				rows++;
			} else {
				// correct duration
				if (cur.getTimestamp()+ duration > newNote.getTimestamp()) {
					duration = newNote.getTimestamp() - cur.getTimestamp();
				}
				
				for (int j = 1; j <= rows; j++) {
					SBNote note = notes.get(i-j);
					if (j == 1) {
						note.setDuration(duration);
						if (rows > 1)
							note.setNotes(new ArrayList<Integer>(rows-1));
						
						carrier = note;
					} else {
						note.setDuration(0.0);
						carrier.getNotes().add(note.getNote());
					}
				}
				
				duration = newNote.getDuration();
				rows = 1;
			} 
			cur = newNote;
		}

		// The final group is merged only when it holds several notes; a single last note keeps its
		// own duration unclipped.
		if (rows > 1) {
			for (int j = 1; j <= rows; j++) {
				SBNote note = notes.get(notes.size()-j);
				if (j == 1) {
					note.setDuration(duration);
					if (rows > 1)
						note.setNotes(new ArrayList<Integer>(rows-1));
					
					carrier = note;
				} else {
					note.setDuration(0.0);
					carrier.getNotes().add(note.getNote());
				}
			}			
		}
	}
	
	/**
	 * Adds the full duration of every segment that ends at or before the tick, then the music time
	 * of the offset within the segment containing it. It switches tick's time signature as it
	 * goes, so callers pass their own MetronomeTick; the result depends on parse having set
	 * segment ends and durations.
	 */
	public double getMusicTimestamp(long ticks, MetronomeTick tick){
		double tmpTime=0.0;
		
		Iterator<SBTimeSignature> i = timeSignatures.iterator();
		SBTimeSignature sbTimeSignature = null;

		while (i.hasNext()) {
			sbTimeSignature = i.next();
			tick.setTimeSignature(sbTimeSignature.getEvent());
			if (ticks < sbTimeSignature.getEndTicks()) {
				tmpTime += tick.getMusicTime(ticks-sbTimeSignature.getStartTicks());
				break;
			} else {
				tmpTime +=sbTimeSignature.getDuration();
			}
		}
		
		return tmpTime;
	}

	/**
	 * Inverse of getMusicTimestamp: picks the last segment starting at or before timestamp and
	 * adds the ticks for the remaining music time to its start tick. The list must be non-empty,
	 * since the first next call is unchecked.
	 */
	public long getTicks(double timestamp, MetronomeTick tick){
		Iterator<SBTimeSignature> i = timeSignatures.iterator();
		SBTimeSignature sbTimeSignature = i.next();

		while (i.hasNext()) {
			SBTimeSignature next = i.next();
			if (timestamp < next.getTimestamp())
				break;
			sbTimeSignature = next;
		}
		tick.setTimeSignature(sbTimeSignature.getEvent());
		
		return sbTimeSignature.getStartTicks()+tick.getTicks(timestamp-sbTimeSignature.getTimestamp());
	}
	
	/**
	 * Bar length in music time. For denominators of 8 and above the count is divided by the
	 * integer denominator/4, so 6/8 gives 6/2 = 3.0, the same as 3/4.
	 */
	public double getBeatsinbar(SBTimeSignature timeSignature) {
		if (timeSignature.getBasebeat() >= 8) {
			// 뒷숫자가 8인 경우 2bar에서 1bar로 변경
			return (double) timeSignature.getBeatsinbar() / (timeSignature.getBasebeat() / 4);
		}
		return timeSignature.getBeatsinbar();
	}
	
	/**
	 * Example: a 4/4 segment starting at 8.0 on bar 2 maps timestamp 13.0 to 2 + floor(5.0/4.0) =
	 * 3. Times before a segment map to its first bar, times past the last segment are extrapolated
	 * from it, and an empty list yields 0.
	 */
	public int getBar4Timestamp(double timestamp) {
		Iterator<SBTimeSignature> i = timeSignatures.iterator();
		SBTimeSignature sbTimeSignature = null;

		while (i.hasNext()) {
			sbTimeSignature = i.next();
			if (timestamp >= sbTimeSignature.getTimestamp() && timestamp < (sbTimeSignature.getTimestamp()+ sbTimeSignature.getDuration()))
				return sbTimeSignature.getBar() + (int) Math.floor((timestamp - sbTimeSignature.getTimestamp()) / getBeatsinbar(sbTimeSignature)); 
			else if (timestamp < sbTimeSignature.getTimestamp())
				return sbTimeSignature.getBar();
		}
		
		if (sbTimeSignature != null) { 
			return sbTimeSignature.getBar() + (int) Math.floor((timestamp - sbTimeSignature.getTimestamp()) / getBeatsinbar(sbTimeSignature));
		}
		
		return 0;
	
	}
	
	/**
	 * Compares the total music time under quarter-note denominators with all the others; a segment
	 * with duration 0, such as the unclosed last one, counts up to lastTimestamp. Ties favour
	 * quarter-based.
	 */
	public boolean is4based() {
		double sum4base = 0, sumother = 0;
		for (SBTimeSignature ts : timeSignatures) {
			if (ts.getBasebeat() == 4) {
				sum4base += (ts.getDuration() == 0.0 ? lastTimestamp - ts.getTimestamp() : ts.getDuration());
			} else {
				sumother += (ts.getDuration() == 0.0 ? lastTimestamp - ts.getTimestamp() : ts.getDuration());
			}
		}
		return sum4base >= sumother;
	}

	/**
	 * Returns the segment that starts exactly at currentBar, else null; bars ascend, so the scan
	 * stops at the first later segment.
	 */
	public SBTimeSignature needTimeSignature(int currentBar) {
		SBTimeSignature ts = null;
		for (int i = 0; i < timeSignatures.size(); i++) {
			ts = timeSignatures.get(i);
			if (currentBar == ts.getBar())
				return ts;
			else if (currentBar < ts.getBar()) 
				break;
		}
		return null;
	}

	/**
	 * Returns the segment containing timestamp, else the first one starting after it, else the
	 * last one; null only when the list is empty.
	 */
	public SBTimeSignature getTimeSignature(double timestamp) {
		SBTimeSignature ts = null;
		for (int i = 0; i < timeSignatures.size(); i++) {
			ts = timeSignatures.get(i);
			if (timestamp >= ts.getTimestamp() && timestamp < (ts.getTimestamp() + ts.getDuration()))
				break;
			else if (timestamp < ts.getTimestamp())
				break;
		}
		return ts;
	}
	
	/**
	 * Returns the segment starting at bar, otherwise the last one starting before it; null when
	 * bar precedes every segment or the list is empty.
	 */
	public SBTimeSignature getTimeSignature4Bar(int bar) {
		SBTimeSignature sbTimeSignature = null, inEffect = null;
		for (int i = 0; i < timeSignatures.size(); i++) {
			sbTimeSignature = timeSignatures.get(i);
			if (bar == sbTimeSignature.getBar()) {
				return sbTimeSignature;
			} 
			else if (bar < sbTimeSignature.getBar()) 
				return inEffect;
			else 
				inEffect = sbTimeSignature;
		}
		return inEffect;
	}

	/**
	 * For a denominator of 8 each count is half a unit, so bar 3 of a 6/8 segment that starts at
	 * time 0 on bar 0 begins at 3*6*0.5 = 9.0. Throws when no segment applies.
	 */
	public double getTimestamp4Bar(int bar) {
		SBTimeSignature ts = getTimeSignature4Bar(bar);
		double t = ts.getTimestamp();
		double step = ts.getBasebeat() == 8 ? 0.5 : 1.0;
		
		return t + (bar - ts.getBar()) * ts.getBeatsinbar() * step;
	}

	/**
	 * Returns null for an index past the end instead of throwing.
	 */
	public SBTimeSignature getTimeSignatureAtIndex(int index) {
		return timeSignatures.size()>index ? timeSignatures.get(index) : null;
	}
	
	public int getTimeSignatureSize() {
		return timeSignatures.size();
	}

	public SBMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public ArrayList<SBNote> getNotes() {
		return notesTreble;
	}

	public ArrayList<SBNote> getBassNotes() {
		return notesBass;
	}

	public ArrayList<SBLyrics> getLyricsNotes() {
		return notesLyrics;
	}

	public int getPPQ() {
		return ppq;
	}
	
	/**
	 * The treble notes hold transposed pitches, so the transpose is removed before guessing, then
	 * added back and wrapped once into 0 to 11: key 9 with transpose 5 gives 14, stored as 2. Only
	 * the key is set on metaInfo; the tonality is left as it was.
	 */
	public void guessOriginalScale() {
		Log.d("profile", "start guessing scale...");
		ArrayList<SBNote> notes = new ArrayList<SBNote>(notesTreble.size());
		
		// get original notes
		for (int i = 0; i < notesTreble.size(); i++) {
			SBNote n = notesTreble.get(i);
			notes.add(new SBNote(n.getTimestamp(), n.getDuration(), n.getNote() - songItem.getTranspose()));
		}
		
		SBKeyInfo keyinfo = guessScale(notes);
		Log.d("Songbook+", "original key = " + SBMidiFile.getKeyName(keyinfo.getKey()) + 
				" tonality = " + SBMidiFile.getTonalityName(keyinfo.getTonality()));
		
		int k = keyinfo.getKey() + songItem.getTranspose();
		if (k >= 12)
			k -= 12;
		else if (k < 0)
			k += 12;
		metaInfo.setKey(k);
		
		Log.d("Songbook+", "transposed key = " + SBMidiFile.getKeyName(metaInfo.getKey()) + 
				" tonality = " + SBMidiFile.getTonalityName(metaInfo.getTonality()));
		
		Log.d("profile", "end guessing scale...");
	}

	/**
	 * Ascending table of 21 note numbers from 53 to 88 that guessScale matches notes against; a
	 * position modulo 7 selects one of seven slots.
	 */
	private static final int[] keys = { 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72, 74, 76,
			77, 79, 81, 83, 84, 86, 88 };

	/**
	 * Each row is a seven-slot flag pattern compared with the upward pass of guessScale; the
	 * matching row's position picks the key from sharpkey.
	 */
	private static final int[][] sharp = { { 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 1, 0, 0, 0 }, { 1, 0, 0, 1, 0, 0, 0 },
			{ 1, 0, 0, 1, 1, 0, 0 }, { 1, 1, 0, 1, 1, 0, 0 },
			{ 1, 1, 0, 1, 1, 1, 0 } };

	private static final int[] sharpkey = { 0, 7, 2, 9, 4, 11 };

	/**
	 * Flag patterns for the downward pass, paired with flatkey by position.
	 */
	private static final int[][] flat = { { 0, 0, 0, 0, 0, 0, 1 },
			{ 0, 0, 1, 0, 0, 0, 1 }, { 0, 0, 1, 0, 0, 1, 1 },
			{ 0, 1, 1, 0, 0, 1, 1 }, { 0, 1, 1, 0, 1, 1, 1 },
			{ 1, 1, 1, 0, 1, 1, 1 } };

	static final int[] flatkey = { 5, 10, 3, 8, 1, 6 };
	
	/**
	 * Notes outside 53 to 88 are ignored. The upward pass credits a note equal to a table entry to
	 * that entry's slot in tone, and any other note to the slot of the entry just below it in
	 * tone_point. The downward pass does the same using the entry just above. Returns a default
	 * SBKeyInfo when no row matches.
	 */
	public SBKeyInfo guessScale(ArrayList<SBNote> notes) {
		int[] tone = { 0, 0, 0, 0, 0, 0, 0 };
		int[] tone_point = { 0, 0, 0, 0, 0, 0, 0 };
		int disscore = 0;

		for (int i = 0; i < notes.size(); i++) {
			int curnote = notes.get(i).getNote();
			if (curnote < 53 || curnote > 88) 
				continue;			
			
			for (int j = 0; j < 21; j++) {
				if (curnote == keys[j]) {
					tone[(j + 3) % 7]++;
					break;
				} else if (curnote < keys[j]) {
					tone_point[(j + 2) % 7]++;
					break;
				}
			}
		}

		// A slot is flagged 1 when off-table notes outnumber on-table ones there, and the smaller
		// count is added to the score: 3 on-table with 5 off-table flags the slot and adds 3.
		for (int i = 0; i < 7; i++) {
			if (tone_point[i] > tone[i]) {
				tone_point[i] = 1; // point found
				disscore += tone[i];
			} else {
				disscore += tone_point[i];
				tone_point[i] = 0;
			}
		}

		int[] tone2 = { 0, 0, 0, 0, 0, 0, 0 };
		int[] tone_point2 = { 0, 0, 0, 0, 0, 0, 0 };

		for (int i = 0; i < notes.size(); i++) {
			int curnote = notes.get(i).getNote();
			if (curnote < 53 || curnote > 88) 
				continue;			

			for (int j = 20; j >= 0; j--) {
				if (curnote == keys[j]) {
					tone2[(j + 3) % 7]++;
					break;
				} else if (curnote > keys[j]) {
					tone_point2[(j + 4) % 7]++;
					break;
				}
			}
		}

		int disscore2 = 0;
		for (int i = 0; i < 7; i++) {
			if (tone_point2[i] > tone2[i]) {
				tone_point2[i] = 1; // point found
				disscore2 += tone2[i];
			} else {
				disscore2 += tone_point2[i];
				tone_point2[i] = 0;
			}
		}
		
		// guess scale after check if fit tone_point
		if (disscore <= disscore2) {
			// The pass with the lower score wins, and ties go to the sharp table; its flag pattern
			// must match a row exactly, and the key is returned with tonality 0.
			for (int i = 0; i < 6; i++) {
				if (sharp[i][0] == tone_point[0] && sharp[i][1] == tone_point[1]
						&& sharp[i][2] == tone_point[2] && sharp[i][3] == tone_point[3]
						&& sharp[i][4] == tone_point[4] && sharp[i][5] == tone_point[5]
						&& sharp[i][6] == tone_point[6]) {
					return new SBKeyInfo(sharpkey[i], 0);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (flat[i][0] == tone_point2[0] && flat[i][1] == tone_point2[1]
						&& flat[i][2] == tone_point2[2] && flat[i][3] == tone_point2[3]
						&& flat[i][4] == tone_point2[4] && flat[i][5] == tone_point2[5]
						&& flat[i][6] == tone_point2[6]) {
					return new SBKeyInfo(flatkey[i], 0);
				}
			}
		}
		
		return new SBKeyInfo();
	}

	/**
	 * Finds the last tempo segment starting at or before mstime and converts the remainder with
	 * that segment's mpqn. At 480 ppq with segments (500000, tick 0, 0 ms) and (250000, tick 960,
	 * 1000 ms), 1500 ms gives 960 + 500*1000*480/250000 = 1920.
	 */
	public long getMsToTicks(int mstime) {
		long tick = 0;
		SBTempoInfo ti;
		
		ti = tempoInfos.get(0);
		for (int i = 1; i < tempoInfos.size(); i++) {
			if (mstime >= tempoInfos.get(i).getMs()) {
				ti = tempoInfos.get(i);
			} else {
				break;				
			}
		}
		tick = (long) MidiUtil.msToTicks(mstime - ti.getMs(), ti.getMpqn(), ppq);
		
		return ti.getTick() + tick;
	}
	
	/**
	 * Inverse of getMsToTicks: in the same example, tick 1920 yields 1000 + 960*250000/480/1000 =
	 * 1500 ms.
	 */
	public int getTicksToMs(long ticks) {
		int mstime = 0;
		SBTempoInfo ti;
		
		ti = tempoInfos.get(0);
		for (int i = 1; i < tempoInfos.size(); i++) {
			if (ticks >= tempoInfos.get(i).getTick()) {
				ti = tempoInfos.get(i);
			} else {
				break;				
			}
		}
		
		mstime = (int) MidiUtil.ticksToMs(ticks - ti.getTick(), ti.getMpqn(), ppq);
		return ti.getMs() + mstime;
	}
	
	/**
	 * Maps any integer to a pitch-class name with flat spellings; negatives wrap upward, so -1
	 * gives B and -12 gives C.
	 */
	public static String getKeyName(int note) {
		String key = "";
		int value;
		if (note >= 0) { 
			value = note % 12;
		} else {
			value = 12 - (Math.abs(note) % 12);
			if (value == 12) {
				value = 0;
			}
		}
		
		switch (value) {
		case 0:
			key = "C";
			break;
		case 1:
			key = "Db";
			break;
		case 2:
			key = "D";
			break;
		case 3:
			key = "Eb";
			break;
		case 4:
			key = "E";
			break;
		case 5:
			key = "F";
			break;
		case 6:
			key = "Gb";
			break;
		case 7:
			key = "G";
			break;
		case 8:
			key = "Ab";
			break;
		case 9:
			key = "A";
			break;
		case 10:
			key = "Bb";
			break;
		case 11:
			key = "B";
			break;
		}		
		return key;
	}

	public ArrayList<SBTrackInfo> getTrackInfos() {
		return trackInfos;
	}
	
	public ArrayList<Chord> getChords() {
		return chords;
	}
	
	/**
	 * Replaces the list outright; releaseMidi later clears whichever list is set.
	 */
	public void setChords(ArrayList<Chord> chords) {
		this.chords = chords;
	}

	/**
	 * Returns an empty string for any value other than 0 or 1.
	 */
	public static String getTonalityName(int value) {
		String key = "";
		switch (value) {
		case 0:
			key = "Major";
			break;
		case 1:
			key = "Minor";
			break;
		}
		return key;
	}

}

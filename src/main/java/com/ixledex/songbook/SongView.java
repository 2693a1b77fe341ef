package com.ixledex.songbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The score of the selected song as a plain lead sheet: title, rows of bars on one or two staves,
 * note heads with stems and ledger lines, chord names above and lyrics below. It owns the song's
 * SBMidiFile and SBMidiPlayer and follows the player's progress by shading the current bar.
 */
public class SongView extends View implements SBMidiPlayerDelegate {

    // Diatonic step of each pitch class, spelling black keys as sharps (the white key below) or
    // as flats (the white key above). The two tables differ exactly on the black keys.
    private static final int[] SHARP_STEPS = { 0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6 };
    private static final int[] FLAT_STEPS = { 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6 };
    // Steps of the bottom staff lines: E4 (64) on the treble staff, G2 (43) on the bass staff
    private static final int TREBLE_BOTTOM = 5 * 7 + 2;
    private static final int BASS_BOTTOM = 3 * 7 + 4;
    // Page height of the exported images, relative to their width
    private static final float PAGE_RATIO = 1.414f;

    private SongItem song;
    private SBMidiFile midi;
    private SBMidiPlayer player;
    private int currentBar = 0;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final RectF oval = new RectF();

    // Layout numbers, set by computeLayout
    private float scale, gap, margin, titleH, barW, rowH;
    private int bars, perRow, rows, staves;
    private boolean flats;

    public SongView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        fillPaint.setColor(Color.BLACK);
        shadePaint.setColor(0xFFFFF0B0);

        song = SongbookActivity.selectedSongItem;
        if (song == null)
            return;
        midi = new SBMidiFile(song);
        midi.setTempDirectory(context.getCacheDir().getAbsolutePath());
        midi.loadItem();
        player = new SBMidiPlayer(context, midi, this);
        player.reload();
    }

    public SBMidiPlayer getPlayer() {
        return player;
    }

    public SBMidiFile getMidiFile() {
        return midi;
    }

    public int getCurrentBar() {
        return currentBar;
    }

    // Marks the bar, redraws and lets the parent ScrollView bring its row into view
    public void setCurrentBar(int bar) {
        currentBar = bar;
        invalidate();
        if (midi == null || getWidth() == 0)
            return;
        computeLayout(getWidth());
        int top = (int) rowTop(bar / perRow);
        requestRectangleOnScreen(new Rect(0, top, getWidth(), top + (int) rowH));
    }

    // Called before the next song is loaded; the view is unusable afterwards
    public void releaseView() {
        if (player != null)
            player.releasePlayer();
        if (midi != null)
            midi.releaseMidi();
        player = null;
        midi = null;
    }

    // Parses the MIDI again with the song's settings and makes a new play file
    public void reload(boolean progressHasMoved) {
        if (midi == null)
            return;
        midi.loadItem();
        player.reload();
        if (progressHasMoved)
            player.moveToBar(currentBar);
    }

    // Lays the score out again after display settings (and maybe the MIDI) changed
    public void updateView(boolean midiRebuilt, boolean progressHasMoved) {
        if (midiRebuilt)
            reload(progressHasMoved);
        requestLayout();
        invalidate();
    }

    @Override
    public void onUpdateBar(int barNo) {
        if (barNo != currentBar)
            setCurrentBar(barNo);
    }

    @Override
    public void onPlayingNotes(ArrayList<Integer> melody, ArrayList<Integer> bass) {
        if (getContext() instanceof SongbookActivity)
            ((SongbookActivity) getContext()).updateInstrument(melody, bass);
    }

    @Override
    public void onEndOfSong() {
        player.stop();
        setCurrentBar(0);
        player.moveToBar(0);
        if (getContext() instanceof SongbookActivity)
            ((SongbookActivity) getContext()).updatePlayButton(false);
    }

    // Sizes follow the song's density (or the display's), bars per row the bar width setting
    private void computeLayout(int width) {
        scale = song.getDensity() != 0 ? song.getDensity() : getResources().getDisplayMetrics().density;
        gap = 8 * scale;
        margin = 16 * scale;
        titleH = 64 * scale;
        staves = song.getClef() >= 2 ? 2 : 1;
        // 4 gaps above for chords, 6 between the staves, 5 below for lyrics
        rowH = staves * 10 * gap + 3 * gap;
        double last = lastTimestamp(midi.getNotes());
        if (song.getClef() == 3)
            last = Math.max(last, lastTimestamp(midi.getBassNotes()));
        bars = Math.max(1, midi.getBar4Timestamp(last) + 1);
        perRow = song.getBarWidth() == 1 ? 2 : 4;
        barW = (width - 2 * margin) / perRow;
        rows = (bars + perRow - 1) / perRow;
    }

    private static double lastTimestamp(ArrayList<SBNote> notes) {
        double last = 0;
        if (notes != null) {
            for (SBNote n : notes)
                last = Math.max(last, n.getTimestamp());
        }
        return last;
    }

    private int displayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? displayWidth() : MeasureSpec.getSize(widthMeasureSpec);
        if (midi == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        computeLayout(width);
        setMeasuredDimension(width, (int) Math.ceil(titleH + rows * rowH));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (midi == null)
            return;
        computeLayout(getWidth());
        // the current bar's shade goes behind the score
        int row = currentBar / perRow;
        float x = barX(currentBar);
        canvas.drawRect(x, rowTop(row), x + barW, rowTop(row) + rowH, shadePaint);
        drawScore(canvas, 0, rows - 1, 0);
    }

    private float rowTop(int row) {
        return titleH + row * rowH;
    }

    // Top line of staff 0 (upper) or 1 (lower) in a row
    private float staffTop(int row, int staff) {
        return rowTop(row) + 4 * gap + staff * 10 * gap;
    }

    private float barX(int bar) {
        return margin + (bar % perRow) * barW;
    }

    // The bar's x plus the timestamp's share of the bar, after 3 gaps kept for a time signature
    private float noteX(double ts) {
        int bar = midi.getBar4Timestamp(ts);
        double beats = midi.getBeatsinbar(midi.getTimeSignature4Bar(bar));
        double frac = (ts - midi.getTimestamp4Bar(bar)) / beats;
        return barX(bar) + 3 * gap + (float) frac * (barW - 4 * gap);
    }

    // Row of the timestamp's bar, or -1 when it is not among the rows drawn
    private int rowOf(double ts, int firstRow, int lastRow) {
        int row = midi.getBar4Timestamp(ts) / perRow;
        return row < firstRow || row > lastRow ? -1 : row;
    }

    private void drawText(Canvas canvas, String text, float x, float y, float size, Paint.Align align) {
        fillPaint.setTextSize(size);
        fillPaint.setTextAlign(align);
        canvas.drawText(text, x, y, fillPaint);
    }

    // Draws rows firstRow..lastRow, shifted up by yOffset; the title goes with row 0
    private void drawScore(Canvas canvas, int firstRow, int lastRow, float yOffset) {
        canvas.save();
        canvas.translate(0, -yOffset);
        linePaint.setStrokeWidth(scale);
        int key = midi.getMetaInfo().getKey();
        flats = false;
        for (int k : SBMidiFile.flatkey)
            flats |= key == k;

        if (firstRow == 0) {
            float cx = margin + perRow * barW / 2;
            drawText(canvas, song.getTitle(), cx, 30 * scale, 20 * scale, Paint.Align.CENTER);
            drawText(canvas, song.getArtist(), cx, 50 * scale, 14 * scale, Paint.Align.CENTER);
        }
        for (int row = firstRow; row <= lastRow; row++)
            drawRow(canvas, row);

        for (int s = 0; s < staves; s++) {
            ArrayList<SBNote> notes = song.getClef() == 3 && s == 1 ? midi.getBassNotes() : midi.getNotes();
            for (SBNote n : notes) {
                int row = rowOf(n.getTimestamp(), firstRow, lastRow);
                // chord members carry duration 0; their pitches are in the carrier's getNotes()
                if (row >= 0 && n.getDuration() > 0)
                    drawNote(canvas, n, s, noteX(n.getTimestamp()), staffTop(row, s));
            }
        }
        for (Chord chord : midi.getChords()) {
            int row = rowOf(chord.getBeat(), firstRow, lastRow);
            if (row >= 0)
                drawText(canvas, chord.getChordName(key), noteX(chord.getBeat()) - gap / 2,
                        staffTop(row, 0) - 1.5f * gap, 1.6f * gap, Paint.Align.LEFT);
        }
        for (SBLyrics lyric : midi.getLyricsNotes()) {
            int row = rowOf(lyric.getTimestamp(), firstRow, lastRow);
            if (row >= 0)
                drawText(canvas, lyric.getText(), noteX(lyric.getTimestamp()) - gap / 2,
                        staffTop(row, staves - 1) + 7 * gap, 1.4f * gap, Paint.Align.LEFT);
        }
        canvas.restore();
    }

    // Staff lines, bar lines and time signatures of one row
    private void drawRow(Canvas canvas, int row) {
        int first = row * perRow;
        int last = Math.min(bars, first + perRow);
        float right = barX(first) + (last - first) * barW;
        float top = staffTop(row, 0);
        float bottom = staffTop(row, staves - 1) + 4 * gap;
        for (int s = 0; s < staves; s++) {
            for (int i = 0; i < 5; i++) {
                float y = staffTop(row, s) + i * gap;
                canvas.drawLine(margin, y, right, y, linePaint);
            }
        }
        canvas.drawLine(right, top, right, bottom, linePaint);
        for (int bar = first; bar < last; bar++) {
            float x = barX(bar);
            canvas.drawLine(x, top, x, bottom, linePaint);
            SBTimeSignature sig = midi.needTimeSignature(bar);
            if (sig == null)
                continue;
            String text = sig.getBeatsinbar() + "/" + sig.getBasebeat();
            for (int s = 0; s < staves; s++)
                drawText(canvas, text, x + gap / 4, staffTop(row, s) + 2.5f * gap, 1.3f * gap, Paint.Align.LEFT);
        }
    }

    private boolean onStaff(int pitch, int staff) {
        // clef 2 splits one track at middle C
        return song.getClef() != 2 || (pitch >= 60) == (staff == 0);
    }

    // Heads of a note and its extra pitches on one staff, and one stem for them
    private void drawNote(Canvas canvas, SBNote note, int staff, float x, float top) {
        ArrayList<Integer> pitches = new ArrayList<Integer>();
        pitches.add(note.getNote());
        if (note.getNotes() != null)
            pitches.addAll(note.getNotes());
        boolean bass = song.getClef() == 1 || staff == 1;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int pitch : pitches) {
            if (!onStaff(pitch, staff))
                continue;
            int pos = drawHead(canvas, pitch + 12 * song.getOctave(), bass, x, top, note.getDuration() >= 2);
            lo = Math.min(lo, pos);
            hi = Math.max(hi, pos);
        }
        if (lo > hi || note.getDuration() >= 4)
            return;
        float hw = 0.6f * gap;
        // stem up when the heads sit below the middle line on average
        if (lo + hi < 8)
            canvas.drawLine(x + hw, posY(top, lo), x + hw, posY(top, hi) - 3.5f * gap, linePaint);
        else
            canvas.drawLine(x - hw, posY(top, hi), x - hw, posY(top, lo) + 3.5f * gap, linePaint);
    }

    // Staff position 0 is the bottom line, 8 the top line, odd numbers are spaces
    private float posY(float top, int pos) {
        return top + 4 * gap - pos * gap / 2;
    }

    // Draws one head with its ledger lines and accidental; returns its staff position
    private int drawHead(Canvas canvas, int pitch, boolean bass, float x, float top, boolean hollow) {
        int pc = Math.floorMod(pitch, 12);
        int step = Math.floorDiv(pitch, 12) * 7 + (flats ? FLAT_STEPS[pc] : SHARP_STEPS[pc]);
        int pos = step - (bass ? BASS_BOTTOM : TREBLE_BOTTOM);
        float y = posY(top, pos);
        float hw = 0.6f * gap;
        for (int l = -2; l >= pos; l -= 2)
            canvas.drawLine(x - 1.6f * hw, posY(top, l), x + 1.6f * hw, posY(top, l), linePaint);
        for (int l = 10; l <= pos; l += 2)
            canvas.drawLine(x - 1.6f * hw, posY(top, l), x + 1.6f * hw, posY(top, l), linePaint);
        if (SHARP_STEPS[pc] != FLAT_STEPS[pc])
            drawText(canvas, flats ? "b" : "#", x - 1.3f * hw, y + gap / 2, 1.5f * gap, Paint.Align.RIGHT);
        oval.set(x - hw, y - gap / 2, x + hw, y + gap / 2);
        canvas.drawOval(oval, hollow ? linePaint : fillPaint);
        return pos;
    }

    /**
     * Share-as-image job: draws the score page by page (whole rows on pages 1.414 times as high
     * as wide) into PNG images and zips them into the Downloads folder. Returns the ZIP's path,
     * or null when it cannot be written.
     */
    public String renderingToPdf() {
        if (midi == null)
            return null;
        int width = getWidth() > 0 ? getWidth() : displayWidth();
        computeLayout(width);
        int pageH = (int) (width * PAGE_RATIO);
        // later pages keep the title's height as top margin
        int perPage = Math.max(1, (int) ((pageH - titleH) / rowH));
        int pages = (rows + perPage - 1) / perPage;

        String name;
        if (song.getArtist().equals(""))
            name = song.getTitle() + ".zip";
        else
            name = song.getTitle() + " - " + song.getArtist() + ".zip";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File out = new File(dir, name);

        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
            try {
                for (int p = 0; p < pages; p++) {
                    int first = p * perPage;
                    int last = Math.min(rows, first + perPage) - 1;
                    Bitmap bitmap = Bitmap.createBitmap(width, pageH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    drawScore(canvas, first, last, first * rowH);
                    zip.putNextEntry(new ZipEntry("page" + (p + 1) + ".png"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
                    zip.closeEntry();
                    bitmap.recycle();
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.getAbsolutePath();
    }
}

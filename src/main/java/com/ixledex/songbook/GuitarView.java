/*
 * Draws a horizontal six-string, 22-fret guitar neck and marks where given notes can be played.
 * onSizeChanged fixes the height at a tenth of the width and scales the label font to it. onDraw
 * lays out fret positions into fretX, then draws the nut, the frets with their marker numbers, the
 * strings, and a dot at every position of each note. Each note uses the three tables indexed by
 * note minus BASSNOTE, with its preferred position enlarged in yellow. notesOn replaces the note
 * list and requests a redraw, and touches are consumed and only logged.
 */
package com.ixledex.songbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GuitarView extends View {
    private Paint fillPaint;
    private Paint linePaint;
    private Paint labelPaint;

    private int labelFontSize;

    /**
     * Center x of each fret cell for dots, with index 0 for open strings left of the nut and 1 to
     * 22 for the frets. It is refilled at the start of each onDraw.
     */
    float[] fretX;

    ArrayList<Integer> notes;

    /**
     * Note numbers are semitones. Only BASSNOTE through HIGHNOTE are drawn, mapping to table rows
     * 0 to 46.
     */
    static final int BASSNOTE=52;
    static final int HIGHNOTE=98;

    /**
     * Each row lists every { string, fret } where that note can be played. String 0 is the top
     * line drawn and string 5 the bottom.
     */
    static final int[][][] notePos = {
            // { string, fret }
            { { 5, 0} },                   // Bass Note - E
            { { 5, 1} },                   // F
            { { 5, 2} },                   // F#
            { { 5, 3} },                   // G
            { { 5, 4} },                   // G#
            { { 5, 5}, { 4, 0} },          // A
            { { 5, 6}, { 4, 1} },          // A#
            { { 5, 7}, { 4, 2} },          // B
            { { 5, 8}, { 4, 3} },          // C
            { { 5, 9}, { 4, 4} },          // C#
            { { 5,10}, { 4, 5}, { 3, 0} }, // D
            { { 5,11}, { 4, 6}, { 3, 1} }, // D#
            { { 5,12}, { 4, 7}, { 3, 2} }, // E
            { { 5,13}, { 4, 8}, { 3, 3} }, // F
            { { 5,14}, { 4, 9}, { 3, 4} }, // F#
            { { 5,15}, { 4,10}, { 3, 5}, { 2, 0} }, // G
            { { 5,16}, { 4,11}, { 3, 6}, { 2, 1} }, // G#
            { { 5,17}, { 4,12}, { 3, 7}, { 2, 2} }, // A
            { { 5,18}, { 4,13}, { 3, 8}, { 2, 3} }, // A#
            { { 5,19}, { 4,14}, { 3, 9}, { 2, 4}, { 1, 0} }, // B
            { { 5,20}, { 4,15}, { 3,10}, { 2, 5}, { 1, 1} }, // C
            { { 5,21}, { 4,16}, { 3,11}, { 2, 6}, { 1, 2} }, // C#
            { { 5,22}, { 4,17}, { 3,12}, { 2, 7}, { 1, 3} }, // D
            {          { 4,18}, { 3,13}, { 2, 8}, { 1, 4} }, // D#
            {          { 4,19}, { 3,14}, { 2, 9}, { 1, 5}, { 0, 0} }, // E
            {          { 4,20}, { 3,15}, { 2,10}, { 1, 6}, { 0, 1} }, // F
            {          { 4,21}, { 3,16}, { 2,11}, { 1, 7}, { 0, 2} }, // F#
            {          { 4,22}, { 3,17}, { 2,12}, { 1, 8}, { 0, 3} }, // G
            {                   { 3,18}, { 2,13}, { 1, 9}, { 0, 4} }, // G#
            {                   { 3,19}, { 2,14}, { 1,10}, { 0, 5} }, // A
            {                   { 3,20}, { 2,15}, { 1,11}, { 0, 6} }, // A#
            {                   { 3,21}, { 2,16}, { 1,12}, { 0, 7} }, // B
            {                   { 3,22}, { 2,17}, { 1,13}, { 0, 8} }, // C
            {                            { 2,18}, { 1,14}, { 0, 9} }, // C#
            {                            { 2,19}, { 1,15}, { 0,10} }, // D
            {                            { 2,20}, { 1,16}, { 0,11} }, // D#
            {                            { 2,21}, { 1,17}, { 0,12} }, // E
            {                            { 2,22}, { 1,18}, { 0,13} }, // F
            {                                     { 1,19}, { 0,14} }, // F#
            {                                     { 1,20}, { 0,15} }, // G
            {                                     { 1,21}, { 0,16} }, // G#
            {                                     { 1,22}, { 0,17} }, // A
            {                                              { 0,18} }, // A#
            {                                              { 0,19} }, // B
            {                                              { 0,20} }, // C
            {                                              { 0,21} }, // C#
            {                                              { 0,22} }, // D
       };

    /**
     * Number of positions in each notePos row, and the loop bound in onDraw. Row 5 (note 57) has
     * 2.
     */
    static final int[] notePosCnt = { 1, 1, 1, 1, 1,
                                      2, 2, 2, 2, 2,
                                      3, 3, 3, 3, 3,
                                      4, 4, 4, 4, 5,
                                      5, 5, 5, 4, 5,
                                      5, 5, 5, 4, 4,
                                      4, 4, 4, 3, 3,
                                      3, 3, 3, 2, 2,
                                      2, 2, 1, 1, 1,
                                      1, 1 };

    /**
     * Index within the notePos row of the position drawn large and yellow. For note 57 it is 0, so
     * string 5 fret 5 is yellow and string 4 fret 0 is white.
     */
    static final int[] notePosPref = { 0, 0, 0, 0, 0,
                                       0, 0, 0, 0, 1,
                                       1, 1, 1, 1, 2,
                                       2, 2, 2, 2, 3,
                                       3, 3, 3, 2, 3,
                                       3, 3, 3, 3, 3,
                                       3, 3, 3, 2, 2,
                                       2, 2, 2, 1, 1,
                                       1, 1, 0, 0, 0,
                                       0, 0 };

    private float renderingWidth;
    private float renderingHeight;

    public GuitarView (Context context, AttributeSet attrs) {
        super (context, attrs);

        fretX = new float[23];
        notes = new ArrayList<Integer>();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor (Color.WHITE);
        fillPaint.setStyle (Paint.Style.FILL);
        linePaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle (Paint.Style.STROKE);
        linePaint.setColor (Color.BLACK);

        labelFontSize = 10;

        labelPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTypeface (Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        labelPaint.setColor (Color.WHITE);
        labelPaint.setTextSize (labelFontSize);
        labelPaint.setTextAlign (Paint.Align.CENTER);
    }

    protected void onDraw (Canvas canvas) {
        float rowHeight;
        float rowWidth;

        super.onDraw (canvas);
        fillPaint.setColor(Color.BLACK);
        // renderingWidth and renderingHeight stay 0 until onSizeChanged runs, so nothing visible
        // is drawn before the first layout.
        canvas.drawRect (0, 0, renderingWidth, renderingHeight, fillPaint);

        rowHeight = renderingHeight / 7.0f;
        rowWidth  = renderingWidth * 1.391f - 20.0f;

        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth (2);
        linePaint.setStrokeJoin (Paint.Join.ROUND);
        canvas.drawLine (10, rowHeight, 10, renderingHeight - rowHeight, linePaint);

        float offset = 0;
        fretX[0] = rowHeight / 2;
        for (int fret = 1; fret <= 22; fret ++) {
            // Each fret takes the remaining length divided by 17.817, so frets shrink toward the
            // body. With a width of 1000, rowWidth is 1371, the first fret is about 77 wide and
            // fretX[1] is about 48.5.
            float fwidth = (rowWidth - offset) / 17.817f;
            fretX[fret] = 10 + offset + fwidth / 2;
            canvas.drawLine (10 + offset + fwidth, rowHeight, 10 + offset + fwidth, renderingHeight - rowHeight, linePaint);
            offset += fwidth;

            // Marker numbers go in the middle row gap, and 12 is drawn twice, above and below it.
            // Adding a third of the font size moves the baseline down so the digits sit roughly
            // centered on that height.
            if ((fret == 3) || (fret == 5) || (fret == 7) || (fret == 9) || (fret == 12) || (fret == 15) || (fret == 17) || (fret == 19) || (fret == 21)) {
                if (fret == 12) {
                    canvas.drawText (String.valueOf (fret), fretX[fret], rowHeight / 2 + rowHeight * 2 + labelFontSize / 3.0f, labelPaint);
                    canvas.drawText (String.valueOf (fret), fretX[fret], rowHeight / 2 + rowHeight * 4 + labelFontSize / 3.0f, labelPaint);
                } else {
                    canvas.drawText (String.valueOf (fret), fretX[fret], rowHeight / 2 + rowHeight * 3 + labelFontSize / 3.0f, labelPaint);
                }
            }
        }

        for (int string = 1; string < 7; string ++) {
            if (string <= 2) {
                linePaint.setColor(Color.WHITE);
            } else {
                linePaint.setColor(0xFFCCCC00);
            }
            // Thickness grows downward, from 1.0 for the top string to 3.5 for the bottom. The top
            // two are white and the rest yellowish.
            linePaint.setStrokeWidth (0.5f + 0.5f * string);
            linePaint.setStrokeJoin (Paint.Join.ROUND);
            canvas.drawLine (10, rowHeight * string, 10 + offset, rowHeight * string, linePaint);
            
        }

        for (int cnt = 0; cnt < notes.size (); cnt ++) {
            Integer note = notes.get (cnt);
            // Skipping null and out-of-range values keeps the table index within 0 to 46.
            if ((note == null) || (note < BASSNOTE) || (note > HIGHNOTE)) {
                continue;
            }

            // Table string s maps to y = rowHeight*(s+1), the same line the string loop drew for
            // it.
            for (int i = 0; i < notePosCnt[note - BASSNOTE]; i ++) {
                if (notePosPref[note - BASSNOTE] == i) {
                    fillPaint.setColor (Color.YELLOW);
                    canvas.drawCircle (fretX[notePos[note - BASSNOTE][i][1]], rowHeight * (notePos[note - BASSNOTE][i][0] + 1), labelFontSize / 2.0f, fillPaint);
                } else {
                    fillPaint.setColor (Color.WHITE);
                    canvas.drawCircle (fretX[notePos[note - BASSNOTE][i][1]], rowHeight * (notePos[note - BASSNOTE][i][0] + 1), labelFontSize / 3.0f, fillPaint);
                }
            }
        }
    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d ("Songbook+", "onSizeChanged(" + w + "," + h + ")");

        renderingWidth = w;
        // The height is derived only from the width, at a 10:1 ratio, and written into the layout
        // params. A 1000 px width gives 100 px height, a 14.29 px rowHeight and a 14 px label
        // font.
        renderingHeight = w / 10.0f;

        ViewGroup.LayoutParams lp = getLayoutParams ();
        lp.height = (int)renderingHeight;

        labelFontSize = Math.round (renderingHeight / 7.0f);
        labelPaint.setTextSize (labelFontSize);

    }

    public boolean onTouchEvent (MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d ("Songbook+", "onTouch(" + event.getX() + ", " + event.getY() + ") " + event.getAction());
        }
        // Returning true consumes every event, so the view receives the full gesture through
        // ACTION_UP even though it only logs.
        return true;
    }

    /**
     * Null clears the current list. Otherwise the caller's list itself is kept, so its later
     * changes appear on the next redraw.
     */
    public void notesOn (ArrayList<Integer> new_notes) {
        if (new_notes == null) {
            notes.clear ();
        } else {
            notes = new_notes;
        }
        invalidate ();
    }
}

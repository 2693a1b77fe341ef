/*
 * Draws a strip of piano keys from one of three fixed MIDI tables and lights up the notes given
 * for each hand. changeClef copies the chosen black-key table into half and builds fullMap and
 * halfMap, which map a MIDI number to its column. notesOn stores the two note lists, and onDraw
 * looks each note up in those maps to fill its white or black key: cyan for the left hand and red
 * for the right. onSizeChanged sets the strip height and label size. Both changeClef and a size
 * change are needed before anything useful appears.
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
import java.util.Hashtable;

public class PianoView extends View {

    // MIDI note of the white key in each column
    static final int gClefFull[] = {
            48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72,
            74,
            76,
            77,
            79,
            81,
            83,
            84,
            86,
            88,
            89,
            91,
            93,
            94,
    };
    // MIDI note of the black key left of each column, 0 if there is none
    static final int gClefHalf[] = {
            0,
            49,
            51,
            0,
            54,
            56,
            58,
            0,
            61,
            63,
            0,
            66,
            68,
            70,
            0,
            73,
            75,
            0,
            78,
            80,
            82,
            0,
            85,
            87,
            0,
            90,
            92,
            94,
    };

    /**
     * Same 28-column layout, starting at MIDI 28 and ending at 74, with MIDI 60 at column 19
     * instead of 7.
     */
    static final int fClefFull[] = {
            28,
            29,
            31,
            33,
            35,
            36,
            38,
            40,
            41,
            43,
            45,
            47,
            48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72,
            74,
    };
    /**
     * Black keys for fClefFull; index 0 holds 27, a key left of the first column, which onDraw
     * places half outside the left edge.
     */
    static final int fClefHalf[] = {
            27,
            0,
            30,
            32,
            34,
            0,
            37,
            39,
            0,
            42,
            44,
            46,
            0,
            49,
            51,
            0,
            54,
            56,
            58,
            0,
            61,
            63,
            0,
            66,
            68,
            70,
            0,
            73,
    };

    /**
     * 40 columns: the first 28 entries equal fClefFull and the last 12 equal the top 12 of
     * gClefFull, so MIDI 60 stays at column 19.
     */
    static final int aClefFull[] = {
            28,
            29,
            31,
            33,
            35,
            36,
            38,
            40,
            41,
            43,
            45,
            47,
            48,
            50,
            52,
            53,
            55,
            57,
            59,
            60,
            62,
            64,
            65,
            67,
            69,
            71,
            72,
            74,
            76,
            77,
            79,
            81,
            83,
            84,
            86,
            88,
            89,
            91,
            93,
            94,
    };
    static final int aClefHalf[] = {
            27,
            0,
            30,
            32,
            34,
            0,
            37,
            39,
            0,
            42,
            44,
            46,
            0,
            49,
            51,
            0,
            54,
            56,
            58,
            0,
            61,
            63,
            0,
            66,
            68,
            70,
            0,
            73,
            75,
            0,
            78,
            80,
            82,
            0,
            85,
            87,
            0,
            90,
            92,
            94,
    };

    /**
     * changeClef loads the G tables for 0, the F tables for 1 and the 40-column tables for any
     * other value, while onDraw switches to 39 columns only when clef > 1.
     */
    int clef;
    private float renderingWidth, renderingHeight;
    int full[] = new int[40];
    /**
     * Black-key table of the current layout, read by onDraw up to index 27 or 39; a 28-column
     * layout rewrites only entries 0 to 27.
     */
    int half[] = new int[40];
    ArrayList<Integer> notesRight = new ArrayList<Integer>();
    ArrayList<Integer> notesLeft = new ArrayList<Integer>();
    /**
     * MIDI number to column, rebuilt by changeClef; notes missing from it are not drawn as white
     * keys.
     */
    Hashtable<Integer, Integer> fullMap = new Hashtable<Integer, Integer>();
    /**
     * MIDI number to the column whose left edge holds that key; every 0 entry shares the key 0,
     * which keeps the last such column.
     */
    Hashtable<Integer, Integer> halfMap = new Hashtable<Integer, Integer>();

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint;
    private Paint labelPaint;

    public PianoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        labelPaint.setTypeface(typeface);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(10);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear the background
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, renderingWidth, renderingHeight, fillPaint);

        // Draw white keys
        int column = 27;
        if (clef > 1) column = 39;
        // With a 1080 px wide view and clef 0, x = 1080 / 27 = 40 px per white key.
        float x = renderingWidth/column;
        for (int j=0; j<column; j++) {
            canvas.drawRect(j*x, 0, j*x +x, renderingHeight, linePaint);
        }

        // Draw notes (full)
        drawNotes4Full(canvas, x, renderingHeight);
        // Draw black keys, each to the right of column i
        fillPaint.setColor(Color.BLACK);
        // Black keys go after the white-key highlights so a lit white key cannot paint over them;
        // i starts at -1 so half[0], the key left of column 0, is drawn too.
        for (int i=-1; i<column; i++) {
            if (half[i+1] == 0) continue;
            // Half a column wide, centred on the line between columns i and i+1, half the height:
            // with x = 40 and i = 0 it spans 30 to 50 px.
            canvas.drawRect(i*x +3*x/4, 0, i*x +3*x/4 +x/2, renderingHeight/2, fillPaint);
        }
        // Draw notes (half)
        drawNotes4Half(canvas, x, renderingHeight);

        // Draw labels
        if (clef == 0)
            canvas.drawText("4", x*7 +x/2, 3*renderingHeight/4, labelPaint);
        else
            canvas.drawText("4", x*19 +x/2, 3*renderingHeight/4, labelPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("Songbook+", "onSizeChanged(" + w + "," + h + ")");

        renderingWidth = w;
        // The height always follows the width, so a 1080 px wide view gets a 108 px strip whatever
        // height the layout offered.
        renderingHeight = w/10f;

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = (int) renderingHeight;

        // With a 108 px strip, 108 / 7 = 15.4 rounds to a 15 px label.
        labelPaint.setTextSize(Math.round(renderingHeight/7));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            Log.d("Songbook+", "onTouch(" + event.getX() + ", "  + event.getY() + ") " + event.getAction());


        // Returning true for every event, ACTION_DOWN included, makes the view receive the rest of
        // each gesture; only the lift is logged.
        return true;
    }

    /**
     * Fills the whole column of each note found in fullMap, left hand first, so a note held in
     * both hands ends up red.
     */
    private void drawNotes4Full(Canvas canvas, float x, float y) {

        for (int i=0; i<notesLeft.size(); i++) {
            Integer column = fullMap.get(notesLeft.get(i));
            if (column != null) {
                fillPaint.setColor(0xFF00FFFF);
                canvas.drawRect(column*x, 0, column*x + x, y, fillPaint);
            }
        }
        for (int i=0; i<notesRight.size(); i++) {
            Integer column = fullMap.get(notesRight.get(i));
            if (column != null) {
                fillPaint.setColor(0xFFFF0000);
                canvas.drawRect(column*x, 0, column*x + x, y, fillPaint);
            }
        }
    }

    /**
     * halfMap gives the column a key sits left of; one less is the i that onDraw's black-key loop
     * used, so the highlight covers that key exactly.
     */
    private void drawNotes4Half(Canvas canvas, float x, float y) {

        for (int i=0; i<notesLeft.size(); i++) {
            Integer column = halfMap.get(notesLeft.get(i));
            if (column != null) {
                column--;
                fillPaint.setColor(0xFF00FFFF);
                canvas.drawRect(column*x +3*x/4, 0, column*x +3*x/4 +x/2, y/2, fillPaint);
            }
        }
        for (int i=0; i<notesRight.size(); i++) {
            Integer column = halfMap.get(notesRight.get(i));
            if (column != null) {
                column--;
                fillPaint.setColor(0xFFFF0000);
                canvas.drawRect(column*x +3*x/4, 0, column*x +3*x/4 +x/2, y/2, fillPaint);
            }
        }
    }

    /**
     * A non-null list is kept by reference, so the caller's later edits show on the next redraw
     * and changeClef's clear() empties the caller's list; null empties the current list instead.
     */
    public void notesOn(ArrayList<Integer> notesRight, ArrayList<Integer> notesLeft) {
        if (notesRight == null)
            this.notesRight.clear();
        else
            this.notesRight = notesRight;
        if (notesLeft == null)
            this.notesLeft.clear();
        else
            this.notesLeft = notesLeft;
        invalidate();
    }

    /**
     * Until this first runs, half is all zero and both maps are empty, so no black key and no
     * highlight is drawn.
     */
    public void changeClef(int cl) {
        fullMap.clear();
        halfMap.clear();
        clef = cl;
        if (clef == 0) {
            for (int i=0; i<28; i++) {
                full[i] = gClefFull[i];
                half[i] = gClefHalf[i];
                fullMap.put(gClefFull[i], i);
                halfMap.put(gClefHalf[i], i);
            }
        } else if (clef == 1) {
            for (int i=0; i<28; i++) {
                full[i] = fClefFull[i];
                half[i] = fClefHalf[i];
                fullMap.put(fClefFull[i], i);
                halfMap.put(fClefHalf[i], i);
            }
        } else {
            for (int i=0; i<40; i++) {
                full[i] = aClefFull[i];
                half[i] = aClefHalf[i];
                fullMap.put(aClefFull[i], i);
                halfMap.put(aClefHalf[i], i);
            }
        }
        notesRight.clear();
        notesLeft.clear();
        invalidate();
    }

}

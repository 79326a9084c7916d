/*
 * Draws a dial and a two-coloured needle turned by the last rotation set. The view is made
 * clickable at construction. Drawing rotates the canvas around the view's centre, draws both
 * needle halves, then restores the canvas.
 */
package com.sollafen.maplibrary.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the map's rotation: a needle whose red half points to the map's north. MapView sets the
 * rotation; clicks go to the listener set on the view (MapController's north-up toggle).
 */
public class CompassView extends View {

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();
    /**
     * Volatile because setMapRotation may run on any thread while onDraw reads it on the UI
     * thread.
     */
    private volatile float mapRotation;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialPaint.setColor(Color.argb(200, 255, 255, 255));
        northPaint.setColor(Color.RED);
        southPaint.setColor(Color.DKGRAY);
        setClickable(true);
    }

    /** Degrees clockwise, as the map is drawn; callable from any thread. */
    public void setMapRotation(float degrees) {
        mapRotation = degrees;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is 48 dp, e.g. 96 px at density 2; resolveSize lets an exact or smaller
        // parent measure spec win.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the dial fits a view that is not square.
        float r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, dialPaint);
        canvas.save();
        canvas.rotate(mapRotation, cx, cy);
        // A negative tip points up, because screen y grows downward, so at rotation 0 the red half
        // points to the top. Each half reaches 80% of the radius.
        drawHalf(canvas, cx, cy, -r * 0.8f, northPaint);
        drawHalf(canvas, cx, cy, r * 0.8f, southPaint);
        canvas.restore();
    }

    private void drawHalf(Canvas canvas, float cx, float cy, float tip, Paint paint) {
        // The single Path is reused for both halves, so reset clears the previous triangle.
        needle.reset();
        needle.moveTo(cx, cy + tip);
        // The base half-width is a quarter of the tip length, e.g. r = 48 gives a tip of 38.4 and
        // a base from cx - 9.6 to cx + 9.6.
        needle.lineTo(cx + Math.abs(tip) / 4, cy);
        needle.lineTo(cx - Math.abs(tip) / 4, cy);
        needle.close();
        canvas.drawPath(needle, paint);
    }
}

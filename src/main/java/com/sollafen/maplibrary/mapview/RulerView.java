/*
 * Draws a map scale bar. updateScale picks the first round distance in the 5, 10, 20, 50 sequence
 * above the scaled meters-per-inch value and sizes the bar in pixels for it. If the bar plus both
 * margins would not fit the laid-out width, it falls back to the previous round distance. onDraw
 * then draws the bar with end ticks and the formatted label.
 */
package com.sollafen.maplibrary.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import map.GeoUtils;
import map.ResourceIds;

public class RulerView extends View {

    private final float density;
    private final float margin;
    private Paint linePaint = new Paint();
    private Paint textPaint;
    private float scale;
    private int barLength;
    private String label;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDimension(ResourceIds.compassId));
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(ResourceIds.zoomId));
        label = "";
        // The same quarter-density factor scales both inputs of updateScale.
        density = getResources().getDisplayMetrics().density / 4;
        margin = getResources().getDimension(ResourceIds.rulerId);
    }

    public void updateScale(float metersPerInch, float dpi) {
        // Recomputes only when metersPerInch changes. The starting scale is 0, so a first call
        // with 0 changes nothing, and a new dpi alone is ignored.
        if (scale != metersPerInch) {
            scale = metersPerInch;

            // The density factor appears in both systemScale and screenDpi, so it cancels in
            // scaleWidth. It only changes which round size the loop reaches.
            float systemScale = metersPerInch * density;
            float screenDpi = dpi * density;
            int size = 5;
            int nextSize = 0;
            int previousSize = 0;
            byte step = 0;
            // Round bar lengths: 5, 10, 20, 50, 100, 200, 500, ...
            while (systemScale > size) {
                nextSize = (step % 3 == 2) ? size * 5 / 2 : size * 2;
                step++;
                // previousSize keeps the previous, shorter step. It stays 0 if the loop never ran.
                previousSize = size;
                size = nextSize;
            }
            // Example: a systemScale of 70 stops at size 100 with previousSize 50, so the bar is
            // screenDpi * 100 / 70 pixels.
            float scaleWidth = screenDpi * size / systemScale;
            barLength = (int) scaleWidth;
            label = GeoUtils.formatDistance(size);

            // The width check is skipped before layout, while getWidth is 0. If the fallback uses
            // a previousSize of 0, the bar length becomes 0.
            if (getWidth()>0 && barLength + margin*2 >= getWidth()) {
                scaleWidth = screenDpi * previousSize / systemScale;
                barLength = (int) scaleWidth;
                label = GeoUtils.formatDistance(previousSize);
            }

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar runs half a margin above the bottom edge. The two end ticks run from one margin
        // above the bottom to one margin below it.
        canvas.drawLine(margin, getHeight() - margin/2, barLength + margin, getHeight() - margin/2, linePaint);
        canvas.drawLine(margin, getHeight() - margin, margin, getHeight() + margin, linePaint);
        canvas.drawLine(barLength + margin, getHeight() - margin, barLength + margin, getHeight() + margin, linePaint);
        // The label starts at twice the margin from the left, with its baseline one margin above
        // the bottom.
        canvas.drawText(label, margin * 2, getHeight() - margin, textPaint);
    }

}

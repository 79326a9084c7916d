package com.sollafen.roundnavigation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A red arrow pointing at a relative bearing: degrees clockwise from straight ahead, which is up.
 */
public class TraceBearingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private float bearing;

    public TraceBearingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        // Tip, back corners and notch all lie within r of the centre, so any rotation fits.
        arrow.reset();
        arrow.moveTo(cx, cy - r);
        arrow.lineTo(cx + 0.6f * r, cy + 0.8f * r);
        arrow.lineTo(cx, cy + 0.4f * r);
        arrow.lineTo(cx - 0.6f * r, cy + 0.8f * r);
        arrow.close();
        canvas.save();
        canvas.rotate(bearing, cx, cy);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}

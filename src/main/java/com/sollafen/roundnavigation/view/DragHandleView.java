/*
 * A TextView whose text is the index label, pushed to the bottom by its gravity and a large top
 * padding. onDraw adds the grip bars in the space that padding leaves free.
 */
package com.sollafen.roundnavigation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The grip a sortable row is dragged by: three bars above the row's index label, on a dark
 * background. The label is white until setColorIndex gives another colour.
 */
public class DragHandleView extends TextView {
    private final Paint gripPaint = new Paint();
    private final float unit;

    public DragHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp; every size below is multiplied by it.
        unit = getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setMinWidth((int) (48 * unit));
        setMinHeight((int) (48 * unit));
        // The 20 dp top padding keeps the label below the bars. At density 2 the bars sit at 12,
        // 20 and 28 px and the text starts below 40 px.
        setPadding((int) (4 * unit), (int) (20 * unit), (int) (4 * unit), (int) (4 * unit));
        gripPaint.setColor(Color.LTGRAY);
        gripPaint.setStrokeWidth(2 * unit);
    }

    public void setIndex(String index) {
        setText(index);
    }

    public void setColorIndex(int color) {
        setTextColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The label is drawn first, so the bars are painted over the view after the text.
        super.onDraw(canvas);
        // Each bar is 20 dp wide and centred on the view's width.
        float left = getWidth() / 2f - 10 * unit;
        float right = getWidth() / 2f + 10 * unit;
        for (int i = 0; i < 3; i++) {
            float y = (6 + 4 * i) * unit;
            canvas.drawLine(left, y, right, y, gripPaint);
        }
    }
}

/*
 * Drawing-state interface: callers reset it, set style, stroke, color, caps, dashes, typeface and
 * alignment, hand it a PathData, and measure strings with measureText or measureBounds.
 */
package app.paint;

public interface Painter {
	void reset();

	void setStyle(PaintStyle style);

	void setStrokeWidth(float width);

	void setColor(int color);

	void setPath(PathData path);

	int measureText(String input);

	void setTextSize(float size);

	void setTypeface(FontFamily family, FontStyle style);

	void setTextAlign(TextAlign align);

	int measureBounds(String input);

	void setCap(CapStyle style);

	void setDashPattern(float[] intervals);
}

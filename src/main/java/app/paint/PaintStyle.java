/*
 * Whether a Painter fills shapes or only strokes their outlines.
 */
package app.paint;

public enum PaintStyle {
	FILL, STROKE
}

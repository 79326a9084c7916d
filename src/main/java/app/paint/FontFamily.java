/*
 * Typeface families passed with a FontStyle to Painter.setTypeface.
 */
package app.paint;

public enum FontFamily {
	DEFAULT, DEFAULT_BOLD, MONOSPACE, SANS_SERIF, SERIF
}

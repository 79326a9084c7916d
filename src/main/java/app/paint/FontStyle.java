/*
 * Weight and slant choices passed with a FontFamily to setTypeface.
 */
package app.paint;

public enum FontStyle {
	BOLD, BOLD_ITALIC, ITALIC, NORMAL
}

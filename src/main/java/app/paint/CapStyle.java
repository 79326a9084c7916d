/*
 * Line-end cap shapes a Painter can be told to draw with.
 */
package app.paint;

public enum CapStyle {
	BUTT, ROUND, SQUARE
}

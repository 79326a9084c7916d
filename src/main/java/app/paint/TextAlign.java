/*
 * Horizontal text alignment choices given to Painter.setTextAlign.
 */
package app.paint;

public enum TextAlign {
	CENTER, LEFT, RIGHT
}

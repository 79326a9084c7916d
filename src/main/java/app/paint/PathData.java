/*
 * A resettable path exposed as an int point array, size and count.
 */
package app.paint;

public interface PathData {
	void reset();

	int[] getPoints();

	int getSize();

	int getCount();
}

package map;

import com.sollafen.roundnavigation.R;

/**
 * Class containing some of the currently used resource IDs.
 *
 * Is used from components that were not designed to be independent from
 * the application.
 */
public final class ResourceIds {
	
	/**
	 * Lets callers use these ids without referring to R directly.
	 */
	public static final int rulerId = R.dimen.ruler;
	public static final int compassId = R.dimen.compass_container;
	public static final int zoomId = R.dimen.zoom_control;

}

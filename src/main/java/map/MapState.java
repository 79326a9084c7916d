package map;

/**
 * Container class for the state of a map.
 */
public class MapState {
	
	/**
	 * Fields are set only in the constructor and have no setters.
	 */
	private double latitude;
	private double longitude;
	private int zoomLevel;
	
	/**
	 * Construct a map state.
	 */
	public MapState(double latitude, double longitude, int zoomLevel) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoomLevel = zoomLevel;
	}
	
	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public int getZoom() {
		return this.zoomLevel;
	}

}

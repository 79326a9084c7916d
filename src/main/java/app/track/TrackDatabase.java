/*
 * Keeps recorded GPS fixes in one SQLite table, TrackData, tagged by ilot id, and rebuilds them as
 * Track lists. insertTrack writes one fix and remembers its row id in lastInsertId.
 * updateClientTrack then stores a serialized ClientGroup on that same row, so it must follow the
 * insert of the fix it belongs to. loadTracks reads an ilot's rows and cuts the fix sequence after
 * each row that carries such a blob.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import model.ClientGroup;
import model.Track;

public class TrackDatabase {
	
	
	
	private final TrackDatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Row id returned by the latest insertTrack that ran. It stays 0 until then and is -1 if that
	 * insert failed; neither matches an AUTOINCREMENT row.
	 */
	private long lastInsertId;
	
	public TrackDatabase(final Context context) {
		helper = new TrackDatabaseHelper(context);
		this.database = helper.getWritableDatabase();
	}
	
	/**
	 * Keeps each distinct ilot id once, in the order rows first return it; the contains check
	 * costs a list scan per row.
	 */
	public List<Long> getIlotIds() {
		final List<Long> ilotIds = new ArrayList<Long>();
		
		final Cursor cursor = database.rawQuery("SELECT ilot_id FROM TrackData", null);
		
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					final long ilotId = cursor.getLong(0);
					
					if(!ilotIds.contains(ilotId)) {
						ilotIds.add(ilotId);
					}
					
				} while(cursor.moveToNext());
				
				cursor.close();
			}
		}
		
		return ilotIds;
	}
	
	/**
	 * Rows are used in the order the query returns them. Example: rows A, B (with blob), C and D
	 * give a delivery-point track [A, B] and then a trailing track [copy of B, C, D] with an empty
	 * group.
	 */
	public List<Track> loadTracks(final long ilot_id){
		
		final List<Track> tracks = new ArrayList<Track>();
		
		final Cursor cursor = database.rawQuery("SELECT lat_track,lon_track,altitude_track,speed_track,bearing_track,accuracy_track,time_track,client_track FROM TrackData WHERE ilot_id = "+ilot_id,
                null);
		
		byte[] serializedClient = null;
		List<Location> locations = new ArrayList<Location>();
		
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					
					final Location l = new Location("gps");
					l.setLatitude(cursor.getDouble(0));
					l.setLongitude(cursor.getDouble(1));
					l.setAltitude(cursor.getDouble(2));
					l.setSpeed((float) cursor.getDouble(3));
					l.setBearing((float) cursor.getDouble(4));
					l.setAccuracy((float) cursor.getDouble(5));
					l.setTime(cursor.getLong(6));
					
					locations.add(l);
					
					// Reassigned on every row, so after the loop it reflects only the last row
					// read.
					serializedClient = cursor.getBlob(7);
					
					if(serializedClient != null) {
						final TrackSerializer serializer = new TrackSerializer();
						final ClientGroup group = serializer.readDeliveryPoint(serializedClient);
						
						// An unreadable blob keeps its stop and path, without the clients it held.
						final Track track = new Track(group != null ? group : new ClientGroup(), locations);
						
						track.setDeliveryPoint(true);
						
						tracks.add(track);
						
						// création d'un nouveau track avec comme première localisation
						// .. celle du dernier track
						final Location last = new Location(locations.get(locations.size() - 1));
						
						locations = new ArrayList<Location>();
						
						locations.add(last);
					}
					
				} while(cursor.moveToNext());
				
				cursor.close();
			}
		}
		
		// The trailing track is added only when the last row had no blob; otherwise the list
		// holding just the copied fix is dropped.
		if(serializedClient == null && locations.size() > 0) {
			final Track track = new Track(new ClientGroup(), locations);
			tracks.add(track);
		}
		
		return tracks;
	}
	
	public void updateClientTrack(final ClientGroup client) {
		final TrackSerializer serializer = new TrackSerializer();
		final byte[] serializedClient = serializer.writeDeliveryPoint(client);
		
		final ContentValues values = new ContentValues();
		values.put("client_track", serializedClient);
		
		// Marks the most recently inserted fix as a delivery point; before any successful insert
		// no row matches and nothing changes.
		database.update("TrackData", values, "_id_track="+lastInsertId, null);
	}
	
	public void insertTrack(final long ilot_id, final double latitude, final double longitude, 
			final double altitude, final double speed, final double bearing, final double accuracy, final long time) {
		// On a closed database the fix is dropped and lastInsertId keeps pointing at the earlier
		// row.
		if(database.isOpen()) {
			final ContentValues values = new ContentValues();
			values.put("ilot_id", ilot_id);
			values.put("lat_track", latitude);
			values.put("lon_track", longitude);
			values.put("altitude_track", altitude);
			values.put("speed_track", speed);
            values.put("bearing_track", bearing);
            values.put("accuracy_track", accuracy);
            values.put("time_track", time);
            // A new fix starts without clients, so loadTracks treats it as a plain path point
            // until updateClientTrack fills this column.
            values.putNull("client_track");
			
			lastInsertId = database.insert("TrackData", null, values);
		}
	}
	
	public boolean hasTracks() {
		final Cursor cursor = database.query("TrackData", null, null, null, null, null, null, null);
		final boolean hasTracks;
		if(cursor != null) {
			hasTracks = cursor.getCount() != 0;
			cursor.close();
		}
		else {
			hasTracks = false;
		}
		return hasTracks;
	}
	
	/**
	 * Closing the helper closes the shared database, so the other methods cannot be used on this
	 * object afterwards.
	 */
	public void close() {
		this.helper.close();
	}
	
	public void clearTracks() {
		database.delete("TrackData", null, null);
	}

	public class TrackDatabaseHelper extends SQLiteOpenHelper {

		public TrackDatabaseHelper(final Context context){
			super(context, "RoundNavigationData", null, 1);
		}
		
		@Override
		public void onCreate(final SQLiteDatabase database){
			database.execSQL("CREATE TABLE IF NOT EXISTS TrackData " +
					"(_id_track INTEGER PRIMARY KEY AUTOINCREMENT, ilot_id int, " +
					"lat_track double, lon_track double, " +
					"altitude_track double, speed_track double, bearing_track double, " +
					"accuracy_track double, client_track BLOB, time_track long )");
		}
		
		/**
		 * With version 1 and an empty onUpgrade, onCreate runs only when the database file does
		 * not exist yet; existing files keep their table as first created.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion){
		}
	}
}

package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;
import editor.dialog.SplitDialog;
import geo.GeoPoint;
import model.Geolocalisation;
import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;
import overlay.Overlay;
import app.util.LocationGeometry;
import app.util.Messages;
import app.util.PointGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay listing clients still waiting for a place on a round, and letting the user drag them
 * onto a track. It draws and handles nothing until setPlan gets a non-null plan. attach must run
 * before setPlan, because it creates pendingClients.
 */
public class IlotAssignmentOverlay implements Overlay {
	
	private Context context;
	private MapView mapView;

	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	private int radius;
	private PointF dragPoint;
	
	private boolean dragging;
	
	private int textOffset;
	
	/**
	 * Index into pendingClients of the client being dragged, or -1 when none.
	 */
	private final int emptyIndex = -1;
	private int selectedIndex = emptyIndex;
	
	private List<Client> pendingClients;

	private Round plan;
	private ChangeListener listener;
	
	@Override
	public void draw(Canvas canvas, boolean isInteracting) {
		if(plan == null) {
			return;
		}

		//the selected client is drawn at the drag position
		if(selectedIndex != emptyIndex) {
			// Drawn first, so the other markers are painted over it.
			Client client = pendingClients.get(selectedIndex);
			drawPoint(canvas, client, (int)dragPoint.x, (int)dragPoint.y);
		}

		//now draw the other clients at their address location
		int clientIndex = 0;
		for(Client client : pendingClients) {
			//already drawn above, ignore
			if(clientIndex != selectedIndex) {
				// setPlan only admits clients whose first address has a location, so get(0) and
				// getLocation() hold here.
				Geolocalisation address = client.getAddress().getGeolocalisations().get(0);
				int pixelX = mapView.longitudeToPixelX(address.getLocation().getLongitude());
				int pixelY = mapView.latitudeToPixelY(address.getLocation().getLatitude());
				drawPoint(canvas, client, pixelX, pixelY);
			}
			clientIndex++;
		}
	}

	/**
	 * The dot and translucent disc are always drawn. The outline and label appear only from zoom
	 * 16, the same threshold that enables dragging.
	 */
	private void drawPoint(Canvas canvas, Client client, int pixelX, int pixelY) {
		//draw a little marker at the exact location
		canvas.drawCircle(pixelX, pixelY, 2, textPaint);
		canvas.drawCircle(pixelX, pixelY, radius, fillPaint);
		if(mapView.getZoom() >= 16) {
			canvas.drawCircle(pixelX, pixelY, radius, strokePaint);
			if(client.getAddress().getId().length() > 0) {
				// The label is centred on the point, then shifted down by textOffset. With radius
				// 20, textOffset is 8 px.
				RectF textBounds = new RectF(pixelX - textOffset, pixelY - textOffset, pixelX + textOffset, pixelY + textOffset);
				PointF textPos = centerTextPosition(client.getAddress().getId(), textBounds, textPaint);
				canvas.drawText(client.getAddress().getId(), textPos.x, textPos.y + textOffset, textPaint);
			}
		}
	}

	@Override
	public void attach(MapView mapView) {
		context = mapView.getContext();
		this.mapView = mapView;
		pendingClients = new ArrayList<Client>();
		radius = context.getResources().getDimensionPixelSize(R.dimen.radius_gps_point);
		fillPaint = new Paint();
		fillPaint.setColor(context.getResources().getColor(R.color.orange));
		// setColor also sets alpha, so the alpha of 80 must come after it.
		fillPaint.setAlpha(80);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.set(fillPaint);
		strokePaint.setAlpha(255);
		strokePaint.setColor(context.getResources().getColor(R.color.orange));
		strokePaint.setStyle(Paint.Style.STROKE);
		// Integer division: a 5 px path thickness gives a 2 px outline.
		strokePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.thickness_path) / 2);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_delivery_point));
		textOffset = (int)(radius / 2.5f);
		dragPoint = new PointF();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(plan == null) {
			//inactive if no plan data
			return false;
		}
		//dragging is only supported from zoom level 16
		if(mapView.getZoom() >= 16) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Reset so that a tap with no MOVE selects and releases without counting as a
					// drop, and so that a gesture that ended without an UP (a cancel, or below zoom
					// 16) leaves no selection behind.
					dragging = false;
					selectedIndex = emptyIndex;
					selectNearestPoint(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					if(selectedIndex != emptyIndex) {
						dragging = true;
						dragPoint.set(event.getX(), event.getY());
						mapView.refresh();
					}
					break;
				case MotionEvent.ACTION_UP:
					if(selectedIndex != emptyIndex) {
						if(dragging) {
							//compute the (latitude, longitude) for the dragged object
							GeoPoint loc = mapView.pixelsToGeoPoint(event.getX(), event.getY());
							Location gps = new Location(LocationManager.GPS_PROVIDER);
							gps.setLatitude(loc.getLatitude());
							gps.setLongitude(loc.getLongitude());
							// Drop priority: first a sealed track's end point in this client's
							// route, then any segment of that route, then a plain move. Both
							// dialogs read selectedIndex while being built, so they must be shown
							// before it is cleared below.
							Client clientToBeInserted = pendingClients.get(selectedIndex);
							// The client came from a track group in setPlan, so its route is found
							// while it stays in one.
							List<Track> ilotTracks = findIlotOf(clientToBeInserted);
							Track track = findNearestIlot(event.getX(), event.getY(), ilotTracks);
							if(track != null) {
								showAddToDeliveryDialog(track, ilotTracks);
							} else {
								Track segmentTrack = findNearestIlotSegment(event.getX(), event.getY(), ilotTracks);
								if(segmentTrack != null) {
									showInsertGeocodedDialog(segmentTrack, gps, ilotTracks);
								} else {
									//warn when the client is dropped near a track of another ilot
									List<Track> tracks = new ArrayList<Track>();
									for(Route route : plan.getRoutes()) {
										tracks.addAll(route.getTracks());
									}
									// The client's own route has already missed, so any hit here
									// belongs to another route. The client is still moved.
									Track nearestInvalid = findNearestIlotSegment(event.getX(), event.getY(), tracks);
									if(nearestInvalid != null) {
										Messages.showToast(R.string.toast_move_client_other_ilot, LayoutInflater.from(context), context, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
									}
									//by default simply move the client on the map
									clientToBeInserted.getAddress().getGeolocalisations().get(0).getLocation().setLatitude(gps.getLatitude());
									clientToBeInserted.getAddress().getGeolocalisations().get(0).getLocation().setLongitude(gps.getLongitude());
									listener.refresh();
								}
							}
						}
						dragging = false;
						mapView.refresh();
					}
					selectedIndex = emptyIndex;
					break;
			}
			//returns true if the event was handled, false otherwise to keep mapview default processing
			return selectedIndex != emptyIndex;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the pending list from scratch; a null plan empties it and disables the overlay. The
	 * listener is called after every change to plan data.
	 */
	public void setPlan(Round plan, ChangeListener listener) {
		this.plan = plan;
		this.listener = listener;
		selectedIndex = emptyIndex;
		pendingClients.clear();
		if(this.plan != null) {
			for(Route route : plan.getRoutes()) {
				for(Track track : route.getTracks()) {
					//clients of empty, unsealed tracks that have a location but no fixed location
					if(track.getLocations().size() == 0 && !track.hasDeliveryPoint()) {
						for(Client client : track.getGroup().getClients()) {
							if(client.getAddress().getGeolocalisations().size() > 0) {
								Geolocalisation address = client.getAddress().getGeolocalisations().get(0);
								if(address.getLocation() != null && address.getLinkedPoint() == null) {
									pendingClients.add(client);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Selects the closest client within radius pixels; on a tie the earlier one wins.
	 * selectedIndex is only written on a hit, so this relies on the reset done at ACTION_DOWN.
	 */
	private void selectNearestPoint(float touchX, float touchY) {
		//first compute the GPS location of the user clic
		GeoPoint touchPoint = mapView.pixelsToGeoPoint(touchX, touchY);
		Location touchLoc = new Location(LocationManager.GPS_PROVIDER);
		touchLoc.setLatitude(touchPoint.getLatitude());
		touchLoc.setLongitude(touchPoint.getLongitude());
		
		float nearest = Integer.MAX_VALUE;
		int enumerationIndex = 0;
		for(Client client : pendingClients) {
			Geolocalisation address = client.getAddress().getGeolocalisations().get(0);
			Location loc = address.getLocation();
			//the distance is measured in pixels
			int pixelX = mapView.longitudeToPixelX(loc.getLongitude());
			int pixelY = mapView.latitudeToPixelY(loc.getLatitude());
			// Touch coordinates are truncated like the marker pixels. A marker at (100,100) and a
			// touch at (103.7,104.2) give a distance of 5.
			float distance = (float)Math.sqrt(Math.pow(pixelX - (int)touchX, 2) + Math.pow(pixelY - (int)touchY, 2));
			if(distance < radius && distance < nearest) {
				selectedIndex = enumerationIndex;
				nearest = distance;
			}
			enumerationIndex++;
		}
		if(selectedIndex != emptyIndex) {
			dragPoint.set(touchX, touchY);
			mapView.refresh();
		}
	}
	
	/**
	 * Returns the text origin that centres the text in the box. A box centred at (50,50) with a 20
	 * by 10 text gives (40,55). Only the box centre is used.
	 */
	public static PointF centerTextPosition(String text, RectF box, Paint textPaint) {
		Rect textLabelBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textLabelBounds);
		return new PointF(box.centerX() - textLabelBounds.width() * 0.5f, box.centerY() + textLabelBounds.height() * 0.5f);
	}
	
	/**
	 * Only sealed tracks with points count, measured at their last point. Returns null when none
	 * is within radius.
	 */
	private Track findNearestIlot(float touchX, float touchY, List<Track> ilotTracks) {
	    float nearest = Integer.MAX_VALUE;
	    Track nearestTrack = null;
	    for(Track track : ilotTracks) {
	        if(track.getLocations().size() > 0 && track.hasDeliveryPoint()) {
                Location loc = track.getLocations().get(track.getLocations().size() - 1);
                //compare the last point of the track in pixels against the touch radius
                int locX = mapView.longitudeToPixelX(loc.getLongitude());
                int locY = mapView.latitudeToPixelY(loc.getLatitude());
                float distance = (float)Math.sqrt(Math.pow(locX - (int)touchX, 2) + Math.pow(locY - (int)touchY, 2));
                if(distance < radius && distance < nearest) {
                    nearest = distance;
                    nearestTrack = track;
                }
	        }
	    }
	    return nearestTrack;
	}
	
	/**
	 * Tracks with fewer than two points have no segment and are skipped by the loop bound. Returns
	 * the track only; nearestSegmentIndex later finds the segment again in geographic terms.
	 */
	private Track findNearestIlotSegment(float touchX, float touchY, List<Track> ilotTracks) {
	    Point src = new Point();
	    Point dst = new Point();
	    Point touch = new Point((int)touchX, (int)touchY);
	    double nearest = Double.MAX_VALUE;
	    Track nearestTrack = null;
	    for(Track track : ilotTracks) {
            List<Location> locations = track.getLocations();
            for(int i = 0; i < locations.size() - 1; i++) {
                Location srcLoc = locations.get(i);
                src.set(mapView.longitudeToPixelX(srcLoc.getLongitude()), mapView.latitudeToPixelY(srcLoc.getLatitude()));
                Location dstLoc = locations.get(i + 1);
                dst.set(mapView.longitudeToPixelX(dstLoc.getLongitude()), mapView.latitudeToPixelY(dstLoc.getLatitude()));
                double distance = PointGeometry.segmentDistancePoints(src, dst, touch);
                if(distance < radius && distance < nearest) {
                    nearest = distance;
                    nearestTrack = track;
                }
            }
        }
	    return nearestTrack;
	}
	
	/**
	 * Returns the track list of the first route holding the client in one of its groups, or null.
	 */
	private List<Track> findIlotOf(Client client) {
		List<Track> tracks = null;
		for(Route route : plan.getRoutes()) {
			if(tracks != null) {
				break;
			}
			for(Track track : route.getTracks()) {
				if(tracks != null) {
					break;
				}
				if(track.getGroup().getClients().contains(client)) {
					tracks = route.getTracks();
				}
			}
		}
		return tracks;
	}

	/**
	 * OK takes the client out of its pending track, dropping that track if it empties, and adds it
	 * to the chosen delivery point. Cancel changes nothing.
	 */
	private void showAddToDeliveryDialog(final Track track, final List<Track> tracks) {
		final Client client = pendingClients.get(selectedIndex);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pendingClients.remove(client);
				//remove from empty ilots
				removeClientFromIlots(client, tracks);
				//add to the selected delivery point
				track.getGroup().getClients().add(client);
				listener.refresh();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.add_client_to_delivery_point_title);
		builder.setMessage(R.string.add_client_to_delivery_point_msg);
		builder.show();
	}

	private void showInsertGeocodedDialog(final Track track, final Location insertLocation, final List<Track> tracks) {
		final Client client = pendingClients.get(selectedIndex);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dlgContent = LayoutInflater.from(context).inflate(R.layout.insert_geocoded_to_track_dlg, null);
		final RadioButton option = (RadioButton)dlgContent.findViewById(R.id.option_insert_client_create_delivery_point);
		builder.setView(dlgContent);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//remove from empty ilots
				removeClientFromIlots(client, tracks);
				if(option.isChecked()) {
					pendingClients.remove(client);
					//split the track at location and insert there
					addClientToIlot(client, track, insertLocation, tracks);
				} else {
					//insert a new delivery point just before the selected track
					insertNewIlotBefore(client, track, tracks);
					//move the client's address to the drop location
					client.getAddress().getGeolocalisations().get(0).getLocation().setLatitude(insertLocation.getLatitude());
					client.getAddress().getGeolocalisations().get(0).getLocation().setLongitude(insertLocation.getLongitude());
				}
				listener.refresh();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setTitle(R.string.add_client_to_track_title);//add to a track if close to a segment
		builder.show();
	}

	/**
	 * Removes only the first identity match. An emptied track is removed, and the track that moves
	 * into its index, if any, is recalculated.
	 */
	private void removeClientFromIlots(Client client, List<Track> tracks) {
		//remove from empty ilots
		boolean found = false;
		for(int trackIndex = 0; trackIndex < tracks.size() && !found; trackIndex++) {
			Track track = tracks.get(trackIndex);
			for(int clientIndex = 0; clientIndex < track.getGroup().getClients().size() && !found; clientIndex++) {
				if(track.getGroup().getClients().get(clientIndex) == client) {
					track.getGroup().getClients().remove(clientIndex);
					found = true;
				}
			}
			if(found) {
				if(track.getGroup().getClients().size() == 0) {
					//a track left without clients is removed
					tracks.remove(trackIndex);
					if(trackIndex < tracks.size()) {
						//recalculate the following track
						tracks.get(trackIndex).recalculate();
					}
				}
			}
		}
	}

	/**
	 * Merges into the previous track when it allows it. Otherwise inserts a new single-client
	 * track with no points before nextTrack.
	 */
	private void insertNewIlotBefore(Client client, Track nextTrack, List<Track> tracks) {
		for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
			if(tracks.get(trackIndex) == nextTrack) {
				if(trackIndex > 0 && tracks.get(trackIndex - 1).canMerge()) {
					//simply add the client to the previous track
					tracks.get(trackIndex - 1).getGroup().getClients().add(client);
				} else {
					List<Client> newClientList = new ArrayList<Client>();
					newClientList.add(client);
					//create a new track holding the client and insert it before the next one
					ClientGroup group = new ClientGroup(newClientList, "");
					Track track = new Track(group, new ArrayList<Location>());
					track.resetState();
					tracks.add(trackIndex, track);
					//update the next track
					nextTrack.recalculate();
				}
				// Ends the loop. After an insert, nextTrack sits at trackIndex + 1 and would match
				// again on the next pass.
				trackIndex = tracks.size();
			}
		}
	}

	/**
	 * Finds the track by identity and the segment nearest to insertLocation, then lets SplitDialog
	 * split there. The client joins the track the split returns. If the track is not in the list,
	 * both indexes stay -1.
	 */
	private void addClientToIlot(Client client, final Track track, final Location insertLocation, final List<Track> tracks) {
		int trackIndex = -1;
		int segmentIndex = -1;
		for(int index = 0; index < tracks.size(); index++) {
			Track candidate = tracks.get(index);
			if(candidate == track) {
				segmentIndex = nearestSegmentIndex(candidate.getLocations(), insertLocation);
				trackIndex = index;
			}
		}
		//split the track at the segment nearest to the insert location
		if(tracks != null) {
			SplitDialog splitDialog = new SplitDialog(context, null);
			Track newTrack = splitDialog.splitTrack(tracks, trackIndex, segmentIndex, insertLocation);
			//add the client to the track returned by the split
			newTrack.getGroup().getClients().add(client);
		}
	}

	/**
	 * Returns i for the segment (i, i+1) closest to insertLocation. Returns 0 when there are fewer
	 * than two points, and the first segment on ties.
	 */
	private int nearestSegmentIndex(List<Location> locations, Location insertLocation) {
		double nearest = Double.MAX_VALUE;
		int nearestIndex = 0;
		for(int i = 0; i < locations.size() - 1; i++) {
			Location sourceTrackLocation = locations.get(i);
			Location dstTrackLocation = locations.get(i + 1);
			double distance = LocationGeometry.distanceToSegment(insertLocation, sourceTrackLocation, dstTrackLocation);
			if(distance < nearest) {
				nearest = distance;
				nearestIndex = i;
			}
		}
		return nearestIndex;
	}
	
	/**
	 * Called after the overlay has changed plan data.
	 */
	public static interface ChangeListener {

		void refresh();

	}

}

/*
 * Draws an arrow bitmap at the latest location, rotated by its bearing. updateLocation keeps the
 * previous fix so a bearing can be derived when the new one has none. It refreshes the map only
 * when either fix is visible. attach must run before draw, since it sets up the map view, bitmap,
 * sizes and matrix.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;
import overlay.Overlay;

public class NavArrowOverlay implements Overlay {

	private Matrix matrix;
	
	private Bitmap arrow;
	private Paint paint;
	private MapView mapView;
	private int arrowWidth;
	private int arrowHeight;

	private Float bearingCache = null;
	private Location location;
	private Location previousLocation;
	
	@Override
	public void draw(Canvas canvas, boolean isInteracting) {
		if(isOnScreen(location)) {
			int mapX = mapView.longitudeToPixelX(this.location.getLongitude());
			int mapY = mapView.latitudeToPixelY(this.location.getLatitude());
			float bearing;
			// A fix with its own bearing, or a first fix, uses getBearing. Otherwise the bearing
			// is derived from the previous fix to this one.
			if(location.hasBearing() || previousLocation == null) {
				bearing = location.getBearing();
			} else {
				bearing = previousLocation.bearingTo(location);
			}
			// The order matters. The bitmap is centred on the origin, scaled to 40%, moved to the
			// user's pixel, then rotated about that pixel, so it turns in place.
			matrix.reset();
			matrix.postTranslate(-arrowWidth / 2, -arrowHeight / 2);
			//scale the arrow down
			matrix.postScale(0.4f, 0.4f);
			//move the arrow to the user's pixel position
			matrix.postTranslate(mapX, mapY);
			//rotates the arrow
			matrix.postRotate(bearing, mapX, mapY);
			//renders arrow on map
			canvas.drawBitmap(arrow, matrix, paint);
		}
	}

	@Override
	public void attach(MapView mapView) {
		this.mapView = mapView;
		paint = new Paint();
		paint.setAntiAlias(true);
		Drawable drawable = this.mapView.getContext().getResources().getDrawable(R.drawable.arrow_nav);
		arrowWidth = drawable.getIntrinsicWidth();
		arrowHeight = drawable.getIntrinsicHeight();
		arrow = BitmapFactory.decodeResource(this.mapView.getContext().getResources(), R.drawable.arrow_nav);
		matrix = new Matrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never consumes touches, so the map keeps handling them.
		return false;
	}

	/**
	 * Returns false before attach, while mapView is still null.
	 */
	public boolean isOnScreen(Location location) {
		if(location == null || mapView == null) {
			return false;
		}
		return mapView.isVisible(location.getLatitude(), location.getLongitude());
	}

	public void updateLocation(Location location) {
		previousLocation = this.location;
		int count = 0;
		// Refreshing when either the old or the new fix is visible erases an arrow that leaves the
		// screen and draws one that enters it.
		if(isOnScreen(previousLocation) || isOnScreen(location)) {
			count++;
		}
		// Stored before the refresh so the redraw uses the new fix.
		this.location = location;
		if(count > 0) {
			mapView.refresh();
		}
	}
}

package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.view.MotionEvent;

import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

import overlay.Overlay;
import geo.GeoPoint;

/**
 * Draws the recorded track and an editable route, and lets the user drag route points or pull new
 * points out of segment midpoints. attach must run before drawing or touch handling, because it
 * creates the paints, paths and mapView reference.
 */
public class RouteEditOverlay implements Overlay {
  /**
   * Used only to build the confirmation dialog; it is taken from the MapView in attach.
   */
  private Context context;
  private List<Location> trackPoints;
  /**
   * Held by reference from setPoints, so every drag, insert and removal changes the caller's list
   * directly.
   */
  private List<Location> routePoints;
  private boolean trackVisible;
  private Path trackPath;
  private Path arrowPath;
  private Path routePath;
  private Paint labelPaint;
  private Paint trackPaint;
  private Paint routePaint;
  private Paint arrowPaint;
  private Paint pointPaint;
  private Paint pointStrokePaint;
  private Paint midpointPaint;
  private Paint midpointStrokePaint;
  private MapView mapView;
  /**
   * Flat x,y pixel pairs of the route, captured when a press starts: 2*n entries when an existing
   * point is grabbed, 2*n+2 when a midpoint is pulled out. ACTION_UP tells the two cases apart by
   * this length.
   */
  private int[] screenCoords;
  /**
   * Screen midpoints of long segments, rebuilt on every drawRoute. Their order must match the
   * long-segment counting in insertMidpointAt.
   */
  private List<Point> midpoints;
  /**
   * Pixel radius of a point handle. It also sets the segment-length thresholds for arrows and
   * midpoints and the merge distance in removeCloseWaypoints.
   */
  private int touchRadius;
  private PointF dragPoint;
  private Point arrowCenter;
  private Matrix matrix;
  private boolean dragging;
  private final int noSelection;
  /**
   * Index of the point being dragged in screenCoords pair order, or noSelection (-1) when nothing
   * is held.
   */
  private int selectedIndex;
  private boolean startFixed;
  private boolean endFixed;



  public RouteEditOverlay() {
    super();
    noSelection = -1;
    selectedIndex = noSelection;
  }

  /**
   * Picks the route point whose projected pixel is nearest to (x, y) and lies strictly inside
   * touchRadius. For example, with touchRadius 20, points 12 px and 15 px away select the 12 px
   * one. A miss leaves selectedIndex unchanged. On a hit, the whole route is snapshotted into
   * screenCoords so the drag can be drawn without reprojecting.
   */
  private boolean selectPointAt(float x, float y) {
    GeoPoint p = mapView.pixelsToGeoPoint(x, y);
    Location loc =  new Location("gps");
    loc.setLatitude(p.getLatitude());
    loc.setLongitude(p.getLongitude());

    float closerDistance = Integer.MAX_VALUE;
    int i = 0;
    for (Location point: routePoints) {
      int ix = mapView.longitudeToPixelX(point.getLongitude());
      int iy = mapView.latitudeToPixelY(point.getLatitude());
      float distance = (float) Math.sqrt(
          Math.pow(ix - (int) x, 2) + Math.pow(iy - (int) y, 2));
      if (distance < touchRadius && distance < closerDistance) {
        selectedIndex = i;
        closerDistance = distance;
      }
      i++;
    }
    if (selectedIndex != noSelection) {
      screenCoords = new int[routePoints.size() * 2];
      int index = 0;
      for (Location point: routePoints) {
        int ix = mapView.longitudeToPixelX(point.getLongitude());
        int iy = mapView.latitudeToPixelY(point.getLatitude());
        screenCoords[index] = ix;
        screenCoords[index + 1] = iy;
        index += 2;
      }
      // The drag starts at the press position, not at the point's own pixel, so the handle jumps
      // under the finger.
      dragPoint.set(x, y);
      mapView.refresh();
    }
    return selectedIndex != noSelection;
  }
  /**
   * Pulls a new point out of the nearest midpoint handle within touchRadius. It builds
   * screenCoords with one extra pair, places the midpoint before the end point of its segment, and
   * selects that new slot for dragging.
   */
  private void insertMidpointAt(float x, float y) {
    float closerDistance = Integer.MAX_VALUE;
    int selectedMidpointIndex = -1;
    int i = 0;
    for (Point point: midpoints) {
      int ix = point.x;
      int iy = point.y;
      float distance = (float) Math.sqrt(
          Math.pow(ix - (int) x, 2) + Math.pow(iy - (int) y, 2));
      if (distance < touchRadius && distance < closerDistance) {
        selectedMidpointIndex = i;
        closerDistance = distance;
      }
      i++;
    }
    if (selectedMidpointIndex != -1) {
      screenCoords = new int[(routePoints.size() * 2) + 2];
      i = 0;
      int index = 0;
      int previousX = -1;
      int previousY = -1;
      for (Location point: routePoints) {
        int ix = mapView.longitudeToPixelX(point.getLongitude());
        int iy = mapView.latitudeToPixelY(point.getLatitude());
        screenCoords[index] = ix;
        screenCoords[index + 1] = iy;
        // Once the insertion has happened, selectedIndex is set and the remaining points are
        // copied through without further segment checks.
        if (selectedIndex == noSelection) {
          if (previousX != -1 && previousY != -1) {
            float distance = (float) Math.sqrt(
                Math.pow(previousX - screenCoords[index], 2) + Math.pow(previousY - screenCoords[index +
                    1], 2));
            // Only segments longer than eight touch radii count here, the same rule drawRoute uses
            // to create midpoints, so i lines up with the midpoints list index.
            if (distance > touchRadius * 8) {
              if (selectedMidpointIndex == i) {
                // insert the midpoint before the current point and shift the current point
                selectedIndex = index / 2;
                int midX = screenCoords[index];
                int midY = screenCoords[index + 1];
                screenCoords[index] = midpoints.get(selectedMidpointIndex).x;
                screenCoords[index + 1] = midpoints.get(selectedMidpointIndex).y;

                index += 2;
                screenCoords[index] = midX;
                screenCoords[index + 1] = midY;
              }
              i++;
            }
          }
          previousX = screenCoords[index];
          previousY = screenCoords[index + 1];
        }
        index += 2;
      }
      dragPoint.set(x, y);
      mapView.refresh();
    }
  }
  /*
   * Length = 2 * (touchRadius / 2)
   */
  private void drawArrow(int fromX, int fromY, int toX, int toY, float angle, Canvas canvas) {
    // The triangle's half-width l is half the touch radius. Its tip sits l above the center and
    // its base l below, so it is 2l tall before rotation.
    int l = touchRadius / 2;
    arrowCenter.set((fromX + toX) / 2, (fromY + toY) / 2);
    //draw the arrow centered between the two points
    arrowPath.reset();
    arrowPath.moveTo(arrowCenter.x                , arrowCenter.y - l);
    arrowPath.lineTo(arrowCenter.x + l, arrowCenter.y + l);
    arrowPath.lineTo(arrowCenter.x - l, arrowCenter.y + l);
    arrowPath.close();
    matrix.reset();
    // Location.bearingTo gives degrees east of north. A positive rotation on the y-down canvas
    // turns clockwise, so the upward tip follows the bearing on a north-up map.
    matrix.postRotate(angle, arrowCenter.x, arrowCenter.y);
    arrowPath.transform(matrix);
    canvas.drawPath(arrowPath, arrowPaint);
  }


  /**
   * Draws the route from live projections. Segments over 8*touchRadius get a midpoint handle plus
   * an arrow on each half, and those over 4*touchRadius get one arrow. For example, with
   * touchRadius 20, a 200 px segment gets a handle, a 100 px one gets an arrow, and a 60 px one
   * gets neither.
   */
  private void drawRoute(Canvas canvas) {
    routePath.reset();
    // Midpoints are collected here for the next touch, so insertMidpointAt only sees handles from
    // the most recent frame.
    midpoints.clear();
    boolean first = true;
    Location previousLocation = null;
    int previousX = 0;
    int previousY = 0;
    for (Location point: routePoints) {
      int ix = mapView.longitudeToPixelX(point.getLongitude());
      int iy = mapView.latitudeToPixelY(point.getLatitude());
      if (first) {
        routePath.moveTo(ix, iy);
        first = false;
      } else {
        routePath.lineTo(ix, iy);
        float distance = (float) Math.sqrt(Math.pow(previousX - ix, 2) + Math.pow(previousY - iy, 2));
        if (distance > touchRadius * 8) {
          //draw arrow
          //draw midpoint
          Point midPoint = new Point((previousX + ix)/2, (previousY + iy)/2);
          midpoints.add(midPoint);
          float bearing = previousLocation.bearingTo(point);
          canvas.drawCircle(midPoint.x, midPoint.y, touchRadius, midpointPaint);
          canvas.drawCircle(midPoint.x, midPoint.y, touchRadius, midpointStrokePaint);
          drawArrow(previousX, previousY, midPoint.x, midPoint.y, bearing, canvas);
          drawArrow(midPoint.x, midPoint.y, ix, iy, bearing, canvas);
        } else if (distance > touchRadius * 4){
          float bearing = previousLocation.bearingTo(point);
          drawArrow(previousX, previousY, ix, iy, bearing, canvas);
        }
      }
      // fixed start and end points get a label instead of a circle
      boolean skipCircle = false;
      // Endpoints are matched by reference. For the first point, the circle is skipped only when
      // startFixed is set. For the last point, it is skipped only when endFixed is set. A
      // single-point route is both first and last, so it keeps its circle unless both flags are
      // set.
      if (point == routePoints.get(0) || point == routePoints.get(routePoints
          .size() - 1)) {
        if (startFixed || point != routePoints.get(0)) {
          skipCircle = endFixed || point != routePoints.get(routePoints.size() - 1);
        }
      }
      if (! skipCircle) {
        canvas.drawCircle(ix, iy, 2, pointStrokePaint);
        canvas.drawCircle(ix, iy, touchRadius, pointPaint);
        canvas.drawCircle(ix, iy, touchRadius, pointStrokePaint);
      }
      previousLocation = point;
      previousX = ix;
      previousY = iy;
    }
    canvas.drawPath(routePath, routePaint);
    // Labels are drawn only for routes of two or more points, so a one-point route shows no label.
    if (routePoints.size() > 1) {
      if (startFixed) {
        Location start = routePoints.get(0);
        int ix = mapView.longitudeToPixelX(start.getLongitude());
        int iy = mapView.latitudeToPixelY(start.getLatitude());
        drawStartLabel(canvas, ix, iy);
      }
      if (endFixed) {
        Location end = routePoints.get(routePoints.size() - 1);
        int ix = mapView.longitudeToPixelX(end.getLongitude());
        int iy = mapView.latitudeToPixelY(end.getLatitude());
        drawEndLabel(canvas, ix, iy);
      }
    }
  }
  /**
   * Draws the route during a drag from the press-time screenCoords snapshot, with the held slot
   * replaced by dragPoint. No arrows or midpoint handles appear until the drag ends.
   */
  private void drawEditedRoute(Canvas canvas) {
    routePath.reset();
    boolean first = true;
    int startIx = 0, startIy = 0, endIx = 0, endIy = 0;
    for (int i = 0; i < screenCoords.length - 1; i += 2) {
      int ix, iy;
      if (i / 2 == selectedIndex) {
        ix = (int) dragPoint.x;
        iy = (int) dragPoint.y;
      } else {
        ix = screenCoords[i];
        iy = screenCoords[i + 1];
      }
      if (first) {
        routePath.moveTo(ix, iy);
        first = false;
      } else {
        routePath.lineTo(ix, iy);
      }
      // A circle is drawn for interior slots and for free ends. Fixed ends instead record their
      // pixel for the label drawn after the path, so the label sits on top of the line.
      if ((i > 0 && i < screenCoords.length - 2) ||
          (! startFixed && i == 0) ||
          (! endFixed && i == screenCoords.length - 2)) {
        canvas.drawCircle(ix, iy, 2, pointStrokePaint);
        canvas.drawCircle(ix, iy, touchRadius, pointPaint);
        canvas.drawCircle(ix, iy, touchRadius, pointStrokePaint);
      } else {
        if (i == 0 && startFixed) {
          startIx = ix;
          startIy = iy;
        } else if (i == screenCoords.length - 2 && endFixed) {
          endIx = ix;
          endIy = iy;
        }
      }
    }
    canvas.drawPath(routePath, routePaint);
    if (startFixed)
      drawStartLabel(canvas, startIx, startIy);
    if (endFixed)
      drawEndLabel(canvas, endIx, endIy);
  }

  private void drawStartLabel(Canvas canvas, int x, int y) {
    // The label disc is smaller than a handle: with touchRadius 20 the radius is (int)(8.0) = 8
    // px.
    int radius = (int) (touchRadius / 2.5f);
    // labelPaint is shared by the disc and the text, so its color is set before each of them.
    labelPaint.setColor(Color.BLUE);
    canvas.drawCircle(x, y, radius, labelPaint);
    labelPaint.setColor(Color.WHITE);
    PointF p = centerText("PA", new RectF(x - radius, y - radius, x + radius, y + radius),
        labelPaint);
    canvas.drawText("PA", p.x, p.y, labelPaint);
  }
  private void drawEndLabel(Canvas canvas, int x, int y) {
    int radius = (int) (touchRadius / 2.5f);
    labelPaint.setColor(Color.RED);
    canvas.drawCircle(x, y, radius, labelPaint);
    labelPaint.setColor(Color.WHITE);
    PointF p = centerText("PA", new RectF(x - radius, y - radius, x + radius, y + radius),
        labelPaint);
    canvas.drawText("PA", p.x, p.y, labelPaint);
  }
  /**
   * Returns the baseline origin that centers text in rect using its tight bounds. For example, a
   * 20×10 text in a rect centered at (100,50) gives (90,55), since drawText's y is the baseline.
   */
  public static PointF centerText(String text, RectF rect, Paint paint){
    final Rect textBounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), textBounds);
    final float textWidth = textBounds.width();
    final float textHeight = textBounds.height();
    final float textX = rect.centerX() - (textWidth * 0.5f);
    final float textY = rect.centerY() + (textHeight * 0.5f);
    return new PointF(textX, textY);
  }
  /**
   * After a drop, looks at the editable range (fixed ends excluded) for other points within
   * touchRadius/3 pixels of point. With touchRadius 20 that limit is 20/3 = 6 px, using integer
   * division. Close points at selectedIndex±1 are removed at once. For any other close point, the
   * last one found is sent to confirmRemovePoints.
   */
  private void removeCloseWaypoints(Location point) {
    int ix = mapView.longitudeToPixelX(point.getLongitude());
    int iy = mapView.latitudeToPixelY(point.getLatitude());
    int startIndex = startFixed ? 1 : 0;
    int endIndex = endFixed ? routePoints.size() - 1 : routePoints.size();
    Location match = null;
    int i = startIndex;
    while (i < endIndex) {
      Location loc = routePoints.get(i);
      int ix2 = mapView.longitudeToPixelX(loc.getLongitude());
      int iy2 = mapView.latitudeToPixelY(loc.getLatitude());
      float distance = (float) Math.sqrt(
          Math.pow(ix2 - ix, 2) + Math.pow(iy2 - iy, 2));
      if (distance < touchRadius / 3 && loc != point) {
        if (i == selectedIndex -1 || i == selectedIndex + 1) {
          // The index is not advanced because removal shifts the next point into slot i. endIndex
          // is recomputed just below to follow the shorter list.
          routePoints.remove(i);
        } else {
          match = loc;
          i++;
        }
        endIndex = endFixed ? routePoints.size() - 1 : routePoints.size();
        continue;
      }
      i++;
    }
    if (match != null) {
      confirmRemovePoints(match, point);
    }
  }
  /**
   * If the user confirms, removes everything after the earlier of the two locations up to and
   * including the later one.
   */
  private void confirmRemovePoints(final Location loc1, final Location loc2) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        boolean delete = false;
        int i = 0;
        while (i < routePoints.size()) {
          Location loc = routePoints.get(i);
          // Example: [P0, M1, Q, M2, P4] with markers M1 and M2. M1 is kept and switches deletion
          // on. Q and M2 are removed, and M2 switches it off, leaving [P0, M1, P4].
          if (delete) {
            routePoints.remove(i);
          }  else {
            i++;
          }
          if (loc == loc1 || loc == loc2) {
            delete = ! delete;
          }
          mapView.refresh();
        }
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setTitle(R.string.remove_multiple_points_title);
    builder.setMessage(R.string.remove_multiple_points_msg);
    builder.show();
  }
  @Override
  public void draw(Canvas canvas, boolean isInteracting) {
    // Nothing is drawn until setPoints supplies a track, and the route is drawn only inside that
    // check.
    if (trackPoints != null) {
      if (trackVisible) {
        drawTrack(canvas);
      }
      // While a point is held, the snapshot is drawn instead of the live route, so midpoints is
      // not rebuilt during a drag.
      if (selectedIndex != noSelection) {
        drawEditedRoute(canvas);
      } else {
        drawRoute(canvas);
      }
    }
  }
  @Override
  public void attach(MapView mapView) {
    context = mapView.getContext();
    labelPaint = new Paint();
    labelPaint.setColor(Color.RED);
    labelPaint.setStyle(Paint.Style.FILL);
    labelPaint.setAntiAlias(true);
    labelPaint.setTextSize(context.getResources().
        getDimensionPixelSize(R.dimen.text_size_delivery_point));
    labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    trackPaint = new Paint();
    trackPaint.setColor(Color.argb(100, 255, 0, 0));
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen
        .thickness_path) / 2);
    trackPaint.setAntiAlias(true);
    trackPaint.setStrokeCap(Paint.Cap.ROUND);
    trackPaint.setStrokeJoin(Paint.Join.ROUND);
    routePaint = new Paint();
    routePaint.setColor(Color.GREEN);
    routePaint.setStyle(Paint.Style.STROKE);
    routePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.thickness_path));
    // The alpha is set after setColor because setColor replaces the alpha along with the color.
    routePaint.setAlpha(150);
    routePaint.setAntiAlias(true);
    routePaint.setStrokeCap(Paint.Cap.ROUND);
    routePaint.setStrokeJoin(Paint.Join.ROUND);
    // The corner effect rounds the polyline joints by half the stroke width.
    routePaint.setPathEffect(new CornerPathEffect(routePaint.getStrokeWidth() / 2));


    pointPaint = new Paint();
    pointPaint.setColor(context.getResources().getColor(R.color.orange));
    pointPaint.setAlpha(150);
    pointPaint.setAntiAlias(true);
    pointPaint.setStyle(Paint.Style.FILL);
    pointStrokePaint = new Paint();
    pointStrokePaint.set(pointPaint);
    pointStrokePaint.setAlpha(255);
    pointStrokePaint.setColor(Color.argb(255, 0, 255, 0));
    pointStrokePaint.setStyle(Paint.Style.STROKE);
    pointStrokePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.thickness_path) / 2);

    midpointPaint = new Paint();
    midpointPaint.setColor(context.getResources().getColor(R.color.orange));
    midpointPaint.setAlpha(50);
    midpointPaint.setAntiAlias(true);
    midpointPaint.setStyle(Paint.Style.FILL);
    midpointStrokePaint = new Paint();
    midpointStrokePaint.set(pointPaint);
    midpointStrokePaint.setAlpha(80);
    midpointStrokePaint.setColor(Color.GREEN);
    midpointStrokePaint.setStyle(Paint.Style.STROKE);
    // A stroke width of 0 draws a one-pixel hairline whatever the zoom.
    midpointStrokePaint.setStrokeWidth(0);
    arrowPaint = new Paint();
    arrowPaint.setColor(Color.GREEN);
    arrowPaint.setStyle(Paint.Style.FILL);
    arrowPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.thickness_path));
    arrowPaint.setAlpha(150);
    arrowPaint.setAntiAlias(true);
    arrowPaint.setPathEffect(new CornerPathEffect(routePaint.getStrokeWidth() / 2));

    // touchRadius is read from resources here, so the thresholds used in drawing and touch
    // handling are only valid after attach.
    touchRadius = context.getResources().
        getDimensionPixelSize(R.dimen.radius_gps_point);
    trackPath = new Path();
    arrowPath = new Path();
    routePath = new Path();
    this.mapView = mapView;
    midpoints = new ArrayList<>();
    dragPoint = new PointF();
    arrowCenter = new Point();
    matrix = new Matrix();
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    if (routePoints == null) {
      return false;
    }
    int action = motionEvent.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        dragging = false;
        // A press first tries an existing point, and only if none is in reach does it try a
        // midpoint handle.
        if (! selectPointAt(motionEvent.getX(), motionEvent.getY())) {
          insertMidpointAt(motionEvent.getX(), motionEvent.getY());
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (selectedIndex != noSelection) {
          dragging = true;
          dragPoint.set(motionEvent.getX(), motionEvent.getY());
          mapView.refresh();
        }
        break;
      case MotionEvent.ACTION_UP:
        if (selectedIndex != noSelection) {
          // A press and release without movement clears the selection and changes nothing. A
          // midpoint pulled out but not dragged is discarded.
          if (dragging) {
            boolean fixed = selectedIndex == 0 && startFixed;
            if (! fixed) {
              // The last route slot is length/2 - 1. After a midpoint insertion this is counted on
              // the enlarged snapshot.
              fixed = selectedIndex == screenCoords.length / 2 - 1 && endFixed;
            }
            GeoPoint p = mapView.pixelsToGeoPoint(motionEvent.getX(), motionEvent.getY());
            Location loc;
            // A snapshot of exactly two entries per route point means an existing point was moved.
            // Otherwise a new Location is inserted at the selected slot. It is copied from its
            // predecessor so it takes that fix's other fields before its coordinates are
            // overwritten.
            if (screenCoords.length == routePoints.size() * 2) {
              loc = routePoints.get(selectedIndex);
            } else {
              loc = new Location(routePoints.get(selectedIndex - 1));
              routePoints.add(selectedIndex, loc);
            }
            loc.setLatitude(p.getLatitude());
            loc.setLongitude(p.getLongitude());
            // Dropping a fixed endpoint still moves it, but skips the merging of nearby waypoints.
            if (! fixed)
              removeCloseWaypoints(loc);
            dragging = false;
          }
          selectedIndex = noSelection;
          mapView.refresh();
        }
        break;
    }
    // The result is true only while a point is held, so after ACTION_UP or a missed press the
    // event is reported as not handled.
    return selectedIndex != noSelection;
  }

  /**
   * Draws the recorded track as a translucent polyline with a small dot at each fix.
   */
  public void drawTrack(Canvas canvas) {
    trackPath.reset();
    boolean first = true;
    for (Location l : trackPoints) {
      int ix = mapView.longitudeToPixelX(l.getLongitude());
      int iy = mapView.latitudeToPixelY(l.getLatitude());
      if (first) {
        trackPath.moveTo(ix, iy);
        first = false;
      } else {
        trackPath.lineTo(ix, iy);
      }
      canvas.drawCircle(ix, iy, 2, trackPaint);
    }
    canvas.drawPath(trackPath, trackPaint);
  }

  /**
   * Showing the track is switched back on by every call. Route edits will modify the route list
   * passed in here.
   */
  public void setPoints(List<Location> track, List<Location> route, boolean startFixed, boolean endFixed) {
    this.trackPoints = track;
    this.routePoints = route;
    this.startFixed = startFixed;
    this.endFixed = endFixed;
    trackVisible = true;
  }
  /**
   * Takes effect on the next draw, since no refresh is requested here.
   */
  public void setTrackVisible(boolean visible) {
    trackVisible = visible;
  }
}

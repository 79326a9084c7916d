/*
 * Draws a Round on a MapView in layers: every route's track lines first, then endpoint markers,
 * then address dots with labels for the start and end clients, so markers sit above lines. attach
 * creates the paints, paths, matrix and pixel sizes and must run before draw. setRoute, setMarkers
 * and setHighlightIndex supply the data. In each route, tracks of type 4 are held back and drawn
 * last, on top; only the last such track in a route is kept. Paths, matrix, scratch points and
 * paints are shared across calls, so a colour set for one track stays until another sets it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;

import com.sollafen.maplibrary.mapview.MapView;
import com.sollafen.roundnavigation.R;

import java.util.Iterator;
import java.util.List;

import overlay.Overlay;
import model.Geolocalisation;
import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;

public class RouteOverlay implements Overlay {
    private int dotRadius;
    private PathEffect dashEffect;
    /**
     * 0 draws arrows for every client. Any other value draws them only for active clients, except
     * on delivery segments (type 0), which show all.
     */
    private final int filterMode;
    private Paint fillPaint;
    private int labelOffset;
    private Matrix matrix;
    private MapView mapView;
    private Path markerPath;
    private Paint dotPaint;
    private Paint dotRingPaint;
    private List<Client> endMarkers;
    private Paint labelPaint;
    private Path linePath;
    private Paint linePaint;
    /**
     * Two-float scratch holding the arrow tip, rotated together with the triangle so the tip
     * circles follow it.
     */
    private float[] points;
    private int radius;
    private Paint ringPaint;
    private float ringWidth;
    private Round round;
    private List<Client> startMarkers;
    private Paint strokePaint;
    /**
     * Reset at the start of drawPaths and drawMarkers to the route's last type-4 track, or null if
     * there is none.
     */
    private Track selectedSegment;
    /**
     * Index into the held-back segment's locations where the green part of the highlight begins.
     */
    private int highlightIndex;

    public RouteOverlay(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Expects drawEndpoint to have built an open triangle in markerPath with its tip in points.
     * The matrix is reset because postRotate composes with what was there. The path and tip are
     * rotated by bearing about (x,y), the triangle is filled, and three stroked circles are drawn
     * at the tip. Example: radius 24 gives circles of 20, about 13.3 and 6.
     */
    private void drawArrow(Canvas canvas, int x, int y, float bearing, Paint fillPaint, Paint strokePaint) {
        this.markerPath.close();
        this.matrix.reset();
        this.matrix.postRotate(bearing, x, y);
        this.markerPath.transform(this.matrix);
        this.matrix.mapPoints(this.points);
        canvas.drawPath(this.markerPath, fillPaint);
        canvas.drawCircle(this.points[0], this.points[1], ((float) this.radius) / 1.2f, strokePaint);
        canvas.drawCircle(this.points[0], this.points[1], ((float) this.radius) / 1.8f, strokePaint);
        canvas.drawCircle(this.points[0], this.points[1], ((float) this.radius) / 4.0f, strokePaint);
    }

    /**
     * Splits the line at highlightIndex: points before it are drawn translucent grey, and from the
     * previous point onward translucent green. At the split the grey part is flushed and the new
     * path restarts at the previous point so the two parts join. Example: 5 points and index 2
     * give grey 0–1 and green 1–4. Index 0 makes it all green, and an index past the end leaves it
     * all grey. Colours go onto linePaint, which is the paint drawPaths passes in.
     */
    private void drawHighlight(Canvas canvas, List<Location> geo, Paint paint) {
        if (geo != null && geo.size() > 1) {
            this.linePath.reset();
            this.linePaint.setColor(Color.argb(75, 80, 80, 80));
            boolean isFirst = true;
            int i = 0;
            int xs = 0;
            int ys = 0;
            for (Location loc : geo) {
                if (i == this.highlightIndex) {
                    canvas.drawPath(this.linePath, paint);
                    this.linePath.reset();
                    if (!isFirst) {
                        this.linePath.moveTo((float) xs, (float) ys);
                    }
                    this.linePaint.setColor(Color.argb(150, 0, 255, 0));
                }
                xs = this.mapView.longitudeToPixelX(loc.getLongitude());
                ys = this.mapView.latitudeToPixelY(loc.getLatitude());
                if (isFirst) {
                    this.linePath.moveTo((float) xs, (float) ys);
                    isFirst = false;
                } else {
                    this.linePath.lineTo((float) xs, (float) ys);
                }
                i++;
            }
            canvas.drawPath(this.linePath, paint);
        }
    }

    /**
     * Places each marker at the last location of a track that has locations and a delivery point,
     * using that location's bearing.
     */
    private void drawMarkers(Canvas canvas, List<Track> tracks) {
        Iterator<Track> it = tracks.iterator();
        this.selectedSegment = null;
        while (it.hasNext()) {
            Track segment = it.next();
            List<Location> geo = segment.getLocations();
            if (segment.getType() == 4) {
                this.selectedSegment = segment;
            } else if (geo.size() > 0 && segment.hasDeliveryPoint()) {
                Location loc = geo.get(geo.size() - 1);
                int xe = this.mapView.longitudeToPixelX(loc.getLongitude());
                int ye = this.mapView.latitudeToPixelY(loc.getLatitude());
                // Type 0 is red, 5 fully transparent, 1 cyan when its group has no clients and
                // otherwise translucent blue, 2 and 3 green. Any other type keeps the previous
                // marker's colour.
                if (segment.getType() == 0) {
                    this.fillPaint.setColor(Color.argb(255, 255, 0, 0));
                    this.strokePaint.setColor(Color.argb(255, 255, 0, 0));
                } else if (segment.getType() == 5) {
                    this.fillPaint.setColor(Color.argb(0, 0, 0, 0));
                    this.strokePaint.setColor(Color.argb(0, 0, 0, 0));
                } else if (segment.getType() == 1) {
                    if (segment.getGroup().getClients().size() == 0) {
                        this.fillPaint.setColor(Color.argb(255, 0, 255, 255));
                        this.strokePaint.setColor(Color.argb(255, 0, 255, 255));
                    } else {
                        this.fillPaint.setColor(Color.argb(200, 0, 0, 255));
                        this.strokePaint.setColor(Color.argb(200, 0, 0, 255));
                    }
                } else if (segment.getType() == 2 || segment.getType() == 3) {
                    this.fillPaint.setColor(Color.argb(255, 30, 200, 30));
                    this.strokePaint.setColor(Color.argb(255, 30, 200, 30));
                }
                // A ring is drawn for immutable tracks other than type 5. Type 0 passes
                // isDelivery, which bypasses the client filter.
                drawEndpoint(canvas, segment.getGroup(), xe, ye, loc.getBearing(), this.fillPaint, this.strokePaint, segment.isImmutable() && segment.getType() != 5, segment.getType() == 0);
            }
        }
        // Drawn after the loop so the held-back segment's red marker lands on top. Its ring
        // depends only on immutability.
        if (this.selectedSegment != null) {
            List<Location> geo = this.selectedSegment.getLocations();
            if (geo.size() > 0 && this.selectedSegment.hasDeliveryPoint()) {
                Location loc = geo.get(geo.size() - 1);
                int xe = this.mapView.longitudeToPixelX(loc.getLongitude());
                int ye = this.mapView.latitudeToPixelY(loc.getLatitude());
                this.fillPaint.setColor(Color.argb(255, 255, 0, 0));
                this.strokePaint.setColor(Color.argb(255, 255, 0, 0));
                drawEndpoint(canvas, this.selectedSegment.getGroup(), xe, ye, loc.getBearing(), this.fillPaint, this.strokePaint, this.selectedSegment.isImmutable(), this.selectedSegment.getType() == 0);
            }
        }
    }

    /**
     * Draws at most one arrow per side for the clients that pass the filter: position 1 points
     * left, 0 right, 2 up, and any other position draws nothing. Then it fills a circle over the
     * arrows' bases. Example: radius 10 at (100,100) gives a left triangle at (100,110), (80,100),
     * (100,90), with the tip stored in points.
     */
    private void drawEndpoint(Canvas canvas, ClientGroup clientStop, int x, int y, float bearing, Paint fillPaint, Paint strokePaint, boolean drawRing, boolean isDelivery) {
        boolean drawnLeftArrow = false;
        boolean drawnRightArrow = false;
        boolean drawnUpArrow = false;
        Iterator<Client> it = clientStop.getClients().iterator();
        while (it.hasNext()) {
            Client client = it.next();
            if (this.filterMode == 0 || client.isActive() || isDelivery) {
                if (client.getBalPosition() == 1 && !drawnLeftArrow) {
                    this.markerPath.reset();
                    this.markerPath.moveTo((float) x, (float) (this.radius + y));
                    this.points[0] = (float) (x - (this.radius * 2));
                    this.points[1] = (float) y;
                    this.markerPath.lineTo(this.points[0], this.points[1]);
                    this.markerPath.lineTo((float) x, (float) (y - this.radius));
                    drawArrow(canvas, x, y, bearing, fillPaint, strokePaint);
                    drawnLeftArrow = true;
                } else if (client.getBalPosition() != 0 || drawnRightArrow) {
                    if (client.getBalPosition() == 2 && !drawnUpArrow) {
                        this.markerPath.reset();
                        this.markerPath.moveTo((float) (x - this.radius), (float) y);
                        this.points[0] = (float) x;
                        this.points[1] = (float) (y - (this.radius * 2));
                        this.markerPath.lineTo(this.points[0], this.points[1]);
                        this.markerPath.lineTo((float) (this.radius + x), (float) y);
                        drawArrow(canvas, x, y, bearing, fillPaint, strokePaint);
                        drawnUpArrow = true;
                    }
                } else {
                    this.markerPath.reset();
                    this.markerPath.moveTo((float) x, (float) (this.radius + y));
                    this.points[0] = (float) (this.radius * 2 + x);
                    this.points[1] = (float) y;
                    this.markerPath.lineTo(this.points[0], this.points[1]);
                    this.markerPath.lineTo((float) x, (float) (y - this.radius));
                    drawArrow(canvas, x, y, bearing, fillPaint, strokePaint);
                    drawnRightArrow = true;
                }
            }
        }
        canvas.drawCircle((float) x, (float) y, (float) this.radius, fillPaint);
        if (drawRing) {
            canvas.drawCircle((float) x, (float) y, this.ringWidth, this.ringPaint);
        }
    }

    /**
     * Uses only the first geolocalisation, and only when it has a location and no linked point.
     * The small black dot marks the exact spot under a translucent orange dot and an opaque orange
     * ring.
     */
    private void drawLabel(Canvas canvas, Client client) {
        if (client.getAddress().getGeolocalisations().size() > 0) {
            Geolocalisation address = client.getAddress().getGeolocalisations().get(0);
            if (!(address.getLocation() == null || address.getLinkedPoint() != null)) {
                int x = this.mapView.longitudeToPixelX(address.getLocation().getLongitude());
                int y = this.mapView.latitudeToPixelY(address.getLocation().getLatitude());
                canvas.drawCircle((float) x, (float) y, 2.0f, this.labelPaint);
                canvas.drawCircle((float) x, (float) y, (float) this.dotRadius, this.dotPaint);
                canvas.drawCircle((float) x, (float) y, (float) this.dotRadius, this.dotRingPaint);
                if (client.getAddress().getId().length() > 0) {
                    canvas.save();
                    // Rotating by the reverse of the map rotation about the point keeps the text
                    // upright. save and restore undo it for later drawing.
                    canvas.rotate(360.0f - this.mapView.getRotate(), (float) x, (float) y);
                    RectF rect = new RectF((float) (x - this.labelOffset), (float) (y - this.labelOffset), (float) (x + this.labelOffset), (float) (y + this.labelOffset));
                    PointF pos = centeredTextPoint(client.getAddress().getId(), rect, this.labelPaint);
                    // The text is centred in a square of half-side labelOffset, then moved down by
                    // labelOffset so it sits below the dot.
                    canvas.drawText(client.getAddress().getId(), pos.x, ((float) this.labelOffset) + pos.y, this.labelPaint);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * A track needs at least two points. Null or single-point lists draw nothing.
     */
    private void drawPath(Canvas canvas, List<Location> geo, Paint paint) {
        if (geo != null && geo.size() > 1) {
            this.linePath.reset();
            boolean isFirst = true;
            for (Location loc : geo) {
                int xs = this.mapView.longitudeToPixelX(loc.getLongitude());
                int ys = this.mapView.latitudeToPixelY(loc.getLatitude());
                if (isFirst) {
                    this.linePath.moveTo((float) xs, (float) ys);
                    isFirst = false;
                } else {
                    this.linePath.lineTo((float) xs, (float) ys);
                }
            }
            canvas.drawPath(this.linePath, paint);
        }
    }

    private void drawPaths(Canvas canvas, List<Track> tracks) {
        Iterator<Track> it = tracks.iterator();
        this.selectedSegment = null;
        while (it.hasNext()) {
            Track segment = it.next();
            if (segment.getType() == 4) {
                this.selectedSegment = segment;
            } else {
                boolean dashed = true;
                // Dashed when the track is split and not type 5, or whenever it is type 3.
                // Example: an unsplit type 3 is dashed, and a split type 5 is solid.
                if ((!segment.isSplit() || segment.getType() == 5) && segment.getType() != 3) {
                    dashed = false;
                }
                if (dashed) {
                    this.linePaint.setPathEffect(this.dashEffect);
                } else {
                    this.linePaint.setPathEffect(null);
                }
                if (segment.getType() == 0) {
                    this.linePaint.setColor(Color.argb(150, 240, 80, 80));
                } else if (segment.getType() == 5) {
                    // Colour 0 is fully transparent, so type 5 lines take part but leave no
                    // visible trace.
                    this.linePaint.setColor(0);
                } else if (segment.getType() == 1) {
                    this.linePaint.setColor(Color.argb(150, 80, 80, 240));
                } else if (segment.getType() == 2 || segment.getType() == 3) {
                    // Other types keep the colour of the previous track, or dark grey from attach
                    // on the first.
                    this.linePaint.setColor(Color.argb(150, 30, 200, 30));
                }
                drawPath(canvas, segment.getLocations(), this.linePaint);
            }
        }
        if (this.selectedSegment != null) {
            // The held-back segment is drawn last, through drawHighlight, so its grey and green
            // parts cover other lines.
            this.linePaint.setPathEffect(this.selectedSegment.isSplit() ? this.dashEffect : null);
            drawHighlight(canvas, this.selectedSegment.getLocations(), this.linePaint);
        }
    }

    /**
     * Returns a start point for drawText that centres the text's bounds in area. y moves down by
     * half the height because drawText places the baseline. Example: centre (50,50) with 20×10
     * bounds gives (40,55).
     */
    public static PointF centeredTextPoint(String text, RectF area, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return new PointF(area.centerX() - (((float) rect.width()) * 0.5f), area.centerY() + (((float) rect.height()) * 0.5f));
    }

    @Override
    public void draw(Canvas canvas, boolean translating) {
        // Two separate loops so every route's lines are drawn before any route's markers.
        if (this.round != null) {
            for (Route route : this.round.getRoutes()) {
                drawPaths(canvas, route.getTracks());
            }
            for (Route route : this.round.getRoutes()) {
                drawMarkers(canvas, route.getTracks());
            }
            // Labels are drawn only when both lists have been set.
            if (!(this.startMarkers == null || this.endMarkers == null)) {
                for (Client client : this.startMarkers) {
                    drawLabel(canvas, client);
                }
                for (Client client : this.endMarkers) {
                    drawLabel(canvas, client);
                }
            }
        }
    }

    @Override
    public void attach(MapView mapView) {
        this.linePaint = new Paint();
        // Per-track colours replace it in drawPaths.
        this.linePaint.setColor(Color.DKGRAY);
        this.linePaint.setStyle(Style.STROKE);
        this.linePaint.setStrokeWidth((float) mapView.getContext().getResources().getDimensionPixelSize(R.dimen.thickness_path));
        // Overrides dark grey's alpha, giving the same translucency the per-track colours use.
        this.linePaint.setAlpha(150);
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStrokeCap(Cap.ROUND);
        this.linePaint.setStrokeJoin(Join.ROUND);
        this.fillPaint = new Paint();
        this.fillPaint.setColor(Color.DKGRAY);
        this.fillPaint.setAlpha(200);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Style.FILL);
        this.strokePaint = new Paint();
        // Copies every fill setting and then switches to stroke, so arrows and their tip circles
        // share a colour.
        this.strokePaint.set(this.fillPaint);
        this.strokePaint.setStyle(Style.STROKE);
        this.ringPaint = new Paint();
        this.ringPaint.setStyle(Style.STROKE);
        this.ringWidth = (float) mapView.getContext().getResources().getDimensionPixelSize(R.dimen.thickness_immutable);
        this.ringPaint.setStrokeWidth(this.ringWidth);
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setColor(mapView.getContext().getResources().getColor(R.color.orange));
        this.dotRadius = mapView.getContext().getResources().getDimensionPixelSize(R.dimen.radius_gps_point);
        this.dotPaint = new Paint();
        this.dotPaint.setColor(mapView.getContext().getResources().getColor(R.color.orange));
        this.dotPaint.setAlpha(80);
        this.dotPaint.setAntiAlias(true);
        this.dotPaint.setStyle(Style.FILL);
        this.dotRingPaint = new Paint();
        // Copies the translucent dot paint, then makes it opaque and stroked with half the path
        // thickness (integer division).
        this.dotRingPaint.set(this.dotPaint);
        this.dotRingPaint.setAlpha(255);
        this.dotRingPaint.setColor(mapView.getContext().getResources().getColor(R.color.orange));
        this.dotRingPaint.setStyle(Style.STROKE);
        this.dotRingPaint.setStrokeWidth((float) (mapView.getContext().getResources().getDimensionPixelSize(R.dimen.thickness_path) / 2));
        this.labelPaint = new Paint();
        this.labelPaint.setColor(Color.BLACK);
        this.labelPaint.setStyle(Style.FILL);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setTextSize((float) mapView.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_delivery_point));
        // Example: a dot radius of 20 px gives an offset of 8 px.
        this.labelOffset = (int) (((float) this.dotRadius) / 2.5f);
        float interval_on = (float) mapView.getContext().getResources().getDimensionPixelSize(R.dimen.dash_interval_on);
        float interval_off = (float) mapView.getContext().getResources().getDimensionPixelSize(R.dimen.dash_interval_off);
        this.dashEffect = new DashPathEffect(new float[]{interval_on, interval_off}, 0.0f);
        this.linePath = new Path();
        this.markerPath = new Path();
        this.mapView = mapView;
        this.radius = mapView.getContext().getResources().getDimensionPixelSize(R.dimen.radius);
        this.matrix = new Matrix();
        this.points = new float[2];
    }

    /**
     * Labels appear only once both lists are set; passing null for either hides all labels.
     */
    public void setMarkers(List<Client> starts, List<Client> ends) {
        this.startMarkers = starts;
        this.endMarkers = ends;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public void setRoute(Round round) {
        this.round = round;
    }

    /**
     * Has an effect only on type-4 tracks, as described for drawHighlight.
     */
    public void setHighlightIndex(int index) {
        this.highlightIndex = index;
    }
}

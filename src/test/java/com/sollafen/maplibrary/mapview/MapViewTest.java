/*
 * Exercises MapView's conversion between coordinates and screen pixels, and RotateAnimator's
 * handling of a target set while it runs. The projection test gives a rect before layout, so the
 * fit happens when layout gives the view its 480 by 800 size. It then checks corner visibility at
 * the fitted zoom and one step in, and round trips at two other zooms. The animator test records
 * each thread that reads the rotation, to count workers.
 */
package com.sollafen.maplibrary.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import geo.GeoPoint;
import map.GeoUtils;
import testsupport.Background;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /**
     * Pixels are ints, so an exact coordinate match cannot be expected. The checks are that the
     * recovered point maps to the same pixel, and that its ground error is below one pixel's width
     * in metres. That width is measured between the recovered point and its neighbour one pixel
     * east.
     */
    private static void assertRoundTrip(MapView map, double latitude, double longitude) {
        int x = map.longitudeToPixelX(longitude);
        int y = map.latitudeToPixelY(latitude);
        GeoPoint back = map.pixelsToGeoPoint(x, y);
        assertEquals(x, map.longitudeToPixelX(back.getLongitude()));
        assertEquals(y, map.latitudeToPixelY(back.getLatitude()));
        // Within one pixel of the original point.
        GeoPoint nextPixel = map.pixelsToGeoPoint(x + 1, y);
        double metresPerPixel = GeoUtils.distanceMeters(back.getLatitude(), back.getLongitude(),
                nextPixel.getLatitude(), nextPixel.getLongitude());
        assertTrue(GeoUtils.distanceMeters(latitude, longitude, back.getLatitude(), back.getLongitude()) < metresPerPixel);
    }

    @Test
    public void pointProjectedToPixelsComesBackAtTwoZoomsAndAfterAFit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, null);
        map.setBottomRatioCenter(0.5f);
        // A rect given before the layout is fitted once the view has a size.
        RectF rect = new RectF(-1.70f, 48.10f, -1.65f, 48.13f);
        // The RectF holds longitudes as left and right and latitudes as top and bottom, as the
        // isVisible checks on its corners show.
        map.setRectLocation(rect);
        map.layout(0, 0, 480, 800);

        int fit = map.getZoom();
        // Both opposite corners must be on screen after the fit.
        assertTrue(map.isVisible(48.10, -1.70) && map.isVisible(48.13, -1.65));
        assertRoundTrip(map, 48.1173, -1.6778);
        // The fit is the largest zoom that shows the whole rect.
        map.setZoom(fit + 1);
        // The && makes this pass as soon as either corner leaves the screen one zoom step in.
        assertFalse(map.isVisible(48.10, -1.70) && map.isVisible(48.13, -1.65));

        // The loop ends with zoom 17 set, and the inverted-rect check below relies on that.
        for (int zoom : new int[] {12, 17}) {
            map.setZoom(zoom);
            assertRoundTrip(map, 48.1173, -1.6778);
        }
        // The callers' rect for no points at all is inverted, and changes nothing.
        map.setRectLocation(new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY));
        // The zoom is still 17 from the loop, which shows the inverted rect was ignored rather
        // than fitted.
        assertEquals(17, map.getZoom());
    }

    @Test
    public void rotationTargetSetTwiceRunsOneWorker() throws Exception {
        RotateAnimator animator = new RotateAnimator();
        // This is a concurrent set because getRotate runs on the animator's worker thread, not the
        // test thread.
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        float[] rotate = {0};
        animator.setListener(new RotateAnimator.RotateListener() {
            @Override
            public float getRotate() {
                // Each thread that reads the rotation is recorded, so the set's size counts the
                // workers that ran.
                workers.add(Thread.currentThread());
                return rotate[0];
            }

            @Override
            public void onPositionChanged(float newPosition, boolean animated) {
            }

            @Override
            public void onRotateTo(float alpha) {
                rotate[0] = alpha;
            }
        });
        // The first target starts the worker thread.
        animator.setTarget(3);
        animator.setTarget(4); // taken up by the running worker
        // Waiting for the animator to stop means both assertions see its final state.
        Background.waitFor(() -> !animator.isRunning());
        assertEquals(1, workers.size());
        // The rotation ends at the second target, written back through onRotateTo, and delta 0
        // demands an exact float.
        assertEquals(4, rotate[0], 0);
    }
}

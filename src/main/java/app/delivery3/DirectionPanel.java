/*
 * Drives a navigation panel made of an arrow image, a distance text and a bearing view. It
 * switches among four displays: reverse with a u-turn arrow, on track, off the trace with a
 * distance and a target bearing, and the next maneuver with its distance. All views and icons are
 * looked up once in the constructor. Each show method overwrites only the widgets it touches, so
 * what stays on screen depends on the previous call.
 */
package app.delivery3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.view.TraceBearingView;

import map.GeoUtils;

import navigation.Maneuver;

public class DirectionPanel {
    private final Activity activity;
    private final ImageView arrowView;
    private final TextView distanceView;
    private final TraceBearingView traceView;
    private final LinearLayout panel;
    private final Drawable turnLeftIcon;
    private final Drawable turnRightIcon;
    private final Drawable continueIcon;
    private final Drawable uturnIcon;
    private final Drawable traceRedIcon;
    private final Drawable traceGreenIcon;

    /**
     * Must be built after the activity has set a layout holding these ids, since findViewById
     * returns null otherwise. The icons are loaded once here and shared by every later call.
     */
    public DirectionPanel(Activity activity) {
        this.activity = activity;
        this.panel = (LinearLayout) activity.findViewById(R.id.directionpanel);
        this.arrowView = (ImageView) activity.findViewById(R.id.directioninfoview);
        this.distanceView = (TextView) activity.findViewById(R.id.distanceinfoview);
        this.traceView = (TraceBearingView) activity.findViewById(R.id.traceinfoview);
        this.turnLeftIcon = activity.getResources().getDrawable(R.drawable.dir_turn_left);
        this.turnRightIcon = activity.getResources().getDrawable(R.drawable.dir_turn_right);
        this.continueIcon = activity.getResources().getDrawable(R.drawable.dir_continue);
        this.uturnIcon = activity.getResources().getDrawable(R.drawable.dir_uturn);
        this.traceRedIcon = activity.getResources().getDrawable(R.drawable.ic_trace_red);
        this.traceGreenIcon = activity.getResources().getDrawable(R.drawable.ic_trace_green);
    }

    /**
     * Leaves the bearing view's visibility as the previous call set it, unlike the other show
     * methods.
     */
    public void showReverse() {
        arrowView.setImageDrawable(uturnIcon);
        distanceView.setTextColor(Color.RED);
        distanceView.setText(R.string.reverse);
    }

    public void showOnTrack() {
        traceView.setVisibility(View.INVISIBLE);
        arrowView.setImageDrawable(traceGreenIcon);
        distanceView.setText(android.R.string.ok);
        distanceView.setTextColor(Color.GREEN);
    }

    /**
     * difference is formatted and shown in red as a distance, while the bearing view, made
     * visible, points at targetBearing.
     */
    public void showTrace(int difference, float targetBearing) {
        traceView.setVisibility(View.VISIBLE);
        arrowView.setImageDrawable(traceRedIcon);
        distanceView.setText(GeoUtils.formatDistance(difference));
        distanceView.setTextColor(Color.RED);
        traceView.setBearing(targetBearing);
    }

    public void showDirection(Maneuver maneuver, int length) {
        // A null maneuver leaves the whole panel as it was, distance included.
        if (maneuver != null) {
            traceView.setVisibility(View.INVISIBLE);
            // maneuver types: 0 continue, 2 turn left, 1 turn right, 3 u-turn
            if (maneuver.getType() == 0) {
                arrowView.setImageDrawable(continueIcon);
            } else if (maneuver.getType() == 2) {
                arrowView.setImageDrawable(turnLeftIcon);
            } else if (maneuver.getType() == 1) {
                arrowView.setImageDrawable(turnRightIcon);
            } else if (maneuver.getType() == 3) {
                arrowView.setImageDrawable(uturnIcon);
            }
            // A type outside the four handled values keeps the previous arrow but still updates
            // the distance text.
            distanceView.setTextColor(Color.WHITE);
            distanceView.setText(GeoUtils.formatDistance(length));
        }
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and applies it to the whole
     * panel.
     */
    public void setPanelVisibility(int visibility) {
        panel.setVisibility(visibility);
    }
}

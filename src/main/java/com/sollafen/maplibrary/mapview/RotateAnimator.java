/*
 * Runs animations on a background thread it owns, in two phases. First an optional stepped change
 * of a numeric position is reported through onPositionChanged. Then an eased rotation toward a
 * target angle is reported through onRotateTo. startAnimation stops and joins any running worker
 * before starting a new one. setTarget starts a thread only when none is running; otherwise the
 * running worker reads the new target on its next rotation pass. The worker field doubles as the
 * running flag and is cleared when run exits. A listener must be set before either start, since
 * both phases call it.
 */
package com.sollafen.maplibrary.mapview;

public class RotateAnimator implements Runnable {

    /**
     * The value the position phase moves toward. The loop ends once position equals it.
     */
    private int currentValue;
    private byte direction;
    /**
     * The current, possibly fractional, position. A non-integer value means an animation was
     * interrupted between whole values.
     */
    private float position;
    private long startTime;
    private int durationMs;
    private boolean animated;

    /**
     * stopRequested ends only the position loop, while cancelRequested also ends the rotation
     * loop. Both are volatile so the worker sees writes made on the caller's thread.
     */
    private volatile boolean stopRequested;
    private volatile boolean cancelRequested;
    private volatile Thread worker = null;

    private RotateListener listener = null;

    private boolean instant;

    /**
     * The angle in degrees that the rotation phase converges on.
     */
    private float target = 0;

    /**
     * Each pass waits 50 ms, then moves a tenth of the remaining shortest-way angle, so the motion
     * slows near the target. Below 1 degree it snaps to the target and stops.
     */
    private void animateRotation() throws InterruptedException {
        boolean repeat = true;
        while (!cancelRequested && repeat) {
            repeat = false;
            float angle = target - listener.getRotate();
            float clockwise = angle;
            float anticlockwise = clockwise;

            // Java % keeps the dividend's sign, giving one positive and one negative candidate.
            // For example, a difference of -90 yields 270 and -90, and -90 is chosen. A difference
            // of 90 yields 90 and -270, and 90 is chosen.
            clockwise = clockwise + 360;
            clockwise %= 360;
            anticlockwise = anticlockwise - 360;
            anticlockwise %= 360;
            if (Math.abs(clockwise) < Math.abs(anticlockwise)) {
                angle = clockwise;
            } else {
                angle = anticlockwise;
            }
            float distance = Math.abs(angle);

            if (distance > 0) {
                Thread.sleep(50);
                if (!cancelRequested) {
                    if (distance < 1) {
                        listener.onRotateTo(target);
                    } else {
                        // For example, going from 0 toward 100 first steps +10, then +9 from 10,
                        // and so on.
                        float rotate = listener.getRotate() + (distance / 10 * Math.signum(angle));
                        rotate = rotate % 360;
                        listener.onRotateTo(rotate);
                        repeat = true;
                    }
                }

            }
        }
    }

    /**
     * Sets both flags so both phases end, then joins until run clears worker. The loop re-reads
     * worker each time and retries after an interrupt.
     */
    private void stopAndJoin() {
        stopRequested = true;
        cancelRequested = true;
        Thread running;
        while ((running = worker) != null) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * If a worker is running, only the target changes. Otherwise a new thread starts with instant
     * set, so it skips the position phase.
     */
    public void setTarget(float angle) {
        target = angle;
        if (!isRunning()) {
            instant = true;
            (worker = new Thread(this)).start();
        }
    }

    /**
     * minValue and maxValue clamp only when an interrupted animation is retargeted. A fresh start
     * takes toValue unclamped.
     */
    public void startAnimation(int fromValue, int toValue, int minValue, int maxValue) {
        boolean updating = isRunning();
        if (updating) {
            stopAndJoin();
        }

        animated = false;

        direction = fromValue < toValue ? (byte) 1 : -1;

        // If a running animation is interrupted mid-step, the new delta is added to the old target
        // instead of restarting from fromValue. For example, at position 3.4 heading to 5, a call
        // from 2 to 4 makes the target 7.
        boolean append = position != Math.round(position);
        if (updating && append) {
            currentValue += toValue - fromValue;
            if (currentValue > maxValue) {
                currentValue = maxValue;
            } else if (currentValue < minValue) {
                currentValue = minValue;
            }
        } else {
            position = fromValue;
            currentValue = toValue;

        }
        durationMs = 500;
        startTime = System.currentTimeMillis();
        stopRequested = false;
        cancelRequested = false;
        instant = false;
        (worker = new Thread(this)).start();
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        try {
            if (!instant) {
                boolean repeat = true;
                while (!stopRequested && repeat) {
                    repeat = false;
                    Thread.sleep(80);

                    long now = System.currentTimeMillis();
                    int dt = (int) (now - startTime);

                    float newPosition = position;
                    byte dir = direction;
                    int duration = durationMs;
                    float v = currentValue;

                    if (duration > 0) {
                        // Each tick moves dt/duration units in the travel direction. With
                        // durationMs at 500, a tick of 80 ms moves 0.16.
                        newPosition += (float) dir * dt / duration;
                    }

                    // Take the moved position unless it has passed the target value
                    if ((dir > 0) != (newPosition > v)) {
                        v = newPosition;
                    }

                    if (!stopRequested) {
                        listener.onPositionChanged(v, animated);
                    }

                    // startTime advances every tick, so dt measures only the last interval.
                    startTime = now;
                    position = v;
                    repeat = v != currentValue;
                }

                // After a stop mid-step, the position settles on a whole value. Within 3 of the
                // target it jumps to the target; otherwise it rounds. For example, 2.4 with target
                // 7 gives 2, and with target 3 gives 3.
                if (position != Math.round(position) && !cancelRequested) {
                    if (Math.abs(position - currentValue) > 3) {
                        listener.onPositionChanged(Math.round(position), animated);
                    } else {
                        listener.onPositionChanged(currentValue, animated);
                    }

                }
            }
            animateRotation();
        } catch (InterruptedException e) {
        }
        // Clearing worker marks the animator idle and lets stopAndJoin's loop finish.
        worker = null;
    }

    public boolean isRunning() {
        return worker != null;
    }


    public void setListener(RotateListener listener) {
        this.listener = listener;
    }

    /**
     * Ends only the position phase. The rotation phase still runs until it converges or is
     * cancelled.
     */
    public void stop() {
        stopRequested = true;
    }

    public interface RotateListener {
        float getRotate();

        void onPositionChanged(float newPosition, boolean animated);

        void onRotateTo(final float alpha);
    }
}

/*
 * Follows the first two fingers of a touch stream and reports how far the line between them has
 * turned since the second finger went down. onTouchEvent must receive every event of the stream in
 * order. It records pointer ids on down events, measures the line angle through lineAngle, and on
 * each move with both fingers present stores the wrapped difference and calls the listener. When
 * the first finger lifts, the second takes its place and the next finger down starts a new
 * measurement from a fresh start angle.
 */
package com.fennolor.art.studio.widget;

import android.view.MotionEvent;

/**
 * Reports the turn of a two-finger gesture. The angle is in degrees, counter-clockwise on screen
 * positive, measured from where the two fingers were when the second one went down, and kept
 * within -180 to 180.
 */
public class RotationDetector {

    public interface RotationListener {
        void onRotate(RotationDetector rotationDetector);
    }

    /**
     * Marks an unused pointer slot. Real pointer ids from MotionEvent are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;

    private final RotationListener listener;
    private int firstPointerId = INVALID_POINTER_ID;
    private int secondPointerId = INVALID_POINTER_ID;
    /**
     * Line angle in degrees when the second finger touched. Each move is measured against it, so
     * the turn does not build up step by step.
     */
    private float startAngle;
    private float angle;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked. A second finger is only taken
                // once a first one is held.
                if (secondPointerId == INVALID_POINTER_ID && firstPointerId != INVALID_POINTER_ID) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    // Resets the reported turn to 0 as the measurement restarts.
                    angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerId != INVALID_POINTER_ID && secondPointerId != INVALID_POINTER_ID
                        && event.findPointerIndex(firstPointerId) >= 0
                        && event.findPointerIndex(secondPointerId) >= 0) {
                    float turn = lineAngle(event) - startAngle;
                    // Wraps the difference into -180 to 180. For example, a start of 170 and a
                    // current angle of -170 give -340, which becomes 20.
                    while (turn > 180) {
                        turn -= 360;
                    }
                    while (turn < -180) {
                        turn += 360;
                    }
                    angle = turn;
                    // Called on every qualifying move, even when the angle did not change.
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == firstPointerId) {
                    // The remaining finger becomes the first one, so a new second finger can start
                    // a fresh turn from it.
                    firstPointerId = secondPointerId;
                    secondPointerId = INVALID_POINTER_ID;
                } else if (liftedId == secondPointerId) {
                    secondPointerId = INVALID_POINTER_ID;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = INVALID_POINTER_ID;
                secondPointerId = INVALID_POINTER_ID;
                break;
        }
        // Always reports the event as consumed, whatever its action.
        return true;
    }

    /**
     * Screen y grows downwards, so it is negated to make a counter-clockwise turn positive.
     */
    private float lineAngle(MotionEvent event) {
        // Example: the second finger 100 px right of the first gives atan2(0, 100) = 0 degrees,
        // and 100 px above it gives atan2(100, 0) = 90 degrees.
        int first = event.findPointerIndex(firstPointerId);
        int second = event.findPointerIndex(secondPointerId);
        double radians = Math.atan2(-(event.getY(second) - event.getY(first)),
                event.getX(second) - event.getX(first));
        return (float) Math.toDegrees(radians);
    }
}

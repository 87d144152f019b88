/*
 * Tracks a two-finger pinch on a view and keeps a running zoom factor. onTouch counts pointers
 * from down and up events. While at least two pointers are down, each move compares the distance
 * between the first two pointers with the last applied distance and multiplies scale by their
 * ratio. Scale goes back to 1 when the last finger lifts, so getScale gives a useful factor only
 * during a gesture.
 */
package app.display;

import android.view.MotionEvent;
import android.view.View;

public class PinchZoomListener implements View.OnTouchListener{
    private int pointerCount = 0;
    private float scale = 1.0f;
    private float lastDistance;

    private float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void scaleBy(float factor) {
        scale *= factor;
    }

    public float getScale() {
        return scale;
    }

    public void resetScale() {
        scale = 1.0f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                break;
            case MotionEvent.ACTION_UP:
                resetScale();
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pointers 0 and 1 both exist once a second pointer is down, so distance can read
                // them here.
                lastDistance = distance(event);
                pointerCount++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                // The pair that remains is measured afresh on the next move.
                lastDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount >= 2) {
                    float newDistance = distance(event);
                    // Zero means there is no baseline yet. The first move only records the
                    // distance and applies no scaling, which also keeps the division below from
                    // dividing by zero.
                    if (lastDistance == 0) {
                        lastDistance = newDistance;
                    }
                    // Changes within 1 pixel are ignored, and lastDistance otherwise moves only
                    // when a change is applied. For example, going from 100 to 150 multiplies
                    // scale by 1.5.
                    if (newDistance > lastDistance + 1
                            || newDistance < lastDistance - 1) {
                        scaleBy(newDistance / lastDistance);
                        lastDistance = newDistance;
                    }
                }
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }


}

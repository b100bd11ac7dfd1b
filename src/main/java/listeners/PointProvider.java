package listeners;

import android.graphics.Point;

/**
 * Gives a point (the current screen size) each time it is asked, so callers follow rotation.
 */
public interface PointProvider {
    Point getPoint();
}

package cyralix.vrjp;

import android.os.SystemClock;

/**
 * Helpers shared by the game's classes.
 */
public class Common
{
    /**
     * The time in milliseconds, for the frame limiter and the blinking status text.
     */
    public static long getTimestamp ()
    {
        return SystemClock.uptimeMillis ();
    }
}

package cyralix.vrjp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application, which holds the Google Analytics trackers.
 */
public class MyApplication extends Application
{
    public enum TrackerName
    {
        APP_TRACKER, // Tracker used only in this app.
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker> ();

    /**
     * Makes the tracker on the first call for a name and returns the same one afterwards.
     */
    synchronized public Tracker getTracker (TrackerName trackerId)
    {
        if (! mTrackers.containsKey (trackerId))
        {
            mTrackers.put (trackerId, GoogleAnalytics.getInstance (this).newTracker (getString (R.string.ga_trackingId)));
        }
        return mTrackers.get (trackerId);
    }
}

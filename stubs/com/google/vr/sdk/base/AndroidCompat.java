/*
 * Stand-in for the Google VR SDK's AndroidCompat (no registry here serves the SDK).
 */
package com.google.vr.sdk.base;

import android.app.Activity;

public class AndroidCompat
{
    public static void setSustainedPerformanceMode (Activity activity, boolean enabled)
    {
        activity.getWindow ().setSustainedPerformanceMode (enabled);
    }
}

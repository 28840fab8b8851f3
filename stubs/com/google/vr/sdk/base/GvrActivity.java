/*
 * Stand-in for the Google VR SDK's GvrActivity (no registry here serves the SDK): an Activity that
 * resumes and pauses its GvrView with itself.
 */
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity
{
    private GvrView gvrView;

    public void setGvrView (GvrView view)
    {
        gvrView = view;
    }

    /**
     * Called when the viewer's trigger is pulled, or the view tapped with trigger emulation on.
     */
    public void onCardboardTrigger ()
    {
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        if (gvrView != null) gvrView.onResume ();
    }

    @Override
    protected void onPause ()
    {
        if (gvrView != null) gvrView.onPause ();
        super.onPause ();
    }
}

/*
 * Stand-in for the Google VR SDK's controller manager (no registry here serves the SDK). There is
 * no controller service here, so no controller connects and its orientation stays at rest.
 */
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager
{
    public interface EventListener
    {
        void onApiStatusChanged (int state);

        void onRecentered ();
    }

    private final Controller controller = new Controller ();

    public ControllerManager (Context context, EventListener listener)
    {
    }

    public void start ()
    {
    }

    public Controller getController ()
    {
        return controller;
    }
}

/*
 * Stand-in for the Google VR SDK's Controller (no registry here serves the SDK): a controller that
 * never connects, so update() has nothing to read and its orientation stays at rest.
 */
package com.google.vr.sdk.controller;

import android.opengl.Matrix;

public class Controller
{
    public final Orientation orientation = new Orientation ();

    public void update ()
    {
    }

    public static class Orientation
    {
        /** Writes the rotation as a 4 x 4 matrix: at rest, the identity. */
        public void toRotationMatrix (float[] m)
        {
            Matrix.setIdentityM (m, 0);
        }
    }
}

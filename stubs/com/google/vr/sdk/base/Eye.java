/*
 * Stand-in for the Google VR SDK's Eye (no registry here serves the SDK): one eye's view, the head
 * view shifted sideways by half the distance between the eyes, and a 90 degree perspective.
 */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye
{
    static final float HALF_EYE_DISTANCE = 0.032f;

    private final float shift;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    /** shift moves the scene along x in the eye's view: positive for the left eye. */
    Eye (float shift)
    {
        this.shift = shift;
    }

    void setHeadView (HeadTransform head)
    {
        // A translation along x after the head view adds to the x of its translation column.
        head.getHeadView (eyeView, 0);
        eyeView[12] += shift;
    }

    public float[] getEyeView ()
    {
        return eyeView;
    }

    public float[] getPerspective (float zNear, float zFar)
    {
        Matrix.perspectiveM (perspective, 0, 90.0f, 1.0f, zNear, zFar);
        return perspective;
    }
}

/*
 * Stand-in for the Google VR SDK's HeadTransform (no registry here serves the SDK). The head's
 * rotation comes from the rotation-vector sensor, read in the scene's frame (y up, -z ahead); it is
 * the identity until the sensor reports.
 */
package com.google.vr.sdk.base;

import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTransform
{
    private final float[] headView = new float[16];
    private final float[] rotation = new float[16];
    /** x, y, z, w. */
    private final float[] quaternion = { 0, 0, 0, 1 };

    HeadTransform ()
    {
        Matrix.setIdentityM (headView, 0);
    }

    void setRotationVector (float[] vector)
    {
        SensorManager.getRotationMatrixFromVector (rotation, vector);
        // The head view takes the scene into the head's frame: the inverse, here the transpose.
        Matrix.transposeM (headView, 0, rotation, 0);
        float[] wxyz = new float[4];
        SensorManager.getQuaternionFromVector (wxyz, vector);
        quaternion[0] = wxyz[1];
        quaternion[1] = wxyz[2];
        quaternion[2] = wxyz[3];
        quaternion[3] = wxyz[0];
    }

    public void getHeadView (float[] headView, int offset)
    {
        System.arraycopy (this.headView, 0, headView, offset, 16);
    }

    public void getQuaternion (float[] quaternion, int offset)
    {
        System.arraycopy (this.quaternion, 0, quaternion, offset, 4);
    }
}

/*
 * Stand-in for the Google VR SDK's GvrView (no registry here serves the SDK). It draws nothing of
 * its own: while resumed it drives the renderer on the main looper, as the SDK does on its GL
 * thread, 60 frames a second: onSurfaceCreated and onSurfaceChanged first and again after each
 * pause, as a GL view that releases its context on pause does, then per frame onNewFrame,
 * onDrawEye for each eye and onFinishFrame. The head pose follows the rotation-vector
 * sensor, where the phone has one; a tap is the trigger when trigger emulation is on.
 */
package com.google.vr.sdk.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout implements SensorEventListener
{
    public interface StereoRenderer
    {
        void onNewFrame (HeadTransform headTransform);

        void onDrawEye (Eye eye);

        void onFinishFrame (Viewport viewport);

        void onSurfaceChanged (int width, int height);

        void onSurfaceCreated (EGLConfig config);

        void onRendererShutdown ();
    }

    private static final long FRAME_MILLIS = 1000 / 60;

    private final Handler handler = new Handler (Looper.getMainLooper ());
    private final SensorManager sensorManager;
    private final HeadTransform headTransform = new HeadTransform ();
    private final Eye leftEye = new Eye (Eye.HALF_EYE_DISTANCE);
    private final Eye rightEye = new Eye (-Eye.HALF_EYE_DISTANCE);
    private final Viewport viewport = new Viewport ();
    private StereoRenderer renderer;
    private boolean surfaceCreated;
    private boolean triggerEmulation;
    private boolean running;

    private final Runnable frame = new Runnable ()
    {
        public void run ()
        {
            if (! surfaceCreated)
            {
                surfaceCreated = true;
                renderer.onSurfaceCreated (null);
                renderer.onSurfaceChanged (getWidth (), getHeight ());
            }
            renderer.onNewFrame (headTransform);
            leftEye.setHeadView (headTransform);
            renderer.onDrawEye (leftEye);
            rightEye.setHeadView (headTransform);
            renderer.onDrawEye (rightEye);
            renderer.onFinishFrame (viewport);
            handler.postDelayed (this, FRAME_MILLIS);
        }
    };

    public GvrView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        sensorManager = (SensorManager) context.getSystemService (Context.SENSOR_SERVICE);
    }

    /** There is no EGL surface here to configure. */
    public void setEGLConfigChooser (int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
    {
    }

    public void setRenderer (StereoRenderer renderer)
    {
        this.renderer = renderer;
    }

    /** There is no transition view here. */
    public void setTransitionViewEnabled (boolean enabled)
    {
    }

    public void enableCardboardTriggerEmulation ()
    {
        triggerEmulation = true;
    }

    /** There is no async reprojection here, so it stays off. */
    public boolean setAsyncReprojectionEnabled (boolean enabled)
    {
        return false;
    }

    /** This view has no back button, so the listener is never called. */
    public void setOnCardboardBackListener (Runnable listener)
    {
    }

    public void onResume ()
    {
        if (running) return;
        running = true;
        Sensor rotation = sensorManager.getDefaultSensor (Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null)
            sensorManager.registerListener (this, rotation, SensorManager.SENSOR_DELAY_GAME);
        handler.post (frame);
    }

    public void onPause ()
    {
        running = false;
        surfaceCreated = false;
        sensorManager.unregisterListener (this);
        handler.removeCallbacks (frame);
    }

    @Override
    public void onSensorChanged (SensorEvent event)
    {
        headTransform.setRotationVector (event.values);
    }

    @Override
    public void onAccuracyChanged (Sensor sensor, int accuracy)
    {
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if (triggerEmulation && event.getActionMasked () == MotionEvent.ACTION_DOWN && getContext () instanceof GvrActivity)
        {
            ((GvrActivity) getContext ()).onCardboardTrigger ();
            return true;
        }
        return super.onTouchEvent (event);
    }
}

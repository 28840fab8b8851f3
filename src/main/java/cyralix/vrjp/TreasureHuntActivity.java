/*
 * Runs an eight-ball pool game in a stereo VR view. onCreate wires up the GvrView, preferences,
 * sounds, the speed slider and the input devices, and the GL thread's onSurfaceCreated then builds
 * the shader programs, the cube-mapped surroundings, the pocket discs, the table rails and the
 * sixteen balls. Each frame, onNewFrame places the camera at eyePosition and caps the frame rate,
 * and onDrawEye draws the scene, calls draw_balls to step the physics and pocket rules, and draws
 * a guide line along the horizontal gaze, which it stores in eyeNormal. onCardboardTrigger fires
 * the white ball along eyeNormal, scaled by the slider. Most state lives in static fields shared
 * by the GL and UI threads; in two-player mode (mPlayMode 2) turn, colour and winner data sit in
 * SharedPreferences, and the device that made the last shot sends a colon-separated snapshot
 * through ServerUtilities.send.
 */
package cyralix.vrjp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.vr.sdk.audio.GvrAudioEngine;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * VR pool game.
 * <p/>
 * Renders the pool table and the balls in stereo.  When the Cardboard button is pressed or the screen
 * is tapped, the white ball is shot in the direction the user is looking at.
 */
public class TreasureHuntActivity extends GvrActivity implements GvrView.StereoRenderer
{

    private String email_msg;
    /**
     * Converts a raw text file, saved as a resource, into an OpenGL ES shader.
     *
     * @param type     The type of shader we will be creating.
     * @param resId    The resource ID of the raw text file about to be turned into a shader.
     * @return The shader object handler.
     */
    private int loadGLShader (int type, int resId)
    {
        // The text is read whole from the raw resource and handed to the string overload, so
        // resource shaders and inline shader strings go through the same compile check and the
        // same exception.
        String code = readRawTextFile (resId);
        return loadGLShader (type, code);
    }

    /**
     * Converts a raw shader file into an OpenGL ES shader.
     *
     * @param type       The kind of shader we will be creating.
     * @param code       The contents of a raw shader text file.
     * @return   The shader object handler.
     */
    private int loadGLShader (int type, String code)
    {
        // Compiles the source and returns the handle only if compilation succeeded. The Line and
        // Sphere constructors also call this, so a bad inline shader fails the same way as a bad
        // resource file.
        int shader = GLES20.glCreateShader (type);
        GLES20.glShaderSource (shader, code);
        GLES20.glCompileShader (shader);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv (shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0)
        {
            Log.e (TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog (shader));
            GLES20.glDeleteShader (shader);
            shader = 0;
        }

        // A zero handle here means either glCreateShader failed or compilation failed and the
        // shader was deleted above. Both end in a RuntimeException, so a caller never receives an
        // unusable handle; in onSurfaceCreated the exception is not caught.
        if (shader == 0)
        {
            throw new RuntimeException ("Error creating shader.");
        }

        return shader;
    }

    /**
     * Checks if we've had an error inside of OpenGL ES, and if so logs what that error is.
     *
     * @param label  Label to report in case of error.
     */
    public static void checkGLError (String label)
    {
        // glGetError returns one queued error flag per call, so the loop drains every pending flag
        // and logs each with the label. It never throws, which lets draw code keep running after
        // an error.
        int error;
        while ((error = GLES20.glGetError ()) != GLES20.GL_NO_ERROR)
        {
            Log.e (TAG, label + ": glError " + error);
        }
    }

    /**
     * Builds the cube-map texture for the surrounding box: one texture object, bound as
     * GL_TEXTURE_CUBE_MAP, with nearest filtering and clamped edges, then six bitmaps uploaded in
     * the face order +X, -X, +Y, -Y, +Z, -Z. It needs the GL context, so it runs from
     * onSurfaceCreated on the GL thread. The returned array is kept so onDestroy can pass it to
     * glDeleteTextures.
     */
    public int[] CreateCubeTexture()
    {
        int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        // glGenTextures leaves 0 in the array when no texture name could be made; 0 is not a
        // usable texture, so setup stops with an exception.
        if (textureHandle[0] == 0)
        {
            throw new RuntimeException("Could not generate a new OpenGL texture object.");
        }

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureHandle[0]);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        // parameters for edges
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);


        // loadBitmap scales every face to 800 x 800, so all six faces get the same square size,
        // which a cube map requires.
        Bitmap bmp1 = loadBitmap(R.drawable.vg1);

        // The buffer is sized at four bytes per pixel, the amount an ARGB_8888 bitmap copies out;
        // for 800 x 800 that is 640,000 pixels and 2,560,000 bytes, the size glTexImage2D reads
        // for GL_RGBA with GL_UNSIGNED_BYTE.
        int bmpArraySize = bmp1.getHeight() * bmp1.getWidth();

        ByteBuffer bb1 = ByteBuffer.allocateDirect(bmpArraySize * 4);
        bmp1.copyPixelsToBuffer(bb1);

        // copyPixelsToBuffer advances the buffer position past the written pixels; glTexImage2D
        // reads from the current position, so it has to be rewound to the start first.
        bb1.position(0);

        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, GLES20.GL_RGBA, bmp1.getWidth (), bmp1.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb1);

        // The pixels now live in the direct buffer, so the bitmap's memory is released at once;
        // bmp1 must not be touched after this.
        bmp1.recycle();

        // The same decode, copy, rewind, upload and recycle steps repeat below for the other five
        // faces, each with its own bitmap and buffer.
        Bitmap bmp2 = loadBitmap(R.drawable.vg2);

        int bmpArraySize2 = bmp2.getHeight() * bmp2.getWidth();

        ByteBuffer bb2 = ByteBuffer.allocateDirect(bmpArraySize2 * 4);
        bmp2.copyPixelsToBuffer(bb2);

        bb2.position(0);



        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, GLES20.GL_RGBA, bmp2.getWidth (), bmp2.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb2);

        bmp2.recycle();

        Bitmap bmp3 = loadBitmap(R.drawable.rr);

        int bmpArraySize3 = bmp3.getHeight() * bmp3.getWidth();

        ByteBuffer bb3 = ByteBuffer.allocateDirect(bmpArraySize3 * 4);
        bmp3.copyPixelsToBuffer(bb3);

        bb3.position(0);



        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, GLES20.GL_RGBA, bmp3.getWidth (), bmp3.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb3);

        bmp3.recycle();


        Bitmap bmp4 = loadBitmap(R.drawable.carpet);

        int bmpArraySize4 = bmp4.getHeight() * bmp4.getWidth();

        ByteBuffer bb4 = ByteBuffer.allocateDirect(bmpArraySize4 * 4);
        bmp4.copyPixelsToBuffer(bb4);


        bb4.position(0);



        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, GLES20.GL_RGBA, bmp4.getWidth (), bmp4.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb4);

        bmp4.recycle();

        Bitmap bmp5 = loadBitmap(R.drawable.vg3);

        int bmpArraySize5 = bmp5.getHeight() * bmp5.getWidth();

        ByteBuffer bb5 = ByteBuffer.allocateDirect(bmpArraySize5 * 4);
        bmp5.copyPixelsToBuffer(bb5);


        bb5.position(0);


        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, GLES20.GL_RGBA, bmp5.getWidth (), bmp5.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb5);

        bmp5.recycle();

        Bitmap bmp6 = loadBitmap(R.drawable.vg4);

        int bmpArraySize6 = bmp6.getHeight() * bmp6.getWidth();

        ByteBuffer bb6 = ByteBuffer.allocateDirect(bmpArraySize6 * 4);
        bmp6.copyPixelsToBuffer(bb6);

        bb6.position(0);



        // Load the bitmap into the bound texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, GLES20.GL_RGBA, bmp6.getWidth (), bmp6.getHeight (), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb6);

        bmp6.recycle();

        // The mipmap call works on the cube map that is still bound to GL_TEXTURE_CUBE_MAP; only
        // the GL_TEXTURE_2D binding is cleared here.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_CUBE_MAP);

        return textureHandle;
    }

    /**
     * Decodes the resource with inScaled off, so the screen density does not resize it, logs the
     * decoded size, and returns an unfiltered copy scaled to exactly 800 x 800. It uses the static
     * mActivity, which onCreate assigns before the renderer is set, so calls from onSurfaceCreated
     * find it set.
     */
    Bitmap loadBitmap(int resource) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), resource, opts);

        Log.i("Rou0", bmp.getHeight() + ":" + bmp.getWidth());

        Bitmap tmp = Bitmap.createScaledBitmap(bmp, 800, 800, false);

        Log.i("Rou1", tmp.getHeight() + ":" + tmp.getWidth());

        return tmp;
    }



    /**
     * Sets the view to our GvrView and initializes the transformation matrices we will use
     * to render our scene.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Window features have to be requested before any content is set, so both calls come
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate (savedInstanceState);
        setContentView (R.layout.common_ui);
        // The static mActivity is what the static helpers and the dialogs built in draw_balls and
        // restoreState use as their context.
        mActivity = this;
        // This one preferences file holds settings such as first_time and play_mode as well as the
        // two-player keys (my_number, whose_turn, winner and others) that the rest of the class
        // reads.
        mSharedPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();

        // A handler on the main looper lets the static runOnUI post UI work from the GL thread,
        // which draw_balls and update_visuals depend on.
        UIHandler = new Handler(Looper.getMainLooper());

        GvrView gvrView = findViewById (R.id.cardboard_view);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer; onDrawEye turns on the depth test, so the depth bits are what keep
        // nearer objects in front.
        gvrView.setEGLConfigChooser (8,8,8,8,16, 8);

        // From here on the GL thread calls onSurfaceCreated, onNewFrame and onDrawEye on this
        // object.
        gvrView.setRenderer(this);
        gvrView.setTransitionViewEnabled(true);
        // With trigger emulation a tap on the screen reaches onCardboardTrigger, the same path as
        // the viewer's button.
        gvrView.enableCardboardTriggerEmulation();

        // Hide the "Back" button of the VR view.
        try
        {
            // The id belongs to the VR view's own overlay; if it is not there, findViewById
            // returns null and the resulting NullPointerException is caught and printed, so
            // startup goes on.
            gvrView.findViewById(R.id.ui_back_button).setVisibility(View.GONE);
        }
        catch (Exception e) { e.printStackTrace (); }

        // Enable Sustained Performance Mode on devices on which async reprojection is supported.
        if (gvrView.setAsyncReprojectionEnabled(true))
        {
            AndroidCompat.setSustainedPerformanceMode(this, true);
        }

        // The VR back control is routed to onBackPressed, which does nothing, so neither back path
        // leaves the game; exitClicked is the way out.
        Runnable r = new Runnable()
        {
          public void run()
          {
              onBackPressed();
          }
        };
        gvrView.setOnCardboardBackListener(r);

        setGvrView (gvrView);

        // The tracker comes from the application object; this sends one screen-view hit per
        // onCreate.
        Tracker t = ((MyApplication) getApplication ()).getTracker (MyApplication.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.enableAutoActivityTracking(true);
        t.enableExceptionReporting(true);
        t.send (new HitBuilders.AppViewBuilder().build());

        // Each 4x4 matrix is a 16-float column-major array as android.opengl.Matrix expects;
        // onDrawEye, draw_balls and the hideObject and isLookingAtObject helpers write into these
        // shared arrays.
        modelCube = new float[16];
        camera = new float[16];
        view = new float[16];
        modelViewProjection = new float[16];
        modelView = new float[16];
        modelFloor = new float[16];
        modelLine = new float[16];
        modelSphere = new float[16];
        normalMat = new float[16];
        eyeNormal = new float[3];
        // The start point (0, 0, -20) with W = 40 matches the white ball, whose Z0 is 40 * -0.5 =
        // -20 in load_level, so the camera starts on the white ball and mWait stays false.
        eyePosition = new float[] { 0.0f, 0.0f, -W/2 };
        modelPosition = new float[] { 0.0f, 0.0f, 0.0f };
        headRotation = new float[4];
        headView = new float[16];
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The spatial audio engine is fed the head rotation every frame in onNewFrame and is
        // paused and resumed with the activity.
        cardboardAudioEngine = new GvrAudioEngine(this, GvrAudioEngine.RenderingMode.BINAURAL_HIGH_QUALITY);

        // The client is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        setup_ad_mobi ();

        // Loads the effect samples into the static sound pool; background music starts from its
        // load listener once its sample is ready.
        init_sounds (this);

        // Progress 50 gives mSpeedScale 1.0; with the default maximum of 100 the slider maps to a
        // shot speed factor from 0 to 2.
        final SeekBar sk = findViewById (R.id.seekBar);
        sk.setProgress (50);

        sk.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The progress is read back from the bar itself, which is the same value as
                    // the progress argument; setProgress calls from dispatchKeyEvent also land
                    // here.
                    mSpeedScale = sk.getProgress() / 50.0f;
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar) { }
            }
        );

        mTextView = findViewById (R.id.textView);

        // Mode 1 is solo play and is the default; mode 2 turns on the turn, colour and send logic
        // used throughout draw_balls.
        mPlayMode = mSharedPrefs.getInt ("play_mode", 1);

        update_visuals ();

        // first_time is cleared and committed before the help dialog opens, so the dialog appears
        // only on the first launch; requestInfoClicked accepts the null view.
        if (mSharedPrefs.getBoolean ("first_time", true))
        {
            mEditor.putBoolean("first_time", false);
            mEditor.commit ();
            requestInfoClicked (null);
        }

        // Both listener callbacks are empty; only the controller object itself is kept, and
        // onNewFrame calls update on it and reads its orientation each frame.
        ControllerManager controllerManager = new ControllerManager (this, new ControllerManager.EventListener ()
                {
                    @Override
                    public void onApiStatusChanged (int state)
                    {

                    }

                    @Override
                    public void onRecentered ()
                    {

                    }
                }
        );
        controllerManager.start ();

        controller = controllerManager.getController ();

        // Key events not handled in dispatchKeyEvent and all generic motion events are passed on
        // to this controller.
        m_bluetoothInputController = new BluetoothInputController (this);
    }

    /**
     * Handles key presses only: play/pause shoots, next or fast-forward raise the slider by 10 up
     * to 100, previous or rewind lower it by 10 down to 0; for example 95 goes to 100 and 5 goes
     * to 0. Any other key press goes to the Bluetooth controller, while key releases and other
     * actions return true, so they are consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction () == KeyEvent.ACTION_DOWN)
        {
            SeekBar sk = findViewById (R.id.seekBar);
            Log.i (ROU, "dispatchKeyEvent() keyCode: " + event.getKeyCode ());
            if (event.getKeyCode () == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            {
                onCardboardTrigger ();
            }
            else if (event.getKeyCode () == KeyEvent.KEYCODE_MEDIA_NEXT || event.getKeyCode () == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            {
                sk.setProgress (sk.getProgress() < 90 ? sk.getProgress() + 10 : 100);
            }
            else if (event.getKeyCode () == KeyEvent.KEYCODE_MEDIA_PREVIOUS || event.getKeyCode () == KeyEvent.KEYCODE_MEDIA_REWIND)
            {
                sk.setProgress (sk.getProgress() > 10 ? sk.getProgress() - 10 : 0);
            }
            else
            {
                return m_bluetoothInputController.dispatchKeyEvent(event);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        Log.i (ROU, "dispatchGenericMotionEvent()");
        // Every joystick or generic motion event is delegated without any filtering here.
        return m_bluetoothInputController.onGenericMotionEvent(event);
    }

    /**
     * Serializes the game as "state:" followed by colon-terminated fields: my_number, oppo_number,
     * whose_turn, blue_ball_player, winner, blue and red counts, then X0, Y0, Z0 and orderPocketed
     * for each ball, then the white ball's x and z speed and the nickname. With 16 balls that is 7
     * + 64 + 3 = 74 fields. If the ball array is missing or a ball is null, the string built so
     * far is returned. Any reader depends on this field order.
     */
    private String gameState ()
    {
        update_visuals ();
        String ret = "state:";
        ret += mSharedPrefs.getInt ("my_number", 0) + ":";
        ret += mSharedPrefs.getInt ("oppo_number", 0) + ":";
        ret += mSharedPrefs.getInt ("whose_turn", 0) + ":";
        ret += mSharedPrefs.getInt ("blue_ball_player", 0) + ":";
        ret += mSharedPrefs.getInt ("winner", 0) + ":";
        ret += mBluePocketedBalls + ":";
        ret += mRedPocketedBalls + ":";
        for (int i=0; i<mNumBalls; ++i)
        {
            if (mBalls == null || mBalls[i] == null) return ret;
            ret += mBalls[i].X0 + ":";
            ret += mBalls[i].Y0 + ":";
            ret += mBalls[i].Z0 + ":";
            ret += mBalls[i].orderPocketed + ":";
        }
        if (mBalls != null && mBalls[0] != null)
        {
            ret += mBalls[0].xSpeed + ":";
            ret += mBalls[0].zSpeed + ":";
            ret += mSharedPrefs.getString ("my_nickname", "") + ":";
        }
        return ret;
    }

    /**
     * Loads a game snapshot from preferences: pocket counts, then every ball's position and pocket
     * order from keys such as balls_3_X0 and balls_3_OP, with all speeds cleared. The white ball's
     * x and z speed is then put back, so draw_balls replays the incoming shot locally. The loop is
     * fixed at 16 balls and stops at the first missing ball, before the white speed is restored.
     */
    public static void restoreState ()
    {
        mBluePocketedBalls = mSharedPrefs.getInt("blue_balls",0);
        mRedPocketedBalls = mSharedPrefs.getInt("red_balls",0);
        // The total is kept equal to blue plus red, which draw_balls uses to tell the latest
        // pocketed ball from older ones.
        mNumPocketedBalls = mBluePocketedBalls + mRedPocketedBalls;
        for (int i=0; i<16; ++i)
        {
            if (mBalls == null || mBalls[i] == null) return;
            Log.i (ROU, mBalls[i].X0 + " <--- " + mSharedPrefs.getFloat("balls_" + i + "_X0", 0.0f));
            mBalls[i].X0 = mSharedPrefs.getFloat("balls_" + i + "_X0", 0.0f);
            mBalls[i].Y0 = mSharedPrefs.getFloat("balls_" + i + "_Y0", 0.0f);
            mBalls[i].Z0 = mSharedPrefs.getFloat("balls_" + i + "_Z0", 0.0f);
            mBalls[i].xSpeed = 0;
            mBalls[i].ySpeed = 0;
            mBalls[i].zSpeed = 0;
            mBalls[i].orderPocketed = mSharedPrefs.getInt("balls_" + i + "_OP", 0);
        }
        mBalls[0].xSpeed = mSharedPrefs.getFloat("balls_0_xSpeed", 0.0f);
        mBalls[0].zSpeed = mSharedPrefs.getFloat("balls_0_zSpeed", 0.0f);
        // Marks the incoming move as not this device's shot, so send ignores it and draw_balls
        // makes no turn, winner or colour decisions while it plays out.
        mIHitLastTime = false;
        // A stored winner above zero ends the game; if it equals oppo_number the loss message is
        // shown, otherwise the win message.
        if (mSharedPrefs.getInt ("winner", 0) > 0)
        {
            // The dialog has to be built on the UI thread, while restoreState may be called from
            // elsewhere, so the work is posted through runOnUI.
            runOnUI (new Runnable ()
            {
                public void run ()
                {
                    String message = "";
                    if (mSharedPrefs.getInt ("winner", 0) == mSharedPrefs.getInt ("oppo_number", 0))
                        message = "Shoot!  Your opponent just won the game!";
                    else
                        message = "Congratulations!  You won!";
                    mDialog = new AlertDialog.Builder (mActivity)
                            .setTitle ("Game Over!")
                            .setMessage (message)
                            .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                    {
                                        public void onClick (DialogInterface dialog, int which) {}
                                    }
                            ).create ();
                    // Any key closes the dialog, so controller and media buttons can dismiss it as
                    // well as the on-screen button.
                    mDialog.setOnKeyListener (new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            Log.i (ROU, "onKey called");
                            mDialog.dismiss ();
                            return true;
                        }
                    });
                    // Clearing both flags on dismiss lets draw_balls check pockets again and lets
                    // onDrawEye draw the guide line again.
                    mDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
                    {
                        @Override
                        public void onDismiss (DialogInterface dialog)
                        {
                            mAnAlertDialogIsOpen = false;
                            mBlackBallPocketed = false;
                        }
                    });
                    // The flag is set before show so a trigger press while the dialog is up
                    // dismisses it instead of shooting.
                    mAnAlertDialogIsOpen = true;
                    mDialog.show ();
                }
            });
        }
        update_visuals ();
    }

    /**
     * Sends a state string on a background AsyncTask, but only when this device made the last
     * shot; otherwise it logs and returns, which keeps a received state from being sent back.
     */
    private void send (final String msg)
    {
        if (! mIHitLastTime)
        {
            Log.i (ROU, "I didn't hit the ball last time.  Ignoring.");
            return;
        }

        new AsyncTask<Void, Void, String> () {
            @Override
            protected String doInBackground (Void... params)
            {
                // The message starts as the failure text and is emptied only after
                // ServerUtilities.send returns, so an IOException leaves it set and onPostExecute
                // shows it as a toast on the UI thread.
                String error = "Game state could not be sent.";
                try
                {
                    ServerUtilities.send (msg, mSharedPrefs);
                    error = "";
                }
                catch (IOException ex)
                {
                }
                return error;
            }

            @Override
            protected void onPostExecute (String msg)
            {
                if (! TextUtils.isEmpty (msg))
                {
                    Toast.makeText (getApplicationContext (), msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute (null, null, null);
    }

    /**
     * Creates a pool of up to 30 streams on the music stream and loads every sample, keyed by name
     * for playSound. Loading is asynchronous, so playSound before a sample is ready gets stream id
     * 0 and only prints a message.
     */
    public static void init_sounds (Context context)
    {
        soundPool = new SoundPool (30, AudioManager.STREAM_MUSIC, 100);

        soundPoolMap = new HashMap<String, Integer> (10);
        soundPoolMap.put ("COLLISION", soundPool.load (context, R.raw.collision, 1));
        soundPoolMap.put ("WALL",      soundPool.load (context, R.raw.wall,      1));
        soundPoolMap.put ("WIN",       soundPool.load (context, R.raw.win,       1));
        soundPoolMap.put ("WHITE",     soundPool.load (context, R.raw.white,     1));
        soundPoolMap.put ("POCKET",    soundPool.load (context, R.raw.golf1,     1));
        soundPoolMap.put ("MUSIC",     soundPool.load (context, R.raw.background, 1));
        soundPoolMap.put ("DING",      soundPool.load (context, R.raw.ding1,     1));

        // When the MUSIC sample finishes loading, it starts at volume 0.2 looping forever (-1),
        // unless muted; the other samples are only played on demand.
        soundPool.setOnLoadCompleteListener (new SoundPool.OnLoadCompleteListener () {
            @Override
            public void onLoadComplete (SoundPool soundPool, int sampleId, int status) {
                if (sampleId == soundPoolMap.get ("MUSIC") && !mMute)
                    soundPool.play (soundPoolMap.get ("MUSIC"), 0.2f, 0.2f, 1, -1, 1f);
            }
        });

    }

    /**
     * The spatial audio engine pauses with the activity and resumes in onResume; the effect pool
     * is paused in onStop instead.
     */
    @Override
    public void onPause ()
    {
        cardboardAudioEngine.pause ();
        super.onPause ();
    }

    /**
     * On resume the Bluetooth controller's state is reset, and pool streams resume only when sound
     * is not muted, so muting survives a pause.
     */
    @Override
    public void onResume ()
    {
        super.onResume ();

        cardboardAudioEngine.resume();
        m_bluetoothInputController.reset();

        if (! mMute)
            soundPool.autoResume ();
    }

    /**
     * Called when the OpenGL renderer is shutting down.
     */
    @Override
    public void onRendererShutdown ()
    {
        Log.i (TAG, "onRendererShutdown");
    }

    @Override
    public void onSurfaceChanged (int width, int height)
    {
        Log.i (TAG, "onSurfaceChanged");
    }

    /**
     * Runs on the GL thread whenever a surface is created. It builds the vertex buffers, the cube
     * and floor programs and the cube-map texture, the pocket discs and rails, and then either
     * gives existing balls new spheres or loads the first level, starts the looped spatial sound
     * and sends the initial state in two-player mode.
     */
    @Override
    public void onSurfaceCreated (EGLConfig config)
    {
        Log.i (TAG, "onSurfaceCreated");
        GLES20.glClearColor (0.1f, 0.1f, 0.1f, 0.5f); // Dark background so text shows up well.

        // CUBE_COORDS holds x, y, z triples; a copy of them is stretched by 110, 100 and 150, so
        // a recreated surface starts again from the shared originals.
        float[] cubeCoords = WorldLayoutData.CUBE_COORDS.clone ();
        // i % 3 picks the axis of each value: index 4 is a y value (4 % 3 = 1) and is multiplied
        // by 100, index 5 a z value multiplied by 150.
        for (int i=0; i<cubeCoords.length; ++i)
        {
            int ik = i%3;
            if (ik == 0)
                cubeCoords[i] *= 110;
            if (ik == 1)
                cubeCoords[i] *= 100;
            if (ik == 2)
                cubeCoords[i] *= 150;
        }

        // OpenGL reads vertex data from native memory, so each array is copied into a direct
        // buffer in native byte order at 4 bytes per float and rewound to 0 for the attribute
        // pointer.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect (cubeCoords.length * 4);
        bbVertices.order (ByteOrder.nativeOrder ());
        cubeVertices = bbVertices.asFloatBuffer ();
        cubeVertices.put (cubeCoords);
        cubeVertices.position (0);

        ByteBuffer bbColors = ByteBuffer.allocateDirect (WorldLayoutData.CUBE_COLORS.length * 4);
        bbColors.order (ByteOrder.nativeOrder ());
        cubeColors = bbColors.asFloatBuffer ();
        cubeColors.put (WorldLayoutData.CUBE_COLORS);
        cubeColors.position (0);

        ByteBuffer bbFoundColors = ByteBuffer.allocateDirect (WorldLayoutData.CUBE_FOUND_COLORS.length * 4);
        bbFoundColors.order (ByteOrder.nativeOrder ());
        cubeFoundColors = bbFoundColors.asFloatBuffer ();
        cubeFoundColors.put (WorldLayoutData.CUBE_FOUND_COLORS);
        cubeFoundColors.position (0);

        ByteBuffer bbNormals = ByteBuffer.allocateDirect (WorldLayoutData.CUBE_NORMALS.length * 4);
        bbNormals.order (ByteOrder.nativeOrder ());
        cubeNormals = bbNormals.asFloatBuffer ();
        cubeNormals.put (WorldLayoutData.CUBE_NORMALS);
        cubeNormals.position (0);

        // make a floor
        ByteBuffer bbFloorVertices = ByteBuffer.allocateDirect (WorldLayoutData.FLOOR_COORDS.length * 4);
        bbFloorVertices.order (ByteOrder.nativeOrder ());
        floorVertices = bbFloorVertices.asFloatBuffer ();
        floorVertices.put (WorldLayoutData.FLOOR_COORDS);
        floorVertices.position (0);

        ByteBuffer bbFloorNormals = ByteBuffer.allocateDirect (WorldLayoutData.FLOOR_NORMALS.length * 4);
        bbFloorNormals.order (ByteOrder.nativeOrder ());
        floorNormals = bbFloorNormals.asFloatBuffer ();
        floorNormals.put (WorldLayoutData.FLOOR_NORMALS);
        floorNormals.position (0);

        ByteBuffer bbFloorColors = ByteBuffer.allocateDirect (WorldLayoutData.FLOOR_COLORS.length * 4);
        bbFloorColors.order (ByteOrder.nativeOrder ());
        floorColors = bbFloorColors.asFloatBuffer ();
        floorColors.put (WorldLayoutData.FLOOR_COLORS);
        floorColors.position (0);


        // Each cube vertex has three texture coordinates, matching mTextureCoordinateDataSize,
        // because a cube map is sampled with a direction vector rather than a 2D point.
        mCubeTextureCoordinates = ByteBuffer.allocateDirect(WorldLayoutData.cubeTextureCoordinateData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mCubeTextureCoordinates.put(WorldLayoutData.cubeTextureCoordinateData).position(0);





        // The light vertex shader and the grid fragment shader are linked into the floor program
        // further down.
        final int vertexShader = loadGLShader (GLES20.GL_VERTEX_SHADER, R.raw.light_vertex);
        final int gridShader = loadGLShader (GLES20.GL_FRAGMENT_SHADER, R.raw.grid_fragment);
        loadGLShader (GLES20.GL_FRAGMENT_SHADER, R.raw.passthrough_fragment);

        final int cubeVertexShader = loadGLShader(GLES20.GL_VERTEX_SHADER, R.raw.cube_vertex);
        // The cube fragment shader is the inline samplerCube shader held in the fragmentShaderCode
        // field near the end of the class.
        final int cubeFragmentShader = loadGLShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        cubeProgram = GLES20.glCreateProgram ();
        GLES20.glAttachShader (cubeProgram, cubeVertexShader);
        GLES20.glAttachShader (cubeProgram, cubeFragmentShader);

        // Bind attributes
        GLES20.glBindAttribLocation(cubeProgram, 0, "a_TexCoordinate");

        mTextureMapHandleArray = CreateCubeTexture();
        mTextureMapHandle = mTextureMapHandleArray[0];

        GLES20.glLinkProgram(cubeProgram);

        // glUniform1i sets a uniform of the program in use, so the program is made current before
        // u_Texture is pointed at texture unit 0.
        GLES20.glUseProgram(cubeProgram);

        checkGLError("Cube program");

        mTextureUniformHandle = GLES20.glGetUniformLocation(cubeProgram, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(cubeProgram, "a_TexCoordinate");


        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, mTextureMapHandle);
        // The sampler reads texture unit 0, which is where the cube map was just bound.
        GLES20.glUniform1i(mTextureUniformHandle, 0);

        cubePositionParam = GLES20.glGetAttribLocation (cubeProgram, "a_Position");
        cubeNormalParam = GLES20.glGetAttribLocation (cubeProgram, "a_Normal");
        cubeColorParam = GLES20.glGetAttribLocation (cubeProgram, "a_Color");

        cubeModelParam = GLES20.glGetUniformLocation (cubeProgram, "u_Model");
        cubeModelViewParam = GLES20.glGetUniformLocation (cubeProgram, "u_MVMatrix");
        cubeModelViewProjectionParam = GLES20.glGetUniformLocation (cubeProgram, "u_MVP");
        cubeLightPosParam = GLES20.glGetUniformLocation (cubeProgram, "u_LightPos");

        GLES20.glEnableVertexAttribArray (cubePositionParam);
        GLES20.glEnableVertexAttribArray (cubeNormalParam);
        GLES20.glEnableVertexAttribArray (cubeColorParam);

        checkGLError ("Cube program params");

        floorProgram = GLES20.glCreateProgram ();
        GLES20.glAttachShader (floorProgram, vertexShader);
        GLES20.glAttachShader (floorProgram, gridShader);
        GLES20.glLinkProgram (floorProgram);
        GLES20.glUseProgram (floorProgram);

        checkGLError ("Floor program");

        floorModelParam = GLES20.glGetUniformLocation (floorProgram, "u_Model");
        floorModelViewParam = GLES20.glGetUniformLocation (floorProgram, "u_MVMatrix");
        floorModelViewProjectionParam = GLES20.glGetUniformLocation (floorProgram, "u_MVP");
        floorLightPosParam = GLES20.glGetUniformLocation (floorProgram, "u_LightPos");

        floorPositionParam = GLES20.glGetAttribLocation (floorProgram, "a_Position");
        floorNormalParam = GLES20.glGetAttribLocation (floorProgram, "a_Normal");
        floorColorParam = GLES20.glGetAttribLocation (floorProgram, "a_Color");

        GLES20.glEnableVertexAttribArray (floorPositionParam);
        GLES20.glEnableVertexAttribArray (floorNormalParam);
        GLES20.glEnableVertexAttribArray (floorColorParam);

        checkGLError ("Floor program params");

        // The floor is moved down by floorDepth, 20 units, below the camera height of 0.
        Matrix.setIdentityM (modelFloor, 0);
        Matrix.translateM (modelFloor, 0, 0, -floorDepth, 0); // Floor appears below user.

        Matrix.setIdentityM (modelLine, 0);
        // The guide-line model sits at -20 + 1 = -19, the height of every ball centre (Ball sets
        // Y0 = -19), so lines drawn at y = 0 in model space run through the balls.
        Matrix.translateM (modelLine, 0, 0, -floorDepth + 1, 0);

        // Circles 0 to 5 are the six pockets with radius 1.5 at x = +/-18.5 and z = 38.5, 0 and
        // -38.5; their X0 and Z0 are what draw_balls tests balls against. Circles 6 to 11 are
        // smaller discs over the same spots, recoloured by draw_balls with the colour last
        // pocketed there; onDrawEye draws only the first six.
        mCircles = new Circle[12];
        mCircles[0] = new Circle (1.5f,  W/2-1.5f, -floorDepth+0.2f, W-1.5f);
        mCircles[1] = new Circle (1.5f,  W/2-1.5f, -floorDepth+0.2f, 0);
        mCircles[2] = new Circle (1.5f,  W/2-1.5f, -floorDepth+0.2f, -W+1.5f);
        mCircles[3] = new Circle (1.5f, -W/2+1.5f, -floorDepth+0.2f, W-1.5f);
        mCircles[4] = new Circle (1.5f, -W/2+1.5f, -floorDepth+0.2f, 0);
        mCircles[5] = new Circle (1.5f, -W/2+1.5f, -floorDepth+0.2f, -W+1.5f);
        mCircles[6] = new Circle (1.0f,  W/2-1.5f, -floorDepth+0.35f, W-1.5f);
        mCircles[7] = new Circle (1.0f,  W/2-1.5f, -floorDepth+0.35f, 0);
        mCircles[8] = new Circle (1.0f,  W/2-1.5f, -floorDepth+0.35f, -W+1.5f);
        mCircles[9] = new Circle (1.0f, -W/2+1.5f, -floorDepth+0.35f, W-1.5f);
        mCircles[10]= new Circle (1.0f, -W/2+1.5f, -floorDepth+0.35f, 0);
        mCircles[11]= new Circle (1.0f, -W/2+1.5f, -floorDepth+0.35f, -W+1.5f);

        // Each rail is a sloped quad: its inner edge lies on the playing field boundary at y = 0
        // (x = +/-20, z = +/-40) and its outer edge rises to y = 2 two units further out. These
        // bounds are the same ones draw_balls uses for bounces, W / 2 = 20 across and W = 40
        // along.
        mSides = new Rectangle[4];
        float[] rc0 = { -22.0f,  2.0f,  42.0f,
                        -20.0f,  0.0f,  40.0f,
                         20.0f,  0.0f,  40.0f,
                         22.0f,  2.0f,  42.0f,  };
        mSides[0] = new Rectangle (rc0);

        float[] rc1 = { -22.0f,  2.0f,  -42.0f,
                        -20.0f,  0.0f,  -40.0f,
                         20.0f,  0.0f,  -40.0f,
                         22.0f,  2.0f,  -42.0f,  };
        mSides[1] = new Rectangle (rc1);

        float[] rc2 = { -22.0f,  2.0f,  42.0f,
                        -20.0f,  0.0f,  40.0f,
                        -20.0f,  0.0f, -40.0f,
                        -22.0f,  2.0f,  -42.0f,  };
        mSides[2] = new Rectangle (rc2);

        float[] rc3 = { 22.0f,  2.0f,  -42.0f,
                        20.0f,  0.0f,  -40.0f,
                        20.0f,  0.0f,  40.0f,
                        22.0f,  2.0f,  42.0f,  };
        mSides[3] = new Rectangle (rc3);

        // load_level builds balls whose spheres compile shaders, so it has to run here on the GL
        // thread. A recreated surface keeps the game in progress: its balls only get new spheres,
        // while the sound already playing and the table the opponent already has stay as they are.
        if (mBalls != null)
        {
            for (Ball b : mBalls)
                b.sphere = new Sphere (b.R, 20, 20, b.color);
            return;
        }
        // Only on the first surface creation: builds the sixteen balls, which compile sphere
        // shaders and so need this GL thread.
        load_level (mCurrentLevel);

        // The sound file is loaded and started on its own thread, placed at modelPosition, so the
        // GL thread is not held up; soundId is volatile because updateModelPosition reads it on
        // the GL thread.
        new Thread (new Runnable()
        {
            @Override
            public void run()
            {
                cardboardAudioEngine.preloadSoundFile (SOUND_FILE);
                soundId = cardboardAudioEngine.createSoundObject (SOUND_FILE);
                if (soundId != -1)
                {
                    cardboardAudioEngine.setSoundObjectPosition (soundId, modelPosition[0], modelPosition[1], modelPosition[2]);
                    cardboardAudioEngine.playSound (soundId, true /* looped playback */);
                }
                Log.d (ROU, "" + soundId);
            }
        }).start();

        // Places the textured box at modelPosition, the origin, and moves the sound source with
        // it.
        updateModelPosition();

        checkGLError("onSurfaceCreated");

        // Marking this device as the last shooter lets send pass its guard, so in two-player mode
        // the fresh table is sent once after setup.
        mIHitLastTime = true;
        if (mPlayMode == 2)
            send (gameState ());
    }

    private static final String ROU = "Rou";

    /**
     * Updates the cube model position.
     */
    private void updateModelPosition()
    {
        // Rebuilds the box's model matrix as a pure translation to modelPosition and moves the
        // spatial sound to the same point when a sound object exists; audio engine errors are
        // caught so drawing is not interrupted.
        Matrix.setIdentityM(modelCube, 0);
        Matrix.translateM(modelCube, 0, modelPosition[0], modelPosition[1], modelPosition[2]);

        Log.d (ROU, "" + modelPosition[0] + " " + modelPosition[1] + " " + modelPosition[2]);

        // Update the sound location to match it with the new cube position.
        if (soundId != -1)
        {
            try
            {
                cardboardAudioEngine.setSoundObjectPosition (soundId, modelPosition[0], modelPosition[1], modelPosition[2]);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

        checkGLError("updateCubePosition");
    }

    /**
     * Converts a raw text file into a string.
     *
     * @param resId The resource ID of the raw text file about to be turned into a shader.
     * @return The context of the text file, or null in case of error.
     */
    private String readRawTextFile (int resId)
    {
        // Reads the resource line by line and appends a newline after each, so line breaks in
        // shader source, such as after a preprocessor line, survive. Returns null after an
        // IOException.
        InputStream inputStream = getResources ().openRawResource (resId);
        try
        {
            BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream));
            StringBuilder sb = new StringBuilder ();
            String line;
            while ((line = reader.readLine ()) != null)
            {
                sb.append (line).append ("\n");
            }
            reader.close ();
            return sb.toString ();
        }
        catch (IOException e)
        {
            e.printStackTrace ();
        }
        return null;
    }

    /**
     * Runs once per frame before the per-eye draws. It refreshes the controller, sets the camera
     * at eyePosition, hands the head rotation to the audio engine, posts a status update and holds
     * the frame to a minimum length.
     */
    @Override
    public void onNewFrame (HeadTransform headTransform)
    {
        controller.update ();

        float controllerMatrix[] = new float[16];
        controller.orientation.toRotationMatrix (controllerMatrix);

        // The camera eye is CAMERA_Z behind eyePosition on the z axis and looks at eyePosition, so
        // it faces +z. With eyePosition (0, 0, -20) the eye is at z = -20.01, facing the rack at z
        // = 20 to 28, 19 units above the ball centres at y = -19.
        Matrix.setLookAtM(camera, 0, eyePosition[0], eyePosition[1], eyePosition[2] - CAMERA_Z, eyePosition[0], eyePosition[1], eyePosition[2], 0.0f, 1.0f, 0.0f);

        headTransform.getHeadView (headView, 0);

        // Update the 3d audio engine with the most recent head rotation.
        headTransform.getQuaternion (headRotation, 0);

        // Audio engine errors are caught and printed so that a sound problem cannot stop a frame.
        try
        {
            cardboardAudioEngine.setHeadRotation (headRotation[0], headRotation[1], headRotation[2], headRotation[3]);
            // Regular update call to GVR audio engine.
            cardboardAudioEngine.update ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        checkGLError ("onReadyToDraw");

        update_visuals ();

        // Limit the frame rate
        long timeDiff = Common.getTimestamp() - mLastTimestamp;
        if (timeDiff < 35L)
            try
            {
                Thread.sleep (35L - timeDiff);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace ();
            }
        mLastTimestamp = Common.getTimestamp();
    }

    /**
     * Draws a frame for an eye.
     */
    @Override
    public void onDrawEye (Eye eye)
    {
        // Runs once for each eye. It builds the view from the eye view and the camera, draws the
        // floor, box, pockets and rails, then calls draw_balls, which also advances the simulation
        // one step per call. Last it draws the aiming lines and stores the horizontal aim in
        // eyeNormal for onCardboardTrigger. The shared modelView and modelViewProjection arrays
        // are rebuilt before every object because each draw call reads them.
        try
        {
            GLES20.glEnable (GLES20.GL_DEPTH_TEST);
            GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            checkGLError ("colorParam");

            Matrix.multiplyMM (view, 0, eye.getEyeView (), 0, camera, 0);

            // Set the position of the light
            Matrix.multiplyMV (lightPosInEyeSpace, 0, view, 0, LIGHT_POS_IN_WORLD_SPACE, 0);

            // Build the ModelView and ModelViewProjection matrices
            // for calculating cube position and light.
            float[] perspective = eye.getPerspective (Z_NEAR, Z_FAR);

            Matrix.multiplyMM (modelView, 0, view, 0, modelFloor, 0);
            Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);

            drawFloor ();

            Matrix.multiplyMM (modelView, 0, view, 0, modelCube, 0);
            Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);

            drawCube ();

            for (int i = 0; i < 6; ++i)
            {
                Matrix.multiplyMM (modelView, 0, view, 0, mCircles[i].modelCircle, 0);
                Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);
                mCircles[i].draw (modelViewProjection);
            }

            for (int i = 0; i < 4; ++i)
            {
                Matrix.multiplyMM (modelView, 0, view, 0, mSides[i].modelRect, 0);
                Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);
                mSides[i].draw (modelViewProjection);
            }

            draw_balls (perspective);

            // No guide line while the camera is still gliding, while a white-ball or black-ball
            // dialog is pending, or, in two-player mode, when it is not this player's turn.
            if (mWait || mWhiteBallPocketed || mBlackBallPocketed) return;

            if (mPlayMode == 2 && mSharedPrefs.getInt("whose_turn", 0) != mSharedPrefs.getInt("my_number", 0)) return;

            Matrix.multiplyMM (modelView, 0, view, 0, modelLine, 0);
            Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);

            // Horizontal viewing direction
            eyeNormal[0] = eye.getEyeView ()[2];
            eyeNormal[1] = 0;
            eyeNormal[2] = eye.getEyeView ()[10];

            // After this the horizontal aim has length 1, so aimLengthSquared below is 1 up to
            // rounding and dividing by its square root changes nothing.
            float dist = (float) Math.sqrt(Math.pow(eyeNormal[0],2) + Math.pow(eyeNormal[1],2) + Math.pow(eyeNormal[2],2));
            eyeNormal[0] /= dist;
            eyeNormal[1] /= dist;
            eyeNormal[2] /= dist;

            float eyeXPos = eyePosition[0];
            float eyeZPos = eyePosition[2];

            float aimLengthSquared = eyeNormal[0]*eyeNormal[0] + eyeNormal[2]*eyeNormal[2];

            // The horizon point lies 100 units ahead along the aim: from the eye at (0, -20)
            // looking along (0, 1) it is (0, 80).
            float horizX = eyeXPos + 100*eyeNormal[0];
            float horizZ = eyeZPos + 100*eyeNormal[2];

            float minDistance = Float.MAX_VALUE;
            int closestBall = 0;

            // Index 0, the white ball, is never a target, and pocketed balls are skipped.
            for (int i = 1; i < mNumBalls; ++i)
            {
                if (mBalls == null || mBalls[i] == null || mBalls[i].orderPocketed > 0)
                    continue;

                float ballXPos = mBalls[i].X0;
                float ballZPos = mBalls[i].Z0;

                float ballHorizonDist = (ballXPos - horizX)*(ballXPos - horizX) + (ballZPos - horizZ)*(ballZPos - horizZ);
                float eyeHorizonDist = (eyeXPos - horizX)*(eyeXPos - horizX) + (eyeZPos - horizZ)*(eyeZPos - horizZ);

                // A ball is ahead when it is nearer the horizon point than the eye is. With the
                // eye at z = -20 and the horizon at z = 80, eyeHorizonDist is 10,000; a ball at z
                // = 24 gives 3,136 and counts, a ball at z = -30 gives 12,100 and is skipped.
                if (ballHorizonDist >= eyeHorizonDist)
                    // we're behind the balls (looking away from the ball)
                    continue;

                // Perpendicular distance from the ball centre to the aim line through the eye.
                // With the aim (0, 1) and the eye at x = 0, a ball at x = 1.5 is 1.5 away and
                // stays a candidate; one at x = 3 is dropped.
                double distance = Math.abs(eyeNormal[2]*ballXPos - eyeNormal[0]*ballZPos - eyeNormal[2]*eyeXPos + eyeNormal[0]*eyeZPos);
                distance /= Math.sqrt(aimLengthSquared);

                // Every ball has radius 1 in load_level, so a centre within 2 of the line is one
                // the white ball's path would touch.
                if ((float) distance >= 2)
                    // A ball more than 2 units away from the guide-line is ignored
                    continue;

                // Among the balls left, the nearest to the eye by squared distance becomes the
                // target; closestBall stays 0 when none qualifies.
                float eyeBallDist = (ballXPos - eyeXPos)*(ballXPos - eyeXPos) + (ballZPos - eyeZPos)*(ballZPos - eyeZPos);

                if (eyeBallDist < minDistance)
                {
                    minDistance = eyeBallDist;
                    closestBall = i;
               }
            }

            // Without a ball in sight the guide line ends at the horizon point
            float interSecPointX = horizX;
            float interSecPointZ = horizZ;

            if (closestBall > 0)
            {
                float ballXPos = mBalls[closestBall].X0;
                float ballZPos = mBalls[closestBall].Z0;

                // Intersection of the guide line with the circle of radius 2 around the ball
                double por = eyeNormal[2]*eyeXPos - eyeNormal[0]*eyeZPos + eyeNormal[0]*ballZPos;

                double bb = -2*eyeNormal[0]*eyeNormal[0]*ballXPos - 2*eyeNormal[2]*por;
                double cc = eyeNormal[0]*eyeNormal[0]*ballXPos*ballXPos + por*por - 4*eyeNormal[0]*eyeNormal[0];

                double D = bb*bb - 4*aimLengthSquared*cc;
                // When the aim is almost along the z axis the slope nz / nx is unusable, so the
                // line is taken as x = eyeX and z = ballZ +/- sqrt(4 - dx^2). With the eye at (0,
                // -20) and the ball at (0, 24) that gives 26 and 22, and 22, nearer the eye, is
                // kept.
                if (D <= 1e-5 || Math.abs(eyeNormal[0]) < 1e-5)
                {
                    float z1 = (float) (Math.sqrt (4 - (eyeXPos - ballXPos)*(eyeXPos - ballXPos)) + ballZPos);
                    float z2 = (float) (ballZPos - Math.sqrt (4 - (eyeXPos - ballXPos)*(eyeXPos - ballXPos)));
                    if (Math.abs(eyeZPos - z1) < Math.abs(eyeZPos - z2))
                        interSecPointZ = z1;
                    else
                        interSecPointZ = z2;
                    interSecPointX = eyeXPos;
                }
                else
                {
                    // Here x1 and x2 are the two x roots, and z1 and z2 are the matching z values
                    // from the line equation. The pair nearer the eye is kept.
                    float x1 =  (float) ((-bb + Math.sqrt(D))/(2*aimLengthSquared));
                    float z1 = (x1 - eyeXPos)*eyeNormal[2]/eyeNormal[0] + eyeZPos;
                    float x2 = (float) ((-bb - Math.sqrt(D))/(2*aimLengthSquared));
                    float z2 = (x2 - eyeXPos)*eyeNormal[2]/eyeNormal[0] + eyeZPos;
                    if (Math.pow(eyeXPos - x1, 2) + Math.pow(eyeZPos - z1, 2) < Math.pow(eyeXPos - x2, 2) + Math.pow(eyeZPos - z2, 2))
                    {
                        interSecPointX = x1;
                        interSecPointZ = z1;
                    }
                    else
                    {
                        interSecPointX = x2;
                        interSecPointZ = z2;
                    }
                }

                // The line is created on first use here on the GL thread because its constructor
                // compiles shaders. It runs from the contact point through the target centre and
                // 100 times that distance beyond, the line of centres along which the hit ball
                // would leave: contact (0, 22) and ball (0, 24) give an end at (0, 222).
                if (targetLine == null) targetLine = new Line ();
                targetLine.SetVerts (interSecPointX, 0, interSecPointZ, interSecPointX + 100*(ballXPos - interSecPointX), 0, interSecPointZ + 100*(ballZPos - interSecPointZ));
                targetLine.SetColor (0.8f,0.8f,0f,1f);
                targetLine.draw (modelViewProjection);
            }

            // The cue line runs from the eye to the contact point, or to the horizon point when no
            // ball is targeted; both lines use the guide-line matrix, so y = 0 lands at ball
            // height.
            if (cueLine == null) cueLine = new Line ();
            cueLine.SetVerts (eyeXPos, 0, eyeZPos, interSecPointX, 0, interSecPointZ);
            cueLine.SetColor (0.8f,0.8f,0f,1f);
            cueLine.draw (modelViewProjection);
        }
        catch (Throwable e)
        {
            e.printStackTrace ();
        }
    }

    private Line targetLine, cueLine;

    /**
     * Draw the cube.
     *
     * <p>We've set all of our transformation matrices. Now we simply pass them into the shader.
     */
    public void drawCube ()
    {
        // Draws the 36 vertices of the textured box using the matrices onDrawEye has just set for
        // modelCube. The cube map on unit 0 and the three-float texture coordinates are re-bound
        // on every call because the balls, lines and rails switch programs and attribute arrays in
        // between.
        mTextureUniformHandle = GLES20.glGetAttribLocation(cubeProgram, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(cubeProgram, "a_TexCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, mTextureMapHandle);
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        mCubeTextureCoordinates.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 0, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        GLES20.glUseProgram (cubeProgram);

        GLES20.glUniform3fv (cubeLightPosParam, 1, lightPosInEyeSpace, 0);

        // Set the Model in the shader, used to calculate lighting
        GLES20.glUniformMatrix4fv (cubeModelParam, 1, false, modelCube, 0);

        // Set the ModelView in the shader, used to calculate lighting
        GLES20.glUniformMatrix4fv (cubeModelViewParam, 1, false, modelView, 0);

        // Set the position of the cube
        GLES20.glVertexAttribPointer (cubePositionParam, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, cubeVertices);

        // Set the ModelViewProjection matrix in the shader.
        GLES20.glUniformMatrix4fv (cubeModelViewProjectionParam, 1, false, modelViewProjection, 0);

        // Set the normal positions of the cube, again for shading
        GLES20.glVertexAttribPointer (cubeNormalParam, 3, GLES20.GL_FLOAT, false, 0, cubeNormals);

        GLES20.glVertexAttribPointer(cubeColorParam, 4, GLES20.GL_FLOAT, false, 0, cubeColors);

        // 6 faces, 2 triangles each, 3 vertices per triangle
        GLES20.glDrawArrays (GLES20.GL_TRIANGLES, 0, 36);

        checkGLError ("Drawing cube");
    }

    /**
     * Draw the floor.
     *
     * <p>This feeds in data for the floor into the shader.
     */
    public void drawFloor ()
    {
        // Expects onDrawEye to have put the floor's matrices into modelView and
        // modelViewProjection; the 24 vertices form 8 triangles.
        GLES20.glUseProgram (floorProgram);

        // Set ModelView, MVP, position, normals, and color.
        GLES20.glUniform3fv (floorLightPosParam, 1, lightPosInEyeSpace, 0);
        GLES20.glUniformMatrix4fv (floorModelParam, 1, false, modelFloor, 0);
        GLES20.glUniformMatrix4fv (floorModelViewParam, 1, false, modelView, 0);
        GLES20.glUniformMatrix4fv (floorModelViewProjectionParam, 1, false, modelViewProjection, 0);
        GLES20.glVertexAttribPointer (floorPositionParam, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, floorVertices);
        GLES20.glVertexAttribPointer (floorNormalParam, 3, GLES20.GL_FLOAT, false, 0, floorNormals);
        GLES20.glVertexAttribPointer (floorColorParam, 4, GLES20.GL_FLOAT, false, 0, floorColors);

        GLES20.glDrawArrays (GLES20.GL_TRIANGLES, 0, 24);

        checkGLError ("drawing floor");
    }

    /**
     * Called when the Cardboard trigger is pulled.
     */
    @Override
    public void onCardboardTrigger ()
    {
        // Shoots the white ball along the current aim. A press that finds an open dialog only
        // closes it and returns; one that finds a stale dialog closes it and then goes on to
        // shoot. Shots are refused while the camera or balls are still moving and, in two-player
        // mode, when it is not this player's turn.
        Log.i (TAG, "onCardboardTrigger");

        update_visuals ();

        if (mAnAlertDialogIsOpen && mDialog != null)
        {
            mDialog.dismiss ();
            mDialog = null;
            return;
        }
        else
        {
            if (mDialog != null)
            {
                mDialog.dismiss ();
                mDialog = null;
            }
        }

        if (mWait || mBallsAreMoving || mEyeIsMoving) return;

        if (mPlayMode == 2 && mSharedPrefs.getInt("whose_turn", 0) != mSharedPrefs.getInt("my_number", 0)) return;

        // Restarting the frame count makes the settle check in draw_balls, which needs more than
        // 20 steps, count from this shot.
        mNumFrame = 0;

        vibrator.vibrate (50);
        ++mNumHits;
        // Both flags are set at once so that a second press before the next frame is refused by
        // the check above.
        mWait = true;
        mBallsAreMoving = true;
        update_visuals ();

        if (mBalls != null && mBalls[0] != null)
        {
            // The speed is the unit horizontal aim times the slider factor: looking straight down
            // the table, (0, 1), at slider 50 gives a z speed of 1 unit per simulation step.
            mBalls[0].xSpeed = eyeNormal[0] * mSpeedScale;
            mBalls[0].zSpeed = eyeNormal[2] * mSpeedScale;
        }

        // This device now owns the shot, so send works and draw_balls may decide turns;
        // mTurnDecided is cleared so the first pocket of this shot sets whose_turn.
        mIHitLastTime = true;
        mTurnDecided = false;
        if (mPlayMode == 2)
            send (gameState ());

        System.gc ();
    }

    /**
     * Find a new random position for the object.
     */
    private void hideObject ()
    {
        // Moves the box to a random spot: the current position is rotated by 90 to 270 degrees
        // about the y axis and scaled so its distance becomes a random value in [3, 500]; for
        // example, going from 250 to 125 scales by 0.5. A random tilt of -40 to 40 degrees then
        // sets the height as tan(tilt) times the new distance.
        float[] tempPosition = new float[4];
        float[] objMatrix = new float[16];

        Matrix.setRotateM (objMatrix, 0, (float) Math.random () * 180 + 90, 0.0f, 1.0f, 0.0f);

        // Update the range of the object.
        float oldObjectDistance = objectDistance;
        objectDistance = (float) Math.random () * (MAX_MODEL_DISTANCE - MIN_MODEL_DISTANCE) + MIN_MODEL_DISTANCE;
        float objectScalingFactor = objectDistance / oldObjectDistance;
        Matrix.scaleM (objMatrix, 0, objectScalingFactor, objectScalingFactor, objectScalingFactor);
        // Offset 12 of modelCube is the translation column, so this transforms the box's current
        // position.
        Matrix.multiplyMV (tempPosition, 0, objMatrix, 0, modelCube, 12);

        // Update the vertical position of the object.
        float tilt = (float) Math.random () * 80 - 40;
        tilt = (float) Math.toRadians (tilt);
        float newY = (float) Math.tan (tilt) * objectDistance;

        modelPosition[0] = tempPosition[0];
        modelPosition[1] = newY;
        modelPosition[2] = tempPosition[2];

        updateModelPosition ();
    }

    /**
     * Check if user is looking at object by calculating where the object is in eye-space.
     *
     * @return true if the user is looking at the object.
     */
    private boolean isLookingAtObject ()
    {
        // Convert object space to camera space. Use the headView from onNewFrame.
        float[] initVec = { 0, 0, 0, 1.0f };
        // The box's origin is taken into head space with the headView from onNewFrame; this
        // overwrites the shared modelView. Pitch and yaw are measured from -z, the forward
        // direction, and both must stay under 0.12 radians, about 6.9 degrees.
        float[] objPositionVec = new float[4];
        Matrix.multiplyMM (modelView, 0, headView, 0, modelCube, 0);
        Matrix.multiplyMV (objPositionVec, 0, modelView, 0, initVec, 0);

        float pitch = (float) Math.atan2 (objPositionVec[1], -objPositionVec[2]);
        float yaw = (float) Math.atan2(objPositionVec[0], -objPositionVec[2]);

        return Math.abs(pitch) < PITCH_LIMIT && Math.abs(yaw) < YAW_LIMIT;
    }


    /**
     * A pool ball.
     */
    public class Ball
    {
        /**
         * A ball keeps its centre, its per-step speed and its start position for resetPosition.
         * orderPocketed is 0 while the ball is on the table and k once it is the k-th ball
         * pocketed.
         */
        public float R;
        public float X0, Y0, Z0;
        public double xSpeed, ySpeed, zSpeed;
        private float X0_original, Y0_original, Z0_original;
        public float[] color;
        public Sphere sphere;
        public int orderPocketed = 0;

        /**
         * Positions are given as fractions of W: factors (0.04, 0.55) give X0 = 1.6 and Z0 = 22.
         * Y0 is fixed at -19, one radius above the floor at -20. Building the Sphere compiles
         * shaders, so balls can only be made on the GL thread.
         */
        Ball (double XSpeed, double ZSpeed, double XFactor, double ZFactor, float R0, float[] color0)
        {
            xSpeed = XSpeed;
            zSpeed = ZSpeed;
            X0 = (float) (W * XFactor);
            Y0 = -19.0f;
            Z0 = (float) (W * ZFactor);
            R = R0;
            color = color0;
            X0_original = X0;
            Y0_original = Y0;
            Z0_original = Z0;
            Log.d (ROU, "" + R);
            sphere = new Sphere (R, 20, 20, color);
            Matrix.setIdentityM (modelSphere, 0);
            Matrix.translateM (modelSphere, 0, X0, Y0, Z0);
        }

        /**
         * Restores the start position, stops the ball and puts it back on the table; reset_game
         * calls this for every ball.
         */
        public void resetPosition ()
        {
            X0 = X0_original;
            Y0 = Y0_original;
            Z0 = Z0_original;

            xSpeed = 0;
            ySpeed = 0;
            zSpeed = 0;
            orderPocketed = 0;
        }
    }

    /**
     * A flat-coloured quad given by four corners, drawn as two triangles with the index list 0, 1,
     * 2 and 0, 2, 3; it is used for the four table rails.
     */
    public class Rectangle {

        private FloatBuffer vertexBuffer;
        private ShortBuffer drawListBuffer;

        private final String vertexShaderCode =
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}";

        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "  gl_FragColor = vColor;" +
                        "}";

        private int mProgram;

        private int mPositionHandle, mColorHandle, mMVPMatrixHandle;

        // number of coordinates per vertex in this array
        static final int COORDS_PER_VERTEX = 3;
        /**
         * Each vertex is three floats of 4 bytes, a stride of 12 bytes.
         */
        static final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

        private short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices

        float[] color = { 0.46152344f, 0.22910157f, 0.063085936f, 1.0f };

        float[] rectCoords;

        public float[] modelRect = new float[16];

        /**
         * Keeps the caller's corner array, moves the quad down by floorDepth like the floor, and
         * links its own small program; it must be built on the GL thread.
         */
        public Rectangle(float[] vertices)
        {
            rectCoords = vertices;

            Matrix.setIdentityM (modelRect, 0);
            Matrix.translateM (modelRect, 0, 0, -floorDepth, 0); // Floor appears below user.

            // initialize vertex byte buffer for shape coordinates
            ByteBuffer bb = ByteBuffer.allocateDirect(
                    // (# of coordinate values * 4 bytes per float)
                    rectCoords.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(rectCoords);
            vertexBuffer.position(0);

            // initialize byte buffer for the draw list
            ByteBuffer dlb = ByteBuffer.allocateDirect(
                    // (# of coordinate values * 2 bytes per short)
                    drawOrder.length * 2);
            dlb.order(ByteOrder.nativeOrder());
            drawListBuffer = dlb.asShortBuffer();
            drawListBuffer.put(drawOrder);
            drawListBuffer.position(0);

            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
        }

        /**
         * Creates and compiles a shader from source and returns its handle.
         */
        public int loadShader(int type, String shaderCode)
        {
            // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
            // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
            int shader = GLES20.glCreateShader(type);

            // add the source code to the shader and compile it
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            return shader;
        }

        /**
         * Attribute and uniform locations are looked up again on every draw; the matrix passed in
         * already combines the rail's model matrix with view and projection.
         */
        public void draw (float[] mModelViewProjection)
        {

            GLES20.glUseProgram(mProgram);

            // get handle to vertex shader's vPosition member
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");

            // Enable a handle to the triangle vertices
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            // Prepare the triangle coordinate data
            GLES20.glVertexAttribPointer(
                    mPositionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false,
                    vertexStride, vertexBuffer);

            // get handle to fragment shader's vColor member
            mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");

            // Set color for drawing the triangle
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);

            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            checkGLError("glGetUniformLocation");

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mModelViewProjection, 0);
            checkGLError("glUniformMatrix4fv");

            // Draw the triangle
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,
                    GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        }
    }

    /**
     * A single line segment, used for the guide line.
     */
    public class Line
    {
        /**
         * A two-point segment with its own flat-colour program; onDrawEye reuses one instance per
         * line and only changes its endpoints and colour each frame.
         */
        static final int COORDS_PER_VERTEX = 3;

        protected int ColorHandle;
        protected int MVPMatrixHandle;
        protected int PositionHandle;

        private final String VertexShaderCode =
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}";

        private final String FragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "  gl_FragColor = vColor;" +
                        "}";

        float[] LineCoords = { 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f };

        private final int VertexCount = LineCoords.length / COORDS_PER_VERTEX;
        private final int VertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

        float[] color = { 0.0f, 0.0f, 0.0f, 1.0f };

        private FloatBuffer VertexBuffer;

        protected int GlProgram;

        /**
         * The constructor compiles through the activity's loadGLShader, which throws on a compile
         * failure, so a Line must be built on the GL thread.
         */
        public Line ()
        {
            // initialize vertex byte buffer for shape coordinates
            ByteBuffer bb = ByteBuffer.allocateDirect (LineCoords.length * 4);
            bb.order (ByteOrder.nativeOrder ());
            VertexBuffer = bb.asFloatBuffer ();
            VertexBuffer.put (LineCoords);
            VertexBuffer.position (0);

            int vertexShader = loadGLShader (GLES20.GL_VERTEX_SHADER, VertexShaderCode);
            int fragmentShader = loadGLShader (GLES20.GL_FRAGMENT_SHADER, FragmentShaderCode);

            GlProgram = GLES20.glCreateProgram ();
            GLES20.glAttachShader (GlProgram, vertexShader);
            GLES20.glAttachShader (GlProgram, fragmentShader);
            GLES20.glLinkProgram (GlProgram);
        }

        /**
         * The six values are the two endpoints. The buffer sits at position 0 after construction
         * or the previous call, so put overwrites the same six floats and the rewind readies it
         * for the next draw.
         */
        public void SetVerts (float v0, float v1, float v2, float v3, float v4, float v5)
        {
            LineCoords[0] = v0;
            LineCoords[1] = v1;
            LineCoords[2] = v2;
            LineCoords[3] = v3;
            LineCoords[4] = v4;
            LineCoords[5] = v5;

            VertexBuffer.put (LineCoords);
            VertexBuffer.position (0);
        }

        public void SetColor (float red, float green, float blue, float alpha)
        {
            color[0] = red;
            color[1] = green;
            color[2] = blue;
            color[3] = alpha;
        }

        /**
         * Draws the segment as GL_LINES with two vertices at width 10; OpenGL ES allows an
         * implementation to limit the supported line width.
         */
        public void draw (float[] mvpMatrix)
        {
            GLES20.glUseProgram (GlProgram);

            // get handle to vertex shader's vPosition member
            PositionHandle = GLES20.glGetAttribLocation (GlProgram, "vPosition");

            // Enable a handle to the line vertices
            GLES20.glEnableVertexAttribArray (PositionHandle);

            // Prepare the line coordinate data
            GLES20.glVertexAttribPointer (PositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VertexStride, VertexBuffer);

            // get handle to fragment shader's vColor member
            ColorHandle = GLES20.glGetUniformLocation (GlProgram, "vColor");

            // Set color for drawing the line
            GLES20.glUniform4fv (ColorHandle, 1, color, 0);

            MVPMatrixHandle = GLES20.glGetUniformLocation (GlProgram, "uMVPMatrix");
            checkGLError ("glGetUniformLocation");

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv (MVPMatrixHandle, 1, false, mvpMatrix, 0);
            checkGLError ("glUniformMatrix4fv");

            GLES20.glLineWidth (10.0f);

            // Draw the line
            GLES20.glDrawArrays (GLES20.GL_LINES, 0, VertexCount);
        }
    }

    /**
     * A sphere mesh with per-vertex normals and colours and its own lit program: diffuse lighting
     * from lightDir plus a sharp highlight with exponent 100. Each ball owns one, and
     * onSurfaceCreated replaces them when the surface is recreated.
     */
    public class Sphere
    {
        private FloatBuffer vertexBuffer;
        private FloatBuffer colorBuffer;
        private ShortBuffer drawListBuffer;
        private FloatBuffer normalBuffer;

        private final String vertexShaderCode =
                "uniform mat4 uMVPMatrix, uMVMatrix, uNormalMat;" +
                        "attribute vec4 vPosition;" +
                        "attribute vec4 vColor;" +
                        "attribute vec3 vNormal;" +
                        "varying vec4 varyingColor; " +
                        "varying vec3 varyingNormal; " +
                        "varying vec3 varyingPos; " +
                        "void main() {" +
                        "  varyingColor = vColor;" +
                        "  vec4 t = uNormalMat*vec4(vNormal, 0.0);" +
                        "   varyingNormal.xyz = t.xyz;  " +
                        "  t = uMVMatrix*vPosition;" +
                        "   varyingPos.xyz = t.xyz;  " +
                        "  gl_Position =    " +
                        "uMVPMatrix  * vPosition" +
                        " ;" +
                        "}";

        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "varying vec4 varyingColor; " +
                        "varying vec3 varyingNormal;" +
                        "varying vec3 varyingPos;" +
                        "uniform vec3 lightDir; " +
                        "void main() { " +
                        "  float Ns = 100.0; " +
                        "   float kd = 0.9, ks = 0.9; " +
                        "   vec4 light = vec4(1.0, 1.0, 1.0, 1.0); " +
                        "   vec4 lightS = vec4(1.0, 1.0, 1.0, 1.0); " +
                        "   vec3 Nn = normalize(varyingNormal); " +
                        "   vec3 Ln = normalize(lightDir); " +
                        "   vec4 diffuse = kd* light * max(dot(Nn, Ln), 0.0); " +
                        "   vec3 Ref = reflect(Nn, Ln); " +
                        "   float dotV = max(dot(Ref, normalize(varyingPos)), 0.0); " +
                        "   vec4 specular = lightS*ks*pow(dotV, Ns); " +
                        "  gl_FragColor = varyingColor*diffuse + specular; " +
                        "}";

        private short drawOrder[] = {0, 1, 2, 0, 2, 3}; // order to draw vertices

        // number of coordinates per vertex in this array
        static final int COORDS_PER_VERTEX = 3;
        static final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

        private float[] vertices;
        private float[] normals;
        private float[] colors;

        /**
         * The light direction is a fixed vector that the fragment shader normalizes.
         */
        float[] lightDir = new float[] { 0, 1.0f, 8.0f };

        private final int mProgram;

        /**
         * createSphere fills the vertex, normal and colour arrays, which are then copied into
         * direct native-order buffers before the shaders are compiled and linked.
         */
        public Sphere (double r, int lats, int longs, float[] sphereColors)
        {
            createSphere (r, lats, longs, sphereColors);
            // initialize vertex byte buffer for shape coordinates
            ByteBuffer bb = ByteBuffer.allocateDirect(
                    // (# of coordinate values * 4 bytes per float)
                    vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            vertexBuffer = bb.asFloatBuffer();
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);

            ByteBuffer cb = ByteBuffer.allocateDirect(
                    colors.length * 4);
            cb.order(ByteOrder.nativeOrder());
            colorBuffer = cb.asFloatBuffer();
            colorBuffer.put (colors);
            colorBuffer.position (0);

            ByteBuffer nb = ByteBuffer.allocateDirect(normals.length * 4);
            nb.order(ByteOrder.nativeOrder());
            normalBuffer = nb.asFloatBuffer();
            normalBuffer.put(normals);
            normalBuffer.position(0);

            // initialize byte buffer for the draw list
            ByteBuffer dlb = ByteBuffer.allocateDirect(
                    // (# of coordinate values * 2 bytes per short)
                    drawOrder.length * 2);
            dlb.order(ByteOrder.nativeOrder());
            drawListBuffer = dlb.asShortBuffer();
            drawListBuffer.put(drawOrder);
            drawListBuffer.position(0);

            int vertexShader = loadGLShader (GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            checkShaderError (vertexShader);

            int fragmentShader = loadGLShader (GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            checkShaderError (fragmentShader);


            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);

            GLES20.glLinkProgram(mProgram);
        }

        /**
         * Returns 1 and deletes the shader when it failed to compile, otherwise 0.
         */
        public int checkShaderError (int shaderId)
        {
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv (shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                Log.e("GLES Error:", "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderId));
                GLES20.glDeleteShader (shaderId);
                return 1;
            }
            return 0;
        }

        /**
         * Builds a triangle list over a lats x longs grid: each cell becomes two triangles, 6
         * vertices or 18 floats, so a 20 x 20 sphere has 7,200 floats and 2,400 vertices. Latitude
         * runs from -pi/2 to pi/2: at i = 0, lat0 = -pi/2 gives z0 = -r and zr0 = 0, the bottom
         * pole. A vertex is the longitude cosine or sine times r, times that ring factor.
         */
        private void createSphere (double r, int lats, int longs, float[] sphereColors)
        {
            int i, j;
            int numVertices = lats*longs*6*3;

            vertices = new float[numVertices];
            normals = new float[numVertices];
            colors = new float[numVertices];
            vertexCount = vertices.length/3;

            int n = 0;
            for(i = 0; i < lats; i++) {
                double lat0 = Math.PI * (-0.5 + (double) i / lats);
                double z0  = Math.sin(lat0)*r;
                double zr0 =  Math.cos(lat0)*r;

                double lat1 = Math.PI * (-0.5 + (double) (i+1) / lats);
                double z1 = Math.sin(lat1)*r;
                double zr1 = Math.cos(lat1)*r;

                for(j = 0; j < longs; j++) {

                    double lng0 = 2 * Math.PI * (double) (j-1) / longs;
                    double x0 = Math.cos(lng0)*r;
                    double y0 = Math.sin(lng0)*r;

                    double lng1 = 2 * Math.PI * (double) (j) / longs;
                    double x1 = Math.cos(lng1)*r;
                    double y1 = Math.sin(lng1)*r;


                    vertices[n*9+0] = (float) (x0 * zr0);
                    vertices[n*9+1] = (float) (y0 * zr0);
                    vertices[n*9+2] = (float) z0;

                    vertices[n*9+3] = (float)(x0 * zr1);
                    vertices[n*9+4] = (float)(y0 * zr1);
                    vertices[n*9+5] = (float)z1;

                    vertices[n*9+6] = (float)(x1 * zr0);
                    vertices[n*9+7] = (float)(y1 * zr0);
                    vertices[n*9+8] = (float)z0;


                    n++;

                    vertices[n*9+0] = (float)(x1 * zr0);
                    vertices[n*9+1] = (float)(y1 * zr0);
                    vertices[n*9+2] = (float)z0;

                    vertices[n*9+3] = (float)(x0 * zr1);
                    vertices[n*9+4] = (float)(y0 * zr1);
                    vertices[n*9+5] = (float)z1;

                    vertices[n*9+6] = (float)(x1 * zr1);
                    vertices[n*9+7] = (float)(y1 * zr1);
                    vertices[n*9+8] = (float)z1;

                    // normals and colors of both triangles
                    for (int k=-9; k<9; ++k)
                    {
                        normals[n*9+k] = vertices[n*9+k];
                        colors[n*9+k] = sphereColors[(n*9+k)%3];
                    }

                    n++;
                }
            }
        }

        private int mPositionHandle;
        private int mNormalHandle;
        private int mColorHandle;

        private int mMVPMatrixHandle;
        private int mNormalMatHandle;

        private int vertexCount;

        /**
         * The colour attribute gets three floats per vertex; OpenGL fills the missing fourth
         * component with 1. The normal matrix from draw_balls is the inverse-transpose of
         * modelView, which keeps normals perpendicular to the surface.
         */
        public void draw (float[] mvpMat, float[] normalMat, float[] mvMat)
        {
            // Add program to OpenGL environment
            GLES20.glUseProgram(mProgram);

            // get handle to vertex shader's vPosition member
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");

            // Prepare the triangle coordinate data
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);

            int lightPosParam = GLES20.glGetUniformLocation(mProgram, "lightDir");
            GLES20.glUniform3fv(lightPosParam, 1, lightDir, 0);

            GLES20.glEnableVertexAttribArray(mColorHandle = GLES20.glGetAttribLocation(mProgram, "vColor"));
            GLES20.glVertexAttribPointer(mColorHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, colorBuffer);

            GLES20.glEnableVertexAttribArray(mNormalHandle = GLES20.glGetAttribLocation(mProgram, "vNormal"));
            GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, normalBuffer);

            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mNormalMatHandle = GLES20.glGetUniformLocation(mProgram, "uNormalMat");
            int mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMatrix");

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMat, 0);
            GLES20.glUniformMatrix4fv(mNormalMatHandle, 1, false, normalMat, 0);
            GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvMat, 0);

            // Draw the triangles
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }
    }



    /**
     * Static so the static helpers (restoreState, reset_game, update_visuals) can reach it;
     * onCreate assigns it.
     */
    static SharedPreferences mSharedPrefs;
    private static SharedPreferences.Editor mEditor;


    private int mMaxLevelAchieved = 1;
    private float mSpeedScale = 1.0f;

    private int mNumWalls = 0;
    /**
     * Stays 0 until load_level sets 16, so the ball loops do nothing before the first level loads.
     */
    private static int mNumBalls = 0;

    private static HashMap<String, Integer> soundPoolMap;
    private static SoundPool soundPool;

    /**
     * These static flags are written by draw_balls on the GL thread and by dialogs and presses on
     * the UI thread. mBallsAreMoving and mEyeIsMoving come from the simulation, mWait is true
     * while the camera is not on the white ball, mIHitLastTime says whether this device made the
     * last shot, and mTurnDecided says whether a pocket already set whose_turn during this shot.
     */
    private static boolean mMute = false;
    private static boolean mBallsAreMoving = false;
    private static boolean mEyeIsMoving = false;
    private static boolean mAnAlertDialogIsOpen = false;
    private static boolean mWhiteBallPocketed = false;
    private static boolean mBlackBallPocketed = false;
    private static boolean mWait = false;
    private static boolean mIHitLastTime = false;
    private static boolean mTurnDecided = false;
    private boolean mHasMovingWalls;

    /**
     * The field spans x from -W/2 to W/2 and z from -W to W, 40 by 80 units.
     */
    private static float W = 40; // width of the table

    private static int mNumPocketedBalls = 0;
    private static int mRedPocketedBalls = 0;
    private static int mBluePocketedBalls = 0;

    private static int mNumHits = 0;

    private float mCPUSpeedFactor = 1.0f;
    private float mFPSFactor = 1.6f;
    /**
     * 0.99 raised to 1.6 is about 0.984, so every step a ball keeps about 98.4% of its speed;
     * after 100 steps about 20% is left.
     */
    private float mDecelerationFactor = (float) Math.pow (0.99f, mFPSFactor);

    /**
     * Counts simulation steps since the last shot; the settle check in draw_balls needs more than
     * 20.
     */
    private static int mNumFrame = 0;
    private static int mPlayMode = 1;

    private static final int COORDS_PER_VERTEX = 3;
    private float[] modelCube;
    private float[] camera;
    private float[] view;
    private float[] modelViewProjection;
    private float[] modelView;
    private float[] modelFloor;
    private float[] modelLine;
    private float[] modelSphere;
    private float[] headRotation;
    private float[] headView;
    private float[] normalMat;
    float[] color = { 0.63671875f, 0.76953125f, 0.22265625f, 1.0f };

    private AdRequest adRequest;

    private int cubeProgram;
    private int floorProgram;

    private int cubePositionParam;
    private int cubeNormalParam;
    private int cubeColorParam;
    private int cubeModelParam;
    private int cubeModelViewParam;
    private int cubeModelViewProjectionParam;
    private int cubeLightPosParam;

    private int floorPositionParam;
    private int floorNormalParam;
    private int floorColorParam;
    private int floorModelParam;
    private int floorModelViewParam;
    private int floorModelViewProjectionParam;
    private int floorLightPosParam;

    private FloatBuffer cubeVertices;
    private FloatBuffer cubeColors;
    private FloatBuffer cubeFoundColors;
    private FloatBuffer cubeNormals;

    private FloatBuffer floorVertices;
    private FloatBuffer floorColors;
    private FloatBuffer floorNormals;

    private ShortBuffer drawListBuffer;

    // We keep the light always position just above the user.
    private static final float[] LIGHT_POS_IN_WORLD_SPACE = new float[]{0.0f, 2.0f, 0.0f, 1.0f};
    private final float[] lightPosInEyeSpace = new float[4];

    /**
     * Written by onDrawEye with the unit horizontal aim and read by onCardboardTrigger for the
     * shot direction.
     */
    private static float[] eyeNormal;
    /**
     * The point the camera looks from; draw_balls glides it toward the white ball whenever the
     * balls stop, and reset_game and the white-ball foul put it back at (0, 0, -20).
     */
    private static float[] eyePosition;
    private float[] modelPosition;
    private float[] mTempMatrix = new float[16];

    /**
     * The tiny offset between the camera eye and eyePosition fixes the look direction to +z
     * without visibly moving the viewpoint.
     */
    private static final float CAMERA_Z = 0.01f;
    private static final float TIME_DELTA = 0.3f;

    private static final float YAW_LIMIT = 0.12f;
    private static final float PITCH_LIMIT = 0.12f;

    /**
     * Range of the random distance hideObject picks for the box.
     */
    private static final float MIN_MODEL_DISTANCE = 3.0f;
    private static final float MAX_MODEL_DISTANCE = 500;

    private static final String TAG = "TreasureHuntActivity";

    private static final String SOUND_FILE = "bkgrnd.wav";

    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 500.0f;

    private float objectDistance = 250f;
    /**
     * The floor, rails and pockets are placed relative to this depth, while the ball height -19 is
     * written directly in Ball.
     */
    private float floorDepth = 20f;

    private static Ball[] mBalls;
    private static Circle[] mCircles;
    private static Rectangle[] mSides;

    private static TextView mTextView;

    /**
     * Written by the sound-loading thread and read by the GL thread, hence volatile; -1 means no
     * sound object.
     */
    volatile private int soundId = -1;

    private GvrAudioEngine cardboardAudioEngine;
    private FloatBuffer vertexBuffer;

    private static long mLastTimestamp;
    private Vibrator vibrator;
    private static Activity mActivity;

    private FloatBuffer mCubeTextureCoordinates;
    /** This is a handle to our texture data. */
    private int mTextureDataHandle;
    private int mTextureUniformHandle;
    private int mTextureCoordinateHandle;

    /**
     * Three floats per texture coordinate, the direction used to sample the cube map.
     */
    private final int mTextureCoordinateDataSize = 3;


    /**
     * Only level 1 exists: load_level sets mNumLevels to 1 and clamps higher levels to 1.
     */
    private int mCurrentLevel = 1;
    private int mNumLevels;

    private GoogleApiClient client;

    private int mFinalWidth;
    private int mFinalHeight;

    private static Handler UIHandler;
    /**
     * One dialog reference shared by every dialog, so onCardboardTrigger can dismiss whichever is
     * showing.
     */
    private static AlertDialog mDialog;

    private int m_days = 45;
    private String m_descriptionFilter = "";
    private String m_amountFilter = "";
    private Boolean m_verifiedFilter = false;
    private char m_compareFilter = '=';
    private int m_categoryFilter = -1;
    Controller controller;

    private int L = 2000;
    private String mAccount;

    private int xTouch;
    private int yTouch;

    private BluetoothInputController m_bluetoothInputController;


    /**
     * A wall segment from (X0, Y0) to (X1, Y1) in fractions of mFinalWidth and mFinalHeight, with
     * a thickness that scales with their average; check_collision_with_ball treats Y as the balls'
     * z coordinate.
     */
    public class Side
    {
        public float alpha, beta;
        public double angularSpeed;
        public double x1Speed, x0Speed;
        public double y1Speed, y0Speed;

        public float X0, Y0;
        public float X1, Y1;
        public float el;
        public float thickness;
        public float color;


        Side (double X0, double Y0, double X1, double Y1, float cl, float th)
        {
            this.X0 = (float) (mFinalWidth  * X0);
            this.Y0 = (float) (mFinalHeight * Y0);
            this.X1 = (float) (mFinalWidth  * X1);
            this.Y1 = (float) (mFinalHeight * Y1);
            thickness = 30.0f*(mFinalWidth+mFinalHeight)/2537.0f;
            color = cl;
        }

        /**
         * Bounces ball k off the segment. The centre is projected onto the segment's unit
         * direction (alpha, beta); outside [-R, length + R] there is no contact. The nearest point
         * is the projection, clamped to an end. Closer than half the thickness plus R, the ball is
         * pushed out along the normal, its normal speed reversed and its total speed kept.
         */
        void check_collision_with_ball (int k)
        {
            float pX, pY;
            float ballX = mBalls[k].X0;
            float ballY = mBalls[k].Z0;
            float ballRadius = mBalls[k].R;

            el = (float) Math.sqrt (Math.pow (X1 - X0, 2) + Math.pow (Y1 - Y0, 2));
            alpha = (X1 - X0) / el;
            beta = (Y1 - Y0) / el;

            // projection of the ball center on the side
            float PA = (ballX - X0) * alpha + (ballY - Y0) * beta;

            // PA is the ball centre's distance along the segment from its start, so this rejects
            // balls beyond either end by more than a radius.
            if (PA <= -ballRadius || PA >= el + ballRadius)
                return;

            float XX = alpha * PA + X0;
            float YY = beta * PA + Y0;

            if (PA < 0) {
                pX = X0;
                pY = Y0;
            } else {
                pX = XX;
                pY = YY;
            }

            if (PA > el) {
                XX = X1;
                YY = Y1;
            } else {
                XX = pX;
                YY = pY;
            }

            float d = (float) Math.sqrt (Math.pow (ballX - XX, 2) + Math.pow (ballY - YY, 2));
            // Example: segment (0, 0) to (10, 0), thickness 2, ball radius 1 at (5, 1.5) moving
            // (0, -1). The nearest point is (5, 0) and d = 1.5 is under 2, so the ball is moved to
            // (5, 2).
            if (d < thickness / 2.0f + ballRadius) {
                float al1 = (ballX - XX) / d;
                float be1 = (ballY - YY) / d;

                if (!mHasMovingWalls)
                    playSound ("WALL");

                mBalls[k].X0 = XX + (thickness/2.0f + ballRadius) * al1;
                mBalls[k].Z0 = YY + (ballRadius + thickness/2.0f) * be1;

                // Adding twice the absolute normal component flips the part of the velocity
                // pointing into the wall: in the example ua = 1 and the speed (0, -1) becomes (0,
                // 1).
                double ua = Math.abs (mBalls[k].xSpeed*al1 + mBalls[k].zSpeed*be1);
                double ts = (float) Math.sqrt(Math.pow(mBalls[k].xSpeed, 2) + Math.pow(mBalls[k].zSpeed, 2));

                mBalls[k].xSpeed += 2.0 * ua * al1;
                mBalls[k].zSpeed += 2.0 * ua * be1;

                // keep the speed unchanged
                double new_val = (float) Math.sqrt(Math.pow(mBalls[k].xSpeed, 2) + Math.pow(mBalls[k].zSpeed, 2));
                // The rescale keeps the speed equal to its value before the bounce, 1 in the
                // example; a zero result is left as is to avoid dividing by zero.
                if (new_val > 0) {
                    double ratio = ts / new_val;
                    mBalls[k].xSpeed = mBalls[k].xSpeed * ratio;
                    mBalls[k].zSpeed = mBalls[k].zSpeed * ratio;
                }
            }
        }
    }

    /**
     * A flat disc in the XZ plane at a given centre, used for the pockets and their coloured
     * markers; X0 and Z0 keep the centre for the pocket tests in draw_balls.
     */
    public class Circle {

        private FloatBuffer mVertexBuffer;

        private float[] vertices = new float[32*3];

        private final String vertexShaderCode =
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}";

        private final String fragmentShaderCode =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "  gl_FragColor = vColor;" +
                        "}";

        private int mProgram;

        private int mPositionHandle, mColorHandle, mMVPMatrixHandle;

        public float[] modelCircle = new float[16];

        public float[] color = { 0.0f, 0.0f, 0.0f, 1.0f };

        public float X0;
        public float Z0;

        /**
         * The loop places 32 rim points at steps of pi/16 and radius r; its first step leaves
         * vertex 0 at (r, 0, 0). A triangle fan pivoting on a rim vertex still fills the closed
         * 32-sided polygon. Shaders are compiled here, so circles must be built on the GL thread.
         */
        public Circle(float r, float X, float Y, float Z)
        {
            X0 = X;
            Z0 = Z;

            Matrix.setIdentityM (modelCircle, 0);
            Matrix.translateM (modelCircle, 0, X, Y, Z);

            vertices[0] = 0.0f;
            vertices[1] = 0.0f;
            vertices[2] = 0.0f;

            for (int i=0; i<32; ++i)
            {
                vertices[i*3+0] = (float) (r * Math.cos (i * (Math.PI / 16)));
                vertices[i*3+1] = 0.0f;
                vertices[i*3+2] = (float) (r * Math.sin (i * (Math.PI / 16)));
            }
            Log.v ("Thread",""+vertices[0]+","+vertices[1]+","+vertices[2]);

            // initialize vertex byte buffer for shape coordinates
            ByteBuffer bb = ByteBuffer.allocateDirect(
                    // (# of coordinate values * 4 bytes per float)
                    vertices.length * 4);
            bb.order(ByteOrder.nativeOrder());
            mVertexBuffer = bb.asFloatBuffer();
            mVertexBuffer.put(vertices);
            mVertexBuffer.position(0);

            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
        }

        public int loadShader(int type, String shaderCode)
        {
            int shader = GLES20.glCreateShader(type);

            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            return shader;
        }

        /**
         * Draws the disc with its current colour, which draw_balls and reset_game replace for the
         * marker discs; the stride of 12 bytes matches three floats per vertex.
         */
        public void draw (float[] mModelViewProjection)
        {

            GLES20.glUseProgram (mProgram);

            // get handle to vertex shader's vPosition member
            mPositionHandle = GLES20.glGetAttribLocation (mProgram, "vPosition");

            // Enable a handle to the triangle vertices
            GLES20.glEnableVertexAttribArray (mPositionHandle);

            // Prepare the triangle coordinate data
            GLES20.glVertexAttribPointer (mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 12, mVertexBuffer);

            // get handle to fragment shader's vColor member
            mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");

            // Set color for drawing the triangle
            GLES20.glUniform4fv(mColorHandle, 1, color, 0);

            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mModelViewProjection, 0);

            // Draw the disc
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 32);
        }
    }

    /**
     * Connects the API client and starts an app indexing view action, which onStop ends.
     */
    @Override
    public void onStart ()
    {
        super.onStart ();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "VR Pool Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://cyralix.vrjp/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Pauses every pool stream when the activity is no longer visible; ending the indexing action
     * and disconnecting are guarded so a failure there cannot break stopping.
     */
    @Override
    public void onStop ()
    {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "VR Pool Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://cyralix.vrjp/http/host/path")
        );
        soundPool.autoPause ();
        try
        {
            AppIndex.AppIndexApi.end(client, viewAction);
            client.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    @Override
    public void onFinishFrame (Viewport viewport) { }

    protected void setup_ad_mobi ()
    {
    }

    /**
     * The mute item's check mark is set from mMute each time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu (menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate (R.menu.activity_layout_changes, menu);

        menu.findItem (R.id.menuMute).setChecked (mMute);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The message/rfc822 type makes the chooser offer email apps; without one,
            // ActivityNotFoundException is caught and a toast is shown.
            case R.id.menuEmailFriends:

                String emailBody = "Hi there,\n\nI play Jagged Pool and I'd like to share it with you as well to play together:\nhttps://play.google.com/store/apps/details?id=" + getPackageName ();

                Intent emailIntent = new Intent (android.content.Intent.ACTION_SEND);
                emailIntent.setType ("message/rfc822");
                emailIntent.putExtra (android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, "Play Jagged Pool!");
                emailIntent.putExtra (android.content.Intent.EXTRA_TEXT, emailBody);

                try
                {
                    startActivity (Intent.createChooser (emailIntent, "Sending email..."));
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText (this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menuLeaveComment:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName ()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            // Only the flag and the check mark change; playSound reads mMute before each effect,
            // while already playing music keeps going.
            case R.id.menuMute:
                if (item.isChecked ())
                {
                    item.setChecked (false);
                    mMute = false;
                }
                else
                {
                    item.setChecked (true);
                    mMute = true;
                }
                return true;
            case R.id.menuShare:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                String shareBody = "I play VR Pool and I'd like to share it with you too:\nhttps://play.google.com/store/apps/details?id=" + getPackageName ();
                shareIntent.putExtra (Intent.EXTRA_SUBJECT, "Play VR Pool!");
                shareIntent.putExtra (Intent.EXTRA_TEXT, shareBody);
                startActivity (Intent.createChooser (shareIntent, "Share via"));
                return true;
            default:
                return super.onOptionsItemSelected (item);
        }
    }

    /**
     * Flips mute. Muting pauses all pool streams; unmuting resumes the spatial audio engine and
     * the pool. The button's background changes with each state.
     */
    public void muteUnmuteClicked (View v)
    {
        if (mMute)
        {
            mMute = false;
            cardboardAudioEngine.resume ();
            soundPool.autoResume ();
            v.setBackgroundResource (R.drawable.ic_mute);
        }
        else
        {
            mMute = true;
            soundPool.autoPause ();
            v.setBackgroundResource (R.drawable.ic_speaker);
        }
    }

    /**
     * Confirming calls finish, which leads to onDestroy and the end of the process.
     */
    public void exitClicked (View view)
    {
        new AlertDialog.Builder (mActivity)
                .setTitle ("Confirmation")
                .setMessage ("Are you sure you want to leave the game?")
                .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int which)
                            {
                                finish ();
                            }
                        }
                ).setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener ()
                        {
                            public void onClick (DialogInterface dialog, int which)
                            {
                                dialog.dismiss ();
                            }
                        }
                ).show ();
    }

    public void shareClicked (View view)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType ("text/plain");
        String shareBody = "I play VR Pool and I'd like to share it with you too: \nhttps://play.google.com/store/apps/details?id=" + getPackageName ();
        intent.putExtra (Intent.EXTRA_SUBJECT, "Play Jagged Pool!");
        intent.putExtra (Intent.EXTRA_TEXT, shareBody);
        startActivity (Intent.createChooser (intent, "Share via"));
    }

    public void leaveCommentClicked (View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName ()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * In two-player mode this resends the current state, but only when the table is idle and this
     * device made the last shot; in solo mode it asks before resetting the game.
     */
    public void refreshLevelClicked (View view)
    {
        if (mPlayMode == 2)
        {
            if (!mWait && !mBallsAreMoving && mIHitLastTime)
                send (gameState ());
        }
        else
            new AlertDialog.Builder (mActivity)
                    .setTitle ("Confirmation")
                    .setMessage ("Are you sure you want to restart this game?")
                    .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                            {
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    reset_game (1);
                                }
                            }
                    ).setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener ()
                            {
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    // Do nothing
                                    dialog.dismiss ();
                                }
                            }
                    ).show ();
    }

    /**
     * Shows the help dialog; the view may be null, as onCreate passes. The listeners are added
     * after show, and mAnAlertDialogIsOpen is set so the next trigger press closes the dialog
     * instead of shooting.
     */
    public void requestInfoClicked (View view)
    {
        mDialog = new AlertDialog.Builder (mActivity).setTitle ("How to play VR Pool").setMessage (
                "Tap anywhere on the screen or press the cardboard button to shoot.  You can turn your head around and use the guide line to aim the cue.  " +
                 "Use the slider at the bottom to change the initial speed of the white ball.\n\n Happy Playing!"
                ).setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int which) {}
                }).show ();
        mDialog.setOnKeyListener (new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
            {
                Log.i (ROU, "onKey called");
                mDialog.dismiss ();
                return true;
            }
        });
        mDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
        {
            @Override
            public void onDismiss (DialogInterface dialog)
            {
                mAnAlertDialogIsOpen = false;
            }
        });
        mAnAlertDialogIsOpen = true;
    }

    /**
     * Starts a new game: clears counters, the colour assignment, the winner and the stored pocket
     * counts, puts the camera and every ball back at their start, and repaints the six marker
     * discs with the black ball's colour. whose_turn is left unchanged. The argument is only
     * logged: 1 from the restart dialog, 2 from the early-black dialog, 3 from the win dialog. It
     * requires the balls to be loaded.
     */
    private static void reset_game (int whocallsme)
    {
        Log.i (ROU, "reset_game() from " + whocallsme);
        mNumPocketedBalls = 0;
        mRedPocketedBalls = 0;
        mBluePocketedBalls = 0;
        mNumHits = 0;
        mWait = false;

        mEditor.putInt ("blue_ball_player", 0);
        mEditor.putInt ("winner", 0);

        mEditor.putInt ("blue_balls", 0);
        mEditor.putInt ("red_balls", 0);
        mEditor.commit ();

        update_visuals ();

        eyePosition = new float[] { 0.0f, 0.0f, -W/2 };
        for (int i = 0; i < mNumBalls; ++i)
            mBalls[i].resetPosition ();
        for (int i = 6; i < 12; ++i)
            mCircles[i].color = mBalls[1].color;
    }

    /**
     * Posts the work to the main thread; any failure, such as a null handler before onCreate ran,
     * is printed instead of thrown.
     */
    public static void runOnUI (Runnable r)
    {
        try
        {
            UIHandler.post (r);
        }
        catch (Throwable e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Alternates the colour every half second of the timestamp, read as milliseconds: 1,700 gives
     * 700, over 500, so white; 1,300 gives cyan. The text is wrapped in a line break and a font
     * tag for Html.fromHtml.
     */
    private static String blink (String str)
    {
        if (Common.getTimestamp() % 1000 > 500)
            str = "<br><font color=\"white\">" + str + "</font>";
        else
            str = "<br><font color=\"cyan\">" + str + "</font>";
        return str;
    }

    /**
     * Rebuilds the status text on the UI thread. Solo mode shows hits and pocketed balls;
     * two-player mode shows blue and red counts, this player's colour once one is assigned, and
     * whose turn it is, with the opponent's nickname when stored. A blinking wait line appears
     * while waiting. It is posted from onNewFrame every frame as well as after state changes.
     */
    private static void update_visuals ()
    {
        runOnUI (new Runnable ()
        {
            public void run ()
            {
                boolean isWaiting = mWait || mBallsAreMoving || mEyeIsMoving;

                if (mPlayMode == 1)
                {
                    mTextView.setText (Html.fromHtml (mNumHits + " hits, " + mNumPocketedBalls + " pocketed" + (isWaiting ? blink ("<br>Please wait!") : "")));
                }
                else
                {
                    String oppo_name = (! mSharedPrefs.getString ("oppo_nickname", "").isEmpty()) ? "It's " + mSharedPrefs.getString ("oppo_nickname", "") + "'s turn." : "It's your opponent's turn.";
                    mTextView.setText (Html.fromHtml ("<b><font color=\"blue\">" + mBluePocketedBalls + " blue</font></b> balls pocketed<br><b><font color=\"red\">"+mRedPocketedBalls + " red</font></b> balls pocketed" + (mSharedPrefs.getInt ("blue_ball_player", 0) != 0 ? ((mSharedPrefs.getInt("blue_ball_player", 0) == mSharedPrefs.getInt("my_number", 0)) ? "<br>You are <font color=\"blue\">blue" : "<br>You are <font color=\"red\">red") + "</font>." : "") + blink (isWaiting ? "<br>Please wait!" : ((mSharedPrefs.getInt("whose_turn", 0) == mSharedPrefs.getInt("my_number", 0)) ? "<br>It's your turn now." : "<br>" + oppo_name + "<br>Please wait!"))));
                }
            }
        });
    }

    /**
     * Deletes the cube program and texture, runs the normal teardown, waits two seconds and calls
     * System.exit(0), which ends the whole process and with it every static field. Each step has
     * its own catch so a failure in one does not skip the rest.
     */
    @Override
    public void onDestroy ()
    {
        try
        {
            GLES20.glFinish ();
            GLES20.glFlush ();
            GLES20.glDeleteProgram (cubeProgram);
            GLES20.glDeleteTextures (1, mTextureMapHandleArray, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        try
        {
            super.onDestroy ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        System.gc ();

        try
        {
            Thread.sleep (2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace ();
        }

        try
        {
            System.exit (0);
        }
        catch (Throwable e)
        {
            e.printStackTrace ();
        }
    }

    // vector to store texture handles
    private int[] mTextureMapHandleArray;
    private int mColorHandle;
    private int mPositionHandle;
    private int mTextureMapHandle;

    private int mMVPMatrixHandle;

    /**
     * Samples the cube map with the interpolated direction from the cube vertex shader.
     */
    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform samplerCube u_Texture;" +
            "varying vec3 v_TexCoordinate;" +
            "void main() {" +
            "gl_FragColor = textureCube(u_Texture, v_TexCoordinate);" +
            "}";

    /**
     * Advances every ball one step and draws it: move, slow down, bounce off the field bounds,
     * resolve ball contacts once per pair, and apply the pocket rules. Because onDrawEye calls it,
     * the simulation steps once per eye drawn. Afterwards it decides whether the balls are still
     * moving, glides the camera toward the white ball, and on settling hands the turn over in
     * two-player mode.
     */
    protected void draw_balls (float[] perspective)
    {
        ++mNumFrame;

        double kin_energy = 0;

        for (int i = 0; i < mNumBalls; ++i)
        {
            if (mBalls == null) return;
            if (mBalls[i] == null) return;
            // Only the most recently pocketed ball keeps moving and being drawn, so it can sink
            // out of view; once a fourth ball is pocketed, the third (orderPocketed 3) is skipped
            // entirely.
            if (mBalls[i].orderPocketed > 0 && mBalls[i].orderPocketed != mNumPocketedBalls)
                continue;
            mBalls[i].X0 += mBalls[i].xSpeed * mCPUSpeedFactor;
            mBalls[i].Y0 += mBalls[i].ySpeed * mCPUSpeedFactor;
            mBalls[i].Z0 += mBalls[i].zSpeed * mCPUSpeedFactor;

            // The stop test adds up absolute speed components, not squared speeds, over the balls
            // still moving.
            kin_energy += Math.abs(mBalls[i].xSpeed) + Math.abs(mBalls[i].ySpeed) + Math.abs(mBalls[i].zSpeed);

            mBalls[i].xSpeed *= mDecelerationFactor;
            mBalls[i].ySpeed *= mDecelerationFactor;
            mBalls[i].zSpeed *= mDecelerationFactor;

            // A bounce needs both overlap and motion toward the edge, so a ball still overlapping
            // after reversing is not flipped back. Example: X0 = 19.5, R = 1 and xSpeed 0.3 give
            // 20.5 > 20, so xSpeed becomes -0.3 and X0 is set to 19.
            if (mBalls[i].X0 + mBalls[i].R > W / 2 && mBalls[i].xSpeed >= 0)
            {
                playSound ("WALL");
                mBalls[i].xSpeed = -mBalls[i].xSpeed;
                mBalls[i].X0 = W / 2 - mBalls[i].R;
            }
            if (mBalls[i].X0 - mBalls[i].R < -W / 2 && mBalls[i].xSpeed <= 0)
            {
                playSound ("WALL");
                mBalls[i].xSpeed = -mBalls[i].xSpeed;
                mBalls[i].X0 = -W / 2 + mBalls[i].R;
            }
            if (mBalls[i].Z0 + mBalls[i].R > W && mBalls[i].zSpeed >= 0)
            {
                playSound ("WALL");
                mBalls[i].zSpeed = -mBalls[i].zSpeed;
                mBalls[i].Z0 = W - mBalls[i].R;
            }
            if (mBalls[i].Z0 - mBalls[i].R < -W && mBalls[i].zSpeed <= 0)
            {
                playSound ("WALL");
                mBalls[i].zSpeed = -mBalls[i].zSpeed;
                mBalls[i].Z0 = -W + mBalls[i].R;
            }

            Matrix.setIdentityM (modelSphere, 0);
            Matrix.translateM (modelSphere, 0, mBalls[i].X0, mBalls[i].Y0, mBalls[i].Z0);
            Matrix.multiplyMM (modelView, 0, view, 0, modelSphere, 0);
            Matrix.multiplyMM (modelViewProjection, 0, perspective, 0, modelView, 0);

            // The normal matrix is the inverse-transpose of modelView, passed to the sphere shader
            // for lighting.
            Matrix.invertM(mTempMatrix, 0, modelView, 0);
            Matrix.transposeM(normalMat, 0, mTempMatrix, 0);

            mBalls[i].sphere.draw (modelViewProjection, normalMat, modelView);

            // The latest pocketed ball is drawn but takes part in no collision or pocket test.
            if (mBalls[i].orderPocketed > 0)
                continue;

            // compute the collision with other balls
            for (int j=i+1; j<mNumBalls; ++j)
            {
                // Pairs are checked once each, j > i, and pocketed balls are left out. Distance is
                // measured in the table plane only.
                if (mBalls[i].orderPocketed > 0 || mBalls[j].orderPocketed > 0)
                {
                    continue;
                }
                double d = Math.sqrt (Math.pow (mBalls[j].X0-mBalls[i].X0,2) + Math.pow (mBalls[j].Z0-mBalls[i].Z0,2));
                if (d <= mBalls[j].R + mBalls[i].R)
                {
                    playSound ("COLLISION");
                    collision_resolver (i, j, d);
                }
            }

            // check collision with circles (i.e., pockets)
            for (int k = 0; k < 6; ++k)
            {
                // While any dialog is open no pocket is tested, so a ball cannot be pocketed a
                // second time before the player dismisses it.
                if (mAnAlertDialogIsOpen) break;
                // A ball drops when its centre is within one ball radius, 1, of a pocket centre.
                if (Math.sqrt (Math.pow (mCircles[k].X0 - mBalls[i].X0, 2) + Math.pow (mCircles[k].Z0 - mBalls[i].Z0, 2)) > mBalls[0].R)
                    continue;
                // If the black ball is pocketed
                if (i == 1)
                {
                    Log.i (ROU, "Black ball pocketed!!!");
                    Log.i (ROU, "mNumHits: " + mNumHits);
                    Log.i (ROU, "my_number: " + mSharedPrefs.getInt("my_number", 0));
                    Log.i (ROU, "oppo_number: " + mSharedPrefs.getInt("oppo_number", 0));
                    Log.i (ROU, "whose_turn: " + mSharedPrefs.getInt("whose_turn", 0));
                    Log.i (ROU, "blue_ball_player: " + mSharedPrefs.getInt("blue_ball_player", 0));
                    Log.i (ROU, "winner: " + mSharedPrefs.getInt("winner", 0));
                    Log.i (ROU, "blue_balls: " + mSharedPrefs.getInt("blue_balls", 0) + " " + mBluePocketedBalls);
                    Log.i (ROU, "red_balls: " + mSharedPrefs.getInt("red_balls", 0) + " "+ mRedPocketedBalls);
                    Log.i (ROU, "mIHitLastTime: " + mIHitLastTime);
                }
                // If the white ball is pocketed
                if (i == 0)
                {
                    // A pocketed white ball is stopped on the pocket and flagged, which hides the
                    // guide line; the foul dialog is built on the UI thread.
                    playSound ("WHITE");
                    mBalls[i].xSpeed = 0;
                    mBalls[i].zSpeed = 0;
                    mBalls[i].X0 = mCircles[k].X0;
                    mBalls[i].Z0 = mCircles[k].Z0;
                    mAnAlertDialogIsOpen = true;
                    mWhiteBallPocketed = true;
                    runOnUiThread (new Runnable()
                    {
                        public void run()
                        {
                            mDialog = new AlertDialog.Builder (mActivity)
                                .setTitle ("Foul!").setMessage ("The white ball cannot be pocketed.").setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                        {
                                            public void onClick (DialogInterface dialog, int which) { }
                                        }
                                ).create ();
                            mDialog.setOnKeyListener (new DialogInterface.OnKeyListener ()
                            {
                                @Override
                                public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
                                {
                                    Log.i (ROU, "onKey called");
                                    mDialog.dismiss ();
                                    return true;
                                }
                            });
                            mDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
                            {
                                @Override
                                public void onDismiss (DialogInterface dialog)
                                {
                                    // Put the white ball back; if the last action was a hit, transfer the control to the oppo
                                    eyePosition = new float[] {0, 0, -W/2};
                                    mBalls[0].X0 = 0;
                                    mBalls[0].Z0 = -W/2;
                                    mAnAlertDialogIsOpen = false;
                                    mWhiteBallPocketed = false;
                                    if (mPlayMode == 2 && mIHitLastTime)
                                    {
                                        mEditor.putInt("whose_turn", mSharedPrefs.getInt("oppo_number", 0));
                                        mEditor.commit();
                                        send(gameState());
                                    }
                                    playSound("DING");
                                }
                            });
                            mDialog.show ();
                        }
                    });
                }
                else if ((i == 1) && (mPlayMode == 1 && mNumPocketedBalls != 14 ||
                                    mPlayMode == 2 && mSharedPrefs.getInt ("blue_ball_player", 0) == 0 ||
                                    mPlayMode == 2 &&
                                    mSharedPrefs.getInt ("blue_ball_player", 0) == mSharedPrefs.getInt("my_number",0) &&
                                    mBluePocketedBalls != 7 || mPlayMode == 2 &&
                                    mSharedPrefs.getInt ("blue_ball_player", 0) == mSharedPrefs.getInt("oppo_number",0) &&
                                    mRedPocketedBalls != 7))
                {
                    // Black ball pocketed too early. && binds tighter than ||. Solo mode needs all
                    // 14 coloured balls down (16 minus white and black). In two-player mode it is
                    // too early while no colour is assigned; after that this player's colour needs
                    // all 7: blue when this player is the blue player, red when the opponent is.
                    playSound ("WHITE");
                    mBalls[i].xSpeed = 0;
                    mBalls[i].zSpeed = 0;
                    mBalls[i].X0 = mCircles[k].X0;
                    mBalls[i].Z0 = mCircles[k].Z0;
                    // Counted as pocketed: as the latest pocketed ball it stays drawn on the
                    // pocket, but no pocket check sees it again until the game is reset.
                    mBalls[i].orderPocketed = ++mNumPocketedBalls;

                    // Can't pocket the black ball until all the others are pocketed.  I lost!
                    if (mPlayMode == 2 && mIHitLastTime)
                    {
                        // In two-player mode the shooter records the opponent as winner and sends
                        // that; the other device sees the winner through restoreState.
                        mEditor.putInt ("winner", mSharedPrefs.getInt("oppo_number", 0));
                        mEditor.commit ();
                        send (gameState ());
                    }

                    runOnUiThread (new Runnable ()
                    {
                        public void run ()
                        {
                            mDialog = new AlertDialog.Builder (mActivity)
                                    .setTitle ("Game Over!")
                                    .setMessage ("You cannot pocket the black ball before all the other balls.  Please try again!")
                                    .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                            {
                                                public void onClick (DialogInterface dialog, int which)
                                                { }
                                            }
                                    ).create ();
                            mDialog.setOnKeyListener (new DialogInterface.OnKeyListener ()
                            {
                                @Override
                                public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
                                {
                                    Log.i (ROU, "onKey called");
                                    mDialog.dismiss ();
                                    return true;
                                }
                            });
                            mDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
                            {
                                @Override
                                public void onDismiss (DialogInterface dialog)
                                {
                                    reset_game (2);
                                    mAnAlertDialogIsOpen = false;
                                    mBlackBallPocketed = false;
                                    if (mPlayMode == 2 && mIHitLastTime)
                                    {
                                        send(gameState());
                                    }
                                }
                            });
                            // The loss dialog and its flags only appear on the device that made
                            // the shot; a received replay shows nothing here.
                            if (mIHitLastTime)
                            {
                                mAnAlertDialogIsOpen = true;
                                mBlackBallPocketed = true;
                                mDialog.show ();
                            }
                        }
                    });
                }
                else
                {
                    // A ball counts as red when its red channel is above 0.9; the black ball reads
                    // as not red but is left out of the colour counts below.
                    boolean isItRedBall;
                    // If a colored ball is pocketed
                    if (mBalls[i].color[0] > .9) isItRedBall = true;
                    else isItRedBall = false;
                    // Only the first colour pocketed by this device's own shot decides the turn.
                    // With my_number 1, oppo_number 2 and no colours yet, pocketing red makes
                    // player 2 blue; then red is this player's colour and whose_turn becomes 1.
                    if (i != 1 && mPlayMode == 2 && mIHitLastTime && ! mTurnDecided)
                    {
                        if (mSharedPrefs.getInt ("blue_ball_player", 0) == 0)
                        {
                            if (isItRedBall)
                                mEditor.putInt ("blue_ball_player", mSharedPrefs.getInt ("oppo_number", 0));
                            else
                                mEditor.putInt ("blue_ball_player", mSharedPrefs.getInt ("my_number", 0));
                            mEditor.commit ();
                        }

                        if ((mSharedPrefs.getInt ("blue_ball_player", 0) == mSharedPrefs.getInt ("my_number", 0) && ! isItRedBall) || (mSharedPrefs.getInt ("blue_ball_player", 0) == mSharedPrefs.getInt ("oppo_number", 0) && isItRedBall))
                            mEditor.putInt ("whose_turn", mSharedPrefs.getInt("my_number", 0));
                        else
                            mEditor.putInt ("whose_turn", mSharedPrefs.getInt("oppo_number", 0));
                        mEditor.commit ();

                        send (gameState ());
                        mTurnDecided = true; // the first pocket of a shot decides the turn
                    }
                    // and fly away
                    playSound ("POCKET");
                    mBalls[i].xSpeed = 0;
                    mBalls[i].X0 = mCircles[k].X0;
                    // A pocketed ball is held on the pocket centre and given a downward speed of
                    // 0.1 per step, so it sinks below the table while it is the latest one.
                    mBalls[i].ySpeed = -0.1;
                    mBalls[i].zSpeed = 0;
                    mBalls[i].Z0 = mCircles[k].Z0;
                    float[] red_pocket_circle_color = {0.4f, 0.0f, 0.0f, 1.0f};
                    float[] blue_pocket_circle_color = {0.0f, 0.0f, 0.4f, 1.0f};
                    ++mNumPocketedBalls;
                    if (i != 1) {
                        if (isItRedBall) {
                            ++mRedPocketedBalls;
                            // The marker disc of the same pocket, index k + 6, takes the pocketed
                            // ball's colour.
                            mCircles[k + 6].color = red_pocket_circle_color;
                        } else {
                            ++mBluePocketedBalls;
                            mCircles[k + 6].color = blue_pocket_circle_color;
                        }
                    }
                    mBalls[i].orderPocketed = mNumPocketedBalls;
                    update_visuals ();
                    // If the black ball is pocketed
                    if (i == 1)
                    {
                        playSound ("WIN");
                        final int tempCurrentLevel = mCurrentLevel;
                        ++mCurrentLevel;
                        if (mCurrentLevel > mNumLevels)
                        {
                            mCurrentLevel = mNumLevels;
                            if (mPlayMode == 2 && mIHitLastTime)
                            {
                                mEditor.putInt ("winner", mSharedPrefs.getInt("my_number", 0));
                                mEditor.commit ();
                                send (gameState ());
                            }
                            runOnUiThread (new Runnable ()
                            {
                                public void run ()
                                {
                                    String message = "You've accomplished an 8 ball pool game in " + mNumHits + " hits!  Now you're officially a baller!  ";
                                    if (mPlayMode == 2 && mIHitLastTime)
                                        message = "You've won the 8 ball pool game!  Now you're officially a baller!  ";
                                    mDialog = new AlertDialog.Builder (mActivity)
                                            .setTitle ("Congratulations!")
                                            .setMessage (message)
                                            .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                                    {
                                                        public void onClick (DialogInterface dialog, int which)
                                                        { }
                                                    }
                                            ).create ();
                                    mDialog.setOnKeyListener (new DialogInterface.OnKeyListener ()
                                    {
                                        @Override
                                        public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
                                        {
                                            Log.i (ROU, "onKey called");
                                            mDialog.dismiss ();
                                            return true;
                                        }
                                    });
                                    mDialog.setOnDismissListener (new DialogInterface.OnDismissListener ()
                                    {
                                        @Override
                                        public void onDismiss (DialogInterface dialog)
                                        {
                                            reset_game (3);
                                            mAnAlertDialogIsOpen = false;
                                            mBlackBallPocketed = false;
                                            if (mPlayMode == 2 && mIHitLastTime)
                                            {
                                                send (gameState ());
                                            }
                                        }
                                    });
                                    if (mIHitLastTime)
                                    {
                                        mAnAlertDialogIsOpen = true;
                                        mBlackBallPocketed = true;
                                        mDialog.show ();
                                    }
                                }
                            });
                        }
                        // The best hits are saved for the level just finished before the hit
                        // counter is cleared.
                        if (mCurrentLevel > mMaxLevelAchieved) mMaxLevelAchieved = mCurrentLevel;
                        save_state (tempCurrentLevel);
                        for (int l=0; l<mNumLevels; ++l)
                            mSharedPrefs.getInt ("level_"+(l+1)+"_hits", 1000);
                        mNumHits = 0;
                        System.out.println ("tempCurrentLevel " + tempCurrentLevel);
                        System.out.println ("mCurrentLevel " + mCurrentLevel);
                    }
                }
            }

        }

        // Below 0.01 the balls count as stopped; a residual between 0.0001 and 0.01 is zeroed in x
        // and z so balls do not creep.
        if (kin_energy > 0.01)
        {
            mBallsAreMoving = true;
        }
        else
        {
            mBallsAreMoving = false;
            if (kin_energy > 0.0001)
            {
                for (int w = 0; w < mNumBalls; ++w)
                {
                    mBalls[w].xSpeed = 0;
                    mBalls[w].zSpeed = 0;
                }
            }
        }
        // Move the eye towards the white ball
        if ((mWhiteBallPocketed) || (!mBallsAreMoving))
        {
            // The camera moves 10% of the remaining gap to the white ball each step and snaps when
            // the gap is under 0.05. From a gap of 20, about 57 steps are needed, since 0.9 to the
            // 57th times 20 is under 0.05.
            if (Math.abs(eyePosition[0] - mBalls[0].X0) + Math.abs(eyePosition[2] - mBalls[0].Z0) > 0.05)
            {
                mEyeIsMoving = true;
                eyePosition[0] = 0.9f * eyePosition[0] + (1 - 0.9f) * mBalls[0].X0;
                eyePosition[2] = 0.9f * eyePosition[2] + (1 - 0.9f) * mBalls[0].Z0;
            }
            else
            {
                mEyeIsMoving = false;
                eyePosition[0] = mBalls[0].X0;
                eyePosition[2] = mBalls[0].Z0;
            }
        }
        // mWait is true while the camera is not on the white ball; only a change of it refreshes
        // the text and runs the settle check.
        boolean wait = Math.abs (eyePosition[0] - mBalls[0].X0) + Math.abs (eyePosition[2] - mBalls[0].Z0) > 0.0001;
        if (mWait != wait)
        {
            mWait = wait;

            update_visuals ();

            // When the scene settles after a shot (more than 20 steps since it, no foul or
            // game-over dialog pending), the turn passes to the opponent in two-player mode and a
            // ding plays. If a pocket in this shot already set whose_turn, no hand-over happens;
            // the settled state is still sent.
            if (!mWait && !mBallsAreMoving && mNumFrame > 20 && ! mWhiteBallPocketed && ! mBlackBallPocketed)
            {
                // In case that the last action was a hit and not an eye move, then go ahead and transfer the control to the oppo
                if (mPlayMode == 2 && mIHitLastTime)
                {
                    if (! mTurnDecided)
                        mEditor.putInt("whose_turn", mSharedPrefs.getInt("oppo_number", 0));
                    mEditor.commit();
                    send(gameState ());
                }
                playSound ("DING");
            }
        }
    }

    /**
     * Resolves contact between ball k and ball i at centre distance len. Both move apart along the
     * line of centres to 1.02 times the touching distance, half the overlap each. Then a speed dp
     * is moved along the normal from k to i, and all four speed components are rescaled so the
     * summed squared speed is as before.
     */
    public void collision_resolver (int k, int i, double len)
    {
        double n_x = (mBalls[i].X0 - mBalls[k].X0)/len;
        double n_y = (mBalls[i].Z0 - mBalls[k].Z0)/len;

        // For radii 1 and len 1.9 this gives 2.04 - 1.9 = 0.14, so each ball moves 0.07 and the
        // new distance is 2.04.
        double penetration = (mBalls[i].R + mBalls[k].R)*1.02;
        penetration -= len;

        // separate the balls
        mBalls[k].X0 -= n_x * 0.5 * penetration;
        mBalls[k].Z0 -= 0.5 * n_y * penetration;
        mBalls[i].X0 += n_x * 0.5 * penetration;
        mBalls[i].Z0 += 0.5 * n_y * penetration;

        double old_energy = Math.pow (mBalls[k].xSpeed,2) + Math.pow (mBalls[k].zSpeed,2) + Math.pow (mBalls[i].xSpeed,2) + Math.pow (mBalls[i].zSpeed,2);

        double dp = mBalls[k].xSpeed*n_x + mBalls[k].zSpeed*n_y;
        // dp is k's speed toward i; when it is below the overlap value, as when k is still or
        // moving away, a push of twice that value is used so the pair still separates.
        if (dp < penetration)
            dp = 2*penetration;

        mBalls[k].xSpeed = mBalls[k].xSpeed - dp*n_x;
        mBalls[k].zSpeed = mBalls[k].zSpeed - dp*n_y;
        mBalls[i].xSpeed += dp*n_x;
        mBalls[i].zSpeed += dp*n_y;

        // keep the total kinetic energy unchanged
        double new_coef = Math.sqrt(old_energy/(Math.pow (mBalls[k].xSpeed,2) + Math.pow (mBalls[k].zSpeed,2) + Math.pow (mBalls[i].xSpeed,2) + Math.pow (mBalls[i].zSpeed,2)));

        mBalls[k].xSpeed = mBalls[k].xSpeed*new_coef;
        mBalls[k].zSpeed = mBalls[k].zSpeed*new_coef;
        mBalls[i].xSpeed = mBalls[i].xSpeed*new_coef;
        mBalls[i].zSpeed = mBalls[i].zSpeed*new_coef;
    }

    /**
     * Plays a named effect once at full volume, with WALL at 0.2; nothing happens before
     * init_sounds or while muted. The name is upper-cased for the map lookup.
     */
    public static void playSound (String soundName)
    {
        if (soundPool == null || soundPoolMap == null || mMute) return;

        float volume = 1;
        if ("WALL".equals (soundName.toUpperCase ())) volume = 0.2f;

        int songId = soundPool.play (soundPoolMap.get (soundName.toUpperCase()), volume, volume, 1, 0, 1f);

        // play returns 0 when the sample could not be played, as when it has not finished loading.
        if (songId == 0)
            System.out.println ("Sound could not be played!");
    }

    /**
     * Stores hits, current level and best level, and keeps the lowest non-zero hit count per
     * level, starting from 1000. Best 1000 with 23 hits stores 23; a later 30 leaves it at 23.
     */
    public void save_state (int current_level)
    {
        SharedPreferences.Editor editor = mSharedPrefs.edit ();
        editor.putInt ("number_of_hits", mNumHits);
        editor.putInt ("current_level", mCurrentLevel);
        editor.putInt ("max_level_achieved", mMaxLevelAchieved);
        int bestHits = mSharedPrefs.getInt ("level_" + current_level + "_hits", 1000);

        if (mNumHits > 0 && mNumHits < bestHits)
            editor.putInt ("level_" + current_level + "_hits", mNumHits);

        editor.commit ();
    }

    /**
     * Builds the only level: the white ball at (0, -20) and fifteen balls racked in rows at z =
     * 20, 22, 24, 26 and 28 holding 1 to 5 balls, with the black ball in the middle of the third
     * row. Seven red and seven blue balls alternate, matching the 7-per-colour rule in draw_balls.
     */
    protected void load_level (int level)
    {
        mNumLevels = 1;
        // Any level above 1 becomes 1; a level of 0 or less fails the check below and returns
        // before any ball is made.
        level = (level>1) ? 1 : level;

        mNumPocketedBalls = 0;
        mHasMovingWalls = false;

        update_visuals ();

        // The camera returns to the white ball's start so the new rack is seen from behind the
        // white ball.
        eyePosition = new float[] { 0.0f, 0.0f, -W/2 };

        final float[] white_color = { 1.0f, 1.0f, 1.0f, 1.0f };
        final float[] red_color = { 1.0f, 0.0f, 0.0f, 1.0f };
        final float[] blue_color = { 0.0f, 0.0f, 1.0f, 1.0f };
        final float[] black_color = { 0.0f, 0.0f, 0.0f, 1.0f };

        if (level - 1 != 0) return;

        mNumBalls = 16;
        mNumWalls = 0;

        mBalls = new Ball[mNumBalls];
        // Arguments are the start speeds, x and z fractions of W, radius and colour: (0, -0.5)
        // puts the white ball at z = -20. Within a row, balls are 0.08 W = 3.2 apart; between
        // rows, 1.6 across and 2 along, a centre distance of about 2.56, so no two radius-1 balls
        // touch at the start.
        mBalls[0] = new Ball(0,0,0,-0.5, 1.0f, white_color);
        mBalls[1] = new Ball(0,0,0, 0.6, 1.0f, black_color);  // black
        mBalls[2] = new Ball(0,0,0, 0.5, 1.0f, red_color);   // red
        mBalls[3] = new Ball(0,0,0.04, 0.55, 1.0f, blue_color);   // blue
        mBalls[4] = new Ball(0,0,-0.04,0.55, 1.0f, red_color);   // red
        mBalls[5] = new Ball(0,0,-0.08,0.6, 1.0f, blue_color);   // blue
        mBalls[6] = new Ball(0,0,0.08, 0.6, 1.0f, red_color);   // red
        mBalls[7] = new Ball(0,0,0.12, 0.65, 1.0f, blue_color);   // blue
        mBalls[8] = new Ball(0,0,0.04, 0.65, 1.0f, red_color);   // red
        mBalls[9] = new Ball(0,0,-0.04, 0.65, 1.0f, blue_color);   // blue
        mBalls[10] = new Ball(0,0,-0.12,0.65, 1.0f, red_color);   // red
        mBalls[11] = new Ball(0,0,0.16, 0.7, 1.0f, blue_color);   // blue
        mBalls[12] = new Ball(0,0,0.08, 0.7, 1.0f, red_color);   // red
        mBalls[13] = new Ball(0,0,0,    0.7, 1.0f, blue_color);   // blue
        mBalls[14] = new Ball(0,0,-0.08,0.7, 1.0f, red_color);   // red
        mBalls[15] = new Ball(0,0,-0.16,0.7, 1.0f, blue_color);   // blue
    }

}

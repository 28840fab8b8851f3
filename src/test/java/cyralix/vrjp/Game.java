package cyralix.vrjp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The game as the host starts it: the manifest's launcher activity, built by Robolectric, with
 * its frames run by idling the main looper.
 */
final class Game
{
    /** Pocket 0 is at (18.5, 38.5); a ball shot along +z from (18.5, 33) knocks one at 35.5 in. */
    static final float[] WHITE_BEHIND = { 0, 18.5f, 33 };

    /** The activity's static fields as a new process has them, taken before the first launch. */
    private static Map<Field, Object> freshStatics;

    final ActivityController<? extends TreasureHuntActivity> controller;
    final TreasureHuntActivity activity;

    private Game (ActivityController<? extends TreasureHuntActivity> controller)
    {
        this.controller = controller;
        this.activity = controller.get ();
    }

    /**
     * Starts the launcher activity. The game keeps its state in static fields and ends its process
     * in onDestroy, so each launch puts them back as a new process would find them.
     */
    static Game launch () throws Exception
    {
        if (freshStatics == null)
        {
            freshStatics = new HashMap<> ();
            for (Field f : TreasureHuntActivity.class.getDeclaredFields ())
                if (Modifier.isStatic (f.getModifiers ()) && ! Modifier.isFinal (f.getModifiers ()))
                {
                    f.setAccessible (true);
                    freshStatics.put (f, f.get (null));
                }
        }
        for (Map.Entry<Field, Object> e : freshStatics.entrySet ())
            e.getKey ().set (null, e.getValue ());

        Intent intent = RuntimeEnvironment.getApplication ().getPackageManager ().getLaunchIntentForPackage ("cyralix.vrjp");
        Class<? extends TreasureHuntActivity> launcher = Class.forName (intent.getComponent ().getClassName ()).asSubclass (TreasureHuntActivity.class);
        return new Game (Robolectric.buildActivity (launcher, intent).setup ());
    }

    /** Runs the frames that fall in the given time. */
    void run (long millis)
    {
        shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
    }

    /** Runs frames until the condition holds, failing after 20 s of game time. */
    void runUntil (String what, BooleanSupplier condition)
    {
        for (int i = 0; i < 1200 && ! condition.getAsBoolean (); ++i)
            run (17);
        if (! condition.getAsBoolean ())
            throw new AssertionError ("never: " + what);
    }

    /** Runs frames until the balls stand and the eye is on the white ball. */
    void settle ()
    {
        run (17);
        runUntil ("the table settles", () -> ! (flag ("mWait") || flag ("mBallsAreMoving") || flag ("mEyeIsMoving")));
    }

    private static boolean flag (String name)
    {
        try
        {
            return (Boolean) get (null, name);
        }
        catch (Exception e)
        {
            throw new AssertionError (e);
        }
    }

    SharedPreferences prefs ()
    {
        return activity.getSharedPreferences ("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Puts balls in place as an opponent's state would, through the preferences that restoreState()
     * reads: each change is {ball, x, z} or {ball, x, z, order pocketed}; the others stay.
     */
    void place (float[]... changes) throws Exception
    {
        SharedPreferences.Editor editor = prefs ().edit ();
        TreasureHuntActivity.Ball[] balls = balls ();
        for (int i = 0; i < balls.length; ++i)
        {
            editor.putFloat ("balls_" + i + "_X0", balls[i].X0).putFloat ("balls_" + i + "_Y0", balls[i].Y0);
            editor.putFloat ("balls_" + i + "_Z0", balls[i].Z0).putInt ("balls_" + i + "_OP", balls[i].orderPocketed);
        }
        for (float[] c : changes)
        {
            editor.putFloat ("balls_" + (int) c[0] + "_X0", c[1]).putFloat ("balls_" + (int) c[0] + "_Z0", c[2]);
            editor.putInt ("balls_" + (int) c[0] + "_OP", c.length > 3 ? (int) c[3] : 0);
        }
        editor.commit ();
        TreasureHuntActivity.restoreState ();
    }

    /** Taps the VR view. */
    void tap ()
    {
        long now = SystemClock.uptimeMillis ();
        activity.findViewById (R.id.cardboard_view).dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.findViewById (R.id.cardboard_view).dispatchTouchEvent (MotionEvent.obtain (now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        run (0);
    }

    String status ()
    {
        return ((TextView) activity.findViewById (R.id.textView)).getText ().toString ();
    }

    SeekBar slider ()
    {
        return activity.findViewById (R.id.seekBar);
    }

    static TreasureHuntActivity.Ball[] balls () throws Exception
    {
        return (TreasureHuntActivity.Ball[]) get (null, "mBalls");
    }

    /** The title of the dialog on screen, or null. */
    static String dialogTitle ()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
        return dialog != null && dialog.isShowing () ? shadowOf (dialog).getTitle ().toString () : null;
    }

    /** A private field of the activity (static where owner is null) or of the stand-in engine. */
    static Object get (Object owner, String name) throws Exception
    {
        Field f = (owner == null ? TreasureHuntActivity.class : owner.getClass ()).getDeclaredField (name);
        f.setAccessible (true);
        return f.get (owner);
    }
}

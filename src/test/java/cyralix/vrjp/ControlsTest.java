/*
 * Checks that media keys and a gamepad drive the shot: media next and previous move the slider in
 * steps of 10 between 0 and 100, its position sets the white ball's speed at the next shot, and
 * fire, direction keys and a joystick's vertical axis reach the same controls. Each test launches
 * a fresh game, taps once to close the help, then sends events straight to the activity.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class ControlsTest
{
    // Sends only a key-down, as BluetoothInputController does; the result tells whether the
    // activity consumed the key.
    private static boolean press (Game game, int keyCode)
    {
        return game.activity.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, keyCode));
    }

    private static double whiteSpeed () throws Exception
    {
        TreasureHuntActivity.Ball white = Game.balls ()[0];
        // The length of the (xSpeed, zSpeed) vector, so the shot's direction does not change the
        // value.
        return Math.hypot (white.xSpeed, white.zSpeed);
    }

    @Test
    public void mediaKeysMoveTheSliderWhichSetsTheShotSpeed () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();
        press (game, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals (1.0, whiteSpeed (), 1e-6);
        game.settle ();

        // One press is 10, so five presses take 50 to 100 and the sixth checks that the slider
        // stays there; 100 gives 2.0, twice the speed at 50.
        for (int i = 0; i < 6; ++i)
            press (game, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals (100, game.slider ().getProgress ());
        press (game, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals (2.0, whiteSpeed (), 1e-6);

        // Ten presses take 100 to 0; the eleventh checks that it stays at 0.
        for (int i = 0; i < 11; ++i)
            press (game, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals (0, game.slider ().getProgress ());
    }

    // Builds a one-pointer ACTION_MOVE from SOURCE_JOYSTICK with only AXIS_Y set, the two things
    // onGenericMotionEvent checks before reading the axis.
    private static boolean stick (Game game, float y)
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties ();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords ();
        coords.setAxisValue (MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis ();
        MotionEvent event = MotionEvent.obtain (now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        return game.activity.dispatchGenericMotionEvent (event);
    }

    @Test
    public void aBluetoothControllerShootsAndSetsTheSpeed () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();
        assertTrue (press (game, KeyEvent.KEYCODE_BUTTON_A));
        game.run (0);
        assertTrue (game.status ().startsWith ("1 hits"));

        assertTrue (press (game, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals (60, game.slider ().getProgress ());
        assertTrue (press (game, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals (50, game.slider ().getProgress ());

        // Both values are past half way up and both are consumed, but only the first acts, so 50
        // becomes 60 once.
        assertTrue (stick (game, -1));
        assertTrue (stick (game, -0.9f));
        assertEquals (60, game.slider ().getProgress ());
        // Back to 0 releases the stick, so the push down to 1 acts and takes 60 back to 50.
        stick (game, 0);
        stick (game, 1);
        assertEquals (50, game.slider ().getProgress ());

        // A key outside the fire and direction keys is not consumed.
        assertFalse (press (game, KeyEvent.KEYCODE_VOLUME_UP));
    }
}

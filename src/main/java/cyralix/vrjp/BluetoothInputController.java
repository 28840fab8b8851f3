package cyralix.vrjp;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Maps a Bluetooth gamepad or VR remote onto the game's controls by handing the activity the media
 * key it already answers: a fire button is play/pause (shoot), up or right is next (faster), down
 * or left is previous (slower). A joystick's vertical axis pushed past half way acts once per push.
 */
public class BluetoothInputController
{
    private final Activity m_activity;
    private boolean m_stickPushed = false;

    public BluetoothInputController (Activity activity)
    {
        m_activity = activity;
    }

    /**
     * Returns false, leaving the key to the system, for keys other than the fire and direction
     * keys.
     */
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        switch (event.getKeyCode ())
        {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return sendMediaKey (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return sendMediaKey (KeyEvent.KEYCODE_MEDIA_NEXT);
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return sendMediaKey (KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            default:
                return false;
        }
    }

    /**
     * Consumes joystick moves; a push up (negative y) is next, a push down is previous. The stick
     * must come back under half way before it acts again.
     */
    public boolean onGenericMotionEvent (MotionEvent event)
    {
        if (! event.isFromSource (InputDevice.SOURCE_JOYSTICK) || event.getAction () != MotionEvent.ACTION_MOVE)
            return false;

        float y = event.getAxisValue (MotionEvent.AXIS_Y);
        if (Math.abs (y) <= 0.5f)
            m_stickPushed = false;
        else if (! m_stickPushed)
        {
            m_stickPushed = true;
            sendMediaKey (y < 0 ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
        return true;
    }

    /**
     * Forgets a joystick push in progress.
     */
    public void reset ()
    {
        m_stickPushed = false;
    }

    private boolean sendMediaKey (int keyCode)
    {
        return m_activity.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, keyCode));
    }
}

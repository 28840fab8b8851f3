/*
 * Robolectric tests that launch the game and drive its options menu, its on-screen button row and
 * its audio. Each test acts through menu clicks, button clicks or taps. It then checks the intents
 * the activity started, the sound pool's record of playbacks, and the text and colours the views
 * show. The intent helpers read started activities in order, so each click that opens a chooser or
 * the store page must be checked before the next such click. Otherwise a check reads the wrong
 * intent.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith (RobolectricTestRunner.class)
public class UiTest
{
    // The address that the mail text, Rate and Leave Comment must all point to.
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=cyralix.vrjp";

    /** The intent that the last started chooser offers. */
    private static Intent chosen (Game game)
    {
        // Takes the oldest started intent not yet read. A chooser carries the intent it offers in
        // EXTRA_INTENT, which is unwrapped below.
        Intent chooser = shadowOf (game.activity).getNextStartedActivity ();
        assertEquals (Intent.ACTION_CHOOSER, chooser.getAction ());
        return chooser.getParcelableExtra (Intent.EXTRA_INTENT);
    }

    private static void assertStorePageOpened (Game game)
    {
        Intent view = shadowOf (game.activity).getNextStartedActivity ();
        assertEquals (Intent.ACTION_VIEW, view.getAction ());
        assertEquals (STORE_PAGE, view.getData ().toString ());
    }

    private static ShadowSoundPool sounds () throws Exception
    {
        return shadowOf ((SoundPool) Game.get (null, "soundPool"));
    }

    /** Plays a ding through the game and tells whether it was heard. */
    private static boolean dingIsHeard () throws Exception
    {
        // Clearing the record first keeps a sound played by an earlier step from making the check
        // pass.
        sounds ().clearPlayed ();
        TreasureHuntActivity.playSound ("DING");
        return sounds ().wasResourcePlayed (R.raw.ding1);
    }

    @Test
    public void theOptionsMenuMailsRatesMutesAndShares () throws Exception
    {
        Game game = Game.launch ();
        MenuItem mute = shadowOf (game.activity).getOptionsMenu ().findItem (R.id.menuMute);

        shadowOf (game.activity).clickMenuItem (R.id.menuEmailFriends);
        Intent mail = chosen (game);
        assertEquals ("message/rfc822", mail.getType ());
        assertTrue (mail.getStringExtra (Intent.EXTRA_TEXT).contains (STORE_PAGE));

        shadowOf (game.activity).clickMenuItem (R.id.menuLeaveComment);
        assertStorePageOpened (game);

        // The item is passed straight to onOptionsItemSelected so its checked state can be read
        // after each toggle. Two calls bring mute back to off, and the ding is heard again.
        game.activity.onOptionsItemSelected (mute);
        assertTrue (mute.isChecked ());
        assertFalse (dingIsHeard ());
        game.activity.onOptionsItemSelected (mute);
        assertFalse (mute.isChecked ());
        assertTrue (dingIsHeard ());

        shadowOf (game.activity).clickMenuItem (R.id.menuShare);
        Intent share = chosen (game);
        assertEquals (Intent.ACTION_SEND, share.getAction ());
        assertEquals ("text/plain", share.getType ());
    }

    private static Button button (Game game, String text)
    {
        ViewGroup row = game.activity.findViewById (R.id.buttons);
        // Finds the button in the buttons row by its label. If no label matches it throws
        // AssertionError naming the text, so a renamed button fails with a clear message.
        for (int i = 0; i < row.getChildCount (); ++i)
            if (((Button) row.getChildAt (i)).getText ().toString ().equals (text))
                return (Button) row.getChildAt (i);
        throw new AssertionError ("no button " + text);
    }

    private static int backgroundColor (View view)
    {
        // Compares the background by the colour of its top-left pixel, so a single-colour bitmap
        // matches one Color.rgb value.
        return ((BitmapDrawable) view.getBackground ()).getBitmap ().getPixel (0, 0);
    }

    /** Answers the confirmation on screen, checking its question. */
    private static void confirm (Game game, String question)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
        assertEquals (question, shadowOf (dialog).getMessage ().toString ());
        // Clicks the positive button only after the message has matched, so a wrong dialog fails
        // before it is answered.
        dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
        game.run (0);
    }

    @Test
    public void theOnScreenButtonsWork () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();

        Button sound = button (game, "Sound");
        sound.performClick ();
        // The first click mutes, and the ding goes unheard. The second click unmutes and gives a
        // different colour.
        assertEquals (Color.rgb (150, 30, 30), backgroundColor (sound));    // ic_speaker
        assertFalse (dingIsHeard ());
        sound.performClick ();
        assertEquals (Color.rgb (30, 110, 50), backgroundColor (sound));    // ic_mute
        assertTrue (dingIsHeard ());

        button (game, "Share").performClick ();
        assertEquals ("text/plain", chosen (game).getType ());
        button (game, "Rate").performClick ();
        assertStorePageOpened (game);

        // One tap, once the table settles, counts as one hit. Restart must set the count back to 0
        // and the first ball's Z0 to -20.
        game.tap ();
        game.settle ();
        assertEquals ("1 hits, 0 pocketed", game.status ());
        button (game, "Restart").performClick ();
        confirm (game, "Are you sure you want to restart this game?");
        assertEquals ("0 hits, 0 pocketed", game.status ());
        assertEquals (-20, Game.balls ()[0].Z0, 0);

        button (game, "Help").performClick ();
        assertEquals ("How to play VR Pool", Game.dialogTitle ());
        game.tap ();

        button (game, "Exit").performClick ();
        confirm (game, "Are you sure you want to leave the game?");
        assertTrue (game.activity.isFinishing ());
    }

    @Test
    public void soundsLoadMusicLoopsAndTheAudioFollowsTheActivity () throws Exception
    {
        Game game = Game.launch ();
        sounds ().notifyResourceLoaded (R.raw.background, true);
        // A loop value of -1 makes SoundPool repeat the music until it is stopped.
        assertEquals (-1, sounds ().getResourcePlaybacks (R.raw.background).get (0).loop);
        // Names and resources pair by index, so POCKET must play golf1.
        String[] names = { "COLLISION", "WALL", "WIN", "WHITE", "POCKET" };
        int[] resources = { R.raw.collision, R.raw.wall, R.raw.win, R.raw.white, R.raw.golf1 };
        for (int i = 0; i < names.length; ++i)
        {
            TreasureHuntActivity.playSound (names[i]);
            assertTrue (names[i], sounds ().wasResourcePlayed (resources[i]));
        }

        Object engine = Game.get (game.activity, "cardboardAudioEngine");
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds, for soundId to leave -1.
        for (int i = 0; i < 100 && (Integer) Game.get (game.activity, "soundId") == -1; ++i)
            Thread.sleep (50);
        // A positive id shows the engine preloaded the file and created a sound object for it.
        assertTrue ((Integer) Game.get (game.activity, "soundId") > 0);

        // Pausing and resuming through the activity controller must reach the audio engine's
        // paused flag.
        game.controller.pause ();
        assertTrue ((Boolean) Game.get (engine, "paused"));
        game.controller.resume ();
        assertFalse ((Boolean) Game.get (engine, "paused"));

        // Muted, the music does not start when it has loaded.
        game.tap ();
        button (game, "Sound").performClick ();
        sounds ().clearPlayed ();
        // A second load notification, sent after muting and clearing the record, must not start
        // the music.
        sounds ().notifyResourceLoaded (R.raw.background, true);
        assertFalse (sounds ().wasResourcePlayed (R.raw.background));
    }
}

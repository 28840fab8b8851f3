/*
 * Checks a first launch: slider at 50, no hits, and the help dialog, which a tap closes; a second
 * launch after a stop shows no help.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchShowsTheTableAndTheHelpOnTheFirstStartOnly () throws Exception
    {
        Game game = Game.launch ();
        assertEquals (50, game.slider ().getProgress ());
        assertEquals ("0 hits, 0 pocketed", game.status ());
        assertEquals ("How to play VR Pool", Game.dialogTitle ());

        game.tap ();
        assertNull (Game.dialogTitle ());
        game.controller.pause ().stop ();

        Game.launch ();
        assertNull (Game.dialogTitle ());
    }
}

/*
 * Plays a two-player game against a loopback HTTP server that records each decoded post. Before
 * each launch, the preferences make this player number 1 against number 2, give it the turn and
 * point server_url at the server. Tests check the states sent at launch, at a shot, at a pocket
 * and when the table settles, the turn passing, the first pocket choosing colours, the black ball
 * losing the game, a failed send, and states received through the push broadcast.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith (RobolectricTestRunner.class)
public class TwoPlayerTest
{
    /** The posts that reach the test's server, decoded. */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<> ();
    private HttpServer server;

    @Before
    public void pairWithPlayerTwo () throws Exception
    {
        // Port 0 lets the system pick a free port, read back for server_url.
        server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
        server.createContext ("/send", exchange ->
        {
            // The body is URL-decoded so patterns can match the plain message; status 200 with
            // length -1, no body, is what ServerUtilities.send accepts.
            posts.add (URLDecoder.decode (new String (exchange.getRequestBody ().readAllBytes (), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders (200, -1);
            exchange.close ();
        });
        server.start ();
        RuntimeEnvironment.getApplication ().getSharedPreferences ("MyPrefsFile", Context.MODE_PRIVATE).edit ()
                .putInt ("play_mode", 2).putInt ("my_number", 1).putInt ("oppo_number", 2).putInt ("whose_turn", 1)
                .putString ("server_url", "http://localhost:" + server.getAddress ().getPort () + "/send").commit ();
    }

    @After
    public void stopServer ()
    {
        server.stop (0);
    }

    private String nextPost () throws InterruptedException
    {
        // Posts arrive from another thread, so each wait may take up to 10 seconds.
        String post = posts.poll (10, TimeUnit.SECONDS);
        assertTrue ("nothing was sent", post != null);
        return post;
    }

    @Test
    public void eachShotSendsTheStateAndTheTurnPasses () throws Exception
    {
        Game game = Game.launch ();
        // Launch sends the state: sender 1, opponent 2, turn 1, blue player 0, winner 0, blue 0,
        // red 0, then the white ball's X0 0.0, Y0 -19.0, Z0 -20.0 and order 0.
        assertTrue (nextPost ().matches ("message=state:1:2:1:0:0:0:0:0.0:-19.0:-20.0:0:.*&from=1&to=2"));
        game.tap ();
        game.tap ();
        // The white ball's x and z speed, 0.0 and 1.0, then an empty nickname field.
        assertTrue (nextPost ().contains (":0.0:1.0::&from=1"));    // the white ball's speed, no nickname

        game.settle ();
        // Once the shot settles, the turn field is 2: the opponent shoots next.
        assertTrue (nextPost ().startsWith ("message=state:1:2:2:"));
        assertTrue (game.status ().contains ("It's your opponent's turn."));

        // A resumed game keeps its balls and sends nothing over the opponent's table.
        float whiteZ = Game.balls ()[0].Z0;
        game.controller.pause ().resume ();
        game.run (17);
        assertEquals (whiteZ, Game.balls ()[0].Z0, 0);
        assertNull (posts.poll (1, TimeUnit.SECONDS));
        game.tap ();
        // With the opponent to play, a tap does not shoot: the white ball stays still and the hit
        // count stays 1.
        assertEquals (0, Game.balls ()[0].zSpeed, 0);
        assertEquals (1, Game.get (null, "mNumHits"));

        server.stop (0);
        // With the server stopped and the turn given back, the next shot's send fails.
        game.prefs ().edit ().putInt ("whose_turn", 1).commit ();
        game.tap ();
        // Sleeps between looper runs, up to 100 × 50 ms, so the failure on the sending thread can
        // post its toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast () == null; ++i)
        {
            Thread.sleep (50);
            game.run (0);
        }
        assertEquals ("Game state could not be sent.", ShadowToast.getTextOfLatestToast ());
    }

    @Test
    public void theFirstPocketOfAShotDecidesTheTurnAndTheSettledTableIsSent () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();
        game.place (Game.WHITE_BEHIND, new float[] { 2, 18.5f, 35.5f });    // ball 2 is red
        game.settle ();
        game.tap ();
        game.settle ();
        for (int i = 0; i < 3; ++i)
            nextPost ();    // the start, the shot and the pocket
        // Red went down first: the opponent is blue, and this player, red, shoots again. The
        // settled table, with the red ball counted, is sent too.
        assertTrue (nextPost ().startsWith ("message=state:1:2:1:2:0:0:1:"));
        assertTrue (game.status ().contains ("It's your turn now."));
    }

    @Test
    public void theBlackBallBeforeAnyColourLosesTheGame () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();
        ShadowSoundPool sounds = shadowOf ((SoundPool) Game.get (null, "soundPool"));
        float[] black = { 1, 18.5f, 35.5f };

        // The opponent's shot, played out here: the black ball stops on the pocket, once.
        game.prefs ().edit ().putInt ("whose_turn", 2).putFloat ("balls_0_zSpeed", 1).commit ();
        game.place (Game.WHITE_BEHIND, black);
        game.run (1000);
        // The white sound plays exactly once over 1000 ms, and no dialog opens on the opponent's
        // shot.
        assertEquals (1, sounds.getResourcePlaybacks (R.raw.white).size ());
        assertNull (Game.dialogTitle ());

        // This player's shot: the game is lost to the opponent.
        game.prefs ().edit ().putInt ("whose_turn", 1).putFloat ("balls_0_zSpeed", 0).commit ();
        game.place (Game.WHITE_BEHIND, black);
        game.settle ();
        game.tap ();
        game.runUntil ("game over", () -> "Game Over!".equals (Game.dialogTitle ()));
        // The winner is 2, the opponent's number.
        assertEquals (2, game.prefs ().getInt ("winner", 0));
    }

    /** The opponent's state: its number first, then this player's; ball 2 moved to (5, 5). */
    private static String opponentState (int whoseTurn, int winner) throws Exception
    {
        // Sender 2, receiver 1, the given turn, blue player 0, the given winner, blue 1, red 2.
        StringBuilder state = new StringBuilder ("state:2:1:" + whoseTurn + ":0:" + winner + ":1:2:");
        TreasureHuntActivity.Ball[] balls = Game.balls ();
        for (int i = 0; i < balls.length; ++i)
        {
            float x = i == 2 ? 5 : balls[i].X0, z = i == 2 ? 5 : balls[i].Z0;
            // Four fields per ball, 16 balls, fill fields 8 to 71.
            state.append (x).append (':').append (balls[i].Y0).append (':').append (z).append (':').append (balls[i].orderPocketed).append (':');
        }
        // Fields 72 to 74 are the white ball's speeds and the nickname; the trailing colon adds an
        // empty field, so the split gives 76 fields, more than the 74 the receiver checks for.
        return state.append ("0.0:0.0:Bob:").toString ();
    }

    private static void receive (Game game, String message)
    {
        // Sent with the push service's receive action; run(0) lets the main looper deliver it.
        RuntimeEnvironment.getApplication ().sendBroadcast (new Intent ("com.google.android.c2dm.intent.RECEIVE").putExtra ("message", message));
        game.run (0);
    }

    @Test
    public void theOpponentsStateIsApplied () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();
        receive (game, opponentState (2, 0));
        assertEquals (5, Game.balls ()[2].X0, 0);
        assertEquals (5, Game.balls ()[2].Z0, 0);
        // Turn 2 is the opponent's, so the status shows the counts 1 and 2 and names Bob's turn.
        assertTrue (game.status ().startsWith ("1 blue balls pocketed\n2 red balls pocketed"));
        assertTrue (game.status ().contains ("It's Bob's turn."));

        receive (game, opponentState (1, 0));
        assertTrue (game.status ().contains ("It's your turn now."));

        // Winner 2 is the opponent, so the game ends with a Game Over dialog.
        receive (game, opponentState (1, 2));
        assertEquals ("Game Over!", Game.dialogTitle ());
        assertEquals ("Shoot!  Your opponent just won the game!", shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getMessage ().toString ());
    }
}

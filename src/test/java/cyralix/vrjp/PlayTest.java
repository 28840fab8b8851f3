/*
 * Plays single-player shots and checks their outcomes: a break rolls and stops, a pocketed ball
 * counts, the white ball pocketed is a foul, the black ball ends the game first or wins last, and
 * collisions and cushions behave. Layouts are set with Game.place, which goes through the same
 * preferences an opponent's state uses, and results are read from the balls, status text, dialogs,
 * preferences and sounds.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith (RobolectricTestRunner.class)
public class PlayTest
{
    // The first tap only closes the help, so later taps in a test shoot.
    private static Game start () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();    // closes the help
        return game;
    }

    @Test
    public void aBreakShotRollsAndStopsAndAPocketedBallCounts () throws Exception
    {
        Game game = start ();
        game.tap ();
        game.settle ();
        TreasureHuntActivity.Ball[] balls = Game.balls ();
        // The break counts as having struck ball 2 if it is no longer at (0, 20).
        assertTrue (balls[2].Z0 != 20 || balls[2].X0 != 0);
        for (TreasureHuntActivity.Ball b : balls)
        {
            // Each ball's edge must lie on the cloth, whose x runs from -20 to 20 and z from -40
            // to 40, and each must have stopped.
            assertTrue (Math.abs (b.X0) + b.R <= 20 && Math.abs (b.Z0) + b.R <= 40);
            assertEquals (0, b.xSpeed, 0.01);
        }
        // Once the table settles, the eye is expected over the white ball.
        float[] eye = (float[]) Game.get (null, "eyePosition");
        assertEquals (balls[0].X0, eye[0], 0);
        assertEquals (balls[0].Z0, eye[2], 0);
        assertEquals ("1 hits, 0 pocketed", game.status ());

        // The white ball at (18.5, 33) is 2.5 behind ball 2 at (18.5, 35.5), which is 3 short of
        // pocket 0; every other ball stays where it is.
        game.place (Game.WHITE_BEHIND, new float[] { 2, 18.5f, 35.5f });    // ball 2 is red
        game.settle ();
        game.tap ();
        game.settle ();
        assertEquals ("2 hits, 1 pocketed", game.status ());
        assertEquals (1, balls[2].orderPocketed);
        TreasureHuntActivity.Circle[] circles = (TreasureHuntActivity.Circle[]) Game.get (null, "mCircles");
        // The circle at index 6 is expected to take the colour (0.4, 0, 0, 1) once this red ball
        // is down.
        assertArrayEquals (new float[] { 0.4f, 0, 0, 1 }, circles[6].color, 0);
    }

    @Test
    public void theWhiteBallInAPocketIsAFoulAndComesBack () throws Exception
    {
        Game game = start ();
        // The white ball alone, 2.5 short of pocket 0 along z; an unturned head shoots along +z.
        game.place (new float[] { 0, 18.5f, 36 });
        game.settle ();
        game.tap ();
        game.runUntil ("the foul", () -> "Foul!".equals (Game.dialogTitle ()));
        game.tap ();
        assertNull (Game.dialogTitle ());
        // Closing the foul dialog puts the white ball back on its starting spot (0, -20).
        assertEquals (0, Game.balls ()[0].X0, 0);
        assertEquals (-20, Game.balls ()[0].Z0, 0);
    }

    @Test
    public void theBlackBallBeforeTheOthersEndsTheGame () throws Exception
    {
        Game game = start ();
        game.place (Game.WHITE_BEHIND, new float[] { 1, 18.5f, 35.5f });
        game.settle ();
        game.tap ();
        game.runUntil ("game over", () -> "Game Over!".equals (Game.dialogTitle ()));
        game.tap ();
        // Closing the dialog starts a new game: no hits and the black ball back at (0, 24).
        assertEquals ("0 hits, 0 pocketed", game.status ());
        assertEquals (0, Game.balls ()[1].X0, 0);
        assertEquals (24, Game.balls ()[1].Z0, 0.0001);
    }

    /** Ball 1 (black) in front of the white ball; the 14 others pocketed, 7 of each colour. */
    private static void lastBlackBall (Game game) throws Exception
    {
        // With 7 of each colour counted, only the black ball remains to be pocketed.
        game.prefs ().edit ().putInt ("blue_balls", 7).putInt ("red_balls", 7).commit ();
        float[][] changes = new float[16][];
        changes[0] = Game.WHITE_BEHIND;
        changes[1] = new float[] { 1, 18.5f, 35.5f };
        // Each other ball keeps its spot but is marked pocketed in the order 1 to 14, so the black
        // ball would be the 15th.
        for (int i = 2; i < 16; ++i)
            changes[i] = new float[] { i, Game.balls ()[i].X0, Game.balls ()[i].Z0, i - 1 };
        game.place (changes);
        game.settle ();
        game.tap ();
        game.runUntil ("the win", () -> "Congratulations!".equals (Game.dialogTitle ()));
    }

    @Test
    public void theBlackBallLastWinsAndKeepsTheFewestHits () throws Exception
    {
        Game game = start ();
        lastBlackBall (game);
        assertTrue (shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getMessage ().toString ().contains ("in 1 hits"));
        // A single shot is stored as the best count for level 1; the 1000 default only shows if
        // nothing was stored.
        assertEquals (1, game.prefs ().getInt ("level_1_hits", 1000));
        game.tap ();
        assertEquals ("0 hits, 0 pocketed", game.status ());
        assertEquals (-20, Game.balls ()[0].Z0, 0);

        // This tap shoots, so the second win takes 2 hits, more than the stored best of 1, which
        // therefore stays.
        game.tap ();
        game.settle ();
        lastBlackBall (game);
        assertTrue (shadowOf (ShadowAlertDialog.getLatestAlertDialog ()).getMessage ().toString ().contains ("in 2 hits"));
        assertEquals (1, game.prefs ().getInt ("level_1_hits", 1000));
    }

    @Test
    public void aCollisionKeepsTheSummedSquaredSpeedOfThePair () throws Exception
    {
        Game game = start ();
        TreasureHuntActivity.Ball a = Game.balls ()[2], b = Game.balls ()[3];
        // The centres are hypot(0.5, 1.4) = 1.487 apart, closer than the 2.04 the resolver is
        // expected to push them to.
        a.X0 = 0; a.Z0 = 0; a.xSpeed = 0.3; a.zSpeed = 1.0;
        b.X0 = 0.5f; b.Z0 = 1.4f; b.xSpeed = -0.2; b.zSpeed = 0.1;
        // 0.09 + 1.0 + 0.04 + 0.01 = 1.14, which must be the same after the collision.
        double before = a.xSpeed*a.xSpeed + a.zSpeed*a.zSpeed + b.xSpeed*b.xSpeed + b.zSpeed*b.zSpeed;
        game.activity.collision_resolver (2, 3, Math.hypot (0.5, 1.4));
        assertEquals (before, a.xSpeed*a.xSpeed + a.zSpeed*a.zSpeed + b.xSpeed*b.xSpeed + b.zSpeed*b.zSpeed, 1e-9);
        assertEquals (2.04, Math.hypot (b.X0 - a.X0, b.Z0 - a.Z0), 1e-5);
        // Ball a moves into b along +z faster than b, so b must gain z speed.
        assertTrue (b.zSpeed > 0.1);
    }

    @Test
    public void aCushionTurnsBackOnlyABallMovingIntoIt () throws Exception
    {
        Game game = start ();
        ShadowSoundPool sounds = shadowOf ((SoundPool) Game.get (null, "soundPool"));
        TreasureHuntActivity.Ball white = Game.balls ()[0];
        // restoreState reads this speed for the white ball, set moving +x at x 19.5, toward the
        // cushion at 20.
        game.prefs ().edit ().putFloat ("balls_0_xSpeed", 0.5f).commit ();
        game.place (new float[] { 0, 19.5f, 10 });
        game.run (17);
        assertTrue (white.xSpeed < 0 && white.X0 < 19.5);
        assertTrue (sounds.wasResourcePlayed (R.raw.wall));

        // Past the cushion for its first steps back, but already on its way.
        sounds.clearPlayed ();
        game.prefs ().edit ().putFloat ("balls_0_xSpeed", -0.5f).commit ();
        // At x 20 but already moving -x: it must keep going back and play no wall sound.
        game.place (new float[] { 0, 20, 10 });
        game.run (17);
        assertTrue (white.xSpeed < 0);
        assertFalse (sounds.wasResourcePlayed (R.raw.wall));
    }
}

/*
 * Checks the scene a launch builds and how it reacts: the cube-map texture, the 16 balls on their
 * starting spots, frames that keep coming and a sky box that is the same after a pause; a tap's
 * shot with its hit count, wait notice and vibration; and a head turn read from the rotation
 * sensor turning the shot.
 */
package cyralix.vrjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.FloatBuffer;

@RunWith (RobolectricTestRunner.class)
public class SceneTest
{
    @Test
    public void theSceneIsBuiltAndTheFramesKeepComing () throws Exception
    {
        Game game = Game.launch ();
        assertNotEquals (0, Game.get (game.activity, "mTextureMapHandle"));
        TreasureHuntActivity.Ball[] balls = Game.balls ();
        assertEquals (16, balls.length);
        assertEquals (0, balls[0].X0, 0);
        assertEquals (-20, balls[0].Z0, 0);
        assertEquals (24, balls[1].Z0, 0.0001);
        assertEquals (-6.4, balls[15].X0, 0.0001);
        assertEquals (28, balls[15].Z0, 0.0001);

        // mNumFrame must rise by more than 40 within 500 ms of looper time.
        int frames = (Integer) Game.get (null, "mNumFrame");
        game.run (500);
        assertTrue ((Integer) Game.get (null, "mNumFrame") > frames + 40);

        // After a pause the surface is created again, with the same sky box.
        float corner = ((FloatBuffer) Game.get (game.activity, "cubeVertices")).get (0);
        game.controller.pause ().resume ();
        game.run (17);
        assertEquals (corner, ((FloatBuffer) Game.get (game.activity, "cubeVertices")).get (0), 0);
    }

    @Test
    public void aTapShootsTheWhiteBallAlongTheLookOnlyWhenTheTableIsStill () throws Exception
    {
        Game game = Game.launch ();
        game.tap ();    // closes the help
        assertNull (Game.dialogTitle ());
        assertTrue (game.status ().startsWith ("0 hits"));

        // The second tap shoots: one hit, a wait notice, and a 50 ms vibration.
        game.tap ();
        assertTrue (game.status ().startsWith ("1 hits, 0 pocketed"));
        assertTrue (game.status ().contains ("Please wait!"));
        assertEquals (50, shadowOf ((Vibrator) game.activity.getSystemService (Context.VIBRATOR_SERVICE)).getMilliseconds ());
        // After 200 ms the white ball has moved straight along +z from -20 past -15, with x still
        // 0.
        game.run (200);
        TreasureHuntActivity.Ball white = Game.balls ()[0];
        assertEquals (0, white.X0, 0.0001);
        assertTrue (white.Z0 > -15);

        // A tap while the ball still rolls must not shoot again, so the count stays at 1.
        game.tap ();
        assertTrue (game.status ().startsWith ("1 hits"));
    }

    @Test
    public void turningTheHeadTurnsTheShot () throws Exception
    {
        // The sensor is added before the launch so the activity finds it when it starts.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication ().getSystemService (Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance (Sensor.TYPE_ROTATION_VECTOR);
        shadowOf (sensors).addSensor (rotation);
        Game game = Game.launch ();
        game.tap ();

        // A turn of 30 degrees about the vertical axis: the quaternion (0, sin 15°, 0, cos 15°).
        double half = Math.toRadians (15);
        // Rotation-vector values in the order x, y, z, w.
        shadowOf (sensors).sendSensorEventToListeners (SensorEventBuilder.newBuilder ().setSensor (rotation)
                .setValues (new float[] { 0, (float) Math.sin (half), 0, (float) Math.cos (half) }).build ());
        game.run (50);
        game.tap ();

        TreasureHuntActivity.Ball white = Game.balls ()[0];
        // xSpeed / zSpeed must be tan 30° = 0.577; the absolute value keeps the sign of the turn
        // out of the check.
        assertEquals (Math.tan (Math.toRadians (30)), Math.abs (white.xSpeed / white.zSpeed), 0.001);
    }
}

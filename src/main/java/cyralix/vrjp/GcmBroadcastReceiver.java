package cyralix.vrjp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the opponent's state, a "state:..." message from the push service, stores its fields
 * under the preference keys that TreasureHuntActivity.restoreState() reads, and applies them while
 * the game screen exists.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive (Context context, Intent intent)
    {
        String message = intent.getStringExtra ("message");
        if (message == null || ! message.startsWith ("state:")) return;

        // The fields in the order of gameState(): the sender's number and its opponent's, whose
        // turn, the blue player, the winner, the blue and red counts, X0, Y0, Z0 and
        // orderPocketed of each ball, the white ball's speed and the sender's nickname.
        String[] f = message.split (":", -1);
        SharedPreferences.Editor editor = context.getSharedPreferences ("MyPrefsFile", Context.MODE_PRIVATE).edit ();
        editor.putInt ("whose_turn", Integer.parseInt (f[3]));
        editor.putInt ("blue_ball_player", Integer.parseInt (f[4]));
        editor.putInt ("winner", Integer.parseInt (f[5]));
        editor.putInt ("blue_balls", Integer.parseInt (f[6]));
        editor.putInt ("red_balls", Integer.parseInt (f[7]));
        // A sender whose balls were not built yet sent no more fields.
        for (int i = 0; i < 16 && 8 + 4*i + 3 < f.length; ++i)
        {
            editor.putFloat ("balls_" + i + "_X0", Float.parseFloat (f[8 + 4*i]));
            editor.putFloat ("balls_" + i + "_Y0", Float.parseFloat (f[9 + 4*i]));
            editor.putFloat ("balls_" + i + "_Z0", Float.parseFloat (f[10 + 4*i]));
            editor.putInt ("balls_" + i + "_OP", Integer.parseInt (f[11 + 4*i]));
        }
        if (f.length > 74)
        {
            editor.putFloat ("balls_0_xSpeed", Float.parseFloat (f[72]));
            editor.putFloat ("balls_0_zSpeed", Float.parseFloat (f[73]));
            editor.putString ("oppo_nickname", f[74]);
        }
        editor.commit ();

        // The game's static state, preferences included, is set up when its screen is created.
        if (TreasureHuntActivity.mSharedPrefs != null)
            TreasureHuntActivity.restoreState ();
    }
}

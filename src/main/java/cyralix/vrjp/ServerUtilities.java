package cyralix.vrjp;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the game server, which relays a player's state messages to the opponent.
 */
public final class ServerUtilities
{
    /**
     * Where the server listens unless the preferences name another under server_url.
     */
    static final String DEFAULT_SERVER_URL = "http://localhost:8080/send";

    /**
     * POSTs the message, from my_number to oppo_number, form-encoded in UTF-8. Must not run on
     * the main thread.
     *
     * @throws IOException when the server cannot be reached or answers other than 200.
     */
    public static void send (String message, SharedPreferences prefs) throws IOException
    {
        String body = "message=" + URLEncoder.encode (message, "UTF-8")
                + "&from=" + prefs.getInt ("my_number", 0)
                + "&to=" + prefs.getInt ("oppo_number", 0);
        byte[] bytes = body.getBytes ("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL (prefs.getString ("server_url", DEFAULT_SERVER_URL)).openConnection ();
        try
        {
            conn.setDoOutput (true);
            conn.setFixedLengthStreamingMode (bytes.length);
            conn.setRequestMethod ("POST");
            conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream ();
            out.write (bytes);
            out.close ();
            int status = conn.getResponseCode ();
            if (status != 200)
                throw new IOException ("Post failed with error code " + status);
        }
        finally
        {
            conn.disconnect ();
        }
    }
}

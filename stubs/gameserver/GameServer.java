/*
 * Stand-in for the game's server, which relays each player's state messages to the opponent's
 * phone through the push service; that server can't be had here. This one takes the posts that
 * ServerUtilities.send makes (message, from, to; form-encoded UTF-8) on this machine, prints each
 * with its sender and recipient, and answers 200, or 400 when a field is missing.
 *
 * Start: java stubs/gameserver/GameServer.java PORT
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameServer
{
    public static void main (String[] args) throws IOException
    {
        int port = Integer.parseInt (args[0]);
        HttpServer server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), port), 0);
        server.createContext ("/send", exchange ->
        {
            Map<String, String> form = new HashMap<> ();
            try (InputStream in = exchange.getRequestBody ())
            {
                for (String pair : new String (in.readAllBytes (), StandardCharsets.UTF_8).split ("&"))
                {
                    String[] kv = pair.split ("=", 2);
                    if (kv.length == 2)
                        form.put (kv[0], URLDecoder.decode (kv[1], StandardCharsets.UTF_8));
                }
            }
            int status = 400;
            if (form.containsKey ("message") && form.containsKey ("from") && form.containsKey ("to"))
            {
                System.out.println (form.get ("from") + " -> " + form.get ("to") + ": " + form.get ("message"));
                status = 200;
            }
            exchange.sendResponseHeaders (status, -1);
            exchange.close ();
        });
        server.start ();
        System.out.println ("Game server on http://localhost:" + port + "/send");
    }
}

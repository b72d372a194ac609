// Stand-in for the server's connected-count request (the count that ConnectionController asks for
// and CountUpdater shows): counts the account's connections that are connected.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class CountRoutes
{
    static void register(StubServer s)
    {
        // {"cn": n}, n = the entries of "connections" with "connected": true.
        s.route("/count", (server, request) -> {
            JSONArray connections = server.data.optJSONArray("connections");
            int n = 0;
            for (int i = 0; connections != null && i < connections.length(); i++)
            {
                if (connections.getJSONObject(i).optBoolean("connected")) n++;
            }
            return new JSONObject().put("cn", n);
        });
    }
}

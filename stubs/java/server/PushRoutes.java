// Stand-in for the push registration server: the app's GCM token upload and the carrier record
// uploads of LogUploader, kept in the account data ("pushToken", "records" by key).
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushRoutes
{
    static void register(StubServer s)
    {
        s.route("/push/token", (srv, req) -> {
            srv.data.put("pushToken", req.getString("token"));
            return new JSONObject().put("token", srv.data.getString("pushToken"));
        });
        // Answers the keys of the records it kept; the app marks those sent.
        s.route("/push/records", (srv, req) -> {
            JSONObject kept = srv.data.optJSONObject("records");
            if (kept == null)
            {
                kept = new JSONObject();
                srv.data.put("records", kept);
            }
            JSONArray records = req.getJSONArray("records");
            JSONArray sent = new JSONArray();
            for (int i = 0; i < records.length(); i++)
            {
                JSONObject record = records.getJSONObject(i);
                kept.put(record.getString("key"), record);
                sent.put(record.getString("key"));
            }
            return new JSONObject().put("sent", sent);
        });
    }
}

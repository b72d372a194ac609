// Stand-in for the billing side of the account server: the purchase request. Billing cannot be
// had, so a purchase is answered unpaid and grants nothing.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class PurchaseRoutes
{
    private PurchaseRoutes()
    {
    }

    static void register(StubServer s)
    {
        // {"offer": id, "subscribe": bool} -> {"offer": id, "status": "unknown" | "unavailable" | "unpaid"}
        s.route("/purchase", (srv, request) -> {
            String id = request.optString("offer");
            JSONObject answer = new JSONObject().put("offer", id);
            JSONObject offer = null;
            JSONArray offers = srv.data.optJSONArray("offers");
            for (int i = 0; offers != null && i < offers.length(); i++)
            {
                if (id.equals(offers.getJSONObject(i).optString("id"))) offer = offers.getJSONObject(i);
            }
            if (offer == null) return answer.put("status", "unknown");
            long now = System.currentTimeMillis() / 1000L;
            long end = offer.optLong("end");
            if (offer.optInt("availability", 1) != 1 || (end > 0 && end <= now)) return answer.put("status", "unavailable");
            return answer.put("status", "unpaid");
        });
    }
}

// Stand-in for the billing side of the account server: the purchase request. Billing cannot be
// had, so a purchase is answered unpaid and grants nothing; only a test's own call may set paid.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class PurchaseRoutes
{
    /** Set only by a test: the billing takes the payment. */
    static volatile boolean paid = false;

    private PurchaseRoutes()
    {
    }

    static void register(StubServer s)
    {
        // {"offer": id, "subscribe": bool} -> {"status": "unknown" | "unavailable" | "unpaid" | "paid", ...}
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
            if (!paid) return answer.put("status", "unpaid");

            JSONArray purchases = srv.data.optJSONArray("purchases");
            if (purchases == null) srv.data.put("purchases", purchases = new JSONArray());
            String purchaseId = String.valueOf(900 + purchases.length());
            purchases.put(new JSONObject().put("id", purchaseId).put("offer", id).put("status", 2).put("time", now)
                    .put("validity", now + offer.optLong("duration")).put("plan", offer.optString("name"))
                    .put("renewable", request.optBoolean("subscribe")).put("limit", offer.optLong("data")));
            return answer.put("status", "paid").put("purchase", purchaseId);
        });
    }
}

// Stand-in for the app server's reward requests: redeeming a reward code and the luck spin.
// Answers come from the account data: "codes" (code -> {"coins": n, "used": bool}, or
// {"error": n} for a code the server refuses), "wheel" (the coin values of the spin's slots)
// and "coins" (the balance that rewards add to).
package server;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class RewardRoutes
{
    private static final Random random = new Random();

    static void register(StubServer s)
    {
        s.route("/reward/redeem", RewardRoutes::redeem);
        s.route("/reward/spin", RewardRoutes::spin);
    }

    /** {"rcn": coins} for a known unused code, {"ds": 1} once used, {"bc": 1} for an unknown
     *  code, {"eh": error} for a code the data refuses, {"eg": 400} for a request without a code. */
    static Object redeem(StubServer s, JSONObject request) throws Exception
    {
        String code = request.optString("code");
        if (code.isEmpty()) return new JSONObject().put("eg", 400);
        JSONObject codes = s.data.optJSONObject("codes");
        JSONObject record = codes == null ? null : codes.optJSONObject(code);
        if (record == null) return new JSONObject().put("bc", 1);
        if (record.has("error")) return new JSONObject().put("eh", record.getInt("error"));
        if (record.optBoolean("used")) return new JSONObject().put("ds", 1);
        record.put("used", true);
        return win(s, record.getLong("coins"));
    }

    /** One slot of "wheel" at random: {"rcn": coins}, or {} (no reward) for a 0 slot. */
    static Object spin(StubServer s, JSONObject request) throws Exception
    {
        JSONArray wheel = s.data.optJSONArray("wheel");
        long coins = wheel == null || wheel.length() == 0 ? 0 : wheel.getLong(random.nextInt(wheel.length()));
        return coins > 0 ? win(s, coins) : new JSONObject();
    }

    private static JSONObject win(StubServer s, long coins) throws Exception
    {
        s.data.put("coins", s.data.optLong("coins") + coins);
        return new JSONObject().put("rcn", coins);
    }
}

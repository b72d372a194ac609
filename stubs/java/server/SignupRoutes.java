// Stand-in for the sign-up side of the account server and its SMS gateway: a code is made for
// each send request and "delivered" by printing it to this server's output; verify checks it.
package server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SignupRoutes
{
    private SignupRoutes()
    {
    }

    static void register(StubServer s)
    {
        final Map<String, String> codes = new HashMap<String, String>();
        final SecureRandom random = new SecureRandom();

        // {"msisdn": full number} -> {"sent": true}; the code goes out as an SMS would
        s.route("/signup/send", (srv, request) -> {
            String msisdn = request.getString("msisdn");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(msisdn, code);
            System.out.println("SMS to +" + msisdn + ": your code is " + code);
            return new JSONObject().put("sent", true);
        });

        // {"msisdn": full number, "code": typed code} -> {"verified": bool}; a code is good once
        s.route("/signup/verify", (srv, request) -> {
            String msisdn = request.getString("msisdn");
            boolean ok = request.optString("code").equals(codes.get(msisdn));
            if (ok) codes.remove(msisdn);
            return new JSONObject().put("verified", ok);
        });
    }
}

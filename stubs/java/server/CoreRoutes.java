// Stand-in for the server's VPN core download: GET at the path of the settings' "core.url" sends
// a core image built from the account data, a jar holding magic.txt (the settings'
// "core.magic") and an empty lib/<abi>/libdataeye.so per ABI. It is not signed: there is no key
// here, so the app's signature check refuses it.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

final class CoreRoutes
{
    private static final String[] ABIS = {"arm64-v8a", "armeabi-v7a", "armeabi", "x86_64", "x86"};

    private CoreRoutes()
    {
    }

    static void register(StubServer s) throws IOException
    {
        s.serve(new URL(settings(s).optString("core.url", "http://localhost/core")).getPath(), ex -> send(ex, core(s)));
    }

    /** The core image with the current magic of the settings. */
    static byte[] core(StubServer s) throws IOException
    {
        String magic;
        synchronized (s)
        {
            magic = settings(s).optString("core.magic", "");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(buf))
        {
            jar.putNextEntry(new ZipEntry("magic.txt"));
            jar.write((magic + "\n").getBytes(StandardCharsets.UTF_8));
            for (String abi : ABIS)
            {
                jar.putNextEntry(new ZipEntry("lib/" + abi + "/libdataeye.so"));
            }
        }
        return buf.toByteArray();
    }

    private static JSONObject settings(StubServer s)
    {
        JSONObject settings = s.data.optJSONObject("settings");
        return settings != null ? settings : new JSONObject();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

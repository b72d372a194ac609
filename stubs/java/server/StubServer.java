// Stand-in for the app's account server, which cannot be had: a small JDK HTTP server that
// answers the app's POST requests from an account data file (example: stubs/data/account.json).
// Start: see README ("java ... server.StubServer <port> <data file>").
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer
{
    /** Answers one POST path from the data and the request body. */
    public interface Route
    {
        Object answer(StubServer s, JSONObject request) throws Exception;
    }

    /** The loaded account data; routes may change it. */
    public final JSONObject data;

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

    private StubServer(int port, File dataFile) throws IOException
    {
        try
        {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // The account data of the sync.
        route("/sync", (s, request) -> s.data);
        CoreRoutes.register(this);
        PushRoutes.register(this);
        RewardRoutes.register(this);
        PurchaseRoutes.register(this);
        CountRoutes.register(this);
        SignupRoutes.register(this);
    }

    public static StubServer start(int port, File data) throws IOException
    {
        StubServer s = new StubServer(port, data);
        s.http.start();
        return s;
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public void route(String path, Route r)
    {
        routes.put(path, r);
    }

    /** Serves a path with its own handler (raw answers such as the core file). */
    public void serve(String path, HttpHandler h)
    {
        http.createContext(path, h);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        int code;
        String body;
        Route r = routes.get(ex.getRequestURI().getPath());
        if (r == null || !"POST".equals(ex.getRequestMethod()))
        {
            code = 404;
            body = error("no route " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        }
        else
        {
            try
            {
                String text = read(ex.getRequestBody()).trim();
                Object answer;
                synchronized (this)
                {
                    answer = r.answer(this, text.isEmpty() ? new JSONObject() : new JSONObject(text));
                }
                code = 200;
                body = answer instanceof JSONArray ? ((JSONArray) answer).toString() : String.valueOf(answer);
            }
            catch (Exception e)
            {
                code = 400;
                body = error(String.valueOf(e.getMessage()));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String error(String message)
    {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Arguments: port (0 = any free one) and the account data file. */
    public static void main(String[] args) throws IOException
    {
        StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StubServer on http://localhost:" + s.port() + " serving " + args[1]);
    }
}

// Stand-in for the app's backend, which is not part of this project: the two Supabase RPCs that
// PressRelay posts to (record_reminder_press, record_note_edit under /rest/v1/rpc/) and the widget
// content API that WidgetFeed posts to (/api/widgets/content). It listens on 127.0.0.1 on a free
// port, on the JDK's own HTTP server.
package app.architect.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub implements AutoCloseable {
    public static final String CONTENT_PATH = "/api/widgets/content";
    private static final String RPC_PATH = "/rest/v1/rpc/";

    private final String anonKey;
    private final String token;
    private final String ref;
    private final HttpServer server;
    /** The document each widget kind is answered with; its "day" entry goes under the asked day. */
    private final Map<String, JSONObject> documents = new HashMap<>();
    /** Accepted bodies by RPC name, and "content" for the widget content API. */
    private final Map<String, List<JSONObject>> received = new HashMap<>();

    /** Starts the server; it accepts the given anon key and token, and the given project ref. */
    public BackendStub(String anonKey, String token, String ref) throws IOException {
        this.anonKey = anonKey;
        this.token = token;
        this.ref = ref;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(RPC_PATH, this::rpc);
        server.createContext(CONTENT_PATH, this::content);
        server.start();
    }

    /** The server's base address, http://127.0.0.1:port. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setDocument(String kind, JSONObject document) {
        documents.put(kind, document);
    }

    /** The bodies accepted so far for one RPC name, or "content". */
    public synchronized List<JSONObject> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, new ArrayList<>()));
    }

    private synchronized void keep(String name, JSONObject body) {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(body);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(RPC_PATH.length());
        JSONObject body = read(exchange);
        if (!name.equals("record_reminder_press") && !name.equals("record_note_edit")) {
            answer(exchange, 404, "{\"message\":\"no such function\"}");
        } else if (body == null || !anonKey.equals(exchange.getRequestHeaders().getFirst("apikey"))
                || !token.equals(body.optString("p_token"))) {
            answer(exchange, 401, "{\"message\":\"refused\"}");
        } else {
            keep(name, body);
            answer(exchange, 204, null);
        }
    }

    private void content(HttpExchange exchange) throws IOException {
        JSONObject body = read(exchange);
        if (body == null || !ref.equals(body.optString("ref")) || !token.equals(body.optString("token"))) {
            answer(exchange, 401, "{\"message\":\"refused\"}");
            return;
        }
        keep("content", body);
        try {
            String day = body.getString("day");
            JSONArray items = new JSONArray();
            JSONObject defaults = new JSONObject();
            JSONArray widgets = body.optJSONArray("widgets");
            for (int i = 0; widgets != null && i < widgets.length(); i++) {
                JSONObject widget = widgets.getJSONObject(i);
                String doc = documentFor(widget.optString("kind"), day);
                if (doc == null) continue;
                items.put(new JSONObject().put("id", widget.getInt("id")).put("content", doc));
            }
            synchronized (this) {
                for (String kind : documents.keySet()) defaults.put(kind, documentFor(kind, day));
            }
            answer(exchange, 200, new JSONObject().put("items", items).put("defaults", defaults).toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{\"message\":\"bad request\"}");
        }
    }

    /** The kind's document with its "day" entry placed under the asked day, as a JSON string. */
    private synchronized String documentFor(String kind, String day) throws JSONException {
        JSONObject template = documents.get(kind);
        if (template == null) return null;
        JSONObject doc = new JSONObject();
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("day")) doc.put(key, template.get(key));
        }
        if (template.has("day")) doc.put("days", new JSONObject().put(day, template.get("day")));
        return doc.toString();
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

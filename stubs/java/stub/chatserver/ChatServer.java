/*
 * Stand-in for the app's chat server, which cannot be had here. It listens on 127.0.0.1 only:
 * POST /api (the tasks, see Tasks), GET /push (the pushes a device token would get), GET /picture/...
 * (profile and group photos), GET /search and /reverse (place search in Nominatim's JSON shape, from
 * places.json), GET /news/ (the news start page, from news.json) and GET /tiles/... (a plain map
 * tile, tile.png, for every tile).
 * Run: java -cp <classes>:<android-all jar> stub.chatserver.ChatServer [port]   (port 8790 by default)
 */
package stub.chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServer {

    private static final Locale TR = new Locale("tr");
    private final State state = new State();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "chatserver");
        t.setDaemon(true);
        return t;
    });

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free one; see port()). */
    public static ChatServer start(int port) throws IOException {
        return new ChatServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public State state() {
        return state;
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Stand-in chat server on http://127.0.0.1:" + server.port() + "/api");
        Thread.currentThread().join();
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/api")) {
            q.putAll(body(ex));
            sendJson(ex, new Tasks(state, q).run());
        } else if (path.equals("/push")) {
            sendJson(ex, push(q.getOrDefault("token", "")));
        } else if (path.startsWith("/picture/")) {
            String[] seg = path.split("/");
            byte[] photo = seg.length > 5 ? photo(URLDecoder.decode(seg[5], StandardCharsets.UTF_8)) : null;
            if (photo == null) send(ex, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "image/jpeg", photo);
        } else if (path.equals("/search")) {
            send(ex, 200, "application/json", search(q.getOrDefault("q", ""), q.getOrDefault("limit", "")).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/reverse")) {
            send(ex, 200, "application/json", reverse(q.get("lat"), q.get("lon")).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/news/") || path.equals("/news/notification")) {
            String id = q.getOrDefault("newsid", q.getOrDefault("shortid", ""));
            String page = news(path.endsWith("notification") ? id : null, "1".equals(q.get("darkmode")));
            send(ex, page == null ? 404 : 200, "text/html; charset=utf-8", (page == null ? "no such news" : page).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/tiles/")) {
            try (InputStream in = ChatServer.class.getResourceAsStream("tile.png")) {
                send(ex, 200, "image/png", in.readAllBytes());
            }
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Form fields of a query string or form body; every value is a string. */
    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null) return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The fields of a POST body: a flat JSON object or a form. */
    private static Map<String, String> body(HttpExchange ex) throws IOException, JSONException {
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (!text.startsWith("{")) return form(text);
        Map<String, String> out = new HashMap<>();
        JSONObject o = new JSONObject(text);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!o.isNull(k)) out.put(k, String.valueOf(o.get(k)));
        }
        return out;
    }

    private JSONObject push(String token) throws JSONException {
        synchronized (state) {
            List<JSONObject> events = state.pushes.remove(token);
            events = events == null ? new ArrayList<>() : events;
            for (State.User u : state.users.values()) if (u.fbToken.equals(token)) state.delivered(u, events);
            return State.json("status", "200", "reason", events.size() + " pushes", "data", new JSONArray(events));
        }
    }

    private byte[] photo(String id) {
        String b64;
        synchronized (state) {
            State.User u = state.users.get(id);
            State.Group g = state.groups.get(id);
            b64 = u != null ? u.photo : g != null ? g.photo : "";
        }
        try {
            return b64.isEmpty() ? null : Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- Places (Nominatim's JSON shape) ----

    private static String resource(String name) throws IOException {
        try (InputStream in = ChatServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<JSONObject> places() throws IOException, JSONException {
        JSONArray data = new JSONObject(resource("places.json")).getJSONArray("places");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject p = data.getJSONObject(i), a = p.getJSONObject("address");
            StringBuilder name = new StringBuilder(p.getString("name"));
            for (String k : new String[] {"road", "suburb", "town", "province", "postcode", "country"}) {
                if (a.has(k)) name.append(", ").append(a.getString(k));
            }
            double lat = p.getDouble("lat"), lon = p.getDouble("lon");
            // Nominatim takes boundingbox from the object's own extent, given as south, north,
            // west and east strings, and fills licence with its data licence. This stub instead
            // gives every place a box reaching a fixed 0.001 degrees each way from its point, so
            // lat 41.0 yields "40.9990000" to "41.0010000", and it puts its own licence text in
            // licence.
            p.put("display_name", name.toString()).put("licence", "Data from places.json (stand-in)")
                    .put("boundingbox", new JSONArray().put(fmt(lat - 0.001)).put(fmt(lat + 0.001)).put(fmt(lon - 0.001)).put(fmt(lon + 0.001)));
            out.add(p);
        }
        return out;
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.7f", d);
    }

    private static double distance(JSONObject p, double lat, double lon) {
        double dLat = p.optDouble("lat") - lat, dLon = (p.optDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }

    /** Places whose name, kind or type holds the words; "X near <lat,lon>" sorts them by distance. */
    private static JSONArray search(String query, String limit) throws IOException, JSONException {
        String words = query.replace('+', ' ').toLowerCase(TR).trim();
        Matcher m = Pattern.compile("^(.*?)\\s*near\\s*[<\\[]?\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)").matcher(words);
        List<JSONObject> found = new ArrayList<>();
        boolean near = m.find();
        if (near) words = m.group(1).trim();
        String one = words.endsWith("s") && words.length() > 3 ? words.substring(0, words.length() - 1) : words;
        for (JSONObject p : places()) {
            String text = (p.getString("name") + " " + p.getString("kind") + " " + p.getString("type")).toLowerCase(TR);
            if (!words.isEmpty() && (text.contains(words) || text.contains(one))) found.add(p);
        }
        if (near) {
            double lat = Double.parseDouble(m.group(2)), lon = Double.parseDouble(m.group(3));
            found.sort(Comparator.comparingDouble(p -> distance(p, lat, lon)));
        }
        // Nominatim also uses 10 when limit is absent, but it caps the limit at 40. This stub
        // applies no cap, so limit=100 returns up to 100 matches.
        int max = limit.matches("\\d+") ? Integer.parseInt(limit) : 10;
        return new JSONArray(found.subList(0, Math.min(max, found.size())));
    }

    /** The place nearest to the point. */
    private static JSONObject reverse(String lat, String lon) throws IOException, JSONException {
        // Nominatim answers {"error":"Unable to geocode"} when it finds nothing near the point.
        // This stub sends that reply only when lat or lon is missing; otherwise it returns the
        // closest entry of places.json, however far away it is.
        if (lat == null || lon == null) return State.json("error", "Unable to geocode");
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
        return places().stream().min(Comparator.comparingDouble(p -> distance(p, la, lo))).get();
    }

    // ---- News pages ----

    /** The news item of news.json with that id, or null. */
    static JSONObject newsItem(String id) throws JSONException {
        try {
            JSONArray items = new JSONObject(resource("news.json")).getJSONArray("news");
            for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The start page (id null) or one news page, or null when there is no such news. */
    private static String news(String id, boolean dark) throws IOException, JSONException {
        JSONArray items = new JSONObject(resource("news.json")).getJSONArray("news");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.getJSONObject(i);
            if (id == null) {
                body.append("<li><a href=\"notification?newsid=").append(n.getString("id")).append("\">")
                        .append(n.getString("title")).append("</a> <small>").append(n.getString("date")).append("</small></li>\n");
            } else if (n.getString("id").equals(id)) {
                body.append("<h1>").append(n.getString("title")).append("</h1>\n<p><small>").append(n.getString("date"))
                        .append("</small></p>\n<p>").append(n.getString("body")).append("</p>\n<p><a href=\"./\">Haberler</a></p>\n");
            }
        }
        if (body.length() == 0 && id != null) return null;
        String style = dark ? "background:#121212;color:#eeeeee" : "background:#ffffff;color:#202020";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Haberler</title></head>\n<body style=\"font-family:sans-serif;"
                + style + "\">\n" + (id == null ? "<h1>Haberler</h1>\n<ul>\n" + body + "</ul>\n" : body) + "</body></html>\n";
    }
}

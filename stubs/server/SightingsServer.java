/*
 * Stand-in for the PokeMaps sightings server, which can't be had here: an in-memory HTTP server on
 * this machine answering the two calls the app makes. Run it with
 * `java stubs/server/SightingsServer.java [port]` (default 8765, the port of Constant.url).
 *   id=set&lat&lang&pok_id&type  stores a sighting with the current time and answers "success".
 *   id=getAround&lat&lang[&type] answers a JSON array of {id, lat, lon, date, pok_type, pok_id} of
 *                                the sightings within half a degree, of that type (all without one).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class SightingsServer {
    private static final double RANGE = 0.5;

    private static class Sighting {
        int id;
        double lat;
        double lon;
        String date;
        int type;
        int pokId;
    }

    private final List<Sighting> sightings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Sightings server on http://localhost:" + port + "/");
    }

    /** Starts an empty server on the port, on a thread of its own. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new SightingsServer()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name()));
            }
        }
        int status = 200;
        String body;
        try {
            if ("set".equals(query.get("id"))) {
                body = set(query);
            } else if ("getAround".equals(query.get("id"))) {
                body = getAround(query);
            } else {
                status = 404;
                body = "unknown call";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String set(Map<String, String> query) {
        Sighting sighting = new Sighting();
        sighting.lat = Double.parseDouble(query.get("lat"));
        sighting.lon = Double.parseDouble(query.get("lang"));
        sighting.type = Integer.parseInt(query.get("type"));
        sighting.pokId = Integer.parseInt(query.get("pok_id"));
        sighting.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        sighting.id = sightings.size() + 1;
        sightings.add(sighting);
        return "success";
    }

    private synchronized String getAround(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lang"));
        String type = query.get("type");
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (Sighting s : sightings) {
            if (Math.abs(s.lat - lat) <= RANGE && Math.abs(s.lon - lon) <= RANGE
                    && (type == null || Integer.parseInt(type) == s.type)) {
                json.add("{\"id\":" + s.id + ",\"lat\":" + s.lat + ",\"lon\":" + s.lon + ",\"date\":\"" + s.date
                        + "\",\"pok_type\":" + s.type + ",\"pok_id\":" + s.pokId + "}");
            }
        }
        return json.toString();
    }
}

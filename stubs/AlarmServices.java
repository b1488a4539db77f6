/*
 * Stand-in for the two outside HTTP services that the runners call, which can't be had here:
 * the alarm configuration service (alarm.config.url) and the address lookup (parse.address.url).
 * Run from the project's root as: java stubs/AlarmServices.java [port]  (default 8089)
 *   GET /alarm-config           the XMLEncoder list of alarm codes in stubs/alarm-config.xml
 *   GET /address?lon=..&lat=..  the name of the nearest place listed below
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AlarmServices {

    /** name, longitude, latitude */
    static final Object[][] PLACES = {
            {"重庆市渝中区解放碑", 106.577, 29.557},
            {"重庆市江北区观音桥", 106.531, 29.575},
            {"重庆市沙坪坝区三峡广场", 106.456, 29.558},
            {"四川省成都市武侯区", 104.043, 30.642},
            {"北京市东城区天安门", 116.397, 39.909},
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/alarm-config", exchange ->
                answer(exchange, 200, "text/xml", Files.readAllBytes(Path.of("stubs/alarm-config.xml"))));
        server.createContext("/address", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            try {
                String place = nearest(Double.parseDouble(query.get("lon")), Double.parseDouble(query.get("lat")));
                answer(exchange, 200, "text/plain", place.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                answer(exchange, 400, "text/plain", "lon and lat must be numbers".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("AlarmServices listening on localhost:" + port);
    }

    static String nearest(double lon, double lat) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLon = (Double) place[1] - lon;
            double dLat = (Double) place[2] - lat;
            double distance = dLon * dLon + dLat * dLat;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = (String) place[0];
            }
        }
        return best;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

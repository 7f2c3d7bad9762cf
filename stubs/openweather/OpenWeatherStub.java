/*
 * Stand-in for OpenWeather's current-weather API, for runs and tests on this machine. A small
 * HTTP server on 127.0.0.1 that answers GET .../weather?lat=&lon=&units=&appid= from the stations
 * file beside it: the station nearest the asked position, its temperature converted to the asked
 * units (standard: kelvin, metric: Celsius, imperial: Fahrenheit). 401 without a key.
 * Run alone: java stubs/openweather/OpenWeatherStub.java [port]
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {
    public static final Path STATIONS = Paths.get("stubs", "openweather", "stations.csv");

    private final HttpServer server;
    private final List<String[]> stations = new ArrayList<>();

    public OpenWeatherStub(int port) throws IOException {
        for (String line : Files.readAllLines(STATIONS, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                stations.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    /** The base URL that the app's "openWeatherUrl" setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // Any non-empty appid passes here, unlike OpenWeather, which answers 401 for a key it does
        // not recognise.
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        // Answers with the nearest listed station however far away it is, whereas OpenWeather
        // reports the weather at the asked position.
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] station : stations) {
            double distance = distance(lat, lon, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = station;
            }
        }
        double kelvin = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("metric") ? kelvin - 273.15
                : units.equals("imperial") ? (kelvin - 273.15) * 9 / 5 + 32 : kelvin;
        // Only a few fields of OpenWeather's reply are sent. The real reply also carries, for
        // example, the weather icon, humidity and wind, which code reading this reply will not
        // find here.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest[2], nearest[1], nearest[4], nearest[5], temp, nearest[0]));
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        OpenWeatherStub stub = new OpenWeatherStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OpenWeather stand-in at " + stub.baseUrl());
    }
}

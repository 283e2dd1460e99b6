/*
 * Stand-in for every server the app talks to, on one port of 127.0.0.1:
 *  - the forecast API (GET /meteo/?ids=..&v=2, GET /cities),
 *  - the HAK road-traffic and webcam API (GET /rest/2.7/TrafficReportCategories, TrafficReportExt, Webcams),
 *  - the video host (HEAD/GET /media/hrtprognoza/vrijeme19.mp4, vrijeme-en.mp4, vrijeme-de.mp4),
 *  - the push registration server (POST /register/, and GET /register/devices to read the registrations back),
 *  - the radar image host (GET /radar/radar_<yyyyMMddHHmm UTC>.png).
 * Every answer is computed from the request, the clock and the small data files next to this file
 * (cities.tsv, traffic.tsv, webcams.tsv, texts.tsv). The app reaches it through -Dcalveno.server=http://127.0.0.1:PORT.
 *
 * Run from the project root: java stubs/server/StubServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** The app's C.HAK_TOKEN and C.serverBasicAuth must hold these values. */
    static final String HAK_TOKEN = "hak-token";
    static final String BASIC_AUTH = "calveno:calveno-push";

    static final ZoneId ZAGREB = ZoneId.of("Europe/Zagreb");
    static final String[] LANGS = {"hr", "en", "de"};
    static final String[] DIRS = {"C", "N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    static final String[] ALERT_KINDS = {"wind", "snow/ice", "thunder storm", "fog", "high temperature", "low_temperature", "rain"};
    /** ISO-8601 with offset, as Util.ISO8601toEpoch and Joda's DateTime(String) read it. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /** Zagreb local time without offset (Util.parseLocalTimeStamp). */
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter RADAR_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /** Radar coverage as RadarPresenter.updateRainfall maps it (equirectangular, north up). */
    static final double RADAR_BOTTOM = 43.3626, RADAR_LEFT = 13.10884, RADAR_HEIGHT = 4.676879999999997, RADAR_WIDTH = 6.70232;
    static final int RADAR_W = 670, RADAR_H = 468;
    /** Colours taken from ColormapLUT's table (rows with a hue of their own), light to heavy rain. */
    static final int[] RAIN_COLOURS = {0x0040FD, 0x0094DC, 0x008F44, 0x00BF27, 0x4FFF22, 0xC4FF20, 0xFFD900, 0xFF8100, 0xF93A00, 0xC90062};

    record City(int id, int mappedId, double lat, double lng, String name, String[] region, boolean coastal) { }
    record Traffic(String lang, long id, long parent, String label, String shortLabel) { }
    record Day(LocalDate date, double tmin, double tmax, double mean, int sign, int dir, int windSpeed, double wet) { }
    record Reply(int code, String type, byte[] body, Map<String, String> headers) { }

    static final Map<Integer, City> cities = new LinkedHashMap<>();
    static final List<Traffic> traffic = new ArrayList<>();
    static final List<String[]> webcams = new ArrayList<>();
    static final Map<String, String[]> texts = new HashMap<>();
    static final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        String source = System.getProperty("jdk.launcher.sourcefile");
        Path dir = source != null ? Path.of(source).toAbsolutePath().getParent() : Path.of("stubs/server");
        for (String[] r : table(dir.resolve("cities.tsv"))) {
            cities.put(Integer.parseInt(r[0]), new City(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Double.parseDouble(r[2]),
                    Double.parseDouble(r[3]), r[4], new String[]{r[5], r[6], r[7]}, r[8].equals("1")));
        }
        for (String[] r : table(dir.resolve("traffic.tsv"))) {
            traffic.add(new Traffic(r[0], Long.parseLong(r[1]), Long.parseLong(r[2]), r[3], r[4]));
        }
        webcams.addAll(table(dir.resolve("webcams.tsv")));
        for (String[] r : table(dir.resolve("texts.tsv"))) {
            texts.put(r[0], new String[]{r[1], r[2], r[3]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port);
    }

    static List<String[]> table(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Reply r;
        try {
            if (path.startsWith("/media/hrtprognoza/")) {
                r = method.equals("HEAD") || method.equals("GET") ? video(path.substring(19)) : error(405, "method not allowed");
            } else if (path.equals("/register/") || path.equals("/register")) {
                r = method.equals("POST") ? register(ex) : error(405, "method not allowed");
            } else if (!method.equals("GET")) {
                r = error(405, "method not allowed");
            } else if (path.equals("/meteo/") || path.equals("/meteo")) {
                r = meteo(q);
            } else if (path.equals("/cities")) {
                List<Object> list = new ArrayList<>();
                for (City c : cities.values()) list.add(cityJson(c));
                r = json(200, obj("cities", list));
            } else if (path.startsWith("/rest/2.7/")) {
                r = hak(path.substring(10), q);
            } else if (path.equals("/register/devices")) {
                synchronized (registrations) {
                    r = json(200, obj("devices", new ArrayList<>(registrations.values())));
                }
            } else if (path.startsWith("/radar/")) {
                r = radar(path.substring(7));
            } else {
                r = error(404, "no such path: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, e.toString());
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + r.code);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Reply error(int code, String message) {
        return json(code, obj("status", "ERROR", "error", message));
    }

    // ---------------------------------------------------------------- forecasts (/meteo/)

    static Reply meteo(Map<String, String> q) {
        if (!"2".equals(q.get("v"))) return error(400, "parameter v must be 2");
        String ids = q.get("ids");
        if (ids == null || ids.isBlank()) return error(400, "parameter ids is missing");
        ZonedDateTime now = ZonedDateTime.now(ZAGREB);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String part : ids.split(",")) {
            int id;
            try {
                id = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return error(400, "bad city id: " + part);
            }
            City c = cities.get(id);
            if (c == null) return error(404, "unknown city id: " + id);
            out.put(String.valueOf(id), mainForecast(c, now));
        }
        return json(200, out);
    }

    static Map<String, Object> cityJson(City c) {
        String lower = c.name.toLowerCase(new Locale("hr"));
        String normalized = Normalizer.normalize(lower.replace("đ", "d"), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return obj("id", c.id, "mapped_id", c.mappedId, "lat", c.lat, "lng", c.lng, "name", c.name,
                "nameNormalized", normalized, "nameLowercased", lower);
    }

    /** Weather of one city on one day: temperature from latitude, coast and day of year; the rest from a hash of id and date. */
    static Day day(City c, LocalDate date) {
        long d = date.toEpochDay();
        double season = Math.sin(2 * Math.PI * (date.getDayOfYear() - 105) / 365.0);
        double mean = 12.5 + 10.5 * season - 1.2 * (c.lat - 45) + (c.coastal ? 2.5 - 1.5 * season : 0) + 4 * (rnd(c.id, d, 1) - 0.5);
        double wet = rnd(c.id, d, 2);
        double range = 10 - 5 * wet;
        int speed = (int) Math.round(9 * rnd(c.id, d, 3) + (c.coastal ? 2 : 0));
        int dir = speed < 2 ? 0 : 1 + (int) (rnd(c.id, d, 4) * 8);
        int sign = 1 + (int) (wet * 42);
        return new Day(date, round1(mean - range / 2), round1(mean + range / 2), mean, sign, dir, speed, wet);
    }

    static Map<String, Object> mainForecast(City c, ZonedDateTime now) {
        LocalDate today = now.toLocalDate();
        Day d0 = day(c, today);
        ZonedDateTime observed = now.truncatedTo(ChronoUnit.HOURS);
        String when = ISO.format(observed);
        double temp = round1(d0.mean + (d0.tmax - d0.tmin) / 2 * Math.sin(2 * Math.PI * (observed.getHour() - 9) / 24.0));
        double season = Math.sin(2 * Math.PI * (today.getDayOfYear() - 105) / 365.0);
        double rain24 = d0.wet > 0.5 ? round1((d0.wet - 0.5) * 40) : 0;
        double rain12 = round1(rain24 * rnd(c.id, today.toEpochDay(), 5));
        String[][] values = {
                {"temperature", str(temp)},
                {"humidity", String.valueOf((int) Math.max(25, Math.min(98, 70 - 10 * season + 30 * (d0.wet - 0.4))))},
                {"feel", feel(temp)},
                {"temperatureMax", str(d0.tmax)},
                {"temperatureMin", str(d0.tmin)},
                {"pressure", str(round1(1014 + 14 * (rnd(today.toEpochDay(), 6) - 0.5) - 8 * (d0.wet - 0.5)))},
                {"dPressure", str(round1(3 * (rnd(c.id, today.toEpochDay(), 7) - 0.5)))},
                {"last12hRain", rain12 > 0 && rain12 < 0.1 ? "-1" : str(rain12)},
                {"last24hRain", str(rain24)},
                {"windSpeed", str(d0.windSpeed)},
                {"windDirection", DIRS[d0.dir]},
                {"heightSnow", !c.coastal && d0.mean < 1 ? String.valueOf((int) ((1 - d0.mean) * 4)) : "-99"},
                {"temperatureSea", c.coastal ? str(round1(17 + 6 * Math.sin(2 * Math.PI * (today.getDayOfYear() - 140) / 365.0))) : "-99"},
                {"sign", String.valueOf(d0.sign)}};
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            data.add(obj("id", c.id * 100 + i, "name", values[i][0], "station", c.name, "value", values[i][1], "when", when, "positon", i));
        }
        ZonedDateTime[] sun = sun(c, today);

        List<Object> textForecasts = new ArrayList<>(), regionForecasts = new ArrayList<>(), cityForecasts = new ArrayList<>(), outlooks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Day d = day(c, today.plusDays(i));
            String dayText = d.date.toString();
            if (i < 3) {
                int sky = Math.min(3, (int) (d.wet * 4));
                textForecasts.add(obj("day", dayText, "title", String.format(text("text.title", 0), c.region[0]), "kind", "region",
                        "forecast", String.format(text("text.body", 0), list("sky", 0)[sky], list("dir", 0)[d.dir], d.windSpeed, Math.round(d.tmin), Math.round(d.tmax))));
                int uv = (int) Math.max(0, Math.round((1 + 8 * Math.max(0, Math.sin(2 * Math.PI * (d.date.getDayOfYear() - 80) / 365.0))) * (1 - 0.7 * d.wet)));
                cityForecasts.add(obj("day", dayText, "sign", d.sign, "tmin", d.tmin, "tmax", d.tmax, "uvSign", uv, "feel", feel(d.tmax), "forecastCity", c.name));
            }
            if (i < 5) {
                regionForecasts.add(obj("day", dayText, "tmin", round1(d.tmin - 1), "tmax", round1(d.tmax + 1), "sign", d.sign, "bio", 1 + (int) (rnd(c.mappedId, d.date.toEpochDay(), 8) * 3), "wind", DIRS[d.dir]));
            }
            outlooks.add(obj("day", dayText, "sign", d.sign, "tmax", d.tmax, "tmin", d.tmin, "wind", DIRS[d.dir]));
        }
        Map<String, Object> forecast = obj("region", c.region[0], "textRegion", c.region[0], "region_en", c.region[1], "region_de", c.region[2],
                "textRegion_en", c.region[1], "textRegion_de", c.region[2], "outlookType", c.coastal ? "sea" : "land",
                "textForecasts", textForecasts, "regionForecasts", regionForecasts, "cityForecasts", cityForecasts, "outlooks", outlooks,
                "seaForecasts", seaForecast(now));
        return obj("id", c.id, "city", cityJson(c), "alerts", alerts(c, now), "data", data,
                "sun", obj("sunrise", ISO.format(sun[0]), "sunset", ISO.format(sun[1])), "forecast", forecast);
    }

    static String feel(double t) {
        String[] names = {"iznimno hladno", "vrlo hladno", "hladno", "svježe", "ugodno", "toplo", "vruće", "vrlo vruće", "iznimno vruće"};
        double[] above = {-15, -5, 5, 12, 18, 25, 29, 33, 38};
        int i = 0;
        while (i + 1 < above.length && t >= above[i + 1]) i++;
        return names[i];
    }

    /** Sunrise and sunset (sun 0.833° below the horizon) from latitude, longitude and day of year. */
    static ZonedDateTime[] sun(City c, LocalDate date) {
        int n = date.getDayOfYear();
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + n) / 365.0);
        double lat = Math.toRadians(c.lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        double b = 2 * Math.PI * (n - 81) / 364.0;
        double noonUtcMinutes = 720 - 4 * c.lng - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
        ZonedDateTime midnight = date.atStartOfDay(ZoneOffset.UTC);
        return new ZonedDateTime[]{
                midnight.plusSeconds(Math.round((noonUtcMinutes - 4 * h) * 60)).withZoneSameInstant(ZAGREB),
                midnight.plusSeconds(Math.round((noonUtcMinutes + 4 * h) * 60)).withZoneSameInstant(ZAGREB)};
    }

    /** One Adriatic forecast for the day, the same in every city's answer; issued at 7 h, from 13 h the afternoon issue. */
    static Map<String, Object> seaForecast(ZonedDateTime now) {
        long d = now.toLocalDate().toEpochDay();
        int hour = now.getHour() < 13 ? 7 : 13;
        Map<String, Object> sea = obj("day", now.toLocalDate().toString(), "hour", hour, "hour_en", hour, "hour_de", hour);
        String[] suffix = {"", "_en", "_de"};
        for (int half = 0; half < 2; half++) {
            int wind = (int) (rnd(d, half, 9) * 5), from = 5 + (int) (rnd(d, half, 10) * 15), state = Math.min(3, from / 6);
            for (int l = 0; l < 3; l++) {
                sea.put((half == 0 ? "first12" : "next12") + suffix[l], String.format(text("sea.text", l),
                        capitalize(list("sea.wind", l)[wind]), from, from + 10, list("sea.state", l)[state], 10 + (int) (rnd(d, half, 11) * 30)));
            }
        }
        return sea;
    }

    /**
     * Cities whose id gives 1 modulo 3 have a warning for the whole of today, those giving 2 one for tomorrow 06-20 h.
     * The kind follows the day's weather, the severity the date.
     */
    static List<Object> alerts(City c, ZonedDateTime now) {
        List<Object> all = new ArrayList<>();
        int slot = Math.floorMod(c.id, 3) - 1;
        if (slot < 0) return all;
        LocalDate date = now.toLocalDate().plusDays(slot);
        Day d = day(c, date);
        String kind = d.tmax >= 30 ? "high temperature" : d.tmin <= -5 ? "low_temperature" : d.wet > 0.85 ? "thunder storm" : d.wet > 0.65 ? "rain"
                : d.tmin <= 0 && !c.coastal ? "snow/ice" : c.coastal && d.windSpeed >= 6 ? "wind" : ALERT_KINDS[Math.floorMod(c.id + date.toEpochDay(), ALERT_KINDS.length)];
        int severity = 1 + Math.floorMod(c.id + date.toEpochDay(), 3);
        ZonedDateTime begin = slot == 0 ? date.atStartOfDay(ZAGREB) : date.atTime(6, 0).atZone(ZAGREB);
        ZonedDateTime end = slot == 0 ? date.atTime(23, 59, 59).atZone(ZAGREB) : date.atTime(20, 0).atZone(ZAGREB);
        Map<String, Object> alert = obj("id", date.toEpochDay() * 10_000_000L + c.id * 10L + slot, "begin", ISO.format(begin), "end", ISO.format(end),
                "kind", kind, "region", c.region[0], "severity", severity, "title", String.format(text("alert.title", 0), text("kind." + kind, 0)));
        String[] suffix = {"", "_en", "_de"};
        for (int l = 0; l < 3; l++) {
            alert.put("text" + suffix[l], String.format(text("alert.text", l), text("sev." + severity, l), text("kind." + kind, l), c.region[l],
                    HM.format(begin), HM.format(end)));
        }
        all.add(List.of(alert));
        return all;
    }

    // ---------------------------------------------------------------- HAK traffic and webcams (/rest/2.7/)

    static Reply hak(String method, Map<String, String> q) throws IOException {
        if (!HAK_TOKEN.equals(q.get("token"))) return error(401, "invalid token");
        switch (method) {
            case "TrafficReportCategories": {
                int l = lang(q.get("lang"));
                if (l < 0) return error(400, "lang must be hr, en or de");
                List<Object> top = new ArrayList<>();
                for (Traffic t : traffic) {
                    if (!t.lang.equals(LANGS[l]) || t.parent != 0) continue;
                    List<Object> children = new ArrayList<>();
                    for (Traffic child : traffic) {
                        if (child.parent == t.id) children.add(trafficJson(child, null));
                    }
                    top.add(trafficJson(t, children.isEmpty() ? null : children));
                }
                return json(200, top);
            }
            case "TrafficReportExt": {
                Traffic t = null;
                for (Traffic x : traffic) {
                    if (String.valueOf(x.id).equals(q.get("id"))) t = x;
                }
                if (t == null) return error(404, "unknown category: " + q.get("id"));
                return json(200, trafficReport(t));
            }
            case "Webcams":
                if (q.containsKey("id")) return webcamImage(q.get("id"));
                int l = lang(q.get("lang"));
                if (l < 0) return error(400, "lang must be hr, en or de");
                return json(200, webcamTree(l));
            default:
                return error(404, "no such method: " + method);
        }
    }

    static int lang(String lang) {
        return lang == null ? -1 : List.of(LANGS).indexOf(lang);
    }

    static Map<String, Object> trafficJson(Traffic t, List<Object> children) {
        return obj("CategoryID", t.id, "Children", children, "IconUrl", "icons/category" + t.id + ".png", "Label", t.label, "ShortLabel", t.shortLabel);
    }

    /** The report lists a few roads with a state; which roads and states depends on the category, the day and the quarter hour. */
    static Map<String, Object> trafficReport(Traffic t) {
        int l = lang(t.lang);
        ZonedDateTime at = ZonedDateTime.now(ZAGREB).truncatedTo(ChronoUnit.MINUTES);
        at = at.withMinute(at.getMinute() / 15 * 15);
        long day = at.toLocalDate().toEpochDay();
        int quarter = at.getHour() * 4 + at.getMinute() / 15;
        String[] roads = list("roads", l), states = list("traffic.status", l);
        StringBuilder html = new StringBuilder("<html><head></head><body><h2>").append(t.label).append("</h2><p>")
                .append(String.format(text("traffic.head", l), HM.format(at))).append("</p><ul>");
        for (int i = 0; i < 2 + t.id % 3; i++) {
            String road = roads[Math.floorMod(t.id * 3 + i * 5 + day, roads.length)];
            String state = states[Math.floorMod(t.id + i + quarter, states.length)];
            html.append("<li><b>").append(road).append("</b>: ").append(String.format(state, 1 + Math.floorMod(t.id * 7 + i + quarter, 9))).append("</li>");
        }
        html.append("</ul></body></html>");
        return obj("Html", obj("Content", html.toString(), "ContentEncoding", "utf-8", "ContentType", "text/html"),
                "LastModified", LOCAL.format(at), "ShortTitle", t.shortLabel, "Title", t.label);
    }

    static List<Object> webcamTree(int l) {
        List<Object> roots = new ArrayList<>();
        List<Object> groups = null, cams = null;
        String updated = LOCAL.format(ZonedDateTime.now(ZAGREB).truncatedTo(ChronoUnit.MINUTES));
        for (String[] r : webcams) {
            switch (r[0]) {
                case "R":
                    groups = new ArrayList<>();
                    roots.add(obj("Key", r[1], "IconUrl", r[2], "Name", r[3 + l], "WebcamGroups", groups));
                    break;
                case "G":
                    cams = new ArrayList<>();
                    groups.add(obj("Key", r[1], "IconUrl", r[2], "Lat", Double.parseDouble(r[3]), "Lon", Double.parseDouble(r[4]), "Title", r[5 + l], "Cams", cams));
                    break;
                default:
                    cams.add(obj("CamID", Integer.parseInt(r[1]), "Heading", Integer.parseInt(r[2]), "ImageHeight", 300, "ImageWidth", 400,
                            "LastUpdate", updated, "Lat", Double.parseDouble(r[3]), "Lon", Double.parseDouble(r[4]), "MapRadius", 500,
                            "RefreshDelay", Long.parseLong(r[5]), "Title", r[6 + l]));
            }
        }
        return roots;
    }

    /** A 400x300 JPEG: colours from the camera id, a vehicle whose position moves with the clock, the id and the time in digits. */
    static Reply webcamImage(String id) throws IOException {
        boolean known = false;
        for (String[] r : webcams) known |= r[0].equals("C") && r[1].equals(id);
        if (!known) return error(404, "unknown camera: " + id);
        int cam = Integer.parseInt(id), w = 400, h = 300, horizon = 180;
        ZonedDateTime now = ZonedDateTime.now(ZAGREB);
        float hue = (cam * 0.137f) % 1f;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < horizon; y++) {
            g.setColor(new Color(Color.HSBtoRGB(hue, 0.35f, 0.95f - 0.3f * y / horizon)));
            g.fillRect(0, y, w, 1);
        }
        g.setColor(new Color(Color.HSBtoRGB(hue, 0.6f, 0.4f)));
        g.fillRect(0, horizon, w, h - horizon);
        g.setColor(Color.DARK_GRAY);
        g.fillPolygon(new int[]{170, 230, 330, 70}, new int[]{horizon, horizon, h, h}, 4);
        g.setColor(Color.YELLOW);
        g.fillRect((int) (now.toEpochSecond() * 6 % (w - 30)), horizon + 40, 30, 16);
        g.setColor(Color.BLACK);
        digits(g, id, 12, 12, 24, 44, 6);
        g.setColor(Color.WHITE);
        digits(g, DateTimeFormatter.ofPattern("HH:mm:ss").format(now), 12, h - 40, 14, 26, 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray(), Map.of("Cache-Control", "no-cache"));
    }

    /** Seven-segment digits (and ':'), so no font is needed on a headless machine. */
    static void digits(Graphics2D g, String s, int x, int y, int w, int h, int t) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        for (char ch : s.toCharArray()) {
            if (ch == ':') {
                g.fillRect(x, y + h / 4, t, t);
                g.fillRect(x, y + 3 * h / 4 - t, t, t);
                x += 2 * t;
                continue;
            }
            int m = segments[ch - '0'], half = h / 2;
            if ((m & 1) != 0) g.fillRect(x, y, w, t);
            if ((m & 2) != 0) g.fillRect(x + w - t, y, t, half);
            if ((m & 4) != 0) g.fillRect(x + w - t, y + half, t, half);
            if ((m & 8) != 0) g.fillRect(x, y + h - t, w, t);
            if ((m & 16) != 0) g.fillRect(x, y + half, t, half);
            if ((m & 32) != 0) g.fillRect(x, y, t, half);
            if ((m & 64) != 0) g.fillRect(x, y + half - t / 2, w, t);
            x += w + t + 2;
        }
    }

    // ---------------------------------------------------------------- video host

    /** Each video was "uploaded" at its own daily UTC time; Last-Modified is the latest such time not after now. */
    static Reply video(String file) {
        LocalTime time;
        switch (file) {
            case "vrijeme19.mp4": time = LocalTime.of(17, 0); break;
            case "vrijeme-en.mp4": time = LocalTime.of(17, 25); break;
            case "vrijeme-de.mp4": time = LocalTime.of(17, 40); break;
            default: return error(404, "no such video: " + file);
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime modified = now.toLocalDate().atTime(time).atZone(ZoneOffset.UTC);
        if (modified.isAfter(now)) modified = modified.minusDays(1);
        // The first bytes of an MP4 file: an 'ftyp' box.
        byte[] body = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        // Every file gets only this 24-byte ftyp box as its body, and HEAD gets no body at all, so
        // no request returns a playable video, unlike a real video host, which sends the whole
        // file.
        return new Reply(200, "video/mp4", body, Map.of("Last-Modified", HTTP_DATE.format(modified)));
    }

    // ---------------------------------------------------------------- push registration

    static Reply register(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(BASIC_AUTH.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return error(401, "bad credentials");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) return error(400, "body must be application/json");
        Object parsed;
        try {
            parsed = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
        } catch (RuntimeException e) {
            return error(400, "body is not JSON: " + e.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> body)) return error(400, "body must be a JSON object");
        if (!(body.get("cities") instanceof List<?> list)) return error(400, "cities must be an array");
        for (Object id : list) {
            if (!(id instanceof Long) || !cities.containsKey(((Long) id).intValue())) return error(400, "unknown city in cities: " + id);
        }
        if (!(body.get("iOS") instanceof Boolean)) return error(400, "iOS must be a boolean");
        if (!(body.get("language") instanceof String language) || lang(language) < 0) return error(400, "language must be hr, en or de");
        if (body.containsKey("pushToken") && !(body.get("pushToken") instanceof String)) return error(400, "pushToken must be a string");
        String token;
        if (body.get("authToken") instanceof String t) {
            token = t;
        } else if (body.get("osVersion") instanceof String && body.get("deviceName") instanceof String) {
            token = UUID.randomUUID().toString();
        } else {
            return error(400, "authToken or osVersion and deviceName are required");
        }
        synchronized (registrations) {
            Map<String, Object> device = registrations.getOrDefault(token, obj("authToken", token));
            for (Object key : body.keySet()) {
                if (!key.equals("authToken")) device.put((String) key, body.get(key));
            }
            device.put("registered", ISO.format(ZonedDateTime.now(ZAGREB)));
            registrations.put(token, device);
        }
        return json(200, obj("status", "OK", "authToken", token));
    }

    // ---------------------------------------------------------------- radar images

    /**
     * Two rain bands, slanted north-east, moving east by 0.15° of longitude every 15 minutes (each re-enters from the
     * west about every 16 hours, the two half a period apart); the strength also changes along a band and with time. Pixel (x, y) shows the point
     * lat = BOTTOM + (1 - (y + 0.5) / H) * HEIGHT, lon = LEFT + (x + 0.5) / W * WIDTH, as RadarPresenter reads it.
     */
    static Reply radar(String file) throws IOException {
        Matcher m = Pattern.compile("radar_(\\d{12})\\.png").matcher(file);
        if (!m.matches()) return error(404, "no such image: " + file);
        Instant time;
        try {
            time = LocalDateTime.parse(m.group(1), RADAR_TIME).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return error(404, "no such time: " + m.group(1));
        }
        if (time.isAfter(Instant.now()) || time.getEpochSecond() % 900 != 0) return error(404, "no image for " + m.group(1));
        long step = time.getEpochSecond() / 900;
        int[] pixels = new int[RADAR_W * RADAR_H];
        for (int y = 0; y < RADAR_H; y++) {
            double lat = RADAR_BOTTOM + (1 - (y + 0.5) / RADAR_H) * RADAR_HEIGHT;
            for (int x = 0; x < RADAR_W; x++) {
                int level = rainLevel(lat, RADAR_LEFT + (x + 0.5) / RADAR_W * RADAR_WIDTH, step);
                pixels[y * RADAR_W + x] = level < 0 ? 0 : 0xFF000000 | RAIN_COLOURS[level];
            }
        }
        BufferedImage img = new BufferedImage(RADAR_W, RADAR_H, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, RADAR_W, RADAR_H, pixels, 0, RADAR_W);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), Map.of());
    }

    /** Rain level 0..9 (index into RAIN_COLOURS) at a point and 15-minute step, or -1 for no rain. */
    static int rainLevel(double lat, double lon, long step) {
        double strength = 0;
        for (int band = 0; band < 2; band++) {
            double centre = RADAR_LEFT - 1.5 + (step * 0.15 + band * 4.85) % 9.7 + (lat - 45.7) * 0.4;
            double across = (lon - centre) / 1.1;
            strength = Math.max(strength, Math.exp(-across * across) * (0.7 + 0.3 * Math.sin(lat * 3 + step * 0.07 + band)));
        }
        return strength < 0.2 ? -1 : Math.min(RAIN_COLOURS.length - 1, (int) ((strength - 0.2) / 0.8 * RAIN_COLOURS.length));
    }

    // ---------------------------------------------------------------- small helpers

    static String text(String key, int lang) {
        return texts.get(key)[lang];
    }

    static String[] list(String key, int lang) {
        return text(key, lang).split("\\|");
    }

    static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static String str(double v) {
        return String.valueOf(round1(v));
    }

    /** A deterministic number in [0, 1) for the given keys. */
    static double rnd(long... keys) {
        long h = 0x9E3779B97F4A7C15L;
        for (long k : keys) h = Long.rotateLeft(h ^ (k * 0xBF58476D1CE4E5B9L), 27) * 0x94D049BB133111EBL;
        return new SplittableRandom(h).nextDouble();
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String toJson(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object x : c) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(']');
        } else if (o instanceof String s) {
            b.append('"');
            for (char ch : s.toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        } else {
            b.append(o); // numbers, booleans, null
        }
    }

    /** A small JSON reader for the registration body: objects, arrays, strings, numbers (Long or Double), booleans, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            skip();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        Object value() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected '}' at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ']' at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("expected string at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: b.append(c);
                    }
                } else {
                    b.append(c);
                }
            }
            i++;
            return b.toString();
        }
    }
}

// Stand-in geocoder for local runs and tries: not the public Nominatim service, which these
// machines cannot reach. It answers GET /search?q=... the way GeocodeService reads it (a JSON
// array of at most one object with "lat", "lon" as strings and "display_name"; [] when nothing
// matches), from a small gazetteer of places in Armenia. JDK only, loopback only.
//
// Start: java stubs/GeocodeStub.java 8095
// Then:  PANEL_GEOCODE_URL=http://127.0.0.1:8095 mvn -q compile exec:java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GeocodeStub {

    /** A gazetteer place: rank 1 city, 2 district, 3 street; parent is the city of a district or street. */
    record Place(String name, int rank, String parent, double lat, double lon, String... aliases) {}

    static final List<Place> PLACES = List.of(
        new Place("Yerevan", 1, null, 40.1792, 44.4991, "Yerevan", "Ереван", "Երևան"),
        new Place("Gyumri", 1, null, 40.7894, 43.8475, "Gyumri", "Гюмри", "Գյումրի"),
        new Place("Vanadzor", 1, null, 40.8128, 44.4883, "Vanadzor", "Ванадзор", "Վանաձոր"),
        new Place("Dilijan", 1, null, 40.7406, 44.8631, "Dilijan", "Дилижан", "Դիլիջան"),
        new Place("Tsaghkadzor", 1, null, 40.5322, 44.7206, "Tsaghkadzor", "Цахкадзор", "Ծաղկաձոր"),
        new Place("Abovyan", 1, null, 40.2739, 44.6256, "Abovyan", "Абовян", "Աբովյան"),
        new Place("Vagharshapat", 1, null, 40.1650, 44.2919, "Vagharshapat", "Etchmiadzin", "Вагаршапат", "Эчмиадзин"),
        new Place("Sevan", 1, null, 40.5483, 44.9486, "Sevan", "Севан", "Սևան"),
        new Place("Hrazdan", 1, null, 40.4975, 44.7664, "Hrazdan", "Раздан", "Հրազդան"),
        new Place("Ashtarak", 1, null, 40.2991, 44.3620, "Ashtarak", "Аштарак", "Աշտարակ"),
        new Place("Artashat", 1, null, 39.9539, 44.5506, "Artashat", "Арташат", "Արտաշատ"),
        new Place("Armavir", 1, null, 40.1545, 44.0386, "Armavir", "Армавир", "Արմավիր"),
        new Place("Kapan", 1, null, 39.2076, 46.4057, "Kapan", "Капан", "Կապան"),
        new Place("Goris", 1, null, 39.5111, 46.3417, "Goris", "Горис", "Գորիս"),
        new Place("Jermuk", 1, null, 39.8414, 45.6697, "Jermuk", "Джермук", "Ջերմուկ"),
        new Place("Kentron", 2, "Yerevan", 40.1811, 44.5136, "Kentron", "Кентрон", "Կենտրոն"),
        new Place("Arabkir", 2, "Yerevan", 40.2047, 44.5034, "Arabkir", "Арабкир", "Արաբկիր"),
        new Place("Ajapnyak", 2, "Yerevan", 40.2036, 44.4419, "Ajapnyak", "Аджапняк", "Աջափնյակ"),
        new Place("Davtashen", 2, "Yerevan", 40.2289, 44.4917, "Davtashen", "Давташен", "Դավթաշեն"),
        new Place("Malatia-Sebastia", 2, "Yerevan", 40.1717, 44.4422, "Malatia", "Малатия", "Մալաթիա"),
        new Place("Nor Nork", 2, "Yerevan", 40.1950, 44.5586, "Nor Nork", "Нор Норк", "Նոր Նորք"),
        new Place("Shengavit", 2, "Yerevan", 40.1522, 44.4875, "Shengavit", "Шенгавит", "Շենգավիթ"),
        new Place("Erebuni", 2, "Yerevan", 40.1403, 44.5311, "Erebuni", "Эребуни", "Էրեբունի"),
        new Place("Avan", 2, "Yerevan", 40.2244, 44.5689, "Avan", "Аван", "Ավան"),
        new Place("Abovyan Street", 3, "Yerevan", 40.1852, 44.5201, "Abovyan", "Абовяна", "Абовян"),
        new Place("Mashtots Avenue", 3, "Yerevan", 40.1866, 44.5086, "Mashtots", "Маштоца", "Маштоц"),
        new Place("Baghramyan Avenue", 3, "Yerevan", 40.1962, 44.4925, "Baghramyan", "Баграмяна", "Баграмян"),
        new Place("Komitas Avenue", 3, "Yerevan", 40.2070, 44.5000, "Komitas", "Комитаса", "Комитас"),
        new Place("Northern Avenue", 3, "Yerevan", 40.1806, 44.5149, "Northern Avenue", "Северный проспект", "Հյուսիսային"),
        new Place("Tumanyan Street", 3, "Yerevan", 40.1847, 44.5122, "Tumanyan", "Туманяна", "Туманян"),
        new Place("Sayat-Nova Avenue", 3, "Yerevan", 40.1856, 44.5166, "Sayat-Nova", "Саят-Нова", "Саят Нова")
    );

    /** Lower-cased words of letters and digits, in any script. */
    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                cur.append(c);
            } else if (cur.length() > 0) {
                out.add(cur.toString());
                cur.setLength(0);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** Number of words of the best alias of [p] found in [q], or 0 when no alias is whole in it. */
    static int matchedWords(Place p, Set<String> q) {
        int best = 0;
        for (String alias : p.aliases()) {
            List<String> w = words(alias);
            if (!w.isEmpty() && q.containsAll(w)) best = Math.max(best, w.size());
        }
        return best;
    }

    /**
     * The most specific place whose words all stand in the query. A district or street counts only
     * when its city is named too, or when the query names no city at all.
     */
    static Place lookup(String query) {
        Set<String> q = new HashSet<>(words(query));
        Set<String> cities = new HashSet<>();
        for (Place p : PLACES) {
            if (p.rank() == 1 && matchedWords(p, q) > 0) cities.add(p.name());
        }
        Place best = null;
        int bestWords = 0;
        for (Place p : PLACES) {
            int n = matchedWords(p, q);
            if (n == 0) continue;
            if (p.parent() != null && !cities.isEmpty() && !cities.contains(p.parent())) continue;
            if (best == null || p.rank() > best.rank() || (p.rank() == best.rank() && n > bestWords)) {
                best = p;
                bestWords = n;
            }
        }
        return best;
    }

    static String param(String rawQuery, String name) {
        if (rawQuery == null) return "";
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        // Every other path answers 404 here, while Nominatim also serves /reverse, /lookup and
        // /status.
        if (!"GET".equals(ex.getRequestMethod()) || !"/search".equals(ex.getRequestURI().getPath())) {
            status = 404;
            body = "{\"error\":\"not_found\"}";
        } else {
            // Only q is read; Nominatim also honours parameters such as format, limit,
            // countrycodes and accept-language, which this stub ignores.
            Place p = lookup(param(ex.getRequestURI().getRawQuery(), "q"));
            if (p == null) {
                body = "[]";
            } else {
                // Nominatim's display_name lists the full address chain; here it is only the
                // place, its city when it has one, and Armenia.
                String display = p.name() + (p.parent() != null ? ", " + p.parent() : "") + ", Armenia";
                body = "[{\"lat\":" + quote(String.valueOf(p.lat())) + ",\"lon\":" + quote(String.valueOf(p.lon()))
                    + ",\"display_name\":" + quote(display) + "}]";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GeocodeStub::handle);
        server.start();
        System.out.println("Stand-in geocoder on http://127.0.0.1:" + port + "/search?q=...");
    }
}

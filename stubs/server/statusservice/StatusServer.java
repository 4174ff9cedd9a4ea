// Stand-in for the app's status web service, which can't be had here. It serves the statuses and
// pictures of stubs/data on localhost, answers the app's POST forms from that data and from the
// counts it records, and serves the pictures by GET. Start: StatusServer.start(port), or main().
package statusservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusServer {
    public static final int PORT = 8089;

    static class Entry {
        String kind, title, id, category;
        LocalDate added;

        String key() {
            return kind.equals("dp") ? id : title;
        }
    }

    static class Event {
        final String key, kind;
        final long time = System.currentTimeMillis();

        Event(String key, String kind) {
            this.key = key;
            this.kind = kind;
        }
    }

    private final Path data;
    private final List<Entry> entries = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();

    StatusServer(Path data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(data.resolve("statuses.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\t");
            Entry e = new Entry();
            e.kind = f[0];
            e.title = f[1];
            e.id = f[2];
            e.category = f[3];
            e.added = LocalDate.parse(f[4]);
            entries.add(e);
        }
    }


    /** Starts the service on localhost unless something already listens on the port. */
    public static synchronized void start(int port) throws IOException {
        StatusServer service = new StatusServer(Paths.get("stubs", "data"));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Status service stand-in on http://localhost:" + PORT + "/");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/") || path.startsWith("/thumbs/")) {
            Path file = data.resolve("pictures").resolve(Paths.get(path).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String sort = form.getOrDefault("sort", "");
        List<Entry> answer;
        switch (path) {
            case "/trending":
                answer = sorted(select("dp", null), sort);
                break;
            case "/text_trending":
                answer = sorted(select("text", null), sort);
                break;
            case "/text_latest":
                answer = sorted(select("text", null), "latest");
                break;
            case "/category":
                answer = sorted(select("dp", form.get("cat")), sort);
                break;
            case "/text_category":
                answer = sorted(select("text", form.get("cat")), sort);
                break;
            case "/random_row":
            case "/night_random_row":
                answer = sorted(select("dp", null), "random").subList(0, 1);
                break;
            case "/viewcount":
            case "/text_viewcount":
            case "/favcount":
            case "/downloadcount":
                String key = form.containsKey("imagename") ? form.get("imagename") : form.get("id");
                events.add(new Event(key, path.substring(1)));
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            case "/image_issue":
                System.out.println("Picture issue: " + form.get("imagename") + " (" + form.get("cat") + "): " + form.get("comment"));
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private List<Entry> select(String kind, String category) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries) {
            if (e.kind.equals(kind) && (category == null || e.category.equals(category))) {
                result.add(e);
            }
        }
        return result;
    }

    /** Orders by the recorded counts of the sort's kind or period; latest and random as named. */
    private List<Entry> sorted(List<Entry> list, String sort) {
        if (sort.equals("random")) {
            Collections.shuffle(list);
            return list;
        }
        if (sort.equals("latest")) {
            list.sort(Comparator.comparing((Entry e) -> e.added).reversed());
            return list;
        }
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Map<String, Long> since = Map.of("todays", midnight, "weekly", now - 7 * day, "monthly", now - 30 * day,
                "6months", now - 182 * day, "yearly", now - 365 * day);
        Map<String, String> kinds = Map.of("downloads", "downloadcount", "favorites", "favcount");
        Map<String, Integer> counts = new HashMap<>();
        for (Event ev : events) {
            boolean counted = since.containsKey(sort) ? ev.time >= since.get(sort)
                    : ev.kind.equals(kinds.get(sort)) || (sort.equals("views") && ev.kind.endsWith("viewcount"));
            if (counted) {
                counts.merge(ev.key, 1, Integer::sum);
            }
        }
        list.sort(Comparator.comparing((Entry e) -> counts.getOrDefault(e.key(), 0)).reversed());
        return list;
    }

    private static String toJson(List<Entry> list) {
        StringBuilder json = new StringBuilder("[");
        for (Entry e : list) {
            json.append(json.length() > 1 ? "," : "").append("{\"_id\":").append(quote(e.title))
                    .append(",\"id\":").append(quote(e.id)).append(",\"catname\":").append(quote(e.category)).append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the game's score server (www.acmegames.example/backend/), which can't be had here.
 * Plain Java SE: run it with `java stubs/ScoreServer.java PORT` and point the MIDlet's HTTP at it
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It keeps the submitted scores in memory.
 *   GET /backend/submitscore.asp?game=..&name=..&email=..&country=..&score=N  stores the score and
 *       answers one line with the rank it got.
 *   GET /backend/globalhighscore1.asp?game=..  answers the ten best, best first, each row
 *       "rank. name score~~" ("rank. -~~" for an empty place), then "{10".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    record Score(String name, String country, int score) {
    }

    static final List<Score> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on port " + server.getAddress().getPort());
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/backend/submitscore.asp")) {
            try {
                // Rows are one display line: '~' and '{' would break the list's format.
                String name = query.getOrDefault("name", "").replaceAll("[~{]", "");
                Score entry = new Score(name.isEmpty() ? "?" : name, query.get("country"),
                        Integer.parseInt(query.get("score")));
                int rank = 1;
                while (rank <= scores.size() && scores.get(rank - 1).score() >= entry.score()) {
                    rank++;
                }
                scores.add(rank - 1, entry);
                body = "Rank " + rank + " of " + scores.size();
            } catch (NumberFormatException e) {
                status = 400;
                body = "Bad score";
            }
        } else if (path.equals("/backend/globalhighscore1.asp")) {
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                Score s = i < scores.size() ? scores.get(i) : null;
                String name = s == null ? "" : s.name().length() > 10 ? s.name().substring(0, 10) : s.name();
                rows.append(i + 1).append(". ").append(s == null ? "-" : name + " " + s.score()).append("~~");
            }
            body = rows + "{10";
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

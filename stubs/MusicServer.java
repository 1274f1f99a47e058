/*
 * Answers from a small local catalogue and never checks the client_id query parameter, whereas the
 * SoundCloud API rejects a request whose client_id it has not issued.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Replacement server for the seven music search APIs that the app's tabs call, which can't be had
 * here. It listens on 127.0.0.1 and answers by path (HttpUtils' music.api setting sends every host
 * to it), searching the small song catalogue in stubs/catalogue.tsv (title, artists split by "/",
 * album): a song matches when its title or an artist holds the keyword, ignoring case.
 * Alone: java stubs/MusicServer.java 8089
 */
public class MusicServer {
    private final List<String[]> catalogue = new ArrayList<>();
    private final Set<String> kwTokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public MusicServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"), StandardCharsets.UTF_8)) {
            catalogue.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new MusicServer(Integer.parseInt(args[0]));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = params(query);
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/": // Kuwo's home page hands out the token that its search asks for.
                String token = UUID.randomUUID().toString().replace("-", "");
                kwTokens.add(token);
                exchange.getResponseHeaders().add("Set-Cookie", "kw_token=" + token + "; Path=/");
                reply = "<html></html>";
                break;
            case "/api.php": // QQ
                int count = Integer.parseInt(params.get("count"));
                reply = json(songs(params.get("name"), (Integer.parseInt(params.get("pages")) - 1) * count, count,
                        s -> obj("id", s[3], "name", s[0], "artist", List.of(s[1].split("/")), "album", s[2], "pic_id", "pic" + s[3])));
                break;
            case "/apiMix/search": // NetEase
                reply = json(obj("data", obj("list", songs(params.get("key"), (Integer.parseInt(params.get("pageNo")) - 1) * 20, 20,
                        s -> obj("id", s[3], "name", s[0], "ar", names(s[1]), "al", obj("name", s[2], "picUrl", "http://img.example/" + s[3]))))));
                break;
            case "/api/v3/search/song": // Kugou: the matched part of names is wrapped in <em>
                String keyword = params.get("keyword");
                int size = Integer.parseInt(params.get("pagesize"));
                reply = json(obj("data", obj("info", songs(keyword, (Integer.parseInt(params.get("page")) - 1) * size, size,
                        s -> obj("songname", em(s[0], keyword), "singername", em(artist(s), keyword), "hash", "h" + s[3],
                                "duration", String.valueOf(150 + Integer.parseInt(s[3])), "album_name", s[2], "album_id", "a" + s[3],
                                "filesize", 3000000, "audio_id", s[3])))));
                break;
            case "/api/www/search/searchMusicBykeyWord": // Kuwo: csrf must be the kw_token cookie this server issued
                String csrf = exchange.getRequestHeaders().getFirst("csrf");
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (csrf == null || !kwTokens.contains(csrf) || !("kw_token=" + csrf).equals(cookie)) {
                    reply = json(obj("success", false, "message", "CSRF token Invalid!"));
                    break;
                }
                int rn = Integer.parseInt(params.get("rn"));
                reply = json(obj("data", obj("list", songs(params.get("key"), (Integer.parseInt(params.get("pn")) - 1) * rn, rn,
                        s -> obj("rid", s[3], "name", s[0], "artist", artist(s), "albumid", "a" + s[3], "album", s[2],
                                "albumpic", "http://img.example/" + s[3])))));
                break;
            case "/v3.0/tracks/": // Jamendo: offset paging, headers.next names the next offset, left out on the last page
                int limit = Integer.parseInt(params.get("limit"));
                int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                List<Object> results = songs(params.get("namesearch"), offset, limit,
                        s -> obj("id", s[3], "name", s[0], "artist_name", artist(s), "album_id", "a" + s[3], "album_name", s[2],
                                "album_image", "http://img.example/" + s[3], "audio", "http://audio.example/" + s[3] + ".mp3"));
                Object[] headers = obj("status", "success", "code", 0, "results_count", results.size());
                if (songs(params.get("namesearch"), offset + limit, 1, s -> s).size() > 0) {
                    headers = obj("status", "success", "code", 0, "results_count", results.size(),
                            "next", "https://api.jamendo.com/v3.0/tracks/?" + withOffset(query, offset + limit));
                }
                reply = json(obj("headers", headers, "results", results));
                break;
            case "/tracks": // SoundCloud: linked partitioning, next_href is null after the last page
                int scLimit = Integer.parseInt(params.get("limit"));
                int scOffset = Integer.parseInt(params.getOrDefault("offset", "0"));
                List<Object> collection = songs(params.get("q"), scOffset, scLimit,
                        s -> obj("id", Integer.parseInt(s[3]), "title", s[0], "user", obj("username", artist(s)),
                                "artwork_url", "http://img.example/" + s[3], "stream_url", "http://audio.example/" + s[3]));
                boolean more = songs(params.get("q"), scOffset + scLimit, 1, s -> s).size() > 0;
                reply = json(obj("collection", collection,
                        "next_href", more ? "https://api.soundcloud.com/tracks?" + withOffset(query, scOffset + scLimit) : null));
                break;
            case "/api/search.php": // VK: multipart form q and page (from 0), a JSONP reply
                Map<String, String> form = multipart(exchange);
                reply = params.get("callback") + "(" + json(obj("response", songs(form.get("q"), Integer.parseInt(form.get("page")) * 20, 20,
                        s -> obj("title", s[0], "artist", artist(s), "url", "http://audio.example/" + s[3] + ".mp3",
                                "album", obj("title", s[2], "thumb", obj("photo_300", "http://img.example/" + s[3])))))) + ");";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The matching songs from offset on, at most limit, each as {title, artists, album, id}.
     */
    private List<Object> songs(String keyword, int offset, int limit, Function<String[], Object> item) {
        List<Object> found = new ArrayList<>();
        if (keyword == null || keyword.isEmpty()) {
            return found;
        }
        String key = keyword.toLowerCase(Locale.ROOT);
        int matched = 0;
        for (int i = 0; i < catalogue.size() && found.size() < limit; i++) {
            String[] song = catalogue.get(i);
            if (song[0].toLowerCase(Locale.ROOT).contains(key) || song[1].toLowerCase(Locale.ROOT).contains(key)) {
                if (matched++ >= offset) {
                    found.add(item.apply(new String[]{song[0], song[1], song[2], String.valueOf(i + 1)}));
                }
            }
        }
        return found;
    }

    private static String artist(String[] song) {
        return song[1].replace("/", "&");
    }

    private static List<Object> names(String artists) {
        List<Object> names = new ArrayList<>();
        for (String name : artists.split("/")) {
            names.add(obj("name", name));
        }
        return names;
    }

    private static String em(String text, String keyword) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
        if (at < 0) {
            return text;
        }
        int end = at + keyword.length();
        return text.substring(0, at) + "<em>" + text.substring(at, end) + "</em>" + text.substring(end);
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String withOffset(String rawQuery, int offset) {
        return rawQuery.replaceAll("&?offset=\\d+", "") + "&offset=" + offset;
    }

    /**
     * The fields of a multipart/form-data body.
     */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(boundary)) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name >= 0 && value >= 0) {
                fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(value + 4, part.lastIndexOf("\r\n")));
            }
        }
        return fields;
    }

    /**
     * A JSON object written by json(): keys and values in turn.
     */
    private static Object[] obj(Object... keysAndValues) {
        return keysAndValues;
    }

    private static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder();
        if (value instanceof Object[]) {
            Object[] pairs = (Object[]) value;
            for (int i = 0; i < pairs.length; i += 2) {
                out.append(i == 0 ? "" : ",").append(json(pairs[i])).append(':').append(json(pairs[i + 1]));
            }
            return "{" + out + "}";
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                out.append(out.length() == 0 ? "" : ",").append(json(item));
            }
            return "[" + out + "]";
        }
        for (char c : value.toString().toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return "\"" + out + "\"";
    }
}

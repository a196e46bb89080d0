// Stand-in for the app's own server (R.string.server_base_url + /android/*.php), which can't be had.
// A single-file Java program (JDK only, no package):  java stubs/server/ThsServer.java [port] [dataDir]
// Default port 8089 (server_base_url is http://localhost:8089), default dataDir ./ths-server-data.
// dataDir/users.txt: one "login:password" per line (add a line to add a user; read on each request).
// dataDir/tokens.txt: "token login" per line. dataDir/posts/<n>.txt and <n>_<file>: the posted text and photo.
// dataDir/maps/<name>.properties (UTF-8, the keys of MAP_KEYS) and <name>.zip: the maps shop's catalogue and its
// zips (read on each request). dataDir/messages/<n>.txt: feedback and sale notices ("endpoint type email", text).
// To add an endpoint: write a method (Map<String, String> query, HttpExchange ex) -> reply text and
// add it to ROUTES in main.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ThsServer {

    interface Endpoint {
        String answer(Map<String, String> query, HttpExchange ex) throws IOException;
    }

    static Path data;
    static final Map<String, Endpoint> ROUTES = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        data = Path.of(args.length > 1 ? args[1] : "ths-server-data");
        Files.createDirectories(data.resolve("posts"));
        if (!Files.exists(data.resolve("users.txt"))) Files.writeString(data.resolve("users.txt"), "");

        ROUTES.put("/android/login.php", ThsServer::login);
        ROUTES.put("/android/logout.php", ThsServer::logout);
        ROUTES.put("/android/check_token.php", ThsServer::checkToken);
        ROUTES.put("/android/post.php", ThsServer::post);
        ROUTES.put("/android/list_maps.php", ThsServer::listMaps);
        ROUTES.put("/android/feedback.php", (q, ex) -> message("feedback.php", ex));
        ROUTES.put("/android/noti_map_is_buyed.php", (q, ex) -> message("noti_map_is_buyed.php", ex));
        ROUTES.put("/android/get_map.php", ThsServer::getMap);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ThsServer::handle);
        server.start();
        System.out.println("ThsServer on http://localhost:" + port + " data " + data.toAbsolutePath());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        try {
            Endpoint e = ROUTES.get(ex.getRequestURI().getPath());
            if (e == null) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                String answer = e.answer(query(ex.getRequestURI().getRawQuery()), ex);
                if (answer == null) return; // the endpoint has sent its own reply
                body = answer.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception err) {
            err.printStackTrace();
            code = 500;
            body = String.valueOf(err).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // {err, error, token}: err empty on success; error "1" with a wrong login or password.
    // The login and password come as form fields in the POST body.
    static String login(Map<String, String> q, HttpExchange ex) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String login = form.getOrDefault("login", ""), password = form.getOrDefault("password", "");
        for (String line : Files.readAllLines(data.resolve("users.txt"))) {
            if (line.trim().equals(login + ":" + password) && !login.isEmpty()) {
                String token = UUID.randomUUID().toString().replace("-", "");
                Files.writeString(data.resolve("tokens.txt"), token + " " + login + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return json("err", "", "error", "0", "token", token);
            }
        }
        return json("err", "bad login or password", "error", "1", "token", "");
    }

    static String logout(Map<String, String> q, HttpExchange ex) throws IOException {
        String token = q.getOrDefault("token", "");
        List<String> kept = new ArrayList<>();
        for (String line : tokens()) if (!line.startsWith(token + " ")) kept.add(line);
        Files.write(data.resolve("tokens.txt"), kept);
        return json("err", "", "status", "1");
    }

    // {err, status}: status "0" when the token is unknown.
    static String checkToken(Map<String, String> q, HttpExchange ex) throws IOException {
        return json("err", "", "status", userOf(q.get("token")) == null ? "0" : "1");
    }

    // multipart POST with the parts "text" and "photo"; {err, status}: status "0" when refused.
    static String post(Map<String, String> q, HttpExchange ex) throws IOException {
        String user = userOf(q.get("token"));
        if (user == null) return json("err", "", "status", "0");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return json("err", "", "status", "0");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] all = ex.getRequestBody().readAllBytes();
        Path posts = data.resolve("posts");
        int n;
        try (var s = Files.list(posts)) {
            n = (int) s.filter(p -> p.toString().endsWith(".txt")).count() + 1;
        }
        String text = "";
        for (byte[] part : split(all, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
            int head = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (head < 0) continue;
            String headers = new String(part, 0, head, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(part, head + 4, part.length);
            if (headers.contains("name=\"text\"")) text = new String(content, StandardCharsets.UTF_8);
            if (headers.contains("name=\"photo\"")) {
                String file = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                Files.write(posts.resolve(n + "_" + Path.of(file).getFileName()), content);
            }
        }
        Files.writeString(posts.resolve(n + ".txt"), user + "\n" + text);
        return json("err", "", "status", "1");
    }

    // Every key MapsShopActivity reads from a catalogue entry, in its order.
    static final String[] MAP_KEYS = {"id", "google_id_version_free", "google_id_version_not_free",
            "price_version_free", "price_version_not_free", "name_ru", "name_en", "area_ru", "area_en", "creator_ru",
            "creator_en", "quality_ru", "quality_en", "quality_position_ru", "quality_position_en", "year",
            "center_latitude", "center_longitude", "polygons", "size_in_megabyte", "url_for_download",
            "example_image_url", "guid", "annotation_ru", "annotation_en", "contour_accuracy", "zoom_level",
            "real_size", "scale", "dir", "owner_email", "is_google_format", "image_extention", "sym_z"};

    // The catalogue, by file name: name -> the map's keys.
    static Map<String, java.util.Properties> maps() throws IOException {
        Map<String, java.util.Properties> maps = new java.util.TreeMap<>();
        Path dir = data.resolve("maps");
        if (!Files.isDirectory(dir)) return maps;
        try (var s = Files.list(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String f = p.getFileName().toString();
                if (!f.endsWith(".properties")) continue;
                java.util.Properties m = new java.util.Properties();
                try (var r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    m.load(r);
                }
                maps.put(f.substring(0, f.length() - ".properties".length()), m);
            }
        }
        return maps;
    }

    // {err, data: [one object of MAP_KEYS per map]}; url_for_download defaults to this server's get_map.php.
    static String listMaps(Map<String, String> q, HttpExchange ex) throws IOException {
        String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/android/get_map.php?map=";
        StringBuilder s = new StringBuilder("{\"err\":\"\",\"data\":[");
        for (Map.Entry<String, java.util.Properties> m : maps().entrySet()) {
            List<String> kv = new ArrayList<>();
            for (String k : MAP_KEYS) {
                kv.add(k);
                kv.add(m.getValue().getProperty(k, k.equals("url_for_download") ? base + m.getKey() : ""));
            }
            if (s.charAt(s.length() - 1) == '}') s.append(',');
            s.append(json(kv.toArray(new String[0])));
        }
        return s.append("]}").toString();
    }

    // The zip of ?map=<name>, from byte "from" on, if keep_file is the hex MD5 of the map's guid; else 403.
    static String getMap(Map<String, String> q, HttpExchange ex) throws IOException {
        java.util.Properties m = maps().get(q.getOrDefault("map", ""));
        Path zip = data.resolve("maps").resolve(q.getOrDefault("map", "") + ".zip");
        if (m == null || !Files.exists(zip) || !md5(m.getProperty("guid", "")).equals(q.get("keep_file"))) {
            ex.sendResponseHeaders(403, -1);
            ex.close();
            return null;
        }
        byte[] all = Files.readAllBytes(zip);
        int from = Math.min(all.length, Math.max(0, Integer.parseInt(q.getOrDefault("from", "0"))));
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, all.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(all, from, all.length - from);
        }
        return null;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // POST form field "data" = Utils.getEncodedMessage: Base64 of the UTF-8 of {"type","email","text"}.
    // Kept as messages/<n>.txt.
    static String message(String endpoint, HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> m = flatJson(new String(Base64.getDecoder().decode(query(form).getOrDefault("data", "")), StandardCharsets.UTF_8));
        String type = m.getOrDefault("type", ""), email = m.getOrDefault("email", ""), text = m.getOrDefault("text", "");
        if (type.isEmpty() || email.isEmpty() || text.isEmpty()) return json("err", "empty message");
        Path dir = Files.createDirectories(data.resolve("messages"));
        int n;
        try (var s = Files.list(dir)) {
            n = (int) s.count() + 1;
        }
        // Written whole under a temporary name, so that a reader never sees half a message.
        Path tmp = Files.writeString(data.resolve(n + ".tmp"), endpoint + " " + type + " " + email + "\n" + text);
        Files.move(tmp, dir.resolve(n + ".txt"), StandardCopyOption.ATOMIC_MOVE);
        return json("err", "");
    }

    // The string values of a flat JSON object (what JSONObject.toString gives for string values).
    static Map<String, String> flatJson(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '"') continue;
            StringBuilder v = new StringBuilder();
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    c = s.charAt(++i);
                    if (c == 'n') c = '\n';
                    else if (c == 't') c = '\t';
                    else if (c == 'r') c = '\r';
                    else if (c == 'b') c = '\b';
                    else if (c == 'f') c = '\f';
                    else if (c == 'u' && i + 4 < s.length()) {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                }
                v.append(c);
            }
            strings.add(v.toString());
        }
        for (int i = 0; i + 1 < strings.size(); i += 2) m.put(strings.get(i), strings.get(i + 1));
        return m;
    }

    static List<String> tokens() throws IOException {
        Path t = data.resolve("tokens.txt");
        return Files.exists(t) ? Files.readAllLines(t) : new ArrayList<>();
    }

    static String userOf(String token) throws IOException {
        if (token == null || token.isEmpty()) return null;
        for (String line : tokens()) if (line.startsWith(token + " ")) return line.substring(token.length() + 1);
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // The parts between "\r\n--boundary" lines (a CRLF is put in front so the first boundary matches too).
    static List<byte[]> split(byte[] all, byte[] sep) {
        List<byte[]> parts = new ArrayList<>();
        byte[] body = new byte[all.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(all, 0, body, 2, all.length);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int from = at + sep.length + 2; // past the boundary and its CRLF
            int next = indexOf(body, sep, from);
            if (next < 0) break;
            parts.add(java.util.Arrays.copyOfRange(body, from, next));
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // A flat JSON object from key, value pairs (all values strings).
    static String json(String... kv) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) s.append(',');
            s.append('"').append(esc(kv[i])).append("\":\"").append(esc(kv[i + 1])).append('"');
        }
        return s.append('}').toString();
    }

    static String esc(String v) {
        StringBuilder s = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.toString();
    }
}

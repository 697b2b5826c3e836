/*
 * Stand-in for the app's backend, which is not here: a small working server on the JDK's HTTP
 * server. It keeps users, photos, guesses and likes in memory and the uploaded photos in a folder,
 * and computes every answer from them, for the calls the app makes (see Const and HttpRoutines).
 * Start it with `java stubs/backend/Backend.java <port> [folder]` and run the app with the system
 * property howoldiam.server=127.0.0.1:<port>.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend {
    public final Set<String> users = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final List<Photo> photos = new ArrayList<>(); // oldest first
    private final Map<Integer, Map<String, Integer>> ages = new HashMap<>(); // photo -> user -> age
    private final Map<Integer, Set<String>> likes = new HashMap<>(); // photo -> users
    private final File dir;
    private final HttpServer server;

    private static class Photo {
        final int id;
        final String user;

        Photo(int id, String user) {
            this.id = id;
            this.user = user;
        }

        String json() {
            return "{\"photo_id\":\"" + id + "\",\"user_key\":\"" + user + "\",\"path\":\"" + id + ".jpg\"}";
        }
    }

    /** An answer other than 200. */
    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("uploads").toFile();
        Backend backend = new Backend(Integer.parseInt(args[0]), dir);
        System.out.println("backend on 127.0.0.1:" + backend.port() + ", photos in " + dir);
    }

    /** Serves on loopback at the port (0 for a free one), keeping the photos in dir. */
    public Backend(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        int code = 200;
        byte[] out;
        try {
            if (p[0].equals("uploads") && p.length == 2) {
                File f = new File(dir, p[1]);
                if (!f.isFile()) throw new Failure(404, "no such photo");
                out = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else if (p[0].equals("api") && p.length > 1) {
                out = api(p, ex).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Failure(404, "not found");
            }
        } catch (Failure f) {
            code = f.code;
            out = f.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) { // a part of the path that is missing or not a number
            code = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String api(String[] p, HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        switch (p[1]) {
            case "add_user":
                users.add(p[2]);
                return "ok";
            case "add_photo":
                return addPhoto(p[2], ex);
            case "get_photos": // /{n}[/{fromId}[/{uuid}]]: older than fromId, newest first
                return page(Integer.parseInt(p[2]), p.length > 3 ? Integer.parseInt(p[3]) : 0, p.length > 4 ? p[4] : null);
            case "get_new_photos": // /{n}/{fromId}: newer than fromId, oldest first
                return newPhotos(Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            case "add_age": // /{uuid}/{photoId}/{age}: a new guess replaces the user's earlier one
                int age = Integer.parseInt(p[4]);
                ages.computeIfAbsent(photo(p[3]).id, k -> new HashMap<>()).put(p[2], age);
                return "ok";
            case "get_age": // /{uuid}/{photoId}: the others' mean, "0" when nobody guessed
                return meanAge(photo(p[3]).id, p[2]);
            case "get_voice_quantity":
                return String.valueOf(ages.getOrDefault(photo(p[2]).id, Collections.emptyMap()).size());
            case "add_like":
                Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                int photoId = photo(form.get("photo_id")).id;
                return likes.computeIfAbsent(photoId, k -> new HashSet<>()).add(user(form.get("user_key"))) ? "1" : "0";
            case "get_likes":
                return String.valueOf(likes.getOrDefault(photo(q.get("photo_id")).id, Collections.emptySet()).size());
            case "is_liked":
                return likes.getOrDefault(photo(q.get("photo_id")).id, Collections.emptySet()).contains(q.get("user_key")) ? "1" : "0";
            default:
                throw new Failure(404, "no such call");
        }
    }

    private String addPhoto(String user, HttpExchange ex) throws IOException {
        user(user);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) throw new Failure(400, "not a multipart form");
        byte[] file = filePart(ex.getRequestBody().readAllBytes(), type.substring(b + 9));
        if (file == null) throw new Failure(400, "no part named file");
        Photo photo = new Photo(photos.isEmpty() ? 1 : photos.get(photos.size() - 1).id + 1, user);
        Files.write(new File(dir, photo.id + ".jpg").toPath(), file);
        photos.add(photo);
        return String.valueOf(photo.id);
    }

    private String page(int n, int fromId, String user) {
        List<String> rows = new ArrayList<>();
        for (int i = photos.size() - 1; i >= 0 && rows.size() < n; i--) {
            Photo photo = photos.get(i);
            if ((fromId == 0 || photo.id < fromId) && (user == null || photo.user.equals(user))) rows.add(photo.json());
        }
        return "[" + String.join(",", rows) + "]";
    }

    private String newPhotos(int n, int fromId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < photos.size() && rows.size() < n; i++) {
            if (photos.get(i).id > fromId) rows.add(photos.get(i).json());
        }
        return "[" + String.join(",", rows) + "]";
    }

    private String meanAge(int photoId, String asker) {
        int sum = 0;
        int count = 0;
        for (Map.Entry<String, Integer> guess : ages.getOrDefault(photoId, Collections.emptyMap()).entrySet()) {
            if (!guess.getKey().equals(asker)) {
                sum += guess.getValue();
                count++;
            }
        }
        return String.valueOf(count == 0 ? 0 : Math.round((float) sum / count));
    }

    private Photo photo(String id) {
        for (Photo photo : photos) {
            if (String.valueOf(photo.id).equals(id)) return photo;
        }
        throw new Failure(404, "no such photo");
    }

    private String user(String user) {
        if (!users.contains(user)) throw new Failure(403, "unknown user");
        return user;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The body of the multipart form's part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

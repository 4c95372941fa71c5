/*
 * Stand-in for the news site's server, NOT the real site: a small local HTTP server that answers
 * the JSON API the app calls, for local runs and tests.
 *
 * Run it alone (from the project root):
 *   javac -d /tmp/site stubs/site/java/site/NewsSiteServer.java
 *   java -cp /tmp/site site.NewsSiteServer [port [dataDir]]    (defaults: 8089, stubs/site/data)
 * Then use it as the HTTP proxy of the app's JVM (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Every host name gets the same answers. It listens on 127.0.0.1 only.
 *
 * It serves (data files: see their # lines; read from disk on every request):
 *   ?json=menus/get_menu               {"menu":[{object_type,object_id,label,menu_order}]} from data/menu.tsv
 *   ?json=get_recent_posts             posts of data/posts.tsv, newest first
 *   ?json=get_category_posts&id=N      posts in category N (a "category" entry of the menu)
 *   ?json=get_search_results&search=Q  posts whose title or text contains Q, ignoring case
 *   ?json=popular_posts/query_posts    posts by popularity, highest first
 *   Post lists are paged by count (default 10) and page (default 1): {"status":"ok","count":n,"posts":[..]}.
 *   An unknown category or json method: {"status":"error","error":"Not found."} (HTTP 200).
 *   Any other path: that file of the data folder (e.g. /images/world-1.png), else 404.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Each request goes through handle: a query with a json key is answered by api, and any other
 * request is served as a file from the data folder. api reads menu.tsv and posts.tsv again on each
 * call and takes the category titles from the menu's category rows. It orders posts by their date
 * text, newest first, with ties going to the higher id; for the popular method, popularity is
 * compared first. It then cuts out the requested page and builds the JSON by hand, escaping
 * strings through str.
 */
public class NewsSiteServer {
    private static final String SITE = "http://www.reader-site.example/";
    private static final String IMAGE_HOST = "http://www.publisher.example/";
    private static final String NOT_FOUND = "{\"status\":\"error\",\"error\":\"Not found.\"}";

    private final File dataDir;
    private HttpServer server;

    public NewsSiteServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** stubs/site/data under the current directory (the project root under Maven). */
    public static File defaultDataDir() {
        return new File("stubs/site/data").getAbsoluteFile();
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("http.proxyPort", "8089"));
        File dir = args.length > 1 ? new File(args[1]) : defaultDataDir();
        NewsSiteServer s = new NewsSiteServer(dir);
        s.start(port);
        System.out.println("NewsSiteServer (stand-in) on 127.0.0.1:" + s.getPort() + ", data " + dir);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> q = parseQuery(uri.getRawQuery());
            if (q.containsKey("json")) {
                send(ex, 200, "application/json; charset=UTF-8", api(q).getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(ex, uri.getPath());
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f = path == null || path.contains("..") ? null : new File(dataDir, path);
        if (f == null || !f.isFile()
                || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String[] types = {"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "webp", "image/webp", "json", "application/json", "tsv", "text/plain", "txt", "text/plain"};
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) {
                return types[i + 1];
            }
        }
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private List<String[]> readTsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && line.charAt(0) != '#') {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private String api(Map<String, String> q) throws IOException {
        String method = q.get("json");
        List<String[]> menu = readTsv("menu.tsv");
        Map<Integer, String> categories = new LinkedHashMap<>();
        StringBuilder sb = new StringBuilder("{\"menu\":[");
        for (String[] m : menu) {
            int id = Integer.parseInt(m[1].trim());
            if (m[0].equals("category")) {
                categories.put(id, m[2]);
            }
            sb.append(menu.get(0) != m ? "," : "").append("{\"object_type\":").append(str(m[0]))
                    .append(",\"object_id\":").append(id).append(",\"label\":").append(str(m[2]))
                    .append(",\"menu_order\":").append(Integer.parseInt(m[3].trim())).append('}');
        }
        if (method.equals("menus/get_menu")) {
            return sb.append("]}").toString();
        }
        List<Post> posts = new ArrayList<>();
        for (String[] f : readTsv("posts.tsv")) {
            posts.add(new Post(f));
        }
        List<Post> sel = new ArrayList<>();
        Comparator<Post> order = (a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date);
        if (method.equals("get_recent_posts")) {
            sel = posts;
        } else if (method.equals("get_category_posts")) {
            Integer id = toInt(q.get("id"));
            if (id == null || !categories.containsKey(id)) {
                return NOT_FOUND;
            }
            for (Post p : posts) {
                if (p.categories.contains(id)) {
                    sel.add(p);
                }
            }
        } else if (method.equals("get_search_results")) {
            String s = q.containsKey("search") ? q.get("search").toLowerCase(Locale.ROOT) : "";
            for (Post p : posts) {
                if (p.title.toLowerCase(Locale.ROOT).contains(s) || text(p.content).toLowerCase(Locale.ROOT).contains(s)) {
                    sel.add(p);
                }
            }
        } else if (method.equals("popular_posts/query_posts")) {
            sel = posts;
            Comparator<Post> byDate = order;
            order = (a, b) -> a.popularity != b.popularity ? Integer.compare(b.popularity, a.popularity) : byDate.compare(a, b);
        } else {
            return NOT_FOUND;
        }
        sel.sort(order);
        Integer count = toInt(q.get("count")), page = toInt(q.get("page"));
        int per = count == null || count < 1 ? 10 : count;
        long from = (long) ((page == null || page < 1 ? 1 : page) - 1) * per;
        List<Post> shown = from >= sel.size() ? new ArrayList<>()
                : sel.subList((int) from, (int) Math.min(sel.size(), from + per));
        StringBuilder out = new StringBuilder("{\"status\":\"ok\",\"count\":").append(shown.size()).append(",\"posts\":[");
        for (int i = 0; i < shown.size(); i++) {
            shown.get(i).json(out.append(i > 0 ? "," : ""), categories);
        }
        return out.append("]}").toString();
    }

    private static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** HTML without tags, whitespace collapsed. */
    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c == '"' || c == '\\' ? "\\" : "").append(c);
            }
        }
        return b.append('"').toString();
    }

    /** One line of posts.tsv: id, date, popularity, category ids, author, slug, thumbnails, title, content. */
    private static class Post {
        final int id, popularity;
        final String date, author, slug, thumbs, title, content;
        final List<Integer> categories = new ArrayList<>();

        Post(String[] f) {
            id = Integer.parseInt(f[0].trim());
            date = f[1].trim();
            popularity = Integer.parseInt(f[2].trim());
            for (String c : f[3].split(",")) {
                if (!c.trim().isEmpty()) {
                    categories.add(Integer.valueOf(c.trim()));
                }
            }
            author = f[4];
            slug = f[5].trim();
            thumbs = f[6].trim();
            title = f[7];
            content = f[8];
        }

        void json(StringBuilder b, Map<Integer, String> names) {
            b.append("{\"id\":").append(id).append(",\"title\":").append(str(title))
                    .append(",\"content\":").append(str(content))
                    .append(",\"excerpt\":").append(str("<p>" + text(content) + "</p>"))
                    .append(",\"url\":").append(str(SITE + date.substring(0, 4) + "/" + date.substring(5, 7) + "/" + slug + "/"))
                    .append(",\"date\":").append(str(date))
                    .append(",\"author\":{\"name\":").append(str(author)).append("},\"categories\":[");
            for (int i = 0; i < categories.size(); i++) {
                Integer c = categories.get(i);
                b.append(i > 0 ? "," : "").append("{\"id\":").append(c)
                        .append(",\"title\":").append(str(names.getOrDefault(c, ""))).append('}');
            }
            b.append(']');
            String[] t = thumbs.split("\\s+");
            if (!thumbs.matches("-?")) {
                b.append(",\"thumbnail_images\":{\"large\":{\"url\":").append(str(IMAGE_HOST + t[0]))
                        .append("},\"medium\":{\"url\":").append(str(IMAGE_HOST + t[t.length - 1])).append("}}");
            }
            b.append('}');
        }
    }
}

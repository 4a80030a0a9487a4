// Stand-in for the wallpaper server (not the real one): JSON API on https://127.0.0.1:8443 and
// generated JPEGs on http://127.0.0.1:80 for the items in catalogue.tsv. Run from the project root:
//   java stubs/server/WallServer.java [folder with walls.p12 and catalogue.tsv, default stubs/server]
// walls.p12 (also the tests' trustStore, password walls4u) was made with:
//   keytool -genkeypair -keystore walls.p12 -storetype PKCS12 -storepass walls4u -keypass walls4u -alias walls \
//     -keyalg RSA -keysize 2048 -validity 36500 -startdate 2020/01/01 -dname "CN=127.0.0.1" -ext "SAN=IP:127.0.0.1"
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class WallServer {
    record Item(int id, long tstamp, String author, String colors, String keywords, int likes, int downloads) {}

    static final Map<Integer, Item> items = new TreeMap<>(Comparator.reverseOrder()); // newest first
    static final Pattern IMAGE = Pattern.compile("/static/(previews/)?w(\\d{1,9})_(FHD|wide|HD)(_prev)?\\.jpg");
    static final String API = "/Walls/rs/WallsService/", JSON = "application/json";

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/server");
        for (String line : Files.readAllLines(dir.resolve("catalogue.tsv"))) {
            String[] f = line.split("\t");
            if (f.length < 7 || !f[0].matches("\\d+")) continue; // header or blank line
            items.put(Integer.parseInt(f[0]), new Item(Integer.parseInt(f[0]), Long.parseLong(f[1]),
                    f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6])));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        char[] password = "walls4u".toCharArray();
        var ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("walls.p12"))) { ks.load(in, password); }
        var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        var https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        var pool = Executors.newFixedThreadPool(8); // images must not hold up JSON requests
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", WallServer::handle);
            server.setExecutor(pool);
            server.start();
        }
        System.out.println("wallpaper server stand-in: http://127.0.0.1:80 https://127.0.0.1:8443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean secure = ex instanceof HttpsExchange;
        Matcher m = IMAGE.matcher(path);
        Item it = m.matches() ? items.get(Integer.parseInt(m.group(2))) : null;
        try {
            if (!ex.getRequestMethod().equals("GET")) send(ex, 404, "text/plain", "not found");
            else if (path.equals(secure ? "/test.jsp" : "/test.html")) send(ex, 200, "text/html", "<p>ok</p>");
            else if (!secure && it != null) {
                boolean preview = m.group(4) != null;
                send(ex, 200, "image/jpeg", render(it, preview ? 135 : 540, preview ? 240 : 960));
            } else if (secure && path.startsWith(API)) api(ex, path.substring(API.length()));
            else send(ex, 404, "text/plain", "not found");
        } catch (IllegalArgumentException e) { // bad number or bad URL encoding
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    static void api(HttpExchange ex, String call) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String cat = q.getOrDefault("catName", "New Wallpapers").trim();
        boolean byColor = q.getOrDefault("searchField", "keywords").equalsIgnoreCase("colors");
        long biggerThan = Long.parseLong(q.getOrDefault("biggerThan", "0"));
        // "New Wallpapers" matches everything; otherwise the chosen comma list must contain catName.
        List<Item> found = items.values().stream().filter(it -> cat.equalsIgnoreCase("New Wallpapers")
                || Arrays.stream((byColor ? it.colors() : it.keywords()).split(","))
                        .anyMatch(s -> s.trim().equalsIgnoreCase(cat))).toList();
        List<Item> newer = found.stream().filter(it -> it.id() > biggerThan).toList();
        switch (call) {
            case "listLazy" -> send(ex, 200, JSON, json(found.stream()
                    .skip(Integer.parseInt(q.getOrDefault("offset", "0")))
                    .limit(Integer.parseInt(q.getOrDefault("limit", "1000"))).toList()));
            case "onTop" -> send(ex, 200, JSON, json(newer));
            case "newCount" -> send(ex, 200, JSON, String.format(
                    "[{\"ids\":%d,\"latest\":%d,\"tStamp\":%d}]", newer.size(),
                    found.isEmpty() ? 0 : found.get(0).id(),
                    found.stream().mapToLong(Item::tstamp).max().orElse(0)));
            default -> send(ex, 404, "text/plain", "not found");
        }
    }

    static String json(List<Item> list) {
        return list.stream().map(it -> String.format("{\"id\":%d,\"tstamp\":%d,\"url\":\"w%1$d\","
                + "\"author\":%s,\"licence\":\"CC0\",\"nameWide\":\"w%1$d_wide.jpg\",\"nameFHD\":\"w%1$d_FHD.jpg\","
                + "\"nameHD\":\"w%1$d_HD.jpg\",\"likes\":%d,\"downloads\":%d,\"colors\":%s,\"keywords\":%s}",
                it.id(), it.tstamp(), str(it.author()), it.likes(), it.downloads(),
                str(it.colors()), str(it.keywords()))).collect(Collectors.joining(",", "[", "]"));
    }

    static String str(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // Solid fill in the item's first colour (or one from its id), with "w<id>" written on it.
    static byte[] render(Item it, int w, int h) throws IOException {
        Color fill = new Color(switch (it.colors().split(",")[0].trim().toLowerCase()) {
            case "black" -> 0x202020; case "gray" -> 0x808080; case "white" -> 0xf0f0f0;
            case "silver" -> 0xc0c0c0; case "gold" -> 0xd4af37; case "blue" -> 0x2e5fd0;
            case "purple" -> 0x7b3fa0; case "pink" -> 0xf08cb4; case "yellow" -> 0xf2d024;
            case "orange" -> 0xf08a24; case "green" -> 0x3c9a46; case "brown" -> 0x7a5230;
            default -> it.id() * 0x9E3779B1 & 0xffffff;
        });
        var img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(fill.getRed() + fill.getGreen() + fill.getBlue() > 384 ? Color.BLACK : Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, w / 5));
        String text = "w" + it.id();
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, (h + w / 7) / 2);
        g.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}

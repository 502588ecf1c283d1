/*
 * A stand-in for YouTube's video feed (https://www.youtube.com/feeds/videos.xml?channel_id=ID), for
 * running the app on this machine: no real feed is reachable here.
 *
 * Run: java stubs/YouTubeFeedServer.java PORT DATA_DIR   (e.g. 8089 stubs/feeds)
 *
 * GET /feeds/videos.xml?channel_id=ID[&page=N]  an Atom page of the videos in DATA_DIR/ID.tsv,
 *     PAGE_SIZE a page, with <link rel="next"> while more remain (404 for an unknown channel).
 * GET /thumb/VIDEO_ID.png  a plain PNG in a colour taken from the video id.
 *
 * DATA_DIR/ID.tsv: one video a line, newest first, UTF-8:
 *     videoId<TAB>title<TAB>published (e.g. 2024-03-01T10:00:00+00:00)<TAB>description
 * The data is read again on every request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeFeedServer {

    static final int PAGE_SIZE = 6;

    public static void main(String[] args) throws IOException {
        Path dataDir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/feeds/videos.xml", exchange -> feed(exchange, dataDir));
        server.createContext("/thumb/", YouTubeFeedServer::thumb);
        server.start();
        System.out.println("Feed stand-in on http://127.0.0.1:" + args[0] + "/feeds/videos.xml?channel_id=ID, data " + dataDir);
    }

    static void feed(HttpExchange exchange, Path dataDir) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String channel = query.getOrDefault("channel_id", "");
        Path file = dataDir.resolve(channel + ".tsv");
        if (channel.isEmpty() || channel.contains("/") || channel.contains("\\") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("No channel " + channel + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        lines.removeIf(String::isBlank);
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String self = base + "/feeds/videos.xml?channel_id=" + channel;

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\"")
                .append(" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n")
                .append(" <link rel=\"self\" href=\"").append(esc(self + (page > 1 ? "&page=" + page : ""))).append("\"/>\n");
        // YouTube's public feed has no next link and no page parameter; it lists only the
        // channel's latest videos.
        if (page * PAGE_SIZE < lines.size())
            xml.append(" <link rel=\"next\" href=\"").append(esc(self + "&page=" + (page + 1))).append("\"/>\n");
        xml.append(" <id>yt:channel:").append(esc(channel)).append("</id>\n")
                .append(" <yt:channelId>").append(esc(channel)).append("</yt:channelId>\n")
                .append(" <title>").append(esc(channel)).append("</title>\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, lines.size()); i++) {
            String[] f = lines.get(i).split("\t", 4);
            String id = esc(f[0]), title = esc(f.length > 1 ? f[1] : ""), published = esc(f.length > 2 ? f[2] : "");
            // Real entries also carry an alternate link to the watch page, an author and
            // media:community statistics, which these entries lack.
            xml.append(" <entry>\n")
                    .append("  <id>yt:video:").append(id).append("</id>\n")
                    .append("  <yt:videoId>").append(id).append("</yt:videoId>\n")
                    .append("  <yt:channelId>").append(esc(channel)).append("</yt:channelId>\n")
                    .append("  <title>").append(title).append("</title>\n")
                    .append("  <published>").append(published).append("</published>\n")
                    .append("  <updated>").append(published).append("</updated>\n")
                    .append("  <media:group>\n")
                    .append("   <media:title>").append(title).append("</media:title>\n")
                    .append("   <media:thumbnail url=\"").append(esc(base + "/thumb/" + f[0] + ".png"))
                    .append("\" width=\"160\" height=\"90\"/>\n")
                    .append("   <media:description>").append(esc(f.length > 3 ? f[3] : "")).append("</media:description>\n")
                    .append("  </media:group>\n")
                    .append(" </entry>\n");
        }
        xml.append("</feed>\n");
        send(exchange, 200, "application/atom+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void thumb(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/thumb/".length());
        if (!name.endsWith(".png")) {
            send(exchange, 404, "text/plain", "Not a thumbnail\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int hash = name.substring(0, name.length() - 4).hashCode();
        // Ids that differ in one character still get clearly different hues.
        int rgb = java.awt.Color.HSBtoRGB((hash & 0xffff) * 0.618034f % 1f, 0.6f, 0.85f);
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 90; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

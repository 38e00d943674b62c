/*
 * Stand-in for the video site that the app scrapes (BASE_URL in CategoryScraperService), which
 * cannot be reached from here: a small HTTP server of our own on this machine. Everything it
 * serves is made from its catalogue (stubs/catalogue.tsv): the category pages ("/",
 * "/tv/1.html" .. "/tv/4.html") as cards, poster images, each title's page, its play pages (a
 * video tag, an iframe's player page or a script), and the play-URL API
 * "/index.php/ajax/playurl?id=..&num=..". Anything else is a 404.
 *
 * Run alone: java stubs/site/SiteStub.java [port] [catalogue]   (defaults 18321, stubs/catalogue.tsv)
 * The tests and the start run it in their own JVM; -Dsite.url points the app at it.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Loads the catalogue once in the constructor, skipping blank and "#" lines and splitting each
 * other line on tabs into nine fields, then serves on the loopback address only. Requests go
 * through handle, which matches the path against fixed patterns and builds the response from the
 * matching Title. When title() finds no matching id, its IllegalArgumentException becomes a 404.
 * Links to media and posters are built from the request's Host header, so they point back at
 * whichever host and port the client used. The server keeps its port until stop is called.
 */
public class SiteStub {

    /** One line of the catalogue. */
    static class Title {
        String category, id, name, note, poster, titleIn, play;
        int episodes;
        String[] sources;
    }

    private final List<Title> titles = new ArrayList<>();
    private final HttpServer server;

    public SiteStub(int port, String catalogue) throws IOException {
        for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Title t = new Title();
            t.category = f[0];
            t.id = f[1];
            t.name = f[2];
            t.note = f[3];
            t.poster = f[4];
            t.titleIn = f[5];
            t.play = f[6];
            t.episodes = Integer.parseInt(f[7]);
            t.sources = f[8].split("\\|");
            titles.add(t);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher m;
        try {
            if (path.equals("/") || path.matches("/tv/\\d+\\.html")) {
                send(ex, "text/html", categoryPage(path));
            } else if ((m = match("/poster/(\\w+)\\.png", path)) != null) {
                send(ex, "image/png", poster(m.group(1)));
            } else if ((m = match("/video/(\\w+)\\.html", path)) != null) {
                send(ex, "text/html", titlePage(title(m.group(1)), base));
            } else if ((m = match("/play/(\\w+)-(\\d+)-(\\d+)\\.html", path)) != null) {
                send(ex, "text/html", playPage(title(m.group(1)), base, m.group(2), m.group(3)));
            } else if ((m = match("/player/(\\w+)-(\\d+)-(\\d+)\\.html", path)) != null) {
                title(m.group(1));
                send(ex, "text/html", page("播放器", videoTag(base, m.group(1), m.group(2), m.group(3))));
            } else if (path.equals("/index.php/ajax/playurl") && query != null
                    && (m = match("id=(\\w+)&num=(\\d+).*", query)) != null) {
                title(m.group(1));
                // JSON as PHP writes it, with its slashes escaped.
                send(ex, "application/json", "{\"code\":1,\"url\":\""
                        + media(base, m.group(1), "1", m.group(2)).replace("/", "\\/") + "\"}");
            } else {
                notFound(ex);
            }
        } catch (IllegalArgumentException unknownTitle) {
            notFound(ex);
        }
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    /** The catalogue's title with this id; an unknown id is a 404. */
    private Title title(String id) {
        for (Title t : titles) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        throw new IllegalArgumentException(id);
    }

    private String categoryPage(String path) {
        StringBuilder cards = new StringBuilder("<div class=\"module-items\">");
        for (Title t : titles) {
            if (!t.category.equals(path)) {
                continue;
            }
            String href = (t.poster.startsWith("/") ? "/" : "") + "video/" + t.id + ".html";
            cards.append("<div class=\"module-item\"><a href=\"").append(href).append('"')
                    .append(t.titleIn.equals("a") ? " title=\"" + t.name + "\"" : "").append('>')
                    .append("<img class=\"lazy\" data-original=\"").append(t.poster).append('"')
                    .append(t.titleIn.equals("alt") ? " alt=\"" + t.name + "\"" : "").append("></a>")
                    .append(t.titleIn.equals("h3") ? "<h3>" + t.name + "</h3>" : "")
                    .append("<div class=\"module-item-douban\">").append(t.note).append("</div></div>");
        }
        return page("分类", cards.append("</div>").toString());
    }

    private String titlePage(Title t, String base) {
        StringBuilder body = new StringBuilder("<h1>").append(t.name).append("</h1><div class=\"description\">")
                .append(t.note).append("</div><div class=\"source-list\"><ul>");
        for (int s = 1; s <= t.sources.length; s++) {
            body.append("<li><a href=\"/play/").append(t.id).append('-').append(s).append("-1.html\">")
                    .append(t.sources[s - 1]).append("</a></li>");
        }
        // Newest episode first, as such sites list them.
        body.append("</ul></div><ul class=\"episode-list\">");
        for (int n = t.episodes; n >= 1; n--) {
            body.append("<li><a href=\"/play/").append(t.id).append("-1-").append(n).append(".html\">第")
                    .append(n).append("集</a></li>");
        }
        body.append("</ul><script>var videoId = '").append(t.id).append("';</script>");
        String head = "<meta property=\"og:image\" content=\"" + base + "/poster/" + t.id + ".png\">";
        return "<html><head><title>" + t.name + "</title>" + head + "</head><body>" + body + "</body></html>";
    }

    private String playPage(Title t, String base, String source, String episode) {
        String player;
        if (t.play.equals("iframe")) {
            player = "<iframe src=\"/player/" + t.id + "-" + source + "-" + episode + ".html\"></iframe>";
        } else if (t.play.equals("script")) {
            player = "<div id=\"player\"></div><script>var videoUrl = \""
                    + media(base, t.id, source, episode) + "\";</script>";
        } else {
            player = videoTag(base, t.id, source, episode);
        }
        return page(t.name + " 第" + episode + "集", "<div class=\"player\">" + player + "</div>");
    }

    private static String videoTag(String base, String id, String source, String episode) {
        return "<video controls src=\"" + media(base, id, source, episode) + "\"></video>";
    }

    private static String media(String base, String id, String source, String episode) {
        return base + "/media/" + id + "-" + source + "-" + episode + ".m3u8";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A small solid poster whose colour comes from the title's id. */
    private byte[] poster(String id) throws IOException {
        title(id);
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18321;
        new SiteStub(port, args.length > 1 ? args[1] : "stubs/catalogue.tsv");
        System.out.println("Site stand-in on http://localhost:" + port);
    }
}

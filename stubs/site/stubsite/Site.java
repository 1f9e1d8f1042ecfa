// Stand-in for the web services the app talks to (film site, Kodik, title lookup, domain list, Zona,
// HDGo, VideoFrame), which can't be had here: one small local site on the JDK's HTTP server.
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A small stand-in for the web services the app talks to, which can't be had here: the film site
 * (search form page, sphinx search, suggestions, title pages, votes, episode lists, comments and
 * reviews, the two other search layouts, images), the Kodik player service (api.js, player pages,
 * get-video, m3u8), the title lookup (visearch.info/get-film, also as an absolute-form proxy
 * request), the remote domain list and the Zona, HDGo and VideoFrame services. Own code written
 * from the app's parsers: each page carries the markers the parsers cut out, and every answer is
 * computed from the made-up titles in titles.json. JDK only; listens on 127.0.0.1, free port.
 */
public final class Site {
    private static final int SPHINX_PAGE = 15, LIST_PAGE = 10;
    private static final String[][] RESOLUTIONS = {{"240", "426x240"}, {"360", "640x360"}, {"480", "854x480"}, {"720", "1280x720"}, {"1080", "1920x1080"}};
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String host, base;
    private final List<Title> titles = new ArrayList<>();
    /** Counted across sites, so a form token from an earlier site never matches a later one's. */
    private static final AtomicInteger sessions = new AtomicInteger();
    /** The hidden field of the search form page served last; the search takes only that one. */
    private volatile String formToken;
    private final byte[] png;

    public static Site start() throws IOException {
        return start(0);
    }

    public static Site start(int port) throws IOException {
        return new Site(port);
    }

    /** Starts the site on the given port (or a free one) and prints its address. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).base());
    }

    private Site(int port) throws IOException {
        try (InputStream in = Site.class.getResourceAsStream("titles.json")) {
            Map<?, ?> data = (Map<?, ?>) Json.parse(new String(in.readAllBytes(), UTF8));
            for (Object t : (List<?>) data.get("titles")) titles.add(new Title((Map<?, ?>) t));
        }
        BufferedImage img = new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 6; y++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        base = "http://" + host;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubsite");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                send(x, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------------------------- routing

    private void handle(HttpExchange x) throws IOException {
        String rawPath = x.getRequestURI().getRawPath(), rawQuery = x.getRequestURI().getRawQuery();
        String path = decode(rawPath, UTF8, false);
        Map<String, String> q = form(rawQuery, UTF8);
        Map<String, String> body = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), UTF8);
        String[] seg = path.split("/");
        Title t = seg.length > 2 ? byId(seg[2].split("-")[0]) : null;
        if (path.equals("/") && "search".equals(q.get("do"))) {
            html(x, material(form(rawQuery, Charset.forName("windows-1251"))));
        } else if (path.startsWith("/search/f:")) {
            String[] parts = path.substring(10).split("/page/");
            html(x, newSearch(parts[0], parts.length > 1 ? parts[1].replace("/", "") : "1"));
        } else if (path.startsWith("/search/")) {
            int sid = sessions.incrementAndGet();
            formToken = "t" + Integer.toHexString(sid * 7919);
            x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s" + sid + "; path=/");
            html(x, "<html><body><h1>Поиск: " + esc(path.substring(8)) + "</h1><form name=\"fullsearch\" id=\"fullsearch\">"
                    + "<input type=\"hidden\" name=\"search_token\" value=\"" + formToken + "\">"
                    + "<input type=\"text\" name=\"story\"></form></body></html>");
        } else if (path.equals("/engine/ajax/sphinx_search.php")) {
            html(x, formToken != null && formToken.equals(body.get("search_token")) ? sphinx(body.get("story"), page(body.get("search_start")))
                    : "<h3>По вашему запросу ничего не найдено</h3>");
        } else if (path.equals("/api/search/suggest")) {
            StringBuilder b = new StringBuilder();
            for (Title m : cut(match(body.get("search_word")), 1, 10))
                b.append(b.length() > 0 ? "," : "").append("{\"title\":").append(Json.q(m.s("name"))).append(",\"link\":").append(Json.q(link(m))).append('}');
            json(x, 200, "{\"type\":\"success\",\"message\":[" + b + "]}");
        } else if (seg.length == 3 && seg[1].equals("film") && t != null) {
            html(x, profile(t));
        } else if (path.equals("/engine/ajax/rating.php") && byId(q.get("news_id")) != null) {
            json(x, 200, vote(byId(q.get("news_id")), "1".equals(q.get("go_rate"))));
        } else if (path.equals("/api/episodes/get")) {
            json(x, 200, episodesInfo(byId(body.get("post_id"))));
        } else if (path.equals("/api/movies/get_episodes")) {
            json(x, 200, latestEpisodes(byId(body.get("post_id"))));
        } else if (seg.length == 3 && (seg[1].equals("comments") || seg[1].equals("reviews")) && t != null) {
            html(x, posts(t, seg[1]));
        } else if (path.startsWith("/uploads/") || path.startsWith("/images/")) {
            send(x, 200, "image/png", png);
        } else if (path.equals("/api.js")) {
            Title k = byKp(q.get("kp_id"), "kodik");
            // Kodik cuts the address after the marker; no title gives no marker and no address.
            html(x, k == null ? "" : "<script>var player_iframe = document.createElement(\"iframe\");\n"
                    + "player_iframe.setAttribute(\"src\", \"" + kodikPage(k, 0) + "\");</script>");
        } else if (seg.length == 5 && (seg[1].equals("video") || seg[1].equals("serial")) && t != null
                && t.serial() == seg[1].equals("serial") && translation(t, seg[3]) >= 0) {
            html(x, t.serial() ? kodikSerial(t, seg[3]) : "<html><body><script>var domain = \"" + host
                    + "\";\nvar videoInfo = {type: 'video', hash: '" + seg[3] + "', id: '" + t.id() + "'};</script></body></html>");
        } else if (path.equals("/get-video")) {
            String reply = getVideo(body.get("type"), body.get("hash"), body.get("id"));
            json(x, reply == null ? 404 : 200, reply == null ? "{}" : reply);
        } else if (seg.length == 4 && seg[1].equals("files") && seg[3].equals("master.m3u8") && t != null && t.is("hls")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n");
            for (String r : t.list("q"))
                b.append("#EXT-X-STREAM-INF:RESOLUTION=").append(resolution(r)).append(",BANDWIDTH=").append(Integer.parseInt(r) * 2000)
                        .append('\n').append(base).append("/files/").append(t.id()).append('/').append(r).append("/index.m3u8\n");
            send(x, 200, "application/vnd.apple.mpegurl", b.toString());
        } else if (path.equals("/get-film")) {
            Title f = byTitle(q.get("title"), null, null);
            json(x, 200, f == null || f.s("kp") == null ? "{\"founded\":false}" : "{\"founded\":true,\"result\":{\"kinopoisk_id\":"
                    + Json.q(f.s("kp")) + ",\"iframe_url\":" + Json.q(base + "/iframe/" + f.s("kp") + "/") + "}}");
        } else if (path.equals("/api/domains.json")) {
            json(x, 200, "{\"filmix\":" + Json.q(base) + ",\"kodik\":" + Json.q(base) + ",\"zona\":" + Json.q(base) + "}");
        } else if (path.equals("/api/hdgo/video")) {
            sourceLinks(x, byKp(q.get("kinopoisk_id"), "hdgo"), "hdgo");
        } else if (path.equals("/api/videoframe/video")) {
            sourceLinks(x, byKp(q.get("kp_id"), "videoframe"), "videoframe");
        } else if (path.equals("/api/zona/search")) {
            Title z = byTitle(q.get("title"), q.get("year"), q.get("serial"));
            sourceLinks(x, z != null && z.has("zona") ? z : null, "zona");
        } else {
            send(x, 404, "text/plain", "not found");
        }
    }

    // ------------------------------------------------------------------------- the film site

    /** The fields the list adapter cuts out of a result block, in the order it cuts them. */
    private String card(Title t, String qualityTag) {
        StringBuilder b = new StringBuilder();
        if (t.serial())
            b.append("<span class=\"count ").append(t.s("status").equals("В эфире") ? "green" : "red").append("\">").append(t.s("status"))
                    .append("</span><span class=\"added-info\">").append(added(t)).append("</span>");
        b.append("<div class=\"rate\"><span class=\"rateinf ratePos\">").append(t.votes()[0]).append("</span><span class=\"rateinf rateNeg\">")
                .append(t.votes()[1]).append("</span></div><img src=\"").append(poster(t)).append("\" alt=\"\">")
                .append("<div class=\"quality\">").append(t.s("quality")).append("</div>").append(String.format(qualityTag, t.s("quality")))
                .append("<h2 class=\"name\"><a itemprop=\"url\" href=\"").append(link(t)).append("\" class=\"btn-tooltip\">").append(esc(t.s("name")))
                .append("</a></h2>")
                .append(t.list("genres").isEmpty() ? "" : item("Жанр:", join(t.list("genres"))))
                .append("<div class=\"item\"><span class=\"label\">Год:</span><a itemprop=\"copyrightYear\" href=\"/year/").append(t.s("year"))
                .append("\">").append(t.s("year")).append("</a></div>").append(item("Перевод:", join(t.list("tr")))).append("<div class=\"item\">");
        for (String a : t.list("actors")) b.append("<span itemprop=\"actor\">").append(esc(a)).append("</span> ");
        return b.append("</div>").toString();
    }

    private String sphinx(String story, int page) {
        List<Title> found = match(story);
        if (found.isEmpty()) return "<h3>По вашему запросу ничего не найдено</h3>";
        StringBuilder b = new StringBuilder("<script>var res_count=" + found.size() + ";</script>\n");
        for (Title t : cut(found, page, SPHINX_PAGE))
            b.append("<article class=\"shortstory line\" data-id=\"").append(t.id()).append("\">").append(card(t, "")).append("</article>\n");
        return b.toString();
    }

    /** The search of the layout that MaterialSearch reads ("story" in windows-1251, search_start). */
    private String material(Map<String, String> q) {
        List<Title> found = match(q.get("story"));
        int page = page(q.get("search_start"));
        List<Title> shown = cut(found, page, LIST_PAGE);
        if (shown.isEmpty()) return "<html><body><div class=\"search-info\">К сожалению, поиск не дал результатов.</div></body></html>";
        StringBuilder b = new StringBuilder("<html><body><div class=\"search-info\">По Вашему запросу найдено " + found.size() + " ответов</div>\n");
        for (Title t : shown)
            b.append("<div class=\"main-sliders-bg\"><a href=\"").append(link(t)).append("\"></a>").append(card(t, "<b>%s</b>"))
                    .append("</div><div class=\"main-sliders-title\">").append(esc(t.s("name"))).append("</div>\n");
        if (page * LIST_PAGE < found.size()) b.append("<a id=\"nextlink\" href=\"/?do=search&subaction=search&search_start=").append(page + 1).append("\">Далее</a>");
        return b.append("</body></html>").toString();
    }

    /** The search of the layout that new_search reads (/search/f:QUERY and /page/N/). */
    private String newSearch(String query, String page) {
        List<Title> found = match(query);
        int n = page(page);
        List<Title> shown = cut(found, n, LIST_PAGE);
        if (shown.isEmpty()) return "<html><body><div class=\"error\"><p class=\"title-block\">Внимание! Обнаружена ошибка</p>"
                + "<p>По вашему запросу ничего не найдено.</p></div></body></html>";
        StringBuilder b = new StringBuilder("<html><body>\n");
        for (Title t : shown)
            b.append("<div class=\"poster\"><a href=\"").append(link(t)).append("\"></a>").append(card(t, "<span class=\"li link-cat\">%s</span>"))
                    .append("</div><div class=\"clearfix\"></div>\n");
        if (n * LIST_PAGE < found.size()) b.append("<div class=\"next\"><a href=\"/search/f:").append(esc(query)).append("/page/").append(n + 1).append("/\">Далее</a></div>");
        return b.append("</body></html>").toString();
    }

    /** The title page with every field ProfileFilmix cuts out. */
    private String profile(Title t) {
        int id = t.id();
        int[] v = t.votes();
        StringBuilder b = new StringBuilder("<html><head><meta property=\"og:image\" content=\"").append(poster(t)).append("\"></head><body>\n")
                .append("<article class=\"fullstory news-").append(id).append("\" data-serial=\"").append(t.serial() ? "yes" : "no").append("\">\n")
                .append("<h1 class=\"name\" itemprop=\"name\">").append(esc(t.s("name"))).append("</h1>\n")
                .append("<div class=\"origin-name\" itemprop=\"alternativeHeadline\">").append(esc(t.s("orig"))).append("</div>\n")
                .append("<span class=\"kinopoisk btn-tooltip icon-kinopoisk\"><p>").append(t.s("kpr")).append("</p></span>")
                .append("<span class=\"imdb btn-tooltip icon-imdb\"><p>").append(t.s("imdb")).append("</p></span>\n")
                .append("<div class=\"rating\" data-percent-p=\"").append(percent(v, true)).append("\" data-percent-n=\"").append(percent(v, false))
                .append("\"><span class=\"rateinf ratePos\">").append(v[0]).append("</span><span class=\"rateinf rateNeg\">").append(v[1]).append("</span></div>\n")
                .append("<div class=\"quality\">").append(t.s("quality")).append("</div>\n");
        if (t.serial()) b.append("<span class=\"ico\">").append(t.s("status")).append("</span><span class=\"added-info\">").append(added(t)).append("</span>\n");
        if (t.s("mpaa") != null) b.append(item("MPAA:", t.s("mpaa")));
        b.append(item("Слоган:", t.s("tagline") == null ? "-" : "«" + t.s("tagline") + "»")).append(item("Страна:", links(t.list("country"), "<span><a href=\"/country/%s\">%s</a></span>")))
                .append(item("Год:", "<a itemprop=\"copyrightYear\" href=\"/year/" + t.s("year") + "\">" + t.s("year") + "</a>"))
                .append(item("Режиссер:", links(t.list("directors"), "<span itemprop=\"director\"><a href =\"/person/%s\" itemprop=\"name\">%s</a></span>")))
                .append(item("Перевод:", join(t.list("tr"))))
                .append(item("В ролях:", links(t.list("actors"), "<span itemprop=\"actor\"><a data-id=\"%1$s\" href =\"/person/%1$s\" itemprop=\"name\">%2$s</a></span>")))
                .append(item("Жанр:", links(t.list("genres"), "<a href=\"/genre/%s\" itemprop=\"genre\">%s</a>")).replace("</span><span", "</span> <span"))
                .append(item("Время:", t.s("time")))
                .append("<div class=\"full-story\">").append(t.s("desc")).append("</div>\n")
                .append("<div class=\"date\"><meta itemprop=\"dateCreated\" content=\"").append(t.s("date")).append("\">")
                .append(LocalDate.parse(t.s("date")).format(DAY)).append("</div>\n");
        if (t.num("shots") > 0) {
            b.append("<ul class=\"frames-list\">");
            for (int i = 1; i <= t.num("shots"); i++) b.append("<li><img src=\"/uploads/frames/").append(id).append('/').append(i).append("_small.jpg\"></li>");
            b.append("</ul>\n");
        }
        b.append("<ul class=\"tabs\">");
        for (String kind : new String[]{"comments", "reviews"})
            if (!t.posts(kind).isEmpty()) b.append("<li data-id=\"").append(kind).append("\"><a href=\"/").append(kind).append('/').append(id).append("\">")
                    .append(t.posts(kind).size()).append("</a></li>");
        b.append("</ul>\n</article>\n<script>\n");
        if (t.is("trailer")) {
            StringBuilder tr = new StringBuilder();
            for (String r : t.list("q")) tr.append(tr.length() > 0 ? "," : "").append("{\"uri\":").append(Json.q(file(t, "trailer", r))).append('}');
            b.append("var trailerVideoLink5 = '").append(b64("[" + tr + "]")).append("';\n");
        }
        StringBuilder files = new StringBuilder();
        for (String[] l : labels(t, "filmix")) files.append(files.length() > 0 ? "," : "").append("{\"title\":").append(Json.q(l[0].matches("\\d+") ? l[0] + "p" : l[0]))
                .append(",\"uri\":").append(Json.q(l[1])).append('}');
        return b.append("var playerLinks5 = '").append(b64("[" + files + "]")).append("';\n</script>\n</body></html>").toString();
    }

    private static String item(String label, String content) {
        return "<div class=\"item\"><span class=\"label\">" + label + "</span><span class=\"item-content\">" + content + "</span></div>\n";
    }

    private static String links(List<String> names, String format) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(b.length() > 0 ? ", " : "").append(String.format(format, Integer.toHexString(n.hashCode()), esc(n)));
        return b.toString();
    }

    private synchronized String vote(Title t, boolean up) {
        int[] v = t.votes();
        v[up ? 0 : 1]++;
        return "{\"success\":true,\"error\":{\"p_votes\":\"" + v[0] + "\",\"n_votes\":\"" + v[1] + "\",\"p_rate\":\"" + percent(v, true)
                + "\",\"n_rate\":\"" + percent(v, false) + "\"}}";
    }

    /** The share of up votes, rounded; the down share is the rest (0 and 0 before any vote). */
    private static int percent(int[] v, boolean upShare) {
        int up = v[0] + v[1] == 0 ? 0 : Math.round(100f * v[0] / (v[0] + v[1]));
        return upShare ? up : v[0] + v[1] == 0 ? 0 : 100 - up;
    }

    /** {"message":{"episodes":{"<season>":[{e, sd, n, d}]}}}; the dialog shows the first season. */
    private String episodesInfo(Title t) {
        StringBuilder b = new StringBuilder();
        int[] s = t == null ? new int[0] : t.seasons();
        for (int i = 0; i < s.length; i++) {
            b.append(i > 0 ? "," : "").append("\"").append(i + 1).append("\":[");
            for (int e = 1; e <= s[i]; e++)
                b.append(e > 1 ? "," : "").append("{\"e\":\"").append(e).append("\",\"sd\":\"\",\"n\":").append(Json.q(t.s("orig") + " " + (i + 1) + "x" + e))
                        .append(",\"d\":\"").append(airDate(t, i, e).format(DAY)).append("\"}");
            b.append(']');
        }
        return "{\"type\":\"success\",\"message\":{\"episodes\":{" + b + "}}}";
    }

    /** {"message":[{id, season, episode, translation, date}]}, oldest first (readers take the last). */
    private String latestEpisodes(Title t) {
        StringBuilder b = new StringBuilder();
        int[] s = t == null ? new int[0] : t.seasons();
        for (int i = 0; i < s.length; i++)
            for (int e = 1; e <= s[i]; e++)
                b.append(b.length() > 0 ? "," : "").append("{\"id\":\"").append(t.id() * 10000 + (i + 1) * 100 + e).append("\",\"season\":\"").append(i + 1)
                        .append("\",\"episode\":\"").append(e).append("\",\"translation\":").append(Json.q(t.list("tr").get(0)))
                        .append(",\"date\":\"").append(airDate(t, i, e)).append(" 20:00:00\"}");
        return "{\"type\":\"success\",\"message\":[" + b + "]}";
    }

    /** Episodes air weekly from the title's date, season after season. */
    private static LocalDate airDate(Title t, int season, int episode) {
        int week = episode - 1;
        for (int i = 0; i < season; i++) week += t.seasons()[i];
        return LocalDate.parse(t.s("date")).plusWeeks(week);
    }

    private String posts(Title t, String kind) {
        StringBuilder b = new StringBuilder("<html><body><h1>" + esc(t.s("name")) + "</h1>\n");
        int n = 0;
        for (List<String> p : t.posts(kind)) {
            n++; // a fourth field is the post's own avatar path, "" for a user without one
            b.append("<div class=\"comment-item\"><img class=\"comment-ava\" src=\"").append(p.size() > 3 ? p.get(3) : "/images/ava/" + t.id() + "-" + n + ".png").append("\">")
                    .append("<span class=\"comment-user\">").append(esc(p.get(0))).append("</span><span class=\"comment-date\">").append(p.get(1))
                    .append("</span><div class=\"comment-text\">").append(esc(p.get(2))).append("</div></div>\n");
        }
        return b.append("</body></html>").toString();
    }

    // ------------------------------------------------------------------------------------ Kodik

    private String kodikPage(Title t, int translation) {
        return base + "/" + (t.serial() ? "serial" : "video") + "/" + t.id() + "/" + hash(t, translation) + "/720p";
    }

    private static String hash(Title t, int translation) {
        return Integer.toHexString((t.id() * 31 + translation) * 0x9E3779B1);
    }

    private static int translation(Title t, String hash) {
        for (int i = 0; i < t.list("tr").size(); i++) if (hash(t, i).equals(hash)) return i;
        return -1;
    }

    private String kodikSerial(Title t, String hash) {
        StringBuilder b = new StringBuilder("<html><body>\n<div class=\"serial-translations-box\"><select name=\"translation\">");
        for (int i = 0; i < t.list("tr").size(); i++) b.append("<option value=\"").append(kodikPage(t, i)).append("\">").append(t.list("tr").get(i)).append("</option>");
        b.append("</select></div>\n<div class=\"serial-seasons-box\"><select name=\"season\">");
        int[] s = t.seasons();
        for (int i = 1; i <= s.length; i++) b.append("<option value=\"").append(i).append("\">").append(i).append(" сезон</option>");
        b.append("</select></div>\n<div class=\"serial-series-box\">\n");
        for (int i = 1; i <= s.length; i++) {
            b.append("<div class=\"season-").append(i).append("\"><select name=\"series\">");
            for (int e = 1; e <= s[i - 1]; e++)
                b.append("<option value=\"//").append(host).append("/seria/").append(t.id()).append('s').append(i).append('e').append(e).append('/')
                        .append(hash).append("/720p\">").append(e).append(" серия</option>");
            b.append("</select></div>\n");
        }
        return b.append("</div>\n</body></html>").toString();
    }

    /** type "video": id is the title id; type "seria": id is "<title>s<season>e<episode>". */
    private String getVideo(String type, String hash, String id) {
        if (type == null || hash == null || id == null) return null;
        String[] p = id.split("[se]");
        Title t = byId(p[0]);
        if (t == null || translation(t, hash) < 0 || t.serial() != type.equals("seria") || !type.matches("video|seria")) return null;
        String part = "";
        if (t.serial()) {
            int s = p.length == 3 ? Integer.parseInt(p[1]) : 0, e = p.length == 3 ? Integer.parseInt(p[2]) : 0;
            if (s < 1 || s > t.seasons().length || e < 1 || e > t.seasons()[s - 1]) return null;
            part = "s" + s + "e" + e + "/";
        } else if (t.is("hls")) {
            return "{\"link\":" + Json.q(base + "/files/" + t.id() + "/master.m3u8") + "}";
        }
        StringBuilder b = new StringBuilder();
        for (String r : t.list("q"))
            b.append(b.length() > 0 ? "," : "").append(Json.q(r)).append(":{\"src\":")
                    .append(Json.q("//" + host + "/files/" + t.id() + "/kodik/" + hash + "/" + part + r + ".mp4:hls:manifest.m3u8")).append('}');
        return "{\"links\":{" + b + "}}";
    }

    private static String resolution(String quality) {
        for (String[] r : RESOLUTIONS) if (r[0].equals(quality)) return r[1];
        throw new IllegalArgumentException("quality " + quality);
    }

    // -------------------------------------------------------------- Zona, HDGo, VideoFrame, Filmix

    /** Films: one label per quality ("360", "720"); serials: one per episode ("S1E2"). */
    private List<String[]> labels(Title t, String service) {
        List<String[]> l = new ArrayList<>();
        if (t.serial()) {
            List<String> q = t.list("q");
            for (int s = 1; s <= t.seasons().length; s++)
                for (int e = 1; e <= t.seasons()[s - 1]; e++) l.add(new String[]{"S" + s + "E" + e, file(t, service, "s" + s + "e" + e + "_" + q.get(q.size() - 1))});
        } else {
            for (String r : t.list("q")) l.add(new String[]{r, file(t, service, r)});
        }
        return l;
    }

    private void sourceLinks(HttpExchange x, Title t, String service) throws IOException {
        StringBuilder b = new StringBuilder();
        if (t != null)
            for (String[] l : labels(t, service)) b.append(b.length() > 0 ? "," : "").append(Json.q(l[0])).append(":{\"src\":").append(Json.q(l[1])).append('}');
        json(x, t == null ? 404 : 200, "{\"links\":{" + b + "}}");
    }

    private String file(Title t, String service, String name) {
        return base + "/files/" + t.id() + "/" + service + "/" + name + ".mp4";
    }

    // ------------------------------------------------------------------------------------- data

    private String link(Title t) {
        return base + "/film/" + t.id() + "-" + t.s("orig").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".html";
    }

    private String poster(Title t) {
        return base + "/uploads/posters/thumbs/w220/" + t.id() + ".png";
    }

    private static String added(Title t) {
        int[] s = t.seasons();
        return "Сезон " + s.length + ", серия " + s[s.length - 1];
    }

    private Title byId(String id) {
        for (Title t : titles) if (String.valueOf(t.id()).equals(id)) return t;
        return null;
    }

    private Title byKp(String kp, String service) {
        for (Title t : titles) if (kp != null && kp.equals(t.s("kp")) && t.has(service)) return t;
        return null;
    }

    /** Same name first (either name, letters and digits only), then a name containing it. */
    private Title byTitle(String name, String year, String serial) {
        String n = norm(name).replaceAll("[^\\p{L}\\p{N}]", "");
        for (int pass = 0; pass < 2 && !n.isEmpty(); pass++)
            for (Title t : titles)
                for (String k : new String[]{"name", "orig"}) {
                    String v = norm(t.s(k)).replaceAll("[^\\p{L}\\p{N}]", "");
                    if ((pass == 0 ? v.equals(n) : v.contains(n)) && (year == null || year.isEmpty() || year.equals(t.s("year")))
                            && (serial == null || serial.equals(String.valueOf(t.serial())))) return t;
                }
        return null;
    }

    /** Titles whose name or original name contains the query (case and ё/е ignored). */
    private List<Title> match(String query) {
        List<Title> l = new ArrayList<>();
        String n = norm(query);
        if (!n.isEmpty()) for (Title t : titles) if (norm(t.s("name")).contains(n) || norm(t.s("orig")).contains(n)) l.add(t);
        return l;
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    private static List<Title> cut(List<Title> l, int page, int size) {
        int from = Math.min(l.size(), Math.max(0, (page - 1) * size));
        return l.subList(from, Math.min(l.size(), from + size));
    }

    private static int page(String n) {
        try {
            return Integer.parseInt(n.trim());
        } catch (Exception e) {
            return 1;
        }
    }

    private static String join(List<String> l) {
        return esc(String.join(", ", l));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF8));
    }

    /** Percent-decoding; characters below 256 are taken as the bytes they came in as. */
    static String decode(String raw, Charset cs, boolean plusIsSpace) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; raw != null && i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                o.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) o.write(' ');
            else if (c < 256) o.write(c);
            else o.writeBytes(String.valueOf(c).getBytes(UTF8));
        }
        return new String(o.toByteArray(), cs);
    }

    private static Map<String, String> form(String raw, Charset cs) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String kv : raw.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) m.put(decode(kv.substring(0, e), cs, true), decode(kv.substring(e + 1), cs, true));
            }
        return m;
    }

    private static void html(HttpExchange x, String body) throws IOException {
        send(x, 200, "text/html; charset=utf-8", body);
    }

    private static void json(HttpExchange x, int code, String body) throws IOException {
        send(x, code, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(UTF8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    /** One entry of titles.json; its votes are counted in memory from the file's "up"/"down". */
    private static final class Title {
        private final Map<?, ?> m;
        private final int[] votes;

        Title(Map<?, ?> m) {
            this.m = m;
            votes = new int[]{num("up"), num("down")};
        }

        int id() {
            return num("id");
        }

        int[] votes() {
            return votes;
        }

        String s(String k) {
            Object v = m.get(k);
            return v == null ? null : v instanceof Double ? String.valueOf(((Double) v).intValue()) : v.toString();
        }

        int num(String k) {
            Object v = m.get(k);
            return v == null ? 0 : ((Double) v).intValue();
        }

        boolean is(String k) {
            return Boolean.TRUE.equals(m.get(k));
        }

        boolean serial() {
            return is("serial");
        }

        boolean has(String service) {
            return !list("lacks").contains(service);
        }

        List<String> list(String k) {
            List<String> l = new ArrayList<>();
            if (m.get(k) != null) for (Object o : (List<?>) m.get(k)) l.add(String.valueOf(o));
            return l;
        }

        int[] seasons() {
            List<String> l = list("seasons");
            int[] s = new int[l.size()];
            for (int i = 0; i < s.length; i++) s[i] = (int) Double.parseDouble(l.get(i));
            return s;
        }

        List<List<String>> posts(String kind) {
            List<List<String>> l = new ArrayList<>();
            if (m.get(kind) != null)
                for (Object p : (List<?>) m.get(kind)) {
                    List<String> post = new ArrayList<>();
                    for (Object o : (List<?>) p) post.add(String.valueOf(o));
                    l.add(post);
                }
            return l;
        }
    }
}

/*
 * Stand-in for the web sites that the app reads, which can't be reached here: the library's
 * author pages, album pages and mp3 files, and Wikipedia's langlinks API. It builds each answer
 * from library.txt beside it, per request, and answers 404 to what the data doesn't hold. The app
 * reaches it through Ion's proxy setting, so requests carry absolute URIs.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibrarySite {
    private static final String LIBRARY = "http://www.liberliber.it";
    private static final Pattern AUTHOR = Pattern.compile("/online/autori/autori-([^/]+)/(?:([^/]+)/)?");
    private static final Pattern MP3 = Pattern.compile("/mp3/([^/]+)/([^/]+)/(\\d+)\\.mp3");

    private final HttpServer server;

    public LibrarySite() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        byte[] body = null;
        String type = "text/html; charset=UTF-8";
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            List<String[]> data = read();
            Matcher m;
            // Every api.php request on a Wikipedia host gets langlinks JSON here, whatever action,
            // prop or format it asks for, while the real API answers according to those
            // parameters. A request with no query string makes query throw, which the catch below
            // turns into a 404; the real endpoint answers such a request with its help page.
            if (host.endsWith(".wikipedia.org") && uri.getPath().equals("/w/api.php")) {
                body = langlinks(data, host.substring(0, host.indexOf('.')), query(uri));
                type = "application/json; charset=utf-8";
            } else if (host.equals("www.liberliber.it") && (m = AUTHOR.matcher(uri.getPath())).matches()) {
                body = m.group(2) == null ? authorPage(data, m.group(1)) : albumPage(data, m.group(1), m.group(2));
            } else if (host.equals("www.liberliber.it") && (m = MP3.matcher(uri.getPath())).matches()) {
                body = mp3(data, m.group(1), m.group(2), Integer.parseInt(m.group(3)));
                type = "audio/mpeg";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, body.length);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<String[]> read() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/site/library.txt"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    /** The rows of one author: from its A record up to the next one. */
    private static List<String[]> author(List<String[]> data, String slug) {
        int from = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i)[0].equals("A")) {
                if (from >= 0) return data.subList(from, i);
                if (data.get(i)[1].equals(slug)) from = i;
            }
        }
        return from < 0 ? null : data.subList(from, data.size());
    }

    private static String authorUrl(String slug) {
        return "https://www.liberliber.it/online/autori/autori-" + slug + "/";
    }

    private static String wiki(String lang, String title) {
        return "https://" + lang + ".wikipedia.org/wiki/" + URLEncoder.encode(title, StandardCharsets.UTF_8);
    }

    private static byte[] authorPage(List<String[]> data, String slug) {
        List<String[]> rows = author(data, slug);
        if (rows == null) return null;
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(slug)
                .append("</title></head><body>\n<div class=\"post-content\">\n");
        String[] a = rows.get(0);
        if (!a[2].isEmpty()) {
            b.append("<p><a href=\"").append(wiki(a[2], a[3])).append("\">Wikipedia</a></p>\n");
        }
        b.append("<h2>Elenco opere</h2>\n<ul>\n");
        for (String[] r : rows) {
            if (r[0].equals("W") || r[0].equals("N")) {
                b.append("<li class=\"ll_autore_elenco_opera\"><a href=\"").append(authorUrl(slug)).append(r[1])
                        .append("/\">").append(r[2]).append("</a></li>\n");
            }
        }
        return b.append("</ul>\n</div>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The rows of one work: its W record and the H and T records after it. */
    private static List<String[]> work(List<String[]> data, String slug, String work) {
        List<String[]> rows = author(data, slug);
        if (rows == null) return null;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[0].equals("W") && rows.get(i)[1].equals(work)) {
                int end = i + 1;
                while (end < rows.size() && (rows.get(end)[0].equals("H") || rows.get(end)[0].equals("T"))) end++;
                return rows.subList(i, end);
            }
        }
        return null;
    }

    private static byte[] albumPage(List<String[]> data, String slug, String work) {
        List<String[]> rows = work(data, slug, work);
        if (rows == null) return null;
        String[] w = rows.get(0);
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(w[2])
                .append("</title></head><body>\n<div class=\"post-content\">\n<h1>").append(w[2]).append("</h1>\n")
                .append("<p class=\"ll_musica_label\">Musica</p>\n")
                .append(meta("Artista:", w[3])).append(meta("Descrizione:", w[5]));
        if (!w[4].isEmpty()) b.append(meta("Cura:", w[4]));
        b.append(meta("Licenza:", "Pubblico dominio"));
        b.append("<h3>Formato M3U</h3>\n<ul><li><a href=\"").append(LIBRARY).append("/mp3/").append(slug).append('/')
                .append(work).append("/playlist.m3u\">Playlist</a></li></ul>\n<h3>Formato MP3</h3>\n")
                .append("<ul class=\"ll_musica_elenco_mp3\">\n");
        int n = 0;
        for (String[] r : rows.subList(1, rows.size())) {
            if (r[0].equals("H")) {
                b.append("<li>").append(r[1]).append("</li>\n");
            } else {
                b.append("<li><a href=\"").append(LIBRARY).append("/mp3/").append(slug).append('/').append(work)
                        .append('/').append(++n).append(".mp3\">").append(r[1]).append("</a></li>\n");
            }
        }
        return b.append("</ul>\n</div>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String meta(String label, String value) {
        return "<div class=\"ll_metadati_etichetta\">" + label + "</div><div class=\"ll_metadati_valore\">"
                + value + "</div>\n";
    }

    /** Track n of a work as MPEG-1 Layer III: silent 128 kbit/s mono frames for its length. */
    private static byte[] mp3(List<String[]> data, String slug, String work, int n) {
        List<String[]> rows = work(data, slug, work);
        if (rows == null) return null;
        for (String[] r : rows) {
            if (r[0].equals("T") && --n == 0) {
                // Each track is silence of the length in its T record, for example 60 seconds
                // giving 60 * 44100 / 1152 = 2296 frames of 417 bytes. The real files hold
                // recorded sound.
                int frames = Integer.parseInt(r[2]) * 44100 / 1152;
                byte[] bytes = new byte[frames * 417];
                for (int f = 0; f < bytes.length; f += 417) {
                    bytes[f] = (byte) 0xFF;
                    bytes[f + 1] = (byte) 0xFB;
                    bytes[f + 2] = (byte) 0x90;
                    bytes[f + 3] = (byte) 0xC0;
                }
                return bytes;
            }
        }
        return null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String p : uri.getQuery().split("&")) {
            int i = p.indexOf('=');
            q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
        }
        return q;
    }

    /**
     * The langlinks of a page, sorted by language code: the first ten, as the real API's default
     * limit gives, or with lllang only that language.
     */
    private static byte[] langlinks(List<String[]> data, String lang, Map<String, String> q) {
        String title = q.get("titles");
        String only = q.get("lllang");
        for (String[] r : data) {
            if (r[0].equals("L") && r[1].equals(lang) && r[2].equals(title)) {
                List<String> links = new ArrayList<>(Arrays.asList(r[3].split(" ")));
                links.sort(null);
                if (only != null) links.removeIf(l -> !l.startsWith(only + ":"));
                StringBuilder b = new StringBuilder("{\"batchcomplete\":\"\",");
                if (links.size() > 10) links = links.subList(0, 10);
                // The page id is always 1, both as the key and as pageid, whereas the real API
                // gives each page its own id.
                b.append("\"query\":{\"pages\":{\"1\":{\"pageid\":1,\"ns\":0,\"title\":\"")
                        .append(title.replace('_', ' ')).append("\",\"langlinks\":[");
                for (int i = 0; i < links.size(); i++) {
                    String l = links.get(i);
                    String code = l.substring(0, l.indexOf(':'));
                    String t = l.substring(l.indexOf(':') + 1);
                    b.append(i > 0 ? "," : "").append("{\"lang\":\"").append(code).append("\",\"url\":\"")
                            .append(wiki(code, t)).append("\",\"*\":\"").append(t.replace('_', ' ')).append("\"}");
                }
                return b.append("]}}}}").toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}

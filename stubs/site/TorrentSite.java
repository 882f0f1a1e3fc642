/*
 * Stand-in for the torrent search site that SearchActivity reads, which no machine here reaches. An HTTP server on
 * 127.0.0.1 that the app reaches through the JVM's standard proxy setting (http.proxyHost / http.proxyPort): it
 * answers GET /search/<keyword>/<page> by searching the catalogue in stubs/site/catalogue.txt (name, size, date,
 * info hash, tab-separated), 20 results a page, in the shape of the site's result pages.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the catalogue once in start(), then answers each request in handle(), which calls page()
 * only for a path of exactly /search/<keyword>/<digits> and gives 404 for anything else. page()
 * keeps the rows whose name contains the keyword, ignoring case, and gives "No result." for a page
 * below 1 or past the last. stop() ends the server but leaves the JVM-wide proxy properties set.
 */
public final class TorrentSite implements HttpHandler
{
    static final int PAGE_SIZE = 20;
    
    private final List<String[]> catalogue = new ArrayList<String[]>();
    
    private HttpServer server;
    
    // starts the site on a free loopback port and points the JVM's HTTP proxy at it
    public static TorrentSite start() throws IOException
    {
        TorrentSite site = new TorrentSite();
        for (String line : Files.readAllLines(new File("stubs/site/catalogue.txt").toPath(), StandardCharsets.UTF_8))
            if (line.trim().length() > 0)
                site.catalogue.add(line.split("\t"));
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.server.createContext("/", site);
        site.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.server.getAddress().getPort()));
        return site;
    }
    
    public void stop()
    {
        server.stop(0);
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        byte[] body;
        int status = 200;
        if (parts.length == 4 && parts[1].equals("search") && parts[3].matches("\\d+"))
            body = page(URLDecoder.decode(parts[2], "UTF-8"), Integer.parseInt(parts[3])).getBytes(StandardCharsets.UTF_8);
        else
        {
            status = 404;
            body = "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
    
    String page(String keyword, int page)
    {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] torrent : catalogue)
            if (torrent[0].toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))
                found.add(torrent);
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder html = new StringBuilder("<html><body>\n");
        html.append("<div class=\"header\">Welcome to torrentkitty : ").append(catalogue.size())
            .append(" torrents converted</div>\n");
        if (page >= 1 && page <= pages)
        {
            html.append("<div class=\"results\">\n<table id=\"archiveResult\">\n");
            html.append("<tr><th class=\"name\">Name</th><th class=\"size\">Size</th><th class=\"date\">Date</th>"
                + "<th class=\"action\">Action</th></tr>\n");
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++)
            {
                String[] t = found.get(i);
                html.append("<tr><td class=\"name\">").append(escape(t[0])).append("</td><td class=\"size\">")
                    .append(t[1]).append("</td><td class=\"date\">").append(t[2]).append("</td><td class=\"action\">")
                    .append("<a href=\"/information/").append(t[3]).append("\">Detail</a>")
                    .append("<a href=\"magnet:?xt=urn:btih:").append(t[3]).append("\" rel=\"magnet\">Open</a></td></tr>\n");
            }
            html.append("</table>\n</div>\n<div class=\"pagination\">");
            String link = "<a href=\"/search/" + URLEncoder.encode(keyword) + "/";
            for (int i = 1; i <= pages; i++)
                html.append(link).append(i).append("\">").append(i).append("</a>");
            html.append(link).append(Math.min(page + 1, pages)).append("\">&#187;</a></div>\n");
        }
        else
            html.append("<div class=\"results\">No result.</div>\n");
        return html.append("</body></html>\n").toString();
    }
    
    private static String escape(String text)
    {
        return text.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

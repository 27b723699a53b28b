/*
 * DownloadServer: a stand-in for the program's annotation download servers (chipdata.example,
 * igg-server.example and downloads.example, all on port 13080), which cannot be reached here.
 *
 * It serves the files of a data folder under http://<host>:13080/iggweb/download/ :
 * - a file: 200 with Content-Length; with "Range: bytes=a-b" 206 with that part;
 * - a folder: a plain HTML page of relative links (folders end with "/");
 * - X.zip when only the plain file X exists: a zip of X (one entry, fixed time), made in memory;
 * - anything else: 404.
 *
 * Start it from the project folder with the JDK (no build needed), before the program:
 *     java stubs/DownloadServer.java [dataFolder]      (default: the "data" folder beside this file)
 * and start the program with -Djdk.net.hosts.file=stubs/hosts, which points the three host names
 * at this machine.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DownloadServer {

    static final String ROOT = "/iggweb/download/";
    static final int PORT = 13080;
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/DownloadServer.java"));
        Path data = (args.length > 0 ? Paths.get(args[0]) : source.toAbsolutePath().resolveSibling("data"))
                .toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext(ROOT, exchange -> {
            try {
                serve(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("DownloadServer: serving " + data + " at http://localhost:" + PORT + ROOT);
    }

    static void serve(HttpExchange exchange, Path data) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(ROOT.length());
        Path file = data.resolve(name).normalize();
        byte[] body = null;
        if (!file.startsWith(data)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (Files.isDirectory(file)) {
            if (!name.isEmpty() && !name.endsWith("/")) {
                exchange.getResponseHeaders().set("Location", ROOT + name + "/");
                exchange.sendResponseHeaders(301, -1);
                return;
            }
            body = listing(file, name);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (name.endsWith(".zip")) {
            Path plain = file.resolveSibling(file.getFileName().toString().replaceAll("\\.zip$", ""));
            if (Files.isRegularFile(plain)) {
                body = zip(plain);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        int from = 0;
        int to = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean ranged = m.matches();
        if (ranged) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(ranged ? 206 : 200, head || length == 0 ? -1 : length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body, from, length);
        }
    }

    /** A plain HTML page with a relative link to each entry of the folder. */
    static byte[] listing(Path folder, String name) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>Index of " + ROOT + name
                + "</title></head><body>\n<h1>Index of " + ROOT + name + "</h1>\n");
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            List<Path> sorted = new ArrayList<>();
            entries.forEach(sorted::add);
            Collections.sort(sorted);
            for (Path entry : sorted) {
                String link = entry.getFileName() + (Files.isDirectory(entry) ? "/" : "");
                page.append("<a href=\"").append(link).append("\">").append(link).append("</a><br>\n");
            }
        }
        return page.append("</body></html>\n").toString().getBytes("UTF-8");
    }

    /** A zip holding the file as one entry of the same name, with a fixed time so the bytes never change. */
    static byte[] zip(Path plain) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(plain.getFileName().toString());
            entry.setTimeLocal(LocalDateTime.of(2010, 1, 1, 0, 0));
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(plain));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}

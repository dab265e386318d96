package com.evvalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the app's data server (host omi-data.example), used by tests and the start
 * command. It serves a content folder as the real one does:
 * GET /cgi-bin/files.pl lists each file of the folder (recursively) as "type\tpath\tsize",
 * GET /data/&lt;path&gt; returns that file's bytes; anything else is 404. Every answer is computed
 * from the folder at request time and carries an exact Content-Length.
 */
public class DataServer {
    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;

    private DataServer(File contentDir) throws IOException {
        root = contentDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves contentDir on 127.0.0.1 port 80, the port the app's URLs imply. */
    public static DataServer start(File contentDir) throws IOException {
        return new DataServer(contentDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            if ("GET".equals(ex.getRequestMethod())) {
                if ("/cgi-bin/files.pl".equals(path)) {
                    body = listing().getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                } else if (path.startsWith("/data/")) {
                    File f = resolve(path.substring("/data/".length()));
                    if (f != null) {
                        body = Files.readAllBytes(f.toPath());
                        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    }
                }
            }
            if (body == null) {
                body = "not found\n".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, body.length);
            } else {
                // A length of 0 would mean chunked here; -1 sends "Content-Length: 0".
                ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            }
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The file under root that rel names, or null when missing, not a file, or outside root. */
    private File resolve(String rel) throws IOException {
        if (rel.isEmpty()) return null;
        File f = new File(root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) return null;
        return f;
    }

    private String listing() {
        List<String> paths = new ArrayList<String>();
        collect(root, "", paths);
        Collections.sort(paths);
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            File f = new File(root, p);
            sb.append(type(f.getName())).append('\t').append(p).append('\t').append(f.length()).append('\n');
        }
        return sb.toString();
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            // Hidden files are skipped; so are names the list format cannot carry.
            if (name.startsWith(".") || name.matches(".*[\t\r\n#].*")) continue;
            if (f.isDirectory()) collect(f, prefix + name + "/", out);
            else if (f.isFile()) out.add(prefix + name);
        }
    }

    /** The file's extension in lower case ("dat", "orh", "man", "wav"), or "file" without one. */
    private static String type(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "file";
    }
}

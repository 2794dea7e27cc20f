/*
 * Stands in for the pack download server: a small HTTP server on localhost that serves the pack
 * files of stubs/packs of the project dir, on port 8089. GET /NAME returns
 * the file NAME with its Content-Length; a "Range: bytes=FROM-" request gets the rest of the file
 * from FROM (206), which the download service asks for when it goes on with a paused download.
 */
package com.welrelia.packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_FOLDER = "stubs/packs";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File folder;
    private final int port;
    private HttpServer server;

    /**
     * Serves stubs/packs (relative to the working directory, the project dir) on port 8089.
     */
    public PackServer() {
        this.folder = new File(DEFAULT_FOLDER);
        this.port = DEFAULT_PORT;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            final String name = exchange.getRequestURI().getPath().substring(1);
            final File file = new File(folder, name);
            if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
                    || name.contains("\\") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final long length = file.length();
            long from = 0;
            final String range = exchange.getRequestHeaders().getFirst("Range");
            final Matcher m = range != null ? RANGE.matcher(range) : null;
            if (m != null && m.matches()) {
                from = Long.parseLong(m.group(1));
                if (from >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - from);
            } else {
                exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            }
            final RandomAccessFile in = new RandomAccessFile(file, "r");
            final OutputStream out = exchange.getResponseBody();
            try {
                in.seek(from);
                final byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            exchange.close();
        }
    }
}

/*
 * Serves fixed playlist and status texts over HTTP on one fixed local port. start() binds,
 * registers each path and starts the server, and the caller must stop it, since the next start
 * needs the same port free.
 */
package com.ixlerel.dev470543.app678250;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** The local server the players' remote addresses (arrays.xml) point at: 127.0.0.1:8089. */
final class LocalServer {

    private LocalServer() {
    }

    /** Bound, not started. */
    /** The first player's live.m3u: two streams, the first addressed relative to the file. */
    static final String LIVE_M3U = "#EXTM3U\n#EXTINF:-1,Station one\nlive1\nhttp://127.0.0.1:8089/live2\n";

    static HttpServer bind() throws IOException {
        // Backlog 0 lets the system choose its default queue length; binding fails while another
        // server holds the port.
        return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
    }

    /**
     * Started: the first player's live.m3u, which lists two streams, their status page, and the
     * third player's remote.m3u, which lists one file.
     */
    static HttpServer start() throws IOException {
        HttpServer server = bind();
        serve(server, "/live.m3u", LIVE_M3U);
        serve(server, "/remote.m3u", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.wav\n");
        // A status page whose comma fields the track info dialog shows as 12 listeners, 40 peak,
        // 100 max, 9 unique and 128 kbps, followed by the song text.
        serve(server, "/7.html", "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        server.start();
        return server;
    }

    static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            // Length is counted in UTF-8 bytes, the same bytes written, since sendResponseHeaders
            // needs the exact body length.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}

package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    private String page;
    private FetchResult fetched;

    @Test
    public void readsTheStreamsStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
            page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
            FetchResult result = fetch(stream);
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Artist - Song, live", result.getSongTitle());

            page = "<html><body>Server is down</body></html>";
            assertNull(fetch(stream));
        } finally {
            server.stop(0);
        }
    }

    private FetchResult fetch(String stream) throws Exception {
        fetched = FetchResult.empty();
        HtmlFetchTask task = new HtmlFetchTask(new TaskBase.TaskCompleteListener<FetchResult>() {
            @Override
            public void onTaskFinished(FetchResult result) {
                fetched = result;
            }
        });
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        return fetched;
    }
}

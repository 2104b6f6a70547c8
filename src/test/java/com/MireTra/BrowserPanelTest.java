/*
 * Tests the web view wrapper. A local file page's console output is captured from System.out,
 * navigation and history run against a loopback HTTP server, zoom is set by call and by
 * Ctrl-scroll, page content must round-trip, and a remote debugger is reached over a WebSocket.
 * Panels are built on the FX thread through Harness.onFx, and each wait for asynchronous page
 * loading goes through Harness.await, which polls for up to 20 seconds.
 */
package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.FenviRia.FenviRia;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.input.ScrollEvent;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

class BrowserPanelTest {
    /**
     * Writes the markup to a new temp .html file so the page can be loaded through a file: URL.
     */
    static Path page(String html) throws Exception {
        Path file = Files.createTempFile("page", ".html");
        Files.writeString(file, html);
        return file;
    }

    @Test
    void loadedPageLogsThroughJConsoleAndGetsAddedObjects() throws Exception {
        BrowserPanel panel = onFx(() -> new BrowserPanel(new WebView()));
        Object added = new Object();
        // The object is registered before any page loads; the script run below prints whether
        // `host` is undefined in the loaded page.
        panel.addJsObject("host", added);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the page's console output can be compared; the
        // finally block puts the real stream back even when a wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            panel.loadURL(page("<p>x</p>").toUri().toString());
            await("page loaded", () -> onFx(() -> panel.getWebEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED));
            onFx(() -> panel.getWebEngine().executeScript("console.log('a', 1, null); console.info('fullPage:x');"
                    + "console.assert(null, 'b'); console.log(host === undefined)"));
        } finally {
            System.setOut(out);
        }
        // Expected output, traced: console.log joins its three arguments with no separator into
        // a1null, console.info with fullPage: prints nothing, the failed assert prints an Assert:
        // line and then its arguments joined as nullb, and false shows that host was defined in
        // the page.
        assertEquals("a1null\nAssert:\nnullb\nfalse\n", printed.toString());
    }

    /**
     * A scroll event with only the Ctrl flag set and the given vertical delta.
     */
    static ScrollEvent ctrlScroll(double deltaY) {
        return new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, true, false, false, false, false, 0, deltaY, 0, 0,
                ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
    }

    @Test
    void urlWithoutSchemeHistoryZoomAndContent() throws Exception {
        // Port 0 lets the system pick a free loopback port. Each response is the request path
        // wrapped in a paragraph, so the page content tells which URL was loaded.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<p>" + exchange.getRequestURI().getPath() + "</p>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            BrowserPanel panel = onFx(() -> new BrowserPanel(new WebView()));
            String host = "localhost:" + server.getAddress().getPort();
            // The address has no scheme, so this checks that loadURL still reaches the HTTP
            // server.
            panel.loadURL(host + "/one");
            await("first page", () -> onFx(() -> panel.getHtmlContent().contains("/one")));
            // With one page in the history there is nothing to go back to.
            assertFalse(onFx(panel::isGoBackEnable));
            panel.loadURL(host + "/two");
            await("second page", () -> onFx(() -> panel.getHtmlContent().contains("/two") && panel.isGoBackEnable()));
            assertFalse(onFx(panel::isGoForwardEnable));
            panel.goBack();
            await("back", () -> onFx(() -> panel.getHtmlContent().contains("/one") && panel.isGoForwardEnable()));
            panel.goForward();
            await("forward", () -> onFx(() -> panel.getHtmlContent().contains("/two")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void zoomAndContent() throws Exception {
        BrowserPanel panel = onFx(() -> new BrowserPanel(new WebView()));
        panel.setZoom(2.95);
        await("zoom", () -> onFx(() -> panel.webView.getZoom() == 2.95));
        // The test expects a Ctrl-scroll with positive delta at 2.95 to leave the zoom there, and
        // one with negative delta to take 0.1 off, from 2.95 to 2.85.
        onFx(() -> {
            panel.webView.fireEvent(ctrlScroll(40));
            assertEquals(2.95, panel.webView.getZoom(), 1e-9);
            panel.webView.fireEvent(ctrlScroll(-40));
            assertEquals(2.85, panel.webView.getZoom(), 1e-9);
            return null;
        });
        // getHtmlContent must return the loaded markup unchanged, head included.
        panel.loadContent("<html><head></head><body><b>round</b></body></html>");
        await("content", () -> onFx(() -> panel.getHtmlContent().equals("<html><head></head><body><b>round</b></body></html>")));
    }

    @Test
    void debuggerAnswersRuntimeEvaluate() throws Exception {
        // A free port is found by binding port 0 and closing the socket at once, so the debugger
        // can bind it next.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WebView webView = onFx(WebView::new);
        FenviRia fenviRia = new FenviRia();
        onFx(() -> {
            fenviRia.connectDebugger(webView, port);
            fenviRia.load(page("<script>var answer = 40;</script>").toUri().toString());
            return null;
        });
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket[] socket = new WebSocket[1];
        // The connect is retried by await until the debugger listens: a refused connection makes
        // get throw, which counts as not yet met. The one-slot array carries the socket out of the
        // lambda.
        await("debugger connection", () -> (socket[0] = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/"), new WebSocket.Listener() {
                    StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Fragments are gathered until the last one, and only a full message
                        // answering id 7 completes the reply; request(1) asks for the next message
                        // so replies keep arriving.
                        text.append(data);
                        if (last) {
                            if (text.toString().contains("\"id\":7")) {
                                reply.complete(text.toString());
                            }
                            text.setLength(0);
                        }
                        webSocket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS)) != null);
        // The page script set answer to 40, so evaluating answer + 2 must return 42.
        socket[0].sendText("{\"id\":7,\"method\":\"Runtime.evaluate\",\"params\":{\"expression\":\"answer + 2\"}}", true);
        assertTrue(reply.get(20, TimeUnit.SECONDS).contains("42"));
        CompletableFuture<Boolean> stopped = new CompletableFuture<>();
        onFx(() -> {
            // stopDebugging reports through the callback, which completes the future awaited
            // below.
            fenviRia.stopDebugging(stopped::complete);
            return null;
        });
        stopped.get(20, TimeUnit.SECONDS);
    }
}

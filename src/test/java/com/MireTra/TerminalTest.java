/*
 * Integration tests that run real bash sessions behind the terminal panel. One terminal server on
 * loopback and one temporary working folder are shared by the whole class. Each test opens its own
 * panel through Harness in that folder, types commands with a trailing carriage return, and waits
 * through Harness until the screen, the handler calls or the panel state show the expected result.
 */
package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.awaitScreen;
import static com.MireTra.Harness.js;
import static com.MireTra.Harness.onFx;
import static com.MireTra.Harness.open;
import static com.MireTra.Harness.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import host.TerminalServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerminalTest {
    /**
     * Started once before all tests and closed after them; each panel the tests open connects to
     * this server.
     */
    static ServerSocket server;
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = TerminalServer.start();
        // Symbolic links are resolved so this string can match the directory that bash reports in
        // its prompt and in $PWD.
        dir = Files.createTempDirectory("term").toRealPath();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void typedCommandReachesShellAndOutputShows() throws Exception {
        Harness.Recorder recorder = new Harness.Recorder();
        Terminal terminal = open(recorder, dir.toString()).getTerminal();
        // The empty quotes split the typed word, so the echoed command line shows hel''lo while
        // only the command's output reads hello; seeing hello therefore proves the shell ran the
        // command.
        terminal.command("echo hel''lo\r");
        awaitScreen(terminal, "hello");
        // By the time output appears, the panel must already have reported ready to its handler.
        assertTrue(recorder.calls.contains("ready"));
    }

    @Test
    void shellSeesThePageSize() throws Exception {
        Terminal terminal = open(new Harness.Recorder(), dir.toString()).getTerminal();
        // Waiting for the prompt ensures the shell is running before stty is typed.
        awaitScreen(terminal, dir.toString());
        terminal.command("stty size\r");
        // stty size prints "rows columns", for example "24 80", so this checks that the size the
        // terminal holds reached the pseudo-terminal.
        awaitScreen(terminal, terminal.getRows() + " " + terminal.getColumns());
        // The page's screen height must agree with the row count as well.
        assertEquals(terminal.getRows(), ((Number) js(terminal, "t.screenSize.height")).intValue());
    }

    @Test
    void promptPathsAreTrackedAndRewritten() throws Exception {
        TerminalPanel panel = open(new Harness.Recorder(), dir.toString());
        Terminal terminal = panel.getTerminal();
        // The prompt listener may fire on another thread, so the list is synchronized.
        List<Object> prompts = Collections.synchronizedList(new ArrayList<>());
        panel.setScreenPromptListener(e -> prompts.add(e.getActionCommand()));
        await("first path", () -> dir.toString().equals(terminal.getCurrentPath()));
        terminal.command("cd /\r");
        await("path after cd", () -> "/".equals(terminal.getCurrentPath()));
        // After the change of folder, index 0 still holds the first path.
        assertEquals(dir.toString(), terminal.getPathByIndex(0));
        // The older prompt stays on screen in rewritten form; bash shows # instead of $ for root,
        // so either ending is accepted.
        assertTrue(screen(terminal).contains(":" + dir + "#>") || screen(terminal).contains(":" + dir + "$>"));
        assertFalse(prompts.isEmpty());
    }

    @Test
    void terminalCmdMarkGoesToHandlerAndIsRemoved() throws Exception {
        Harness.Recorder recorder = new Harness.Recorder();
        Terminal terminal = open(recorder, dir.toString()).getTerminal();
        // printf wraps the argument in the opening and closing escape marks; the shell removes the
        // inner quotes, giving open-this. The typed command line still shows the quotes, so
        // open-this can only appear on screen if the marked text were left in.
        terminal.command("printf '\\033[276;298;258m%s\\033[276m' open-\"this\"\r");
        await("terminalCmd", () -> recorder.calls.contains("terminalCmd:open-this"));
        assertFalse(screen(terminal).contains("open-this"));
    }

    @Test
    void printListenerGetsOutput() throws Exception {
        TerminalPanel panel = open(new Harness.Recorder(), dir.toString());
        // StringBuffer appends are synchronized, so the polling read below sees text added by the
        // listener's thread.
        StringBuffer printed = new StringBuffer();
        panel.setScreenPrintListener(e -> printed.append(e.getSource()));
        panel.getTerminal().command("echo pri''nted\r");
        await("printed output", () -> printed.toString().contains("printed"));
    }

    @Test
    void restartBringsNewShellAndCloseRunsExit() throws Exception {
        Harness.Recorder recorder = new Harness.Recorder();
        TerminalPanel panel = open(recorder, dir.toString());
        Terminal first = panel.getTerminal();
        awaitScreen(first, dir.toString());
        // A restart swaps in a new Terminal object, so the test waits for the identity to change
        // instead of reading the panel right away.
        first.restartTerminal();
        await("new terminal", () -> panel.getTerminal() != first);
        Terminal second = panel.getTerminal();
        awaitScreen(second, dir.toString());
        // seq 200 outputs more lines than fit on a screen, so the scroll bar has to move well past
        // 150.
        second.command("echo sec''ond; seq 200\r");
        awaitScreen(second, "second");
        // The new terminal keeps the panel's scroll bar and search bar.
        await("scroll bar follows", () -> panel.isAncestorOf(panel.mScrollBar) && panel.mScrollBar.getValue() > 150);
        // Swing components are changed on the event thread, and the test waits there until the
        // click has run.
        SwingUtilities.invokeAndWait(() -> {
            panel.textSearch.setText("secon");
            panel.nextButton.doClick();
        });
        await("search hit", () -> "secon".equals(onFx(second::getSelectedText)));
        panel.closeTerminal();
        await("exit handler", () -> recorder.calls.contains("exit"));
    }

    @Test
    void webSocketReplyWakesTheWaitingCall() throws Exception {
        Terminal terminal = open(new Harness.Recorder(), dir.toString()).getTerminal();
        int port;
        // Binding port 0 finds a free port; the socket is closed so the terminal's server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Terminal.TerminalSocketServer socketServer = terminal.new TerminalSocketServer(port);
        socketServer.start();
        // Building the client is retried until the server accepts. The client answers every text
        // frame with "ret:" plus that text.
        await("client", () -> HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        webSocket.sendText("ret:" + data, true);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS) != null);
        // The server keeps the accepted connection in mWebSocket, and callWebSocketFunc needs it.
        await("server side of the client", () -> socketServer.mWebSocket != null);
        // The call blocks until the client's reply arrives and returns "ping"; the preemptive
        // timeout makes the test fail instead of hanging.
        assertEquals("ping", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> socketServer.callWebSocketFunc("ping", 0)));
        socketServer.stop();
    }

    @Test
    void updateThemeSendsNewPrefsToPage() throws Exception {
        // The example host's handlers are used because their onConfigure applies the dark colors
        // when the property is set.
        Terminal terminal = open(new ExampleHost.Handlers(), dir.toString()).getTerminal();
        awaitScreen(terminal, dir.toString());
        System.setProperty("terminal.theme", "dark");
        try {
            terminal.updateTheme();
            await("dark background", () -> "#303030".equals(js(terminal, "t.getPrefs().get('background-color')")));
        } finally {
            // Clearing the property keeps the dark theme out of the other tests.
            System.clearProperty("terminal.theme");
        }
    }
}

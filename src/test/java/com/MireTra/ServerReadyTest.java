package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.awaitScreen;
import static com.MireTra.Harness.open;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TerminalServer;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class ServerReadyTest {
    @Test
    void readyOnlyWhileServerListens() throws Exception {
        assertFalse(TerminalApp.isServerReady());
        ServerSocket server = TerminalServer.start();
        assertTrue(TerminalApp.isServerReady());
        server.close();
        await("server closed", () -> !TerminalApp.isServerReady());
    }

    @Test
    void serverEndingBeforeReadyLeavesOpenTerminalButton() throws Exception {
        ServerSocket closing = new ServerSocket(Terminal.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // A server whose shell fails to start: it closes on "1:start:".
            try (Socket socket = closing.accept()) {
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                while (!"1:start:".equals(in.readObject())) {
                }
            } catch (Exception e) {
            }
        }).start();
        TerminalPanel panel;
        try (closing) {
            panel = open(new Harness.Recorder(), System.getProperty("java.io.tmpdir"));
            await("Open Terminal button", () -> openTerminalButton(panel) != null);
        }
        Terminal first = panel.getTerminal();
        ServerSocket server = TerminalServer.start();
        try {
            openTerminalButton(panel).doClick();
            await("new terminal", () -> panel.getTerminal() != first);
            awaitScreen(panel.getTerminal(), ":" + System.getProperty("java.io.tmpdir"));
            panel.getTerminal().command("echo ag''ain\r");
            awaitScreen(panel.getTerminal(), "again");
        } finally {
            server.close();
        }
    }

    static JButton openTerminalButton(TerminalPanel panel) {
        return (JButton) Harness.find(panel, component -> component instanceof JButton
                && "Open Terminal".equals(((JButton) component).getText()));
    }
}

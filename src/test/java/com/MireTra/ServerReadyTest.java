/*
 * Tests how the app tells whether the terminal server is up. Readiness follows a listening server.
 * A server that closes during start leaves an Open Terminal button, which starts a new terminal
 * once a real server runs. The server's port is found from a port file even when the folder
 * holding the code has a space in its path.
 */
package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.awaitScreen;
import static com.MireTra.Harness.onFx;
import static com.MireTra.Harness.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.TerminalServer;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class ServerReadyTest {
    @Test
    void readyOnlyWhileServerListens() throws Exception {
        assertFalse(TerminalApp.isServerReady());
        ServerSocket server = TerminalServer.start();
        assertTrue(TerminalApp.isServerReady());
        server.close();
        // Closing may not be seen at once, so the test waits for readiness to turn false.
        await("server closed", () -> !TerminalApp.isServerReady());
    }

    @Test
    void serverEndingBeforeReadyLeavesOpenTerminalButton() throws Exception {
        // This server binds the default port, so the panel connects to it.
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
        // Closing the listening socket once the button shows frees the default port for the real
        // server started below.
        try (closing) {
            panel = open(new Harness.Recorder(), System.getProperty("java.io.tmpdir"));
            await("Open Terminal button", () -> openTerminalButton(panel) != null);
        }
        Terminal first = panel.getTerminal();
        ServerSocket server = TerminalServer.start();
        try {
            openTerminalButton(panel).doClick();
            await("new terminal", () -> panel.getTerminal() != first);
            // The new terminal's screen must show the path the panel was opened with.
            awaitScreen(panel.getTerminal(), ":" + System.getProperty("java.io.tmpdir"));
            panel.getTerminal().command("echo ag''ain\r");
            awaitScreen(panel.getTerminal(), "again");
        } finally {
            server.close();
        }
        // With no server, a restart fails and leaves the panel as it is.
        int shown = panel.getComponentCount();
        onFx(() -> {
            panel.restartTerminal();
            return null;
        });
        assertEquals(shown, panel.getComponentCount());
    }

    @Test
    void portFileIsFoundWhenTheCodeFolderHasASpace() throws Exception {
        Path classes = Path.of(TerminalApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = Files.createTempDirectory("with space").resolve("classes");
        // Files.walk lists a folder before its contents, so each folder is copied, empty, before
        // its files go into it.
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(classes.relativize(file).toString()));
            }
        }
        // The port file sits in a Terminal folder beside the copied classes folder.
        Path portFile = Files.createDirectories(copy.resolveSibling("Terminal")).resolve("server_port.txt");
        // The package's classes come from the copy, everything else from the tests' loader.
        ClassLoader loader = new URLClassLoader(new URL[]{copy.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.MireTra.")) {
                    return super.loadClass(name, resolve);
                }
                // Locked per name so a class is defined once; a class already defined is reused.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Files.writeString(portFile, String.valueOf(server.getLocalPort()));
            // isServerReady is called by reflection on the copy's TerminalApp and must find the
            // port written above, which has a listening socket.
            assertEquals(true, onFx(() -> loader.loadClass(TerminalApp.class.getName()).getMethod("isServerReady").invoke(null)));
        }
    }

    /**
     * Searches the whole panel for the button; null when it isn't there.
     */
    static JButton openTerminalButton(TerminalPanel panel) {
        return (JButton) Harness.find(panel, component -> component instanceof JButton
                && "Open Terminal".equals(((JButton) component).getText()));
    }
}

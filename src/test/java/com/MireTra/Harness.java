/*
 * Test helpers that run code on the FX thread and wait for its result, open a terminal panel in a
 * visible Swing frame, and read the terminal page through its JavaScript object t. They also poll
 * conditions with a 20 second limit and search Swing component trees. Recorder overrides the
 * host's handlers and logs each call it receives.
 */
package com.MireTra;

import static org.junit.jupiter.api.Assertions.fail;

import host.ExampleHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens terminal panels the way the example host does, in a shown window, with a listener that
 * records the handlers it gets.
 */
class Harness {
    static {
        // Creating a JFXPanel starts the FX toolkit; with implicit exit off, the toolkit keeps
        // running after test windows close, so later tests can still use it.
        new JFXPanel();
        Platform.setImplicitExit(false);
    }

    static class Recorder extends ExampleHost.Handlers {
        /**
         * Synchronized so the test thread can read the list while handlers on another thread add
         * to it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public String showPrompt(String path) {
            return "<" + path + ">";
        }

        @Override
        public void terminalCmd(String cmd) {
            calls.add("terminalCmd:" + cmd);
        }

        @Override
        public void open_url(String url) {
            calls.add("open_url:" + url);
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            calls.add(e.getActionCommand());
        }
    }

    /**
     * The panel is built on the FX thread, then shown in an 800 by 500 frame on the Swing thread,
     * and only after that is the terminal made visible on the FX thread.
     */
    static TerminalPanel open(ExampleHost.Handlers recorder, String path) throws Exception {
        TerminalPanel panel = onFx(() -> TerminalApp.getPanel(recorder, path));
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.add(panel);
            frame.setSize(800, 500);
            frame.setVisible(true);
        });
        onFx(() -> {
            panel.getTerminal().setTerminalVisible(true);
            return null;
        });
        return panel;
    }

    /**
     * Queues the call on the FX thread and blocks for its result; a thrown exception comes back
     * wrapped by future.get. Called from the FX thread itself, it would wait forever, because the
     * queued call can't run while that thread blocks.
     */
    static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.get();
    }

    static Object js(Terminal terminal, String script) throws Exception {
        return onFx(() -> terminal.webView.getEngine().executeScript(script));
    }

    // Every row of the terminal, scrollback included.
    static String screen(Terminal terminal) throws Exception {
        // Returns an empty string while the page has not set t.
        return (String) js(terminal, "t ? t.getRowsText(0, t.getRowCount()) : ''");
    }

    interface Check {
        boolean get() throws Exception;
    }

    // A condition that throws counts as not yet met.
    static void await(String what, Check condition) throws InterruptedException {
        // Polls every 100 ms and fails after about 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    static boolean holds(Check condition) {
        try {
            return condition.get();
        } catch (Exception e) {
            return false;
        }
    }

    static void awaitScreen(Terminal terminal, String text) throws InterruptedException {
        await("screen to show " + text, () -> screen(terminal).contains(text));
    }

    /**
     * Depth-first: a component is tested before its children and the first match wins; null when
     * nothing matches.
     */
    static Component find(Container container, Predicate<Component> test) {
        for (Component component : container.getComponents()) {
            if (test.test(component)) {
                return component;
            }
            Component found = component instanceof Container ? find((Container) component, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

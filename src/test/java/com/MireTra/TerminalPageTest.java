/*
 * Drives a live terminal page against one terminal server, started before the tests and closed
 * after them. The tests type shell commands and wait for the page to show the output. They then
 * exercise search, copying, the context menu, the Swing scroll bar, page events that reach the
 * host's handlers, input method text, and dropped files and text. Page state is read through the
 * JavaScript object t; Swing events are sent on the Swing thread and FX calls go through
 * Harness.onFx.
 */
package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.awaitScreen;
import static com.MireTra.Harness.js;
import static com.MireTra.Harness.onFx;
import static com.MireTra.Harness.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.scene.input.DragboardHelper;

import host.TerminalServer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.JFXPanel;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerminalPageTest {
    static ServerSocket server;

    @BeforeAll
    static void startServer() throws Exception {
        server = TerminalServer.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    // Prints the rows, then waits for their end mark, which the command's own echo doesn't show.
    static TerminalPanel openWith(Harness.Recorder recorder, String format, String args) throws Exception {
        TerminalPanel panel = open(recorder, "/");
        // Example: format first row\\n with no args gives printf 'first row\\nend-of-%s\\n'
        // output, so the screen shows first row and then end-of-output. Each %s takes the next
        // word of args, and the word output fills the last one.
        panel.getTerminal().command("clear; printf '" + format + "end-of-%s\\n' " + args + " output\r");
        awaitScreen(panel.getTerminal(), "end-of-output");
        return panel;
    }

    static int rowOf(Terminal terminal, String text) throws Exception {
        // Scans from the last row upward, so the newest row with exactly that text is found.
        return ((Number) js(terminal, "(function () { for (var i = t.getRowCount() - 1; i >= 0; i--)"
                + " if (t.getRowText(i) == '" + text + "') return i; })()")).intValue();
    }

    static String selected(Terminal terminal) throws Exception {
        return onFx(terminal::getSelectedText);
    }

    static void awaitSelected(Terminal terminal, String expected) throws InterruptedException {
        await("selection " + expected, () -> selected(terminal).equals(expected));
    }

    static int selectedRow(Terminal terminal) throws Exception {
        // Row where the current selection starts, from the page's selection range.
        return (Integer) js(terminal, "t.getSelectionRange().start_y");
    }

    @Test
    void searchMovesForwardAndBackwardAcrossRowsAndHighlights() throws Exception {
        // The rows printed are one alpha, filler, ab, an empty row and ALPHA, then end-of-output.
        Terminal terminal = openWith(new Harness.Recorder(), "one al%sa\\nfiller\\nab\\n\\nAL%sA\\n", "ph PH").getTerminal();
        onFx(() -> {
            terminal.onSearch("alpha", false);
            return null;
        });
        // With false the search runs upward and ignores case, so the first hit is ALPHA at the
        // bottom, and both occurrences are marked as search hits.
        awaitSelected(terminal, "ALPHA\n");
        assertEquals(2, count(terminal, ".search-hit"));
        int second = selectedRow(terminal);
        onFx(() -> {
            terminal.onSearch("Alpha", false);
            return null;
        });
        awaitSelected(terminal, "alpha\n");
        // alpha sits four rows above ALPHA: one alpha, filler, ab, the empty row, then ALPHA.
        assertEquals(second - 4, selectedRow(terminal));
        onFx(() -> {
            terminal.onSearch("lera", true);
            return null;
        });
        // Searching downward from alpha, lera matches across the row break between filler and ab.
        awaitSelected(terminal, "ler\na");
        onFx(() -> {
            terminal.onSearch("lph", true);
            return null;
        });
        // The next downward hit of lph is inside ALPHA, matched regardless of case.
        awaitSelected(terminal, "LPH");
        onFx(() -> {
            terminal.closeSearchHighlight();
            return null;
        });
        await("highlight cleared", () -> count(terminal, ".search-hit") == 0);
        // Clearing the highlight leaves the selection in place.
        assertEquals("LPH", selected(terminal));
    }

    static JFXPanel jfxPanel(TerminalPanel panel) {
        // The JFXPanel is the view inside the panel's scroll pane, and key and input method events
        // are sent to it.
        return (JFXPanel) panel.mScrollPane.getViewport().getView();
    }

    static String clipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            // Any failure, such as a clipboard without text, reads as an empty string.
            return "";
        }
    }

    static int count(Terminal terminal, String selector) throws Exception {
        return ((Number) js(terminal, "t.getDocument().querySelectorAll('" + selector + "').length")).intValue();
    }

    @Test
    void ctrlShiftCAndCopyAllCopyText() throws Exception {
        TerminalPanel panel = openWith(new Harness.Recorder(), "first row\\n", "");
        Terminal terminal = panel.getTerminal();
        int row = rowOf(terminal, "first row");
        // Columns 6 to 9 of first row cover the word row.
        onFx(() -> terminal.getTerminal().call("setSelection", row, 6, row, 9));
        assertTrue(onFx(terminal::getSelectedHtmlText).endsWith("row"));
        // The Ctrl+Shift+C press is dispatched to the JFXPanel on the Swing thread, the way a real
        // key press arrives.
        SwingUtilities.invokeAndWait(() -> jfxPanel(panel).dispatchEvent(new KeyEvent(jfxPanel(panel), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_C, 'C')));
        await("copied selection", () -> "row".equals(clipboard()));
        onFx(() -> {
            terminal.onCopyAll();
            return null;
        });
        // Copy All takes every row, so both printed rows appear together.
        await("copied all", () -> clipboard().contains("first row\nend-of-output\n"));
    }

    static JPopupMenu rightClick(Terminal terminal) throws Exception {
        onFx(() -> {
            // The press handler is called directly with a secondary-button press that is flagged
            // as a popup trigger.
            terminal.webView.getOnMousePressed().handle(new MouseEvent(MouseEvent.MOUSE_PRESSED, 20, 20, 20, 20, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, true, true, null));
            return null;
        });
        JPopupMenu[] popup = new JPopupMenu[1];
        await("context menu", () -> {
            for (Window window : Window.getWindows()) {
                // Every window is searched, since the popup may live in a window of its own; the
                // first showing popup found is kept.
                popup[0] = popup[0] != null ? popup[0]
                        : (JPopupMenu) Harness.find(window, component -> component instanceof JPopupMenu && component.isShowing());
            }
            return popup[0] != null;
        });
        return popup[0];
    }

    static void click(JPopupMenu popup, String text) throws Exception {
        for (Component component : popup.getComponents()) {
            if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                SwingUtilities.invokeAndWait(((JMenuItem) component)::doClick);
                // Hiding the menu keeps the next rightClick from finding this one still showing.
                popup.setVisible(false);
            }
        }
    }

    @Test
    void contextMenuMarksUnmarksResetsAndShowsHostItems() throws Exception {
        TerminalPanel panel = open(new Harness.Recorder(), "/");
        Terminal terminal = panel.getTerminal();
        List<String> hostClicks = new ArrayList<>();
        JMenuItem hostItem = new JMenuItem("Host item");
        hostItem.addActionListener(e -> hostClicks.add(e.getActionCommand()));
        // The host items are a -- entry and Host item; the expected list shows the -- entry as a
        // separator after the built-in items.
        panel.setupContextMenu(new ArrayList<>(List.of(new JMenuItem("--"), hostItem)));
        awaitScreen(terminal, "/#");
        // Selects the first four characters of row 0, so Copy and Mark have a selection.
        onFx(() -> terminal.getTerminal().call("setSelection", 0, 0, 0, 4));
        JPopupMenu popup = rightClick(terminal);
        List<String> texts = new ArrayList<>();
        for (Component component : popup.getComponents()) {
            texts.add(component instanceof JMenuItem ? ((JMenuItem) component).getText() + (component.isEnabled() ? "" : "(off)") : "|");
        }
        // Paste is expected to be disabled only when the clipboard holds no text.
        assertEquals(List.of("Refresh", "|", "Copy", "Copy All", "Paste" + (clipboard().isEmpty() ? "(off)" : ""), "Mark", "Unmark",
                "|", "Clean & Reset", "|", "|", "Host item"), texts);
        click(popup, "Mark");
        await("marked", () -> count(terminal, ".marked") == 1);
        onFx(() -> terminal.getTerminal().call("setSelection", 0, 0, 0, 4));
        click(rightClick(terminal), "Unmark");
        await("unmarked", () -> count(terminal, ".marked") == 0);
        click(rightClick(terminal), "Host item");
        assertEquals(List.of("Host item"), hostClicks);
        terminal.command("cd /tmp\r");
        // mPromptIndex holds one entry per prompt, so the prompt after cd makes two; Clean & Reset
        // leaves only 0.
        await("second prompt", () -> terminal.mPromptIndex.size() == 2);
        click(rightClick(terminal), "Clean & Reset");
        await("reset prompt list", () -> terminal.mPromptIndex.equals(List.of(0)));
    }

    @Test
    void scrollBarFollowsPageAndScrollsIt() throws Exception {
        TerminalPanel panel = open(new Harness.Recorder(), "/");
        Terminal terminal = panel.getTerminal();
        // The bar is off while everything fits on the page.
        assertFalse(panel.mScrollBar.isEnabled());
        terminal.command("seq 200; echo do''ne\r");
        awaitScreen(terminal, "done");
        // After 200 lines the bar follows the page to near its end, above 150.
        await("scroll bar enabled", () -> panel.mScrollBar.isEnabled() && panel.mScrollBar.getValue() > 150);
        // The bar is dragged again while late scroll reports of the output still move it.
        await("page at top", () -> {
            SwingUtilities.invokeAndWait(() -> panel.mScrollBar.setValue(0));
            return ((Number) js(terminal, "t.scrollPort_.getTopRowIndex()")).intValue() == 0;
        });
    }

    @Test
    void pageEventsReachTheApp() throws Exception {
        Harness.Recorder recorder = new Harness.Recorder();
        TerminalPanel panel = openWith(recorder, "localhost/x\\n", "");
        Terminal terminal = panel.getTerminal();
        int row = rowOf(terminal, "localhost/x");
        onFx(() -> terminal.getTerminal().call("setSelection", row, 0, row, 11));
        js(terminal, "t.openSelectedUrl_()");
        await("open_url", () -> recorder.calls.contains("open_url:http://localhost/x"));
        // The Ctrl+P control character, sent as a keystroke, must reach the handlers as the
        // selectPath action.
        js(terminal, "t.io.onVTKeystroke('\\x10')");
        await("selectPath", () -> recorder.calls.contains("selectPath"));
        // ESC [ ?1049 h switches to the alternate screen and ?1049 l switches back, which the
        // terminal reports through mAlternateMode.
        terminal.command("printf '\\033[?1049h'\r");
        await("alternate screen", () -> terminal.mAlternateMode);
        terminal.command("printf '\\033[?1049l'\r");
        await("primary screen", () -> !terminal.mAlternateMode);
        SwingUtilities.invokeAndWait(() -> {
            String text = "echo i''me\r";
            // All characters are committed at once, so the input method text is typed like keys,
            // carriage return included; the quotes keep ime out of the echoed command line, and
            // the expected text starts at a row break.
            jfxPanel(panel).dispatchEvent(new InputMethodEvent(jfxPanel(panel), InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
                    new AttributedString(text).getIterator(), text.length(), null, null));
        });
        awaitScreen(terminal, "\nime");
    }

    @Test
    void droppedFilesAndTextAreTyped() throws Exception {
        TerminalPanel panel = open(new Harness.Recorder(), "/");
        Terminal terminal = panel.getTerminal();
        awaitScreen(terminal, "/#");
        // The panel sits below a strut, and the click that focuses it after a drop lands inside it.
        SwingUtilities.invokeAndWait(() -> {
            // A 200 pixel strut above the panel moves it away from the frame's top, so a press
            // that lands inside the panel shows the click was aimed at it.
            panel.getParent().add(Box.createVerticalStrut(200), BorderLayout.NORTH);
            panel.getParent().validate();
        });
        Component[] pressed = new Component[1];
        AWTEventListener pressListener = event -> {
            if (event.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                pressed[0] = (Component) event.getSource();
            }
        };
        // Records the source of each mouse press anywhere in the app.
        Toolkit.getDefaultToolkit().addAWTEventListener(pressListener, AWTEvent.MOUSE_EVENT_MASK);
        // The files drop comes first and the text second, and both end up on the command line in
        // that order.
        for (ClipboardContent content : List.of(files(), text())) {
            onFx(() -> {
                // Each drop gets its own local dragboard holding the content and is fired as a
                // copy drop at point 10,10 of the web view.
                Dragboard dragboard = DragboardHelper.createDragboard(com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
                dragboard.setContent(content);
                terminal.webView.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 10, 10, 10, 10,
                        TransferMode.COPY, null, null, null));
                return null;
            });
        }
        // The two file paths are joined with a semicolon, and the leading space of the text
        // separates it from them.
        awaitScreen(terminal, "/tmp/a;/tmp/b dropped text");
        await("focus click", () -> pressed[0] != null);
        Toolkit.getDefaultToolkit().removeAWTEventListener(pressListener);
        // The press must come from the panel or one of its children.
        assertTrue(SwingUtilities.isDescendingFrom(pressed[0], panel));
    }

    static ClipboardContent files() {
        ClipboardContent content = new ClipboardContent();
        content.putFiles(List.of(new File("/tmp/a"), new File("/tmp/b")));
        return content;
    }

    static ClipboardContent text() {
        ClipboardContent content = new ClipboardContent();
        content.putString(" dropped text");
        return content;
    }
}

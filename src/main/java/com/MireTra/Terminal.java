/*
 * Hosts a browser-based terminal page inside a JavaFX pane and connects it to a terminal backend
 * reached over a local socket. At construction the WebView loads /hterm.html, and the Java object
 * is exposed to the page as window.app so the page can call the @WebkitCall methods. connectServer
 * opens an object stream to the backend: keystrokes go out as "0:" strings and control requests as
 * "1:type:payload". A receiver thread reads the backend's output and passes it to print, which
 * strips marker sequences into prompt paths and command callbacks, waits on countDownLatch until
 * onTerminalReady, and then writes to the page. Prompt paths are tracked per row for search and
 * selection, and rendered rows are cached in a SQLite file through the action listener; a
 * WebSocket server can stand in for the WebView bridge.
 */
package com.MireTra;

import com.MireTra.annotation.WebkitCall;
import com.MireTra.config.TerminalConfig;
import com.MireTra.helper.ThreadHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanbevan.script.GroovyHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The state is shared by three kinds of thread: the JavaFX thread (page calls and runLater), the
 * Swing thread (popup menus and timers), and the socket receiver thread that drives print.
 * Anything that touches the WebEngine or a JSObject must run on the JavaFX thread.
 */
public class Terminal extends Pane {
    public final WebView webView;
    private final ReadOnlyIntegerWrapper columnsProperty;
    private final ReadOnlyIntegerWrapper rowsProperty;

    private TerminalConfig terminalConfig = new TerminalConfig();
    /**
     * Counted down once, in onTerminalReady. Both print and onTerminalFxReady block on it, so
     * backend output is held until the page reports it is ready.
     */
    protected final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * This panel must be set before setTerminalVisible(true), onRefresh, getTerminalViewWidth or
     * the receiver's exit path run, because each of them dereferences it.
     */
    public TerminalPanel mTerminalPanel = null;
    public String mClientId = null;
    public String mThemeType = null;

    final static boolean DEBUG_WEBVIEW = false;
    Object fenviRia = null;
    public final static boolean DEBUG_BY_AJAX_WEBSOCKET = false;
    public final static boolean ONLY_ADJUST_COMMAND_RN = false;
    /**
     * Set true whenever output carries a prompt marker and whenever command sends a line ending in
     * \n, \r or \3.
     */
    public boolean onShowCommand = false;
    TerminalSocketServer mTerminalSocketServer = null;
    static int mTerminalSocketPort = 0;

    static int DEFAULT_PORT = 52700;
    /**
     * Becomes true only after onTerminalReady has finished its setup. When the backend stream
     * ends, the receiver thread uses it to choose between showing the empty panel and firing the
     * "exit" handler.
     */
    boolean mTerminalReady = false;
    /**
     * Assigned on the FX thread and read inside print's FX action. The same mActionEvent object is
     * reused for every print, and its source is overwritten with the latest text.
     */
    volatile ActionListener mScreenPrintListener = null;
    ActionEvent mActionEvent = null;
    /**
     * Makes sure the "ready" handler fires once, on the first print that reaches the FX thread.
     */
    boolean mReadyCheck = true;

    /**
     * While this is false, printed text is held in mTextBuff instead of going to the page.
     * setTerminalVisible(true) then flushes the buffer in one print call.
     */
    boolean mTerminalVisible = false;

    /**
     * The marker pairs are searched for literally in backend output, and the text between BEGIN
     * and END is taken as the payload. The FAIL pair is the same text with a literal '?' in the
     * first position, and it is checked only when the file separator is not '/'.
     */
    static String PATH_MARK_BEGIN = "\033[276;298;278m";
    static String PATH_MARK_END = "\033[276m";
    static String PATH_FAIL_MARK_BEGIN = "?[276;298;278m";
    static String PATH_FAIL_MARK_END = "?[276m";
    /**
     * Closed by PATH_MARK_END rather than by a marker of its own (see print).
     */
    static String TERMINAL_CMD_MARK_BEGIN = "\033[276;298;258m";

    /**
     * Only the FX-thread action in print appends to it, and only setTerminalVisible clears it,
     * also on the FX thread.
     */
    StringBuilder mTextBuff = new StringBuilder();
    volatile ActionListener mScreenPromptListener = null;
    ActionEvent mPromptActionEvent = null;

    private final ObjectProperty<Writer> outputWriterProperty;

    public Terminal() {
        this(null, null);
    }

    public Terminal(TerminalConfig terminalConfig, Path terminalPath) {
        webView = new WebView();
        columnsProperty = new ReadOnlyIntegerWrapper(150);
        rowsProperty = new ReadOnlyIntegerWrapper(10);
        // Fires on every load-state change, re-binding window.app to this object so that the
        // page's script always finds the Java bridge after a (re)load.
        webView.getEngine().getLoadWorker().stateProperty().addListener(
                (observable, oldValue, newValue) -> getWindow().setMember("app", this));
        webView.prefHeightProperty().bind(heightProperty());
        webView.prefWidthProperty().bind(widthProperty());
        if (terminalConfig != null && "dark".equals(terminalConfig.getTheme())) {
            this.setStyle("-fx-background-color: #303030");
        }
        // This is the location of the code source, a jar or a classes directory. It is URL-decoded
        // (for example %20 becomes a space) and then reduced to its parent directory, which is the
        // base for Terminal/server_port.txt.
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        path = new File(path).getParent();

        // The page is loaded before the config is stored. getPrefs, which the page calls back,
        // substitutes a fresh TerminalConfig when the stored one is still null.
        webEngine().load(Terminal.class.getResource("/hterm.html").toExternalForm());

        setTerminalConfig(terminalConfig);

        this.terminalPath = terminalPath;
        outputWriterProperty = new SimpleObjectProperty<>();
        host = "localhost";
        int port = DEFAULT_PORT;
        // The backend port comes from this file only when its whole content parses as an integer.
        // A missing file gives "", and a failed read gives null. Both of those, and text with a
        // trailing newline, throw NumberFormatException and leave DEFAULT_PORT in place.
        path = path + File.separator + "Terminal" + File.separator + "server_port.txt";
        if (new File(path).exists()) {
            String content = readFileContent(path, null);
            try {
                port = Integer.valueOf(content);
            } catch (NumberFormatException e) {

            }
        }
        this.port = port;
        // Connecting happens in the constructor, on the calling thread. A refused or failed
        // connection only sets mServerError, so the object is still built, with mOutputStream left
        // null.
        connectServer();
    }

    @WebkitCall(from = "hterm")
    public String getPrefs() {
        try {
            // The config is serialized to JSON with Jackson on each call, and any serialization
            // error is rethrown unchecked.
            return new ObjectMapper().writeValueAsString(getTerminalConfig());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns "" when the file does not exist and null when it exists but could not be read.
     * Callers can therefore tell absence apart from failure.
     */
    public static String readFileContent(String path, String encode) {
        if (!new File(path).exists()) {
            return "";
        }
        CharSequence charSequence = readFile(path, encode);
        if (charSequence == null) {
            return null;
        }
        return charSequence.toString();
    }

    private static CharSequence readFile(String file, String encode) {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            FileChannel ch = fin.getChannel();
            // Maps the whole file read-only and decodes it in one step, with UTF-8 used when
            // encode is null. The decode happens before the finally block closes the stream.
            ByteBuffer m = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
            if (encode == null) {
                return Charset.forName("UTF-8").decode(m);
            } else {
                return Charset.forName(encode).decode(m);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Serializes the new config on the calling thread, so the FX action pushes exactly that
     * snapshot to the page's updatePrefs even if the config is replaced again afterwards.
     */
    public void updatePrefs(TerminalConfig terminalConfig) {
        setTerminalConfig(terminalConfig);
        final String prefs = getPrefs();
        ThreadHelper.runActionLater(() -> {
            try {
                getWindow().call("updatePrefs", prefs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, true);
    }

    /**
     * Builds a default config and, when a listener is given, lets its "onConfigure" handler change
     * that same object in place before it is returned. With a null listener the plain defaults
     * come back.
     */
    public static TerminalConfig getTerminalConfigure(ActionListener actionListener) {
        final TerminalConfig defaultConfig = new TerminalConfig();
        if (actionListener != null) { // callback for configure
            GroovyHandler onConfigure = GroovyHandler.getHandlerAction(actionListener, "onConfigure", new String[]{"defaultConfig"});
            onConfigure.invoke(new Object[]{defaultConfig});
        }
        return defaultConfig;
    }

    public void updateTheme() {
        TerminalConfig defaultConfig = getTerminalConfigure(mActionListener);
        updatePrefs(defaultConfig);
    }

    /**
     * Setting the wrappers fires the invalidation listeners that onTerminalReady registers, and
     * those send setWinSize to the backend. Before onTerminalReady, the size is only stored.
     * Setting a value equal to the current one sends nothing.
     */
    @WebkitCall(from = "hterm")
    public void resizeTerminal(int columns, int rows) {
        if (TerminalApp.mDebug)
            System.out.println("resizeTerminal:" + String.valueOf(columns) + "-" + String.valueOf(rows));
        columnsProperty.set(columns);
        rowsProperty.set(rows);
    }

    @WebkitCall
    public void onTerminalInit() {
        // The WebView is added to the pane only when the page reports init, so the pane stays
        // empty while the page loads.
        ThreadHelper.runActionLater(() -> getChildren().add(webView), true);
    }

    @WebkitCall(from = "hterm")
    public void copy(String text) {
        // Uses the JavaFX clipboard, which must be touched on the FX thread. Calls made by the
        // page's script arrive on that thread.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(text);
        clipboard.setContent(clipboardContent);
    }

    /**
     * A helper thread waits for the latch, then starts the action on yet another thread, so the
     * caller never blocks and the action never runs on the FX thread.
     */
    public void onTerminalFxReady(final Runnable onReadyAction) {
        ThreadHelper.start(() -> {
            ThreadHelper.awaitLatch(countDownLatch);
            if (Objects.nonNull(onReadyAction)) {
                ThreadHelper.start(onReadyAction);
            }
        });
    }

    /**
     * Scans for each BEGIN…END pair and schedules onShowPrompt with the raw payload. When a
     * listener exists, the whole marked span is replaced by whatever its "showPrompt" handler
     * returns. For example, with text "a" + B + "/tmp" + E + "b", onShowPrompt gets "/tmp", and
     * the text becomes "a" + reply + "b". pos++ resumes the search one past the last match.
     * Without a listener, the markers stay in the text. A BEGIN with no END after it stops the
     * scan.
     */
    String checkPromptPath(String text, String markBegin, String markEnd) {
        int pos = 0;
        while (true) {
            pos = text.indexOf(markBegin, pos);
            if (pos < 0)
                break;
            int endPos = text.indexOf(markEnd, pos);
            if (endPos > 0) {
                String path = text.substring(pos + markBegin.length(), endPos);
                String pathPara = path;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        onShowPrompt(pathPara);
                    }
                });
                if (mActionListener != null) {
                    path = (String) GroovyHandler.invokeHandler(mActionListener, "showPrompt", new Object[]{"path", path});
                    text = text.substring(0, pos) + path + text.substring(endPos + markEnd.length());
                }
            } else {
                break;
            }
            pos++;
        }
        return text;
    }

    /**
     * Uses the same scan as checkPromptPath, but the payload goes to the "terminalCmd" handler and
     * the marked span is removed with nothing put in its place. Without a listener, the text is
     * returned unchanged.
     */
    String checkTerminalCmd(String text, String markBegin, String markEnd) {
        int pos = 0;
        System.out.println("checkTerminalCmd:" + text);
        while (true) {
            pos = text.indexOf(markBegin, pos);
            if (pos < 0)
                break;
            int endPos = text.indexOf(markEnd, pos);
            if (endPos > 0) {
                String cmd = text.substring(pos + markBegin.length(), endPos);
                System.out.println("checkTerminalCmd:" + cmd);
                if (mActionListener != null) {
                    GroovyHandler.invokeHandler(mActionListener, "terminalCmd", new Object[]{"cmd", cmd});
                    text = text.substring(0, pos) + text.substring(endPos + markEnd.length());
                }
            } else {
                break;
            }
            pos++;
        }
        return text;
    }

    String removeControlChars(String text) {
        // Removes ESC '[' followed by any non-letters and one letter. For example "\033[0K" and
        // "\033[?25h" both vanish. On Windows, forms written with '?' in place of ESC, such as
        // "?[0;32m", are removed too.
        text = text.replaceAll("\033\\[[^a-zA-Z]*[a-zA-Z]", "");
        if (isWindowOs()) {
            text = text.replaceAll("(?m)\\?\\[[\\d\\;]*[a-zA-Z]", "");
        }
        return text;
    }

    /**
     * Runs on the receiver thread for each string from the backend. Markers are rewritten here
     * first, but only outside alternate-screen mode. Then the thread blocks on the latch, and the
     * resulting text is printed on the FX thread.
     */
    protected void print(String text) {
        if (TerminalApp.mDebug) {
            debugPrintCommand(text);
        }

        if (mAlternateMode == false) {
            if (text.contains(TERMINAL_CMD_MARK_BEGIN)) {
                // The command marker is handled before the path marker, so a command span is
                // stripped before the prompt scan looks at the text.
                text = checkTerminalCmd(text, TERMINAL_CMD_MARK_BEGIN, PATH_MARK_END);
            }
            if (text.contains(PATH_MARK_BEGIN)) {
                onShowCommand = true;
                text = checkPromptPath(text, PATH_MARK_BEGIN, PATH_MARK_END);
            } else {
                // for windows
                if (File.separator.equals("/") == false) {
                    if (text.contains(PATH_FAIL_MARK_BEGIN)) {
                        onShowCommand = true;
                        text = checkPromptPath(text, PATH_FAIL_MARK_BEGIN, PATH_FAIL_MARK_END);
                        // After the prompt is handled, any leftover '?'-style colour sequences,
                        // such as "?[0m", are stripped from the text that will be displayed.
                        text = text.replaceAll("(?sm)\\?\\[[\\d;]*m", "");
                    } else {
                        // With no '?' marker present, the Windows console output is checked for
                        // cursor-show, cursor-hide or erase-line sequences. The control-stripped
                        // text is then treated as a possible prompt, and onShowPrompt decides
                        // whether it really is one.
                        final String textPara = text;
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // for windows cmd
                                if (textPara.contains("\033[?25h") || textPara.contains("\033[?25l")
                                        || textPara.contains("\033[0K")) {
                                    onShowCommand = true;
                                    onShowPrompt(removeControlChars(textPara));
                                }
                            }
                        });
                    }
                }
            }
        }

        // Blocks the receiver thread until onTerminalReady. Output that arrives early waits here
        // instead of being sent to a page that is not yet set up.
        ThreadHelper.awaitLatch(countDownLatch);

        final String textPara = text;

        ThreadHelper.runActionLater(() -> {
            if (mTerminalVisible) {
                getTerminalIO().call("print", textPara);
            } else {
                mTextBuff.append(textPara);
            }
            if (mScreenPrintListener != null) {
                mActionEvent.setSource(textPara);
                mScreenPrintListener.actionPerformed(mActionEvent);
            }

            if (mReadyCheck) {
                mReadyCheck = false;
                if (mActionListener != null) {
                    GroovyHandler.invokeHandler(mActionListener, "ready", new Object[0]);
                }
            }
        });

    }

    /**
     * Making the terminal visible hides the info view and flushes any text buffered while it was
     * hidden, in one print call on the FX thread.
     */
    public void setTerminalVisible(boolean bVisible) {
        mTerminalVisible = bVisible;
        if (bVisible) {
            mTerminalPanel.hideInfo();
            if (mTextBuff.length() > 0) {
                ThreadHelper.runActionLater(() -> {
                    getTerminalIO().call("print", mTextBuff.toString());
                    mTextBuff.setLength(0);
                });
            }
        }
    }


    /**
     * The event and the listener are both assigned on the FX thread, the thread where print reads
     * them, so print never sees the listener without its event.
     */
    public void setScreenPrintListener(ActionListener actionListener) {
        ThreadHelper.runActionLater(() -> {
            mActionEvent = new ActionEvent("", 0, "print");
            mScreenPrintListener = actionListener;
        });
    }

    public void setScreenPromptListener(ActionListener actionListener) {
        ThreadHelper.runActionLater(() -> {
            mPromptActionEvent = new ActionEvent("", 0, "prompt");
            mScreenPromptListener = actionListener;
        });
    }

    public void setFocusState() {
        ThreadHelper.runActionLater(() -> {
            webView.requestFocus();
            try {
                // A JSException, for example when the page's t object does not exist yet, is
                // ignored.
                getTerminal().call("focus");
            } catch (JSException e) {

            }
        }, true);
    }

    public void onRefresh() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    getTerminal().call("refreshScreen");
                } catch (JSException e) {

                }
                // Runs after the page refresh, in the same FX task.
                mTerminalPanel.onRefreshByResize();
            }
        });
    }

    public void setBlurState() {
        ThreadHelper.runActionLater(() -> {
            webView.requestFocus();
            try {
                getTerminal().call("blur");
            } catch (JSException e) {

            }
        }, true);
    }

    /**
     * Each of these getters evaluates a global expression in the page on every call, so each must
     * run on the FX thread, and each returns whatever the page currently holds under that name.
     */
    public JSObject getTerminal() {
        return (JSObject) webEngine().executeScript("t");
    }

    public JSObject getScrollPort() {
        return (JSObject) webEngine().executeScript("t.scrollPort_");
    }

    private JSObject getTerminalIO() {
        return (JSObject) webEngine().executeScript("t.io");
    }

    public JSObject getWindow() {
        return (JSObject) webEngine().executeScript("window");
    }

    private WebEngine webEngine() {
        return webView.getEngine();
    }

    public TerminalConfig getTerminalConfig() {
        // Replaces a null config lazily, because the no-argument constructor stores null through
        // setTerminalConfig.
        if (Objects.isNull(terminalConfig)) terminalConfig = new TerminalConfig();
        return terminalConfig;
    }

    public void setTerminalConfig(TerminalConfig terminalConfig) {
        this.terminalConfig = terminalConfig;
    }

    public ReadOnlyIntegerProperty columnsProperty() {
        return columnsProperty.getReadOnlyProperty();
    }

    public int getColumns() {
        return columnsProperty.get();
    }

    public ReadOnlyIntegerProperty rowsProperty() {
        return rowsProperty.getReadOnlyProperty();
    }

    public int getRows() {
        return rowsProperty.get();
    }

    private Path terminalPath;
    private String host;
    private int port;
    public boolean mServerError = false;
    Socket mClient = null;
    /**
     * Stays null when connectServer fails. The receiver thread writes shake_ack through it, so
     * every write is made under mSendLock.
     */
    volatile ObjectOutputStream mOutputStream = null;
    /**
     * Serializes writes from command, commandExt and the receiver's shake_ack, so that objects
     * never interleave on the shared ObjectOutputStream.
     */
    Object mSendLock = new Object();
    Thread mReceivedThread = null;
    /**
     * The target of every GroovyHandler call in this class. Most call sites skip the call when
     * this is null.
     */
    public ActionListener mActionListener = null;

    /**
     * The local port of the backend socket. initDataBase uses it to name the cache file, so
     * terminals connected at the same time use separate files.
     */
    int mLocalPort = 0;
    public boolean mInInputCommand = false;
    boolean mScrollBarVisible = false;

    public ScrollChangeInterface mScrollChangeInterface = null;

    interface ScrollChangeInterface {
        public void onScrollChange(int topLine, int bottomLine, int count);
    }

    /**
     * Rows where prompts were recorded, in the order they were added. mPromptMap maps each of
     * those rows to its path, and getPathByIndex scans the list from the end.
     */
    ArrayList<Integer> mPromptIndex = new ArrayList<>();
    HashMap<Integer, String> mPromptMap = new HashMap<>();
    ArrayList<JMenuItem> mMenuItemList = new ArrayList<>();
    /**
     * Updated by the page and by isAlternateMode. While it is true, print skips marker parsing and
     * onShowPrompt records nothing.
     */
    boolean mAlternateMode = false;

    void connectServer() {
        try {
            mClient = new Socket(this.host, this.port);

            mLocalPort = mClient.getLocalPort();
            if (TerminalApp.mDebug)
                System.out.println("connectServer!");

            // The output stream is created first because its constructor writes the stream header.
            // The receiver thread's ObjectInputStream constructor blocks until the peer's header
            // arrives, which is why it is built on the new thread and not here.
            mOutputStream = new ObjectOutputStream(mClient.getOutputStream());
            if (mOutputStream == null && TerminalApp.mDebug) {
                System.err.println("mOutputStream == null");
            }

            mReceivedThread = new Thread(new ReceivedMessagesHandler(mClient.getInputStream()));
            mReceivedThread.start();
        } catch (ConnectException ce) {
            mServerError = true;
        } catch (IOException ie) {
            mServerError = true;
        }
    }

    void debugPrintCommand(String command) {
        StringBuilder stringBuilder = new StringBuilder();
        for (char ch : command.toCharArray()) {
            if (ch >= ' ') {
                stringBuilder.append(ch);
            } else if (ch == '\r') {
                stringBuilder.append("\\r");
            } else if (ch == '\n') {
                stringBuilder.append("\\n");
            } else {
                stringBuilder.append(String.format("\\u%04x", (int) ch));
            }
        }

        System.out.println(stringBuilder.toString());
    }

    /**
     * Sends raw keystrokes to the backend with the "0:" prefix. A string that does not end in \n,
     * \r or \3 marks a line still being typed. For example "ls" sets mInInputCommand, while "ls\r"
     * clears it and sets onShowCommand. Write errors are ignored.
     */
    @WebkitCall
    public void command(final String command) {
        if (!command.endsWith("\n") && !command.endsWith("\r") && !command.endsWith("\3")) {
            mInInputCommand = true;
        } else {
            mInInputCommand = false;
            onShowCommand = true;
        }

        try {
            synchronized (mSendLock) {
                mOutputStream.writeObject("0:" + command);
                mOutputStream.flush();
            }
        } catch (IOException ie) {
        }
    }

    /**
     * Returns true when Ctrl+P was consumed: the "selectPath" handler is queued on the Swing
     * thread. In alternate mode it returns false and does nothing.
     */
    @WebkitCall
    public boolean onCtrlP() {
        if (mAlternateMode == false) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (mActionListener != null) {
                        GroovyHandler.invokeHandler(mActionListener, "selectPath", new Object[0]);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @WebkitCall
    public void log(String log) {
        System.out.println(log);
    }

    @WebkitCall
    public void restartTerminal() {
        // A single-shot Swing timer fires 3000 ms later and then hops to the FX thread, where the
        // restart runs under the TerminalApp class lock.
        Timer timer = new Timer(3000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TerminalApp.class) {
                            if (mTerminalPanel != null) {
                                mTerminalPanel.restartTerminal();
                            }
                        }
                    }
                });
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    @WebkitCall
    public int getTerminalViewWidth() {
        // The viewport width minus 4 is returned only when the panel is wider than that, and -1
        // otherwise. For example, with a viewport of 804 a panel 900 wide gives 800, and a panel
        // 800 wide gives -1.
        int viewWidth = mTerminalPanel.mScrollPane.getViewport().getWidth() - 4;
        if (mTerminalPanel.getWidth() <= viewWidth)
            return -1;
        return viewWidth;
    }

    @WebkitCall
    public boolean isWindowOs() {
        return !File.separator.equals("/");
    }

    /**
     * After a reset only the most recent prompt survives, moved to row 0. For example, rows [3,
     * 10] become {0 → path of row 10}. With no prompts recorded, nothing changes.
     */
    @WebkitCall
    public void onTerminalReset() {
        if (mPromptIndex.size() > 0) {
            int lastIndex = mPromptIndex.get(mPromptIndex.size() - 1);
            String lastPath = mPromptMap.get(lastIndex);

            mPromptIndex.clear();
            mPromptMap.clear();

            lastIndex = 0;
            mPromptIndex.add(lastIndex);
            mPromptMap.put(lastIndex, lastPath);
        }
    }

    @WebkitCall
    public boolean ctlKeyFilter(String key) {
        // Returns true for the Ctrl+F character so that key is filtered. Every other key passes
        // through.
        if (key.equals("\006")) // filter ctrl+f
        {
            return true;
        }

        return false;
    }

    @WebkitCall
    public boolean isScrollBarVisible() {
        return mScrollBarVisible;
    }

    @WebkitCall
    public void onScrollChange(int topLine, int bottomLine, int count) {
        if (TerminalApp.mDebug) {
        }
        if (mScrollChangeInterface != null) {
            mScrollChangeInterface.onScrollChange(topLine, bottomLine, count);
        }
    }

    /**
     * Hands the URL to the "open_url" handler. Nothing is opened when no listener is set.
     */
    @WebkitCall
    public void onOpenUrl(String url) {
        if (TerminalApp.mDebug) {
            System.out.println("open url:" + url);
        }

        if (mActionListener != null) {
            GroovyHandler.invokeHandler(mActionListener, "open_url", new Object[]{"url", url});
        }
    }

    /**
     * Records the working directory shown by a prompt at the cursor's row. Blank text and
     * alternate mode are ignored. The context menu is installed lazily on the first prompt.
     */
    @WebkitCall
    public void onShowPrompt(String text) {
        if (text.trim().isEmpty())
            return;
        if (mAlternateMode)
            return;
        text = text.trim();

        // register context menu when show prompt
        if (webView != null) {
            if (webView.getOnMousePressed() == null) {
                setupContextMenu(mTerminalPanel);
            }
        }

        JSObject cursorRowNode = (JSObject) getTerminal().call("getCursorRowNode");
        final Integer index = (Integer) cursorRowNode.getMember("rowIndex");
        // With '/' as separator the path lies between the first ':' and the first '$', or '#' when
        // no '$' exists. For example "user@host:~/src$" gives "~/src".
        if (File.separator.equals("/"))
        {
            if(text.contains(":"))
            {
                text = text.substring(text.indexOf(":")+1);
            }
            if(text.contains("$"))
            {
                text = text.substring(0,text.indexOf("$"));
            }else if(text.contains("#"))
            {
                text = text.substring(0,text.indexOf("#"));
            }
        } else
        {
            // On Windows the path is the text before '>', taking only the last line. For example
            // "noise\nC:\\work>" gives "C:\\work". It is accepted only if that directory exists.
            if(text.contains(">") == false)
                return;
            text = text.substring(0,text.indexOf(">"));
            if(text.contains("\n"))
            {
                text = text.substring(text.indexOf("\n")+1);
            }

            if (new File(text).exists() == false)
                return;
        }

        // The prompt listener fires for every accepted prompt, including one that repeats the last
        // recorded path.
        if (mScreenPromptListener != null) {
            ThreadHelper.runActionLater(() -> {
                if (mScreenPromptListener != null) {
                    mScreenPromptListener.actionPerformed(mPromptActionEvent);
                }
            });
        }

        // A prompt whose path equals the most recently recorded one is not added again, so the
        // list holds the row where each change of directory was first seen.
        if (mPromptIndex.size() > 0) {
            int lastIndex = mPromptIndex.get(mPromptIndex.size() - 1);
            if (mPromptMap.get(lastIndex).equals(text)) {
                return;
            }
        }

        mPromptIndex.add(index);
        mPromptMap.put(index, text.trim());
    }

    /**
     * Finds the latest recorded prompt at or above the given row by scanning the list from its
     * end. For example, with prompts at [0, 12, 30], row 20 gives the path of row 12. It returns
     * null when no recorded prompt is at or before the row.
     */
    public String getPathByIndex(int index) {
        int promptIndex = -1;
        for (int i = mPromptIndex.size() - 1; i >= 0; --i) {
            if (mPromptIndex.get(i) <= index) {
                promptIndex = mPromptIndex.get(i);
                break;
            }
        }
        if (promptIndex < 0)
            return null;

        return mPromptMap.get(promptIndex);
    }

    public String getCurrentPath() {
        if (mPromptMap.size() <= 0)
            return null;
        return mPromptMap.get(mPromptIndex.get(mPromptIndex.size() - 1));
    }

    public String getCurrentSelectionPrompt() {
        // A start_y of -1 or less means nothing is selected. The same rule is used in
        // checkTextSelected and getSelectedText.
        Object selectionRange = getTerminal().call("getSelectionRange");
        int start_y = (Integer) ((JSObject) selectionRange).getMember("start_y");
        if (start_y >= 0) {
            return getPathByIndex(start_y);
        }
        return null;
    }

    /**
     * Turns off WebView's built-in menu and shows a Swing popup on right-press. The selection
     * state and the clipboard are read on the FX thread while the popup is built, and the popup
     * is shown on the Swing thread.
     */
    public void setupContextMenu(final JPanel panel) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                webView.setContextMenuEnabled(false);
            }
        });

        // A new popup is built on every mouse press, whichever button, after the selection state
        // has been read. Only a secondary-button press then shows it.
        webView.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        final boolean textSelected = checkTextSelected();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                JPopupMenu popup = webPopupMenu(webView, TerminalPanel.bEnglish, textSelected);

                                if (event.getButton() == MouseButton.SECONDARY) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            popup.show(panel, (int) event.getX(), (int) event.getY());
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns false when the page returns no range object or when start_y is negative.
     */
    boolean checkTextSelected() {
        Object selectionRange = getTerminal().call("getSelectionRange");
        if (selectionRange != null && selectionRange instanceof JSObject) {
            int start_y = (int) (((JSObject) selectionRange).getMember("start_y"));
            if (start_y >= 0) {
                return true;
            }

            return false;
        }
        return false;
    }

    /**
     * A new menu is built for each right-click. Copy is enabled only with a selection, and Paste
     * only when the system clipboard holds non-empty text at build time. Items from mMenuItemList
     * are appended last, and an item whose text is "--" becomes a separator.
     */
    private JPopupMenu webPopupMenu(WebView webView, boolean bEnglish, boolean textSelected) {

        JPopupMenu popup = new JPopupMenu();

        JMenuItem item = new JMenuItem(bEnglish ? "Refresh" : "刷新");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRefresh();
            }
        });
        popup.add(item);

        popup.addSeparator();

        item = new JMenuItem(bEnglish ? "Copy" : "复制");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        onCopy();
                    }
                });
            }
        });
        item.setEnabled(textSelected);
        popup.add(item);

        item = new JMenuItem(bEnglish ? "Copy All" : "复制所有");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        onCopyAll();
                    }
                });
            }
        });
        popup.add(item);

        item = new JMenuItem(bEnglish ? "Paste" : "粘帖");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Pasted text is sent to the backend as typed input, not inserted into the
                        // page directly.
                        command(getSysClipboardText());
                    }
                });
            }
        });
        String clipboardText = getSysClipboardText();
        item.setEnabled(clipboardText != null && clipboardText.isEmpty() == false);
        popup.add(item);
		
		item = new JMenuItem(bEnglish? "Mark":"标记");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        getTerminal().call("markSelection");
                    }
                });            
            }
        });
        popup.add(item);
		
		item = new JMenuItem(bEnglish? "Unmark":"取消标记");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        getTerminal().call("unmarkSelection");
                    }
                });            
            }
        });
        popup.add(item);

        popup.addSeparator();

        item = new JMenuItem(bEnglish ? "Clean & Reset" : "清除并重置");
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cleanTerminal();
            }
        });
        popup.add(item);

        popup.addSeparator();
        for (JMenuItem menuItem : mMenuItemList) {
            if (menuItem.getText().equals("--")) {
                popup.addSeparator();
            } else {
                popup.add(menuItem);
            }
        }

        return popup;
    }

    /**
     * Sends Ctrl+C first so a running program is interrupted, then the clear command for the
     * platform: cls on Windows, otherwise an echo of the reset sequence.
     */
    public void cleanTerminal() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                sendTerminateCommand();
                if (isWindowOs()) {
                    command("cls\r");
                } else {
                    command("  echo -e \"\\033c\"\r");
                }
            }
        });
    }

    /**
     * Uses the AWT clipboard, so it works from any thread, unlike copy(), which uses the JavaFX
     * clipboard.
     */
    private static void copy2Clipboard(String strText) {
        java.awt.datatransfer.Clipboard sysc = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable tText = new StringSelection(strText);
        sysc.setContents(tText, null);
    }

    private static String getSysClipboardText() {
        Clipboard sysClip = Clipboard.getSystemClipboard();
        return sysClip.getString();
    }

    /**
     * Syncs the page selection first, then joins rows start_y through end_y with no separators.
     * The first row is cut from start_x and the last row up to end_x. For example, a selection
     * from (2,5) to (2,9) returns characters 5 to 8 of row 2. It returns "" when nothing is
     * selected.
     */
    public String getSelectedText() {
        JSObject scrollPort = (JSObject) getTerminal().getMember("scrollPort_");
        ((JSObject) scrollPort.getMember("selection")).call("sync");

        final Object selectionRange = getTerminal().call("getSelectionRange");
        int start_x = (int) (((JSObject) selectionRange).getMember("start_x"));
        int start_y = (int) (((JSObject) selectionRange).getMember("start_y"));
        int end_x = (int) (((JSObject) selectionRange).getMember("end_x"));
        int end_y = (int) (((JSObject) selectionRange).getMember("end_y"));
        if (start_y >= 0) {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = start_y; i <= end_y; ++i) {
                if (getTerminal().call("getRowNode", i) instanceof String) {
                    System.out.println(getTerminal().call("getRowNode", i));
                }
                JSObject nodeValue = (JSObject) getTerminal().call("getRowNode", i);
                String context = (String) getTerminal().call("getRowsTextOfNode", nodeValue);

                if (i == start_y && start_x > 0) {
                    if (i == end_y && end_x >= 0) {
                        context = context.substring(start_x, end_x);
                    } else {
                        context = context.substring(start_x);
                    }
                } else {
                    if (i == end_y && end_x >= 0) {
                        context = context.substring(0, end_x);
                    }
                }

                stringBuilder.append(context);
            }

            return stringBuilder.toString();
        }

        return "";
    }

    public String getSelectedHtmlText() {
        // Clones every range of the document selection into a detached div and returns that div's
        // innerHTML, so markup is kept.
        return (String) webEngine().executeScript("(function () {"
                + "var selection = t.getDocument().getSelection(), div = document.createElement('div');"
                + "for (var i = 0; i < selection.rangeCount; i++) div.appendChild(selection.getRangeAt(i).cloneContents());"
                + "return div.innerHTML; })()");
    }

    @WebkitCall
    void onCopy() {
        copy2Clipboard(getSelectedText());
    }

    /**
     * Joins the text of every row from 0 to getRowNodeCount()-1 and puts the result on the system
     * clipboard.
     */
    void onCopyAll() {
        int start_y = 0;
        int end_y = (Integer) getTerminal().call("getRowNodeCount");

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = start_y; i < end_y; ++i) {
            JSObject nodeValue = (JSObject) getTerminal().call("getRowNode", i);
            String context = (String) getTerminal().call("getRowsTextOfNode", nodeValue);
            stringBuilder.append(context);
        }

        copy2Clipboard(stringBuilder.toString());
    }

    /**
     * Control requests are sent as "1:" + type + ":" + payload. For example updateWinSize sends
     * "1:setWinSize:150,10". Failures are only logged.
     */
    public void commandExt(String cmdType, String command) {
        try {
            synchronized (mSendLock) {
                command = cmdType + ":" + command;
                mOutputStream.writeObject("1:" + command);
                mOutputStream.flush();
            }
        } catch (IOException ie) {
            System.err.println("commandExt error:" + ie.getMessage());
        }
    }

    public void sendTerminateCommand() {
        // The ETX character ends in \3, so command also clears mInInputCommand and sets
        // onShowCommand.
        command("\003");
    }

    @WebkitCall
    public void onTerminalReady() {
        if (TerminalApp.mDebug)
            System.out.println("onTerminalReady!");

        // Runs on a new thread. It releases print's waiters first, then registers the size
        // listeners, sends the current size once, and only then sets mTerminalReady.
        ThreadHelper.start(() -> {
                    try {
                        countDownLatch.countDown();
                        if (TerminalApp.mDebug) {
                            if (mOutputStream == null) {
                                GroovyHandler.invokeHandler(mActionListener, "error", new Object[0]);
                            }
                        }

                        columnsProperty().addListener((event) -> updateWinSize());
                        rowsProperty().addListener((event) -> updateWinSize());
                        updateWinSize();

                        mTerminalReady = true;
                    } catch (Exception ex) {
                        if (TerminalApp.mDebug) {
                            System.out.println("onTerminalReady exception:");
                            ex.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Only builds the path; the directory is not created.
     */
    private Path getDataDir() {
        String userHome = System.getProperty("user.home");
        Path dataDir = Paths.get(userHome).resolve(".terminalfx");

        return dataDir;
    }

    public void setTerminalPath(String path) {
        terminalPath = Paths.get(path);
        // The backend receives the absolute form of the path.
        commandExt("setTerminalPath", terminalPath.toFile().getAbsolutePath());
    }

    public void setTerminalPath(Path path) {
        terminalPath = path;
        if (TerminalApp.mDebug) {
            System.out.println("setTerminalPath:" + path);
        }
        commandExt("setTerminalPath", terminalPath.toFile().getAbsolutePath());
    }

    public void startTerminal() {
        commandExt("start", "");
    }

    public Path getTerminalPath() {
        return terminalPath;
    }

    /**
     * Runs on whichever thread changed the size property, so writes go through commandExt under
     * mSendLock.
     */
    private void updateWinSize() {
        if (TerminalApp.mDebug) {
            System.out.println("setWinSize:" + String.valueOf(getColumns()) + "," + String.valueOf(getRows()));
        }
        commandExt("setWinSize", String.valueOf(getColumns()) + "," + String.valueOf(getRows()));
    }

    @WebkitCall
    public void updateAlternateState(boolean alternateMode) {
        mAlternateMode = alternateMode;
    }

    public boolean isAlternateMode() {
        // Refreshes the cached flag from the page, so this must run on the FX thread.
        mAlternateMode = (boolean) getTerminal().call("isAlternateMode");
        return mAlternateMode;
    }

    /**
     * Reads the backend's output on its own thread until the stream ends, then closes the socket
     * and reports the end.
     */
    class ReceivedMessagesHandler implements Runnable {
        private InputStream inputStream;
        ObjectInputStream mObjectInputStream = null;

        public ReceivedMessagesHandler(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public void run() {
            try {
                String content = null;
                mObjectInputStream = new ObjectInputStream(inputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only String may be deserialized. Any other class, and any proxy, raises
                        // InvalidClassException, which is an IOException and ends the read loop
                        // just like a disconnect.
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in terminal stream");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in terminal stream");
                    }
                };
                try {
                    // The loop stops on a null or empty string. A "shake" gets "shake_ack" written
                    // back under mSendLock and is not displayed.
                    while ((content = (String) mObjectInputStream.readObject()) != null && content.equals("") == false) {
                        if (content.equals("shake")) {
                            synchronized (mSendLock) {
                                mOutputStream.writeObject("shake_ack");
                                mOutputStream.flush();
                            }
                            continue;
                        }
                        // While a WebSocket client is connected, output goes to it as "print:"
                        // messages instead of to the WebView.
                        if (mTerminalSocketServer != null && mTerminalSocketServer.mWebSocket != null) {
                            mTerminalSocketServer.sendMessage("print", content);
                        } else {
                            print(content);
                        }
                    }
                } catch (IOException ie) {
                }

                inputStream.close();
                mClient.close();
            } catch (ClassNotFoundException ce) {
                ce.printStackTrace();
            } catch (IOException ie) {
            }

            // If the stream ends before onTerminalReady has finished, the empty panel is shown.
            // Otherwise the "exit" handler fires.
            if (mTerminalReady == false) {
                mTerminalPanel.showEmptyPanel();
            } else {
                if (mActionListener != null) {
                    GroovyHandler.invokeHandler(mActionListener, "exit", new Object[0]);
                }
            }
        }
    }

    public ObjectProperty<Writer> outputWriterProperty() {
        return outputWriterProperty;
    }

    public Writer getOutputWriter() {
        return outputWriterProperty.get();
    }

    public void setOutputWriter(Writer writer) {
        outputWriterProperty.set(writer);
    }

    /**
     * Sends a newline, Ctrl+C and exit, then closes the socket, which makes the receiver's blocked
     * read fail so its thread finishes. After that the prompt table is cleared and the cache file
     * deleted.
     */
    void closeTerminal() {
        command("\r");
        sendTerminateCommand();
        command("exit\r");
        try {
            mClient.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        if (mReceivedThread != null) {
            mReceivedThread.interrupt();
        }

        mPromptIndex.clear();
        mPromptMap.clear();

        removeCacheDBFile();
    }

    /**
     * Maps an offset into the joined text of consecutive rows (lenList, where the first row is
     * baseIndex) to {row, column}. For example, lenList [5,3,4] with base 10 maps offset 6 to
     * {11,1}. An offset that lands exactly on a row's end maps to the next row at column 0, so 5
     * gives {11,0}. An offset past the total leaves {-1, null}.
     */
    Integer[] locateListPos(LinkedList<Integer> lenList, int searchPos, int baseIndex) {
        int iStrLen = 0;
        Integer[] ret = new Integer[2];
        ret[0] = -1;
        for (int i = 0; i < lenList.size(); ++i) {
            iStrLen += lenList.get(i);
            if (iStrLen >= searchPos) {
                ret[0] = baseIndex + i;
                if (iStrLen == searchPos) {
                    ret[0] += 1;
                    ret[1] = 0;
                } else {
                    ret[1] = searchPos - iStrLen + lenList.get(i);
                }
                break;
            }
        }
        return ret;
    }

    void scroolToPos(int rowPos, int columnPos, int rowEndPos, int columnEndPos, boolean needScroll) {
        if (needScroll) {
            // Scrolls so the match sits two rows below the top, clamped at row 0. For example, a
            // match on row 1 scrolls to row 0.
            int scrollPos = rowPos - 2;
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            getTerminal().call("scrollRowToTop", String.valueOf(scrollPos));
        }

        // The selection is applied 100 ms later through the Swing timer and then the FX thread,
        // not in the same call as the scroll.
        Timer timer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        getTerminal().call("setSelection", rowPos, columnPos, rowEndPos, columnEndPos); // select search text
                    }
                });
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Scans rows downward from start_y, below end_y (end_y -1 means the row count), looking for
     * strSearch, which must already be lowercase. Lowercased row texts are joined into a sliding
     * window, with the start row cut from start_x. Rows at or past the row count are read from
     * getRowNode's textContent.
     */
    boolean searchForward(int start_y, int start_x, int end_y, String strSearch) {
        StringBuilder stringBuilder = new StringBuilder();
        LinkedList<Integer> lenList = new LinkedList<>();
        JSObject rowNodes = (JSObject) getTerminal().call("getRowNodes");
        int rowCount = (Integer) (rowNodes.getMember("length"));
        int searchLen = strSearch.length();
        if (end_y == -1) {
            end_y = rowCount;
        }
        for (int i = start_y; i < end_y; ++i) { // search main screen content
            String content;
            if (i >= rowCount) {
                JSObject nodeValue = (JSObject) getTerminal().call("getRowNode", i);
                content = (String) (nodeValue.getMember("textContent"));
            } else {
                JSObject nodeValue = (JSObject) rowNodes.getMember(String.valueOf(i));
                content = (String) (nodeValue.getMember("content"));
            }

            if (i == start_y) {
                content = content.substring(start_x);
            }
            content = content.toLowerCase();
            lenList.add(content.length());
            stringBuilder.append(content);

            if (stringBuilder.length() > searchLen) {
                int searchPos = stringBuilder.toString().indexOf(strSearch);
                if (searchPos >= 0) {
                    // The first row still in the window is i - lenList.size() + 1. Columns are
                    // shifted by start_x only on start_y, because only that row was cut.
                    Integer[] posRet = locateListPos(lenList, searchPos, i - lenList.size() + 1);
                    if (posRet[0] >= 0) {
                        int rowPos = posRet[0];
                        int columnPos = posRet[1];
                        if (rowPos == start_y) {
                            columnPos += start_x;
                        }
                        posRet = locateListPos(lenList, searchPos + searchLen, i - lenList.size() + 1);
                        int rowEndPos = posRet[0];
                        int columnEndPos = posRet[1];
                        if (rowEndPos == start_y) {
                            columnEndPos += start_x;
                        }

                        JSObject visibleRange = (JSObject) getTerminal().call("getVisibleRange");
                        int visibleBegin = (Integer) visibleRange.getMember("topIndex");
                        int visibleEnd = (Integer) visibleRange.getMember("bottomIndex");
                        boolean needScroll = false;
                        if (rowPos < visibleBegin || rowEndPos > visibleEnd) {
                            needScroll = true;
                        }
                        scroolToPos(rowPos, columnPos, rowEndPos, columnEndPos, needScroll);
                        return true;
                    } else {
                        assert false;
                        return false;
                    }
                }

                // clear
                int iStrLen = 0;
                int j;
                for (j = lenList.size() - 1; j >= 0; --j) {
                    iStrLen += lenList.get(j);
                    if (iStrLen >= searchLen) {
                        --j;
                        break;
                    }
                }
                if (j >= 0) {
                    for (; j >= 0; --j) {
                        lenList.remove(j);
                    }
                    stringBuilder.replace(0, stringBuilder.length() - iStrLen, "");
                }
            }
        }

        return false;
    }

    /**
     * Mirrors searchForward upward, from start_y down to end_y. A negative start_y means the last
     * row, and a start_x of 0 or more cuts the start row before that column. Rows are prepended,
     * so the first row in the window is always i, and lastIndexOf finds the match closest to the
     * start point.
     */
    boolean searchBackward(int start_y, int start_x, int end_y, String strSearch) {
        StringBuilder stringBuilder = new StringBuilder();
        LinkedList<Integer> lenList = new LinkedList<>();
        JSObject rowNodes = (JSObject) getTerminal().call("getRowNodes");
        int rowCount = (Integer) (rowNodes.getMember("length"));
        int searchLen = strSearch.length();
        if (start_y < 0) {
            start_y = rowCount - 1;
        }
        for (int i = start_y; i >= end_y; --i) { // search main screen content
            String content;
            if (i >= rowCount) {
                JSObject nodeValue = (JSObject) getTerminal().call("getRowNode", i);
                content = (String) (nodeValue.getMember("textContent"));
            } else {
                JSObject nodeValue = (JSObject) rowNodes.getMember(String.valueOf(i));
                content = (String) (nodeValue.getMember("content"));
            }

            if (i == start_y && start_x >= 0) {
                content = content.substring(0, start_x);
            }
            content = content.toLowerCase();
            lenList.add(0, content.length());
            stringBuilder.insert(0, content);

            if (stringBuilder.length() > searchLen) {
                int searchPos = stringBuilder.toString().lastIndexOf(strSearch);
                if (searchPos >= 0) {
                    Integer[] posRet = locateListPos(lenList, searchPos, i);
                    if (posRet[0] >= 0) {
                        int rowPos = posRet[0];
                        int columnPos = posRet[1];
                        posRet = locateListPos(lenList, searchPos + searchLen, i);
                        int rowEndPos = posRet[0];
                        int columnEndPos = posRet[1];

                        JSObject visibleRange = (JSObject) getTerminal().call("getVisibleRange");
                        int visibleBegin = (Integer) visibleRange.getMember("topIndex");
                        int visibleEnd = (Integer) visibleRange.getMember("bottomIndex");
                        boolean needScroll = false;
                        if (rowPos < visibleBegin || rowEndPos > visibleEnd) {
                            needScroll = true;
                        }
                        scroolToPos(rowPos, columnPos, rowEndPos, columnEndPos, needScroll);
                        return true;
                    } else {
                        assert false;
                        return false;
                    }
                }

                // clear
                int iStrLen = 0;
                int j;
                for (j = 0; j <= lenList.size() - 1; ++j) {
                    iStrLen += lenList.get(j);
                    if (iStrLen >= searchLen) {
                        break;
                    }
                }
                if (j != lenList.size()) {
                    for (++j; j <= lenList.size() - 1; ) {
                        lenList.remove(j);
                    }
                    stringBuilder.replace(iStrLen, stringBuilder.length(), "");
                }
            }
        }

        return false;
    }

    /**
     * Highlights all matches, then searches from the selection's edge, or from the visible top or
     * bottom row when nothing is selected. If nothing is found, the search wraps once around the
     * rest of the buffer. Forward wraps from row 0 through end_y inclusive; backward wraps from
     * the last row down to start_y.
     */
    void onSearch(String strSearch, boolean forword) {
        final Object selectionRange = getTerminal().call("getSelectionRange");

        strSearch = strSearch.toLowerCase();

        getTerminal().call("highLightSearch", strSearch);

        if (forword) {
            int end_x = (Integer) (((JSObject) selectionRange).getMember("end_x"));

            int end_y = (Integer) (((JSObject) selectionRange).getMember("end_y")); // rowPos
            if (end_y < 0) {
                JSObject visibleRange = (JSObject) getTerminal().call("getVisibleRange");
                end_y = (Integer) visibleRange.getMember("topIndex");
                end_x = 0;
            }
            if (searchForward(end_y, end_x, -1, strSearch) == false) {
                searchForward(0, 0, end_y + 1, strSearch);
            }
        } else {
            int start_x = (Integer) (((JSObject) selectionRange).getMember("start_x"));

            int start_y = (Integer) (((JSObject) selectionRange).getMember("start_y")); // rowPos
            if (start_y < 0) {
                JSObject visibleRange = (JSObject) getTerminal().call("getVisibleRange");
                start_y = (Integer) visibleRange.getMember("bottomIndex");
                start_x = -1;
            }
            if (searchBackward(start_y, start_x, 0, strSearch) == false) {
                searchBackward(-1, -1, start_y, strSearch);
            }
        }
    }

    /**
     * Asks the page to dump its own state, then prints every recorded prompt row with its path.
     */
    public void dump() { // for diagnose
        try {
            getTerminal().call("dump");
        } catch (JSException ie) {
        }
        onDump("Promt Index");
        for (Integer promtIndex : mPromptIndex) {
            onDump(String.valueOf(promtIndex) + "--" + mPromptMap.get(promtIndex));
        }
    }

    @WebkitCall
    public void onDump(String text) {
        System.out.println(text);
    }

    void closeSearchHighlight() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                getTerminal().call("highLightSearch", "");
            }
        });
    }

    /**
     * Buffers one rendered row as {html, nodeIndex}. Once more than 4096 rows are buffered, they
     * are all written to the database.
     */
    @WebkitCall
    public void addNodeCache(String html, int nodeIndex) {
        Object[] obj = new Object[2];
        obj[0] = html;
        obj[1] = nodeIndex;
        mNodeCache.add(obj);

        if (mNodeCache.size() > 1024 * 4) {
            storeCacheToDB();
        }
    }

    /**
     * htmlText is the concatenation of the rows and htmlLen their comma-separated lengths, with
     * empty entries skipped. For example start 7, "<a><bb>" and "3,4," buffer ("<a>", 7) and
     * ("<bb>", 8). The rows are written out at once, and the database is opened first if needed.
     */
    @WebkitCall
    synchronized public void addNodeCacheList(int start, String htmlText, String htmlLen) {
        if (bDataBaseInit == false)
            initDataBase();

        String[] lenList = htmlLen.split(",");
        int pos = 0;

        for (String len : lenList) {
            if (len.isEmpty())
                continue;
            Object[] obj = new Object[2];
            obj[0] = htmlText.substring(pos, pos + Integer.valueOf(len));
            pos += Integer.valueOf(len);
            obj[1] = start;
            start++;
            mNodeCache.add(obj);
        }

        storeCacheToDB();
    }

    /**
     * Rewrites the html of the database row whose id is rowIndex. Rows still in the in-memory
     * buffer are not affected.
     */
    @WebkitCall
    synchronized public void updateNodeCache(int rowIndex, String htmlText) {
        try {
            mPrepUpdateItem.clearBatch();
            mPrepUpdateItem.setString(1, htmlText);
            mPrepUpdateItem.setInt(2, rowIndex);
            mPrepUpdateItem.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @WebkitCall
    public Object[] getNodeCache(int iIndex) {
        // Ids below mDataBaseIndex are in the database, and the next ones sit in mNodeCache at id
        // - mDataBaseIndex. For example, with an index of 100 and 5 buffered rows, id 102 is
        // buffer[2] and id 110 is looked up in the database, which gives {null, null} if it is
        // absent.
        if (iIndex < mDataBaseIndex) {
            return getDBItem(iIndex);
        } else {
            if (mNodeCache.size() > iIndex - mDataBaseIndex) {
                return mNodeCache.get(iIndex - mDataBaseIndex);
            } else {
                return getDBItem(iIndex);
            }
        }
    }

    @WebkitCall
    public Integer[] getNodeCacheIndex(int start, int count) {
        // Flushes the buffer first so rows not yet written are included in the id-range query.
        storeCacheToDB();
        return getDBItemNodeIndex(start, count);
    }

    @WebkitCall
    public void removeNodeCache(int start, int count) {
        storeCacheToDB();
        removeDBItem(start, count);
    }

    @WebkitCall
    public void resetNodeCache() {
        // Drops the unwritten rows and recreates the database file, so ids start again at 0.
        mNodeCache.clear();
        initDataBase();
    }

    @WebkitCall
    public int getNodeCacheSize() {
        // The total row count: rows written plus rows still buffered.
        return mDataBaseIndex + mNodeCache.size();
    }

    /**
     * Rows not yet written, each {String html, Integer nodeIndex}. The k-th entry will get id
     * mDataBaseIndex + k.
     */
    ArrayList<Object[]> mNodeCache = new ArrayList<Object[]>();

    boolean bDataBaseInit = false;
    Statement mStat;
    Connection mConn = null;
    PreparedStatement mPrepAddItem;
    PreparedStatement mPrepUpdateItem;
    PreparedStatement mPrepQueryItem;
    String mDataBaseFile;
    /**
     * The id the next written row receives. It rises by one per row written and is reset by
     * initDataBase and removeDBItem.
     */
    int mDataBaseIndex = 0;

    /**
     * The database is opened by the listener's "setupDataBase" handler, which is expected to
     * return a map with "conn" and "stat". The result is null when no listener is set.
     */
    public HashMap<String, Object> setupSqliteDatabase(String strDbPath, String initString) {
        if (mActionListener != null) {
            return (HashMap<String, Object>) GroovyHandler.invokeHandler(mActionListener, "setupDataBase", new Object[]{"dbPath", strDbPath, "initString", initString});
        }
        return null;
    }

    void initDataBaseHandler() {
        String initStr = "CREATE TABLE \"main\".\"CacheNode\" (\n" +
                "    \"id\" INTEGER PRIMARY KEY,\n" +
                "    \"html\" TEXT,\n" +
                "    \"nodeIndex\" INTEGER\n" +
                ");";
        HashMap<String, Object> ret = setupSqliteDatabase(mDataBaseFile, initStr);
        // When the handler gives nothing, the connection and statements are left as they were.
        if (ret == null)
            return;

        mConn = (Connection) ret.get("conn");
        mStat = (Statement) ret.get("stat");

        try {
            // Autocommit makes each update and batch persistent on its own, with no commit call.
            mConn.setAutoCommit(true);

            mPrepAddItem = mConn.prepareStatement("insert into CacheNode(`id`,`html`,`nodeIndex`) values (?, ?, ?);");
            mPrepUpdateItem = mConn.prepareStatement("update CacheNode set html=? where `id` = ?");
            mPrepQueryItem = mConn.prepareStatement("select * from CacheNode where `id`=?");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * mDataBaseIndex advances only after the insert succeeds, because an SQLException skips the
     * increment.
     */
    synchronized void addDBItem(String html, int nodeIndex) {
        try {
            mPrepAddItem.setInt(1, mDataBaseIndex);
            mPrepAddItem.setString(2, html);
            mPrepAddItem.setInt(3, nodeIndex);
            mPrepAddItem.executeUpdate();
            mPrepAddItem.clearBatch();

            mDataBaseIndex++;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are assigned while the batch is built, so mDataBaseIndex has already moved past them
     * before executeBatch runs. The finally block empties the buffer whether or not the batch
     * succeeded.
     */
    synchronized void storeCacheToDB() {
        if (mNodeCache.size() <= 0)
            return;
        try {
            for (Object[] obj : mNodeCache) {
                mPrepAddItem.setInt(1, mDataBaseIndex);
                mPrepAddItem.setString(2, (String) obj[0]);
                mPrepAddItem.setInt(3, (Integer) obj[1]);
                mPrepAddItem.addBatch();

                mDataBaseIndex++;
            }
            mPrepAddItem.executeBatch();
            mPrepAddItem.clearBatch();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            mNodeCache.clear();
        }
    }

    /**
     * Returns {null, null} when no row has that id or the query fails.
     */
    Object[] getDBItem(int index) {
        Object[] ret = new Object[2];
        ret[0] = null;
        ret[1] = null;
        try {
            mPrepQueryItem.setInt(1, index);
            ResultSet resultSet = mPrepQueryItem.executeQuery();
            boolean bRet = resultSet.next();
            if (bRet == false)
                return ret;

            ret[0] = resultSet.getString("html");
            ret[1] = resultSet.getInt("nodeIndex");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Deletes ids in [startIndex, startIndex + count), then sets mDataBaseIndex to the number of
     * rows left, or lowers it by count if the count query fails. Nothing happens before a
     * Statement exists.
     */
    void removeDBItem(int startIndex, int count) {
        if (mStat != null) {
            try {
                mStat.executeUpdate("delete from CacheNode where `id`>=" + String.valueOf(startIndex) + " and `id` <" + String.valueOf(startIndex + count));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            int nodeCount = getDBItemNodeCount();
            if (nodeCount >= 0)
                mDataBaseIndex = nodeCount;
            else
                mDataBaseIndex -= count;
        }
    }

    /**
     * Deletes the current cache file if one exists; the result of delete is not checked.
     */
    public void removeCacheDBFile() {
        if (mDataBaseFile != null) {
            if (new File(mDataBaseFile).exists()) {
                new File(mDataBaseFile).delete();
            }
        }
    }

    public void initDataBase() {
        try {
            // The first delete removes the previous file. The path is then rebuilt under a
            // TerminalData folder in the user's home and named after the local socket port, for
            // example 50123.db. The old connection is closed, the new path deleted and the
            // database reopened through the handler.
            removeCacheDBFile();

            String usrHome = System.getProperty("user.home");
            mDataBaseFile = usrHome + File.separator + ".LanbeVan" + File.separator + "TerminalData" + File.separator;
            if (new File(mDataBaseFile).exists() == false) {
                new File(mDataBaseFile).mkdirs();
            }
            mDataBaseFile = mDataBaseFile + String.valueOf(mLocalPort) + ".db";

            if (mConn != null) {
                mConn.close();
            }

            removeCacheDBFile();

            initDataBaseHandler();

            bDataBaseInit = true;
            mDataBaseIndex = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an array of exactly count slots, filled in the order the query returns rows. Slots
     * stay null when fewer rows match.
     */
    Integer[] getDBItemNodeIndex(int startIndex, int count) {
        Integer[] ret = new Integer[count];
        try {
            ResultSet resultSet = mStat.executeQuery("select * from CacheNode where `id`>=" + String.valueOf(startIndex) + " and `id` <" + String.valueOf(startIndex + count));

            int index = 0;
            while (resultSet.next()) {
                ret[index] = resultSet.getInt("nodeIndex");
                index++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns -1 when the count query yields no row or fails.
     */
    int getDBItemNodeCount() {
        try {
            ResultSet resultSet = mStat.executeQuery("select count(*) as nodecount from CacheNode");
            boolean bRet = resultSet.next();
            if (bRet == false)
                return -1;
            return resultSet.getInt("nodecount");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Serves only "getNodeCache", as the html length, a colon, the html and then nodeIndex. For
     * example html "<p>" with node 5 gives "3:<p>5", and the length prefix lets the reader split
     * the two. Any other func gives "".
     */
    public String handlerAjaxCommand(HashMap<String, String> paraMap) {
        String command = paraMap.get("func");
        switch (command) {
            case "getNodeCache":
                Object[] ret = getNodeCache(Integer.valueOf(paraMap.get("index")));
                String strRet = "";
                strRet += String.valueOf(((String) ret[0]).length()) + ":";
                strRet += (String) ret[0] + String.valueOf(ret[1]);
                return strRet;
        }

        return "";
    }

    /**
     * Null means stopped, true means shut down and false means the connection closed.
     */
    private static void printDebugServerStatus(Boolean value) {
        if (value == null) {
            System.out.println("Debug server stopped");
        } else {
            if (value)
                System.out.println("Debug server shutdown");
            else
                System.out.println("Debug server connection closed");
        }
    }

    class TerminalSocketServer extends WebSocketServer {
        public TerminalSocketServer(int port) throws UnknownHostException {
            super(new InetSocketAddress(port));
        }

        public TerminalSocketServer(InetSocketAddress address) {
            super(address);
        }

        public WebSocket mWebSocket = null;

        @Override
        public void onOpen(WebSocket webSocket, ClientHandshake clientHandshake) {
            // Only one client is kept: a new connection closes the previous one.
            if (mWebSocket != null) {
                mWebSocket.close();
                mWebSocket = null;
            }
            mWebSocket = webSocket;
        }

        @Override
        public void onClose(WebSocket webSocket, int code, String reason, boolean remote) {
            // The client reference is cleared on any close event.
            mWebSocket = null;
        }

        @Override
        public void onMessage(WebSocket webSocket, String message) {
            if (mCondition != null) {
                if (message.startsWith("ret:")) {
                    // The waiter holds mLock until await releases it, so the signal takes it too.
                    mLock.lock();
                    try {
                        mReturnVal = message.substring("ret:".length());
                        mCondition.signal();
                    } finally {
                        mLock.unlock();
                    }
                }
            }

            // Every message, including a "ret:" reply, is then dispatched by name. A "ret:" reply
            // has the name "ret", which matches no case.
            handlerWebSocketCommand(message);
        }

        @Override
        public void onError(WebSocket webSocket, Exception e) {

        }

        @Override
        public void onStart() {

        }

        /**
         * Splits at the first colon only, so arguments may contain colons. For example
         * "app.resizeTerminal:120,40" calls resizeTerminal(120, 40), and "app.command:ls\r" sends
         * "ls\r". Names that match no case are ignored.
         */
        public void handlerWebSocketCommand(String command) {
            String cmdName;
            if (command.contains(":")) {
                cmdName = command.substring(0, command.indexOf(":"));
                command = command.substring(command.indexOf(":") + 1);
            } else {
                cmdName = command;
            }
            switch (cmdName) {
                case "app.onTerminalReady":
                    onTerminalReady();
                    break;
                case "app.resizeTerminal": {
                    String[] para = command.split(",");
                    resizeTerminal(Integer.valueOf(para[0]), Integer.valueOf(para[1]));
                    break;
                }
                case "app.command":
                    command(command);
                    break;
                case "app.onTerminalInit":
                    onTerminalInit();
                    break;
                case "app.onScrollChange": {
                    String[] para = command.split(",");
                    onScrollChange(Integer.valueOf(para[0]), Integer.valueOf(para[1]), Integer.valueOf(para[2]));
                    break;
                }
                case "app.addNodeCacheList": {
                    // The start index, the html text and the lengths arrive joined by the literal
                    // separator "item_para_split".
                    String[] para = command.split("item_para_split");
                    addNodeCacheList(Integer.valueOf(para[0]), para[1], para[2]);
                    break;
                }
                case "app.resetNodeCache":
                    resetNodeCache();
                    break;
                case "app.getPrefs":
                    // Sends the prefs JSON back bare, without a command prefix.
                    mWebSocket.send(getPrefs());
                    break;
            }
        }

        /**
         * Wraps the text as "command:para". It shares the server's monitor with callWebSocketFunc,
         * so sends do not overlap a call in progress.
         */
        public synchronized void sendMessage(String command, String para) {
            mWebSocket.send(command + ":" + para);
        }

        /**
         * The handoff between a callWebSocketFunc caller and the socket thread: onMessage stores
         * the reply in mReturnVal and signals mCondition while holding mLock.
         */
        Lock mLock = new ReentrantLock();
        Condition mCondition = null;
        String mReturnVal = null;

        /**
         * Sends a command and blocks until a "ret:" reply, or for at most waitSecond seconds when
         * that is positive. It returns the reply, or null after a timeout or an interrupt. For
         * example, a client answering "ret:abc" in time makes it return "abc".
         */
        public synchronized String callWebSocketFunc(String command, int waitSecond) {
            mCondition = mLock.newCondition();
            mLock.lock();
            mReturnVal = null;
            mWebSocket.send(command);
            try {
                if (waitSecond > 0)
                    mCondition.await(waitSecond, TimeUnit.SECONDS);
                else
                    mCondition.await();
            } catch (InterruptedException ex) {

            } finally {
                mLock.unlock();
                // Clearing the condition makes onMessage ignore late "ret:" replies once the call
                // has returned.
                mCondition = null;
            }
            return mReturnVal;
        }
    }
}

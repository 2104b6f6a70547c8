/*
 * Creates embedded terminal panels and checks whether a local terminal server accepts connections.
 * getPanel asks the listener for the debug flag, loads the config, and builds a terminal under a
 * class-wide lock. It wraps the result in a TerminalPanel, or returns null when no tab could be
 * made. buildTerminal starts the terminal on the FX thread and wraps it in a JFXPanel that routes
 * input-method text to terminal.command.
 */
package com.MireTra;

import com.MireTra.config.TerminalConfig;
import com.lanbevan.script.GroovyHandler;

import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

public class TerminalApp {

    /**
     * Shared by all panels and overwritten by each getPanel call that has a listener. It gates the
     * diagnostic prints.
     */
    public static boolean mDebug = true;

    public static TerminalPanel getPanel(ActionListener actionListener,String path) {
        // With a null listener, the debug flag keeps its previous value.
        if(actionListener!=null){
            GroovyHandler isDebug = GroovyHandler.getHandlerAction(actionListener,"isDebug",new String[0]);
            mDebug = (Boolean) isDebug.invoke(new Object[0]);
        }

        TerminalConfig defaultConfig = Terminal.getTerminalConfigure(actionListener);
        // The lock lets only one builder create a terminal at a time.
        synchronized (TerminalApp.class){
            TerminalBuilder terminalBuilder = new TerminalBuilder(defaultConfig);
            if(path!=null){
                if(mDebug){
                    System.out.println("TerminalApp Path:"+path);
                }
                terminalBuilder.setTerminalPath(Paths.get(path));
            }
            JFXPanel jfxPanel = buildTerminal(terminalBuilder,actionListener);
            if(jfxPanel==null){
                if(mDebug){
                    System.out.println("TerminalApp jfxPanel is null!");
                }
                return null;
            }
            // The cast holds because buildTerminal makes the terminal the scene's root.
            TerminalPanel panel = new TerminalPanel((Terminal) jfxPanel.getScene().getRoot(),jfxPanel,terminalBuilder);
            if(mDebug){
                System.out.println("new TerminalPanel!");
            }
            return panel;
        }
    }

    public static boolean isServerReady() {
        return new TerminalApp().checkConnectServer();
    }

    /**
     * The port comes from Terminal/server_port.txt next to the directory of this class's code
     * source, after the path is URL-decoded (for example %20 becomes a space). A missing file or
     * non-numeric content leaves DEFAULT_PORT. A Socket that is constructed without error is
     * connected, so this returns true. A refused or failed connection throws IOException and gives
     * false.
     */
    private boolean checkConnectServer() {
        String host = "localhost";
        int port = Terminal.DEFAULT_PORT;

        String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        path = new File(path).getParent() + File.separator +"Terminal"+File.separator+"server_port.txt";
        if (new File(path).exists()){
            String content = Terminal.readFileContent(path, null);
            try{
                port = Integer.valueOf(content);
            }catch (NumberFormatException e){}
        }

        try (Socket socket = new Socket(host, port)) {
            return socket.isConnected();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the builder yields no tab. Otherwise the path is applied before
     * startTerminal, both on the FX thread, and the panel is returned before that task has run.
     */
    public static JFXPanel buildTerminal(final TerminalBuilder terminalBuilder, final ActionListener actionListener) {
        TerminalTab terminalTab = terminalBuilder.newTerminal();
        if(terminalTab==null){
            return null;
        }

        final Terminal terminal = terminalTab.terminal;
        terminal.mActionListener = actionListener;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Path path = terminalBuilder.getTerminalPath();
                if (path != null) {
                    terminal.setTerminalPath(path);
                }
                terminal.startTerminal();
            }
        });

        JFXPanel jfxPanel = new JFXPanel() {
            @Override protected void processInputMethodEvent(InputMethodEvent e) {
                if(e.getCaret() == null){
                    // committed input method text goes straight to the terminal
                    terminal.command(getTextForEvent(e));
                } else {
                    // Where the file separator is not "/", text still being composed also goes
                    // straight to the terminal. Elsewhere the default handling applies.
                    if (!File.separator.equals("/")) {
                        terminal.command(getTextForEvent(e));
                        return;
                    }
                    super.processInputMethodEvent(e);
                }
            }

            // Copies each character from the event's iterator. An event with no text yields "".
            public String getTextForEvent(InputMethodEvent e) {
                StringBuilder result = new StringBuilder();
                AttributedCharacterIterator text = e.getText();
                if (e.getText() != null) {
                    for (char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
                        result.append(c);
                    }
                    return result.toString();
                } else {
                    return "";
                }
            }
        };

        Scene scene = new Scene(terminal);
        jfxPanel.setScene(scene);
        return jfxPanel;
    }

    /**
     * A title and listener are enough: the form handles its own layout and click forwarding.
     */
    public static EmptyForm getEmptyPanel(String title, ActionListener actionListener) {
        return new EmptyForm(title,actionListener);
    }
}

/*
 * Embeds a JavaFX WebView in a Swing panel through a JFXPanel and forwards navigation, zoom and
 * load calls to the FX thread, mostly with Platform.runLater. The scene is built later on the FX
 * thread, but engine is taken from the given view at once so load listeners can attach in the
 * constructor. Java objects registered by name are put on the page's window object, and the page's
 * console methods are redirected to the JConsole registered in the constructor. setupJsObject runs
 * again on every load-state change and does work only when a registered name is still undefined on
 * window.
 */
package com.MireTra;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.ScrollEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class BrowserPanel extends JPanel {

    private final JFXPanel jfxPanel;
    private WebEngine engine;

    public BrowserPanel(WebView webView) {
        super(new BorderLayout());
        jfxPanel = new JFXPanel();
        createScene(webView);
        add(jfxPanel, BorderLayout.CENTER);
        // Read from the passed view here because createScene has only been queued;
        // createSceneInternal later sets engine again from the view it actually shows.
        engine = webView.getEngine();

        // Registered before the first setupJsObject so the initial window already gets jconsole
        // and the console overrides.
        addJsObject("jconsole", new JConsole());
        setupJsObject();
        // Each load gets a new window, so what is missing on it is set again.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> setupJsObject());
    }

    @Override
    public void addKeyListener(KeyListener l) {
        jfxPanel.addKeyListener(l);
    }

    /**
     * Names map to the Java objects exposed on window; adding an existing name replaces its
     * earlier object.
     */
    HashMap<String, Object> mJsObjectMap = new HashMap<String, Object>();
    public WebView webView;

    public void addJsObject(String name, Object obj) {
        mJsObjectMap.put(name, obj);
    }

    /**
     * If every registered name is already defined on window, it returns early, so the console
     * overrides are not installed twice on one page. If any name is missing, all names are set
     * again and the overrides are installed. Array.prototype.slice.call turns the arguments object
     * into a real array, which JConsole reads by length and index.
     */
    private void setupJsObject() {
        JSObject win = (JSObject) engine.executeScript("window");
        boolean bSeted = true;
        for(String name: mJsObjectMap.keySet()){
            if(win.getMember(name).toString().compareTo("undefined") ==0){
                bSeted = false;
            }
        }

        if(bSeted){
            //already setted
            return;
        }

        for(String name: mJsObjectMap.keySet()){
            win.setMember(name, mJsObjectMap.get(name));
        }

        engine.executeScript(
                "console.log = function(){" +
                        "jconsole.printLog(Array.prototype.slice.call(arguments));" +
                        "}");

        engine.executeScript(
                "console.assert = function(){" +
                        "jconsole.assertLog(Array.prototype.slice.call(arguments));" +
                        "}");

        engine.executeScript("console.debug = console.log;\n" +
                "console.info = console.log;\n" +
                "console.warn = console.log;\n" +
                "console.error = console.log;\n");
    }

    /**
     * A null argument gets a fresh WebView.
     */
    private void createSceneInternal(WebView webViewPara){
        if(webViewPara != null){
            webView = webViewPara;
        } else {
            webView = new WebView();
        }
        engine = webView.getEngine();
        final Scene scene = new Scene(webView);
        setSceneEvents(scene);

        // set scene
        jfxPanel.setScene(scene);
    }

    private void setSceneEvents(Scene scene) {
        // Only Ctrl+scroll zooms, in 0.1 steps, and only those events are consumed, so plain
        // scrolling still moves the page. Example: from 1.0, one step up gives 1.1. From 3.0 a
        // step up gives 3.1, which is out of range, so the zoom stays at 3.0.
        webView.setOnScroll(new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                if (!event.isControlDown()) {
                    return;
                }

                double zoom = webView.getZoom();
                if (event.getDeltaY() > 0) {
                    zoom += 0.1;
                } else {
                    zoom -= 0.1;
                }

                if (zoom <= 3.0 && zoom >= 0.1) {
                    webView.setZoom(zoom);
                }

                event.consume();
            }
        });
    }

    /**
     * Unlike wheel zoom, no range check is applied here.
     */
    public void setZoom(double zoom){
        Platform.runLater(new Runnable() {
            public void run() {
                webView.setZoom(zoom);
            }
        });
    }

    private void createScene(WebView webView) {
        // The Swing task is queued only after the scene has been built on the FX thread.
        Platform.runLater(new Runnable() {
            public void run() {
                createSceneInternal(webView);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Locale.setDefault(Locale.getDefault());
                    }
                });
            }
        });
    }

    public WebEngine getWebEngine() {
        return engine;
    }

    public void goBack() {
        Platform.runLater(() -> {
            engine.executeScript("history.back()");
        });

    }

    /**
     * Reads the history on the caller's thread. True only when an earlier entry exists.
     */
    public boolean isGoBackEnable() {
        return engine.getHistory().getCurrentIndex() > 0;
    }

    public void goForward() {
        Platform.runLater(() -> {
            engine.executeScript("history.forward()");
        });
    }

    /**
     * Example: index 2 of 4 entries gives 2 < 3, so true. An empty history gives 0 < -1, so false.
     */
    public boolean isGoForwardEnable() {
        return engine.getHistory().getCurrentIndex() < engine.getHistory().getEntries().size() - 1;
    }

    public void loadURL(String url) {
        Platform.runLater(new Runnable() {
            public void run() {
                if (url == null) {
                    return;
                }
                String tmp = toURL(url);

                if (tmp == null) {
                    tmp = toURL("http://" + url);
                }

                if (tmp == null) {
                    tmp = url;
                }

                String userAgent = engine.getUserAgent();
                // The suffix is added only when it is not already at the end, so repeated loads do
                // not stack it.
                if (!userAgent.endsWith(" QTrace/0.2.5")) {
                    engine.setUserAgent(userAgent + " QTrace/0.2.5");
                }
                engine.load(tmp);
            }
        });
    }

    /**
     * Same resolution as loadURL but with no user-agent change, and it calls engine.load directly,
     * so it must run on the FX thread.
     */
    public void loadURLOnPlat(String url){
        String tmp = toURL(url);

        if (tmp == null) {
            tmp = toURL("http://" + url);
        }

        if (tmp == null && url !=null ) {
            tmp = url;
        }

        engine.load(tmp);
    }

    public void loadContent(String content) {
        Platform.runLater(new Runnable() {
            public void run() {
                engine.loadContent(content);
            }
        });
    }

    public String getHtmlContent() {
        // WebEngine calls must be made on the FX thread. The result is the page's serialized root
        // element.
        return (String) engine.executeScript("document.documentElement.outerHTML");
    }

    /**
     * Returns the normalized external form, or null when the string cannot be parsed as a URL, for
     * example when it has no scheme or an unknown protocol.
     */
    private static String toURL(String str) {
        try {
            return new URL(str).toExternalForm();
        } catch (MalformedURLException exception) {
            return null;
        }
    }

}

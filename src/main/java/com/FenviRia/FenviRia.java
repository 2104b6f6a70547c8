/*
 * Attaches a DevTools debugging bridge to a JavaFX WebView. connectDebugger stores the view and
 * port, builds the bridge with a stub state provider, and adds load-state listeners that reconnect
 * the bridge on each navigation and start the debug server. The bridge is static, so every
 * instance shares it and the latest connectDebugger call replaces it; load and stopDebugging need
 * that call to have run first.
 */
package com.FenviRia;

import com.vladsch.boxed.json.BoxedJsObject;
import com.vladsch.javafx.webview.debugger.DevToolsDebuggerJsBridge;
import com.vladsch.javafx.webview.debugger.JfxScriptStateProvider;
import com.vladsch.javafx.webview.debugger.LogHandler;

import java.util.function.Consumer;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FenviRia {
    static DevToolsDebuggerJsBridge myJSBridge;
    WebView webView = null;
    int mDebugPort = 71723; // 调试工具监听端口

    public void connectDebugger(WebView webView, int debugPort) {
        mDebugPort = debugPort;
        this.webView = webView;
        WebEngine webEngine = webView.getEngine();
        // Reconnects the bridge after each page finishes loading, so the newly loaded page also
        // gets it.
        webEngine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                connectJSBridge();
            }
        });

        JfxScriptStateProvider myStateProvider = new JfxScriptStateProvider() {
            @NotNull
            @Override
            public BoxedJsObject getState() {
                return null;
            }

            @Override
            public void setState(@NotNull BoxedJsObject state) {

            }
        };

        // The library's LogHandler starts out null; the bridge needs one.
        LogHandler.LOG_HANDLER = LogHandler.NULL;
        myJSBridge = new DevToolsJsBridge(webView, 0, myStateProvider);

        // SCHEDULED fires as each navigation begins; startDebugging skips the start when a server
        // is already running, so one is not started twice, and a failed start only prints its
        // stack trace.
        webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
            if ( newState == Worker.State.SCHEDULED ) {
                connectJSBridge();
                startDebugging(throwable -> {
                    throwable.printStackTrace();
                }, () -> {

                });
            }
        });
        myJSBridge.pageReloading();
    }

    /**
     * Calls pageReloading before navigating, as connectDebugger does; this fails with a
     * NullPointerException if connectDebugger has not run.
     */
    public void load(String url) {
        myJSBridge.pageReloading();
        webView.getEngine().load(url);
    }

    private void startDebugging(Consumer<Throwable> onStartFail, Runnable onStartSuccess) {
        if (!myJSBridge.isDebuggerEnabled()) {
            myJSBridge.startDebugServer(mDebugPort, onStartFail, onStartSuccess);
        }
        
    }

    /**
     * If no server is running, nothing happens and onStop is never called.
     */
    public void stopDebugging(Consumer<Boolean> onStop) {
        if (myJSBridge.isDebuggerEnabled()) {
            myJSBridge.stopDebugServer(onStop);
        }
    }

    class DevToolsJsBridge extends DevToolsDebuggerJsBridge {
        public DevToolsJsBridge(@NotNull WebView webView, int instance, @Nullable JfxScriptStateProvider stateProvider) {
            super(webView, webView.getEngine(), instance, stateProvider);
        }

        @Override
        public void onConnectionOpen() {
        }

        @Override
        public void onConnectionClosed() {
        }
    }

    private void connectJSBridge() {
        myJSBridge.connectJsBridge();
    }
}

package com.MireTra.helper;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class ThreadHelper {

    /**
     * Runs the action on the FX thread: at once when already there, otherwise later.
     */
    public static void runActionLater(Runnable runnable) {
        runActionLater(runnable, false);
    }

    /**
     * With force the action is always queued, even when the caller is on the FX thread.
     */
    public static void runActionLater(Runnable runnable, boolean force) {
        if (Platform.isFxApplicationThread() && !force) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    public static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    public static void awaitLatch(CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Shared executor with a single worker thread, so every runnable passed to execute runs one at a
 * time, in submission order, away from the caller's thread.
 */
package com.uk.tsl.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a standard way to execute runnables in a background thread.
 */
public class BackgroundExecutor {

    private final ExecutorService executor;

    private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();

    private BackgroundExecutor()
    {
        executor = Executors.newFixedThreadPool(1);
    }

    public static BackgroundExecutor getInstance() {
        return INSTANCE;
    }


    public void execute(Runnable command) {
        executor.submit(command);
    }

}

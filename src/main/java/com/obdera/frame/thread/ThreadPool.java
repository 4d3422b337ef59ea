/*
 * Lazy singleton around one cached thread pool: each execute reuses an idle thread or starts a new
 * one, with no limit on how many run at once.
 */
package com.obdera.frame.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局后台线程池
 */
public class ThreadPool {

    private static ThreadPool instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}

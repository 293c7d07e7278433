package com.vallalor.connect.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the core thread pool.
 */
public class Threading {

    /**
     * Cached pool: threads are created on demand with no upper bound, and idle ones are reused.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}

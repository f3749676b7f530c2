package org.obtedex.interlibrary.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool that runs the services of the actions.
 */
public class CompletableFutureExecutor extends ThreadPoolExecutor {

    public CompletableFutureExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit) {
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues tasks once the core
        // threads are busy and starts no threads beyond corePoolSize.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<>());
    }
}

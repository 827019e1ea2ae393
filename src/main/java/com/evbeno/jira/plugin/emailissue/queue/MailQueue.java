/*
 * Runs deferred work on a shared scheduled thread pool, delaying each task by 30 seconds. In
 * synchronous mode no pool exists and schedule does not queue the task. The pool is created lazily
 * from the stored worker count, which defaults to 4 when unset. setMaxWorkerThread can resize or
 * tear down the pool at runtime, and it also persists the new count. A volatile flag and pool
 * reference, rechecked under the instance lock, ensure the pool is created only once.
 * getEventQueueStats copies the pool counters into one static stats object.
 */
package com.evbeno.jira.plugin.emailissue.queue;

import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.listener.EventQueueStats;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MailQueue {

    private final ConfigurationManager configurationManager;

    /**
     * While true, getEventExecutor returns null without reading the configuration. Only
     * setMaxWorkerThread with a valid count clears it.
     */
    private volatile boolean synchronousEventProcessing;

    private volatile ScheduledThreadPoolExecutor eventExecutor;

    private static final EventQueueStats eventQueueStats = new EventQueueStats();

    public static final int DELAY_SECONDS = 30;

    /**
     * Valid worker counts run from 1 to 64; anything outside that range selects synchronous mode.
     */
    private static final int MAX_WORKER_THREADS = 64;

    public MailQueue(ConfigurationManager configurationManager) {
        this.configurationManager=configurationManager;
    }

    public synchronized void schedule(Runnable runnable) {
        ScheduledThreadPoolExecutor executor = getEventExecutor();
        // In synchronous mode the runnable is dropped here. Callers can detect this mode through
        // isSynchronousEventProcessing.
        if (executor!=null) {
            executor.schedule(runnable,DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public boolean isSynchronousEventProcessing() {
        return getEventExecutor()==null;
    }

    public synchronized void setMaxWorkerThread(int maxWorkerThreads) {

        // Example: a count of 0 or 65 shuts down any existing pool and drops the reference to it,
        // so schedule stops queueing.
        if (maxWorkerThreads<=0 || maxWorkerThreads>MAX_WORKER_THREADS ) {
            synchronousEventProcessing=true;
            if (eventExecutor!=null) {
                eventExecutor.shutdown();
                eventExecutor=null;
            }
        }
        else {
            if (eventExecutor!=null) {
                // The pool never shrinks below the threads that are currently busy. A request for
                // 2 while 3 are active keeps 3, and 3 is also the value persisted below.
                maxWorkerThreads=Math.max(maxWorkerThreads, eventExecutor.getActiveCount());
                // When growing, the maximum is raised before the core size; when shrinking, the
                // core is lowered first. This order matters because ThreadPoolExecutor rejects a
                // maximum below the core size.
                if (maxWorkerThreads > eventExecutor.getMaximumPoolSize()) {
                    eventExecutor.setMaximumPoolSize( maxWorkerThreads );
                    eventExecutor.setCorePoolSize( maxWorkerThreads );
                } else {
                    eventExecutor.setCorePoolSize( maxWorkerThreads );
                    eventExecutor.setMaximumPoolSize( maxWorkerThreads );
                }
            }
            // If no pool exists yet, only the flag clears here. The pool is built on first use
            // from the count persisted below.
            synchronousEventProcessing=false;
        }
        // The count is persisted in every case, including out-of-range values, so a later lazy
        // start reaches the same mode.
        Configuration configuration=configurationManager.getGlobalConfiguration();
        configuration.setMaxWorkerThreads(maxWorkerThreads);
        configurationManager.updateConfiguration(configuration);
    }

    private ScheduledThreadPoolExecutor getEventExecutor() {
        if (synchronousEventProcessing) {
            return null;
        }

        // The volatile field is read once without locking. It is then read again inside the lock,
        // so two racing callers cannot both create a pool.
        ScheduledThreadPoolExecutor executor = eventExecutor;
        if (executor==null) {
            synchronized(this) {
                executor = eventExecutor;
                if (executor==null) {
                    Integer maxWorker = configurationManager.getGlobalConfiguration().getMaxWorkerThreads();
                    // An unset worker count defaults to 4 threads.
                    maxWorker = maxWorker==null ? 4 : maxWorker;

                    if (maxWorker<=0 || maxWorker>MAX_WORKER_THREADS) {
                        synchronousEventProcessing=true;
                    }
                    else {
                        executor = new ScheduledThreadPoolExecutor(maxWorker);
                        // Core and maximum sizes are both set to the configured count.
                        executor.setMaximumPoolSize(maxWorker);
                        eventExecutor = executor;
                    }
                }
            }
        }
        return executor;
    }

    public synchronized EventQueueStats getEventQueueStats() {

        // Without a pool, the static stats object keeps whatever values it last held.
        if (eventExecutor!=null) {
            eventQueueStats.update(
                    eventExecutor.getCompletedTaskCount(),
                    eventExecutor.getTaskCount(),
                    eventExecutor.getQueue().size(),
                    eventExecutor.getActiveCount(),
                    synchronousEventProcessing ? 0 : eventExecutor.getMaximumPoolSize());
        }

        return eventQueueStats;
    }
}

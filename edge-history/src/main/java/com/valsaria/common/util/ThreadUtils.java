package com.valsaria.common.util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the executors of the modules, with named threads, and shuts them down.
 */
public class ThreadUtils {

	private static Logger logger = LoggerFactory.getLogger(ThreadUtils.class.getName());

	/**
	 * The one thread never times out, and tasks queue without bound while it is busy.
	 */
	public static ThreadPoolExecutor getNamedSingleThreadExecutor(String name) {
		return getNamedThreadPoolExecutor(1, name);
	}

	/**
	 * The thread ends after keepAliveSeconds without work and is started again for the next task.
	 */
	public static ThreadPoolExecutor getNamedSingleThreadExecutor(String name, long keepAliveSeconds) {
		ThreadPoolExecutor executor = getNamedThreadPoolExecutor(1, name);
		// The keep-alive must be set before core timeout is allowed, and must be above 0; with 0
		// the next call throws IllegalArgumentException.
		executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * A fixed pool of threadCount threads over an unbounded queue.
	 */
	public static ThreadPoolExecutor getNamedThreadPoolExecutor(int threadCount, String name) {
		// Core and maximum sizes are equal, so the pool never grows past threadCount, and the
		// unbounded queue makes submissions wait rather than be rejected. The 0 keep-alive does
		// not matter while core threads cannot time out.
		return new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), namedThreadFactory(name));
	}

	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(int threadCount) {
		// Threads get the default factory's names, not a given prefix.
		return new ScheduledThreadPoolExecutor(threadCount);
	}

	/**
	 * Idle threads end after keepAliveSeconds.
	 */
	public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(int threadCount, long keepAliveSeconds) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threadCount);
		// Same order as above; a keepAliveSeconds of 0 makes allowCoreThreadTimeOut throw.
		executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	public static ScheduledThreadPoolExecutor getNamedSingleScheduledThreadPoolExecutor(String name) {
		return getNamedScheduledThreadPoolExecutor(1, name);
	}

	public static ScheduledThreadPoolExecutor getNamedScheduledThreadPoolExecutor(int threadCount, String name) {
		return new ScheduledThreadPoolExecutor(threadCount, namedThreadFactory(name));
	}

	/**
	 * Idle threads end after keepAliveSeconds.
	 */
	public static ScheduledThreadPoolExecutor getNamedScheduledThreadPoolExecutor(int threadCount, String name, long keepAliveSeconds) {
		ScheduledThreadPoolExecutor executor = getNamedScheduledThreadPoolExecutor(threadCount, name);
		executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * Stops taking tasks and waits up to the timeout for the running ones; what is still running
	 * then is interrupted.
	 */
	public static void shutdownExecutor(ExecutorService executor, long timeout, TimeUnit unit) {
		if (executor == null) {
			return;
		}
		// shutdown must come first; otherwise the executor never terminates and awaitTermination
		// always waits the full timeout.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeout, unit)) {
				logger.warn("Executor did not terminate within {} {} - shutting down now", timeout, unit);
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Interrupts the running tasks and returns those that never started; null for a null executor.
	 */
	public static List<Runnable> shutdownExecutorNow(ExecutorService executor) {
		return executor != null ? executor.shutdownNow() : null;
	}

	public static String getThreadPoolDescription(ThreadPoolExecutor executor) {
		return "ThreadPoolExecutor [poolSize=" + executor.getPoolSize() + ", corePoolSize=" + executor.getCorePoolSize()
				+ ", maximumPoolSize=" + executor.getMaximumPoolSize() + ", activeCount=" + executor.getActiveCount()
				+ ", queueSize=" + executor.getQueue().size() + ", completedTaskCount=" + executor.getCompletedTaskCount()
				+ ", taskCount=" + executor.getTaskCount() + ", isShutdown=" + executor.isShutdown() + "]";
	}

	/**
	 * Threads are named after the prefix and a running number.
	 */
	private static ThreadFactory namedThreadFactory(String name) {
		// Each call makes a new counter, so every executor numbers its threads from 1.
		final AtomicInteger count = new AtomicInteger(1);
		final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		return runnable -> {
			Thread thread = defaultFactory.newThread(runnable);
			// Example: "ingest" and "ingest-" both give "ingest-1", then "ingest-2".
			thread.setName(name + (name.endsWith("-") ? "" : "-") + count.getAndIncrement());
			return thread;
		};
	}
}

/*
 * Runs work off the calling thread and routes results or tasks back through Android Handlers.
 * createBackgroundExecutor builds a one-thread pool whose threads set their own Android priority
 * when they start. postResult runs a Callable on any Executor and posts its result to a Consumer
 * through the handler from CallbackHandler.create, while HandlerExecutor turns a Handler into an
 * Executor. runWithTimeout blocks the caller on a submitted Callable for a bounded number of
 * milliseconds.
 */
package app.fonts;

import android.os.Handler;
import android.os.Process;

import androidx.core.util.Consumer;
import androidx.core.util.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utils for thread pool execution.
 */
public abstract class ThreadPools {

    /**
     * Create an ExecutorService with a priority thread factory.
     */
    public static ThreadPoolExecutor createBackgroundExecutor(String threadPriorityName, int priority,
                                                              int keepAliveTime) {
        // Each thread this factory makes carries the given name and priority, and applies the
        // priority once it starts running.
        final PriorityThreadFactory factory = new PriorityThreadFactory(threadPriorityName, priority);
        // With a core size of 0, a maximum of 1 and an unbounded queue, the pool never grows past
        // one worker, so tasks run one at a time in the order they were queued.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(0 /* corePoolSize */,
                1 /* maximumPoolSize */,
                keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                factory);
        // This lets the lone worker exit after keepAliveTime milliseconds with nothing to do.
        // ThreadPoolExecutor rejects this setting with IllegalArgumentException unless
        // keepAliveTime is above zero, so callers must pass a positive value.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }


    /**
     * Run a Callable on the given executor and post the result on a handler.
     */
    public static void postResult(final Executor executor, final Callable callable,
                                  final Consumer consumer) {
        // The Callable runs on the executor's thread, but the Consumer is always called through
        // this handler.
        Handler uiHandler = CallbackHandler.create();
        ReplyRunnable replyRunnable = new ReplyRunnable(uiHandler, callable, consumer);
        // Returns at once. The result arrives later as a message posted to the handler.
        executor.execute(replyRunnable);
    }

    /**
     * Get an {@link Executor} that will post to the given {@link Handler}
     */
    public static Executor createHandlerExecutor(Handler handler) {
        return new HandlerExecutor(handler);
    }

    /**
     * Run a Callable with timeout.
     * Block until complete or exception is thrown
     *
     * @throws InterruptedException if interrupted or the callable did not complete within the given timeout.
     */
    public static Object runWithTimeout(ExecutorService executorService,
                                        Callable callable, int timeout) throws InterruptedException {
        // The work runs on the pool while this thread waits. If the wait times out, the task is
        // not cancelled and keeps running.
        Future<Object> future = executorService.submit(callable);
        try {
            // The timeout is in milliseconds. For example, 500 waits at most half a second for the
            // result.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // An exception thrown by the Callable comes back unchecked, wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // A timeout is reported as InterruptedException("timeout"), so callers handle it the
            // same way as a real interrupt.
            throw new InterruptedException("timeout");
        }
    }

    /**
     * Adapts a Handler to the Executor interface, so each task runs on the handler's Looper
     * thread.
     */
    public static class HandlerExecutor implements Executor {
        public final Handler handler;

        public HandlerExecutor(Handler handler) {
            // A null handler fails here, at construction, with NullPointerException rather than at
            // the first execute call.
            this.handler = Preconditions.checkNotNull(handler);
        }

        @Override
        public void execute(Runnable runnable) {
            // Handler.post returns false when it cannot queue the message, and that becomes a
            // RejectedExecutionException as the Executor contract expects. A null runnable fails
            // before anything is posted.
            if (!handler.post(Preconditions.checkNotNull(runnable))) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }

    /**
     * Runnable used for posting result on the given handler.
     *
     * @see #postResult(Executor, Callable, Consumer)
     */
    public static class ReplyRunnable implements Runnable {

        public Consumer consumer;
        public Handler handler;
        public Callable task;

        public ReplyRunnable(Handler handler, Callable task,
                             Consumer consumer) {
            this.task = task;
            this.consumer = consumer;
            this.handler = handler;
        }

        @Override
        public void run() {
            Object result;
            try {
                // Any Exception from the task turns into a null result, so the Consumer cannot
                // tell a failure from a genuine null.
                result = task.call();
            } catch (Exception e) {
                result = null;
            }

            // These are copied into effectively final locals so the anonymous Runnable below can
            // capture them.
            Consumer consumer = this.consumer;
            Object value = result;
            // The Consumer runs on the handler's thread, not on the worker thread that ran the
            // task.
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    consumer.accept(value);
                }
            });
        }
    }

    /**
     * Makes a PriorityThread for each runnable the pool asks to start, using the stored name and
     * priority.
     */
    public static class PriorityThreadFactory implements ThreadFactory {
        public String threadName;
        public int priority;

        public PriorityThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            return new PriorityThread(runnable, threadName, priority);
        }

        public static class PriorityThread extends Thread {
            public final int mAndroidThreadPriority;

            public PriorityThread(Runnable target, String name, int priority) {
                super(target, name);
                mAndroidThreadPriority = priority;
            }

            @Override
            public void run() {
                // Process.setThreadPriority with one argument changes the calling thread's
                // priority. It has to run here, on the new thread itself, and not in the
                // constructor, which runs on the creating thread.
                Process.setThreadPriority(mAndroidThreadPriority);
                super.run();
            }
        }
    }

}

/*
 * Runs each submitted job on a background-priority worker thread and returns a Worker that acts as
 * the job's Future and JobContext. When the job ends, run() stores the result under the Worker's
 * lock, wakes threads blocked in get(), and then calls the listener on that same worker thread. If
 * a job throws, the exception is logged and its result is null.
 */
package zte.com.cn.photoeditor.utils;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;

/**
 * Runs jobs on background threads and hands each result to its listener on the worker thread.
 */
public class ThreadPool {
    private static final String TAG = "PhotoEdit_ThreadPool";
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final Executor mExecutor;

    public ThreadPool() {
        // The queue is unbounded, so a ThreadPoolExecutor never grows past CORE_POOL_SIZE threads.
        // Extra jobs wait in the queue instead.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("thread-pool", Process.THREAD_PRIORITY_BACKGROUND));
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    /**
     * With no listener, the caller learns of completion only through get().
     */
    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private boolean mIsDone;
        private T mResult;

        public Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        public void run() {
            // Stays null when the job throws, so get() and the listener still see a finished job.
            T result = null;
            try {
                result = mJob.run(this);
            } catch (Throwable ex) {
                Log.w(TAG, "Exception in running a job", ex);
            }
            // The result and the done flag are set together under the lock, so get() never sees
            // the flag without the result.
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // The listener runs outside the lock, so its own call to get() returns at once.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        /** No job is ever cancelled: each runs to its end. */
        public boolean isCancelled() {
            return false;
        }

        public synchronized T get() {
            while (!mIsDone) {
                try {
                    // An interrupt is logged and the wait resumes, so get() returns only once the
                    // job has finished.
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ingore exception", ex);
                }
            }
            return mResult;
        }
    }
}

package zte.com.cn.photoeditor.base;

/**
 * The result of a job submitted to the ThreadPool.
 */
public interface Future<T> {
    /**
     * Waits for the job and returns its result, or null when the job failed.
     * Does not block when called from onFutureDone.
     */
    public T get();
}

package zte.com.cn.photoeditor.base;

/**
 * Listeners that touch views must post to the main thread.
 */
public interface FutureListener<T> {
    /**
     * Called on the worker thread once the job has finished.
     */
    public void onFutureDone(Future<T> future);
}

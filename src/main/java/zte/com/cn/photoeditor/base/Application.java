/*
 * Gives the whole process one History and one ThreadPool, each made on first request. The getters
 * are synchronized, so pages and worker threads share the same instances. The filters' native
 * library is loaded when this class is initialised.
 */
package zte.com.cn.photoeditor.base;

import zte.com.cn.photoeditor.app.History;
import zte.com.cn.photoeditor.utils.ThreadPool;

public class Application extends android.app.Application {
    static {
        // The filters' native code, loaded once for the whole app.
        System.loadLibrary("ztefilters");
    }

    private History mHistory;
    private ThreadPool mThreadPool;

    public synchronized History getHistory() {
        if (mHistory == null) {
            mHistory = new History(getApplicationContext());
        }
        return mHistory;
    }

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }
}

package zte.com.cn.photoeditor.utils;

/**
 * Encapsulated for android.util.Log
 */
public class Log {
    // =========================================
    // Constant Definition
    // =========================================
    public static final int VERBOSE = android.util.Log.VERBOSE;

    /**
     * Every message is logged under this one tag, with the caller's tag put in the text, e.g.
     * "[Foo]: msg".
     */
    private static final String TAG = "PhotoEditor";

    /**
     * Not read by any method in this class.
     */
    public static final boolean isDebugVersion = true;

    /**
    * Send a {@link #VERBOSE} log message.
    */
    public static int v(String tag, String msg) {
       return android.util.Log.v(TAG, "[" + tag + "]: " + msg);
    }

    /**
    * Send a {@link #VERBOSE} log message.
    */
    public static int v(String tag, String msg, Throwable tr) {
       return android.util.Log.v(TAG, "[" + tag + "]: " + msg, tr);
    }

    /**
    * Send a {@link #VERBOSE} log message.
    */
    public static int v(String tag, Throwable tr) {
       return android.util.Log.v(TAG, "[" + tag + "]: ", tr);
    }

    /**
    * Send a DEBUG log message.
    */
    public static int d(String tag, String msg) {
       return android.util.Log.d(TAG, "[" + tag + "]: " + msg);
    }

    /**
    * Send a DEBUG log message.
    */

    public static int d(String tag, String msg, Throwable tr) {
       return android.util.Log.d(TAG, "[" + tag + "]: " + msg, tr);
    }

    /**
    * Send a DEBUG log message.
    */
    public static int d(String tag, Throwable tr) {
       return android.util.Log.d(TAG, "[" + tag + "]: ", tr);
    }

    /**
    * Send an INFO log message.
    */
    public static int i(String tag, String msg) {
       return android.util.Log.i(TAG, "[" + tag + "]: " + msg);
    }

    /**
    * Send an INFO log message.
    */

   public static int i(String tag, String msg, Throwable tr) {
       return android.util.Log.i(TAG, "[" + tag + "]: " + msg, tr);
    }

    /**
    * Send an INFO log message.
    */
    public static int i(String tag, Throwable tr) {
       return android.util.Log.i(TAG, "[" + tag + "]: ", tr);
    }

    /**
    * Send a WARN log message.
    */
    public static int w(String tag, String msg) {
       return android.util.Log.w(TAG, "[" + tag + "]: " + msg);
    }

    /**
    * Send a WARN log message.
    */
    public static int w(String tag, String msg, Throwable tr) {
       return android.util.Log.w(TAG, "[" + tag + "]: " + msg, tr);
    }

    /**
    * Send a WARN log message.
    */
    public static int w(String tag, Throwable tr) {
       return android.util.Log.w(TAG, "[" + tag + "]: ", tr);
    }

    /**
    * Send an ERROR log message.
    */
    public static int e(String tag, String msg) {
       return android.util.Log.e(TAG, "[" + tag + "]: " + msg);
    }

    /**
    * Send an ERROR log message.
    */
    public static int e(String tag, String msg, Throwable tr) {
       return android.util.Log.e(TAG, "[" + tag + "]: " + msg, tr);
    }

    /**
    * Send an ERROR log message.
    */

   public static int e(String tag, Throwable tr) {
       return android.util.Log.e(TAG, "[" + tag + "]: ", tr);
    }

}

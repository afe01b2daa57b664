/*
 * Wraps platform calls that a given build may lack, reaching them by reflection. It covers
 * wallpaper setters on WallpaperManager, StorageManager's volume list and volume state, the
 * StorageVolume getters for path, removability and description, a theme-properties getter on
 * Resources, and style ids from an internal R$style class. Each lookup stores its Method or Field
 * in a static field, and the public wrappers return null, false, 0 or -1 when a lookup or
 * invocation fails, printing the exception. The volume-list, volume-state and theme lookups run
 * once and remember the outcome in a checked/support flag pair, while the StorageVolume lookup
 * runs again on every getPath, isRemovable or getDescription call. The storage helpers walk the
 * volume list in order and act on the first removable or non-removable volume.
 */
package zte.com.cn.photoeditor.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Utils {
    public static final boolean ENABLE_ZTE_BASELINE_THEME = false;

    /**
     * Set by checkStorageVolume but not read by it, so the StorageVolume lookup is repeated on
     * each call.
     */
    private static boolean STORAGE_VOLUME_CHECKED;
    /**
     * True only when getPath, isRemovable and one form of getDescription have all been found. Once
     * true it is never reset.
     */
    private static boolean STORAGE_VOLUME_SUPPORT;
    /**
     * The Context overload of getDescription. METHOD_GETDESCRIPTION is looked up only while this
     * one is null.
     */
    private static Method METHOD_GETDESCRIPTION_WITH_CONTEXT;
    private static Method METHOD_GETDESCRIPTION;
    private static Method METHOD_ISREMOVEABLE;
    private static Method METHOD_GETPATH;
    private static Method METHOD_GET_VOLUME_LIST;
    private static boolean GET_VOLUME_LIST_CHECKED;
    private static boolean GET_VOLUME_LIST_SUPPORT;
    private static boolean GET_VOLUME_STATE_SUPPORT;
    private static boolean GET_VOLUME_STATE_CHECKED;
    private static Method METHOD_GET_VOLUME_STATE;

    static {
        STORAGE_VOLUME_CHECKED = false;
        STORAGE_VOLUME_SUPPORT = false;
        METHOD_GETDESCRIPTION_WITH_CONTEXT = null;
        METHOD_GETDESCRIPTION = null;
        METHOD_ISREMOVEABLE = null;
        METHOD_GETPATH = null;
        METHOD_GET_VOLUME_LIST = null;
        GET_VOLUME_LIST_CHECKED = false;
        GET_VOLUME_LIST_SUPPORT = false;
        GET_VOLUME_STATE_SUPPORT = false;
        GET_VOLUME_STATE_CHECKED = false;
        METHOD_GET_VOLUME_STATE = null;
    }

    /**
     * Returns whether WallpaperManager has a public setAppBitmap(Bitmap), not whether the call
     * succeeded. An exception thrown by the invoke is printed and true is still returned.
     * NoSuchMethodError is caught alongside the checked NoSuchMethodException.
     */
    public static final boolean setCallScreenWallPaper(WallpaperManager wm, Bitmap bitmap) {
        boolean ret = false;
        Method methodSetcallScreenWallpaper = null;
        try {
            methodSetcallScreenWallpaper = WallpaperManager.class.getMethod(
                    "setAppBitmap", Bitmap.class);
            ret = true;
        } catch (NoSuchMethodException ne) {
        } catch (NoSuchMethodError re) {
        }
        if (methodSetcallScreenWallpaper != null) {
            try {
                methodSetcallScreenWallpaper.invoke(wm, bitmap);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same pattern as setCallScreenWallPaper, for setLockscreenBitmap(Bitmap): true means only
     * that the method was found.
     */
    public static final boolean setLockScreenWallPaper(WallpaperManager wm, Bitmap bitmap) {
        boolean ret = false;
        Method methodSetLockScreenWallpaper = null;
        try {
            methodSetLockScreenWallpaper = WallpaperManager.class.getMethod(
                    "setLockscreenBitmap", Bitmap.class);
            ret = true;
        } catch (NoSuchMethodException ne) {
        } catch (NoSuchMethodError re) {
        }
        if (methodSetLockScreenWallpaper != null) {
            try {
                methodSetLockScreenWallpaper.invoke(wm, bitmap);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A missing class or method is printed and leaves the matching static as it was. Support is
     * set only when every required getter resolves.
     */
    private static boolean checkStorageVolume() {
        Class volumeClass = null;
        try {
            volumeClass = Class.forName("android.os.storage.StorageVolume");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        if (volumeClass != null) {
            try {
                // The Context overload is tried first, and only when it is absent is the
                // no-argument overload looked up.
                METHOD_GETDESCRIPTION_WITH_CONTEXT = volumeClass.getMethod("getDescription",
                        Context.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (METHOD_GETDESCRIPTION_WITH_CONTEXT == null) {
                try {
                    METHOD_GETDESCRIPTION = volumeClass.getMethod("getDescription");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            // Both getters share one try, so when isRemovable is missing, getPath is not looked up
            // at all.
            try {
                METHOD_ISREMOVEABLE = volumeClass.getMethod("isRemovable");
                METHOD_GETPATH = volumeClass.getMethod("getPath");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Example: the Context overload, isRemovable and getPath all found gives support true.
        // With getPath missing, the check fails even though the other two resolved.
        if ((METHOD_GETDESCRIPTION_WITH_CONTEXT != null || METHOD_GETDESCRIPTION != null)
                && (METHOD_ISREMOVEABLE != null) && (METHOD_GETPATH != null)) {
            if (METHOD_GETDESCRIPTION_WITH_CONTEXT != null) {
                METHOD_GETDESCRIPTION_WITH_CONTEXT.setAccessible(true);
            }
            if (METHOD_GETDESCRIPTION != null) {
                METHOD_GETDESCRIPTION.setAccessible(true);
            }
            METHOD_ISREMOVEABLE.setAccessible(true);
            METHOD_GETPATH.setAccessible(true);
            STORAGE_VOLUME_SUPPORT = true;
        }
        STORAGE_VOLUME_CHECKED = true;
        return STORAGE_VOLUME_SUPPORT;
    }

    /**
     * The receiver is expected to be an element of getVolumeList. Any other object makes invoke
     * throw IllegalArgumentException, which is printed, and null is returned.
     */
    public static String getPath(Object receiver) {
        if (checkStorageVolume()) {
            String ret = null;
            try {
                ret = (String) METHOD_GETPATH.invoke(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * A null Boolean from the call and any invoke failure both count as not removable, so the
     * helpers below treat such a volume as internal.
     */
    public static boolean isRemovable(Object receiver) {
        if (checkStorageVolume()) {
            boolean ret = false;
            Boolean removable;
            try {
                removable = (Boolean) METHOD_ISREMOVEABLE.invoke(receiver);
                ret = (removable != null) ? removable : false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Uses the Context overload when it was found, otherwise the no-argument one. Returns null
     * when neither resolved or the call failed.
     */
    public static String getDescription(Context context, Object receiver) {
        if (checkStorageVolume()) {
            String ret = null;
            try {
                if (METHOD_GETDESCRIPTION_WITH_CONTEXT != null) {
                    ret = (String) METHOD_GETDESCRIPTION_WITH_CONTEXT.invoke(receiver,
                            context);
                } else if (METHOD_GETDESCRIPTION != null) {
                    ret = (String) METHOD_GETDESCRIPTION.invoke(receiver);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Resolves StorageManager.getVolumeList only on the first call. Later calls return the
     * remembered result without reflecting again, and a remembered false is never retried.
     */
    public static boolean checkGetVolueListSupport() {
        if (GET_VOLUME_LIST_CHECKED) {
            return GET_VOLUME_LIST_SUPPORT;
        } else {
            try {
                METHOD_GET_VOLUME_LIST = StorageManager.class.getMethod("getVolumeList");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                METHOD_GET_VOLUME_LIST = null;
            }
            if (METHOD_GET_VOLUME_LIST != null) {
                METHOD_GET_VOLUME_LIST.setAccessible(true);
            }
            GET_VOLUME_LIST_CHECKED = true;
            GET_VOLUME_LIST_SUPPORT = (METHOD_GET_VOLUME_LIST == null) ? false
                    : true;
            return GET_VOLUME_LIST_SUPPORT;
        }
    }

    /**
     * The receiver is expected to be the StorageManager service. Null means the method is missing
     * or the call failed, and the helpers below then find no volume.
     */
    public static Object[] getVolumeList(Object receiver) {
        if (checkGetVolueListSupport()) {
            Object[] ret = null;
            try {
                ret = (Object[]) METHOD_GET_VOLUME_LIST.invoke(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Same one-time pattern as checkGetVolueListSupport, for getVolumeState(String).
     */
    public static boolean checkGetVolumeStateSupport() {
        if (GET_VOLUME_STATE_CHECKED) {
            return GET_VOLUME_STATE_SUPPORT;
        } else {
            try {
                METHOD_GET_VOLUME_STATE = StorageManager.class.getMethod("getVolumeState",
                        new Class[] { String.class });
                if (METHOD_GET_VOLUME_STATE != null) {
                    METHOD_GET_VOLUME_STATE.setAccessible(true);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            GET_VOLUME_STATE_CHECKED = true;
            GET_VOLUME_STATE_SUPPORT = (METHOD_GET_VOLUME_STATE == null) ? false
                    : true;
            return GET_VOLUME_STATE_SUPPORT;
        }
    }

    /**
     * Returns the platform's state string for the volume at path, or null when the method is
     * missing or the call failed. The path is passed to the call as given, including null.
     */
    public static String getVolumeState(Object receiver, String path) {
        if (checkGetVolumeStateSupport()) {
            String state = null;
            try {
                state = (String) METHOD_GET_VOLUME_STATE.invoke(receiver, path);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return state;
        } else {
            return null;
        }
    }

    /**
     * Walks the volumes in list order and returns true at the first non-removable volume whose
     * state is mounted. Later volumes are not examined once one matches.
     */
    public static boolean isInternalVolumeSupported(Context context) {
        boolean ret = false;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (!isRemovable(volumes[i])) {
                    String path = getPath(volumes[i]);
                    String state = getVolumeState(sm, path);
                    // The state is compared with MEDIA_MOUNTED, "mounted". Any other state,
                    // including a read-only mount, counts as not mounted.
                    if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the path of the first non-removable volume whatever its mount state. Because the
     * loop stops at that volume, a null from its getPath is returned without trying later volumes.
     * Null also results when the list is unavailable or every volume is removable.
     */
    public static String getInternalStoragePath(Context context) {
        String ret = null;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (!isRemovable(volumes[i])) {
                    ret = getPath(volumes[i]);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Mirror of isInternalVolumeSupported for removable volumes: true as soon as one removable
     * volume reports MEDIA_MOUNTED.
     */
    public static boolean isExternalStorageMounted(Context context) {
        boolean ret = false;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (isRemovable(volumes[i])) {
                    String path = getPath(volumes[i]);
                    String state = getVolumeState(sm, path);
                    if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Describes the first removable volume, mounted or not. Example: with two removable volumes
     * where only the second is mounted, this describes the first, while getExternalStoragePath
     * returns the path of the second.
     */
    public static String getExternalStoreageDescription(Context context) {
        String ret = null;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (isRemovable(volumes[i])) {
                    ret = getDescription(context, volumes[i]);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Describes the first non-removable volume, the same volume whose path getInternalStoragePath
     * returns.
     */
    public static String getInternalStoreageDescription(Context context) {
        String ret = null;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                if (!isRemovable(volumes[i])) {
                    ret = getDescription(context, volumes[i]);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Path of the first mounted removable volume, the one that isExternalStorageMounted finds.
     */
    public static String getExternalStoragePath(Context context) {
        String ret = null;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            for (int i = 0; i < volumes.length; i++) {
                // equals is called on the constant, so a null state fails the test instead of
                // throwing. The path is fetched again for the matching volume.
                if (isRemovable(volumes[i])
                        && Environment.MEDIA_MOUNTED.equals(getVolumeState(sm, getPath(volumes[i])))) {
                    ret = getPath(volumes[i]);
                    break;
                }
            }
        }
        return ret;
    }

    private static Method Method_getCurrentThemeProperties;
    private static Field Field_com_android_internal_R_style_Theme_ZTE;
    private static Field Field_com_android_internal_R_style_Theme_ZTE_Light;
    private static Field Field_com_android_internal_R_style_Theme_ZTE_ORANGE;
    /**
     * Becomes true as soon as getCurrentThemeProperties is found, whether or not any style field
     * is.
     */
    private static boolean ZTE_THEME_SUPPORT;
    private static boolean ZTE_THEME_CHECKED;
    static {

        // Like the first static block, this repeats default values.
        Method_getCurrentThemeProperties = null;
        Field_com_android_internal_R_style_Theme_ZTE = null;
        ZTE_THEME_SUPPORT = false;
        ZTE_THEME_CHECKED = false;
    }

    /**
     * Runs its lookups once, guarded by ZTE_THEME_CHECKED. The style fields are tried in the order
     * light, Orange_Yellow, plain, stopping at the first that exists, so at most one of the three
     * Field statics is set. When none exists, the last NoSuchFieldException reaches the outer
     * catch, but support stays true because it was already set.
     */
    private static boolean checkZteThemeSupport() {
        if (ZTE_THEME_CHECKED) {
            return ZTE_THEME_SUPPORT;
        } else {
            try {
                Class Class_Resources = Class.forName("android.content.res.Resources");
                Class Class_R = Class.forName("com.android.internal.R");
                if (Class_Resources != null && Class_R != null) {
                    Class Class_style = null;
                    // getClasses returns the public member classes of R, and the style class is
                    // matched by its binary name with the $ separator.
                    Class[] clSet = Class_R.getClasses();
                    if (clSet != null) {
                        for (Class clCur : clSet) {
                            if ("com.android.internal.R$style".equals(clCur.getName())) {
                                Class_style = clCur;
                                break;
                            }
                        }
                    }
                    // getMethod throws instead of returning null, so a missing method jumps to the
                    // catch and support stays false.
                    Method_getCurrentThemeProperties = Class_Resources
                            .getMethod("getCurrentThemeProperties");
                    if (Method_getCurrentThemeProperties != null) {
                        Method_getCurrentThemeProperties.setAccessible(true);
                        ZTE_THEME_SUPPORT = true;
                        if (Class_style != null) {
                            try {
                                Field_com_android_internal_R_style_Theme_ZTE_Light = Class_style
                                        .getDeclaredField("Theme_ZTE_Light");
                            } catch (NoSuchFieldException ne) {
                                try {
                                    Field_com_android_internal_R_style_Theme_ZTE_ORANGE = Class_style
                                            .getDeclaredField("Theme_Orange_Yellow");
                                } catch (NoSuchFieldException neo) {
                                    Field_com_android_internal_R_style_Theme_ZTE = Class_style
                                            .getDeclaredField("Theme_ZTE");
                                }
                            }
                            if (Field_com_android_internal_R_style_Theme_ZTE != null) {
                                Field_com_android_internal_R_style_Theme_ZTE.setAccessible(true);
                            }
                            if (Field_com_android_internal_R_style_Theme_ZTE_Light != null) {
                                Field_com_android_internal_R_style_Theme_ZTE_Light
                                        .setAccessible(true);
                            }
                            if (Field_com_android_internal_R_style_Theme_ZTE_ORANGE != null) {
                                Field_com_android_internal_R_style_Theme_ZTE_ORANGE
                                        .setAccessible(true);
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
            } catch (ClassNotFoundException e) {
            } catch (NoSuchFieldException e) {
            }
            // This is recorded even after a caught exception, so a failed lookup is never retried.
            ZTE_THEME_CHECKED = true;
            return ZTE_THEME_SUPPORT;
        }
    }

    /**
     * Returns 0 when support is missing, the call fails or the result is null.
     */
    public static int getCurrentThemeProperties(Object receiver) {
        int ret = 0;
        if (checkZteThemeSupport()) {
            Integer result;
            try {
                result = (Integer) Method_getCurrentThemeProperties.invoke(receiver);
                ret = (result != null) ? result : 0;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The field is static, so the Resources.class argument to getInt is ignored. -1 means the
     * lookup settled on another style field or reading it failed.
     */
    public static int getField_Theme_ZTE() {
        if (checkZteThemeSupport()) {
            if (Field_com_android_internal_R_style_Theme_ZTE != null) {
                try {
                    return Field_com_android_internal_R_style_Theme_ZTE.getInt(Resources.class);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Same as getField_Theme_ZTE, for the light style field, which is the first one tried.
     */
    public static int getField_Theme_ZTE_Light() {
        if (checkZteThemeSupport()) {
            if (Field_com_android_internal_R_style_Theme_ZTE_Light != null) {
                try {
                    return Field_com_android_internal_R_style_Theme_ZTE_Light
                            .getInt(Resources.class);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /**
     * Same as getField_Theme_ZTE, for the Orange_Yellow field, which is set only when the light
     * field is absent.
     */
    public static int getField_Theme_ZTE_Orange() {
        if (checkZteThemeSupport()) {
            if (Field_com_android_internal_R_style_Theme_ZTE_ORANGE != null) {
                try {
                    return Field_com_android_internal_R_style_Theme_ZTE_ORANGE
                            .getInt(Resources.class);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    /** Closes a stream that may be null; a failure to close is only printed. */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Reaches StorageVolume and StorageManager methods through reflection so callers can list storage
 * volumes, tell removable volumes from fixed ones, check mount state and read each volume's path
 * and description. Each group of Method handles is looked up once on first use and cached behind a
 * checked flag; after that, every wrapper answers from the cache. The wrappers return null or
 * false instead of throwing, and the higher-level helpers use those as "not found". Volumes travel
 * as plain Objects from getVolumeList into getPath, isRemovable and getDescription. getStoragePath
 * ties these together, using a system setting to choose between removable and internal storage.
 */
package zte.com.cn.photoeditor.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Storage {

    private static final String TAG = "PhotoEdit_Storage";
    /**
     * This mount point is skipped by isExternalStorageMounted and getExternalStoragePath, so a
     * drive mounted here never counts as external storage.
     */
    private static final String USB_PATH = "/mnt/usbdrive";
    /**
     * Filled by checkStorageVolume. The context-taking getDescription is preferred, and the
     * no-argument one is looked up only when the first is absent.
     */
    private static Method METHOD_GETDESCRIPTION_WITH_CONTEXT = null;
    private static Method METHOD_GETDESCRIPTION = null;
    private static Method METHOD_ISREMOVEABLE = null;
    private static Method METHOD_GETPATH = null;
    /**
     * Once set, the cached answer is returned without retrying, even when the lookup failed.
     */
    private static boolean STORAGE_VOLUME_CHECKED = false;
    private static boolean STORAGE_VOLUME__SUPPORT = false;

    /**
     * Support is true only when some getDescription variant, isRemovable and getPath all resolve.
     * If any of them is missing, every StorageVolume wrapper returns its fallback value.
     */
    private static boolean checkStorageVolume() {
        if(STORAGE_VOLUME_CHECKED) {
            return STORAGE_VOLUME__SUPPORT;
        } else {
            boolean support = false;
            Class volumeClass = null;

            try {
                // If the class is missing, volumeClass stays null, no method lookups run, and
                // support ends false.
                volumeClass = Class.forName("android.os.storage.StorageVolume");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if(volumeClass != null) {
                try {
                    METHOD_GETDESCRIPTION_WITH_CONTEXT = volumeClass.getMethod("getDescription", new Class[]{Context.class});
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                if(METHOD_GETDESCRIPTION_WITH_CONTEXT == null) {
                    try {
                        METHOD_GETDESCRIPTION = volumeClass.getMethod("getDescription", new Class[0]);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }

                // Both lookups share one try, so a missing isRemovable also leaves getPath
                // unresolved; either gap turns support off.
                try {
                    METHOD_ISREMOVEABLE = volumeClass.getMethod("isRemovable", new Class[0]);
                    METHOD_GETPATH = volumeClass.getMethod("getPath", new Class[0]);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }

            if((METHOD_GETDESCRIPTION_WITH_CONTEXT != null ||
                    METHOD_GETDESCRIPTION != null) &&
                    METHOD_ISREMOVEABLE != null &&
                    METHOD_GETPATH != null) {
                support = true;
                if(METHOD_GETDESCRIPTION_WITH_CONTEXT != null) {
                    METHOD_GETDESCRIPTION_WITH_CONTEXT.setAccessible(true);
                }
                if(METHOD_GETDESCRIPTION != null) {
                    METHOD_GETDESCRIPTION.setAccessible(true);
                }
                METHOD_ISREMOVEABLE.setAccessible(true);
                METHOD_GETPATH.setAccessible(true);
            }

            // The result is stored before the checked flag is set, so a later call that sees the
            // flag always reads the final answer.
            STORAGE_VOLUME__SUPPORT = support;
            STORAGE_VOLUME_CHECKED = true;
            return STORAGE_VOLUME__SUPPORT;
        }
    }

    /**
     * Returns null when reflection is unsupported or the call fails. obj is expected to be a
     * volume taken from getVolumeList.
     */
    public static String getPath(Object obj){
        if(checkStorageVolume()) {
            try {
                return (String) METHOD_GETPATH.invoke(obj, new Object[0]);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns false when reflection is unsupported, the call fails or the result is null. Callers
     * therefore treat such a volume as non-removable, that is, as internal.
     */
    public static boolean isRemovable(Object obj)  {
        if(checkStorageVolume()) {
            try {
                Boolean removable = (Boolean) METHOD_ISREMOVEABLE.invoke(obj, new Object[0]);
                if(removable != null) {
                    return removable.booleanValue();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Only the context variant receives the context. The no-argument variant is used when that one
     * was not found.
     */
    public static String getDescription(Context context, Object obj){
        if(checkStorageVolume()) {
            String res = null;
            try {
                if(METHOD_GETDESCRIPTION_WITH_CONTEXT != null) {
                    res = (String) METHOD_GETDESCRIPTION_WITH_CONTEXT.invoke(obj, new Object[]{context});
                } else if(METHOD_GETDESCRIPTION != null) {
                    res = (String) METHOD_GETDESCRIPTION.invoke(obj, new Object[0]);
                }
                Log.e(TAG, "description is:" + res);
                return res;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The volume-list and volume-state lookups each keep their own checked and support flags,
     * separate from the StorageVolume cache.
     */
    private static Method METHOD_GET_VOLUME_LIST = null;
    private static boolean GET_VOLUME_LIST_CHECKED = false;
    private static boolean GET_VOLUME_LIST_SUPPORT = false;
    private static boolean GET_VOLUME_STATE_SUPPORT = false;
    private static boolean GET_VOLUME_STATE_CHECKED = false;

    /**
     * Looks up StorageManager's no-argument getVolumeList once, then answers from the flags.
     */
    public static boolean checkGetVolueListSupport() {
        if (GET_VOLUME_LIST_CHECKED) {
            return GET_VOLUME_LIST_SUPPORT;
        }
        try {
            METHOD_GET_VOLUME_LIST = StorageManager.class.getMethod("getVolumeList",
                    new Class[]{});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            METHOD_GET_VOLUME_LIST = null;
        }

        if (METHOD_GET_VOLUME_LIST != null) {
            METHOD_GET_VOLUME_LIST.setAccessible(true);
        }

        GET_VOLUME_LIST_CHECKED = true;
        GET_VOLUME_LIST_SUPPORT = (METHOD_GET_VOLUME_LIST != null);
        return GET_VOLUME_LIST_SUPPORT;
    }

    /**
     * obj should be the StorageManager instance. The returned volume array is cast to Object[],
     * which array covariance allows. The result is null when the lookup or the call fails.
     */
    public static Object[] getVolumeList(Object obj) {
        if (checkGetVolueListSupport()) {
            try {
                return (Object[]) METHOD_GET_VOLUME_LIST.invoke(obj, new Object[]{});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Method METHOD_GET_VOLUME_STATE = null;

    /**
     * Looks up getVolumeState(String) once. A missing method leaves the handle null, and support
     * false.
     */
    public static boolean checkGetVolumeStateSupport() {
        if (GET_VOLUME_STATE_CHECKED) {
            return GET_VOLUME_STATE_SUPPORT;
        }

        try {
            METHOD_GET_VOLUME_STATE = StorageManager.class.getMethod("getVolumeState",
                    new Class[]{String.class});
            if (METHOD_GET_VOLUME_STATE != null) {
                METHOD_GET_VOLUME_STATE.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        GET_VOLUME_STATE_CHECKED = true;
        GET_VOLUME_STATE_SUPPORT = (METHOD_GET_VOLUME_STATE != null);
        return GET_VOLUME_STATE_SUPPORT;
    }

    /**
     * Returns the state string for path, which callers compare with Environment.MEDIA_MOUNTED, or
     * null on failure.
     */
    public static String getVolumeState(Object obj, String path){
        if (checkGetVolumeStateSupport()) {
            try {
                return (String) METHOD_GET_VOLUME_STATE.invoke(obj, new Object[]{path});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when any non-removable volume reports Environment.MEDIA_MOUNTED.
     */
    public static boolean isInternalVolumeSupported(Context context) {
        // Check volume list
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList != null) {
            for (Object volume : volumeList) {
                // The do/while(false) turns continue into a skip: continue jumps to the false
                // condition, which ends this pass, and the for loop moves on to the next volume.
                do {
                    if (isRemovable(volume)) {
                        continue;
                    }

                    // Check mount state
                    String path = getPath(volume);
                    String mountState = getVolumeState(storageManager, path);
                    if (Environment.MEDIA_MOUNTED.equals(mountState)) {
                        return true;
                    }
                } while (false);
            }
        }
        return false;
    }

    /**
     * Returns the path of the first non-removable volume without checking its mount state. Returns
     * null when there is no list or every volume is removable.
     */
    public static String getInternalStoragePath(Context context) {
        // Check volume list
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList != null) {
            for (Object volume : volumeList) {
                do {
                    if (isRemovable(volume)) {
                        continue;
                    }
                    Log.e(TAG, "internal volume support");
                    return getPath(volume);
                } while (false);
            }
        }
        return null;
    }

    /**
     * True when any removable volume other than USB_PATH is mounted. For example, with volumes
     * [fixed, removable /mnt/usbdrive mounted, removable card unmounted], the fixed one is skipped
     * as non-removable, the drive by its path and the card by its state, so the result is false.
     */
    public static boolean isExternalStorageMounted(Context context) {
        // Check volume list
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList == null) {
            return false;
        }

        for (Object volume: volumeList) {
            do {
                // Check if is external volume
                if (!isRemovable(volume)) {
                    continue;
                }
                String path = getPath(volume);
                String mountState = getVolumeState(storageManager, path);
                // Skip the USB drive mount point
                if (path.equals(USB_PATH)) {
                    Log.e(TAG, "isExternalStorageMounted invalid path");
                    continue;
                }
                if (Environment.MEDIA_MOUNTED.equals(mountState)) {
                    return true;
                }
            } while (false);
        }
        return false;
    }
    /**
     * Returns the description of the first removable volume, without the mount-state and USB_PATH
     * checks that getExternalStoragePath applies.
     */
    public static String getExternalStoreageDescription(Context context) {
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList == null) {
            return null;
        }

        for (Object volume: volumeList) {
            if (isRemovable(volume)) {
            return getDescription(context, volume);
            }
        }
        return null;
    }

    /**
     * Returns the description of the first non-removable volume, the same volume that
     * getInternalStoragePath picks.
     */
    public static String getInternalStoreageDescription(Context context) {
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList != null) {
            for (Object volume : volumeList) {
                do {
                    if (isRemovable(volume)) {
                        continue;
                    }
                    Log.e(TAG, "internal volume support");
                    return getDescription(context, volume);
                } while (false);
            }
        }
        return null;
    }

    /**
     * Returns the path of the first mounted removable volume, skipping the USB drive mount point as
     * isExternalStorageMounted does.
     */
    public static String getExternalStoragePath(Context context) {
        // Check volume list
        StorageManager storageManager = (StorageManager)
                context.getSystemService(Context.STORAGE_SERVICE);
        Object[] volumeList = getVolumeList(storageManager);
        if (volumeList != null) {
            for (Object volume : volumeList) {
                do {
                    if (isRemovable(volume)) {
                        String path = getPath(volume);
                        // The || short-circuits, so the volume state is queried only for paths
                        // other than USB_PATH.
                        if (path.equals(USB_PATH)
                                || !Environment.MEDIA_MOUNTED.equals(getVolumeState(storageManager, path))) {
                            continue;
                        }
                        Log.e(TAG, "external volume support");
                        return path;
                    }
                } while (false);
            }
        }
        return null;
    }

    /**
     * Chooses a save location from a system setting: either the mounted removable volume found by
     * getExternalStoragePath, or the first non-removable volume.
     */
    public static String getStoragePath(Context context){
        String path = null;
        int mountPoint = -1;
        try {
            // The setting's name is read from a static SAVE_LOCATION field of Settings.System. For
            // a static field, the argument to f.get is ignored.
            Field f = Settings.System.class.getDeclaredField("SAVE_LOCATION");
            String settingName = (String)f.get(Settings.System.class);
            Log.e(TAG, "value:" + settingName);
            mountPoint = Settings.System.getInt(context.getContentResolver(),
                    settingName, -1);
        } catch (Exception e) {
            Log.e(TAG, "Setting exception:" + e);
            e.printStackTrace();
        }

        Log.e(TAG, "mountPoint:" + mountPoint);
        // -1 and 1 prefer mounted removable storage and fall back to internal, 0 always picks
        // internal, and any other value leaves path null. For example, with the setting absent, -1
        // gives the card's path while a card is mounted, and otherwise the internal path.
        switch (mountPoint) {
            case -1:
            case 1:
                if (Storage.isExternalStorageMounted(context)) {
                    path = Storage.getExternalStoragePath(context);
                } else {
                    path = Storage.getInternalStoragePath(context);
                }
                break;
            case 0:
                path = Storage.getInternalStoragePath(context);
                break;
        }
        return path;
    }
}

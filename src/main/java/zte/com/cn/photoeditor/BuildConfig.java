package zte.com.cn.photoeditor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

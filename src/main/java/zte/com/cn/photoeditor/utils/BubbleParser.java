/*
 * Reads bubble assets laid out as a text tag, five big-endian ints for left, right, top, bottom
 * and color, and then an encoded image that fills the rest of the file. parse builds a new Bubble
 * from such an asset. reloadBubble reopens the asset named by an existing Bubble's mPath, skips
 * the five ints and replaces only its bitmap.
 */
package zte.com.cn.photoeditor.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BubbleParser {
    /**
     * Every bubble asset must begin with these exact bytes, trailing space included, or it is
     * rejected.
     */
    public static final String TAG = "ZTE PhotoEditor Bubble creator v1.0 ";


    /**
     * Returns null when the tag does not match or reading fails; the asset stream is closed either
     * way.
     */
    public static Bubble parse(Context context, String path) {
        AssetManager am = context.getAssets();
        Bubble bubble = null;
        InputStream in = null;
        try {
            in = am.open(path);
            DataInputStream dis = new DataInputStream(in);
            // The tag length comes from the platform default charset encoding of TAG, matching how
            // fileTag is built below.
            byte []tag = new byte[TAG.getBytes().length];
            dis.read(tag);
            String fileTag = new String(tag);
            if(TAG.equals(fileTag)) {
                bubble = new Bubble();
                // readInt reads four bytes big-endian, unlike the little-endian lengths in
                // BorderParser's border files.
                bubble.mLeft = dis.readInt();
                bubble.mRight = dis.readInt();
                bubble.mTop = dis.readInt();
                bubble.mBottom = dis.readInt();
                bubble.mColor = dis.readInt();
                // Everything after the five ints is passed to the image decoder as one stream.
                bubble.mBitmap = DecodeUtils.decodeStream("BubbleParser, create bubble.", dis);
                // The path is kept so that reloadBubble can reopen the same asset later.
                bubble.mPath = path;
            } else
                Log.e("BubbleParser", "Invalid tag.");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(in);
        }
        return bubble;
    }

    /**
     * Edge values and color are left unchanged; if the tag does not match or reading fails before
     * decoding, mBitmap is not changed either. bubble.mPath must name an asset, as parse sets it.
     */
    public static void reloadBubble(Context context, Bubble bubble) {
        AssetManager am = context.getAssets();
        InputStream in = null;
        try {
            in = am.open(bubble.mPath);
            DataInputStream dis = new DataInputStream(in);
            byte []tag = new byte[TAG.getBytes().length];
            dis.read(tag);
            String fileTag = new String(tag);
            if(TAG.equals(fileTag)) {
                // Skip the stored left, right, top, bottom and color values.
                dis.readInt();
                dis.readInt();
                dis.readInt();
                dis.readInt();
                dis.readInt();
                // The previous bitmap reference is overwritten here rather than recycled.
                bubble.mBitmap = DecodeUtils.decodeStream("BubbleParser create bubble when reload", dis);
            } else
                Log.e("BubbleParser", "Invalid tag.");
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(in);
        }
    }
}

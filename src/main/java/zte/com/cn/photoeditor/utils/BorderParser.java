/*
 * Decodes border frames stored in a binary layout: a 28-byte header, then repeated records of a
 * four-byte little-endian length followed by that many bytes of encoded image. The multi-frame
 * overloads read this layout from a file path or from an open stream. The single-frame variant
 * first reads four padding values into the caller's array. All three use byteArrayToInt for
 * lengths and readData for payloads, decode each payload through DecodeUtils, and return null
 * instead of a list when fewer than eight frames were decoded, recycling those that were.
 */
package zte.com.cn.photoeditor.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BorderParser {

    /**
     * Both header strings are exactly 28 characters long, so one fixed-size read covers either of
     * them.
     */
    private static final int FLAG_LENGTH = 28;
    private static final String MULTI_FLAG = "ZTE PhotoEditor Multi Frame ";
    private static final String SINGLE_FLAG = "ZTE PhotoEditor Single Frame";

    // Reads four bytes as a little-endian int; anything else yields 0.
    private static int byteArrayToInt(byte[] b) {
        int n = 0;
        if (b != null && b.length == 4) {
            // Each byte is masked with 0xFF before shifting so its sign bit does not spread; for
            // {0x10, 0x01, 0x00, 0x00}, index 1 shifts by 8, giving 16 + 256 = 272. A top byte of
            // 0x80 or more makes the result negative.
            for (int i = b.length - 1; i >= 0; i--) {
                int off = i * 8;
                n += (b[i] & 0xFF) << off;
            }
        }
        return n;
    }

    // Reads up to length bytes, growing the buffer only as data actually arrives.
    private static byte[] readData(InputStream in, int length) throws IOException {
        // Chunks are capped at 8192 bytes, so for length 20000 the loop asks for 8192, 8192, then
        // 3616. If the stream ends early the loop stops and a shorter array is returned.
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Opens and closes the file itself; if the file is missing, the error is printed and, with no
     * frames decoded, null is returned.
     */
    public static ArrayList<Bitmap> MultiBorderParse(String filePath) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        File file = new File(filePath);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] flag = new byte[FLAG_LENGTH];
            in.read(flag, 0, FLAG_LENGTH);
            String flagString = new String(flag);
            if (!MULTI_FLAG.equals(flagString)) {

            }
            byte[] dataLength = new byte[4];
            // Each pass reads the next length field; the loop ends when read returns -1 at end of
            // stream.
            while (in.read(dataLength) > 0) {
                int length = byteArrayToInt(dataLength);
                // A zero or negative length, such as one whose top byte is 0x80 or higher, skips
                // the record without reading a payload, so the next four bytes are taken as
                // another length.
                if (length > 0) {
                    byte[] data = readData(in, length);
                    Bitmap b = DecodeUtils.decodeByteArray("BorderParser create mutil border",
                            data, 0, data.length);
                    bitmaps.add(b);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            // Runs on every path, including when the file could not be opened and in is still
            // null.
            Utils.closeSilently(in);
        }
        // As in the stream overloads, fewer than eight records means the border is unusable, and
        // the ones decoded are recycled before null is returned.
        if (bitmaps.size() < 8) {
            for (Bitmap bmp : bitmaps) {
                BitmapUtils.recycleSilently("BorderParser invalid border, release", bmp);
            }
            bitmaps = null;
        }
        return bitmaps;
    }

    /**
     * The caller keeps ownership of the stream: it is read until it ends but is not closed here. A
     * null stream returns null at once.
     */
    public static ArrayList<Bitmap> MultiBorderParse(InputStream in) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        if (in == null) {
            bitmaps = null;
        } else {
            try {

                byte[] flag = new byte[FLAG_LENGTH];
                in.read(flag, 0, FLAG_LENGTH);
                String flagString = new String(flag);
                if (!MULTI_FLAG.equals(flagString)) {

                }
                byte[] dataLength = new byte[4];
                while (in.read(dataLength) > 0) {
                    int length = byteArrayToInt(dataLength);
                    if (length > 0) {
                        byte[] data = readData(in, length);
                        Bitmap b = DecodeUtils.decodeByteArray(
                                "BorderParse create multiborder.", data, 0, data.length);
                        if (b != null) {
                            bitmaps.add(b);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
            // With seven decoded frames, for example, all seven are recycled and null is returned;
            // with eight or more the list is returned as is.
            if (bitmaps.size() < 8) {
                for (Bitmap bmp : bitmaps) {
                    if (!bmp.isRecycled()) {
                        BitmapUtils.recycleSilently("BorderParser invalid border, release", bmp);
                    }
                }
                bitmaps = null;
            }
        }
        return bitmaps;
    }

    /**
     * Same record layout as the stream overload, but four length-sized padding values follow the
     * header and are written into padding in the order they are read. The stream is not closed
     * here, and the eight-frame minimum still applies.
     */
    public static ArrayList<Bitmap> SingleBorderParse(InputStream in, int[] padding) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (in == null) {
            bitmaps = null;
        } else {
            try {

                byte[] flag = new byte[FLAG_LENGTH];
                in.read(flag, 0, FLAG_LENGTH);
                String flagString = new String(flag);
                if (!SINGLE_FLAG.equals(flagString)) {

                }
                // Four lengths after the header are the paddings; padding must hold at least four
                // entries.
                byte[] dataLength = new byte[4];
                for (int j = 0; j < 4; j++) {
                    in.read(dataLength);
                    padding[j] = byteArrayToInt(dataLength);
                }
                while (in.read(dataLength) > 0) {
                    int length = byteArrayToInt(dataLength);
                    if (length > 0) {
                        byte[] data = readData(in, length);
                        Bitmap b = DecodeUtils.decodeByteArray(
                                "BorderParser create single parser", data, 0, data.length);
                        if (b != null) {
                            b.setDensity(1);
                            bitmaps.add(b);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }

            if (bitmaps.size() < 8) {
                for (Bitmap bmp : bitmaps) {
                    if (!bmp.isRecycled()) {
                        BitmapUtils.recycleSilently("BorderParser, invliad border, relase.", bmp);
                    }
                }
                bitmaps = null;
            }
        }
        return bitmaps;
    }
}

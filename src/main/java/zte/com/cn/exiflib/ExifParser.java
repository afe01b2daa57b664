package zte.com.cn.exiflib;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the EXIF orientation of an image through the framework's ExifInterface. The descriptor
 * stays the caller's to close.
 */
public class ExifParser {
    /**
     * Parsed once in the constructor; getRotation reads only this, so later changes to the file
     * are not seen.
     */
    private final ExifInterface mExif;

    public ExifParser(FileDescriptor fd) throws IOException {
        // Read through a stream on fd rather than ExifInterface(FileDescriptor), which needs
        // Os.dup and fails off a device. The stream is not closed so that fd stays open.
        mExif = new ExifInterface(new FileInputStream(fd));
    }

    /**
     * Clockwise degrees the image must be turned to be shown upright; 0 when the orientation is
     * missing or not a plain rotation.
     */
    public int getRotation() {
        // A photo without the tag reads as ORIENTATION_NORMAL and so falls to the default branch.
        int orientation = mExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}

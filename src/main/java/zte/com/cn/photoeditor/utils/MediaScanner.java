package zte.com.cn.photoeditor.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans media files through one MediaScannerConnection that is created once and reused.
 */
public class MediaScanner {
    MediaScannerConnection.MediaScannerConnectionClient mClient;
    MediaScannerConnection mConnection;
    ScanListener mListener;
    String mPath;
    String mMimeType;

    public interface ScanListener {
        public void onMediaScannerConnected();
        public void onScanCompleted(String path, Uri uri);
    }

    public MediaScanner(Context context, ScanListener listener) {
        mListener = listener;
        mClient = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                // Disconnects after the first completed scan, so a connection serves a single
                // scan.
                mConnection.disconnect();
                if (mListener != null)
                    mListener.onScanCompleted(path, uri);
            }

            @Override
            public void onMediaScannerConnected()
            {
                // The file that scan(path, mimeType) asked for is scanned once connected; a
                // connection with no file to scan is let go.
                if (mPath != null) {
                    mConnection.scanFile(mPath, mMimeType);
                    mPath = null;
                } else {
                    mConnection.disconnect();
                }
                if (mListener != null)
                    mListener.onMediaScannerConnected();
            }
        };
        mConnection = new MediaScannerConnection(context, mClient);
    }

    public void scan(String path, String mimeType)
    {
        // connect() does not wait for the connection, so the scan starts in
        // onMediaScannerConnected.
        mPath = path;
        mMimeType = mimeType;
        mConnection.connect();
    }

    public void scan(Context context, String[] paths,
            String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
    {
        mConnection.connect();
        // The static scanFile makes its own connection and does not use mConnection. The connect
        // above is still made, and mClient disconnects it once connected, as it has no file to
        // scan.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
    }
}

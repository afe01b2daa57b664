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
                if (mListener != null)
                    mListener.onMediaScannerConnected();
            }
        };
        mConnection = new MediaScannerConnection(context, mClient);
    }

    public void scan(String path, String mimeType)
    {
        // connect() does not wait for the connection, so scanFile may run before the scanner is
        // connected.
        mConnection.connect();
        mConnection.scanFile(path, mimeType);
    }

    public void scan(Context context, String[] paths,
            String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback)
    {
        mConnection.connect();
        // The static scanFile makes its own connection and does not use mConnection. The connect
        // above is still made, and mClient only disconnects it when a scan on mConnection
        // completes.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
    }
}

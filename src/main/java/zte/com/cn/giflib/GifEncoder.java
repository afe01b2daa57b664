/*
 * A Java front end for a native GIF writer in the ztegiflib library. begin sets the output path
 * and size, writeFrame adds a bitmap region with a delay, end finishes, and modifyDuration changes
 * a delay in an existing file. Each public method forwards to exactly one native method.
 */
package zte.com.cn.giflib;

import android.graphics.Bitmap;

public class GifEncoder {

	static {
		// The library loads when the class is first initialised, so every native method below can
		// be resolved before any instance method runs.
		System.loadLibrary("ztegiflib");
	}

	public void begin(String outfilePath, int width, int height) {
		beginDecode(outfilePath, width, height);
	}

	public void end() {
		finishDecode();
	}

	public boolean writeFrame(Bitmap bmp, int offX, int offY, int dWidth, int dHeight,
			float delayTime) {
		// The last native argument is always 80. Only a native result of exactly 1 gives true; any
		// other value gives false.
		int result = decodeFrame(bmp, offX, offY, dWidth, dHeight, delayTime, 80);
		if (result == 1) {
			return true;
		}

		return false;
	}

	public void modifyDuration(String outfilePath, int offset, float delayTime) {
		modifyDelay(outfilePath, offset, delayTime);
	}

	private native void beginDecode(String outfilePath, int width, int height);

	private native int decodeFrame(Bitmap bmp, int offX, int offY, int dWidth, int dHeight,
			float delayTime, int q);

	private native void finishDecode();

	private native void modifyDelay(String outfilePath, int offset, float delayTime);
}

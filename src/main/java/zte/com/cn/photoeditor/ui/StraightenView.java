package zte.com.cn.photoeditor.ui;

public class StraightenView {
	/**
	 * Straighten angles are limited to plus or minus 45 degrees.
	 */
	protected static final float MIN_STRAIGHTEN_ANGLE = -45.0f;
	protected static final float MAX_STRAIGHTEN_ANGLE = 45.0f;
}

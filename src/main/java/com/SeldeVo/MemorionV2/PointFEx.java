/*
 * Extends PointF with an integer width and color kept alongside its coordinates.
 */
package com.SeldeVo.MemorionV2;

import android.graphics.PointF;

public class PointFEx extends PointF {
	public PointFEx(float x, float y, int pWidth, int pColor) {
		super(x, y);
		width = pWidth;
		color= pColor;
	}
	public int width;
	public int color;
}

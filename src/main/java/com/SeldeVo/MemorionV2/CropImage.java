/*
 * Lets the user mark a quadrilateral crop region on a bitmap with eight draggable markers and
 * returns the region cut out. Markers live in a fixed IU by IU unit square, with corners at even
 * indexes 0, 2, 4, 6 clockwise from top-left and side midpoints at odd indexes, so they do not
 * depend on bitmap size. draw renders the bitmap inside a border with the marker outline into
 * resultBmp. On touch-down updateTouchIndex picks the marker and resets the drag origin;
 * moveMarker then handles each move and needs resultBmp from an earlier draw. getCroppedImage maps
 * the four corners to bitmap pixels and passes them to Tools.expandPolygon.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

public class CropImage {
	public static final float DEFAULT_FONT_SIZE = 18.0F;
	

	private Context mContext;
	Bitmap resultBmp;

	public CropImage(Context c, Bitmap b) {
		init(c, b);
	}

	public Bitmap mBmp;

	int MAX_DIST_LIN = 0;
	int MAX_DIST_SQR = 0;
	boolean moveSlow = true;
	
	public String mPath;
	public String mFilename = "";
	protected String mHighlightColor;
	private int bmpHeight = 100;
	private int bmpWidth = 100;

	public int maxBottom;
	public int maxRight;
	public int minTop;
	public int minLeft;

	/**
	 * Marker coordinates span 0 to IU-1 on both axes, so IU/2 = 10000 is the midpoint of a side.
	 */
	static final int IU = 20000;

	/**
	 * Markers start on the outline of the full image.
	 */
	Point markers[] = new Point[] {
			new Point(0, 0),
			new Point(IU / 2, 0),
			new Point(IU - 1, 0),
			new Point(IU - 1, IU / 2),
			new Point(IU - 1, IU - 1),
			new Point(IU / 2, IU -1),
			new Point(0, IU - 1),
			new Point(0, IU / 2)
	};


	private void init(Context c, Bitmap b) {
		mContext = c;
		mBmp = b;
	}

	/**
	 * imX to imX2 and imY to imY2 give where the source bitmap sits inside resultBmp. draw sets
	 * them; the initial values apply only until then.
	 */
	int imX = 0, imY = 0, imX2 = IU-1, imY2 = IU-1;
	int imWidth = 1, imHeight = 1;
	int border = 0;
	int lineWidth  = 2;
	
	/**
	 * markerSize is 1.5% of the larger side, and the border is twice that, leaving room for
	 * markers on the image edge. For example, a 1000x800 bitmap gives markerSize 15, border 30, a
	 * 1060x860 resultBmp and the image drawn at (30,30).
	 */
	public Bitmap draw(View v) {
        int actWidth = mBmp.getWidth();
        int actHeight = mBmp.getHeight();
        int actMax = Math.max(actWidth, actHeight);
        int markerSize = Math.round(actMax * 0.015F);
        border = markerSize * 2;
        
        int vWidth = v.getWidth();
        int vHeight = v.getHeight();

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb(255, 128, 0));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.max(1, actMax * 0.002F * 0.8F));
        
        // The translucent white, wider stroke is drawn under each orange outline so the outline
        // shows against both dark and light image areas.
        Paint m2Paint = new Paint(mPaint);
        m2Paint.setColor(Color.argb(128, 255, 255, 255));
        m2Paint.setStrokeWidth(actMax * 0.002F * 1.25F);
       
        if (vWidth > 0 && (actWidth <= actHeight || vWidth * actHeight <= vHeight * actWidth)) {
        	boolean portrait = Tools.sIsPortrait;
        }
        imX = border; imX2 = border+actWidth; imY = border; imY2 = border+actHeight;
        resultBmp = Bitmap.createBitmap(actWidth+2*border, actHeight+2*border, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBmp);
        c.drawBitmap(mBmp, imX, imY, mPaint);
        
        Path path = new Path();
        Path path2 = new Path();
        for (int i = 0; i < markers.length; i++) {
        	// Maps unit coordinates into resultBmp pixels. With imX 30 and imX2 1030, x = 10000
        	// gives 30 + 1000*10000/20000 = 530.
        	float mX = imX+(imX2-imX)*markers[i].x/(float)IU;
        	float mY = imY+(imY2-imY)*markers[i].y/(float)IU;
            if (i == 0) {
                path.moveTo(mX, mY);
            } else {
                path.lineTo(mX, mY);
            }
            if (i % 2 == 0){	//circle corners
            	path2.addCircle(mX, mY, markerSize, Path.Direction.CW);
            } else {	//square middle markers
            	path2.moveTo(mX, mY);
            	path2.rMoveTo(-markerSize, -markerSize);
            	path2.rLineTo(markerSize * 2, 0);
            	path2.rLineTo(0, markerSize * 2);
            	path2.rLineTo(-markerSize * 2, 0);
            	path2.rLineTo(0, -markerSize * 2);
            }
        }
        // Closing joins marker 7 back to marker 0.
        path.close();
        c.drawPath(path, m2Paint);
        c.drawPath(path, mPaint);
        
        c.drawPath(path2, m2Paint);
        c.drawPath(path2, mPaint);
        
        return resultBmp;
	}

	public int touchDownXSc, touchDownYSc;
	private float firstX, firstY, lastX, lastY;
	public int touchMode = 0;
	public int bLeftSc = 0;
	public int bRightSc = 0;
	public int bTopSc = 0;
	public int bBottomSc = 0;
	public boolean mEnableContextHelp = false;
	public int touchIndex = -1;
	public boolean directTouch = false;
	public boolean touchDownInImage = false;
	
	/**
	 * Converts the touch from view coordinates to the unit square by scaling each axis by
	 * resultBmp size over view size. It then picks the nearest marker within 2000 units (a tenth
	 * of IU), or sets touchIndex to -1 when none is that close.
	 */
	public void updateTouchIndex(View v, float x, float y) {
        int actWidth = resultBmp.getWidth();
        int actHeight = resultBmp.getHeight();
        int vWidth = v.getWidth();
        int vHeight = v.getHeight();

		// For example, a view 530 wide showing a 1060-wide resultBmp with imX 30 and imX2 1030: x
		// = 265 gives 530 pixels, so (530-30)/1000*20000 = 10000.
		firstX = IU * (x*actWidth/vWidth - imX) / (imX2 - imX);
		firstY = IU * (y*actHeight/vHeight - imY) / (imY2 - imY);
		lastX = firstX;
		lastY = firstY;
		
		float minimum = IU;
		touchIndex = -1;
		for (int i = 0; i < markers.length; i++) {
	        float dist = (float)Math.sqrt((markers[i].x - firstX)*(markers[i].x - firstX)+(markers[i].y - firstY)*(markers[i].y - firstY));
	        if (dist < minimum && dist < 2000.0F) {
	        	touchIndex = i;
	        	minimum = dist;
				moveSlow = true;
	        }
	    }

	}
	
	public void moveMarker(ImageView i, float x, float y) {
        int actWidth = resultBmp.getWidth();
        int actHeight = resultBmp.getHeight();
        int actMax = Math.max(actWidth, actHeight);
        
        int vWidth = i.getWidth();
        int vHeight = i.getHeight();
		
		x = IU * (x*actWidth/vWidth - imX) / (imX2 - imX);
		y = IU * (y*actHeight/vHeight - imY) / (imY2 - imY);
		
		float dist = (float)Math.sqrt((x - firstX)*(x - firstX)+(y - firstY)*(y - firstY));
		// Once false, it stays false until the next updateTouchIndex.
		moveSlow = moveSlow && dist < actMax / 5;

	    // Deltas are taken from the previous event, not from touch-down, so each call applies only
	    // its own increment.
	    float dx = x - lastX;
	    float dy = y - lastY;
			
		if (moveSlow) {
			dx = dx / 10;
			dy = dy / 10;
		}

		lastX = x;
		lastY = y;
		
		// Neighbour indexes wrap around: for 7 the next is 0, and for 0 the previous is 7.
		int nextIndex = (touchIndex+1) % markers.length;
		int prevIndex = (touchIndex-1+markers.length) % markers.length;
		switch (touchIndex) {
		case 0:
		case 2:
		case 4:
		case 6:
			// A dragged corner moves on both axes, clamped to 0 to IU-1.
			markers[touchIndex].x = Math.round(Math.max(0, Math.min(markers[touchIndex].x + dx, IU - 1)));
			markers[touchIndex].y = Math.round(Math.max(0, Math.min(markers[touchIndex].y + dy, IU - 1)));
			Path p = new Path();
			for (int pi = 0; pi < markers.length; pi+=2) {
				if (pi == 0) 
					p.moveTo(markers[pi].x, markers[pi].y);
				else 
					p.lineTo(markers[pi].x, markers[pi].y);
			} 
			// undo the move if the corners no longer form a convex polygon
			if (!p.isConvex()) {
				markers[touchIndex].x = Math.round(Math.max(0, Math.min(markers[touchIndex].x - dx, IU - 1)));
				markers[touchIndex].y = Math.round(Math.max(0, Math.min(markers[touchIndex].y - dy, IU - 1)));
			}
			break;
		// The top and bottom side markers (1 and 5) move their two adjacent corners vertically
		// only; dragging marker 1 shifts corners 0 and 2 by dy.
		case 1:
		case 5:
			markers[prevIndex].y = Math.round(Math.max(0, Math.min(markers[prevIndex].y + dy, IU - 1)));
			markers[nextIndex].y = Math.round(Math.max(0, Math.min(markers[nextIndex].y + dy, IU - 1)));
			break;
		// The right and left side markers (3 and 7) move their adjacent corners horizontally only.
		case 3:
		case 7:
			markers[prevIndex].x = Math.round(Math.max(0, Math.min(markers[prevIndex].x + dx, IU - 1)));
			markers[nextIndex].x = Math.round(Math.max(0, Math.min(markers[nextIndex].x + dx, IU - 1)));
			break;
		}

		// side markers stay in the middle between their corners
		for (int markerIndex = 1; markerIndex < 8; markerIndex += 2) {
			nextIndex = (markerIndex + 1) % markers.length;
			prevIndex = (markerIndex - 1 + markers.length) % markers.length;
			markers[markerIndex].x = (markers[prevIndex].x + markers[nextIndex].x) / 2;
			markers[markerIndex].y = (markers[prevIndex].y + markers[nextIndex].y) / 2;
		}
		
		// After redrawing, a magnified inset is added. It takes a 2*border square centred on the
		// dragged marker, which stays inside resultBmp because of the border, and scales it to an
		// eighth of the larger side. The inset is drawn at the top-left, or at the top-right while
		// marker 0 (top-left) is dragged.
		Bitmap dragBmp = draw(i);
		if (touchIndex >= 0) {
			int bmpX = imX + (imX2 - imX) * markers[touchIndex].x / IU;
			int bmpY = imY + (imY2 - imY) * markers[touchIndex].y / IU;
			Bitmap shiftBmp = Bitmap.createBitmap(dragBmp, bmpX-border, bmpY-border, 2*border, 2*border);
			Bitmap scaledShape = Bitmap.createScaledBitmap(shiftBmp, actMax/8, actMax/8, true);
	        Canvas	c = new Canvas(dragBmp);
	        float baseShape = actMax * 0.002F / 2.0F;
	        int left = Math.round(baseShape);
	        int bot = Math.round(baseShape);
	        int right = scaledShape.getWidth();
	        int top = scaledShape.getHeight(); 
	        if (touchIndex == 0) {
	        	left = dragBmp.getWidth()-scaledShape.getWidth();
	        	right = dragBmp.getWidth()-Math.round(baseShape);
		        c.drawBitmap(scaledShape, left, 0, new Paint());
	        } else
	        	c.drawBitmap(scaledShape, 0, 0, new Paint());
	        Paint bPaint = new Paint();
	        bPaint.setStrokeWidth(actMax * 0.002F);
	        bPaint.setColor(Color.WHITE);
	        bPaint.setStyle(Paint.Style.STROKE);
	        // A white frame is drawn around the inset, pulled in by half the stroke width.
	        c.drawRect(new RectF(left, bot, right, top), bPaint);
		}
		i.setImageBitmap(dragBmp);
	}

	private int getBmpX(int imageX) {
		// Integer math multiplies before dividing. For example, unit 10000 on a 1000-pixel-wide
		// bitmap gives 500.
		return mBmp.getWidth() * imageX / IU;
	}
	
	private int getBmpY(int imageY) {
		return mBmp.getHeight() * imageY / IU;
	}
	
	public int getClosestCornerTo(int x, int y) {
		int index = 0;
		
		return index;
	}

	public Bitmap getCroppedImage() {
		// Holds interleaved x,y pixel pairs of the four corners, clockwise from top-left.
		float[] markersX = new float[]{	//corners only
				getBmpX(markers[0].x), getBmpY(markers[0].y),
				getBmpX(markers[2].x), getBmpY(markers[2].y),
				getBmpX(markers[4].x), getBmpY(markers[4].y),
				getBmpX(markers[6].x), getBmpY(markers[6].y)
		};
		return Tools.expandPolygon(mBmp, markersX);
	}

}

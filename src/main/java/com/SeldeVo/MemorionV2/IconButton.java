/*
 * A Button that draws its own bitmap icon, either with the text shifted below it or with the text
 * drawn over it, plus an optional badge bitmap near the top-right. Without an icon it can paint up
 * to four corner bitmaps before the normal button drawing. The icon comes from XML attributes in
 * init, from setIcon, or from a resource id passed through
 * setCompoundDrawablesWithIntrinsicBounds. Bitmaps built from resources or drawables go into two
 * static maps shared by every instance, so a key seen before reuses its bitmap. onDraw relies on
 * the size fields and rects that those setters fill in.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import java.util.HashMap;

public class IconButton extends Button
{
// bitmap caches (drawable hash -> bitmap, resource id -> bitmap)
	private static HashMap<Long,Bitmap> bmpMap = new HashMap<Long,Bitmap>();
	private static HashMap<Integer,Bitmap> idMap = new HashMap<Integer,Bitmap>();
	
// paint stuff
	private Paint mPaint;
	private Bitmap mIcon= null;
	private Bitmap mNumIcon= null;
	private int mIconPadding= 0;
	private int mGrav= 0;
	private int mCornerPadding= 2;
	private Bitmap[] mCorners= null;
	private Rect mSrcRect;
	private Rect mDstRect;
	private Rect mNumSrcRect;
	private Rect mNumDstRect;
	private Rect[] mCornerSrcRects= new Rect[4];
	private Rect[] mCornerDstRects= new Rect[4];
	
// misc
	int w=0;
	int h=0;
	int iw=0;
	int ih=0;
	int nw=0;
	int nh=0;


	public IconButton( Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle);
		init( context, attrs);
	}
	
	public IconButton( Context context, AttributeSet attrs)
	{
		super( context, attrs);
		init( context, attrs);
	}

	public IconButton( Context context)
	{
		super( context);
	}

	@Override
	protected void onDraw( Canvas canvas) 
	{
		w=getWidth();
		h=getHeight();
		if (mIcon!=null)
		{
			int y0;
			if ((getLayout()== null))
			{
				super.onDraw( canvas);
				return;
			}
			int y= mIconPadding;
			// The icon-behind-text branch is taken only when mIconPadding is negative and the icon
			// is at least two thirds of the view height; every other case pushes the text down
			// below the icon.
			if ((ih<(2*h/3))|| (y>=0))
			{ // text below button
				if (mGrav== 1)
				{ // top
					setGravity( Gravity.TOP| Gravity.CENTER_HORIZONTAL);
					y+= ih; // text UNDER icon
					int textH= getLayout().getHeight();
					int gap= (int)getTextSize()/3;
					// If the text would not fit below the icon, it is pulled up to sit one gap
					// above the bottom, e.g. h=100, padding 4, ih=60, textH=40, gap 6 gives y=64,
					// then 36<46, so y=54.
					if ((h-y)<(textH+gap))  y= h-textH-gap;
					// draw text
					canvas.save();
					canvas.translate( 0, y);
					super.onDraw( canvas);
					canvas.restore();
					// rect
					int x0= (w-iw)/2;
					y0= mIconPadding;
					mDstRect.set( x0, y0, x0+iw, y0+ih);
					canvas.drawBitmap( mIcon, mSrcRect, mDstRect, mPaint);
				}
				else
				{ // center
					setGravity( Gravity.CENTER);
					y+= ih; // text UNDER icon
					// The text is centered and then shifted down by half of padding plus icon
					// height, e.g. padding 4 and ih 60 shift it 32 px.
					y/= 2;
					// draw text
					canvas.save();
					canvas.translate( 0, y);
					super.onDraw( canvas);
					canvas.restore();
					// rect
					int x0= (w-iw)/2;
					y0= mIconPadding;
					mDstRect.set( x0, y0, x0+iw, y0+ih);
					canvas.drawBitmap( mIcon, mSrcRect, mDstRect, mPaint);
				}
			}
			else
			{ // icon behind text
				canvas.save();
				canvas.translate( 0, 0);
				super.onDraw( canvas);
				canvas.restore();
				if (mIcon!=null)
				{
					// Here the padding is reused as the horizontal offset, and the icon is
					// centered vertically.
					int x0= y;
					y0=(h-ih)/2;
					mDstRect.set( x0, y0, x0+iw, y0+ih);
					canvas.drawBitmap( mIcon, mSrcRect, mDstRect, mPaint);
				}
			}
			if (mNumIcon!=null)
			{ // also draw num icon
				// The badge's right edge sits at 90% of the width, e.g. w=200 and nw=24 put it at
				// x=156..180.
				int x0= 9*w/10-nw;
				y0= mIconPadding;
				mNumDstRect.set( x0, y0, x0+nw, y0+nh);
				canvas.drawBitmap( mNumIcon, mNumSrcRect, mNumDstRect, mPaint);
			}
		}
		else 
		{ // no ICON BUTTON => corner pic?
			if (mCorners!=null)
				for (int i= 0; i< 4; i++)
				if (mCorners[i]!=null)
				{
					// These locals hide the w/h fields, which is why the view size is read through
					// this.w and this.h below; index 0..3 maps clockwise from top-left, inset by
					// mCornerPadding.
					int w= mCorners[i].getWidth();
					int h= mCorners[i].getHeight();
					switch (i)
					{
					case 0:
						mCornerDstRects[i]= new Rect( mCornerPadding, mCornerPadding, mCornerPadding+w, mCornerPadding+h);
						break;
					case 1:
						mCornerDstRects[i]= new Rect( this.w-w-mCornerPadding, mCornerPadding, this.w-mCornerPadding, mCornerPadding+h);
						break;
					case 2:
						mCornerDstRects[i]= new Rect( this.w-w-mCornerPadding, this.h-h-mCornerPadding, this.w-mCornerPadding, this.h-mCornerPadding);
						break;
					case 3:
						mCornerDstRects[i]= new Rect( mCornerPadding, this.h-h-mCornerPadding, mCornerPadding+w, this.h-mCornerPadding);
						break;
					}
					canvas.drawBitmap( mCorners[i], mCornerSrcRects[i], mCornerDstRects[i], mPaint);
				}
			// Outside the loop w and h are the view fields again, so wider-than-tall buttons get
			// centered text.
			if (w>h) setGravity( Gravity.CENTER);
			super.onDraw( canvas);
		}
	}
	
	private void init( Context context, AttributeSet attrs)
	{
		// retrieve xml parameters
		TypedArray arr = context.obtainStyledAttributes( attrs, R.styleable.IconButton);
		for (int i= 0; i< arr.getIndexCount(); i++)
		{
			int a= arr.getIndex( i);
			switch (a)
			{
			case R.styleable.IconButton_aleph:
				// The aleph attribute sets the icon padding in pixels.
				mIconPadding= arr.getDimensionPixelSize( a, 0);
				break;
			case R.styleable.IconButton_grav:
				// Only the presence of grav matters; its value is ignored and top mode is switched
				// on.
				mGrav= 1;
				break;
			case R.styleable.IconButton_icon:
				int resId= arr.getResourceId( a, 0);
				// A resource id already in idMap reuses its bitmap; otherwise the drawable is
				// rasterized and cached under that id.
				mIcon= (resId!=0)? idMap.get( resId): null;
				if (mIcon==null)
				{
					Drawable x= arr.getDrawable( a);
					mIcon= drawableToBitmap( context, x);
					if (resId!=0) idMap.put( resId, mIcon);
				}
				break;
			}
		}
		arr.recycle();
		// The paint and rects exist only when an icon was found, so a button without one keeps
		// them null.
		if (mIcon!=null)
		{
			// I need to draw myself including icon
			mPaint= new Paint();
			iw= mIcon.getWidth();
			ih= mIcon.getHeight();
			mSrcRect= new Rect( 0, 0, iw, ih);
			mDstRect= new Rect( 0, 0, iw, ih);
		}
	}
	
	public void setIcon( Context context, int resID)
	{ // from resource --> bitmap
		// Each resource id is decoded once and then served from the shared map.
		Bitmap x= idMap.get( resID);
		if (x==null)
		{
			x= BitmapFactory.decodeResource( context.getResources(), resID);
			idMap.put( resID, x);
		}
		setIcon( x);
	}
	
	public void setIcon( Bitmap x)
	{
		mIcon= x;
		if (mIcon!=null)
		{
			iw= mIcon.getWidth();
			ih= mIcon.getHeight();
			mSrcRect= new Rect( 0, 0, iw, ih);
			mDstRect= new Rect( 0, 0, iw, ih);
		}
		invalidate();
	}
	
	public boolean iconNotSet()
	{
		return mIcon== null;
	}
	
	public void setNumIcon( Context context, int resID)
	{
		if (resID!=0)
		{ // from resource --> bitmap
			// The badge is decoded on every call and not cached; passing 0 removes it.
			mNumIcon= BitmapFactory.decodeResource( context.getResources(), resID);
			if (mNumIcon!=null)
			{
				nw= mNumIcon.getWidth();
				nh= mNumIcon.getHeight();
				mNumSrcRect= new Rect( 0, 0, nw, nh);
				mNumDstRect= new Rect( 0, 0, nw, nh);
			}
		}
		else
			mNumIcon= null;
		invalidate();
	}
	
	public static Bitmap drawableToBitmap( Context context, Drawable drawable) 
	{ // cache
		// The cache key is the drawable's hash code widened to long, and the bitmap is drawn at
		// the drawable's intrinsic size in ARGB_8888.
		long hashCode= drawable.hashCode(); 
		Bitmap bitmap= bmpMap.get( hashCode);
		if (bitmap==null)
		{
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(), 
					drawable.getIntrinsicHeight(), 
			        Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap); 
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
			drawable.draw(canvas); 
			bmpMap.put( hashCode, bitmap);
		}
	    return bitmap;
	}
	
	public boolean isIconButton()
	{
		return (mIcon!=null);
	}
	
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds( int left, int top, int right, int bottom) 
	{ // implement compound drawable!
		// Only when an icon is already set and top is non-zero are the ids taken over: top becomes
		// the icon, bottom the badge, and left/right are ignored; otherwise the icon is cleared
		// and Button handles the call.
		if ((mIcon==null)|| (top==0))
		{
			mIcon= null;
			super.setCompoundDrawablesWithIntrinsicBounds( left, top, right, bottom);
		}
		else
		{ // icon AND num icon
			setIcon( getContext(), top);
			setNumIcon( getContext(), bottom);
		}
	};



// set corners			
	public void setCornerBitmaps( Bitmap left0, Bitmap right0, Bitmap right1, Bitmap left1)
	{
		// Argument order maps to top-left, top-right, bottom-right, bottom-left; a null slot is
		// skipped when drawing.
		mCorners= new Bitmap[4];
		mCorners[0]= left0;
		mCorners[1]= right0;
		mCorners[2]= right1;
		mCorners[3]= left1;
		for (int i= 0; i< 4; i++)
		if (mCorners[i]!=null)
		{
			int w= mCorners[i].getWidth();
			int h= mCorners[i].getHeight();
			mCornerSrcRects[i]= new Rect( 0, 0, w, h);
		}
	}
}

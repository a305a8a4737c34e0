package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Animates a view inside a LinearLayout by rewriting its layout height (vertical) or width
 * (horizontal) every frame, from 0 up to the end size on EXPAND or from the end size down on
 * COLLAPSE.
 */
public class ExpandAnimation extends Animation {
    public final static int EXPAND = 0;
    public final static int COLLAPSE = 1;
    private final String TAG = "ExpandAnimation";
    private boolean mDirVertical; // vs. horizontal
    private int mEndHeight; // the target height in pixels
    private int mEndWidth; // the target width in pixels
    private View mView; // the view to expand
    private View m2ndView = null; // another view to make visible
    private int mType; // either EXPAND or COLLAPSE
    private int mPivot = 0; // in percent: 0% = top, 100% = bottom
    private LinearLayout.LayoutParams mLayoutParams; // layout of the view
    private float mLayoutWeight;
    private int mLayoutWidth;
    private int mLayoutHeight;
    private Activity mActivityToFinish = null;
    private ImageView mImageView = null;
    private Bitmap mBmp;
    private boolean mLeftAligned = true;
    private View mViewAfter = null;
    private boolean mAddVerticalCollapse = false;
    public boolean isRunning = false;
    private ListView mListView = null;
    private int mListViewHeaderHeight = 0;
    private Runnable mAfterAnimation = null;
    private int mBitmapScaling = 100;
    public int mCollapsedBGAlpha = 0; // 0 - 255; 0: transparent
    public int mExpandedBGAlpha = 0;
    public float mCollapsedAlpha = 1f; // 0.0 - 1.0; 0.0: transparent
    public float mExpandedAlpha = 1f;

    /************
     * Constructor
     ************/
    public ExpandAnimation(View theView, int newDuration, int type, boolean vertical) {
        mDirVertical = vertical;
        setDuration(newDuration);

        // save original layout parameters
        mView = theView;

        // These sizes are 0 if the view has not been laid out yet. In that case call setHeight or
        // setWidth before starting.
        mEndWidth = mView.getWidth();
        mEndHeight = mView.getHeight();

        // The view's layout params must be LinearLayout.LayoutParams or this cast throws. The
        // original weight and sizes are kept so the last frame can restore the weight.
        mLayoutParams = (LinearLayout.LayoutParams) mView.getLayoutParams();
        mLayoutWeight = mLayoutParams.weight;
        mLayoutWidth = mLayoutParams.width;
        mLayoutHeight = mLayoutParams.height;

        // Called last because it writes into mLayoutParams and uses the end sizes captured above.
        setType(type);
    }

    /************
     * Set animation type: Expand or Collapse
     ************/
    public void setType(int type) {
        mType = type;
        // Weight is zeroed so that the explicit height or width alone decides the size during the
        // animation. A nonzero weight would let the parent stretch the view.
        mLayoutParams.weight = 0;

        if (mDirVertical) {
            if (mType == EXPAND)
                mLayoutParams.height = 0;
            else
                mLayoutParams.height = mEndHeight;
        } else {
            if (mType == EXPAND)
                mLayoutParams.width = 0;
            else
                mLayoutParams.width = mEndWidth;
        }

        // make original view visible
        mView.setVisibility(View.VISIBLE);
        // The second view and the view-after are still null when the constructor calls this.
        // Calling setType again after their setters applies these visibilities.
        if (m2ndView != null)
            m2ndView.setVisibility(View.VISIBLE);
        if (mViewAfter != null)
            mViewAfter.setVisibility(View.GONE);
    }

    /************
     * Set a runnable, that is being executed after the animation.
     ************/
    public void setAfterAnimation(Runnable after) {
        mAfterAnimation = after;
    }

    /************
     * Store an activity related to this animation
     ************/
    public void setActivityToFinish(Activity theActivity) {
        mActivityToFinish = theActivity;
    }

    /************
     * pass an ImageView, that shows a zoom-ed bitmap
     ************/
    public void setImageView(ImageView imgView, Bitmap bmp, boolean leftAligned) {
        mImageView = imgView;
        mBmp = bmp;
        mLeftAligned = leftAligned;
    }

    public void setListView(ListView listView, int headerHeight) {
        mListView = listView;
        mListViewHeaderHeight = headerHeight;
    }

    /************
     * pass another view, that is displayed instead of this view
     ************/
    public void set2ndView(View view) {
        m2ndView = view;
    }

    public void setBitmapScaling(int percent) {
        mBitmapScaling = percent;
    }

    public void addVerticalCollapse(boolean vert) {
        mAddVerticalCollapse = vert;
    }

    /************
     * After finishing the zoom animation, a view is being displayed, replacing the current view.
     * The other view is hidden during the animation.
     */
    public void setViewAfter(View view) {
        mViewAfter = view;
    }

    /*************
     * You can query the height before or during the animation.
     *************/
    public int getHeight() {
        return mView.getHeight();
    }

    public void setPivot(int pivotPercent) {
        mPivot = pivotPercent;
    }

    /************
     * You can change the end height after setting type and duration.
     ************/
    public void setHeight(int height) {
        mEndHeight = height;
    }

    public void setLayoutWeight(float weight) {
        mLayoutWeight = weight;
    }

    public void setHeight(View measureView, View parentView) {
        int height = measureView.getHeight();
        // A height under 50 px is treated as not yet laid out. The view is measured at the
        // parent's exact width with unbounded height, which gives its full content height.
        if (height < 50) {
            measureView.measure(View.MeasureSpec.makeMeasureSpec(parentView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = measureView.getMeasuredHeight();
        }

        mEndHeight = height;
    }

    public int getWidth() {
        return mView.getWidth();
    }

    public void setWidth(int width) {
        mEndWidth = width;
    }

    /************
     * Animation is being invoked until the end or aborted
     ************/
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // set temporary BG color
        if (mExpandedBGAlpha != mCollapsedBGAlpha) {
            // Background alpha is blended linearly. With collapsed 0 and expanded 200, an EXPAND
            // at t = 0.25 gives 50. On the last frame the background becomes fully transparent
            // whatever the end alpha is.
            if (interpolatedTime < 1f) {
                int TmpAlpha;
                if (mType == EXPAND)
                    TmpAlpha = (int) (interpolatedTime * mExpandedBGAlpha + (1f - interpolatedTime) * mCollapsedBGAlpha);
                else
                    TmpAlpha = (int) (interpolatedTime * mCollapsedBGAlpha + (1f - interpolatedTime) * mExpandedBGAlpha);
                mView.setBackgroundColor(Color.argb(TmpAlpha, 0, 0, 0));
            } else {
                mView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        }

        if (mCollapsedAlpha != mExpandedAlpha) {
            float alpha;
            if (mType == EXPAND)
                alpha = interpolatedTime * mExpandedAlpha + (1f - interpolatedTime) * mCollapsedAlpha;
            else
                alpha = interpolatedTime * mCollapsedAlpha + (1f - interpolatedTime) * mExpandedAlpha;
            // Transition alpha is used here, so the view's own alpha property stays untouched.
            mView.setTransitionAlpha(alpha);
        }

        // expanding or collapsing
        if (mDirVertical) {
            // vertical > height
            if (interpolatedTime < 1.0f) {
                isRunning = true;

                // during the transition: both Views could be displayed
                if (m2ndView != null)
                    m2ndView.setVisibility(View.VISIBLE);

                // fill the original layout params to begin with
                if (mType == EXPAND) {
                    // With mEndHeight = 400 and t = 0.25 the height is 100. The int cast
                    // truncates, so the exact end size is set only on the last frame.
                    mLayoutParams.height = (int) (mEndHeight * interpolatedTime);
                    if (mPivot != 0) {
                        // TODO: still testing
                        int LowerEdge = mEndHeight * mPivot / 100;
                        int offset = (int) (LowerEdge * (1f - interpolatedTime));
                        mView.setTop(offset);
                    }
                } else
                    mLayoutParams.height = (int) (mEndHeight * (1.0f - interpolatedTime));
                Log.v(TAG, "endHeight: " + mEndHeight + ", height: " + mLayoutParams.height);
                mView.requestLayout();

                if (mListView != null) {
                    if (mType == EXPAND) {
                        // Scrolls the list back to its first item each frame, offset upward by the
                        // header height.
                        mListView.setSelectionFromTop(0, -mListViewHeaderHeight);
                        mListView.requestLayout();
                    }
                }
            } else {
                // restore original settings for layoutParams
                mLayoutParams.weight = mLayoutWeight;
                if (mType == EXPAND)
                    mLayoutParams.height = mEndHeight;
                else
                    mLayoutParams.height = 0;
                mView.requestLayout();

                if (mType == COLLAPSE) {
                    mView.setVisibility(View.GONE);
                    // restore visibility of the other View
                    if (m2ndView != null)
                        m2ndView.setVisibility(View.VISIBLE);
                } else {
                    if (m2ndView != null) {
                        m2ndView.setVisibility(View.GONE); // avoid double scroll bars
                    }
                }

                // execute another Runnable after the layout is finished
                if (mAfterAnimation != null)
                    mAfterAnimation.run();

                // Cleared only after the after-animation runnable has returned, so that runnable
                // still sees isRunning as true.
                isRunning = false;
            }
        } else {
            // horizontal > width
            if (interpolatedTime < 1.0f) {
                isRunning = true;

                // during the transition: both Views could be displayed
                if (m2ndView != null) // in case of collapsing: this is the main View
                    m2ndView.setVisibility(View.VISIBLE);
                if (mViewAfter != null)
                    mViewAfter.setVisibility(View.GONE);

                // fill the original layout params to begin with
                if (mType == EXPAND)
                    mLayoutParams.width = (int) (mEndWidth * interpolatedTime);
                else
                    mLayoutParams.width = (int) (mEndWidth * (1.0f - interpolatedTime));
                int x = 0;
                if (mImageView != null && mBmp != null) {
                    if (!mLeftAligned)
                        x = mBmp.getWidth() - mLayoutParams.width * mBitmapScaling / 100;
                    // No image is drawn for a negative x or an empty width. The frame is only
                    // logged.
                    if (x < 0 || mLayoutParams.width <= 0)
                        Log.v(TAG, "x: " + x);
                    else {
                        // zoom by creating a bitmap and show it
                        int h = mBmp.getHeight();
                        int w = mLayoutParams.width * mBitmapScaling / 100;
                        if (w > 0 && mImageView.getHeight() > 0 && h > 0) {
                            // A new bitmap is allocated on every frame and handed to the
                            // ImageView.
                            Bitmap bmpCollapse = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            int offset = 0;
                            if (mAddVerticalCollapse) {
                                // Also shrinks the drawn height and centres it vertically. With a
                                // bitmap height of 400 and t = 0.25, h = 300 and offset = 50.
                                h = (int) (bmpCollapse.getHeight() * (1f - interpolatedTime));
                                offset = (bmpCollapse.getHeight() - h) / 2;
                            }

                            Canvas canvas = new Canvas(bmpCollapse);
                            if (mType == EXPAND) {
                                // take the part of the bitmap relevant on the left hand side
                                Rect rectSrc = new Rect(x, 0, mBmp.getWidth(), h);
                                Rect rectDst = new Rect(0, offset, bmpCollapse.getWidth(), h + offset);
                                Paint paint = new Paint();
                                canvas.drawBitmap(mBmp, rectSrc, rectDst, paint);
                            } else
                                canvas.drawBitmap(mBmp, new Rect(x, 0, x + mLayoutParams.width, h), new Rect(0, offset, mLayoutParams.width, h + offset), new Paint());
                            Log.v(TAG, "x: " + x + ", w: " + w);
                            mImageView.setImageBitmap(bmpCollapse);
                        }
                    }
                }
                // Requested after the image work so the new width takes effect this frame.
                mView.requestLayout();
            } else {
                // restore original settings for layoutParams
                mLayoutParams.weight = mLayoutWeight;
                if (mType == EXPAND)
                    mLayoutParams.width = mEndWidth;
                else
                    mLayoutParams.width = 0;
                mView.requestLayout();

                if (mType == COLLAPSE) {
                    // hide the original View, show the zoomed View
                    mView.setVisibility(View.GONE);
                    if (mViewAfter != null) {
                        mViewAfter.setVisibility(View.VISIBLE);
                        if (m2ndView != null)
                            m2ndView.setVisibility(View.GONE); // maybe not restore second ImageView
                    }
                } else {
                    if (m2ndView != null)
                        m2ndView.setVisibility(View.GONE); // avoid double scroll bars
                    if (mViewAfter != null) {
                        mViewAfter.setVisibility(View.VISIBLE);
                        // hide this View: new layout is displayed
                        mView.setVisibility(View.GONE);
                    }
                }

                // execute another Runnable after the layout is finished
                if (mAfterAnimation != null)
                    mAfterAnimation.run();

                // Cleared only after the after-animation runnable has returned.
                isRunning = false;
            }
        }
    }
}

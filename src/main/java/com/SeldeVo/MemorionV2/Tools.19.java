package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for drawing gesture and hot-key badges over views, building icons, converting
 * units and sending email in the background.
 */
public class Tools implements DialogInterface.OnDismissListener {	

	/**
	 * Walks the tree and replaces each qualifying view's background with a badged bitmap. The old
	 * background is saved in sViewBGDrawables, which must already exist. Does nothing below API
	 * 30, because View.hasOnLongClickListeners only exists from there.
	 */
	public static void markAllViewsWithGesturesOrHotKeys(Context context, ViewGroup viewGroup) {
		if (android.os.Build.VERSION.SDK_INT < 30)
			return;
		int numItems = viewGroup.getChildCount();
		Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tap_long_core);
		// Badge is shrunk to two thirds, e.g. 48x48 becomes 32x32.
		bg = Bitmap.createScaledBitmap(bg, bg.getWidth()*2/3, bg.getHeight()*2/3, true);
		for (int i = 0; i < numItems; i++) {
			View view = viewGroup.getChildAt(i);
            int id = view.getId();
            try {
                String resName = context.getResources().getResourceEntryName(id);
                Log.v("markAll", resName);
            } catch (Resources.NotFoundException e) {
                // Views without a resource entry name count as id -1, so a long-click listener
                // alone won't mark them.
                id=-1;
            }
            boolean isLayout = view instanceof ViewGroup;
			if (isLayout) {
                // Children are handled before their parent, so a parent's snapshot already shows
                // their badges.
                markAllViewsWithGesturesOrHotKeys(context, (ViewGroup)view);
			}
			// Zero-sized views have not been laid out yet and cannot be turned into a bitmap, so
			// they are skipped, as are extremely tall ones.
			if (view.getWidth()>0 && view.getHeight()>0 && view.getHeight()<20000 && 
					(view instanceof Button || view instanceof ImageButton || view instanceof ToggleButton || view instanceof TextView || isLayout || view instanceof ImageView || view instanceof ListView || view instanceof WebView)) {
                String hotKey = (String)view.getTag(R.id.hot_key_id);
                int gesture = ((view.hasOnLongClickListeners() && id!=-1) || sExtraGestureViews.contains(id))? 1:0;
				if ( gesture!=0 || hotKey!=null) {
                    // An id in this set is skipped the first time it qualifies and removed, so
                    // only later passes mark it.
                    if (sExtraGestureViewsIgnoreFirst.contains(id)) {
                        sExtraGestureViewsIgnoreFirst.remove(id);
                        continue;
                    }

                    Drawable bgDr = view.getBackground();
                    Tools.sViewBGDrawables.put(view, bgDr);
                    boolean extra = sExtraGestureViewsRight.contains(id);
                    Bitmap bm;
                    if (id == R.id.add_study_button) {
                        // This button gets a blank transparent bitmap instead of a snapshot of
                        // itself.
                        bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bm = createBitmapFromView(view);
                        if (bgDr instanceof StateListDrawable)
                            bgDr = ((StateListDrawable) bgDr).getCurrent();
                        if (bgDr instanceof BitmapDrawable)
                            bm = ((BitmapDrawable) bgDr).getBitmap();
                        if (bm==null)
                            bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        // Canvas only draws into mutable bitmaps, and decoded resource bitmaps are
                        // usually immutable.
                        if (!bm.isMutable())
                            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
                    }
					Canvas canvas = new Canvas(bm);
					Paint pDash;
                    // Inset by one density unit on every side, e.g. 2px at density 2.0.
                    Rect rect = new Rect((int)sDm.density, (int)sDm.density,
                            bm.getWidth()-(int)sDm.density, bm.getHeight()-(int)sDm.density);
					if (id!=R.id.help_button) {
					    // Draw rectangle around the view
					    Paint p = new Paint();
					    p.setStyle(Paint.Style.FILL);
					    p.setColor(Color.BLACK);
                        p.setAlpha(0x20);
					    canvas.drawRect(rect, p);
					    p.setStyle(Paint.Style.STROKE);
					    p.setColor(Color.WHITE);
					    p.setStrokeWidth(1);
					    p.setAlpha(0xc0);
					    canvas.drawRect(rect, p);
					}
                    pDash = new Paint();
					if (gesture!=0) {
						if (!extra)
                            canvas.drawBitmap(bg, sDm.density*3/2, sDm.density*3/2, pDash);
						if (sExtraGestureViewsDouble.contains(id) || extra) {
                            // Second badge on the right unless a visible text34_group sibling exists
                            for (int j = 0; j < numItems; j++) {
                                View v = viewGroup.getChildAt(j);
                                if (v.getId() == R.id.text34_group && v.getVisibility() == View.VISIBLE) {
                                    break;
                                }
                                if (j + 1 == numItems)
                                    canvas.drawBitmap(bg, bm.getWidth() - sDm.density*3/2 - bg.getWidth(), sDm.density*3/2, pDash);
                            }
                        }
					}
					if (hotKey!=null) {
					    Paint p = new Paint();
					    p.setStyle(Paint.Style.FILL);
					    p.setColor(Color.YELLOW);
					    p.setAntiAlias(true);
					    p.setTextSize(bg.getHeight());
                        Rect r = new Rect();
                        p.getTextBounds(hotKey, 0, hotKey.length(), r);
                        // With a right badge, the key is pushed down by the badge height to sit
                        // below it.
                        if (extra)
                            canvas.drawText(hotKey, bm.getWidth()-r.width()-r.height()*4/10, r.height()*12/10+bg.getHeight(), p);
                        else
                            canvas.drawText(hotKey, bm.getWidth()-r.width()-r.height()*4/10, r.height()*12/10, p);
                    }
					view.setBackground(new BitmapDrawable(context.getResources(), bm));
                    // A forced gesture entry is used up once it has been drawn.
                    Tools.sExtraGestureViews.remove(id);
                }
			}
		}
	}

	public static String makeColorString(String text, int color) {
	    float[] hsv = new float[3];
	    Color.colorToHSV(color, hsv);
	    // Hue is 0-360, saturation and value 0-1, e.g. pure red gives "x (  0,  1.00,  1.00)".
	    return String.format("%s (%3.0f,  %3.2f,  %3.2f)\n", text, hsv[0], hsv[1], hsv[2]);
	}
	
	/*  Take the view as parameter then return a bitmap*/
	public static Bitmap createBitmapFromView(View view) {
	    // Needs a prior measure pass. A zero measured size makes createBitmap throw, and the view
	    // is moved to 0,0.
	    view.layout(0, 0,
	    		view.getMeasuredWidth(),
	    		view.getMeasuredHeight());
	    //Define a bitmap with the same size as the view
	    Bitmap returnedBitmap = Bitmap.createBitmap(
	             view.getMeasuredWidth(),
	             view.getMeasuredHeight(),
	            Bitmap.Config.ARGB_8888); // Bitmap.Config.ARGB_8888 makes bitmaps mutable!
	    //Bind a canvas to it
	    Canvas canvas = new Canvas(returnedBitmap);
	    //Get the view's background
	    Drawable bgDrawable = view.getBackground();
	    if (bgDrawable!=null) 
	        //has background drawable, then draw it on the canvas
	        bgDrawable.draw(canvas);
	    // draw the view on the canvas
	    view.draw(canvas);
	    //return the bitmap
	    return returnedBitmap;
	}

	public static DisplayMetrics sDm = new DisplayMetrics();
	public static HashMap<View, Drawable> sViewBGDrawables;
	private static HashSet<Integer> sExtraGestureViews;
    private static HashSet<Integer> sExtraGestureViewsDouble;
    private static HashSet<Integer> sExtraGestureViewsRight;
    private static HashSet<Integer> sExtraGestureViewsIgnoreFirst;

	public static void restoreAllViewBackgrounds() {
		Set<View> keys = sViewBGDrawables.keySet();
		for (View view: keys)
			view.setBackground(sViewBGDrawables.get(view));		
	}
	
	/**
	 * Reaches only children and grandchildren, not deeper levels.
	 */
	public static void enableGroup(LinearLayout group, boolean enable) {
		for (int i=0; i<group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			view.setEnabled(enable);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int j=0; j<viewGroup.getChildCount(); j++) {
					viewGroup.getChildAt(j).setEnabled(enable);
				}
			}
		}
	}

    public static Bitmap mZoomSelectIcon;

    /** Input 0<=fraction<=1
     * Will set the icon for the ImageButton.
     */
    public static void setZoomSelectIcon(ImageButton btn, float fraction, boolean dark) {
        // E.g. a 48px dimension gives w=24, r=12, s=2, d1=7, len=120, y0=30, y1=90, b=5.
        int w = Math.round(btn.getResources().getDimension(R.dimen.functions_top_height))*2/4;
        int r = w/2;
        int s = w/12;  // stroke width
        int d1 = r*8/10 - s;
        int len = w*5;
        int y0 = w+s*3;
        int y1 = len-y0;
        int b = Math.round(2.5f*s);
        // Draw rectangular icon with magnifying glasses symbol with rectangle behind for visibility
        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s);
        p.setAntiAlias(true);
        int col0 = Color.argb(0xa0, dark?0:0xff, dark?0:0xff, dark?0:0xff);
        // Rebuilt when missing or when the dark flag changed. This is read from the mid-left
        // pixel, which the rounded corners don't reach.
        if (Tools.mZoomSelectIcon==null || Tools.mZoomSelectIcon.getPixel(0, len/2)!=col0) {
            Bitmap bm = Tools.mZoomSelectIcon = Bitmap.createBitmap(w, len, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint fill = new Paint();
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(col0);
            canvas.drawRoundRect(0, 0, w, len, r, r, fill);
            // Draw symbol
            canvas.drawCircle(r, r, d1, p);
            canvas.drawCircle(r, len-r, d1, p);
            canvas.drawLine(r, y0, r, y1, p);
            canvas.drawLine(r-b, r, r+b, r, p);
            canvas.drawLine(r, r-b, r, r+b, p);
            canvas.drawLine(r-b, len-r, r+b, len-r, p);
        }
        Bitmap bm = Bitmap.createBitmap(Tools.mZoomSelectIcon);
        Canvas canvas = new Canvas(bm);
        // fraction 0 puts the marker at y1, near the bottom (minus) glass. 1 puts it at y0, near
        // the top (plus) glass. 0.5 gives 60 in the example above.
        float sy = y1 - (y1-y0)*fraction;
        canvas.drawLine(r-s*3, sy, r+s*3, sy, p);
        btn.setImageBitmap(bm);
        btn.setVisibility(View.VISIBLE);
    }

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel, e.g. 10dp at density 2.625 gives 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(float sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    static void genSoundFile(Context context, String language, String sex, String text) {
        // Do nothing.
    }

	/**
	 * Sends one email off the UI thread. The result is 1 on success and 0 on any exception.
	 */
	public static class SendEmailTask extends AsyncTask<Void, Void, Long> {
		Context context;
		String subject, body, sender, from, replyTo, target;
		 
		public void start(Context context, String subject, String body, String sender, String from, String replyTo, String target) {
	    	this.context = context;
	    	this.subject = subject;
	    	this.body = body;
	    	this.sender = sender;
	    	this.from = from;
	    	this.replyTo = replyTo;
	    	this.target = target;
	    	// Runs on the thread pool, so several sends can run in parallel.
	    	this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		@Override
		protected void onPreExecute() {
	        Alerts.shortToast(context, "Preparing email.", Gravity.TOP);
		}
		@Override
		protected Long doInBackground(Void... params) {
			try {
				MailSender mailSender = new MailSender("mailer@mail.example", "YOUR_MAIL_PASSWORD");
				// A null body throws here and is reported as a failure.
				mailSender.sendMail(context, subject, body.replace("\n", "<br>"), sender, from, replyTo, target);
			} catch (Exception e) {
				logProg("subject:" + subject + ", sender:" + sender + ", from:" + from +
						", replyTo: " + replyTo + ", target: " + target);
				handleException(e);
			    return 0l;
			}
			return 1l;
		}
		@Override
		protected void onPostExecute(Long result) {
			try {
	    		String str = result>0? "Email sent." : "Could not send email.";
	    		Alerts.shortToast(context, str, Gravity.TOP);
			} catch (Exception e) {
				handleException(context, null, e);
			}
	    	// Drops the context once the result is shown.
	    	this.context = null;
		}
	}

	public static void toc(Context context, String str) {
	}

    void initPollyClient(Activity activity) {
    }

    static boolean initPolly(Context context) {
        return false;
    }

    static void getVoices() {
    }

    static boolean isBetween(float x, float y, float c) {
        // Strictly between, in either order. The ends are excluded, e.g. (2,2,3) is false.
        return x < y && y < c || c < y && y < x;
    }

    // Xorshift step
    private static int randomizeFamilyId(int id) {
        // Shifts bind tighter than ^, so this is id ^ (id << 13). >> is arithmetic, and 0 maps to
        // 0.
        int x = id ^ id << 13;
        x = x ^ x >> 17;
        return x ^ x << 5;
    }

    public static boolean hasPermissionWriteExternal(Activity activity) {
        return true;
    }
}

package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.TextView;
import java.util.regex.Matcher;

public class Tools implements DialogInterface.OnDismissListener {
	static final int LINK_COLOR= Color.rgb(145, 144, 255);

	static boolean sIsBlackOnWhite= false;

	public static void addAudioVideoPath(Context ctx, Editable editable, TextView tView, int sizePx) {
		String s= editable.toString();

		if (s.contains(".")) {  // any parseable string must contain a .
			try {
				// The matcher is shared static state, and reset binds it to this text before
				// searching.
				Constants.AUDIO_VIDEO_MATCHER.reset(s);
				while (Constants.AUDIO_VIDEO_MATCHER.find()) {
					String audioVideoPath= Constants.AUDIO_VIDEO_MATCHER.group(2) + "." + Constants.AUDIO_VIDEO_MATCHER.group(3);
					// indexOf finds the first occurrence, so a repeated path is marked only there.
					// end is an offset inside the path, which is why the span ends at start + end,
					// before the file name.
					int start= s.indexOf(audioVideoPath);
					int end= audioVideoPath.lastIndexOf('/');

					if (start >= 0 && end >= 0) {
						Drawable d= ctx.getResources().getDrawable(R.drawable.ic_path_link);
						// Multiplying before dividing keeps the aspect ratio in integer
						// arithmetic. For example, a 48x24 drawable with sizePx 30 becomes 60x30.
						d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
						ImageSpan span= new ImageSpan(d);
						editable.setSpan(span, start, start + end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			} catch (Throwable e) {
				Tools.handleException(e);
			}
		}
	}

	public static void addPreviewLinks(Context ctx, Editable editable, boolean color) {
		String s= editable.toString();
		if(s.contains("](")) {
			try {
				Constants.HELP_MATCHER.reset(s);
				while (Constants.HELP_MATCHER.find()) {
					// getIdentifier returns 0 when no string resource has that name.
					int id= ctx.getResources().getIdentifier(Constants.HELP_MATCHER.group(2), "string", ctx.getPackageName());
					// only known string resources and web addresses are treated as links
					if (id != 0 || Constants.HELP_MATCHER.group(2).startsWith("http")) {
						String expr= Constants.HELP_MATCHER.group(0);

						// Identical expressions all resolve to their first occurrence.
						int start= s.indexOf(expr);
						// hide the opening bracket
						editable.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						if (color) {
							// The group(1) length + 1 covers the hidden bracket plus the link
							// text. With group(1) of length 4, indices start to start + 5 are
							// colored, and the rest of expr up to its end is hidden.
							editable.setSpan(new ForegroundColorSpan(LINK_COLOR), start, start + Constants.HELP_MATCHER.group(1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							editable.setSpan(new UnderlineSpan(), start, start + Constants.HELP_MATCHER.group(1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						// hide everything behind the link text
						editable.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), start + Constants.HELP_MATCHER.group(1).length() + 1, start + expr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
	}

	public static String generateSomething() {
		return _ItemListPage.getDefValue() + "CWKJSaUxJsNaGFW3ZVxpkbZA";
	}

	public static void addWwwAndDriveIcon(Context ctx, Editable e, int sizePx) {
		String s= e.toString();

		int from= -1;
		while (true) {
			++from;
			// start= first occurrence of http:// or https://, whichever is found first within the tested string
			int start= s.indexOf("http://", from);
			int sslStart= s.indexOf("https://", from);
			if (start < 0 && sslStart < 0) return;
			if (start < 0) start= sslStart;
			else if (sslStart >= 0) start= Math.min(start, sslStart);

			// Without a known ending and outside the Drive case, end stays at s.length(), so from
			// passes the text and the next round returns.
			int end= s.length();
			int slen= -1;

			for (int len= 0; len < Constants.MMF_ENDINGS.length; ++len) {
				// The earliest ending anywhere at or after start wins, even one behind later text.
				int aend= s.indexOf(Constants.MMF_ENDINGS[len], start);
				if (aend >= 0 && aend < end) {  // check all endings, keep the shortest one
					end= aend;       // remember it
					slen= len;       // set entry indicator
				}
			}

			if (slen >= 0) {  // known ending found
				end= s.lastIndexOf('/', end);  // last occurrence of '/' before the ending

				// MMF_ENDINGS must list the NUM_IMAGE_TYPES image endings first, because only
				// indices at or above that count get an icon.
				if (end > start && slen >= Constants.NUM_IMAGE_TYPES) {  // images get no web link icon
					Drawable d= ctx.getResources().getDrawable(R.drawable.ic_web_link);
					d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
					ImageSpan span= new ImageSpan(d);
					e.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else if (s.substring(start).startsWith("https://drive.google.com")) {
				end= s.indexOf(" ", start);
				int end1= s.indexOf("\n", start);

				if (end > 0) {
					// a short "%..." part behind the space starting with 'w' or 'r' still belongs to the link
					int end7= s.indexOf('%', end);
					// charAt(end + 1) is evaluated only once a '%' has been found behind the
					// space, so that index always exists. For example, a space at 40, 'w' at 41
					// and '%' at 43 give end 44.
					if (end7 > 0 && end7 - end < 6 && (s.charAt(end + 1) == 'w' || s.charAt(end + 1) == 'r')) {
						end= end7 + 1;
					}
				} else {
					end= s.length();
				}
				// A line break ends the link even before a space.
				if (end1 > 0) end= Math.min(end, end1);

				Drawable d= ctx.getResources().getDrawable(R.drawable.ic_button_drive);
				d.setBounds(0, 0, sizePx, sizePx);
				ImageSpan span= new ImageSpan(d);
				e.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// continue searching behind the treated link
			from= end;
		}
	}

	public static void addYouTubeIcon(Context ctx, final EditText e, int sizePx, boolean weblink, ClickableSpan span) {
		Editable editable= e.getEditableText();
		String s= editable.toString();
		Matcher matcher= Constants.YOUTUBE_PATTERN.matcher(s);
		// Icon widths below also double, because they are scaled from sizePx.
		sizePx *= 2; // give the youtube button with double the number of pixels used for the other buttons
		while (matcher.find()) {
			Drawable d= ctx.getResources().getDrawable(R.drawable.youtube);
			d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
			ImageSpan span2= new ImageSpan(d);

			editable.setSpan(span2, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// make the icon clickable
			if (weblink && span != null) {
				e.setTag(R.drawable.youtube, matcher.group());
				// setSpan on a span object that is already attached moves it. With several
				// matches, the clickable span ends up only on the last one, and the tag is
				// overwritten the same way.
				editable.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				e.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	public static void addPathIcon(Context ctx, Editable editable, int sizePx) {
		String s= editable.toString();

		int prevEnd= -1;
		int start;
		// The search restarts behind the previous icon end, which always lies at or after the
		// previous start, so the loop advances.
		while ((start= s.indexOf("file://", prevEnd + 1)) >= 0) {  // for every "file:// into s
			int end= s.length();   // no ending found --> use end of text
			int len= -1;

			for (int aslen= 0; aslen < Constants.MMF_ENDINGS.length; ++aslen) {
				int aend= s.indexOf(Constants.MMF_ENDINGS[aslen], start);
				if (aend >= 0 && aend < end) {  // check all endings, keep the shortest one
					end= aend;       // remember it
					len= aslen;       // set entry indicator
				}
			}

			// The icon covers text only up to the last '/', so the file name stays readable. With
			// no ending found, this is the last '/' in the whole text and no icon is set.
			end= s.lastIndexOf('/', end);  // last occurrence of '/' before the ending

			if (end > prevEnd && len >= Constants.NUM_IMAGE_TYPES) {  // images get no path icon
				Drawable d= ctx.getResources().getDrawable(R.drawable.ic_path_link);
				d.setBounds(0, 0, d.getIntrinsicWidth() * sizePx / d.getIntrinsicHeight(), sizePx);
				ImageSpan span= new ImageSpan(d);
				editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			prevEnd= end;
		}
	}

	public static Bitmap addRedCircleWithNumber(Bitmap bitmap, int noti, int red, boolean large, boolean selected, boolean reducedControlAndEntry) {
		return addRedCircleWithNumber(bitmap, noti, "", red, large, selected, reducedControlAndEntry);
	}

	public static Bitmap addRedCircleWithNumber(Bitmap bitmap, int noti, String txtlead, int red, boolean large, boolean selected, boolean reducedControlAndEntry) {
		// Canvas needs a mutable bitmap. Unless the bitmap is extended below, the caller's bitmap
		// is drawn on and returned.
		Canvas canvas1= new Canvas(bitmap);

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (large) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 255, 255, 255);

		// red packs two values: type = red / 4 and inout = red % 4. For example, red 6 gives type
		// 1 with the marker in the bottom left.
		int type= red / 4;
		int inout= red % 4;
		String s;

		// type 1 and 3 widen the bitmap to the right, type 2 adds room above the picture
		// inout selects the corner of the marker: 0 upper left, 1 upper right, 2 bottom left, 3 bottom right

		if (noti < 1000) s= String.valueOf(noti);
		else s= noti / 1000 + "k";

		// This length is of the number only. It is reassigned after txtlead is prepended.
		int len= s.length();

		Bitmap workingBmp= bitmap;
		Bitmap outputBmp;
		int indentxt= 0;
		int indent1= 0;

		// *************** extend the bitmap

		if (type == 2) {   // extend the bitmap at the top by a quarter of its height
			// hi keeps the original height, so the marker coordinates below are measured from the
			// top of the taller bitmap.
			int extra= hi / 4;
			outputBmp= Bitmap.createBitmap(wi, hi + extra, Bitmap.Config.ARGB_8888);

			Canvas canvas= new Canvas(outputBmp);
			Paint paint= new Paint();
			paint.set(textPaint);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawBitmap(bitmap, 0, extra, paint);

			workingBmp= outputBmp;
			canvas1= new Canvas(outputBmp);
		} else if (type == 1 || type == 3) {   // extend the bitmap to the right by a sufficient number of pixels
			// With hi 70: type 3 gives 23, type 1 gives 14 for one digit and 17 otherwise, and
			// indent1 is 7.
			if (type == 3) indentxt= hi / 3;
			else {
				if (len < 2) indentxt= hi / 5;
				else indentxt= hi * 17 / 70;
			}

			indent1= hi / 10;

			// The bitmap is widened only when it is narrower than hi + indentxt. Otherwise the
			// marker is drawn into the existing width.
			if (wi < hi + indentxt) {
				outputBmp= Bitmap.createBitmap(wi + indentxt, hi, Bitmap.Config.ARGB_8888);

				Canvas canvas= new Canvas(outputBmp);
				Paint paint= new Paint();
				paint.set(textPaint);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawBitmap(bitmap, 0, 0, paint);

				workingBmp= outputBmp;
				canvas1= new Canvas(outputBmp);
			}
		}

		textPaint.setAntiAlias(true);
		String allS= txtlead + s;
		len= allS.length();

		float textSize;
		// Integer fractions of the height: with hi 96 this gives 40, 34 or 30 px.
		if (len < 3 && !reducedControlAndEntry) textSize= hi * 20 / 48;
		else if (len < 4 && !reducedControlAndEntry) textSize= hi * 17 / 48;
		else textSize= hi * 15 / 48;
		textPaint.setTextSize(textSize);

		// CLEAR makes the text erase pixels instead of painting them, so the digits appear as
		// transparent cut-outs through the marker and whatever lies beneath it.
		textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		Paint circlePaint= new Paint();

		if (selected) circlePaint.setARGB(255, 255, sIsBlackOnWhite ? 180 : 240, sIsBlackOnWhite ? 0 : 80);
		else circlePaint.setARGB(255, 230, 0, 0);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);

		Paint paint= new Paint(circlePaint);
		paint.setColor(Color.argb(100, 128, 128, 128));  // create gray shadow 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // copy shadow only when over bitmap, else transparent

		// The shadow is at least one pixel wide, even for tiny bitmaps.
		int shadowX= Math.max(1, hi / 20);
		int outRad;
		if (reducedControlAndEntry) outRad= hi * 3 / 16;
		else outRad= hi / 4;

		// *************** draw circle and text

		float fullWiTx= textPaint.measureText(allS, 0, allS.length());
		// The marker grows from a circle into a pill. With hi 96, outRad is 24, and text 50 px
		// wide gives difTx 26, so the pill is 74 px wide.
		float difTx= Math.max(0, fullWiTx - outRad);  // is positive if the text is wider than the corner radius

		switch (inout) {
			case 0: {   // position upper left corner
				float left1= -shadowX;
				float top1= -shadowX;
				float right1= shadowX + (outRad * 2 + difTx);
				float bottom1= outRad * 2 + shadowX;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= 0;
				float top2= 0;
				float right2= outRad * 2 + difTx;
				float bottom2= outRad * 2;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), outRad + difTx / 2, textSize, textPaint);

				break;
			}

			case 1: {   // position upper right corner
				// The right edge is derived from hi rather than wi, shifted by indentxt - indent1
				// into any added strip.
				float l1= hi - 2 * outRad - difTx;
				float left1= l1 - shadowX + indentxt - indent1;
				float top1= -shadowX;
				float right1= hi + 2 * shadowX + indentxt - indent1;
				float bottom1= outRad * 2 + shadowX;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= l1 + indentxt - indent1;
				float top2= 0;
				float right2= hi + indentxt - indent1;
				float bottom2= outRad * 2;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), hi - outRad - difTx / 2 + indentxt - indent1, textSize, textPaint);

				break;
			}

			case 2: {   // position bottom left corner
				float t1= hi - 2 * outRad;
				float left1= -shadowX;
				float top1= t1 - shadowX;
				float right1= shadowX + (2 * outRad + difTx);
				float bottom1= shadowX + hi;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);    // shadow

				float left2= 0;
				float top2= t1;
				float right2= 2 * outRad + difTx;
				float bottom2= hi;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				// The bottom markers put the baseline at 44/48 of the height.
				canvas1.drawText(allS, 0, allS.length(), difTx / 2 + outRad, hi * 44 / 48, textPaint);

				break;
			}

			case 3: {  // position bottom right corner
				float t1= hi - 2 * outRad;
				float l1= t1 - difTx;
				float left1= l1 - shadowX;
				float top1= t1 - shadowX;
				float right1= shadowX + hi;
				float bottom1= shadowX + hi;

				RectF rect1= new RectF(left1, top1, right1, bottom1);
				canvas1.drawRoundRect(rect1, outRad, outRad, paint);     // shadow

				float left2= l1;
				float top2= t1;
				float right2= hi;
				float bottom2= hi;

				RectF rect2= new RectF(left2, top2, right2, bottom2);
				canvas1.drawRoundRect(rect2, outRad, outRad, circlePaint);

				canvas1.drawText(allS, 0, allS.length(), hi - outRad - difTx / 2, hi * 44 / 48, textPaint);

				break;
			}
		}

		return workingBmp;
	}

	public static Bitmap extentBmpToBottom(Bitmap bitmap, int pixels) {
		// The original image stays at the top, and the added rows lie beneath it.
		Bitmap outputBmp= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(outputBmp);

		Paint paint= new Paint();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return outputBmp;
	}

	public static Bitmap genLinkIcon(Context context, String lStr, boolean left) {

		// decoded resources are immutable, so draw on a mutable copy
		Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_button_bond_general).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas1= new Canvas(bitmap);

		// write the label

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (left) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 220, 220, 220);

		textPaint.setAntiAlias(true);

		textPaint.setTextSize(lStr.length() < 2 ? wi * 28 / 48 : wi * 20 / 48);

		float fullWiTx= textPaint.measureText(lStr, 0, lStr.length());

		int indentX= wi / 12;
		int indentY= hi * 24 / 48;

		// With CENTER alignment, x = half the text width + indentX puts the left edge of the label
		// at indentX, for example 4 px when wi is 48.
		canvas1.drawText(lStr, 0, lStr.length(), fullWiTx / 2 + indentX, indentY, textPaint);

		return bitmap;
	}

	public static Bitmap genLinkIconWeb(Context context, String lStr, boolean left) {
		// The limit -1 keeps trailing empty fields, so "x," yields a second empty field.
		String s[]= lStr.split(",", -1); // no separator: lstr[0]= "+"
		String lstr= s[0];
		String model= s.length > 1 ? s[1] : "";
		boolean first= lstr.equals("\u2295");
		boolean del= lstr.equals("\u2296");

		if (first) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circ_add_blue).copy(Bitmap.Config.ARGB_8888, true);
		if (del) return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_circ_delete).copy(Bitmap.Config.ARGB_8888, true);

		Bitmap bitmap= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_bond_web).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas1= new Canvas(bitmap);

		// write the label

		int hi= bitmap.getHeight();
		int wi= bitmap.getWidth();

		Paint textPaint= new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);

		if (left) textPaint.setARGB(255, 0, 0, 0);
		else textPaint.setARGB(255, 128, 128, 158);

		textPaint.setAntiAlias(true);

		textPaint.setTextSize(first ? wi * 45 / 48 : (lstr.length() < 2 ? (wi * 28 / 48) : (wi * 20 / 48)));

		float fullWiTx= textPaint.measureText(lstr, 0, lstr.length());

		int indentX= wi / 12;
		int indentY= first ? hi * 40 / 48 : hi * 23 / 48;

		canvas1.drawText(lstr, 0, lstr.length(), fullWiTx / 2 + indentX, indentY, textPaint);

		// the second field selects the arrow symbol drawn on the icon

		if (!model.isEmpty()) {
			Path path= new Path();
			Path penPath= new Path();

			int penHeight= hi / 15;
			textPaint.setStrokeWidth(penHeight);

			// Every shape is centred on (3/4 wi, 1/4 hi). Any other first character leaves both
			// paths empty, so nothing extra is drawn.
			switch (model.charAt(0)) {
				case 'A':
				{
					penPath.moveTo(2 * wi / 4, hi * 1 / 4);
					penPath.rLineTo(wi / 2, 0);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					// A step of 0.176 on both axes gives a diagonal of about 0.25 times the side
					// on a square icon, matching the half length of the vertical stroke.
					penPath.rMoveTo(wi * (float) 0.176, hi * (float) 0.176);
					penPath.rLineTo(wi * (float) -0.352, hi * (float) -0.352);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.rLineTo(wi * (float) 0.352, hi * (float) -0.352);
					penPath.moveTo(3 * wi / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case '1':        // one-way to the right
				{
					path.moveTo(wi, hi * 1 / 4);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);
					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * (float) 0.176, -hi * (float) 0.176);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case '2':        //two-way relation
				{
					path.moveTo(wi * 6 / 7, hi * 5 / 12);
					path.rLineTo(wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);

					path.moveTo(wi, hi * 1 / 6);
					path.rLineTo(-wi * 1 / 7, hi * 1 / 7);
					path.rLineTo(0, -hi * 2 / 7);

					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(-wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(-wi * (float) 0.176, -hi * (float) 0.176);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}

				case 'O':
				{
					path.moveTo(wi * 7 / 10, hi * 1 / 4);
					path.rLineTo(-wi * 1 / 6, 1 * hi / 8);
					path.rLineTo(0, -hi * 2 / 8);
					path.close();

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(wi * 1 / 4, 0);
					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);

					penPath.rMoveTo(wi * (float) 0.176, hi * (float) 0.176);
					penPath.lineTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rLineTo(wi * (float) 0.176, -hi * (float) 0.176);

					penPath.moveTo(wi * 3 / 4, hi * 1 / 4);
					penPath.rMoveTo(0, hi * (float) 0.25);
					penPath.rLineTo(0, -hi * (float) 0.50);
					break;
				}
			}

			// The same paint fills the arrow head and then strokes the pen lines with width hi /
			// 15.
			textPaint.setStyle(Paint.Style.FILL);
			canvas1.drawPath(path, textPaint);
			textPaint.setStyle(Paint.Style.STROKE);
			canvas1.drawPath(penPath, textPaint);
		}

		return bitmap;
	}

	public static int genFamilyColor(long familyID) {
		// The masked shifts pack selected bit ranges of familyID into one int before
		// randomizeFamilyId spreads them.
		int withminuschedule= ((int) (familyID >> 28) & ~0xfffff) + ((int) (familyID >> 25) & 0xf8000) + (((int) (familyID >> 22) & 0x7c00)) + (((int) (familyID >> 11) & 0x3e0)) + (((int) (familyID >> 8) & 0x1f));
		int pos= randomizeFamilyId(withminuschedule);

		// The mask caps each channel at 0x7f, and subtracting 0x1000000 sets alpha to 0xff. Any
		// non-zero id then adds 0x20 per channel without carry. For example, pos 0x123456 with a
		// non-zero id gives 0xFF325476.
		return ((pos & 0x7f7f7f) - 0x1000000 + (familyID == 0 ? 0 : 0x202020));
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix= new Matrix();
		matrix.postScale(1, 1);
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

}

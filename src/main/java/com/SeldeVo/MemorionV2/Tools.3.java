package com.SeldeVo.MemorionV2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility methods.
 */
public class Tools implements DialogInterface.OnDismissListener {
	public static boolean sIsLandscape = false;

	private static int sw = -1, rih = -1;

	/**
	 * Draws a colored meter with a smiley icon at its end
	 * @param currentView view whose width is used to size the meter
	 * @param iconId drawable resource id of the icon drawn at the end of the meter
	 * @param correctAnswers how many correct answers there are currently
	 * @param cardCount how many questions are there totally available
	 * @param chartXAdj horizontal icon offset, in percent of the icon width
	 * @param chartYAdj vertical icon offset, in percent of the icon height - positive values go higher
	 * @param smileyType selects how the icon is scaled
	 * @return the final bitmap to draw on the canvas of a view
	 */
	static Bitmap drawProgressMeter(View currentView, int iconId, int correctAnswers, int cardCount, int chartXAdj, int chartYAdj, int smileyType, String[] smileyIds, int smileyXAdj, boolean boxEditView) {
		Bitmap smiley = BitmapFactory.decodeResource(currentView.getContext().getResources(), iconId);

		try {
			// Reference sizes are measured once per process and reused; -1 marks them as not yet
			// read.
			if (sw == -1) {
				sw = BitmapFactory.decodeResource(currentView.getContext().getResources(), R.drawable.ic_smiley_m1).getWidth();
				rih = BitmapFactory.decodeResource(currentView.getContext().getResources(), R.drawable.ic_simple_review).getHeight();
			}

			int smileyW = smiley.getWidth();
			int smileyH = smiley.getHeight();
			int reducedW, reducedH;
			// Heights shrink by type, e.g. a 40x40 icon becomes 40x32 for type 1 and 40x1 for type
			// 3; types 6 to 8 enlarge both sides.
			switch (smileyType) {
				case 1:
					reducedW = smileyW;
					reducedH = smileyH * 8 / 10;
					break;

				case 2:
					reducedW = smileyW;
					reducedH = smileyH * 5 / 10;
					break;

				case 3:
					reducedW = smileyW;
					reducedH = 1;
					break;

				case 4:
					reducedW = smileyW;
					reducedH = smileyH * 5 / 10;
					break;

				case 5:
					reducedW = smileyW;
					reducedH = smileyH * 9 / 10;
					break;

				case 6:
					reducedW = smileyW * 11 / 10;
					reducedH = smileyH * 11 / 10;
					break;

				case 7:
					reducedW = smileyW * 12 / 10;
					reducedH = smileyH * 12 / 10;
					break;

				case 8:
					reducedW = smileyW * 11 / 10;
					reducedH = smileyH * 11 / 10;
					break;

				default:
					reducedW = smileyW;
					reducedH = smileyH;
					break;
			}

			// Types 0 or below draw the decoded bitmap unscaled.
			if (smileyType > 0)
				smiley = Bitmap.createScaledBitmap(smiley, reducedW, reducedH, false);

			int targetX = currentView.getWidth();
			// One and a half review icons high, e.g. rih 40 gives 60, cut to 48 outside the box
			// edit view.
			int targetY = rih * 3 / 2;
			// A view not yet laid out reports width 0, and a zero-sized bitmap cannot be created,
			// so a 10x10 placeholder is returned.
			if (targetY == 0 || targetX == 0)
				return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

			if (!boxEditView)
				targetY = targetY * 8 / 10;
			else if (sIsLandscape) {
				targetY = targetY * 7 / 10;
				targetX = targetX * 4 / 10;
			}

			int outerRad, innerRad, startAngle;
			float endAngle;
			// The radius leaves room for the icon beside and above the dial and never drops below
			// 5 px. E.g. width 400, height 48 and sw 20 give min(160, 18) = 18, and an inner
			// radius of 12.
			outerRad = Math.min(targetX * 9 / 20 - sw, targetY - sw * 15 / 10);
			outerRad = Math.max(outerRad, 5);
			innerRad = outerRad * 7 / 10;

			int x1 = targetX / 2;
			int y1 = targetY - sw * 2 / 3;
			RectF oval = new RectF(x1 - outerRad, y1 - outerRad, x1 + outerRad, y1 + outerRad);
			RectF oval2 = new RectF(x1 - innerRad, y1 - innerRad, x1 + innerRad, y1 + innerRad);
			startAngle = 180;
			// Filled share of the half circle, e.g. 3 of 12 correct gives 45 degrees. cardCount
			// must be above zero; zero makes the integer division below throw, and the catch
			// returns the 10x10 placeholder.
			endAngle = (float) ((double) correctAnswers / cardCount * startAngle);
			Bitmap output = Bitmap.createBitmap(targetX, targetY, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Path path = new Path();
			// Canvas angles run clockwise from three o'clock, so negative angles lie on the upper
			// half. This segment spans from -(180 - endAngle) to 0, the right-hand part of the
			// dial not yet reached; the inner arc runs back to close the ring.
			path.arcTo(oval, -(startAngle - endAngle), startAngle - endAngle, true);
			path.arcTo(oval2, 0, -(startAngle - endAngle));
			// The paints live in static fields and are rebuilt only when the outer radius differs
			// from the previous call, so the gradient centers come from the call that built them.
			if (lastMor != outerRad) {
				meterBg = new Paint();
				meterBg.setStyle(Paint.Style.FILL);
				meterBg.setAlpha(255);
				meterBg.setAntiAlias(true);
				// First stop at the inner edge, second a quarter of the way out through the ring,
				// e.g. outer 18 and inner 12 give 0.667, 0.75 and 1.
				RadialGradient gradient = new RadialGradient((float) (x1 - (outerRad - innerRad) / 2), (float) y1, (float) outerRad,
					new int[] { Color.parseColor("#ff747674"), Color.parseColor("#ff5a5d5a"), Color.parseColor("#ff9d9e9d") },
					new float[] { ((float) innerRad / (float) outerRad), ((float) outerRad + (float) innerRad * 3) / (4 * (float) outerRad), 1 }, Shader.TileMode.MIRROR);
				meterBg.setShader(gradient);
				meterFg = new Paint();
				meterFg.setAntiAlias(true);
				meterFg.setColor(Color.GRAY);
				meterFg.setStyle(Paint.Style.FILL);
				meterFg.setAlpha(255);
				RadialGradient gradient2 = new RadialGradient((float) (x1 - (outerRad - innerRad) / 3), (float) y1, (float) outerRad,
					new int[] { Color.parseColor("#ff107000"), Color.parseColor("#ff109000"), Color.parseColor("#ff30ff10") },
					new float[] { (float) outerRad / 2, ((float) innerRad / (float) outerRad), 1 }, Shader.TileMode.MIRROR);
				meterFg.setShader(gradient2);

				lastMor = (int) outerRad;
			}

			canvas.drawPath(path, meterBg);

			path.reset();
			// The filled part starts at the left end (-180) and sweeps endAngle clockwise, meeting
			// the background segment at the needle angle.
			path.arcTo(oval, -startAngle, endAngle, true);
			path.arcTo(oval2, -(startAngle - endAngle), -endAngle);
			int p = 100 - correctAnswers * 200 / cardCount;
			paint.setColor(Color.argb(255, Math.max(0, p), 100 + 100 * correctAnswers / cardCount, 0));
			canvas.drawPath(path, meterFg);

			path.reset();
			// Needle base half-width is a tenth of the radius and its tip reaches 1.2 radii, e.g.
			// radius 18 gives 1 and 21 px.
			int smiwm = outerRad / 10;
			int smihw = 12 * outerRad / 10;
			// The needle points at the border between filled and remaining arcs, e.g. 45 degrees
			// filled gives 135 degrees; screen y grows downward, hence y1 minus the sine.
			float theta1 = (float) Math.toRadians(startAngle - endAngle);
			// Offsets are percentages of the unscaled icon size, e.g. 10 on a 40 px icon shifts it
			// 4 px.
			int dx = chartXAdj * smileyW / 100;
			int dy = chartYAdj * smileyH / 100;
			// near the start of the meter the needle tip is lifted a little
			int tipDy = 0;
			if (endAngle < 20)
				tipDy = dy / 3;

			path.moveTo((float) (x1 - smiwm * Math.cos(theta1)), (float) (y1    + smiwm * Math.sin(theta1)));
			path.lineTo((float) (x1 - smiwm * Math.cos(theta1 + Math.PI / 2)), (float) (y1 + smiwm * Math.sin(theta1 + Math.PI / 2)));
			// The tip is two points one degree either side of the needle angle, giving it a narrow
			// flat end.
			path.lineTo((float) (x1 + smihw * Math.cos(theta1 - Math.PI / 180)), (float) (y1 - tipDy - smihw * Math.sin(theta1 - Math.PI / 180)));
			path.lineTo((float) (x1 + smihw * Math.cos(theta1 + Math.PI / 180)), (float) (y1 - tipDy - smihw * Math.sin(theta1 + Math.PI / 180)));
			path.lineTo((float) (x1 - smiwm * Math.cos(theta1 - Math.PI / 2)), (float) (y1 + smiwm * Math.sin(theta1 - Math.PI / 2)));
			paint.setColor(Color.LTGRAY);
			canvas.drawPath(path, paint);

			smihw = outerRad + sw / 2;
			// The icon sits half a reference width outside the dial, centered on its scaled size;
			// subtracting smileyH - sw lines up icons taller than the reference, and a positive dy
			// moves it up.
			canvas.drawBitmap(smiley, (float) (x1 + smihw * Math.cos(theta1)) - reducedW / 2 + dx, (float) (y1 - smihw * Math.sin(theta1)) - reducedH / 2 - (smileyH - sw) - dy, paint);

			return output;
		} catch (Exception e) {
			if (smiley != null) {
				logProg("tw: " + currentView.getWidth() + "th: " + currentView.getHeight() + "iw: " + smiley.getWidth() + "ih: " + smiley.getHeight() +
						"sw: " + sw + "rih: " + rih
						);
			} else {
				logProg("iconId: " + iconId);
			}
			handleException(e);
		}

		return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	static Paint meterBg = null, meterFg = null;
	static int lastMor = -1;

	//*** PERMISSION STUFF ***
	static boolean sPermissionGranted = false;

	/**
	 * Follows the chain of base contexts until an Activity turns up; a context that is neither an
	 * Activity nor a wrapper ends the search with null.
	 */
	public static Activity getActivity(Context context) {
		if(context == null)
			return null;

		if(context instanceof ContextWrapper) {
			if(context instanceof Activity)
				return (Activity)context;

			ContextWrapper cw = (ContextWrapper)context;
			return getActivity(cw.getBaseContext());
		}

		return null;
	}

	public static boolean hasPermissionNotification(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermissionRecordAudio(Activity activity) {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean requestPermissionNotification(Activity activity) {
		return requestPermission(activity, 123, Manifest.permission.POST_NOTIFICATIONS, R.string.rationale_for_notifications);
	}

	public static boolean requestPermissionRecordAudio(Activity activity, int rationaleResId) {
		return requestPermission(activity, 123, Manifest.permission.RECORD_AUDIO, rationaleResId);
	}

	public static boolean requestPermissionWriteExternal(Activity activity) {
		return requestPermission(activity, 123, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.warn_need_access_to_flash_for_backups_downloads_share);
	}

	public static boolean requestPermissionWriteExternal(Activity activity, int rationaleId) {
		return requestPermission(activity, 123, Manifest.permission.WRITE_EXTERNAL_STORAGE, rationaleId);
	}

	/**
	 * Returns true only when the permission is already held or the check fails; false means a
	 * request or rationale dialog was started, and the answer arrives later through the activity's
	 * permission callback with requestCode. WRITE_EXTERNAL_STORAGE counts as held without asking.
	 */
	public static boolean requestPermission(final Activity activity, final int requestCode, final String permission, final int rationaleInt) {
		try {
			int permissionCheck
				= permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED
				: ContextCompat.checkSelfPermission(activity, permission);
			// Cleared first so it reflects only this call's check.
			sPermissionGranted = false;
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					// The rationale dialog runs on the UI thread, and the system prompt follows
					// only if the user confirms it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Alerts.sDialogAllowDim = true;
							Alerts.twoButtons(activity, new OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									try {
										if (Alerts.isPositive())
											ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
									} catch (Exception e) { Tools.handleException(e, "permission(inner): " + permission, false); }
								}
							}, rationaleInt, R.string.continue_button, R.string.cancel_button);
						}
					});
					return false;
				} else
					ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
				return false;
			} else
				sPermissionGranted = true;
			return true;
		} catch (Exception e) { handleException(e, "permission(outer): " + permission, false); }
		return true;
	}
	//*** /PERMISSION STUFF ***

	public static int logLineNumber(String mess) {
		tic();
		logProg("-- Called from: " + mess + ", @line: " + ___8drrd3148796d_Xaf());
		return toc();
	}

	// returns the line number of the stack frame two above this method
	private static int ___8drrd3148796d_Xaf() {
		StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		boolean nextIsOneAboveNecessary = false;
		int ret = 1;
		for (StackTraceElement e : stElements) {
			String meth = e.getMethodName();
			int line = e.getLineNumber();
			if (nextIsOneAboveNecessary && ret == 0)
				return line;
			if (nextIsOneAboveNecessary)
				ret--;
			// The frame is found by this method's own name, so renaming it needs this string
			// changed too; frames of getStackTrace itself come first and are passed over. Returns
			// -1 when the frames run out.
			if (meth.equals("___8drrd3148796d_Xaf"))
				nextIsOneAboveNecessary = true;
		}
		return -1;
	}
	
	//**********************************************************************************************************************************************************************
	/**
	 * Produces the search regular expression for a given search 'what' and 'how' params
	 * @param whatToSearch text to search for
	 * @param howToSearch defines search begin and end modes (see array initialization in code)
	 * @param caseSensitive if false, then search is case insensitive
	 * @return the produced pattern to be used with Matcher class for sequential match attempts and results
	 */
	public static Pattern getPatternForSearch(String whatToSearch, int howToSearch, boolean caseSensitive) {
		Pattern ourPattern;
		try {
			// Modes by index: 0 whole text, 1 starts with, 2 anywhere, 3 ends with, 4 word start,
			// 5 whole word. Pattern.quote makes the text literal, e.g. "c.t" in mode 5 matches
			// only the word "c.t".
			String[] regStart = new String[] { "\\A", "\\A", "", "", "\\b", "\\b" };
			String[] regEnd = new String[] { "\\z", "", "", "\\z", "", "\\b" };
			// unknown modes use the search text as a regular expression
			String final2RegEx = whatToSearch;
			if (howToSearch >= 0 && howToSearch < regStart.length)
				final2RegEx = regStart[howToSearch] + Pattern.quote(whatToSearch) + regEnd[howToSearch];
			if (!caseSensitive)
				final2RegEx = "(?i)" + final2RegEx;
			// If compiling fails, the empty pattern is used instead; it matches with zero width at
			// every position.
			ourPattern = Pattern.compile(final2RegEx);
		} catch (Exception e) { ourPattern = Pattern.compile(""); }

		return ourPattern;
	}
	//**********************************************************************************************************************************************************************

	public static long getLongHash(String _str) {
		int mid = _str.length() / 2;
		String lefty = _str.substring(0, mid);
		String righty = _str.substring(mid);
		// Addition binds tighter than the shift, so the two halves' hashes are summed and the sum
		// moved into the upper 32 bits; the lower 32 bits are always zero. An empty string gives
		// 0, a null one throws.
		return (((long) lefty.hashCode()) + ((long) righty.hashCode()) << 32);
	}

	/**
	 * Builds a SpannableStringBuilder out of a String, marking the matches of <code>pattern</code> with <code>BackgroundColorSpan</code> and <code>ForegroundColorSpan</code> instances
	 * @param text String whose content will be processed and turned into a SpannableStringBuilder instance
	 * @param pattern a Pattern instance to match against <code>text</code>
	 * @return the marked SpannableStringBuilder, or the whole <code>text</code> as-is on errors
	 */
	public static SpannableStringBuilder addRegExMarks(String text, Pattern pattern) {
		return addRegExMarks(text, pattern, true);
	}

	public static final int SEARCH_BG_COL = Color.argb(255, 100, 100, 100);
	private static int[] BG_COLS = new int[] { Color.argb(255, 0, 0, 200), Color.argb(255, 0, 150, 0), Color.argb(255, 175, 0, 0) };

	/**
	 * Set to the searched text whenever at least one match was marked; left as it was otherwise.
	 */
	public static String sLastRegExFound = null;

	/**
	 * Builds a SpannableStringBuilder out of a String, marking the matches of <code>pattern</code> with <code>BackgroundColorSpan</code> and <code>ForegroundColorSpan</code> instances
	 * @param text String whose content will be processed and turned into a SpannableStringBuilder instance
	 * @param pattern a Pattern instance to match against <code>text</code>
	 * @param setRelativeBig if true then whole matches are also enlarged by a <code>RelativeSizeSpan</code>
	 * @return the marked SpannableStringBuilder, or the whole <code>text</code> as-is on errors
	 */
	public static SpannableStringBuilder addRegExMarks(String text, Pattern pattern, boolean setRelativeBig) {
		SpannableStringBuilder ssb = null;
		StringBuffer sb = new StringBuffer();
		// Outside the try, so a null text or pattern throws to the caller.
		Matcher m = pattern.matcher(text);
		ArrayList<int[]> poses = new ArrayList<int[]>();
		int idxLastEnd;
		try {
			while (m.find()) {
				int[] boundaries = new int[3];
				idxLastEnd = 0;
				String grpNeedle = m.group();
				// The matched text serves as the replacement string, so a '$' or '\' inside it is
				// read as a group reference or escape; if that throws, the catch returns the text
				// without marks.
				m.appendReplacement(sb, grpNeedle);

				// Because each match is replaced by itself, sb repeats text exactly up to here, so
				// offsets in sb and in text are interchangeable; the group offsets found with
				// text.indexOf below rely on this.
				int thisHaystackPos = sb.length() - grpNeedle.length(); // record occurrence boundaries for whole group search
				boundaries[0] = thisHaystackPos;
				boundaries[1] = sb.length();
				boundaries[2] = SEARCH_BG_COL;

				poses.add(boundaries);
				String grpNeedlePrev = "";
				// Each group is located by searching its text from the end of the previous group,
				// so the first occurrence at or after that point is marked. A group that took no
				// part in the match yields null, which makes indexOf throw and ends in the
				// unmarked fallback.
				for (int grp = 0; grp < m.groupCount(); grp++) {
					grpNeedle = m.group(grp + 1); //get the group number groupIdx...
					thisHaystackPos = text.indexOf(grpNeedle, thisHaystackPos); //from thisHaystackPos and on will find this needle whithin these boundaries...

					if (grp > 0) { // mark the previous group's text again if it lies before this group's match
						int idx = text.indexOf(grpNeedlePrev, idxLastEnd);
						if (idx > 0 && idx + grpNeedlePrev.length() < thisHaystackPos) {
							boundaries = new int[3];
							idxLastEnd = idx + grpNeedlePrev.length();
							boundaries[0] = idx;
							boundaries[1] = idxLastEnd;
							boundaries[2] = BG_COLS[grp % BG_COLS.length] * 2;
							poses.add(boundaries);
						}
					}

					boundaries = new int[3];
					idxLastEnd = thisHaystackPos + grpNeedle.length();
					boundaries[0] = thisHaystackPos;
					boundaries[1] = idxLastEnd;
					boundaries[2] = BG_COLS[grp % BG_COLS.length];
					poses.add(boundaries);
					grpNeedlePrev = grpNeedle;
					thisHaystackPos = idxLastEnd; // the next group is searched after this one
				}
			}
			m.appendTail(sb);

			//***
			int pos1, pos21, bgCol;
			ssb = new SpannableStringBuilder(sb);
			for (int[] idxPair : poses) {
				sLastRegExFound = text;
				pos1 = idxPair[0];
				pos21 = idxPair[1];
				bgCol = idxPair[2];
				// The third entry is compared only against SEARCH_BG_COL to tell whole matches
				// from groups; every entry gets the same yellow background.
				boolean isTotalHighlight = (bgCol == Tools.SEARCH_BG_COL);
				ssb.setSpan(new BackgroundColorSpan(Color.YELLOW), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //doc highlight
				if (isTotalHighlight) {
					if (setRelativeBig)
						ssb.setSpan(new RelativeSizeSpan(1.2f), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //doc scaling
					ssb.setSpan(new ForegroundColorSpan(Color.BLACK), pos1, pos21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// color each returned doc in highlight color
				}
			}
		} catch (Exception e) {
			logProg("text: " + text);
			if (pattern != null)
				logProg("pattern: " + pattern.pattern());
			handleException(e);
			ssb = new SpannableStringBuilder(text);
		}
		
		return ssb;
	}

	// **************************************************************************************************************

	/**
	 * Removes all non-breaking spaces in the provided <code>Strings</code>
	 * @param strings an array of Strings to be checked for non-breaking spaces
	 * @return the check and corrected array
	 */
	static String[] removeFixedSpaces(String[] strings) {
		// Splitting on the joining separator restores the entries only if none contains ":_;";
		// String.split also drops trailing empty strings, so empty entries at the end are lost.
		String tempStr = concatStrings(strings, ":_;");
		// '\u00a0' is non-breaking space
		// '\u0020' is a regular space
		tempStr = tempStr.replace('\u00a0', '\u0020');
		return tempStr.split(":_;");
	}

	/**
	 * Converts a path to a file to use lower case for its extension
	 * @param path to modify if needed
	 * @return new path with lower case extension
	 */
	static String toLowerCaseExt(String path) {
		String ret = path;
		if (ret != null) {
			int i = ret.lastIndexOf('.');
			int j = ret.lastIndexOf('/');
			// i > 0 skips a leading dot and i > j ignores dots in directory names, e.g. "a.b/file"
			// has no extension while "a/Photo.JPG" becomes "a/Photo.jpg".
			if (i > 0 && i > j)
				ret = ret.substring(0, i) + ret.substring(i).toLowerCase(Locale.US);
		}
		return ret;
	}

	/**
	 * Adds an extension to the provided path value, and if the path already has an extension it replaces it with the provided one
	 * @param path to modify if needed
	 * @param extension new extension to add (if not exists) or replace with (if exists)
	 * @return new path with the extension
	 */
	static String enforceExt(String path, String extension) {
		String ret = path;
		if (ret != null) {
			int i = ret.lastIndexOf('.');
			int j = ret.lastIndexOf('/');
			// Only a replaced extension is lowercased; one appended keeps the caller's case, e.g.
			// "notes.TXT" with "Csv" gives "notes.csv" but "notes" gives "notes.Csv".
			if (i > 0 && i > j)
				return ret.substring(0, i + 1) + extension.toLowerCase(Locale.US);
			return ret + "." + extension;
		}
		return ret;
	}

	/**
	 * Parses a path to extract only its 'extension' part (everything after the last dot ['.'])
	 * @param path file path to parse its extension
	 * @return extension in lower case or empty String if none
	 */
	static String getExt(String path) {
		String ret = "";
		if (path != null) {
			int i = path.lastIndexOf('.');
			int j = path.lastIndexOf('/');
			// "archive.tar.gz" gives "gz".
			if (i > 0 && i > j)
				ret = path.substring(i + 1).toLowerCase(Locale.US);
		}
		return ret;
	}

	/**
	 * Parses a path to extract only its 'file name' part (everything after the last slash ['/'])
	 * @param path file path to parse
	 * @return file name or empty String if path is null
	 */
	static String getFileName(String path) {
		String ret = "";
		// Without a slash the whole path is returned; a trailing slash gives an empty name.
		if (path != null)
			ret = path.substring(path.lastIndexOf('/') + 1);
		return ret;
	}

	// **************************************

	/**
	 * Evaluates the conditional parts of a mapping string
	 * @param text the string to be parsed for the condition(s)
	 * @param fields the field contents tested by the conditions
	 * @param tags the tags tested by Tags conditions
	 * @param insert if true then [FieldN] placeholders are first replaced with the field contents
	 * @param ignorePlacement selects the side tested by isFrontSide and isBackSide conditions
	 * @return the evaluated and trimmed string
	 */
	public static String parseCond(String text, String[] fields, String tags, boolean insert, boolean ignorePlacement) {
		StringBuffer resBuf = new StringBuffer();
		try {
			// Placeholders are filled first, so field contents become part of the text the
			// conditions are parsed from.
			if (insert) {
				for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++)
					text = text.replace("[Field" + (fieldIdx + 1) + "]", fields[fieldIdx]);
			}

			Matcher matcher = Constants.PATTERN_HAS_CONDITIONAL_MAPPING.matcher(text);
			while (matcher.find()) {
				String hasCond = matcher.group(1);
				boolean preferAbsenceCond = (hasCond.charAt(0) == '#');
				String condInside = matcher.group(2);
				String valueTrue = matcher.group(3);
				String valueFalse = matcher.group(6);
				// The else part is optional; without it a failed condition leaves nothing.
				if (valueFalse == null)
					valueFalse = "";

				// The true value is kept when the '#' flag and the tested state agree: without
				// '#', isFrontSide needs ignorePlacement false, isBackSide needs it true, and Tags
				// or a field must be empty; '#' inverts each.
				String replacement = valueTrue;
				if (condInside.equals("isFrontSide")) {
					if ((!preferAbsenceCond || !ignorePlacement) && (preferAbsenceCond || ignorePlacement))
						replacement = valueFalse;
				} else if (condInside.equals("isBackSide")) {
					if ((!preferAbsenceCond || ignorePlacement) && (preferAbsenceCond || !ignorePlacement))
						replacement = valueFalse;
				} else if (condInside.equals("Tags")) {
					if ((!preferAbsenceCond || tags.isEmpty()) && (preferAbsenceCond || !tags.isEmpty()))
						replacement = valueFalse;
				} else {
					// Any other name is read as five characters followed by a 1-based field
					// number; a non-number or out-of-range index throws, and the catch keeps the
					// text unevaluated.
					int fieldIdx = Integer.parseInt(condInside.substring(5));
					fieldIdx--;
					if ((!preferAbsenceCond || fields[fieldIdx].isEmpty()) && (preferAbsenceCond || !fields[fieldIdx].isEmpty()))
						replacement = valueFalse;
				}

				// appends inner contents
				matcher.appendReplacement(resBuf, replacement);
			}

			// appends after inner contents, and sets text to result when done
			matcher.appendTail(resBuf);
			text = resBuf.toString();

		} catch (Exception e) {
			logProg("mapField: " + text + ", fields: " + concatStringsCheckNulls(fields, "++") + ", insertFields: " + insert);
			handleException(e, false);
			// On failure the text after placeholder insertion is returned trimmed, and a note is
			// added to the transaction result.
			CardTopNode.sTransactionResult += "\nEvaluating conditional insert failed for a card\n";
		}

		return text.trim();
	}

	public static boolean hasAnyCond(String[] strings) {
		boolean ret = false;
		for (String str : strings) {
			Matcher m = Constants.PATTERN_HAS_CONDITIONAL_MAPPING.matcher(str);
			if (m.find()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Retrieves the save string of a theme
	 * @param cardDbase a CardDatabase instance to read the Theme from
	 * @param themeLang key of the Theme to use
	 * @param add256Tabs passed on to TMElem.generateSaveString
	 * @return the Theme's save string, or empty String if it is not found
	 */
	public static String generateThemeSaveString(CardDatabase cardDbase, String themeLang, boolean add256Tabs) {
		String ret = "";
		// Themes are loaded on first use; a missing key gives an empty string.
		cardDbase.readAllThemesFromDatabaseIfNotExist();
		TMElem currTheme = cardDbase.mThemeList.getItem(themeLang);
		if (currTheme != null)
			ret = currTheme.generateSaveString(add256Tabs);
		return ret;
	}

	public static String generateMappingSaveString(CardDatabase cardDbase, String typeLang, boolean add256Tabs) {
		String ret = "";
		cardDbase.readAllMappingsFromDatabaseIfNotExist();
		TMElem currMapping = cardDbase.mMappingList.getItem(typeLang);
		if (currMapping != null)
			ret = currMapping.generateSaveString(add256Tabs);
		return ret;
	}

	/**
	 * Mode 4 or supportedCV names the field after the additional language unless that is empty or
	 * the "none" string; otherwise mode 2 gives "Extra1" and the rest "Article" or "Unused" by
	 * language.
	 */
	public static String get3rdFieldName(Context context, int this_mode, boolean supportedCV, String lang, String sAdditionalLang) {
		String retName;
		if (this_mode != 4 && !supportedCV) {
			boolean hasArticle = _ItemListPage.sHasArticleField.contains(lang);
			if (this_mode != 2) {
				if (hasArticle)
					retName = "Article";
				else
					retName = "Unused";
			} else
				retName = "Extra1";
		} else {
			if (!sAdditionalLang.equals(context.getString(R.string.none)) && !sAdditionalLang.isEmpty()) {
				retName = getLangLong(sAdditionalLang);
			} else {
				retName = "3rd Lang.";
			}
		}
		return retName;
	}

}

package com.SeldeVo.MemorionV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.IconMarginSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;
import java.util.Locale;

public class Tools implements DialogInterface.OnDismissListener
{
	public static DisplayMetrics sDm = new DisplayMetrics();

	public static boolean[] appendBooleans(boolean[] a, boolean[] b)
	{
		boolean[] r = new boolean[a.length + b.length];
		for (int i=0;i<a.length; i++)
		{
			r[i] = a[i];
		}
		for (int i=0;i<b.length; i++)
		{
			r[i+a.length] = b[i];
		}
		return r;
	}

	public static Boolean[] appendBooleans(Boolean[] a, Boolean[] b)
	{
		Boolean[] r = new Boolean[a.length + b.length];
		for (int i=0;i<a.length; i++)
		{
			r[i] = a[i];
		}
		for (int i=0;i<b.length; i++)
		{
			r[i+a.length] = b[i];
		}
		return r;
	}

	public static boolean[] appendBooleans(boolean[] list, boolean value) {
		int len = list.length;
		boolean[] r = new boolean[len + 1];
		for (int i=0; i < len; i++) {
			r[i] = list[i];
		}
		r[len] = value;
		return r;
	}

	/**
	 * Prepends value, unlike the other overloads, which append.
	 */
	public static Boolean[] appendBooleans(Boolean value, Boolean[] list) {
		int len = list.length;
		Boolean[] r = new Boolean[len + 1];
		for (int i=0; i < len; i++) {
			r[i+1] = list[i];
		}
		r[0] = value;
		return r;
	}

	public static int countTrueValues(boolean[] b) {
		int n = 0;
		for (int i=0; i<b.length; i++) {
			if (b[i])
				n++;
		}
		return n;
	}

	public static int countOccurrences(String source, char charToFind) {
		int count = 0;
		for (int i=0; i<source.length(); i++) {
			if (source.charAt(i) == charToFind)
				count++;
		}
		return count;

	}

	public static int countOccurrences(String source, String subString) {
		// An empty substring would divide by zero, so it counts as 0.
		if (subString.isEmpty()) {
			return 0;
		}
		// Counts non-overlapping matches from the left: "aaaa" with "aa" loses 4 characters, 4/2 =
		// 2.
		int lengthWithOccurrences = source.length();
		int lengthWithoutOccurrences = source.replace(subString, "").length();
		return ((lengthWithOccurrences - lengthWithoutOccurrences) / subString.length());
	}

	public static int nNonEmptyLines(String text) {
		// Splits on runs of non-newline text. With limit -1 trailing pieces are kept, so pieces
		// minus one equals the number of runs. "a\n\nb" gives 3 pieces, so 2; "" gives 0.
		String regex = "[^\\n]+";
		return text.split(regex, -1).length - 1;
	}

	/**
	 * Builds a new array; elements are shared, not copied.
	 */
	public static String [] reverseStringVector(String [] source)
	{
		int len = source.length;
		String [] dest = new String[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static SpannableStringBuilder [] reverseSpannableStringBuilderVector(SpannableStringBuilder [] source)
	{
		int len = source.length;
		SpannableStringBuilder [] dest = new SpannableStringBuilder[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static boolean [] reverseBooleanVector(boolean [] source)
	{
		int len = source.length;
		boolean [] dest = new boolean[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}

	public static int [] reverseIntVector(int [] source)
	{
		int len = source.length;
		int [] dest = new int[len];
	    for(int i=len-1, j=0; i>=0; i--, j++)
	    {
	    	dest[i] = source[j];
	    }
		return dest;
	}


    public static int[] appendInts(int[] a, int[] b)
    {
        int[] r = new int[a.length + b.length];
        for (int i=0;i<a.length; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+a.length] = b[i];
        }
        return r;
    }

    /**
     * startPos must lie within 0..a.length. a=[1,2,3], b=[9], startPos 1 gives [1,9,2,3].
     */
    public static int[] insertInts(int[] a, int[] b, int startPos)
    {
        int[] r = new int[a.length + b.length];
        for (int i=0; i<startPos; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+startPos] = b[i];
        }
        for (int i=startPos; i<a.length; i++)
        {
            r[i+b.length] = a[i];
        }
        return r;
    }

    public static int [] insertInt(int [] input, int insertValue, int position) {
		int len = input.length;
		int [] output = new int[len + 1];
		for (int i=0; i < position; i++) {
			output[i] = input[i];
		}
		output[position] = insertValue;
		for (int i=position; i < len; i++) {
			output[i+1] = input[i];
		}
		return output;
	}

    /**
     * Rows are shared with a and b, not copied.
     */
    public static int[][] append2DInts(int[][] a, int[][] b)
    {
        int[][] r = new int[a.length + b.length][];
        for (int i=0;i<a.length; i++)
        {
            r[i] = a[i];
        }
        for (int i=0;i<b.length; i++)
        {
            r[i+a.length] = b[i];
        }
        return r;
    }

    public static int[] appendIntNTimes(int[] list, int value, int n) {
		int len = list.length;
		int[] r = new int[len + n];
		for (int i=0; i < len; i++) {
			r[i] = list[i];
		}
		for (int i=0; i < n; i++) {
			r[i+len] = value;
		}
		return r;
	}

    public static int[] appendInts(int[] list, int value)
    {
        int len = list.length;
        int[] r = new int[len + 1];
        for (int i=0; i < len; i++) {
            r[i] = list[i];
        }
        r[len] = value;
        return r;
    }

    public static int[] appendInts(int value, int[] list) {
        int len = list.length;
        int[] r = new int[len + 1];
        r[0] = value;
        for (int i=0; i < len; i++) {
            r[i+1] = list[i];
        }
        return r;
    }

    public static int [] removeInt(int [] source, int index)
	{
		int newindex=0;
		int insindex=0;
		// A negative index returns the same array, not a copy.
		if (index < 0) return source;
		int [] result = new int[source.length-1];
		for (insindex=0; insindex <= source.length-1; insindex++)
		{
			if (insindex != index)  // do not insert index row
			{
				result[newindex] = source[insindex];
				newindex++;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first match, or -1.
	 */
	public static int findInInts(int[] cardids, int cardid) {
		int i = -1;
		for (int n=0; n < cardids.length; n++) {
			if (cardids[n] == cardid) {
				i = n;
				break;
			}
		}
		return i;
	}

    public static int [] removeIntValue(int [] source, int value)
    {
		// Removes only the first occurrence. When value is absent, the same array is returned.
		int index = findInInts(source, value);
		if (index < 0) return source;

        int newindex=0;
        int insindex=0;
        int [] result = new int[source.length-1];
        for (insindex=0; insindex <= source.length-1; insindex++)
        {
            if (insindex != index)  // do not insert index row
            {
                result[newindex] = source[insindex];
                newindex++;
            }
        }
        return result;
    }

	/**
	 * Linear scan, not a binary search: returns the index just before the first element from index
	 * 1 on that is greater than key. It returns -1 when no such element exists, including when key
	 * is at or above the last element or the array has fewer than two elements.
	 */
	public static int findBinary(int [] source, int key) {
		int retVal = -1;
		int len = source.length;

		for (int i=1; i<len; i++) {
			if (source[i] > key) {
				retVal = i-1;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Expects source sorted ascending. On a miss it returns the index of the largest element below
	 * key, or -1 when key is below every element. Example: [10,20,30] with key 25 ends at mid 2
	 * with 30 > 25, so it returns 1.
	 */
	public static int searchBinary(int [] source, int key) {
		int low = 0;
		int high = source.length - 1;
		int mid = 0;

		while (low <= high) {
			mid = (high + low) >> 1;
			int t = source[mid];
			if (t == key) {
				return mid;
			}
			else if (t > key) {
				high = mid - 1;
			}
			else {
				low = mid + 1;
			}
		}

		if (key >= source[mid]) {
			return mid;
		}
		else {
			return mid - 1;
		}
	}

	/**
	 * Matches on the start of the long language name, so variants with a suffix also count.
	 */
	static boolean canHave2ndScript(String langShort) {
		if (langShort.startsWith("Arabic")) return true;
		if (langShort.startsWith("Chinese")) return true;
		if (langShort.startsWith("Hindi")) return true;
		if (langShort.startsWith("Korean")) return true;
		if (langShort.startsWith("Nepali")) return true;
		if (langShort.startsWith("Russian")) return true;
		if (langShort.startsWith("Serbian")) return true;
		return false;
	}

	static CharSequence addUserModeIcon(Context context, String input, boolean asTitle, boolean asSmallImage, boolean grayscale) {
		CharSequence csInput = input;
		return addUserModeIcon(context, csInput, asTitle, asSmallImage, null, null, 0, grayscale);
	}

	static CharSequence addUserModeIcon(Context context, CharSequence input, boolean asTitle, boolean asSmallImage) {
		return addUserModeIcon(context, input, asTitle, asSmallImage, null, null, 0, false);
	}

	static CharSequence addUserModeIcon(Context context, CharSequence input, boolean asTitle, boolean asSmallImage, AlertDialog.Builder adb, TextView tv, int imgId, boolean grayscale) {
		String uri = "";
		int masterImageId = 0;
		int id = 0;
		int offset = 7;
		Bitmap bmp = null;
		String line = input.toString();
		
		SpannableStringBuilder sb = new SpannableStringBuilder(input);
		// All these prefixes are four characters. The small size takes precedence over the title
		// size.
		if (line.startsWith("[BM]")) masterImageId = (asSmallImage) ? R.drawable.ic_beginner_small : (asTitle) ? R.drawable.ic_beginner_large : R.drawable.ic_button_beginner;
		else if (line.startsWith("[AM]")) masterImageId = (asSmallImage) ? R.drawable.ic_advanced_small : (asTitle) ? R.drawable.ic_advanced_large : R.drawable.ic_button_advanced;
		else if (line.startsWith("[EM]")) masterImageId = (asSmallImage) ? R.drawable.ic_expert_small : (asTitle) ? R.drawable.ic_expert_large : R.drawable.ic_button_expert;
		else if (line.startsWith("{qq}")) masterImageId = (asSmallImage) ? R.drawable.ic_help_small : (asTitle) ? R.drawable.ic_action_help_large : R.drawable.ic_action_help;
		else if (line.startsWith("[* ]")) masterImageId = (asSmallImage) ? R.drawable.ic_bullet_small : (asTitle) ? R.drawable.ic_button_bullet : R.drawable.ic_bullet_large;
		else if (line.startsWith("[  ]")) masterImageId = R.drawable.ic_button_empty;
		else if (line.startsWith("[[")) {
			// An "[[name]] " prefix is only handled when tv is null. The drawable is looked up by
			// the text from index 4 up to "]] ", the prefix is stripped and the small image size
			// is forced.
			int pos = line.indexOf("]] ");
			boolean internalUri = (pos>0) && (tv == null);

			if (pos > 0) {
				int m = 4, n = pos;  // drawable name ends right before "]] "
				if (internalUri) {
					uri = line.substring(m,n);
					imgId = context.getResources().getIdentifier(uri,"drawable",context.getPackageName());
					sb.delete(0, pos +3);  // drop the "[[...]] " prefix
					asSmallImage = true;
				}
			}
		}
		if (masterImageId != 0)
		{
			ImageSpan span;
			if (asSmallImage && grayscale) {
				bmp = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), masterImageId));
				span = new ImageSpan(context, bmp);
			} else
				span = new ImageSpan(context, masterImageId);
			if (asTitle) {
				sb.delete(0, 4);
				// Without an icon of its own, the mode image becomes the dialog icon or the left
				// drawable of tv.
				if ((imgId == 0 || imgId == R.drawable.ic_dialog_info) && adb != null) {
					if (tv == null) {
						// in dialog without text view use master image as icon
						if (adb != null)
							adb.setIcon(masterImageId);
					} else {
						// with text view show master image on the left
						tv.setCompoundDrawablesWithIntrinsicBounds(masterImageId, 0, 0, 0);
					}
				}
				// icon set: use imgId on start, masterImageId on end
				else {
					if (tv == null) {
						// in dialog without text view append the master image after the title
						sb.append("  ");
						sb.setSpan(span,
								sb.length() - 1, sb.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (adb != null) adb.setIcon(imgId);
					} else if (grayscale) {
						Bitmap imgIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), imgId));
						BitmapDrawable topIcon = new BitmapDrawable(context.getResources(), imgIcon);
						Bitmap xMarkIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), masterImageId));
						BitmapDrawable bottomIcon = new BitmapDrawable(context.getResources(), xMarkIcon);
						tv.setCompoundDrawablesWithIntrinsicBounds(
								topIcon, null, bottomIcon, null);
					}
					else tv.setCompoundDrawablesWithIntrinsicBounds(
							imgId, 0, masterImageId, 0);
				}
			}
			else {
				line = sb.toString();
				// Strips the four-character bracket prefix plus the character after it. A "{qq}"
				// prefix does not start with "[" and is kept.
				if (line.startsWith("[") && line.charAt(3) == ']') sb.delete(0, 5);  // remove icon prefix
				bmp = BitmapFactory.decodeResource(context.getResources(), masterImageId);
				// The margin is in dp scaled by sDm.density. sDm starts unfilled, so it has to be
				// set up before these spans are built.
				sb.setSpan(new IconMarginSpan(bmp, (int) (offset * sDm.density)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		else if (imgId != 0) {
			if (tv == null) {  // no text view: show the image as margin icon of the text
				bmp = BitmapFactory.decodeResource(context.getResources(), imgId);
				if (asSmallImage) {
					// Shrinks to 20/28 of the size, multiplying before dividing: 56x56 becomes
					// 40x40.
					bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() *20/28, bmp.getHeight() *20/28, false);
					if (grayscale) bmp = darkenStrongBitmap(bmp);
				}
				offset = 10;
				sb.setSpan(new IconMarginSpan(bmp, (int) (offset * sDm.density)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			else if (tv != null) {
				if (grayscale) {
					Bitmap imgIcon = darkenStrongBitmap(BitmapFactory.decodeResource(context.getResources(), imgId));
					BitmapDrawable topIcon = new BitmapDrawable(context.getResources(), imgIcon);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							topIcon, null, null, null);
				}
				else
					tv.setCompoundDrawablesWithIntrinsicBounds(
							imgId, 0, 0, 0);
			}
		}

		line = sb.toString();
		
		// Only the first "[new]" is covered by an icon; its 5 characters stay in the text under
		// the image. The same applies to the 8 characters of "[update]".
		if ((id=line.indexOf("[new]"))>=0) {
			sb.setSpan(new ImageSpan(context, R.drawable.ic_new_help),
	                   id, id+5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if ((id=line.indexOf("[update]"))>=0) {
			sb.setSpan(new ImageSpan(context, R.drawable.ic_update_help),
	                   id, id+8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Only acts when the start marker sits after index 0. The text from the end of the start
		// marker up to the last end marker becomes 0.8 size and italic.
		if ((id=line.indexOf(Alerts.TRANSLATION_START_MARKER))>0) {
			int id2=id+Alerts.TRANSLATION_START_MARKER.length();
			if ((id=line.lastIndexOf(Alerts.TRANSLATION_END_MARKER))>0) {
				sb.setSpan(new RelativeSizeSpan(0.8f), id2, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.ITALIC), id2, id, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The later end marker is deleted before the earlier start marker is replaced, so
				// the index id2 still points into unshifted text. The spans set above move with
				// these edits.
				sb.delete(id, id+Alerts.TRANSLATION_START_MARKER.length());

				// The start marker becomes a line break; lines beginning with "-" and a
				// non-breaking space get three spaces of indent after it.
				if (line.startsWith("-\u00a0")) sb.replace(id2-Alerts.TRANSLATION_START_MARKER.length(), id2, "\n   ");
				else sb.replace(id2-Alerts.TRANSLATION_START_MARKER.length(), id2, "\n");
			}
		}

		return sb;
	}

	static CharSequence[] handleSmallLinesBeforeAndAfter(CharSequence [] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			String line = input[i].toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(input[i]);

			// The leading spacer and the character after it are drawn at half size. A trailing
			// spacer is drawn at 0.3 size.
			if (line.startsWith("\u00A0 \u00A0")) {
				sb.setSpan(new RelativeSizeSpan(0.5f),0,4,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (line.endsWith("\u00A0 \u00A0")) {
				sb.setSpan(new RelativeSizeSpan(0.3f),line.length()-3,line.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			output[i] = sb;
		}
		return output;
	}

	static CharSequence[] addUserModeIcon(Context context, CharSequence[] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			output[i] = addUserModeIcon(context, input[i], false, true);
		}
		return output;
	}

	static CharSequence[] htlmFrom(Context context, String[] input) {
		CharSequence [] output = new CharSequence[input.length];
		for (int i=0; i < input.length; i++) {
			output[i] = Html.fromHtml(input[i]);
		}
		return output;
	}

    public static String getLangShortForTranslation(ContextWrapper mContext) {
        String retVal = "";

        if (null == Settings.sNativeLanguage || Settings.sNativeLanguage.isEmpty()) {
            Settings.getNativeLanguage(mContext);
        }

        // Returns "de" only when the short code of the native language starts with "de", otherwise
        // "".
        try {
            String lang = getLangShort(Settings.sNativeLanguage).toLowerCase(Locale.US).substring(0,2);
            if (lang.equals("de")) retVal = lang;
        }
        catch (Exception e) {
            // Reached when the native language has no short code of at least two letters. The
            // native language is then set from the device language, including the legacy codes
            // "iw" and "in". A match in sLanguageGetLongName overrides the fixed mappings above.
            // Errors here are dropped and "" is returned.
            try {
                logProg("Native Language: " + Settings.sNativeLanguage);
                String deviceLang = Locale.getDefault().getLanguage();
                logProg("Device Language: " + deviceLang);
                Settings.mContext = mContext;
                if (deviceLang.toLowerCase(Locale.US).equals("pt")) Settings.setNativeLanguage("Portuguese (Pt)");
                if (deviceLang.toLowerCase(Locale.US).equals("zh")) Settings.setNativeLanguage("Chinese (Zh-CN)");
                if (deviceLang.toLowerCase(Locale.US).equals("en")) Settings.setNativeLanguage("English (En)");
                if (deviceLang.toLowerCase(Locale.US).equals("iw")) Settings.setNativeLanguage("Hebrew (He)");
                if (deviceLang.toLowerCase(Locale.US).equals("in")) Settings.setNativeLanguage("Indonesian (Id)");
                if (deviceLang.toLowerCase(Locale.US).equals("uz")) Settings.setNativeLanguage("Uzbek (Uz)");

				String longName = _ItemListPage.sLanguageGetLongName.get(deviceLang.toLowerCase(Locale.US));
				if (null != longName) Settings.setNativeLanguage(longName);
				else handleException(e);
            }
            catch (Exception exc) {
            }
            return retVal;
        }
        return retVal;
    }

    public static String getLangShortLower(String lang) {
        return getLangShort(lang).toLowerCase(Locale.US);
    }

    public static String getLangShort(String lang) {
        String result = "";

        // Returns the text between the first "(" and the first ")". Returns "" when "(" is missing
        // or at index 0. "Portuguese (Pt)" gives "Pt".
        int start = lang.indexOf('(');
        int end = lang.indexOf(')');
        if (start > 0) {
            result = lang.substring(start + 1, end);
        }
        return result;
    }

    public static String getLangLong(String lang) {
        return getLangLong(lang, true);
    }

    public static String getLangLong(String lang, boolean hasDefault) {
        int n = lang.indexOf('(');
        // Drops the character before "(": "English (En)" gives "English".
        if (n > 0) return lang.substring(0, n - 1);
        else return hasDefault ? "Language" : "";
    }

}

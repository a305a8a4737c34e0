package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

/**
 * A node of the Quizlet page: the search results, the subscribed authors, one author's sets, or
 * the downloaded sets. Its items are QuizletItems. Nothing of it is saved.
 */
public class QuizletCat extends ListCat {
	/** set once the sets of this node have been fetched from the web service */
	public boolean isValid = false;

	public QuizletCat(ListCat parent, String name) {
		super(parent, name);
	}

	/**
	 * Position of the set with this Quizlet id among the items, or -1.
	 */
	public int findItemWithId(String id) {
		for (int i = 0; i < items.size(); i++)
			if (((QuizletItem) items.get(i)).id.equals(id))
				return i;
		return -1;
	}

	@Override
	public CharSequence genListText(Context context) {
		SpannableStringBuilder output = new SpannableStringBuilder(" ").append(name);
		output.setSpan(new RelativeSizeSpan(1.5f), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return Tools.addIconsCurly(context, output, 0);
	}

	@Override
	public CharSequence genListExtra(Context context) {
		return isValid ? String.valueOf(items.size()) : "";
	}

	@Override
	public String generateSaveString() {
		return "";
	}

	@Override
	public boolean analyseSavedString(String s) {
		return false;
	}

	@Override
	public int extractFromStrings(String[] presets, int line) {
		return line;
	}
}

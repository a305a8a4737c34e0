package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One Quizlet set as the web service lists it, and once previewed or downloaded also its cards.
 * isReverse and hasImageInQuestion are the user's choices of how its cards are shown and taken
 * over.
 */
public class QuizletItem extends ListItem {
	public String id = "";
	public String author = "";
	public String description = "";
	public String keywords = "";	// subjects, separated by ','
	public String languages = "";	// language codes of terms and definitions, separated by ','
	public int termCount = 0;
	public boolean hasImages = false;
	public boolean hasTextDefinitions = false;
	public ArrayList<QuizletCardItem> cards = new ArrayList<QuizletCardItem>();
	/** definition as question and term as answer */
	public boolean isReverse = false;
	/** the card image goes with the question, otherwise with the answer */
	public boolean hasImageInQuestion = false;

	public QuizletItem(ListCat parent) {
		super(parent);
	}

	/**
	 * A copy with its own card list, so clearing the cards of one leaves the other's alone.
	 */
	@Override
	public QuizletItem clone() {
		QuizletItem item = new QuizletItem(parent);
		copyTo(item);
		item.id = id;
		item.author = author;
		item.description = description;
		item.keywords = keywords;
		item.languages = languages;
		item.termCount = termCount;
		item.hasImages = hasImages;
		item.hasTextDefinitions = hasTextDefinitions;
		item.cards = new ArrayList<QuizletCardItem>(cards);
		item.isReverse = isReverse;
		item.hasImageInQuestion = hasImageInQuestion;
		return item;
	}

	/** Escapes the text as received, keeping the <br> that stands for each of its line breaks. */
	private static String htmlEncode(String text) {
		return TextUtils.htmlEncode(text).replace("&lt;br&gt;", "<br>");
	}

	@Override
	public CharSequence genListText(Context context) {
		StringBuilder sb = new StringBuilder("<big><b>").append(htmlEncode(name)).append("</b></big><br>");
		if (!description.equals(""))
			sb.append("<small>").append(htmlEncode(description)).append("</small><br>");
		sb.append("Author: <i><b>").append(htmlEncode(author)).append("</b></i>");
		if (!keywords.equals(""))
			sb.append("<br><small>Keywords: <b>").append(htmlEncode(keywords)).append("</b></small>");
		if (!languages.equals(""))
			sb.append("<br><small>Languages: ").append(languages).append("</small>");
		return Tools.addIconsCurly(context, new SpannableStringBuilder(Html.fromHtml(sb.toString())), 0);
	}

	@Override
	public CharSequence genListExtra(Context context) {
		return termCount + " Cards" + (hasImages ? "\nImages" : "");
	}

	@Override
	public CharSequence getPreview() {
		return mPreviewText;
	}

	/** The preview, the set's cards, is HTML and is fetched from the web service. */
	@Override
	public boolean hasPreview() {
		return true;
	}

	@Override
	public boolean hasHtmlPreview() {
		return true;
	}

	@Override
	public boolean usePreviewTask() {
		return true;
	}

	@Override
	public String generateSaveString() {
		return "";
	}

	@Override
	public boolean analyseSavedString(String s) {
		return false;
	}
}

package com.SeldeVo.MemorionV2;

import android.content.Context;

/**
 * One card of a Quizlet set: term, definition and the address of its image ("" for none), the
 * texts as HTML. How it is shown follows the choices of its set, itemParent.
 */
public class QuizletCardItem extends ListItem {
	public String term = "";
	public String definition = "";
	public String url = "";
	public QuizletItem itemParent;

	public QuizletCardItem(ListCat parent, QuizletItem itemParent) {
		super(parent);
		this.itemParent = itemParent;
	}

	/**
	 * The card as HTML: the question in bold, then the answer. The set's isReverse swaps term and
	 * definition, its hasImageInQuestion puts the image under the question instead of the answer.
	 */
	@Override
	public CharSequence genListText(Context context) {
		boolean reverse = itemParent != null && itemParent.isReverse;
		boolean imageInQuestion = itemParent != null && itemParent.hasImageInQuestion;
		String image = url.equals("") ? "" : "<br/><img src=\"" + url + "\" style=\"max-width:50%\"/>";
		StringBuilder sb = new StringBuilder("<b>").append(reverse ? definition : term).append("</b>");
		if (imageInQuestion)
			sb.append(image);
		sb.append("<br/>").append(reverse ? term : definition);
		if (!imageInQuestion)
			sb.append(image);
		return sb.toString();
	}

	@Override
	public CharSequence genListExtra(Context context) {
		return "";
	}

	@Override
	public CharSequence getPreview() {
		return "";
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

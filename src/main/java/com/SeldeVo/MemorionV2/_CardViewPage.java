package com.SeldeVo.MemorionV2;

import android.view.View;
import android.view.animation.Animation;

import java.util.HashMap;

/**
 * State shared by the views that show a card: how taps on the card view are handled (set by
 * Card while it formats a card), the conjugation link templates, and the hooks that the type-it
 * keyboard and the gender buttons call back.
 */
public class _CardViewPage implements Animation.AnimationListener {
	private static final String TAG = "CardViewPage";

	/**
	 * Language name (as the nodes store it, e.g. "Spanish (Es)") to the path of its conjugation
	 * page below "https://www.verbix.com/webverbix/". "xxx" stands for the URL-encoded verb. A
	 * language without an entry has no conjugation link. Filled by fillConjugates.
	 */
	public static final HashMap<String, String> VERBIX_HASHMAP = new HashMap<String, String>();

	/**
	 * Percentage of the card height, counted from the bottom, in which a tap turns the card. Card
	 * sets 80 for every card and 20 when the card shows play buttons.
	 */
	public static int sCardTapBottom = 80;
	/**
	 * The card holds its own clickable content (video, template tag), so a tap on the card view
	 * does not turn it.
	 */
	public static boolean sSupressCardViewTap = false;
	/**
	 * The card holds buttons (sound, hint); a tap on the card view is handled only after a short
	 * delay, so that a button press comes first.
	 */
	public static boolean sDelayCardViewTap = false;
	/**
	 * The card template asks that cursor keys reach the card's script only with shift held.
	 */
	public static boolean sJavaCursorsRequireShift = false;
	/**
	 * Set when Card added an automatic hint label to the question.
	 */
	public static boolean sAutoHintLbl = false;

	/**
	 * A key view of the type-it keyboard that is animated out; it is hidden when the animation
	 * ends.
	 */
	public View mViewToInvisibleAfterAnimation = null;

	/**
	 * Fills VERBIX_HASHMAP once: the conjugator's languages (plus Russian) map to the page of
	 * their English name; Brazilian uses the Portuguese conjugation.
	 */
	public static void fillConjugates() {
		synchronized (VERBIX_HASHMAP) {
			if (!VERBIX_HASHMAP.isEmpty()) return;
			for (String language : _ConjugatorPage.LANGUAGES_CARDS) {
				VERBIX_HASHMAP.put(language, Tools.getLangLong(language) + "/xxx");
			}
			VERBIX_HASHMAP.put("Russian (Ru)", "Russian/xxx");
			VERBIX_HASHMAP.put("Brazilian (Pt-BR)", "Portuguese/xxx");
		}
	}

	/**
	 * The typed answer is complete: the key still waiting for its exit animation and the given
	 * keyboard view (none with null) are hidden, and taps on the card view turn the card again.
	 */
	public void displayTypeIt(View keyboardView) {
		if (mViewToInvisibleAfterAnimation != null) {
			mViewToInvisibleAfterAnimation.setVisibility(View.INVISIBLE);
			mViewToInvisibleAfterAnimation = null;
		}
		if (keyboardView != null) keyboardView.setVisibility(View.GONE);
		sSupressCardViewTap = false;
		sDelayCardViewTap = false;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (mViewToInvisibleAfterAnimation != null) {
			mViewToInvisibleAfterAnimation.setVisibility(View.INVISIBLE);
			mViewToInvisibleAfterAnimation = null;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}

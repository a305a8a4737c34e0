package com.SeldeVo.MemorionV2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.WebView;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Card {

	public int cardIdx;
	public String itemPath;
	public String nodeName;
	public String parentName;
	public String level1Name;
	public String tags;
	public String[] itemPathElems;
	public int dayCommitted;
	public static long randSeed = 0;
	private CardDatabase mDatabase;
	private String mCardRandomList;
	public int dayLastReview;
	public int dayNextReview;
	public int currInt;
	public int prevInt;
	public int currDiff;
	public int prevDiff;
	public int recalls;
	public int lapses;
	public String answerHist;
	public int isInStudy;
	public int lastGrade;
	public int dayMatured;
	public int dayEstablished;

	public static ArrayList<String> sClickableLinks;
	private ArrayList<String> mLinksToLoad;
	private WebView mWebView;
	public String mLastFormattedText;

	public int answerMode;
	public int learningLevel;
	public int cardFlags;
	public String[] fields;

	/**
	 * Entries in answerHist are ";"-separated, each "R" or "S"/count/sessionId/seconds. The entry
	 * for this session and kind gets its count raised by one, or is appended. An empty answerHist
	 * splits to one empty item, which never matches, so it gets the first entry with no leading
	 * ";".
	 */
	public void incStudyInHist(int seconds, long cumulTime, boolean isReview) {
		String[] answerHistArray = answerHist.split(";");
		int i = -1;
		int[] g_s = new int[] { 0, 0 };
		String str = null;
		String[] answerHistItemArray = null;
		String sessionId = String.valueOf(seconds);
		for (i = 0; i < answerHistArray.length; i++) {
			answerHistItemArray = answerHistArray[i].split("/");
			if (answerHistItemArray.length > 2) {
				if (answerHistItemArray[0].equals(isReview ? "R" : "S")) {
					if (answerHistItemArray[2].equals(sessionId)) {
						g_s[0] = Integer.parseInt(answerHistItemArray[1]);
						if (answerHistItemArray.length > 3) {
							g_s[1] = Integer.parseInt(answerHistItemArray[3]);
						}
						break; // stops the loop with 'i' at the matching entry
					}
				}
			}
		}
		if (i == answerHistArray.length) {
			i = -1; // no matching entry found
		}
		if (i >= 0) {
			answerHistItemArray[1] = String.valueOf(g_s[0] + 1);
			if (answerHistItemArray.length > 3) {
				// Milliseconds are rounded to the nearest second: 1499 adds 1, 1500 adds 2.
				answerHistItemArray[3] = String.valueOf(g_s[1] + (cumulTime + 500) / 1000);
			}
			str = Tools.concatStrings(answerHistItemArray, "/");
			answerHistArray[i] = str;
			answerHist = Tools.concatStrings(answerHistArray, ";");
		} else {
			// answerHist was empty before, or studySession (or reviewSession)
			// not found in answerHist
			if (!answerHist.equals("")) {
				answerHist += ";";
			}
			answerHist += makeAnswerHistStudy(sessionId, cumulTime, isReview);
		}
	}

	/**
	 * Example: sessionId "42", cumulTime 2600, isReview true gives "R/1/42/3".
	 */
	public static String makeAnswerHistStudy(String sessionId, long cumulTime, boolean isReview) {
		return (isReview ? "R" : "S") + "/1/" + sessionId + "/" + (cumulTime + 500) / 1000;
	}

	/**
	 * getTime() is scaled by 86400, so it is taken in days and nextTime is in seconds. The chosen
	 * repeat delay is then added.
	 */
	public static int appendNextTime() {
		int nextTime = (int) (CardDatabase.getTime() * (double) (24 * 3600))
				+ Constants.DELAY_FOR_REPEAT[Settings.sDelayDuration];
		String prevTime;
		String nextTimeStr = String.valueOf(nextTime);
		// sNextDelays is tab-separated. With no tab, lastIndexOf gives -1, so prevTime is the
		// whole string.
		prevTime = Settings.sNextDelays.substring(Settings.sNextDelays.lastIndexOf((char) 9) + 1, Settings.sNextDelays.length());
		if (!Settings.sNextDelays.equals(""))
			if (!prevTime.equals(nextTimeStr)) {
				nextTimeStr = Settings.sNextDelays + "\t" + nextTimeStr;
			}
		Settings.setNextDelays(nextTimeStr);
		return nextTime;
	}

	/**
	 * fields must hold at least 8 non-null strings. This also holds for the other 8-field loops
	 * below.
	 */
	public boolean isEmpty() {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals("")) {
				return false;
			}
		}
		return true;
	}

	public void eraseFields() {
		for (int i = 0; i < 8; i++) {
			fields[i] = "";
		}
	}

	/**
	 * Tags, answerMode and learningLevel count as well as fields. Progress values are not
	 * compared.
	 */
	public boolean hasDifferentFieldsOrProps(Card aCard) {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals(aCard.fields[i])) {
				return true;
			}
		}
		if ((!tags.equals(aCard.tags))
				|| (answerMode != aCard.answerMode) || (learningLevel != aCard.learningLevel)) {
			return true;
		}
		return false;
	}

	public void copyFieldsFrom(Card sourceCard) {
		// This makes a separate array, so a later swapFieldsWith on this card leaves sourceCard's
		// array as it was.
		fields = sourceCard.fields.clone();
	}

	public void swapFieldsWith(Card aCard) {
		String str;
		for (int i = 0; i < 8; i++) {
			str = fields[i];
			fields[i] = aCard.fields[i];
			aCard.fields[i] = str;
		}
	}

	public boolean areFieldsEqual(Card aCard) {
		for (int i = 0; i < 8; i++) {
			if (!fields[i].equals(aCard.fields[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only scheduling and history are copied. Fields, tags and modes stay as they are.
	 */
	public void copyProgressFrom(Card sourceCard) {
		dayCommitted = sourceCard.dayCommitted;
		dayLastReview = sourceCard.dayLastReview;
		dayNextReview = sourceCard.dayNextReview;
		currInt = sourceCard.currInt;
		prevInt = sourceCard.prevInt;
		currDiff = sourceCard.currDiff;
		prevDiff = sourceCard.prevDiff;
		recalls = sourceCard.recalls;
		lapses = sourceCard.lapses;
		isInStudy = sourceCard.isInStudy;
		lastGrade = sourceCard.lastGrade;
		dayMatured = sourceCard.dayMatured;
		dayEstablished = sourceCard.dayEstablished;
		answerHist = sourceCard.answerHist;
	}

	public static long genIdFromFields(String[] fields) {
		long id = 0;
		if (fields != null) {
			if (fields.length >= 2) {
				// fields[0]'s hash fills the high 32 bits. fields[1]'s hash is added
				// sign-extended, so a negative hash lowers the high word by one. With fewer than
				// two fields, or null, the result is 0.
				id = ((long) (fields[0].hashCode()) << 32) + fields[1].hashCode();
			}
			// Field i is shifted left by 4*(i-1) bits: field 2 by 4, field 3 by 8.
			for (int i = 2; i < fields.length; i++)
				id += ((long) (fields[i].hashCode())) << 4 * (i - 1);
		}
		return id;
	}

	/**
	 * Both overloads ignore their argument and draw from the shared random sequence.
	 */
	public static long genRandomId(String[] fields)
	{
		return randomLongNumber();
	}

	public static long genRandomId(String itemPath) {
		return randomLongNumber();
	}

	/**
	 * randSeed must be nonzero before randomLongNumber is used, because a xorshift of zero stays
	 * zero.
	 */
	public static long initRandom() {
		randSeed += System.nanoTime();
		return randSeed;
	}

	/**
	 * randSeed is static, so every card advances one shared sequence.
	 */
	public static long randomLongNumber() {

		// xorshift step; zero is never returned
		randSeed ^= (randSeed << 13);
		randSeed ^= (randSeed >> 7);
		randSeed ^= (randSeed << 17);
		if (randSeed == 0) {
			randomLongNumber();
		}
		return randSeed;
	}

	public void setItemPath(String ItemPath) {
		itemPath = ItemPath;
		// The limit -1 keeps empty parts. "/A/B" gives level1Name "A", parentName "A", nodeName
		// "B". "A/B/" gives nodeName "".
		itemPathElems = itemPath.split("/", -1);
		nodeName = itemPathElems[itemPathElems.length - 1];
		parentName = itemPathElems.length > 1 ? itemPathElems[itemPathElems.length - 2] : "";
		level1Name = itemPathElems.length > 1 ? itemPathElems[1] : "";
	}

	/**
	 * Only texts starting with LW, DC or VX are changed. Flags are comma-separated before "<OrG>",
	 * and "<EnG>" starts a later section. Only the first MOD flag is rewritten to "MOD<day>-c".
	 */
	public static String setModFlag(String text, String[] card) {
		String[] texts;
		String[] orgTexts;
		String[] textParts;
		String[] textPart;
		int modDate;
		try {
			if (text.startsWith("LW") || text.startsWith("DC") || text.startsWith("VX")) {
				if (text.indexOf("MOD") >= 0) {
					texts = text.split("<EnG>", -1);
					orgTexts = texts[0].split("<OrG>", -1);
					textParts = orgTexts[0].split(",", -1);
					for (int i = 0; i < textParts.length; i++) {
						if (textParts[i].startsWith("MOD")) {
							textPart = textParts[i].split("-", -1);
							// A non-numeric day throws here before text is reassigned, so the
							// input text is returned unchanged.
							modDate = Integer.parseInt(textPart[0].substring(3));
							// A day of 0 is replaced by today.
							if (modDate == 0) {
								modDate = (int) CardDatabase.getTodayAsDay();
							}
							textParts[i] = "MOD" + modDate + "-c";
							break;
						}
					}
					text = Tools.concatStrings(textParts, ",");
					if (orgTexts.length > 1) {
						text += "<OrG>" + orgTexts[1];
					} else {
						if ((card != null) && (card[0] != null) && (card[1] != null) && (card[2] != null)) {
							text += "<OrG>" + Tools.concatStrings(card, "\t");
						}
					}
					if (texts.length > 1) {
						text += "<EnG>" + texts[1];
					}
				} else {
					text += "," + "MOD" + CardDatabase.getTodayAsDay() + "-c";
					text += "<OrG>" + Tools.concatStrings(card, "\t");
				}
			}
		} catch (NumberFormatException e) {
			Tools.handleException(e);
		}
		return text;
	}

	/**
	 * A negative answerMode means the value is inherited from the parent node.
	 */
	public int getAnswerMode(CardNode parent) {
		return answerMode >= 0 ? answerMode : parent.getAnswerMode();
	}

	public boolean isAnswerModeInherited() {
		return (answerMode < 0);
	}

	public int getLearningLevel(CardNode parent) {
		// The parent level is a bit mask. Only its highest set bit is kept: 0b0110 becomes 0b0100.
		int retVal = (int) ((learningLevel >= 0) ? learningLevel : Integer.highestOneBit(parent.getLearningLevel()));
		return retVal;
	}

	public boolean isLearningLevelInherited() {
		return (learningLevel < 0);
	}

	/**
	 * Returns the 1-based index of the lowest set bit, or 0 if none is set within
	 * LEARNING_LEVEL_BITS. For example, 4 gives 3 and 6 gives 2.
	 */
	public static int getLearningLevelIdx(int learningLevel) {
		int learningLevelIdx;
		for (int i = 0, lvl = 1; i < (int) Constants.LEARNING_LEVEL_BITS; lvl <<= 1, i++) {
			if ((learningLevel & lvl) != 0) {
				// match at lowest set bit
				learningLevelIdx = i + 1;
				return learningLevelIdx;
			}
		}
		return 0;

	}

	/**
	 * Because the test is "> 0", givenFlag must be 0 to 30.
	 */
	public boolean getCardFlag(int givenFlag) {
		int flagBit = 1 << givenFlag;
		return ((cardFlags & flagBit) > 0);
	}

	public void setCardFlag(int givenFlag, boolean flagState) {
		int flagBit = 1 << givenFlag;
		cardFlags = flagState ? cardFlags | flagBit : cardFlags & ~flagBit;
	}

	public boolean inCramMode() {
		// 0x200 is the 512 that setCramMode adds.
		return ((isInStudy & 0x200) != 0);
	}

	public boolean isCrammable() {
		// A card can be crammed if it is not in study, not suspended, and either not yet due or
		// never scheduled (-1).
		return ((isInStudy == 0)
				&& ((dayNextReview > CardDatabase.getTodayAsDay()) || (dayNextReview == -1)) && (dayCommitted >= -1));
	}

	public boolean isActivated() {
		return (dayCommitted >= -1);
	}

	public boolean isDue() {
		return ((dayNextReview <= CardDatabase.getTodayAsDay()) && (dayCommitted >= -1));
	}

	public void setCramMode(boolean cramMode) {
		if (cramMode != inCramMode()) {
			// Asking for cram mode on a card that cannot be crammed clears isInStudy instead.
			isInStudy = cramMode && isCrammable() ? CardNode.constIsInStudy() + 512 : 0;
			rewriteCard(mDatabase.getWritableDatabase(), 2);
		}
	}

	public boolean isSuspended() {
		return (dayCommitted < -1);
	}

	public void setSuspended(boolean isSuspended) {
		if (isSuspended != isSuspended()) {
			// x -> -3 - x is its own inverse: 100 becomes -103 and then 100 again, and -1 becomes
			// -2. So any value of -1 or more maps below -1, which isSuspended tests.
			dayCommitted = -3 - dayCommitted;
			dayNextReview = -3 - dayNextReview;
			rewriteCard(mDatabase.getWritableDatabase(), 2);
		}
	}

	private class LinkSpaceItem {
		int cardIdx;
		int currInt;
		int dayLastReview;
		int dayNextReview;
		/**
		 * The *Org copies keep the constructor values for comparison with later changes.
		 */
		int currIntOrg;
		int dayLastReviewOrg;
		int dayNextReviewOrg;
		String linkText;
		boolean hasChanged = false;

		public LinkSpaceItem(int CardIdx, int CurrInt, int DayLastReview, int DayNextReview, String LinkText) {
			cardIdx = CardIdx;
			currInt = CurrInt;
			dayLastReview = DayLastReview;
			dayNextReview = DayNextReview;
			currIntOrg = CurrInt;
			dayLastReviewOrg = DayLastReview;
			dayNextReviewOrg = DayNextReview;
			linkText = LinkText;
		}

	}

	private class AdvTextBockContainer {
		AnnotateImage annotateImage;
		boolean hasMerMaid;

		public AdvTextBockContainer() {
			annotateImage = null;
			hasMerMaid = false;
		}

	}

	private class WebLinkDownloadTask extends AsyncTask<String, Integer, Long> {
		private boolean mSearchOk = false;

		@Override
		protected void onPreExecute() {

		}

		public void start(String URL) {
			String[] URLs = new String[] { URL };
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URLs);
		}

		@Override
		protected Long doInBackground(String... params) {
			int result;
			String item;
			String currLink;
			String currDestin;
			String newSrc;

			boolean isImage;
			boolean isVideo;

			int start, i;
			int end;
			// Each item is "link\tdestination\tkey". The list is consumed from the front.
			while (mLinksToLoad.size() > 0) {
				item = mLinksToLoad.get(0);
				String[] itemSplit = item.split("\t", -1);
				currLink = itemSplit[0];
				currDestin = itemSplit[1];
				if (currLink.startsWith("http://memorion/")) {
					currLink = "https://www.downloads.example/media/LA/" + currLink.substring(16);
				}
				isImage = false;
				for (i = 0; i < Constants.NUM_IMAGE_TYPES; i++) {
					isImage |= currDestin.endsWith(Constants.MMF_ENDINGS[i]);
				}
				isVideo = false;
				// In MMF_ENDINGS, video endings come after the image and sound endings.
				i = Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES;
				for (; i < Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES; i++) {
					isVideo |= currDestin.endsWith(Constants.MMF_ENDINGS[i]);
				}
				result = -2; // SD card not writable or download failed
				if (FileIo.getSdState(false)) {
					// a failed download (-1) is retried once with the other protocol
					boolean infLoopPrevent = false;
					// infLoopPrevent toggles each pass, so there are at most two attempts.
					do {
						try {
							result = FileIo.downloadFileFromUrl(currLink, currDestin, 5, isImage, false);
							if (result == -1) {
								if (currLink.startsWith("https")) {
									currLink = "http" + currLink.substring(5);
								} else {
									currLink = "https" + currLink.substring(4);
								}
							}
						} catch (IOException e) {
							result = -2;
							break;
						}
						if (result != -1) {
							break;
						}
						infLoopPrevent = !infLoopPrevent;
					} while (infLoopPrevent);
				}
				// The text is patched only when the item's key is still a line of mCardRandomList.
				if (Tools.findInStrings(mCardRandomList.split("\n", -1), itemSplit[2]) >= 0) {
					start = mLastFormattedText.indexOf("file:///android_asset/Icons/loading.gif");
					// 39 is the length of the placeholder URL. Each pass replaces the first
					// remaining placeholder, so items must come in placeholder order.
					end = start + 39;
					if (start > 0) {
						newSrc = "file:///android_asset/Icons/EmptyLine.png";
						if (result == 0) {
							if (isImage) {
								BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
								sizeOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(currDestin, sizeOptions);
								// the decoded bitmap is null because of
								// inJustDecodeBounds=true but out* variables have
								// been set.
								int origWidth = sizeOptions.outWidth;
								int origHeight = sizeOptions.outHeight;
								int scaledWidth;
								int scaledHeight;
								int limitedScaling;

								if ((origWidth > 1100) || (origHeight > 1100)) {

									if (currDestin.matches(".*\\.(png|jpg|jpeg|webp)$")) { // only scale raster images
										// This is a per-mille factor that brings the longer side
										// to about 1000 px: 2000x1500 gives 500, so the image
										// becomes 1000x750.
										limitedScaling = Math.min(1000000 / origWidth, 1000000 / origHeight);

										scaledWidth = origWidth * limitedScaling / 1000;
										scaledHeight = limitedScaling * origHeight / 1000;
										Bitmap scaled_down = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(currDestin), scaledWidth,
												scaledHeight, false);
										// Scale down the image.
										FileOutputStream out;
										try {
											out = new FileOutputStream(currDestin);
											scaled_down.compress(
													Tools.getExt(currDestin).equals("png") ? Bitmap.CompressFormat.PNG : Tools.getExt(
															currDestin).equals("webp") ? Bitmap.CompressFormat.WEBP
															: Bitmap.CompressFormat.JPEG, 80, out);
										} catch (FileNotFoundException e) {
											Tools.handleException(e);
										}
									}
								}
								newSrc = "file://" + currDestin;
							} else {
								if (isVideo) {
									newSrc = "file://" + currDestin;
								} else {
									// replace the whole image tag by a play button
									end = mLastFormattedText.indexOf("/>", start) + 2;
									start = mLastFormattedText.lastIndexOf("<img src=\"", start);
									int soundButtonNumber;
									// The index is taken before add, so clickOnPlayN matches
									// sClickableLinks entry N.
									soundButtonNumber = sClickableLinks.size();
									newSrc = "<a id=\"soundButton" + soundButtonNumber + "\" ontouchstart=\"window.demo.onTouchStart()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + soundButtonNumber + "()\">";
									newSrc += "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"12%\"/></a>";
									sClickableLinks.add(currLink);

								}
							}

						} else if (Settings.isExpertMode) {
							switch (result) {
							case -2:
								newSrc = "file:///android_asset/Icons/CannotWriteToSdCard.png";
								break;
							case -3:
								newSrc = "file:///android_asset/Icons/InvalidImageFormat.png";
								break;
							case -4:
								newSrc = "file:///android_asset/Icons/ReturnsHTML.png";
								break;
							default:
								break;
							}
						}

						try {
							mLastFormattedText = mLastFormattedText.substring(0, start) + newSrc
									+ mLastFormattedText.substring(end);
						} catch (Exception e) {
							Tools.logProg("loadedOK: " + result);
							Tools.logProg("mLastFormattedText: " + mLastFormattedText);
							Tools.logProg("start: " + start);
							Tools.logProg("end: " + end);
							Tools.handleException(e);
						}
					}
					// The whole HTML is reloaded on the UI thread after each item.
					publishProgress(0);
				}
				mLinksToLoad.remove(0);
				mLinksToLoad.trimToSize();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			String url;
			if ((mWebView != null) && (!mLastFormattedText.equals(""))) {
				url = mWebView.getUrl();
				mWebView.loadDataWithBaseURL(url, mLastFormattedText, "text/html", "UTF-8", null);
			}
		}

		@Override
		protected void onPostExecute(Long aLong) {

		}
	}

}

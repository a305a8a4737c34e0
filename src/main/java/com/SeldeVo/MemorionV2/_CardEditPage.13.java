package com.SeldeVo.MemorionV2;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;

/**
 * Card editing screen. Results from sub-screens often stage text in mAppendToFieldsFromAR,
 * mReplaceFieldsFromAR or mNewText and raise mDoInsertText instead of writing the fields here.
 */
public class _CardEditPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener , View.OnFocusChangeListener, RecognitionListener{

	private EditText[] mFieldEdits;
	private boolean mInEditMode;

	private int mNextTransitionExit;
	private int mNextTransitionEnter;

	private String[] mFields;

	private int mPhotoIdx;
	private int mAudioIdx;
	private int mRestoreIdx;
	private int mWebSearchIdx;
	private int mSelIdx;
	private int mSelStart;
	private int mSelEnd;

	private String mFullName;
	private String mFileName;
	private boolean mDoInsertText;

	private boolean mDirectQuit;
	private boolean mNewClozeCardsAdded;
	private int mAutoClozeOperation;
	private int mAutoClozeIdx;

	private String[] mAppendToFieldsFromAR;
	private String[] mReplaceFieldsFromAR;

	private String mNewText; 

	private Card mCard;
	private int mCardIdx;
	private CardDatabase mDatabase;
	private CardNode mNode;
	private CardTopNode mTopNode;	

	private boolean mHasClozeAssistantChanges;

	private HashMap<String, String> mClozeContentIdxMap;

	private boolean[] mEnforceFieldToBeTwin;

	final Handler mHandler;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Tools.logProg("CardEdit, AR.requestCode: " + requestCode +", resultCode: " + resultCode);
		switch (requestCode) {

		case 0:
			if ((resultCode == RESULT_OK) && (data != null)) {
				Alerts.sTextResult = data.getStringExtra("currName");
				Alerts.sTextResult2 = data.getStringExtra("currPath");
				onDismiss(null);
			}
			break;

		case 1:
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("updatePreviousCard") != null)) {
				// The limit -1 keeps trailing empty fields, so "a\t\t" gives three fields rather
				// than one and field indices stay aligned.
				mFields = data.getStringExtra("updatePreviousCard").split("\t", -1).clone();
			}
			// The sub-screen may have deleted this card; the page is closed when its row is gone.
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}
			break;

		case 2:
			_ItemListPage.mInEditMode = mInEditMode;
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("updatePreviousCard") != null)) {
				mFields = data.getStringExtra("updatePreviousCard").split("\t", -1).clone();
			}
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}

			break;
		case 3:
			_ItemListPage.mInEditMode = false;
			if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("editText") != null)) {
				// The limit -1 keeps empty entries so that mSelIdx still indexes the right entry.
				// An out-of-range mSelIdx lands in the catch below and is logged.
				String[] insertTexts = Settings.sInsertTexts.split("cxg", -1);
				try {
					// Newlines are stored as "</]" because the entries are joined into one
					// "cxg"-separated setting.
					insertTexts[mSelIdx] = data.getStringExtra("editText").replace("\n", "</]");
					Settings.setInsertTexts(Tools.concatStrings(insertTexts, "cxg"));
				} catch (Exception e) {
					Tools.logProg("mSelIdx: " + mSelIdx);
					Tools.logProg("editText: " + data.getStringExtra("editText"));
					Tools.handleException(mContext, mHandler, e);
				}
			}
			break;

		case 4:
			readoutViewsToCard();
			Settings.readSettingsFromContext(this);
			setViewsFromCard();
			// The old background is remembered so that a change from a set background to none can
			// be detected after the colour scheme is reloaded.
			int oldEditBg = Tools.sEditBg;
			Tools.initColorScheme(mContext);
			for (int i = 0; i < 8; i++) {
				Tools.setEditTextBg(mFieldEdits[i]);
			}
			if ((oldEditBg != 0) && (Tools.sEditBg == 0)) {
				Alerts.oneButton(mContext, R.string.hint_reenter_cardedit_for_background_update);
			}
			break;

		case 5:
			_ItemListPage.mInEditMode = mInEditMode;
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode == RESULT_OK) && (data != null)) {
				mFieldEdits[mSelIdx].setSelection(mSelStart);

				// Cloned so the shared EMPTY_FIELDS constant is never modified.
				String[] appendFields = Constants.EMPTY_FIELDS.clone();
				appendFields[mSelIdx] = data.getStringExtra("searchText");
				mAppendToFieldsFromAR = appendFields;
				mDoInsertText = true;
			}
			break;

		case 6:
			if (resultCode == RESULT_OK) {
				Alerts.sTextResult = data.getStringExtra("editText");
				Alerts.sTextResult2 = data.getStringExtra("editText2");
				onDismiss(null);
			}
			break;

		case 9:
			if (resultCode == RESULT_OK) {
				mAppendToFieldsFromAR = getResources().getStringArray(R.array.total_fitness_demo_fields);
				mDoInsertText = true;
			}
			break;

		case 10:
			_ItemListPage.mInEditMode = mInEditMode;
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode == RESULT_OK) && (data != null)) {	
				
				// With a conjugation-table mapping, the database copy of the card wins and nothing
				// is appended. The break leaves the switch.
				if (mNode.isMappingWithConjugationTable()) { // take over the fields as stored in the database
					Card tempCard = new Card("");
					tempCard.readCard(mDatabase, mCard.cardIdx);
					mFields = tempCard.fields.clone();
					break;
				}

				String[] appendFields = Constants.EMPTY_FIELDS.clone();
				appendFields[3] = data.getStringExtra("append"); // general case
				mAppendToFieldsFromAR = appendFields;
				mDoInsertText = true;
			}
			break;

		case 12:
			if ((resultCode != RESULT_CANCELED) && (requestCode == 1)) {
				Bundle extras = data.getExtras();
				data.getData(); 
				new File(mNode.getDataFolderFull(), "startup_unicorn_edited.jpg");
				if (extras != null) {
					extras.getBoolean("bitmap-changed");
				}
			}

			break;

		case 13:
			if ((resultCode != RESULT_CANCELED) && (data != null)) {
				String result = data.getStringExtra("result");
				if (result != null) {
					if (mEnforceFieldToBeTwin == null) {
						// Allocated lazily, one flag for each of the eight fields.
						mEnforceFieldToBeTwin = new boolean[8];
					}
					mEnforceFieldToBeTwin[mSelIdx] = true;

					mFileName = "";
					Alerts.sTextResult = result;
					Alerts.sTextResult2 = data.getStringExtra("autoClozeSettings");
					mAutoClozeOperation = data.getIntExtra("autoClozeOperation", 0);
					mAutoClozeIdx = data.getIntExtra("autoClozeIdx", -1);
					
					// restore card and node if they are not set
					if (mNode == null) { 
						mCard = new Card("cardForEdit");		
						mCard.readCard(mDatabase, mCardIdx);
						mNode = mTopNode.getNode(mCard.itemPathElems);
						
					}			
					onDismiss(null);
					onFocusChange(mFieldEdits[mSelIdx], false);
					// Returning here keeps the text result from running into the cloze processing
					// of case 11.
					return;
				}
				// without a result, the returned cloze data is processed below
			} else {
				// On cancel, the last action is undone and the redo list is cleared. Any other
				// result without data changes nothing.
				if (resultCode == RESULT_CANCELED) {
					undoLastAction();
					clearRedoList();
				}
				return;
			}
			//$FALL-THROUGH$
		case 11:
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if ((resultCode != RESULT_OK) || (data == null)) {
				return;
			}

			String newText = data.getStringExtra("newText");
			String orgText = data.getStringExtra("orgText");
			data.getBooleanExtra("recreate", false);
			boolean nClozesChanged = data.getBooleanExtra("nClozesChanged", true);
			boolean createInfoCard = data.getBooleanExtra("createInfoCard", false);
			boolean createFullyClozed = data.getBooleanExtra("createFullyClozed", true); 
			boolean suspendFullyClozed = data.getBooleanExtra("suspendFullyClozed", true);
			boolean listIsPoem = data.getBooleanExtra("listIsPoem", false);
			boolean clozeOverlapper = data.getBooleanExtra("clozeOverlapper", false);
			mDirectQuit = data.getBooleanExtra("directQuit", false);
			int[] clozesUsed = data.getIntArrayExtra("clozesUsed");
			int nClozeIdx = data.getIntExtra("nClozeIdx", 0);
			if (clozesUsed == null) {
				// Without an explicit list, clozes are numbered 1..nClozeIdx; for example, 3 gives
				// {1, 2, 3}.
				clozesUsed = new int[nClozeIdx];
				for (int i = 0; i < nClozeIdx; i++) {
					clozesUsed[i] = i + 1;
				}
			}
			mNewClozeCardsAdded = false;
			
			
			String[] newFields = Constants.EMPTY_FIELDS.clone();
			String clozedField = Tools.convertBackIfNeeded(mFieldEdits[0]) ;
			newFields[0] = clozedField.replace(orgText, newText);
			newFields[1] = mFieldEdits[1].getText().toString();
			Card.isClozeCardWithReset(clozedField, mFieldEdits[1].getText().toString(), 2);
			String cloze2nd = Card.sCloze2nd;
			
			String thisCardIdx = String.valueOf(mCard.cardIdx);
			if (mClozeContentIdxMap == null) {
				mClozeContentIdxMap = new HashMap<String, String>();			
			}

			// Finds the cloze number in the edited text whose content matches this card's current
			// cloze. That number, such as "c2", becomes field 1.
			if ((nClozeIdx != 0) && (!cloze2nd.isEmpty())) {
				
				newFields[1] = ""; // filled below in this branch
				for (int i = 0; i < nClozeIdx; i++) {
					String clozePrefix = "c" + clozesUsed[i];				
					Card.isClozeCardWithReset(newFields[0], clozePrefix, 2);
					if (Card.sCloze2nd.equals(cloze2nd)) {
						newFields[1] = clozePrefix;
						String aliasCards = mClozeContentIdxMap.get(cloze2nd);
						
						if (aliasCards != null) {
							String[] aliasCardIdxs = aliasCards.split(",");
							int idx = Tools.findInStrings(aliasCardIdxs, thisCardIdx);
							if (idx > 1) {
								aliasCardIdxs[idx] = aliasCardIdxs[0];
								aliasCardIdxs[0] = thisCardIdx;
							}
						}						
					}
				}
				if (newFields[1].isEmpty()) { // this can happen if content has changed
					// No cloze kept this card's content, so it gets a number that matches none of
					// the generated ones.
					newFields[1] = "c999";
				}
			} else {
				// remove this card from the content idx map
				for (String keyStr: mClozeContentIdxMap.keySet()) {
					String aliasCards = mClozeContentIdxMap.get(keyStr);
					String[] aliasCardIdxs = aliasCards.split(",");
					int idx = Tools.findInStrings(aliasCardIdxs, thisCardIdx);
					if (idx >= 0) { // remove this subValue 
						String[] remaining = Tools.remove(aliasCardIdxs, idx);
						if (remaining.length > 0) {
							mClozeContentIdxMap.put(keyStr, Tools.concatStrings(remaining, ","));
						} else {
							mClozeContentIdxMap.remove(keyStr);
						}
						break;
					}
				}	
			} 
			if (newFields[1].isEmpty()) {
				newFields[1] = "c1";
			}
			// Without clozes the card becomes a plain card: field 1 is cleared, progress is reset,
			// and it is unsuspended.
			if (nClozeIdx == 0) {
				newFields[1] = "";
				mCard.resetProgress();
				mCard.setSuspended(false);
				mCard.rewriteCard(mDatabase.getWritableDatabase(), 2); 
				
			}
			
			mCard.isSuspended();
			// Every card written in the loop gets this start plus the elapsed time in days
			// (8.64e13 ns per day), so later cards get a larger DayCreated and creation order is
			// kept. One millisecond adds about 1.2e-8 days.
			double nextDayCreatedStart = CardDatabase.getTodayAsDay() + CardDatabase.getTime();
			long nanoTimeStart =  System.nanoTime();
			boolean[] orders = data.getBooleanArrayExtra("orders");
			if (orders != null) {
				if (orders[0]) {
					mNode.setCommitOrder(0);
				}
				if (orders[1]) {
					mNode.setOrderBy("DayCreated ASC");
				}
			}
			if (clozeOverlapper) {
				mNode.setCommitOrder(0);
				mNode.setOrderBy("DayCreated ASC");
			}

			mReplaceFieldsFromAR = newFields; 
			mDoInsertText = true;

			// One card per cloze, plus the fully clozed "c0" card. For example, 3 clozes with
			// createFullyClozed give 4, and an info card makes 5 loop passes.
			int clozeCardCount = nClozeIdx + (createFullyClozed ? 1 : 0);
			if (nClozeIdx == 0) {
				createInfoCard = false;
				clozeCardCount = 0;
			}
			// Nothing changed, so the staged replacement is withdrawn before returning.
			if (newText.equals(orgText) && !nClozesChanged) {
				Alerts.shortToast(mContext, R.string.info_nothing_to_save);
				
				mReplaceFieldsFromAR = null;
				mDoInsertText = false;
				return;
			}

			mNode.getFamilyRangeNode().genWhere(0, false, "PeerId = " + mCard.familyId + " AND _id <> " + mCard.cardIdx);
			// familyId 0 means the card has no family yet. A new id is stored first so the family
			// cards below can copy it.
			if (mCard.familyId == 0) {
				mCard.familyId = Card.genRandomId(mNode.getFullNameElements());
				mCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
			}

			Card familyCard = new Card("family");
			// copy update to the version on stack for proper re-display
			mDatabase.cardsForRestore[mRestoreIdx].fields[0] = mReplaceFieldsFromAR[0];
			mDatabase.cardsForRestore[mRestoreIdx].fields[1] = mReplaceFieldsFromAR[1];
			mHasClozeAssistantChanges = true;
			
			// updates existing family cards and inserts missing ones
			int itemCount = clozeCardCount + (createInfoCard ? 1 : 0);
			for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
				double nextDayCreatedEnd = nextDayCreatedStart + (System.nanoTime() - nanoTimeStart)/(24d * 60d * 60L * 1000L * 1000L * 1000L);

				String clozeField = "c"; 
				if (itemIdx < nClozeIdx) {
					clozeField += clozesUsed[itemIdx];
				} else if (itemIdx == nClozeIdx) {
					clozeField += "0";
				} else {
					clozeField += "i";
				}
				
				Card.sHasCloze = null;
				Card.isClozeCard(mReplaceFieldsFromAR[0], clozeField, 2);
				// The map holds the comma-separated ids of cards with the same cloze content. The
				// first id is reused here; a single id removes the entry.
				String cloze2ndOfAliasCard = mClozeContentIdxMap.get(Card.sCloze2nd);
				if (cloze2ndOfAliasCard != null) {
					String[] aliasCardIdxs = cloze2ndOfAliasCard.split(",");
					if (aliasCardIdxs.length > 1) {
						cloze2ndOfAliasCard = aliasCardIdxs[0];
						mClozeContentIdxMap.put(Card.sCloze2nd, Tools.concatStrings(aliasCardIdxs, aliasCardIdxs.length, 0, ","));
					} else {
						mClozeContentIdxMap.remove(Card.sCloze2nd);
					}
				}
			
				// The pass whose cloze equals this card's own field 1 is the edited card itself,
				// and only its DayCreated is updated.
				if (!clozeField.equals(mReplaceFieldsFromAR[1])) { // the other cloze cards

					int newCardIdx;
					if (cloze2ndOfAliasCard != null) { // update existing card
						newCardIdx = Integer.parseInt(cloze2ndOfAliasCard);									
					} else {
						// No card with this content exists, so a new one is inserted and filled
						// below.
						newCardIdx = (int)mNode.insertNewCard(new String[]{""}); // insert this card
						mNewClozeCardsAdded = true;
					}

					familyCard.readCard(mDatabase, newCardIdx);

					// All fields come from the edited card; fields 0 and 1 are then overwritten
					// for this family member.
					familyCard.copyFieldsFrom(mCard);

					familyCard.fields[0] = mReplaceFieldsFromAR[0]; 
					familyCard.dayCreated = nextDayCreatedEnd;
					if ((itemIdx == nClozeIdx) && createFullyClozed) {
						familyCard.fields[1] = "c0";
						if (suspendFullyClozed) {
							familyCard.setSuspended(true);
						}
					} else if (itemIdx == clozeCardCount) { // the info card in the end
						familyCard.fields[1] = "ci";
						familyCard.answerMode = 15;
						familyCard.isInStudy = CardNode.constIsInStudy() + 1536;
						// 0.001 days is about 86 seconds, which places the info card before every
						// cloze card of this edit.
						familyCard.dayCreated = nextDayCreatedStart - 0.001;
						if (!listIsPoem) {
							familyCard.fields[6] = "";
						} else {
							String scrollingRangesDescription = Tools.convertSpansBackIntoHtml(mContext, new SpannableStringBuilder(Alerts.translate(mContext, R.string.learning_of_poems_tips)), 0).replace("§\n", "");
							familyCard.fields[6] = scrollingRangesDescription;
						}
					} else { // cloze but not full round 0
						familyCard.fields[1] = clozeField;
					}

					familyCard.familyId = mCard.familyId;
					familyCard.setCardFlag(0, clozeOverlapper);
					familyCard.rewriteCard(mDatabase.getWritableDatabase(), 0);
				} else {
					// for the main card
					ContentValues entry = new ContentValues();
					entry.put("DayCreated", nextDayCreatedEnd);
					mCard.dayCreated = nextDayCreatedEnd;
					mDatabase.getWritableDatabase().update("FlashCards", entry, "_id = " + mCardIdx, null);
				}
			}
			// remaining alias cards are no longer needed
			if (mClozeContentIdxMap.size() > 0) {
				String aliasCardIdxList =  Tools.concatStrings(mClozeContentIdxMap.values().toArray(new String[0]), ",");
				String whereClause = "_id IN (" + aliasCardIdxList + ")";

				mDatabase.getWritableDatabase().delete("FlashCards", whereClause, null);
			}
			mClozeContentIdxMap = null;
			// The card may have been deleted along with the alias cards; the page is closed then.
			if (mDatabase.queryCursorGetN("_id = " + mCard.cardIdx) == 0) { // i.e., card no longer exists
				finish();
			}
			break;

		case 208:
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// A Drive link on the clipboard is handled as if a target had been picked.
			if (clipboardManager.hasText() && clipboardManager.getText().toString().contains("drive.google.com")) {
				data = new Intent();
				data.putExtra("target", clipboardManager.getText().toString());
				resultCode = RESULT_OK;
			}
			//$FALL-THROUGH$
		case 7:
		case 8:
		case 201:
			overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
			if (requestCode == 201) {
				// For web search results, the cursor goes to the end of the search field. A
				// negative mWebSearchIdx falls back to field 0.
				int startIdx = Math.max(0, mWebSearchIdx);
				mSelIdx = startIdx;
				int mEndIdx = Math.max(0, mFieldEdits[startIdx].getText().length());
				mSelEnd = mEndIdx;
				mSelStart = mEndIdx;
			}
			
			// With no field selected, insertion goes to the start of field 0.
			if (mSelIdx < 0) {
				mSelIdx = 0;
				mSelStart = 0;
				mSelEnd = 0;
			}
			EditText eT = mFieldEdits[mSelIdx];
			int length = eT.getText().length();
			// The stored selection may exceed the current text; for example, 50 with 20 characters
			// gives 20.
			int selStart = Math.max(0, Math.min(mSelStart, length));
			eT.setSelection(selStart);

			if (resultCode == RESULT_OK) {
				if (data != null) {
					String[] appendFields = data.getStringArrayExtra("fields");
					if (appendFields != null) {
						mAppendToFieldsFromAR = appendFields;
						mDoInsertText = true;
					} else {
						mFileName = data.getStringExtra("target");
						if (!mFileName.isEmpty()) {
							if (requestCode == 201) {
								cacheWebLinkIfNeeded(mFileName);
							}

							if ((requestCode == 201 || requestCode == 208) && (mFieldEdits[mSelIdx].getText().length() > 0)) {
								mFileName = "\n" + mFileName;  // add a new line if there already was text in field
							} else {
								if (mSelStart > 0) {
									if (mFieldEdits[mSelIdx].getText().charAt(mSelStart - 1) != ' ') {
										mFileName = " " + mFileName; // add a space before
									}
								}
							}
							mDoInsertText = true;
							mFieldEdits[mSelIdx].getText().replace(mSelStart, mSelEnd, mFileName);
							View currentFocus = getCurrentFocus();
							if (currentFocus != mFieldEdits[mSelIdx]) {
								mFieldEdits[mSelIdx].requestFocus();
							}
						}
					}

				}
				mNewText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
				mDoInsertText = true;
			}
			
			break;

		case 116:
			if (resultCode != RESULT_OK) {
				return;
			}
			String src = "";
			try {
				src = Tools.getRealPathFromURI(mActivity, data, mNode.getDataFolderFull());
			} catch (Exception e) {
				Tools.logProg("data" + ((data == null) ?  " == null" : " != null"));
				if (data != null) {
					Tools.logProg("getData" + ((data.getData() == null) ?  " == null" : " != null"));
				}
				Tools.handleException(mContext, mHandler, e);
				Alerts.oneButton(mContext, R.string.err_something_is_wrong_with_audio_data);
				return;
			}
			String dst = mNode.getDataFolderFull() + "/" + mFileName.trim();
			// The picked file is moved into the node's data folder under mFileName unless it is
			// already there.
			if (!src.equals(dst)) {
				File renameImg = new File(src);
				try {
					renameImg.renameTo(new File(dst));
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e);
					Alerts.longToast(this, "Error:" + e.getMessage());
				}
			}
			int firstValidAudioField = mNode.getFirstValidAudioField();
			if (firstValidAudioField < 8) { // have audio
				mFileName = mFileName.trim();
				String appendFields = Tools.convertBackIfNeeded(mFieldEdits[firstValidAudioField]);
				// A file name already listed in the audio field is not added twice.
				if (!appendFields.contains(mFileName)) {
					if (appendFields.length() > 0) {
						appendFields += "\n";
					}
					// The cursor is placed after the existing text and newline, where the file
					// name starts.
					mSelStart = appendFields.length();
					mNewText = appendFields + mFileName;
					mSelIdx = firstValidAudioField;
					mDoInsertText = true;
				}
				return;
			}
			// no audio field: insert the file name at the selection
			//$FALL-THROUGH$
		case 115:
			if (resultCode == RESULT_OK) {
				int filedIdx = requestCode == 115 ? mPhotoIdx : mAudioIdx;

				mFileName = mFileName.trim();
				if (requestCode == 115) {
					mFullName = mNode.getDataFolderFull() + "/" + mFileName;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The decode fills outWidth and outHeight. A zero size means the file could
					// not be read as an image, and the import stops.
					Bitmap bm = BitmapFactory.decodeFile(mFullName, options);
					int wid = options.outWidth;
					int hgh = options.outHeight;
					if ((wid == 0) || (hgh == 0)) {
						String message = "Something went wrong with importing the photo, the size is 0.\n\n"
								+ "Please contact the developer if this happens repeatedly.";
						Alerts.oneButton(mContext, message);
						return;
					}
					bm = BitmapFactory.decodeFile(mFullName);
					// The bitmap is turned 90 degrees when its orientation differs from the
					// screen's.
					if ((((wid > hgh) && Tools.sIsPortrait) || ((wid < hgh) && Tools.sIsLandscape))) {
						bm = Tools.rotateBitmap(bm, 90);
					}
					// copy(..., true) gives an ARGB_8888 bitmap that can be modified, for the crop
					// dialog.
					Bitmap immutableInputBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

					Alerts.cropImageDialog(this, this, "Crop Image", immutableInputBitmap, R.string.ok_button, 0, R.string.cancel_button);
				}
				// An index of 8 or more means no field is assigned to the media. Case 116 only
				// gets here when there is no audio field, so the name goes in at the selection.
				if ((filedIdx >= 8) || (requestCode == 116)) {
					mFieldEdits[mSelIdx].getText().replace(mSelStart, mSelEnd, mFileName);
					mNewText = Tools.convertBackIfNeeded(mFieldEdits[mSelIdx]);
					mDoInsertText = true;
				}
			}
			break;

		case 207:
			// This request is handled by MemoActivity.
			super.onActivityResult(requestCode, resultCode, data);
			break;

		default:
			break;
		}
	}

}

package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class _LanguageWizardPage extends MemoListActivity	implements	View.OnClickListener,
                                                                   View.OnLongClickListener, 
                                                                   DialogInterface.OnCancelListener, 
                                                                   View.OnTouchListener,
                                                                   DialogInterface.OnDismissListener,
                                                                   View.OnFocusChangeListener
{
	private 	EditText 			mDescriptionEdit;
	private 	EditText 			mKeywordsEdit;
	private 	CardNode 			mParentNode;
	private		CardTopNode 		mTopNode;
	private 	java.lang.String	mStacksToGen;
	private 	TextView			mStacksView;
	private 	EditText[]			mNameEdits;
	private 	java.lang.String[]	mLanguageWizardLanguages;
	private 	java.lang.String[]	mVerbixWizardLanguages;
	private 	java.lang.String	mNative;
	private 	java.lang.String	mForeign;
	private 	java.lang.String	mThirdLang;
	private 	java.lang.String	SELECT;
	private 	java.lang.String	mAcValue;
	private 	java.lang.String	mDescription;
	private 	java.lang.String	mThemeColor;
	private 	int					mComCode;
	private 	int 				mWizMod;
	private 	boolean				mBasicConfig;
	private 	ViewGroup[]			mNameGroup;
	private 	int					mAutoCommit;
	private 	int					mProgressTextId;
	private 	LanguageWizardTask	mTask;
	private		ViewGroup			mField3Group;
	private 	EditText			mField1Edit;
	private 	EditText			mField2Edit;
	private 	EditText			mField3Edit;
	private 	int 				mDirection;
	private 	boolean				mOkValid;
				CardNode[]			mNodes;
	private 	int 				mVoiceMP3LanguageToDownloadIdx;
	private		CheckBox	[]		mVoiceMP3sChecks;
	private		boolean				mAllowSetStacks;
	private		boolean				mEdit2ndName;
	private 	CardDatabase 		mDatabase;
	private 	Handler 			mHandler;

	private void executeCommandInBackground()
	{
		// progress text by command code; other codes keep the previous text
		switch (mComCode)
		{
			case 179:	mProgressTextId = R.string.progress_create_topic; 		break;
			case 394:	mProgressTextId = Alerts.isPositive() ? R.string.progress_suspend : R.string.progress_delete;	break;
			case 1607:	mProgressTextId = R.string.progress_create_verbs; 		break;
			case 396:	mProgressTextId = R.string.progress_convert_mp3s; 		break;
			case 397:	mProgressTextId = R.string.progress_download_mp3s;		break;
		}

		// Only create-topic, MP3 conversion and MP3 download get a cancelable dialog, and only the
		// download (397) passes this page as listener, which is what makes onCancel act.
		boolean isCancelable = mComCode == 179 || mComCode == 396 || mComCode == 397;
		mTask = new LanguageWizardTask(this, mComCode, mProgressTextId, isCancelable, true, mComCode == 397 ? this : null);
		// Set before the task starts; onCancel clears it again for a cancelled download.
		Settings.sAsyncRunning = true;
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the serial executor.
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}

	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancels of any other command are ignored here.
		if (mComCode == 397)
		{
			if (mTask != null)
				mTask.cancel(true);

			Alerts.shortToast(mContext, R.string.toast_cancelled);
			Settings.sAsyncRunning = false;
			// The check of the language whose download was cancelled is cleared through the
			// handler, after this callback returns.
			mHandler.post(()->
			{
				mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				
			});
		}
	}

	public void highLightView(java.lang.String paPropView)
	{
		if (paPropView != null)
		{
			if (paPropView.equals("language_group"))
			{
				// With no first node, or with a language stack, the native group is highlighted
				// instead.
				paPropView = mNodes[0] != null && !mNodes[0].isLanguageStack() ? "languages_group" : "native_group";
			}

			// getIdentifier returns 0 for an unknown name, so unknown property names do nothing.
			int lId = getResources().getIdentifier(paPropView, "id", getPackageName());

			if (lId != 0)
			{
				// The view lookup runs 100 ms later and the arrow icon 600 ms after that, about
				// 700 ms in all.
				mHandler.postDelayed(()->
				{
					View lLayout = findViewById(lId);

					if (lLayout != null  && lLayout instanceof LinearLayout)
					{
						int lC = 0;
						View lTarget = null;

						// Stops at the first TextView child; that child gets the arrow icon.
						while (lC < ((LinearLayout) lLayout).getChildCount() && lTarget == null)
						{
							if (((LinearLayout) lLayout).getChildAt(lC) instanceof TextView)
								lTarget = ((LinearLayout) lLayout).getChildAt(lC);
							lC++;
						}

						if (lTarget != null && (lTarget instanceof TextView))
						{
							final View target = lTarget;

							mHandler.postDelayed(new Runnable() { @Override public void run()
							{
								((TextView) target).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);
							}}, 600);
						}

						// A hidden property group is forced visible for the highlight, with a
						// warning not to use it.
						if (((LinearLayout) lLayout).getVisibility() != View.VISIBLE)
						{
							((LinearLayout) lLayout).setVisibility(View.VISIBLE);
							Alerts.oneButton(mContext, R.string.warn_property_is_only_shown_for_demo_dont_use);
						}
					}
				}, 100);
			}
		}
	}


	private boolean areBothLanguagesSet()
	{
		return isLanguageSet(mNative) && isLanguageSet(mForeign);
	}

	private boolean isLanguageSet(java.lang.String plLang)
	{
		// plLang must not be null; empty or the SELECT placeholder both count as unset.
		return plLang.length() > 0 && !plLang.equals(SELECT);
	}


	private void setStacks() 
	{
		// Mode -2 with wizard source 2 takes the Verbix path; any other -2 is handled as a
		// language stack. Unknown modes set no stacks, but previews still reload.
		if (mWizMod == -2 && FileIo.sWizardSource == 2)
			setStacksVerbixWiz();
		else
			if (mWizMod == 6)
				setStacksVerb();
			else
				if (mWizMod == 0 || mWizMod == 1 || mWizMod == 5)
					setStacksSimple();
				else
					if (mWizMod == -2 || mWizMod == 2 || mWizMod == 3 || mWizMod == 4)
						setStacksLanguage();

		loadPreviews();
	}

	private void setNamesFromEdits(boolean paTrim)
	{
		int lC;

		// Untrimmed names are set first so stack regeneration sees the raw edit text; trimming
		// happens only at the end when paTrim is set.
		for (lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setName(mNameEdits[lC].getText().toString());

		// Basic config and mode -2 never regenerate stacks here, so setStacksVerb can call this
		// without re-entering itself.
		if (!mBasicConfig)
			if (mWizMod != -2  &&  mAllowSetStacks)
			{
				if (mWizMod == 6)
					setStacksVerb();
				else
					if (mWizMod == 0 || mWizMod == 1 || mWizMod == 5)
						setStacksSimple();
					else
						if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4)
						{
							mEdit2ndName = mNameEdits[1].hasFocus();
							setStacksLanguage();
						}
			}

		if (paTrim)
			for (lC = 0; lC < 3; lC++)
				if (mNodes[lC] != null)
					mNodes[lC].setName(mNameEdits[lC].getText().toString().trim());
	}

	private int getNumPreviewVisible()
	{
		int lDirection = mDirection;

		// In modes -2, 2 and 3, direction 3 counts as 4: mode 2 with direction 3 shows 2 previews,
		// mode 6 with direction 3 shows 1.
		if ((mWizMod == -2 || mWizMod == 2 || mWizMod == 3) && lDirection == 3)
			lDirection++;

		if (lDirection == 0 ||
			lDirection == 1 ||
    		lDirection == 2 ||
    		lDirection == 3)
			return 1;
		else
			if (lDirection == 4)
				return 2;
			else
				if (lDirection == 5)
					return 3;
			// Negative or out-of-range directions show one preview.
			return 1;
	}

	private void setNameGroupsVisibility()
	{
		int lDirection = mDirection;

		if ((mWizMod == -2 || mWizMod == 2 || mWizMod == 3) && lDirection == 3)
			lDirection++;

		// Verb mode shows only the first name group for directions 3 to 5.
		if (mWizMod == 6 && lDirection > 2 )
			lDirection = 1;

		// Everything is made visible first so each branch only has to hide; direction 5 keeps all
		// three groups and field 3.
		for (int lC = 0; lC < 3; lC++) mNameGroup[lC].setVisibility(View.VISIBLE);

		if (lDirection == 0 ||
			lDirection == 1 ||
			lDirection == 2 ||
			lDirection == 3)
		{
			mNameGroup[1].setVisibility(View.GONE);
			mField3Group.setVisibility(View.GONE);
			mNameGroup[2].setVisibility(View.GONE);
		}
		else
			if (lDirection == 4)
			{
				mField3Group.setVisibility(View.GONE);
				mNameGroup[2].setVisibility(View.GONE);
			}
			else
				if (lDirection == 5)
					;
				else
				{
					for (int lC = 0; lC < 3; lC++) mNameGroup[lC].setVisibility(View.GONE);
					mField3Group.setVisibility( View.GONE);
				}
	}

	private void setDescriptionFromEdit()
	{
		for (int lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setDescription(mDescriptionEdit.getText().toString());
	}

	private void setKeywordsFromEdit()
	{
		for (int lC = 0; lC < 3; lC++)
			if (mNodes[lC] != null)
				mNodes[lC].setKeywords(mKeywordsEdit.getText().toString());
	}

	private void setStacksVerbixWiz()
	{
		// OK needs the foreign language in the Verbix list and the native one in the wizard list.
		mOkValid = Tools.contains(mVerbixWizardLanguages, mForeign) && Tools.contains(mLanguageWizardLanguages, mNative);
		enableOkButton(mWizMod);
	}

	private void setStacksVerb()
	{
		java.lang.String lStrDirections1st2nd3rd[],
		lStrWordTypes[], 
		lStrTags[],
		lStrSortOrders[],
		lName="",
		lSource="",
		lTmp3, lTmp2, lTmp1,
		lNative, lForeign, lThirdLang,
		lAutoAwakeValues[],
		lAuthor;
		long lFamilyId;
		lTmp1 = mField1Edit.getText().toString().trim();
		lTmp2 = mField2Edit.getText().toString().trim();
		lTmp3 = mField3Edit.getText().toString().trim();

		// Empty field labels fall back to "1st", "2nd" and "3rd" in the summary text.
		if (lTmp1.equals(""))
			lTmp1 = "1st";

		if (lTmp2.equals(""))
			lTmp2 = "2nd";

		if (lTmp3.equals(""))
			lTmp3 = "3rd";

		lNative = mNative;
		if (lNative.equals(SELECT)) lNative = "";
		lForeign = mForeign;
		if (lForeign.equals(SELECT)) lForeign = "";
		lThirdLang = mThirdLang;
		if (lThirdLang.equals(SELECT) || lThirdLang.equals(getString(R.string.none))) lThirdLang = "";

		// A negative direction means nothing is configured yet: the hint is shown and OK stays
		// disabled.
		if (mDirection >= 0)
		{
			// All four tables are indexed by mDirection, so it must be 0 to 5.
			lStrDirections1st2nd3rd = new java.lang.String[] {
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
				"Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
				"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
				"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3"};
			lStrWordTypes = new java.lang.String[] {"Undefined", "Verb 1\u00BB7+2", "Verb 7+2\u00BB1", "Verb Table", "Verb 4\u00BB1,2", "Verb 1,2\u00BB4"};
			lStrTags = new java.lang.String[] {"ASC=Field1;NONE=Field2",  "ASC=Field1;NONE=Field2", "ASC=Field2;NONE=Field1", "ASC=Field1;NONE=Field2", "ASC=Field2;NONE=Field1", "ASC=Field2;NONE=Field1"};
			lStrSortOrders = new java.lang.String[]  {"Field1 COLLATE NOCASE ASC", "Field1 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC", "Field1 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC", "Field2 COLLATE NOCASE ASC"};

			// Basic config reuses the existing nodes; otherwise a fresh array holds only node 0,
			// leaving nodes 1 and 2 null.
			if (mBasicConfig)
				;
			else
				mNodes = new CardNode[3];

			// Directions 0 to 3 share family id 1; tense stacks get a random one.
			lFamilyId = mDirection <= 3 ? 1 : Card.randomLongNumber();

			mStacksToGen = "";
			if (mBasicConfig)
				setNamesFromEdits(false);

			switch (mDirection)
			{
				case 0:
					lName = mNameEdits[0].getText().toString();
					mStacksToGen = lTmp1 + " \u00AB\u00BB " + lTmp2;
					break;
				case 1:				
					lName = "{"+Tools.getLangShort(lNative)+"}  (passive)";
					mStacksToGen = lTmp1 + " \u00BB " + lTmp2;
					break;
				case 2:				
					lName = "{"+Tools.getLangShort(lNative)+"}  (active)";
					mStacksToGen = lTmp1 + " \u00AB " + lTmp2;
					break;
				case 3:					
					lName = "Conjugation Cards (for Play)"; 
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
				case 4:		
					lName = "Tense Cards (passive)";			
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
				case 5:				
					lName = "Tense Cards (active)";			
					mStacksToGen = lTmp3 + " \u00BB " + lTmp2;
					break;
			}

			mStacksToGen = mStacksToGen.replace("{","").replace("}","");
			lAutoAwakeValues = getResources().getStringArray(R.array.auto_awake_values);
			// Clamped to a valid index: with 5 values, 9 becomes 4 and -1 becomes 0.
			mAutoCommit = Math.max(0,Math.min(mAutoCommit, lAutoAwakeValues.length - 1));
			mAcValue = lAutoAwakeValues[mAutoCommit];

			lAuthor = 
				mWizMod == -2 ? "\u00A9 Verbix" :
				mBasicConfig ? "" :
				Settings.sAuthor.length() > 0 ? Settings.sAuthor :
				"me";

			if (!mBasicConfig)
				lSource = mWizMod == -2 ? "VX" : "SF";

			if (!mBasicConfig)
			{
				mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, lName, true, false);									
				if (!mNameEdits[0].getText().toString().equals(lName))
					mNameEdits[0].setText(lName);
			}

			mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(lStrWordTypes[mDirection],
					8, 
					lStrTags[mDirection] + "\t" + lStrSortOrders[mDirection],
					lStrDirections1st2nd3rd[mDirection]));

			// The auto-awake values must parse as integers.
			mNodes[0].setAuto(java.lang.Integer.parseInt(mAcValue));

			// Taken before image size, mode and the remaining properties are applied; passed on as
			// "awakeNodeName".
			java.lang.String lNewAwakeSuffix = mNodes[0].getFullName();
			mNodes[0].setImageSize(	getResources().getStringArray(R.array.image_rescale_values)[6]); 
			mNodes[0].setWizMod(mWizMod, true);

			if (mThemeColor != null)
				mNodes[0].setThemeColor(mThemeColor);


			mNodes[0].setDescription(mDescription);
			if (lAuthor.length() > 0)
				mNodes[0].setAuthor(lAuthor);
			if (lSource.length() > 0)
				mNodes[0].setSource(lSource);

			mNodes[0].setLanguage1(lNative);
			// Mode 5 stores the native language as the second language too.
			mNodes[0].setLanguage2(mWizMod != 5 ? lForeign : lNative);
			mNodes[0].setLanguage3(lThirdLang);
			mNodes[0].setFamilyStackId(lFamilyId);

			setDirectionButton(getDirectionCharSeq());

			getIntent().putExtra("awakeNodeName", lNewAwakeSuffix);

			mStacksView.setVisibility (View.GONE);
			_CardViewPage.fillConjugates();
			// fillConjugates has to run before the map lookups; OK also needs languages 1 and 3
			// set and language 1 equal to language 2.
			mOkValid = _CardViewPage.VERBIX_HASHMAP.get(mForeign) != null && _CardViewPage.VERBIX_HASHMAP.get(mNative) != null;
			mOkValid &= isLanguageSet(mNodes[0].getLanguage1()) && isLanguageSet(mNodes[0].getLanguage3()) && mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2());
		}
		else
		{
			mStacksView.setVisibility (View.VISIBLE);
			mStacksView.setText(R.string.hint_configure_wizard_above);
			mOkValid = false;
		}

		enableOkButton(mWizMod);
	}
}

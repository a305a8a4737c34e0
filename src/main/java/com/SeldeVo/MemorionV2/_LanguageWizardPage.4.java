package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class _LanguageWizardPage  extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {
	private java.lang.String[]	mLanguageWizardLanguages;
	private java.lang.String[]	mDecaleonWizardLanguages;
	private java.lang.String[]	mVerbixWizardLanguages;
	private java.lang.String[]    mUncompleteLanguages;
	private java.lang.String[]	mPartCompletedLanguages;
	private java.lang.String[]	mSupportedWizardLanguages;
	private java.lang.String[]	mSupportedNativeWizardLanguages;
	private java.lang.String[]    mUncompleteTopics;
	private java.lang.String[]	mPartCompletedTopics;
	private Button 				mOkButton;
	private Button 				m3WayButton;
	private Button 				mCleanUpButton;
	private Button 				mCommitOrderButton;
	private Button 				mDirectionButton;
	private Button 				mLearningLevelButton;
	private Button 				mTenseSelectionButton;
	private Button				mMemorionTab;
	private Button				mDecaleonTab;
	private Button				mVerbixTab;
	private TextView			mWizardDescriptionLabel;
	private LinearLayout		mTenseSelectionGroup;
	private ViewGroup    		mVoiceMP3sGroup;
	private ViewGroup    		mLearningLevelChecksGroup;
	private CheckBox[]			mVoiceMP3sChecks;
	private TextView[]			mNameLabels;
	private TextView			mStacksTitleView;
	private int					mWizMod;
	private CardNode			mParentNode;
	private TextNode			mTextNode;
	private boolean				mIsStartingUpAfterInstall;
	private boolean				mUseTopics;
	private boolean				mDescriptionCollapseStarted;
	private boolean				mBasicConfig;
	private	boolean             mModeAddLanguage;
	private boolean				mEnableThirdLanguage;
	private	java.lang.String	mNative;
	private	java.lang.String	mForeign;
	private java.lang.String	mThirdLang;
	private java.lang.String	LW_TENSE_LABEL;
	private java.lang.String	LW_TENSE_DEF_VALUE;
	private int					mDirection;
	private int					mCommitOrder;
	private int					mLearningLevel;
	private int					mCombinedLL;
	CardNode[]					mNodes;
	private Verb				mVerb;
	private TextView			mTopicView;
	private java.lang.String[]	TTS_FLAG_FILE_NAMES;

	private void setTopics(int	ds) {
		// If the parent already holds subnodes from the older wizard, the chapter list is offered
		// instead of topic groups.
		mUseTopics = !mParentNode.hasOldLanguageWizardSubNodes(mContext);
		mTextNode = new TextNode(null, null, "TopLevel");
		FileIo.sUseTopic = mUseTopics;
		TextNode.sUseTopic = FileIo.sUseTopic;
		// The source must be stored before setVoiceMP3sChecks runs, because setVoiceMP3sCheck
		// indexes TTS_FLAG_FILE_NAMES by it. TTS_FLAG_FILE_NAMES therefore needs an entry for each
		// source value 0 to 2.
		FileIo.sWizardSource = ds;
        // Set visibility before refreshing the checks, since setVoiceMP3sCheck does nothing while
        // the group is GONE. For source 2 the checks keep their previous state.
        mVoiceMP3sGroup.setVisibility(((FileIo.sWizardSource == 0) || (FileIo.sWizardSource == 1)) ? View.VISIBLE : View.GONE);
        setVoiceMP3sChecks();
		if (mWizardDescriptionLabel != null) {
			mWizardDescriptionLabel.setVisibility(View.VISIBLE);
			mDescriptionCollapseStarted = false;
			mWizardDescriptionLabel.setText((FileIo.sWizardSource == 1) ? R.string.info_decaleon_wizard : (FileIo.sWizardSource == 2) ? R.string.info_verbix_wizard : R.string.info_memorion_wizard);
		}
		mOkButton.setText((FileIo.sWizardSource == 2) ? "Create Cards" : mModeAddLanguage ? "Create Language" : "Create");
		mCleanUpButton.setVisibility((FileIo.sWizardSource == 2) ? View.VISIBLE : View.GONE);
		// The three-way button appears only in expert mode, while adding a language with mWizMod
		// -2. It also requires a foreign language to be set, no third language yet, and a source
		// other than 2.
		m3WayButton.setVisibility((Settings.isExpertMode && !mEnableThirdLanguage && (mWizMod == -2) && (FileIo.sWizardSource != 2) && isLanguageSet(mForeign) && mModeAddLanguage) ? View.VISIBLE : View.GONE);
	    mUncompleteLanguages = getResources().getStringArray(R.array.language_wizard_languages_uncomplete);
		mPartCompletedLanguages = getResources().getStringArray(R.array.language_wizard_languages_part_completed);
		mSupportedWizardLanguages = (FileIo.sWizardSource == 1) ? mDecaleonWizardLanguages : (FileIo.sWizardSource == 2) ? mVerbixWizardLanguages : mLanguageWizardLanguages;
		// Source 2 has no native-language list of its own, so it uses mLanguageWizardLanguages.
		mSupportedNativeWizardLanguages = (FileIo.sWizardSource == 1) ? mDecaleonWizardLanguages : mLanguageWizardLanguages;
		if (mTenseSelectionGroup != null) {
			mTenseSelectionGroup.setVisibility(View.GONE);
		}
		if (FileIo.sWizardSource == 0) {
			if (mUseTopics) {
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Group 1", (" 1:Greetings; 2:Food I; 3:Numbers 0-20; 4:Restaurant; 5:Hotel; 6:Time I; 7:Store; 8:Weather; 9:Adjectives I").split(";")));
				// Right after install, only the first topic group is offered.
				if (!mIsStartingUpAfterInstall) {
					mTextNode.addNode(new TextNode(mContext, mTextNode, "1:Group 2", ("11:Food II;12:Numbers >20;13:Verbs I;14:Body;15:House;16:Family;17:Relate Obj;18:City;19:Pronouns;20:Time II").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "2:Group 3", ("21:Adjectives II;22:Opinions;23:Animals;24:Verbs II;24:Exclamations;25:Job;26:Countries;27:Landscape;28:Clothing;29:Particles").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "3:Group 4", ("31:Adjectives III;32:Verbs III;33:Car;34:Country Adj;35:Learning;36:Medical;37:PersParticles;38:Questions;39:Transport").split(";")));
					mTextNode.addNode(new TextNode(mContext, mTextNode, "4:Group 5", ("41:Communication;42:Conjugated;44:Misc;45:Phrases;46:Plants;47:Verbs IV").split(";")));
				}
				mUncompleteTopics = getResources().getStringArray(R.array.language_wizard_topics_uncomplete);
				mPartCompletedTopics = getResources().getStringArray(R.array.language_wizard_topics_part_completed);
			} else {
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Categories", (" 1:Start; 2:Basic 1; 3:Basic 2; 4:Basic 3; 5:Basic 4; 6:Basic 5; 7:Phrases; 8:Pronouns; 9:Numbers;10:Food;11:Travel").split(";")));
				mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Extras", ("12:Advanced 1;13:Advanced 2;14:Advanced 3;15:Advanced 4").split(";")));
				mUncompleteTopics = getResources().getStringArray(R.array.language_wizard_chapters_uncomplete);
				mPartCompletedTopics = new java.lang.String[0];
				mTopicView = (TextView) findViewById(R.id.topic_view);
				if (mTopicView != null) {
					mTopicView.setVisibility(View.VISIBLE);
					mTopicView.setOnTouchListener(this);
				}
			}
			if (mMemorionTab != null) {
				// Index 4 of sColorBarId marks the active source tab and index 5 marks the
				// inactive ones. Only mMemorionTab is null-checked, so the three tabs are expected
				// to exist together.
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[4]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[5]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[5]);
			}
		} else if (FileIo.sWizardSource == 1) {
			mTextNode.addNode(new TextNode(mContext, mTextNode, "0:Private Life", ("51:Shopping, Food & Clothing;52:Human Body;53:Health & Medicine;54:Psyche, Mind & Behavior;55:Origin & Languages;56:Living & Household;57:Family & Private Life").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "1:Public Life", ("58:Education;59:Work Environment;60:Entertainment & Sports;61:Travel & Gastronomy;62:Traffic & Transport;63:Government, Law & Society;64:Economics & Finances;65:Communication & Media").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "2:Culture & Sciences", ("66:Art, Music & Literature;67:History, Religion & Philosophy;68:Earth, Nature & Environment;69:Sciences & Engineering").split(";")));
			mTextNode.addNode(new TextNode(mContext, mTextNode, "3:General", ("70:Space & Time;71:Colors & Shapes;72:Quantities, Numbers & Measures;73:Properties & Modalities;74:Language Constructs;75:Functional Words").split(";")));
			mUncompleteTopics = new java.lang.String[0];
			mPartCompletedTopics = new java.lang.String[0];
			if (mMemorionTab != null) {
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[5]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[4]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[5]);
			}
		} else if (FileIo.sWizardSource == 2) {
			if (mMemorionTab != null) {
				mMemorionTab.setBackgroundResource(Tools.sColorBarId[5]);
				mDecaleonTab.setBackgroundResource(Tools.sColorBarId[5]);
				mVerbixTab.setBackgroundResource(Tools.sColorBarId[4]);
			}
			if (mTenseSelectionGroup != null) {
				mTenseSelectionGroup.setVisibility(View.VISIBLE);
			}
			setTenseSelectionButton();
		}
		if (mLearningLevelChecksGroup != null) {
			mLearningLevelChecksGroup.setVisibility((FileIo.sWizardSource == 1) ? View.VISIBLE : View.GONE);
		}
		// The root is unfolded so its groups show immediately.
		mTextNode.setUnfolded(true);
	}

	/**
	 * Returns the number of cards the current tense options would create. It returns 0 when there
	 * is no button or the foreign language has no verbs.
	 */
	private int setTenseSelectionButton() {
		if (mTenseSelectionButton != null) {
			Tools.sVerbMap.importMap(mContext);
			mVerb = Tools.sVerbMap.getVerb(mForeign);
			if (mVerb != null) {
				// first seven characters are option flags (blank = off), the rest is the tense selection
				java.lang.String	tenseOptions = Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE);
				// The option string must hold at least seven characters, because charAt(0..6) and
				// substring(7) throw otherwise. This applies to both the stored value and
				// LW_TENSE_DEF_VALUE.
				boolean				addVerbToTen = tenseOptions.charAt(0) != ' ';
				boolean				addTenseToVerb = tenseOptions.charAt(1) != ' ';
				boolean				addPerson_1S = tenseOptions.charAt(2) != ' ';
				boolean				addPerson_2S = tenseOptions.charAt(3) != ' ';
				boolean				addPerson_3S = tenseOptions.charAt(4) != ' ';
				boolean				addPerson_1P = tenseOptions.charAt(5) != ' ';
				boolean				addPerson_2P = tenseOptions.charAt(6) != ' ';
				java.lang.String	tenses = tenseOptions.substring(7);
				java.lang.String	display = mVerb.getSelectedTenseText(tenses, addPerson_2P, false, addVerbToTen, addTenseToVerb, addPerson_1S, addPerson_2S, addPerson_3S, addPerson_1P);
				java.lang.String	lcVerb = Tools.getLangShortLower(mForeign);
				ArrayList<Long>		listLanguagIds = Tools.sVerbMap.languageMap.get(lcVerb);
				java.lang.String	dumbForCompilerWarning = "xxxxxxxxx";
				Verb				verb = mVerb;
				java.lang.String	verbEntries = verb.generateCardsToPlay("none", verb.verbLC, tenses, addPerson_2P, dumbForCompilerWarning, false, true, addPerson_1S, true);
				// Splitting an empty string still yields one empty element, so the next line
				// counts that case as zero cards.
				int					nCards = verbEntries.split("\n").length;
				// Each entry yields one card per enabled direction. For example, 5 entries with
				// both flags set give 10 cards per language, and 3 languages give 30.
				int					nCardsPerLanguage = ((nCards == 1) && verbEntries.split("\n")[0].isEmpty() ? 0 : nCards) * ((addVerbToTen ? 1 : 0) + (addTenseToVerb ? 1 : 0));
				int					nLanguagesPerVerb = listLanguagIds != null ? listLanguagIds.size() : 0;
				nCards = nLanguagesPerVerb * nCardsPerLanguage;
				// If any of the 2S, 3S or 1P persons is selected, the estimate is replaced by a
				// real count over every verb of the language.
				boolean				allVerbs = addPerson_2S || addPerson_3S || addPerson_1P;
				if (allVerbs) {
					nCards = 0;
					for (Long mId : Tools.sVerbMap.languageMap.get(Tools.getLangShortLower(mForeign))) {
						java.lang.String verbStr = Tools.sVerbMap.verbMap.get(mId);
						if (verbStr != null) {
							Verb verb2 = new Verb();
							// Stored verbs keep line breaks as "¶", so these must be restored
							// before deSerialize.
							verb2.deSerialize(verbStr.replace("¶", "\n"), true, false);
							if (addTenseToVerb || addVerbToTen) {
								verb2.generateCards(mNative, tenses, addPerson_2P, addTenseToVerb, addVerbToTen, addPerson_2S, addPerson_3S, addPerson_1P, addPerson_1S, true);
								nCards += verb2.nGeneratedCards;
							}
						}
					}
				}
				// "mmm" and "nnn" are placeholders in the tense text for the language count and
				// the card count.
				display = display.replace("mmm", nLanguagesPerVerb + "").replace("nnn", nCards + "");
				// When no cards would be created, the text is cut just after "table)</small>",
				// which drops the count lines.
				if (nCardsPerLanguage == 0) {
					int p = display.indexOf("table)</small>");
					if (p >= 0) {
						display = display.substring(0, p + "table)</small>".length());
					}
				}
				// Html.fromHtml ignores plain newlines, so they become <br>.
				mTenseSelectionButton.setText(Html.fromHtml(display.replace("\n", "<br>")));
				return nCards;
			} else {
				mTenseSelectionButton.setText("Languages has no verbs pre-defined.");
			}
		}
		return 0;
	}

	private void setDirectionButton(CharSequence cs) {
		// newN is the number of empty stacks to be created. For mWizMod 0 or 1, direction 0..3
		// gives 1, direction 4 gives 2 and anything else gives 3. For other modes the result is 2
		// only when direction is 3 and mWizMod is neither 5 nor 6.
		int newN = ((mWizMod == 0) || (mWizMod == 1)) ? ((mDirection <= 3) ? 1 : (mDirection == 4) ? 2 : 3) :
				((mWizMod == 5) || (mWizMod == 6) || (mDirection != 3)) ? 1 : 2;

		if (newN == 1) {
			mStacksTitleView.setText(R.string.empty_stack_to_be_created_label);
			mNameLabels[0].setText(mBasicConfig && Settings.testInitialContextHelpFlag(42) ? R.string.node_name_text_0 : R.string.node_name_text);
		} else {
			mStacksTitleView.setText(getString(R.string.create_n_empty_stacks_label, newN));
			mNameLabels[0].setText(R.string.node_name_text_1);
		}
		// An empty cs refreshes the labels but leaves the button text unchanged.
		if (!cs.toString().equals("")) {
			mDirectionButton.setText(cs);
		}
	}

	private void setCommitOrderButton() {
		java.lang.String[] commitOrder = getResources().getStringArray(R.array.commit_order_entries);
		// Inherited order comes from Settings.sCommitOrder. Otherwise a negative mCommitOrder is
		// clamped to the first entry.
		java.lang.String commit = commitOrder[mNodes[0].isCommitOrderInherited() ? Settings.sCommitOrder : Math.max(0, mCommitOrder)].replace(" (Default)", "");
		mCommitOrderButton.setText(Html.fromHtml(mNodes[0].isCommitOrderInherited() ? commit + "<br/><small>&lt;Inherited&gt;</small>" : commit));
		// Italic marks an inherited value.
		mCommitOrderButton.setTypeface(null, mNodes[0].isCommitOrderInherited() ? Typeface.ITALIC : Typeface.NORMAL);
	}

	private void setLearningLevelButton() {
		if (mLearningLevelButton != null) {
			mCombinedLL = mNodes[0].getCombinedLL(null);
			SpannableStringBuilder ssb = new SpannableStringBuilder(_StackConfigPage.getLearningLevelText(mContext, mLearningLevel, mCombinedLL, mNodes[0].isLanguageStack()).replaceAll(" +"," "));
			int p = ssb.toString().indexOf("\n");
			// The text must contain a newline. Without one, indexOf returns -1 and setSpan throws.
			// Everything after the first line is shown at 80% size.
			ssb.setSpan(new RelativeSizeSpan(0.8f), p, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mLearningLevelButton.setText(ssb);
		}
	}

	private void setVoiceMP3sChecks() {
		// Slot indexes are 0 for native, 1 for foreign and 2 for the third language.
		setVoiceMP3sCheck(mNative, 0);
		setVoiceMP3sCheck(mForeign, 1);
		setVoiceMP3sCheck(mThirdLang, 2);
		// With mWizMod -2, the group becomes INVISIBLE rather than GONE when no language has MP3
		// voices, so the layout keeps its space.
		if ((mWizMod == -2)) {
				if ((mVoiceMP3sChecks[0].getVisibility() == View.GONE) && (mVoiceMP3sChecks[1].getVisibility() == View.GONE) && (mVoiceMP3sChecks[2].getVisibility() == View.GONE)) {
					mVoiceMP3sGroup.setVisibility(View.INVISIBLE);
				}
		}
	}

	private void setVoiceMP3sCheck(java.lang.String lang, int idx) {
		if ((mVoiceMP3sGroup != null) && (mVoiceMP3sGroup.getVisibility() != View.GONE)) {
			CheckBox pch = mVoiceMP3sChecks[idx];
			if (pch != null) {
				if (Tools.isMP3VoiceAvailable(getResources(), lang)) {
					pch.setVisibility(View.VISIBLE);
					// When adding a language the box starts unchecked. Otherwise it is checked
					// only if the parent uses MP3s for this slot and the voice for the current
					// source is downloaded.
					boolean bFlag = mModeAddLanguage ? false : ((mParentNode.getUseMP3s(idx) >= 1) && Tools.isTtsDownloaded(lang, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource]));
					pch.setChecked(bFlag);
					pch.setText(Tools.addIconsCurly(mContext, "{" + Tools.getLangShortLower(lang) + "}", 3));
					mVoiceMP3sGroup.setVisibility(View.VISIBLE);
				} else {
					pch.setVisibility(View.GONE);
				}
			}
		}
	}

}

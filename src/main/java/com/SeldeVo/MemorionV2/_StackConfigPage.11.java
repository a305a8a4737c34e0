package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

public class _StackConfigPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		DialogInterface.OnDismissListener, View.OnTouchListener
{
	private CardNode[] mNodes;
	private String mReadingReplacements;
	private String mPlaySteps;
	/**
	 * This is the number of leading entries of mNodes that are merged, and more than one makes
	 * this a multi-node view.
	 */
	private int nNodesToConfig;
	private String mDataFolder;
	private String mImageSize;
	private long mFamilyStackId;
	private String mMappingName;
	private int mCommitOrder;
	private String mPrefix;
	private String mThemeName;
	private String mThemeColor;
	private int mEasyBonus;
	private String mSortConfig;
	private String mOrderBy;
	private String mAuthor;
	private String mDescription;
	private String mKeywords;
	private int mCreationDate;
	private int mLastUpDownloadDate;
	private int mLearningLevel;
	private int mCombinedLL;
	private int mAutoAwake;
	private int mFirstIntervals;
	private int mDefaultDiff;
	private int mIntervalMod;
	private int mAnswerMode;
	private int mVersion;
	private int mExtrasField;
	private int mExtrasMode;
	private int mEnableAutoRead;
	private int mExtraButtonFlags;
	private String mSource;
	private String[] mFieldStyles;
	private String[] mFieldNames;
	private int mFieldN;
	private String[] mLanguages;
	private int[] mUseMP3s;
	private int[] mAudioMap;	
	
	private int mWizMod;
	private boolean mIsWizOn;
	private int mDirection;
	private String mFeatures;
	private int mHintField;
	private int mHintMode;
	
	private int mThemeScaling;
	private String mNodeName;
		
	/**
	 * One slot per setting group, with related settings sharing a slot: slot 6 covers all three
	 * languages, and slot 29 covers learning level and combined level. A slot is raised when a
	 * node's inherited flag differs from node 0's, and is cleared again whenever the values
	 * themselves differ.
	 */
	private boolean[] mAmbigousInheritance;
	/**
	 * This shared array is put into mAudioMap by reference when audio maps differ, so writing into
	 * mAudioMap afterwards would change it for every later use.
	 */
	private final int[] FLAG_AMBIGOUS_INTS;

	private boolean mShowFeatures;
	
	/**
	 * Merges the settings of the first nNodesToConfig nodes into the local fields shown on the
	 * page. Node 0 supplies every value, and each further node that disagrees replaces it with a
	 * marker. Strings get the localized ambiguous text, numbers get -3, field styles get "A" and
	 * the audio map gets FLAG_AMBIGOUS_INTS. With zero nodes nothing is read, and mShowFeatures is
	 * only ever set to true here, never cleared.
	 */
	private void readNodeVarToLocal()
	{	// check for ambigous inheritance and improper multiple nodes
		
		String ambiguous = getString(R.string.ambiguous);

		for (int i=0;i<nNodesToConfig;i++)
			if (i==0)
			{
				mNodeName = mNodes[i].getName();
				mIsWizOn = mNodes[i].getIsWizOn();
				// A top node turns the wizard on, but the multi-node check below runs afterwards
				// and wins, so several nodes always leave it off.
				if (mNodes[0] instanceof CardTopNode)
					mIsWizOn=true;
				if (nNodesToConfig>1)
					mIsWizOn=false;
				mWizMod = mNodes[i].getWizMod();
				mDirection = getDirection(mWizMod, mNodes[i].getMappingName());
				mFeatures = mNodes[i].getFeatures();
				mLanguages[0] = mNodes[i].getLanguage1();
				mLanguages[1] = mNodes[i].getLanguage2();
				mLanguages[2] = mNodes[i].getLanguage3();
				// The arrays are cloned so that ambiguity markers written into them never reach
				// the arrays returned by the node. UseMP3s may be null and then stays null here.
				mUseMP3s = mNodes[i].getUseMP3s()!=null ? mNodes[i].getUseMP3s().clone() : null;
				mFieldN = mNodes[i].getFieldsToShow();
				mFieldNames = mNodes[i].getFieldNames().clone();
				mSortConfig = mNodes[i].getSortConfig();
				mOrderBy = mNodes[i].getOrderBy();
				mFamilyStackId = mNodes[i].getFamilyStackId();
				mMappingName = mNodes[i].getMappingName();
				mPrefix = mNodes[i].getPrefix();
				mThemeName = mNodes[i].getThemeName();
				mThemeColor = mNodes[i].getThemeColor();
				mThemeScaling = mNodes[i].getThemeScaling();
				mImageSize = mNodes[i].getImageSize();
				mFieldStyles = mNodes[i].getFieldStyles().clone();
				mDataFolder = mNodes[i].getDataFolder();
				mHintField = mNodes[i].getHintField();
				mHintMode = mNodes[i].getHintMode();
				mExtrasField = mNodes[i].getExtrasField();
				mExtrasMode = mNodes[i].getExtrasMode();
				mAudioMap = mNodes[i].getAudioMap().clone();
				mReadingReplacements = mNodes[i].getReadingReplacements();
				mEnableAutoRead = mNodes[i].getEnableAutoRead();
				mAnswerMode = mNodes[i].getAnswerMode();
				mExtraButtonFlags = mNodes[i].getExtraButtonFlags();
				mPlaySteps = mNodes[i].getPlaySteps();
				mAutoAwake = mNodes[i].getAuto();
				mFirstIntervals = mNodes[i].getFirstIntervals();
				mDefaultDiff = mNodes[i].getDefaultDiff();
				mEasyBonus = mNodes[i].getEasyBonus();
				mIntervalMod = mNodes[i].getIntervalMod();
				mLearningLevel = mNodes[i].getLearningLevel();
				mCombinedLL = mNodes[i].getCombinedLL(null);
				mCommitOrder = mNodes[i].getCommitOrder();
				mSource = mNodes[i].getSource();
				mAuthor = mNodes[i].getAuthor();
				mDescription = mNodes[i].getDescription();
				// Keywords are formatted on both sides of the later comparison, so differences in
				// formatting alone do not count as ambiguous.
				mKeywords = Tools.formatKeywords(mNodes[i].getKeywords());
				mCreationDate = mNodes[i].getCreationDate();
				mLastUpDownloadDate = mNodes[i].getLastUpDownloadDate();
				mVersion = mNodes[i].getVersionLibrary();
			}
			else //check for consistent inheritance
			{
				// language
				mAmbigousInheritance[6] |= (
						(mNodes[0].isLanguage1Inherited() != mNodes[i].isLanguage1Inherited()) |
						(mNodes[0].isLanguage2Inherited() != mNodes[i].isLanguage2Inherited()) |
						(mNodes[0].isLanguage3Inherited() != mNodes[i].isLanguage3Inherited()));
				// use MP3s
				mAmbigousInheritance[7] |= 
						(mNodes[0].isUseMP3sInherited() != mNodes[i].isUseMP3sInherited());			
				// field names
				mAmbigousInheritance[8] |= (
						(mNodes[0].isFieldNamesInherited() != mNodes[i].isFieldNamesInherited()) |
						(mNodes[0].isFieldsToShowInherited() != mNodes[i].isFieldsToShowInherited()));
				// sort config
				mAmbigousInheritance[10] |= (
						(mNodes[0].isSortConfigInherited() != mNodes[i].isSortConfigInherited()) |
						(mNodes[0].isOrderByInherited() != mNodes[i].isOrderByInherited()));
				// prefix
				mAmbigousInheritance[13] |=
						(mNodes[0].isPrefixInherited() != mNodes[i].isPrefixInherited());
				// theme name
				mAmbigousInheritance[17] |=
						(mNodes[0].isThemeNameInherited() != mNodes[i].isThemeNameInherited());
				// theme color
				mAmbigousInheritance[18] |=
						(mNodes[0].isThemeColorInherited() != mNodes[i].isThemeColorInherited());
				// theme scaling
				mAmbigousInheritance[19] |=
						(mNodes[0].isThemeScalingInherited() != mNodes[i].isThemeScalingInherited());
				// image size
				mAmbigousInheritance[16] |=
						(mNodes[0].isImageSizeInherited() != mNodes[i].isImageSizeInherited());
				// field styles
				mAmbigousInheritance[9] |=
						(mNodes[0].isFieldStylesInherited() != mNodes[i].isFieldStylesInherited());
				// data folder
				mAmbigousInheritance[15] |=
						(mNodes[0].isDataFolderInherited() != mNodes[i].isDataFolderInherited());
				// hint field
				mAmbigousInheritance[21] |=
						(mNodes[0].isHintFieldInherited() != mNodes[i].isHintFieldInherited()) |
						(mNodes[0].isHintModeInherited() != mNodes[i].isHintModeInherited());
				// extras field
				mAmbigousInheritance[22] |= 
						(mNodes[0].isExtrasFieldInherited() != mNodes[i].isExtrasFieldInherited()) |
						(mNodes[0].isExtrasModeInherited() != mNodes[i].isExtrasModeInherited());
				// audio map
				mAmbigousInheritance[23] |=
						(mNodes[0].isAudioMapInherited() != mNodes[i].isAudioMapInherited());
				// reading replacements
				mAmbigousInheritance[24] |=
						(mNodes[0].isReadingReplacementsInherited() != mNodes[i].isReadingReplacementsInherited());
				// enable auto reads
				mAmbigousInheritance[38] |=
						(mNodes[0].isEnableAutoReadsInherited() != mNodes[i].isEnableAutoReadsInherited());
				// answer mode
				mAmbigousInheritance[12] |=
						(mNodes[0].isAnswerModeInherited() != mNodes[i].isAnswerModeInherited());
				// play steps
				mAmbigousInheritance[37] |=
						(mNodes[0].isPlayStepsInherited() != mNodes[i].isPlayStepsInherited());
				// first intervals
				mAmbigousInheritance[25] |=
						(mNodes[0].isFirstIntervalsInherited() != mNodes[i].isFirstIntervalsInherited());
				// default difficulty
				mAmbigousInheritance[26] |=
						(mNodes[0].isDefaultDiffInherited() != mNodes[i].isDefaultDiffInherited());
				// easy bonus
				mAmbigousInheritance[27] |=
						(mNodes[0].isEasyBonusInherited() != mNodes[i].isEasyBonusInherited());
				// interval modifier
				mAmbigousInheritance[28] |=
						(mNodes[0].isIntervalModInherited() != mNodes[i].isIntervalModInherited());
				// learning level
				mAmbigousInheritance[29] |=
						(mNodes[0].isLearningLevelInherited() != mNodes[i].isLearningLevelInherited());
				// commit order
				mAmbigousInheritance[30] |=
						(mNodes[0].isCommitOrderInherited() != mNodes[i].isCommitOrderInherited());
				// description
				mAmbigousInheritance[2] |=
						(mNodes[0].isDescriptionInherited() != mNodes[i].isDescriptionInherited());
				// keywords
				mAmbigousInheritance[36] |=
						(mNodes[0].isKeywordsInherited() != mNodes[i].isKeywordsInherited());
					
				// Several nodes never share one name, so the name is always shown as ambiguous.
				mNodeName = ambiguous;
				// Once a number is -3 it stays -3, because a later node only matches it if that
				// node itself holds -3.
				if (mWizMod != mNodes[i].getWizModDirect())
					mWizMod = -3;
				if (mDirection != getDirection(mNodes[i].getWizModDirect(), mNodes[i].getMappingName()))
					mDirection = -3;
				if (!mFeatures.equals(mNodes[i].getFeatures()))
					mFeatures = ambiguous;
				if (!mLanguages[0].equals(mNodes[i].getLanguage1()))
				{	mLanguages[0] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				if (!mLanguages[1].equals(mNodes[i].getLanguage2()))
				{	mLanguages[1] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				if (!mLanguages[2].equals(mNodes[i].getLanguage3()))
				{	mLanguages[2] = ambiguous;
					mAmbigousInheritance[6] = false;
				}
				
				int[]thisUseMP3s = mNodes[i].getUseMP3s();
				// When both arrays exist they are compared entry by entry over the length of
				// mUseMP3s. When only one side is null, the inheritance slot is cleared, but
				// mUseMP3s keeps node 0's state.
				if ((thisUseMP3s != null) && (mUseMP3s != null))
					for (int j=0;j<mUseMP3s.length;j++)
					{	if (mUseMP3s[j] != thisUseMP3s[j]) mUseMP3s[j] = -3;	
					}
				else if (((thisUseMP3s != null) && (mUseMP3s == null)) ||
						((thisUseMP3s == null) && (mUseMP3s != null)))
					mAmbigousInheritance[7] = false;
				
				if (mFieldN != mNodes[i].getFieldsToShow())
				{	mFieldN = -3;
					mAmbigousInheritance[8] = false;
				}
				// Only the first eight names are compared, so both arrays must hold at least eight
				// entries.
				for (int j=0;j<8;j++)
					if (!mFieldNames[j].equals(mNodes[i].getFieldNames()[j]))
					{	mFieldNames[j] = ambiguous;
						mAmbigousInheritance[8] = false;
					}
				if (!mSortConfig.equals(mNodes[i].getSortConfig()))
				{	mSortConfig = ambiguous;
					mAmbigousInheritance[10] = false;
				}
				if (!mOrderBy.equals(mNodes[i].getOrderBy()))
				{	mOrderBy = ambiguous;
					mAmbigousInheritance[10] = false;
				}
					
				if (mFamilyStackId != mNodes[i].getFamilyStackId())
					mFamilyStackId = -3;
					
				if (!mMappingName.equals(mNodes[i].getMappingName()))
					mMappingName = ambiguous;

				if (!mPrefix.equals(mNodes[i].getPrefix()))
				{	mPrefix = ambiguous;
					mAmbigousInheritance[13] = false;
				}
				if (!mThemeName.equals(mNodes[i].getThemeName()))
				{	mThemeName = ambiguous;
					mAmbigousInheritance[17] = false;
				}
				
				if (!mThemeColor.equals(mNodes[i].getThemeColor()))
				{	mThemeColor = ambiguous;
					mAmbigousInheritance[18] = false;
				}

				if (mThemeScaling != mNodes[i].getThemeScaling())
				{	mThemeScaling = -3;
					mAmbigousInheritance[19] = false;
				}

				if (!mImageSize.equals(mNodes[i].getImageSize()))
				{	mImageSize = ambiguous;
					mAmbigousInheritance[16] = false;
				}

				// As with the names, eight entries are compared, but a mismatch is marked with "A"
				// instead of the ambiguous text.
				for (int j=0;j<8;j++)
					if (!mFieldStyles[j].equals(mNodes[i].getFieldStyles()[j]))
					{	mFieldStyles[j] = "A";
						mAmbigousInheritance[9] = false;
					}
					
				if (!mDataFolder.equals(mNodes[i].getDataFolder()))
				{	mDataFolder = ambiguous;
					mAmbigousInheritance[15] = false;
				}
				
				if (mHintField != mNodes[i].getHintField())
				{	mHintField = -3;
					mAmbigousInheritance[21] = false;
				}
				if (mHintMode != mNodes[i].getHintMode())
				{	mHintMode = -3;
					mAmbigousInheritance[21] = false;
				}
				
				if (mExtrasField != mNodes[i].getExtrasField())
				{	mExtrasField = -3;
					mAmbigousInheritance[22] = false;
				}
				if (mExtrasMode != mNodes[i].getExtrasMode())
				{	mExtrasMode = -3;
					mAmbigousInheritance[22] = false;
				}
				
				// thisAudioMap holds the array from before any replacement, so the loop keeps
				// comparing the original entries even after mAudioMap switches to the marker.
				int[]thisAudioMap = mAudioMap;
				int[]thatAudioMap = mNodes[i].getAudioMap();
				if (thisAudioMap.length != thatAudioMap.length)
				{	mAudioMap = FLAG_AMBIGOUS_INTS;
					mAmbigousInheritance[23] = false;
				}
				else
					for (int j=0;j<thisAudioMap.length;j++)
						if (thisAudioMap[j] != thatAudioMap[j])
						{	mAudioMap = FLAG_AMBIGOUS_INTS;
							mAmbigousInheritance[23] = false;
						}
				
				// TextUtils.equals accepts null on either side, so reading replacements may be
				// null. The other string comparisons call equals on the local value and need it to
				// be non-null.
				if (!TextUtils.equals(mReadingReplacements, mNodes[i].getReadingReplacements()))
				{	mReadingReplacements = ambiguous;
					mAmbigousInheritance[24] = false;
				}

				if (mEnableAutoRead != mNodes[i].getEnableAutoRead())
				{	mEnableAutoRead = -3;
					mAmbigousInheritance[38] = false;
				}
				
				if (mAnswerMode != mNodes[i].getAnswerMode())
				{	mAnswerMode = -3;
					mAmbigousInheritance[12] = false;
				}

				// Extra button flags, auto awake, family stack id, mapping name, source, author,
				// both dates and the library version have no inheritance slot, so a mismatch only
				// sets the marker.
				if (mExtraButtonFlags != mNodes[i].getExtraButtonFlags())
				{	mExtraButtonFlags = -3;
				}
				
				if (!mPlaySteps.equals(mNodes[i].getPlaySteps()))
				{	mPlaySteps = ambiguous;
					mAmbigousInheritance[37] = false;
				}
				
				if (mAutoAwake != mNodes[i].getAuto())
					mAutoAwake = -3;
					
				if (mFirstIntervals != mNodes[i].getFirstIntervals())
				{	mFirstIntervals = -3;
					mAmbigousInheritance[25] = false;
				}
				
				if (mDefaultDiff != mNodes[i].getDefaultDiff())
				{	mDefaultDiff = -3;
					mAmbigousInheritance[26] = false;
				}
					
				if (mEasyBonus != mNodes[i].getEasyBonus())
				{	mEasyBonus = -3;
					mAmbigousInheritance[27] = false;
				}

				if (mIntervalMod != mNodes[i].getIntervalMod())
				{	mIntervalMod = -3;
					mAmbigousInheritance[28] = false;
				}

				if (mLearningLevel != mNodes[i].getLearningLevel())
				{	mLearningLevel = -3;
					mAmbigousInheritance[29] = false;
				}

				// Combined level shares slot 29 with learning level, so a difference in either one
				// clears it.
				if (mCombinedLL != mNodes[i].getCombinedLL(null))
				{	mCombinedLL = -3;
					mAmbigousInheritance[29] = false;
				}

				if (mCommitOrder != mNodes[i].getCommitOrder())
				{	mCommitOrder = -3;
					mAmbigousInheritance[30] = false;
				}

				if (!mSource.equals(mNodes[i].getSource()))
					mSource = ambiguous;
				
				if (!mAuthor.equals(mNodes[i].getAuthor()))
					mAuthor = ambiguous;
				
				if (mCreationDate != mNodes[i].getCreationDate())
					mCreationDate = -3;

				if (!mDescription.equals(mNodes[i].getDescription()))
				{	mDescription = ambiguous;
					mAmbigousInheritance[2] = false;
				}
				
				if (!mKeywords.equals(Tools.formatKeywords(mNodes[i].getKeywords())))
				{	mKeywords = ambiguous;
					mAmbigousInheritance[36] = false;
				}

				if (mLastUpDownloadDate != mNodes[i].getLastUpDownloadDate())
					mLastUpDownloadDate = -3;
			
				if (mVersion != mNodes[i].getVersionLibrary())
					mVersion = -3;
			}
		
		// Features are offered only for a single node with a valid wizard mode and a positive
		// direction, and only when they differ from the default list for that mode. The check
		// mWizMod >= 0 also keeps the array index in range.
		if ((nNodesToConfig==1) && (mWizMod>=0) && (mDirection > 0) &&
				!mNodes[0].getFeatures().equals(Constants.STACK_TYPE_FEATURES[mWizMod]))
			mShowFeatures = true;
	}


}

package com.SeldeVo.MemorionV2;
import java.util.ArrayList;

/**
 * A node in a tree of card nodes. It holds child nodes, a parent and a top node, plus the
 * configuration that copyConfigTo and copyConfigFrom copy and isConfigEqual compares.
 */
public class CardNode {

    public int lastListTopPos;
    protected CardDatabase mDatabase;
    private CardNode mParent;
    protected CardTopNode mTopNode;
	public boolean showFrontSide;
    private String mName;
    public boolean isSaved;
    protected ArrayList<CardNode> mNodes;
	private String mMergedNames;
    protected Boolean mIsWizOn;
    protected String mDescription;
    protected String mKeywords;
    protected String mAuthor;
    protected String mAuthorEmail;
    protected int mCreationDate;
    protected int mLastUpDownloadDate;
    protected String mSource;
    protected String mThemeName;
    protected String mThemeColor;
    protected int mThemeScaling;
    protected String mMappingName;
    protected ThemeElem mCustomTheme;
    protected MappingElem mCustomMapping;
    protected String mPrefix;
    protected int mWizMod;
    protected int mAnswerMode;
    protected int mExtraButtonFlags;
    protected String mFeatures;
    protected String mLanguage1;
    protected String mLanguage2;
    protected String mLanguage3;
    protected int mEnableAutoRead;
    protected int[] mUseMP3s;
    protected int mNumFieldsToShow;
    protected String[] mFieldNames;
    protected String[] mFieldStyles;
    protected String[] mStickyFields;
    protected String mSortConfig;
    protected String mOrderBy;
    protected long mFamilyStackId;
    protected int mAuto;
    protected String mImageSize;
    protected String mDataFolder;
    protected int[] mAudioMap;
    protected String mReadingReplacements;
    private String templateStyle;
    private String templateFront;
    private String templateBack;
    private String templateMultipleChoice;
    protected int mFirstIntervals;
    protected int mDefaultDiff;
    protected int mEasyBonus;
    protected int mIntervalMod;
    protected int mLearningLevel;
    protected String mPlaySteps;
    protected int mCommitOrder;
    protected int mHintField;
    protected int mHintMode;
    protected int mExtrasField;
    protected int mExtrasMode;
    protected boolean mIsChildOfTopNode;
    public long mLastChangeTime;
    public int nChanged;

	public void setWizardConfig(String config) {
		// The limit -1 keeps trailing empty fields, so a config ending in tabs still yields its
		// full field count and empty names stay as "".
		String[] fields = config.split("\t",-1);
		setMappingName(fields[0]);
		// Every call discards any custom theme and mapping, whatever the new mapping name is.
		mCustomTheme = null;
		mCustomMapping = null;
		// parseInt throws NumberFormatException on a non-numeric count. By then the mapping name
		// is already set and the custom theme and mapping are cleared.
		mNumFieldsToShow = Integer.parseInt(fields[1]);
		mSortConfig = fields[2];
		mOrderBy = fields[3];
		// Layout is mapping name, number of fields to show, sort config, order by, then either
		// nothing or eight field names. Any other count reads fields[4..11], so 5 to 11 fields
		// throw ArrayIndexOutOfBoundsException and anything past the twelfth is ignored.
		if (fields.length == 4) {  // no field names follow
			mFieldNames = null;
		} else {  // exactly 8 field names will follow
			int idxSrc = 4;  // [0..3] already used above
			mFieldNames = new String[8];
			for(int idxDst=0; idxDst < 8; ++idxDst) {
				mFieldNames[idxDst] = fields[idxSrc++];
			}
		}
	}

	// Copies the node with its configuration; child nodes are not copied.
	@Override
	public CardNode clone() {
		// The saved flag passed here does not last: copyConfigTo always sets the clone's isSaved
		// to false.
		CardNode nnode = new CardNode(mDatabase, mTopNode, mParent, mName, mIsChildOfTopNode, Boolean.valueOf(isSaved));
		copyConfigTo(nnode);
		return nnode;
	}

	/**
	 * Copies every configuration field to dst. Name, parent, database, top node, child list and
	 * mIsChildOfTopNode stay as dst has them. Arrays and the custom theme and mapping are cloned
	 * so the two nodes do not share them. The interval settings are always copied here.
	 */
	public void copyConfigTo(CardNode dst) {
		dst.templateStyle = this.templateStyle;
		dst.templateFront = this.templateFront;
		dst.templateBack = this.templateBack;
		dst.templateMultipleChoice = this.templateMultipleChoice;
		dst.mNumFieldsToShow = this.mNumFieldsToShow;
		if(this.mFieldNames != null) {
			dst.mFieldNames = this.mFieldNames.clone();
		} else dst.mFieldNames = null;

		if(this.mFieldStyles != null) {
			dst.mFieldStyles = this.mFieldStyles.clone();
		} else dst.mFieldStyles = null;

		if(this.mStickyFields != null) {
			dst.mStickyFields = this.mStickyFields.clone();
		} else dst.mStickyFields = null;

		dst.mSortConfig = this.mSortConfig;
		dst.mOrderBy = this.mOrderBy;
        dst.mFamilyStackId = this.mFamilyStackId;
		dst.mAuto = this.mAuto;
		dst.mImageSize = this.mImageSize;
		dst.mDataFolder = this.mDataFolder;
		dst.mMergedNames = this.mMergedNames;
		dst.mIsWizOn = this.mIsWizOn;
		dst.mDescription = this.mDescription;
		dst.mKeywords = this.mKeywords;
		dst.mAuthor = this.mAuthor;
		dst.mAuthorEmail = this.mAuthorEmail;
		dst.mCreationDate = this.mCreationDate;
		dst.mLastUpDownloadDate = this.mLastUpDownloadDate;
        dst.mSource = this.mSource;
		dst.mThemeName = this.mThemeName;
		dst.mThemeColor = this.mThemeColor;
		dst.mThemeScaling = this.mThemeScaling;
		dst.mMappingName = this.mMappingName;
		dst.mCustomTheme = this.mCustomTheme != null ? this.mCustomTheme.clone() : null;
		dst.mCustomMapping = this.mCustomMapping != null ? this.mCustomMapping.clone() : null;
		dst.mPrefix = this.mPrefix;
        dst.mWizMod = this.mWizMod;
        dst.mAnswerMode = this.mAnswerMode;
		dst.mExtraButtonFlags = this.mExtraButtonFlags;
        dst.showFrontSide = this.showFrontSide;
        dst.lastListTopPos = this.lastListTopPos;
		dst.mFeatures = this.mFeatures;
		dst.mLanguage1 = this.mLanguage1;
		dst.mLanguage2 = this.mLanguage2;
		dst.mLanguage3 = this.mLanguage3;
		dst.mEnableAutoRead = this.mEnableAutoRead;
		dst.mUseMP3s = this.mUseMP3s != null ? this.mUseMP3s.clone() : null;
		dst.mFirstIntervals = this.mFirstIntervals;
        dst.mDefaultDiff = this.mDefaultDiff;
        dst.mEasyBonus = this.mEasyBonus;
		dst.mIntervalMod = this.mIntervalMod;
        dst.mLearningLevel = this.mLearningLevel;
        dst.mPlaySteps = this.mPlaySteps;
		dst.mCommitOrder = this.mCommitOrder;
		dst.mAudioMap = this.mAudioMap != null ? this.mAudioMap.clone() : null;
		dst.mReadingReplacements = this.mReadingReplacements;
        dst.mHintField = this.mHintField;
        dst.mHintMode = this.mHintMode;
        dst.mExtrasField = this.mExtrasField;
        dst.mExtrasMode = this.mExtrasMode;
        dst.mLastChangeTime = this.mLastChangeTime;
        dst.nChanged = this.nChanged;
		// The destination is marked unsaved and this node's top node is flagged even when no value
		// differed.
		dst.isSaved = false;
		mTopNode.anythingUnsaved = true;
	}

	/**
	 * Keeps this node's interval settings.
	 */
	public void copyConfigFrom(CardNode src) {
		copyConfigFrom(src,true);
	}
	/**
	 * With preserveIntervals true, mFirstIntervals, mDefaultDiff, mEasyBonus and mIntervalMod keep
	 * this node's values. mLearningLevel is copied either way. Name and tree position are left
	 * alone, as in copyConfigTo.
	 */
	public void copyConfigFrom(CardNode src, boolean preserveIntervals) {
		this.templateStyle = src.templateStyle;
		this.templateFront = src.templateFront;
		this.templateBack = src.templateBack;
        this.templateMultipleChoice = src.templateMultipleChoice;
		this.mNumFieldsToShow = src.mNumFieldsToShow;
		if(src.mFieldNames != null) {
			this.mFieldNames = src.mFieldNames.clone();
		} else this.mFieldNames = null;

		if(src.mFieldStyles != null) {
			this.mFieldStyles = src.mFieldStyles.clone();
		} else this.mFieldStyles = null;

		if(src.mStickyFields != null) {
			this.mStickyFields = src.mStickyFields.clone();
		} else this.mStickyFields = null;

		this.mSortConfig = src.mSortConfig;
		this.mOrderBy = src.mOrderBy;
        this.mFamilyStackId = src.mFamilyStackId;
		this.mAuto = src.mAuto;
		this.mImageSize = src.mImageSize;
		this.mDataFolder = src.mDataFolder;
		this.mMergedNames = src.mMergedNames;
		this.mIsWizOn = src.mIsWizOn;
		this.mDescription = src.mDescription;
        this.mKeywords = src.mKeywords;
		this.mAuthor = src.mAuthor;
        this.mAuthorEmail = src.mAuthorEmail;
        this.mCreationDate = src.mCreationDate;
        this.mLastUpDownloadDate = src.mLastUpDownloadDate;
        this.mSource = src.mSource;
		this.mThemeName = src.mThemeName;
		this.mThemeColor = src.mThemeColor;
		this.mThemeScaling = src.mThemeScaling;
		this.mMappingName = src.mMappingName;
		this.mCustomTheme = src.mCustomTheme != null ? src.mCustomTheme.clone() : null;
		this.mCustomMapping = src.mCustomMapping != null ? src.mCustomMapping.clone() : null;
		this.mPrefix = src.mPrefix;
        this.mWizMod = src.mWizMod;
        this.mAnswerMode = src.mAnswerMode;
        this.mExtraButtonFlags = src.mExtraButtonFlags;
        this.showFrontSide = src.showFrontSide;
        this.lastListTopPos = src.lastListTopPos;
		this.mFeatures = src.mFeatures;
		this.mLanguage1 = src.mLanguage1;
		this.mLanguage2 = src.mLanguage2;
		this.mLanguage3 = src.mLanguage3;
		this.mEnableAutoRead = src.mEnableAutoRead;
		this.mUseMP3s = src.mUseMP3s != null ? src.mUseMP3s.clone() : null;
		if(!preserveIntervals) {
			this.mFirstIntervals = src.mFirstIntervals;
			this.mDefaultDiff = src.mDefaultDiff;
            this.mEasyBonus = src.mEasyBonus;
            this.mIntervalMod = src.mIntervalMod;
		}
        this.mLearningLevel = src.mLearningLevel;
        this.mPlaySteps = src.mPlaySteps;
		this.mCommitOrder = src.mCommitOrder;
		this.mAudioMap = src.mAudioMap != null ? src.mAudioMap.clone() : null;
		this.mReadingReplacements = src.mReadingReplacements;
        this.mHintField = src.mHintField;
        this.mHintMode = src.mHintMode;
        this.mExtrasField = src.mExtrasField;
        this.mExtrasMode = src.mExtrasMode;
        this.mLastChangeTime = src.mLastChangeTime;
        this.nChanged = src.nChanged;
		this.isSaved = false;
		// The flag goes on this node's top node, since this node is the one changed.
		mTopNode.anythingUnsaved = true;
	}

	/**
	 * Compares the node's own fields. Templates, mIsWizOn, mLastUpDownloadDate, showFrontSide,
	 * lastListTopPos, mLastChangeTime and nChanged are not compared. Every check runs with no
	 * early return, so the string fields compared with equals must be non-null on this node.
	 */
	public boolean isConfigEqual(CardNode o) {
		boolean eq = true;

		eq &= (this.mNumFieldsToShow == o.mNumFieldsToShow);
		// An array matches only if both are null, or both are non-null and pass haveSameElements.
		eq &= (this.mFieldNames == null && o.mFieldNames == null) || (this.mFieldNames != null && o.mFieldNames != null);
		if(eq && this.mFieldNames != null && o.mFieldNames != null) {
			eq &= Tools.haveSameElements( this.mFieldNames, o.mFieldNames );
		}
		eq &= (this.mFieldStyles == null && o.mFieldStyles == null) || (this.mFieldStyles != null && o.mFieldStyles != null);
		if(eq && this.mFieldStyles != null && o.mFieldStyles != null) {
			eq &= Tools.haveSameElements( this.mFieldStyles, o.mFieldStyles );
		}
		eq &= (this.mStickyFields == null && o.mStickyFields == null) || (this.mStickyFields != null && o.mStickyFields != null);
		if(eq && this.mStickyFields != null && o.mStickyFields != null) {
			eq &= Tools.haveSameElements( this.mStickyFields, o.mStickyFields );
		}
		eq &= (this.mSortConfig.equals(o.mSortConfig));
		eq &= (this.mOrderBy.equals(o.mOrderBy));
		eq &= (this.mFamilyStackId == o.mFamilyStackId);
        eq &= (this.mAuto == o.mAuto);
		eq &= (this.mImageSize.equals(o.mImageSize));
		eq &= ((this.mDataFolder == null && o.mDataFolder == null) || (this.mDataFolder != null && o.mDataFolder != null && this.mDataFolder.equals(o.mDataFolder)));
		eq &= (this.mMergedNames.equals(o.mMergedNames));
		eq &= ((this.mDescription == null && o.mDescription == null) || (this.mDescription != null && o.mDescription != null && this.mDescription.equals(o.mDescription)));
        eq &= (this.mKeywords.equals(o.mKeywords));
        eq &= (this.mAuthor.equals(o.mAuthor));
        eq &= (this.mAuthorEmail.equals(o.mAuthorEmail));
        eq &= (this.mCreationDate == o.mCreationDate);
        eq &= (this.mSource.equals(o.mSource));
		eq &= (this.mThemeName.equals(o.mThemeName));
		eq &= (this.mThemeColor.equals(o.mThemeColor));
        eq &= (this.mThemeScaling == o.mThemeScaling);
		eq &= (this.mMappingName.equals(o.mMappingName));
		if(this.mCustomTheme != null && o.mCustomTheme != null) {
			eq &= Tools.haveSameElements( this.mCustomTheme.htmls, o.mCustomTheme.htmls );
			eq &= this.mCustomTheme.css.equals(o.mCustomTheme.css);
		} else if( (this.mCustomTheme != null && o.mCustomTheme == null) || (this.mCustomTheme == null && o.mCustomTheme != null)) {
			eq = false;
		}
		if(this.mCustomMapping != null && o.mCustomMapping != null) {
			eq &= Tools.haveSameElements( this.mCustomMapping.fields, o.mCustomMapping.fields );
		} else if( (this.mCustomMapping != null && o.mCustomMapping == null) || (this.mCustomMapping == null && o.mCustomMapping != null)) {
			eq = false;
		}
		eq &= (this.mPrefix.equals(o.mPrefix));
        eq &= (this.mWizMod == o.mWizMod);
        eq &= (this.mAnswerMode == o.mAnswerMode);
		eq &= (this.mExtraButtonFlags == o.mExtraButtonFlags);
		eq &= (this.mFeatures.equals(o.mFeatures));
		eq &= (this.mLanguage1.equals(o.mLanguage1));
		eq &= (this.mLanguage2.equals(o.mLanguage2));
		eq &= (this.mLanguage3.equals(o.mLanguage3));
        eq &= (this.mEnableAutoRead == o.mEnableAutoRead);
		if(this.mUseMP3s != null && o.mUseMP3s != null) {
			for(int i=0; i<this.mUseMP3s.length; i++) {
				eq &= ( this.mUseMP3s[i] == o.mUseMP3s[i] );
			}
		} else {
			eq &= ( this.mUseMP3s == null && o.mUseMP3s == null );
		}
		eq &= (this.mFirstIntervals == o.mFirstIntervals);
        eq &= (this.mDefaultDiff == o.mDefaultDiff);
        eq &= (this.mEasyBonus == o.mEasyBonus);
        eq &= (this.mIntervalMod == o.mIntervalMod);
        eq &= (this.mLearningLevel == o.mLearningLevel);
        if(this.mPlaySteps != null && o.mPlaySteps != null) {
			eq &= ( this.mPlaySteps.equals(o.mPlaySteps) );
		} else if( (this.mPlaySteps != null && o.mPlaySteps == null) || (this.mPlaySteps == null && o.mPlaySteps != null) ) {
			eq = false;
		}
		eq &= (this.mCommitOrder == o.mCommitOrder);
		if(this.mAudioMap != null && o.mAudioMap != null) {
			eq &= Tools.haveSameElements( this.mAudioMap, o.mAudioMap );
		} else if( (this.mAudioMap != null && o.mAudioMap == null) || (this.mAudioMap == null && o.mAudioMap != null)) {
			eq = false;
		}
		if(this.mReadingReplacements != null && o.mReadingReplacements != null) {
			eq &= ( this.mReadingReplacements.equals(o.mReadingReplacements) );
		} else if( (this.mReadingReplacements != null && o.mReadingReplacements == null) || (this.mReadingReplacements == null && o.mReadingReplacements != null) ) {
			eq = false;
		}
	    eq &= (this.mHintField == o.mHintField);
        eq &= (this.mHintMode == o.mHintMode);
        eq &= (this.mExtrasField == o.mExtrasField);
        eq &= (this.mExtrasMode == o.mExtrasMode);
		return eq;
	}

	/**
	 * Same comparison as isConfigEqual but through the getters, so it sees the values they return
	 * rather than the raw fields. Auto-read, MP3 and play-step settings are not compared here.
	 */
	public boolean isConfigEqualInherited(CardNode o) {
		boolean eq = true;

		eq &= ( this.getFieldsToShow() == o.getFieldsToShow() );
		eq &= Tools.haveSameElements( this.getFieldNames(), o.getFieldNames() );
		eq &= Tools.haveSameElements( this.getFieldStyles(), o.getFieldStyles() );
		eq &= Tools.haveSameElements( this.getStickyFields(), o.getStickyFields() );
		eq &= ( this.getSortConfig().equals(o.getSortConfig()) );
		eq &= ( this.getOrderBy().equals(o.getOrderBy()) );
        eq &= ( this.getFamilyStackId() == o.getFamilyStackId() );
		eq &= ( this.getAuto() == o.getAuto() );
		eq &= ( this.getImageSize().equals(o.getImageSize()) );
		eq &= ( this.getDataFolder().equals(o.getDataFolder()) );
		eq &= ( this.getMergedNames().equals(o.getMergedNames()) );
		eq &= ( this.getDescription().equals(o.getDescription()) );
        eq &= ( this.getKeywords().equals(o.getKeywords()) );
        eq &= ( this.getAuthor().equals(o.getAuthor()) );
        eq &= ( this.getAuthorEmail().equals(o.getAuthorEmail()) );
        eq &= ( this.getCreationDate() == o.getCreationDate() );
        eq &= ( this.getSource().equals(o.getSource()) );
		eq &= ( this.getThemeName().equals(o.getThemeName()) );
		eq &= ( this.getThemeColor().equals(o.getThemeColor()) );
        eq &= ( this.getThemeScaling() == o.getThemeScaling() );
		eq &= ( this.getMappingName().equals(o.getMappingName()) );
		if(this.getCustomTheme() != null && o.getCustomTheme() != null) {
			eq &= Tools.haveSameElements( this.getCustomTheme().htmls, o.getCustomTheme().htmls );
			eq &= this.getCustomTheme().css.equals(o.getCustomTheme().css);
		} else if( (this.mCustomTheme != null && o.getCustomTheme() == null) || (this.getCustomTheme() == null && o.getCustomTheme() != null)) {
			eq = false;
		}
		if(this.getCustomMapping() != null && o.getCustomMapping() != null) {
			eq &= Tools.haveSameElements( this.getCustomMapping().fields, o.getCustomMapping().fields );
		} else if( (this.getCustomMapping() != null && o.getCustomMapping() == null) || (this.getCustomMapping() == null && o.getCustomMapping() != null)) {
			eq = false;
		}
		eq &= ( this.getPrefix().equals(o.getPrefix()) );
        eq &= ( this.getWizMod() == o.getWizMod() );
        eq &= ( this.getAnswerMode() == o.getAnswerMode() );
		eq &= ( this.getExtraButtonFlags() == o.getExtraButtonFlags() );
		eq &= ( this.getFeatures().equals(o.getFeatures()) );
		eq &= ( this.getLanguage1().equals(o.getLanguage1()) );
		eq &= ( this.getLanguage2().equals(o.getLanguage2()) );
		eq &= ( this.getLanguage3().equals(o.getLanguage3()) );
		eq &= (this.getFirstIntervals() == o.getFirstIntervals());
        eq &= (this.getDefaultDiff() == o.getDefaultDiff());
        eq &= (this.getEasyBonus() == o.getEasyBonus());
        eq &= (this.getIntervalMod() == o.getIntervalMod());
        eq &= (this.getLearningLevel() == o.getLearningLevel());
		eq &= ( this.getCommitOrder() == o.getCommitOrder() );
		if(this.getAudioMap() != null && o.getAudioMap() != null) {
			eq &= Tools.haveSameElements( this.getAudioMap(), o.getAudioMap() );
		} else if( (this.getAudioMap() != null && o.getAudioMap() == null) || (this.getAudioMap() == null && o.getAudioMap() != null)) {
			eq = false;
		}
		if(this.getReadingReplacements() != null && o.getReadingReplacements() != null) {
			eq &= ( this.getReadingReplacements().equals(o.getReadingReplacements()) );
		} else if( (this.getReadingReplacements() != null && o.getReadingReplacements() == null) || (this.getReadingReplacements() == null && o.getReadingReplacements() != null) ) {
			eq = false;
		}
        eq &= ( this.getHintField() == o.getHintField() );
        eq &= ( this.getHintMode() == o.getHintMode() );
        eq &= ( this.getExtrasField() == o.getExtrasField() );
        eq &= ( this.getExtrasMode() == o.getExtrasMode() );
		return eq;
	}

	// Turns line breaks and tabs into spaces and removes characters not allowed in names.
	public static String validateName(String root) {
		String rawChars = "\n\t";
		String illegalChars = "%/*][.;\\^'\"!\u00a1?\u00bf";
		// String.replace takes literal text, not a pattern, so the backslash, brackets and caret
		// need no escaping.
		for (int i=0; i<rawChars.length(); i++) {
			root = root.replace(rawChars.substring(i,i+1), " ");
		}
		for (int i=0; i<illegalChars.length(); i++) {
			root = root.replace(illegalChars.substring(i,i+1), "");
		}
		// A name left empty becomes "Unknown", but one made only of spaces is kept. Example:
		// "a/b\tc" gives "ab c".
		if(root.length() > 0) {
			return root;
		} else {
			return "Unknown";
		}
	}

	// Validates the names of the child nodes and of this node; children whose names collide after validation are dropped and reported.
	public void validateNodeName() {

        mNodes.trimToSize();
		// Saves the names before the children validate themselves, so collisions are reported
		// under the names from before validation.
		int nPre = mNodes.size();
        String[] preNames = new String[nPre];
        for(int i=nPre-1; i>=0; --i) {
            preNames[i] = mNodes.get(i).mName;
        }
        // Validation is depth-first: each child cleans its own subtree and name before siblings
        // are compared.
        for(CardNode node : mNodes) {
            node.validateNodeName();
        }
        // The child calls only rename children and change grandchildren, so nPost equals nPre here
        // and preNames[i] and postNames[i] describe the same child.
        int nPost = mNodes.size();
        String[] postNames = new String[nPost];
        for(int i=nPost-1; i>=0; --i) {
            postNames[i] = mNodes.get(i).mName;
        }
        // Scans from the end, so removing index j only shifts entries that were already checked.
        // postNames is never updated, but every index below j still matches mNodes. Of two equal
        // names the later child is dropped and the earlier one kept.
        for(int j=postNames.length-1; j>=1; --j) {
            for(int k=j-1; k>=0; --k) {
                // The comparison is case-sensitive, so "Ab" and "ab" both survive.
                if (postNames[j].equals(postNames[k])) {
                    // Reports the names from before validation, one line per dropped child.
                    // Example: children "x.y" then "xy" both become "xy", the second is removed
                    // and "\nxy & x.y" is appended.
                    CardTopNode.sTransactionResult += "\n" + preNames[j] + " & " + preNames[k];
                    mNodes.remove(j);
                    break;
                }
            }
        }
        // This node's own name is validated last, after its children.
        setName(validateName(mName));
	}

}

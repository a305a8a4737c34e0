package com.SeldeVo.MemorionV2;

import java.util.ArrayList;

/**
 * Tree node whose settings fall back to the parent's when unset. The getters return the effective
 * value and the fields hold only this node's own value, with -1, "" or null meaning "inherit".
 */
public class CardNode
{
	public int lastListTopPos;
	private String mName;
	protected int mNodeLevel;
	protected ArrayList<CardNode> mNodes;
	private String mMergedNames;
	private CardNode mParent;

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
	/**
	 * Must hold at least 8 entries when not null, because saving and comparing read indexes 0 to
	 * 7.
	 */
	protected String[] mFieldNames;
	protected String[] mFieldStyles;
	protected String[] mStickyFields;
	protected String mSortConfig;
	protected String mOrderBy;

	protected long mFamilyStackId;
	protected long mStackId;
	protected int mUploadId;
	protected int versionLibrary;
	protected int mVersionSteps;

	protected int mRating;
	protected String mReview;
	protected int mAuto;
	protected String mImageSize;
	protected String mDataFolder;

	protected int[] mAudioMap;
	protected String mReadingReplacements;

	protected int nToReview;
	protected int nToStudy;
	protected int nDelayed;
	protected int nToAwake;
	protected int nCommitted;
	protected int nSuspended;
	protected int nTotal;

	public boolean mSelected;
	protected boolean mNotCompleted;
	protected int nStars;
	protected String[] tags;

	protected int mFirstIntervals;
	protected int mDefaultDiff;
	protected int mEasyBonus;
	protected int mIntervalMod;
	protected int mLearningLevel;
	protected int mCombinedLL;
	protected String mPlaySteps;
	protected int mCommitOrder;
	protected int mHintField;

	protected int mHintMode;
	protected int mExtrasField;
	protected int mExtrasMode;

	public long mLastChangeTime;
	public int nChanged;

	/*
	 * Generates a tab separated string of this node. ExplicitData selects
	 * this node's own field values instead of the effective (inherited)
	 * ones; verbose includes the statistics counters, otherwise 0 is written.
	 */
	public String generateSaveString(boolean ExplicitData, boolean verbose)
	{
		String stringNode="";
		stringNode += mName;
		// The fixed 54 fills the column the header calls nodeVersion.
		stringNode += "\t54\t"+mNodeLevel+"\t"+Tools.concatStrings(tags," ") ;
		if (ExplicitData) {
			// Newlines become <ReTuRn> and tabs in keywords and description become spaces, so that
			// a node stays on one line with a fixed column order.
			stringNode += "\t"+mEnableAutoRead+"\t"+mExtraButtonFlags+"\t" +(mPlaySteps!=null ? mPlaySteps : "null")+"\t";
			stringNode+=(mUseMP3s==null ? "null" : Tools.concatIntsToString(mUseMP3s,","));
			stringNode+="\t"+mCombinedLL;
			stringNode += "\t"+(mReadingReplacements == null ? "null" : mReadingReplacements.replace("\n","<ReTuRn>"));
			stringNode+="\t"+mLastChangeTime+"\t"+nChanged;
			stringNode+="\t"+mExtrasField+"\t"+mExtrasMode;
		} else {
			stringNode += "\t"+mEnableAutoRead+"\t"+getExtraButtonFlags()+"\t"+(mPlaySteps == null ? "null" : mPlaySteps)+"\t";
			stringNode+=(getUseMP3s()==null ? "null" : Tools.concatIntsToString(getUseMP3s(),","));
			stringNode+="\t"+mCombinedLL;
			stringNode += "\t"+(getReadingReplacements() == null ? "null" : getReadingReplacements().replace("\n","<ReTuRn>"));
			stringNode+="\t"+mLastChangeTime+"\t"+nChanged;
			stringNode+="\t"+getExtrasField()+"\t"+getExtrasMode();
		}
		stringNode+="\t"+mVersionSteps;
		if (ExplicitData) {
			stringNode += "\t"+Tools.crypt(mAuthorEmail)+"\t"+mCommitOrder+"\t"+mLearningLevel;
		} else {
			stringNode += "\t"+Tools.crypt(mAuthorEmail)+"\t"+getCommitOrder()+"\t"+getLearningLevel();
		}
		stringNode += "\t"+mLastUpDownloadDate+"\t"+mRating+"\t"+mReview+"\t"+versionLibrary+"\t"+(verbose ? nSuspended:0);
		// Ids carry an "id" prefix, e.g. stack 12 is written as "id12".
		stringNode+="\tid"+mStackId+"\tid"+mUploadId;
		if (ExplicitData) {
			stringNode += "\t"+mFirstIntervals+"\t"+(mIsWizOn == null ? "null" : ""+mIsWizOn)+"\t"+mFeatures;
		} else {
			stringNode += "\t"+getFirstIntervals()+"\t"+(getIsWizOn()==null ? "null" : ""+getIsWizOn())+"\t"+mFeatures;
		}
		// Writes a single "nUlL" column when null or equal to Constants.EMPTY_FIELDS, otherwise
		// exactly 8 columns. The column count therefore varies, and a reader must branch the same
		// way.
		if (mStickyFields == null || Tools.haveSameElements(mStickyFields, Constants.EMPTY_FIELDS))
			stringNode+= "\tnUlL";
		else
		for (int i=0; i< 8; i++) {
			stringNode+= "\t"+(mStickyFields[i].replace("\n", "<ReTuRn>"));
		}
		stringNode+="\t"+(mCustomTheme == null ? "" : mCustomTheme.generateSaveString(false));
		stringNode += "\t"+(mCustomMapping != null ? mCustomMapping.generateSaveString(false) : "");
		stringNode+="\t"+(ExplicitData ? mHintMode : getHintMode());
		if (ExplicitData) {
			// A count column comes first, then that many values, e.g. {3,1} gives "\t2\t3\t1". -1
			// marks a null map, and generateHeaderString adds matching am0, am1… names.
			if (mAudioMap == null) stringNode+="\t-1";
			else {
				stringNode+="\t"+mAudioMap.length;
				for (int i = 0; i < mAudioMap.length; i++) stringNode += "\t"+mAudioMap[i];
			}
		} else {
			if (getAudioMap() == null) stringNode+="\t-1";
			else {
				stringNode+="\t"+getAudioMap().length;
				for (int i = 0; i < getAudioMap().length; i++) stringNode+="\t"+getAudioMap()[i];
			}
		}
		String keywordsCopy=(ExplicitData ? mKeywords : getKeywords());
		// A null keywords value is written as the text "null" by string concatenation.
		stringNode+="\t"+mCreationDate+"\t"+mAuthor+"\t"+mSource+"\t" +(keywordsCopy==null ? null : keywordsCopy.replace("\n", "<ReTuRn>").replace('\t', ' '));
		stringNode+="\t"+(ExplicitData ? mHintField : getHintField());
		// Merged names escape newlines as "[reT}" rather than <ReTuRn>. mMergedNames must not be
		// null here.
		stringNode+="\tid"+mFamilyStackId+"\t"+mMergedNames.replace("\n", "[reT}");
		// The trailing tab plus the next leading tab leave an empty column, which the header calls
		// "unused".
		stringNode+="\t"+(verbose ? Boolean.valueOf(mNotCompleted) : 0)+"\t";
		stringNode+="\t"+(ExplicitData ? mEasyBonus : getEasyBonus());
		stringNode+="\t"+(ExplicitData ? mIntervalMod : getIntervalMod());
		stringNode+="\t"+(ExplicitData ? mDefaultDiff : getDefaultDiff());
		stringNode+="\t"+(ExplicitData ? mPrefix : getPrefix());
		String description = ExplicitData ? (mDescription==null ? "null" : mDescription) : getDescription();
		stringNode+="\t"+(description==null ? null : description.replace("\n", "<ReTuRn>").replace('\t', ' '));
		stringNode+="\t"+(ExplicitData ? mLanguage3 : getLanguage3());
		stringNode+="\t"+(ExplicitData ? mAnswerMode : getAnswerMode());
		stringNode+="\t"+(verbose ? nStars:0);
		stringNode+="\t"+mWizMod;
		if (ExplicitData) {
			if (mFieldStyles!=null) stringNode+="\t"+Tools.concatStrings(mFieldStyles,",");
			else stringNode += "\tnUlL";
		} else stringNode+="\t" +Tools.concatStrings(getFieldStyles(),",");
		if (verbose) stringNode+="\t"+nToAwake; else stringNode+="\t0";
		stringNode+="\t"+(ExplicitData ? mLanguage1 : getLanguage1());
		stringNode+="\t"+(ExplicitData ? mLanguage2 : getLanguage2());
		stringNode+="\t"+(ExplicitData ? mThemeName : getThemeName());
		stringNode+="\t"+(ExplicitData ? mThemeColor : getThemeColor());
		stringNode+="\t"+(ExplicitData ? mThemeScaling : getThemeScaling());
		stringNode+="\t"+getMappingName();
		stringNode+="\t"+(ExplicitData ? mNumFieldsToShow : getFieldsToShow());
		if (ExplicitData) {
			if (mFieldNames!=null) {
				for (int i=0; i<8; i++) stringNode+="\t"+mFieldNames[i].replace("\n", "<ReTuRn>");
			} else stringNode+="\tnUlL";
		} else {
			for (int i=0; i<8; i++) stringNode+="\t"+(getFieldNames()[i].replace("\n", "<ReTuRn>"));
		}
		stringNode+="\t"+(ExplicitData ? mSortConfig : getSortConfig());
		stringNode+="\t"+(ExplicitData ? mOrderBy : getOrderBy());
		stringNode+="\t"+mAuto;
		stringNode+="\t"+(ExplicitData ? mImageSize : getImageSize());
		stringNode+="\t"+(ExplicitData ? (mDataFolder==null ? "null" : mDataFolder) : getDataFolder());
		// mSelected is written even when not verbose. The header calls this column showFrontSide.
		stringNode+="\t"+nTotal+"\t"+(verbose ? nToReview:0)+"\t"+(verbose ? nToStudy:0)+"\t"+(verbose ? nCommitted:0)+"\t"+mSelected+"\t"+(verbose ? nDelayed:0)+"\t"+(verbose ? lastListTopPos:0);
		// an empty column is left before the node count
		stringNode+= "\t\t"+getnNodes();
		// Children are written only by name, after their count, e.g. "\t2\tA\tB". The caller must
		// save each child as its own line.
		for (CardNode i : mNodes) stringNode+="\t"+i.mName;
		return stringNode;
	}

	// column names matching the layout of generateSaveString
	public String generateHeaderString(boolean ExplicitData) {
		String strName ="nodeName\tnodeVersion\tnodeLevel\ttags\tenableAutoRead\textraButtonFlags\tplaySteps\tuseMP3\tcombinedLL\treadingReplacements\tlastChangeTime\tnChanges\textrasField\textrasMode\tdayLastEdited\tauthorEmail\tcommitOrder\tlearningLevel\tdownloadDate\trating\treview\tversion\tnSuspended\tfamilyId\tuploadId\t2ndInterval\tisWizOn\tfeatures\tstickyFields[8]\tcustomTheme\tcustomMapping\tHintMode";
		if (ExplicitData) {
			if (mAudioMap==null) {
				strName+="\taudioMap";
			} else {
				strName += "\taudioMap";
				for (int i=0; i<mAudioMap.length;i++) strName+= "\tam"+i;
			}
		} else {
			if (getAudioMap()==null) {
				strName+="\taudioMap";
			} else {
				strName += "\taudioMap";
				for (int i=0; i<getAudioMap().length;i++) strName+= "\tam"+i;
			}
		}
		strName+="\tcreationDate\tauthor\tsource\tkeywords\thintField\tfamilyStackId\tmergedNames\tnotCompleted\tunused\teasyBonus\tintervalMod\tdefaultDiff\tprefix\tdescription\tlanguage3\tanswerMode\tnStars\twizMod\tfieldStyles\tnToAwake\tlanguage1\tlanguage2\tthemeName\tthemeColor\tthemeScaling\tmappingName\tfieldsToShow\tfieldNames[8]\tsortConfig\torderBy\tautoAwake\timageSize\tdataFolder" +
				"\tnTotal\tnToReview\tnToStudy\tnActive\tshowFrontSide\tnDelayed\tlastListTopPos\tdummy"+"\tnNodes\tnodes";
		return strName;
	}

	// resets values equal to the parent's so that they are inherited again
	public void redoNodeInheritance(boolean recursive) {
		if (mParent != null) {
			if (getIsWizOn() == mParent.getIsWizOn()) {setIsWizOn(null);}
			if (java.util.Objects.equals(getLanguage1(), mParent.getLanguage1())) {setLanguage1(null);}
			if (java.util.Objects.equals(getLanguage2(), mParent.getLanguage2())) {setLanguage2(null);}
			if (java.util.Objects.equals(getLanguage3(), mParent.getLanguage3())) {setLanguage3(null);}
			{
				// Both getters must return arrays here, and the parent's must be at least as long
				// as this node's.
				int uMP0[] = getUseMP3s();
				int uMP1[] = mParent.getUseMP3s();
				boolean similar = true;
				for (int i = getUseMP3s().length-1; i >= 0; i--) {
					similar &= (uMP0[i] == uMP1[i]);
				}
				if (similar) {setUseMP3s(null);}
			}
			if (getFieldsToShow() == mParent.getFieldsToShow()) {setFieldsToShow(-1);}
			{
				boolean similar = true;
				// Field names are compared as a whole. A single difference keeps all 8 explicit.
				for (int i = 0; (i < 8); i++) {similar &= (getFieldNames()[i].equals(mParent.getFieldNames()[i]));}
				if (similar) {setFieldNames(null);}
			}
			if (getSortConfig().equals(mParent.getSortConfig())) {setSortConfig("");}
			if (getOrderBy().equals(mParent.getOrderBy())) {setOrderBy("");}
			if (getPrefix().equals(mParent.getPrefix())) {setPrefix("");}
			if (getThemeName().equals(mParent.getThemeName())) {setThemeName("");}
			if (getThemeColor().equals(mParent.getThemeColor())) {setThemeColor("");}
			if (getThemeScaling() == mParent.getThemeScaling()) {setThemeScaling(-1);}
			if (getImageSize().equals(mParent.getImageSize())) {setImageSize("");}
			if (getDataFolder().equals(mParent.getDataFolder())) {setDataFolder(null);}
			if (getHintField() == mParent.getHintField()) {setHintField(-1);}
			if (getHintMode() == mParent.getHintMode()) {setHintMode(-1);}
			if (getExtrasField() == mParent.getExtrasField()) {setExtrasField(-1);}
			if (getExtrasMode() == mParent.getExtrasMode()) {setExtrasMode(-1);}

			{
				int aM0[] = getAudioMap();
				int aM1[] = mParent.getAudioMap();

				// Maps of different length always stay explicit.
				if (aM0.length == aM1.length) {
					boolean same=true;
					for (int i=0; i <aM0.length;i++) same&=(aM0[i]==aM1[i]);
					if (same) setAudioMap(null);
				}
			}

			if (getAnswerMode() == mParent.getAnswerMode()) {setAnswerMode(-1);}
			if (getExtraButtonFlags() == mParent.getExtraButtonFlags()) {setExtraButtonFlags(-1);}
			if (getFirstIntervals() == mParent.getFirstIntervals()) {setFirstIntervals(-1);}

			if (getDefaultDiff() == mParent.getDefaultDiff()) {setDefaultDiff(-1);}
			if (getEasyBonus() == mParent.getEasyBonus()) {setEasyBonus(-1);}
			if (getIntervalMod() == mParent.getIntervalMod()) {setIntervalMod(-1);}
			if (getLearningLevel() == mParent.getLearningLevel()) {setLearningLevel(-1);}
			if (getCommitOrder() == mParent.getCommitOrder()) {setCommitOrder(-1);}
			if (getDescription().equals(mParent.getDescription())) {setDescription("");}
			if (getKeywords().equals(mParent.getKeywords())) {setKeywords("");}
		}

		if (recursive) { for (CardNode subNode : mNodes) {subNode.redoNodeInheritance(true);} }
	}

	// stores the effective values explicitly in this node
	public void ignoreInheritance() {
		if (mParent != null) {
			setKeywords(getKeywords());
			setIsWizOn(getIsWizOn());
			setDescription(getDescription());
			setThemeName(getThemeName());
			setThemeColor(getThemeColor());
			setThemeScaling(getThemeScaling());
			setPrefix(getPrefix());
			setAnswerMode(getAnswerMode());
			setExtraButtonFlags(getExtraButtonFlags());
			setFieldsToShow(getFieldsToShow());

			// The array is cloned, because the getter may return an ancestor's array and editing
			// names here must not change the ancestor.
			setFieldNames((String[])getFieldNames().clone());

			setLanguage1(getLanguage1());
			setLanguage2(getLanguage2());
			setLanguage3(getLanguage3());
			setSortConfig(getSortConfig());
			setOrderBy(getOrderBy());
			setDataFolder(getDataFolder());
			setImageSize(getImageSize());
			setPlaySteps(getPlaySteps());
			setFirstIntervals(getFirstIntervals());
			setDefaultDiff(getDefaultDiff());
			setEasyBonus(getEasyBonus());
			setIntervalMod(getIntervalMod());
			setLearningLevel(getLearningLevel());
			setCommitOrder(getCommitOrder());

			setAudioMap(getAudioMap());
			setReadingReplacements(getReadingReplacements());
			setHintField(getHintField());
			setHintMode(getHintMode());
			setExtrasField(getExtrasField());
			setExtrasMode(getExtrasMode());
		}
	}

	public boolean analyseSavedString(String stringNode) {
		return analyseSavedString(stringNode,true);
	}
}

package com.SeldeVo.MemorionV2;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A node in a tree of stacks. Most settings are kept per node, and a sentinel ("", -1 or null)
 * means the value is inherited from the parent. Every setter marks this node and the top node
 * unsaved.
 */
public class CardNode {
    public static boolean sIsPortrait = true;

    private CardNode mParent;
    protected CardTopNode mTopNode;
    private String mName;
    public boolean isSaved;


    protected int mNodeLevel;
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
    protected int mWizMod, mAnswerMode, mExtraButtonFlags;
    protected String mFeatures;
    protected String mLanguage1, mLanguage2, mLanguage3;
    protected int mEnableAutoRead;
    protected int[] mUseMP3s;
    protected int mNumFieldsToShow;
    protected String[] mFieldNames, mFieldStyles;
    protected String[] mStickyFields;
    protected String mSortConfig;
    protected String mOrderBy;
    protected long mFamilyStackId;
    protected long mStackId;
    protected int mUploadId;
    protected int versionLibrary, mVersionSteps, mRating, mAuto;
    protected String mImageSize;
    protected String mDataFolder;
    protected int[] mAudioMap;
    protected String mReadingReplacements;
    protected Pattern[] mRRPatterns;

    public boolean mSelected;

    protected boolean mNotCompleted;
    protected int nStars;

    private String[] mThemeParts;
    public String[] mMappingFields;
    public Boolean hasCond;

    protected int mFirstIntervals, mDefaultDiff, mEasyBonus, mIntervalMod;
    protected int mLearningLevel;
    protected int mCombinedLL;
    protected String mPlaySteps;

    protected int mCommitOrder;
    protected int mHintField;
    protected int mHintMode;
    protected int mExtrasField;
    protected int mExtrasMode;
    protected boolean mIsChildOfTopNode;


    public long mLastChangeTime;
    public int nChanged;

    /**
     * A null argument marks the node unsaved without updating mLastChangeTime. A true argument
     * also stamps the time.
     */
    public void setKeywords(String pKeywords) {
        mKeywords = pKeywords;
        resetIsSaved(null);
    }


    public void setAuthor(String pAuthor) {
        mAuthor = pAuthor;
        resetIsSaved(true);
    }

    public void setAuthorProp(String pAuthor) {
        mAuthor = pAuthor;
        resetIsSaved(true);
        for (CardNode subNode: mNodes)
            subNode.setAuthorProp(pAuthor);
    }
    public void setAuthorEmail(String pAuthorEmail) {
        mAuthorEmail = pAuthorEmail;
        resetIsSaved(true);
    }

    public void setAuthorEmailProp(String pAuthorEmail) {
        mAuthorEmail = pAuthorEmail;
        resetIsSaved(true);
        for (CardNode subNode: mNodes)
            subNode.setAuthorEmailProp(pAuthorEmail);
    }

    public void setCreationDate(int pCreationDate) {mCreationDate= pCreationDate; resetIsSaved(true);}
    /**
     * set the last time this stack was uploaded or downloaded from server. 0 means never
     * */
    public void setLastUpDownloadDate(int pLastUpDownloadDate) {
        mLastUpDownloadDate = pLastUpDownloadDate; resetIsSaved(true);}
    public void setSource(String pSource) {
        mSource = pSource;
        resetIsSaved(true);
    }
    public void setThemeName(String pThemeName){
            mThemeName = pThemeName;
            // Cached theme parts and templates derive from the theme, so they are cleared to be
            // rebuilt.
            mThemeParts = null;
            resetTemplates();
            resetIsSaved(null);
    };

    public void setThemeColor(String pThemeColor){
        mThemeColor = pThemeColor;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
    };
    public void setThemeScaling(int pThemeScaling){
        mThemeScaling = pThemeScaling;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
    };
    public void setWizMod(int pWizMod, boolean copyFeatures){
            mWizMod = pWizMod;
            if (copyFeatures) {
                // A negative mode clears the features. Otherwise pWizMod must index
                // STACK_TYPE_FEATURES.
                if (pWizMod >= 0) setFeatures(Constants.STACK_TYPE_FEATURES[pWizMod]);
                else setFeatures("");
            }
            resetIsSaved(null);
    }

    public void setAnswerMode(int pAnswerMode){
        mAnswerMode = pAnswerMode;
        resetIsSaved(true);
    }
    public void setExtraButtonFlags(int pExtraButtonFlags){
        mExtraButtonFlags = pExtraButtonFlags;
        resetIsSaved(true);
    }


    public void setMappingName(String pMappingName){
        // An empty argument keeps the current name, or inherits the parent's when the current one
        // is also empty.
        mMappingName = pMappingName.equals("") ? getMappingName() : pMappingName;
        mMappingFields = null;
        hasCond = null;
        this.resetTemplates();
        resetIsSaved(null);
    }

    public void setCustomTheme(ThemeElem pCustomTheme) {
        // The theme name is set to the custom theme's name, so useCustomTheme() returns true until
        // another name is chosen.
        mThemeName = pCustomTheme.name;
        mCustomTheme = pCustomTheme;
        mThemeParts = null;
        resetTemplates();
        resetIsSaved(null);
        mTopNode.anythingUnsaved |= mIsChildOfTopNode;
    }


    public void setCustomMapping(MappingElem pCustomMapping) {


        // A null mapping leaves mMappingName as it is, so useCustomMapping() becomes false.
        if (pCustomMapping != null)
            mMappingName = pCustomMapping.name;
        mCustomMapping = pCustomMapping; // may be null
        mMappingFields = null;
        hasCond = null;
        resetTemplates();
        resetIsSaved(null);
        mTopNode.anythingUnsaved |= mIsChildOfTopNode;
    }

    public void setPrefix(String pPrefix){
            mPrefix = pPrefix;
            // The mapping fields and hasCond are cached from the mapping and prefix, so they are
            // cleared here.
            mMappingFields = null;
            hasCond = null;
            this.resetTemplates();
            resetIsSaved(null);
    }

    public void setFeatures(String pFeatures){
        mFeatures = pFeatures;
        resetIsSaved(null);
    };

    public void setLanguage1(String pLanguage1){
        mLanguage1 = pLanguage1;
        resetIsSaved(null);
    }
    public void setLanguage2(String pLanguage2){
        mLanguage2 = pLanguage2;
        resetIsSaved(null);
    }
    public void setLanguage3(String pLanguage3){
        mLanguage3 = pLanguage3;
        resetIsSaved(null);
    }
    public void setEnableAutoRead(int pEnableAutoRead) {
        mEnableAutoRead = pEnableAutoRead;
        resetIsSaved(null);
    }

    public void setUseMP3s(int[] pUseMP3s) {
        mUseMP3s = pUseMP3s;
        resetIsSaved(null);
    }
    public void setUseMP3s(int face, int value) {
        // copy the inherited values before changing one of them
        if (mUseMP3s == null) mUseMP3s = getUseMP3s().clone();
        mUseMP3s[face] = value;
        resetIsSaved(null);
    }


    public void setFieldsToShow(int pNumFieldsToShow) {
        mNumFieldsToShow = pNumFieldsToShow;
        resetIsSaved(null);
    }

    public void setFieldNames(String[] pFieldNames){
        mFieldNames = pFieldNames;
        resetIsSaved(null);
    };


    public void setFieldName(int index, String pFieldName){;
        // The inherited array is copied first, so the write below cannot alter the parent's names.
        // A "<br>" in the name is stored as a newline.
        if (mFieldNames == null) mFieldNames = getFieldNames().clone();
        mFieldNames[index] = pFieldName.replace("<br>","\n");
        resetIsSaved(null);
    };
    public void setFieldStyles(String[] pFieldStyles){
        mFieldStyles = pFieldStyles;
        resetIsSaved(null);
    };

    public void setFieldStyle(int index, String pFieldStyle){;
        if (mFieldStyles == null)
            mFieldStyles = this.getFieldStyles().clone();
        mFieldStyles[index] = pFieldStyle;
        resetIsSaved(null);
    };
    public void setStickyFields(String[] pStickyFields){
        mStickyFields = pStickyFields;
        resetIsSaved(null);
    };

    public void setStickyField(int index, String pStickyField){;
        // Sticky fields are not inherited. A node without its own array starts from a copy of
        // EMPTY_FIELDS.
        if (mStickyFields == null)
            mStickyFields = Constants.EMPTY_FIELDS.clone();
        mStickyFields[index] = pStickyField;
        resetIsSaved(null);
    };
    public void setSortConfig(String p){
        mSortConfig = p; resetIsSaved(null);}
    public void setOrderBy(String p){
        mOrderBy = p; resetIsSaved(null);}
    public void setFamilyStackId(long p){
        mFamilyStackId = p; resetIsSaved(null);}
    public void setStackId(long p){
        mStackId = p; resetIsSaved(null);}

    public void setUploadId(int p){
        mUploadId = p;
        resetIsSaved(null);
    }

    public void incVersionStep() {
        // Steps are counted only when a version library is set.
        if (getVersionLibrary() > 0) {
            mVersionSteps ++;
            this.resetIsSaved(true);
        }
    }
    public void resetVersionSteps() {
        mVersionSteps = 0;
        this.resetIsSaved(true);
        for (CardNode subNode : mNodes) {
            subNode.resetVersionSteps();
        }
    }


    /**
     * The library value is pushed to the whole subtree.
     */
    public void setVersionLibrary(int p){
        versionLibrary = p;
        for (CardNode subNode : mNodes) {
            subNode.setVersionLibrary(p);
        }
        resetIsSaved(true);
    }



    public void setRating(int pRating){
        mRating = pRating;
        resetIsSaved(true);
    }

    public void setAuto(int pAuto) {
        mAuto = pAuto;
        resetIsSaved(true);
    }
    public void setAuto(int pAuto, boolean recursive) {
        if (recursive) {
            // The do-while reads currNode before any null check, so it relies on existAutoAbove()
            // being true only when this node has a parent. It clears every ancestor whose own
            // value is positive.
            if(existAutoAbove()){   //if any ancestor has auto, remove it
                CardNode currNode = getParent();
                do {
                    if (currNode.getAutoDirect() > 0)
                        currNode.setAuto(0);
                } while ((currNode = currNode.getParent()) != null);
            }
            if (existAutosBelow()) {
                //if any descendant has auto, remove it
                for (CardNode currNode : this.getNodes()) {
                    // Only non-negative own values are zeroed. A child holding a negative value
                    // keeps it.
                    if (currNode.getAutoDirect() >= 0) currNode.setAuto(0);

                    // The child's value was just zeroed if it was non-negative, so this recursion
                    // keeps that value and clears autos deeper in the subtree.
                    if (currNode.existAutosBelow())
                        currNode.setAuto(currNode.getAutoDirect(), true);
                }
            }
        }
        // This node's value is stored only after ancestors and descendants are cleared, so it is
        // the one set value on its branch.
        mAuto = pAuto;
        resetIsSaved(true);
    }


    public void setnStars(int pnStars) {
        nStars = pnStars;
        resetIsSaved(true);
    }
    public void setImageSize(String pImageSize) {
        mImageSize = pImageSize;
        resetIsSaved(true);
    }
    public void setDataFolder(String pDataFolder) {
        mDataFolder = pDataFolder;
        resetIsSaved(true);
    }

    public void setSelected(boolean pSelected) {
        mSelected = pSelected;
        resetIsSaved(true);
    }

    public void setNotCompleted(boolean pNotCompleted) {
        // a node with cards left to review or study counts as not completed
        pNotCompleted |= getnToReview(null) + getnToStudy(null) > 0;
        // The node is marked unsaved only when the value actually changes, which is why the
        // comparison comes before the assignment.
        if (mNotCompleted != pNotCompleted) this.resetIsSaved(true);
        mNotCompleted = pNotCompleted;
    }


    public void setFirstIntervals(int pFirstIntervals){
        mFirstIntervals = pFirstIntervals;
        resetIsSaved(true);
    }
    public void setDefaultDiff(int pDefaultDiff){
        mDefaultDiff = pDefaultDiff;
        resetIsSaved(true);
    }
    public void setEasyBonus(int pEasyBonus){
        mEasyBonus = pEasyBonus;
        resetIsSaved(true);
    }
    public void setIntervalMod(int pIntervalMod){
        mIntervalMod = pIntervalMod;
        resetIsSaved(true);
    }
    public void setLearningLevel(int pLearningLevel){
        mLearningLevel = pLearningLevel;
        resetIsSaved(true);
        invalidateNumbers(129, -2);
    }
    public void setCombinedLL(int pCombinedLL){
        mCombinedLL = pCombinedLL;
        resetIsSaved(true);
    }
    public void setPlaySteps(String pPlaySteps){
        mPlaySteps = pPlaySteps;
        resetIsSaved(true);
    }
    public void setCommitOrder(int pCommitOrder){
        mCommitOrder = pCommitOrder;
        resetIsSaved(true);
    }
    public void setAudioMap(int[] pAudioMap){
        // The array is copied, so the caller's later changes do not reach this node.
        mAudioMap = (pAudioMap != null) ? pAudioMap.clone() : null;
        resetIsSaved(true);
    }
    public void setReadingReplacements(String pReadingReplacements){
        mReadingReplacements = pReadingReplacements;
        // Cleared so the patterns are built again from the new text.
        mRRPatterns = null;
        resetIsSaved(true);
    }
    public void setHintField(int pHintField){
        mHintField = pHintField;
        resetIsSaved(true);
    }
    public void setHintMode(int pHintMode){
        mHintMode = pHintMode;
        resetIsSaved(true);

    }
    public void setExtrasField(int pHintField){
        mExtrasField = pHintField;
        resetIsSaved(true);

    }
    public void setExtrasMode(int pHintMode){
        mExtrasMode = pHintMode;
        resetIsSaved(true);

    }

    // a non-null argument also records the time of the change
    public void resetIsSaved(Boolean incVersionSteps) {
        if (incVersionSteps != null) {
            mLastChangeTime = System.currentTimeMillis();
        }
        isSaved = false;
        // Every setter reaches this line, so mTopNode must be set before any setter is called.
        mTopNode.anythingUnsaved = true;
    }

    public void setHasChanged(boolean incVersionSteps) {
        // The time is stamped even when nChanged is not incremented.
        if (incVersionSteps) {
            nChanged ++;
        }
        resetIsSaved(true);
    }

    public void resetNChanges(){
        nChanged = 0;
        for (CardNode subNode : mNodes)
            subNode.resetNChanges();
        // Passing null clears the counts without stamping a change time.
        resetIsSaved(null);
        }

        public int getNChanges(){
        // The count covers this node and every descendant.
        int nNewChanges = nChanged;
        for (CardNode subNode : mNodes)
            nNewChanges += subNode.getNChanges();
        return nNewChanges;
        }

    public void setIsPortrait(boolean isPortrait) {
        // The flag is static and shared by all nodes. Templates are cleared only when the
        // orientation really changes.
        if (sIsPortrait != isPortrait) {
            sIsPortrait = isPortrait;
            mTopNode.clearAllTemplates();
        }
    }


    public ArrayList<CardNode> getNodes(){
        return mNodes;
    }



    public String getName(){

        return mName;
    }

    public CardNode getParent(){
        return mParent;
    }
    public CardNode getGrandParent(){
        return mParent != null ? mParent.getParent() : null;
    }
    public String getLevel1(){
        // This walks up to the ancestor directly below the top node and returns that ancestor's
        // name.
        return mParent == mTopNode ? mName : mParent.getLevel1();
    }

    public int getNodeLevel(){
        return mNodeLevel;
    }


    public String getPath(){
        return getPath("/");
    }
    public String getMergedNames(){
        return mMergedNames;
    }


    public Boolean getIsWizOn() {
        if (mIsWizOn == null) {
            // null inherits from the parent, and the root defaults to true.
            return mParent == null ? true : mParent.getIsWizOn();
        }
        else
            return mIsWizOn;
    }

    public String getDescription() {
        // The string "null" counts as unset. A value is inherited only from a parent that itself
        // has a parent, so the root's description is never used.
        return (mDescription != null && !mDescription.equals("null")) ?
                mDescription : (mParent != null && mParent.mParent != null ? mParent.getDescription() : "");
    }
    public String getKeywords() {
        // An empty value is inherited, but never from the root node.
        return (mKeywords != null && !mKeywords.equals("")) ?
                mKeywords : (mParent != null && mParent.mParent != null ? mParent.getKeywords() : "");
    }
    public String getAuthor() {
        return  mAuthor;
    }
    public String getAuthorEmail() {
        return  mAuthorEmail;
    }

    public int getCreationDate() {
        return mCreationDate;
    }
    public int getLastUpDownloadDate() {
        return mLastUpDownloadDate;
    }
    public String getSource() {
        return  mSource;
    }

    public String getThemeName(){
        // An empty name inherits from the parent, so the root must hold a non-empty name.
        return mThemeName.equals("") ? mParent.getThemeName() : mThemeName;
    }

    public Boolean getIsWizOnDirect(){
        return mIsWizOn;
    }
    public String getDescriptionDirect() {
        return  mDescription;
    }

    public String getKeywordsDirect() {
        return  mKeywords;
    }
    public String getThemeNameDirect(){
        return  mThemeName;
    }

    public String getThemeColor(){
        // The root falls back to Tools.sCardBgColor.
        return mThemeColor.equals("") ? (mParent == null ? Tools.sCardBgColor : mParent.getThemeColor()) : mThemeColor;
    }
    public String getThemeColorDirect(){
        return mThemeColor;
    }
    public int getThemeScaling(){
        // -1 inherits from the parent, so the root needs a real value.
        return mThemeScaling == -1 ? mParent.getThemeScaling() : mThemeScaling;
    }
    public int getThemeScalingDirect(){
        return mThemeScaling;
    }
    public int getWizModDirect(){
           return mWizMod;
    };


    public int getWizMod(){
        // -1 inherits from the parent, and the root defaults to 0.
        return mWizMod == -1 ? (mParent != null ? mParent.getWizMod() : 0) : mWizMod;
    };

    public int getAnswerMode(){
        return mAnswerMode == -1 ? (mParent != null ? mParent.getAnswerMode() : 0) : mAnswerMode;
    };
    public int getExtraButtonFlags(){
        // -1 inherits, and the root falls back to 27. Only the low seven bits are kept, so 200
        // becomes 72.
        return (mExtraButtonFlags == -1 ? (mParent != null ? mParent.getExtraButtonFlags() : 27) : mExtraButtonFlags) & 127;
    };


    public int getAnswerModeDirect(){
        return mAnswerMode;
    };

    public String getMappingName(){
        // an empty name is taken over from the parent and stored
        if (mMappingName.equals("")){
            mMappingName = mParent.getMappingName();
            resetIsSaved(true);
        }
        return mMappingName;
    }

    public ThemeElem getCustomTheme(){
        return mCustomTheme;
    }
    public boolean useCustomTheme() {
        // A custom theme applies only while its name matches the current theme name. Choosing
        // another name disables it without discarding it.
        return mCustomTheme != null && mCustomTheme.name.equals(mThemeName);
    }

    public MappingElem getCustomMapping(){
        return mCustomMapping;
    }
    public boolean useCustomMapping(){
        return mCustomMapping != null && mCustomMapping.name.equals(mMappingName);
    }

    public boolean useCustomCss() {
        return useCustomMapping() && mCustomMapping.css != null;
    }
    public String getPrefix(){
            // An empty prefix inherits from the parent, and the root defaults to "/&/".
            return mPrefix.equals("") ? (mParent != null ? mParent.getPrefix() : "/&/") : mPrefix;
    }


    public String getMappingNameDirect(){
        return mMappingName;
    }
    public String getFeatures() {
        return mFeatures;
    };
    public String getLanguage1() {
        // null or "null" inherits from the parent. The root returns its own value, which may be
        // either.
        return mLanguage1 == null || mLanguage1.equals("null") ? mParent == null ? mLanguage1 :
                    mParent.getLanguage1() : mLanguage1;
    }
    public String getLanguage2() {
        return mLanguage2 == null || mLanguage2.equals("null") ? mParent == null ? mLanguage2 :
                mParent.getLanguage2() : mLanguage2;
    }
    public String getLanguage3() {
        return mLanguage3 == null || mLanguage3.equals("null") ? mParent == null ? mLanguage3 :
                mParent.getLanguage3() : mLanguage3;
    }
    public int getEnableAutoRead() {
        return mEnableAutoRead;
    }

    public int[] getUseMP3s() {
        // This returns the ancestor's array itself, so writing into the result changes the
        // ancestor. Only the root lazily gets its own {0, 0, 0}.
        if (mUseMP3s == null && mParent != null)
            return mParent.getUseMP3s();
        if (mUseMP3s == null)
            mUseMP3s = new int[]{0, 0, 0};
        return mUseMP3s;
    }
    public int getUseMP3s(int face) {
        return getUseMP3s()[face];
    }


    public int getFieldsToShow() {
        // A negative count inherits from the parent. At the root, the negative value is returned
        // as is.
        return this.mNumFieldsToShow < 0 ?
                mParent != null ? mParent.getFieldsToShow() : mNumFieldsToShow
                : mNumFieldsToShow;
    }
    /**
     * This returns the parent's array without copying it. A root with null names throws here.
     */
    public String[] getFieldNames(){return mFieldNames == null ? mParent.getFieldNames() : mFieldNames;};
    public String[] getFieldStyles(){
        try {
            // Unlike getFieldNames, an inherited array is copied. Any failure, such as a root with
            // null styles, yields a fresh copy of EMPTY_FIELDS.
            return mFieldStyles == null ? mParent.getFieldStyles().clone() : mFieldStyles;
        } catch (Exception e) {
            Tools.handleException(e);
            return Constants.EMPTY_FIELDS.clone();
        }
    };
    public String[] getValidFieldNames(){
        // The field names array must hold at least getFieldsToShow() entries. A negative count
        // kept at the root reaches this allocation unchanged.
        String[] names = new String[getFieldsToShow()];
        String[] fieldNames = getFieldNames();
        for (int i = 0; i < names.length; i++) {
            names[i] = fieldNames[i];
        }
        return names;
    }

    public String[] getStickyFields(){
        return mStickyFields == null ? Constants.EMPTY_FIELDS.clone() : mStickyFields;
    };
    /**
     * An empty config inherits from the parent, so the root must hold a non-empty one.
     */
    public String getSortConfig(){return mSortConfig.equals("") ? mParent.getSortConfig() : mSortConfig;};
}

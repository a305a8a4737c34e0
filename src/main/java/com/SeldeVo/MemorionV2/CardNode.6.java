package com.SeldeVo.MemorionV2;
import android.text.TextUtils;
import java.util.Locale;

public class CardNode {

    private static final int NUM_FIELD_COLUMNS = 8;
	private static final int NUM_STICKY_FIELDS = 8;

	protected String mDataFolder;
	protected int mDefaultDiff;
	protected int mEasyBonus;
	protected int mIntervalMod;
	protected int mLearningLevel;
	protected int mCombinedLL;
	protected String mPlaySteps;
	protected int mCommitOrder;
	protected String mLanguage1;
	protected String mLanguage2;
	protected String mLanguage3;
	protected String mSource;
	protected String mAuthor;
	protected String mAuthorEmail;
	protected int mCreationDate;
	protected int mAnswerMode;
	protected int mExtraButtonFlags;
	protected int mEnableAutoRead;
	protected String mFeatures;
	protected String mThemeName;
	protected String mThemeColor;
	protected int mThemeScaling;
	protected String mMappingName;
	protected int mNumFieldsToShow;
	protected String[] mFieldNames;
	protected String[] mFieldStyles;
	protected String[] mStickyFields;
	protected String mSortConfig;
	protected String mOrderBy;
	protected int mAuto;
	protected int[] mUseMP3s;
	protected int[] mAudioMap;
	protected int mHintField;
	protected int mHintMode;
	protected int mExtrasField;
	protected int mExtrasMode;
	protected ThemeElem mCustomTheme;
	protected MappingElem mCustomMapping;
	protected String mReadingReplacements;
	protected int mWizMod;
	protected String mImageSize;

	protected long mStackId;
	protected long mFamilyStackId;
	public long mLastChangeTime;
	protected int mLastUpDownloadDate;
	protected int mUploadId;
	private String[] mNodeNames;
	private String mMergedNames;
	protected boolean mNotCompleted;
	public int nChanged;
	protected int mRating;
	protected String mReview;
	protected int mVersionSteps;
	protected int versionLibrary;
	protected int mFirstIntervals;

	protected String tags[];

	public boolean mSelected;
	protected int nStars;
	public int lastListTopPos;
	protected Boolean mIsWizOn;
	protected int nToAwake;
	protected int nToReview;
	protected int nToStudy;
	protected int nSuspended;
	protected int nTotal;
	protected int nDelayed;
	protected int nCommitted;

	/**
	 * Parses one tab-separated node record and returns false if any entry fails to parse; fields
	 * set before the failure keep their new values.
	 */
	public boolean analyseSavedString(String mainNodeStr, boolean onlyForCustom) {
		try {
			String[] treeElems = TextUtils.split(mainNodeStr, "\t");
			int i=0;
			// The name entry is always consumed, even when onlyForCustom leaves the name
			// unchanged, so later indexes stay aligned.
			if (!onlyForCustom) setName(treeElems[i]);
			i++;
			int treeVers = Integer.parseInt(treeElems[i++]);
			// From version 2 on, one extra entry follows the version number; it is read past
			// unused.
			if (treeVers>1) i++;
			// Only versions 25 and later store a creation date, so older records end up with 0.
			mCreationDate=0;
			// newer versions store additional entries in front, so each version falls through to the older ones
			switch(treeVers) {
				case 54:
					// split may cause empty strings in array so it has to be set to the empty array:
		            tags = treeElems[i++].split(" ");
		            if (tags[0].isEmpty()) tags=new String[0];
				case 53:
		            mEnableAutoRead = Integer.parseInt(treeElems[i++]);
				case 52:
		            mExtraButtonFlags = Integer.parseInt(treeElems[i++]);
				case 51:
					mPlaySteps = treeElems[i++];
					if (mPlaySteps.equals("null")) mPlaySteps=null;
				case 50:
		            {
			            String[] useMp3elems = treeElems[i++].split(",");
			            if (useMp3elems[0].equals("null")) {
							mUseMP3s = null;
			            }else{
				            mUseMP3s = new int[useMp3elems.length];
			            	for(int j=0;j<useMp3elems.length;j++) {
			            		mUseMP3s[j]=Integer.parseInt(useMp3elems[j]);
							}
						}
		            }
				case 49:
					mCombinedLL = Integer.parseInt(treeElems[i++]);
				case 47:
				case 48:
					String reads = treeElems[i++];
					if (reads.equals("null")) {
						mReadingReplacements=null;
					}else if (reads!=null) {
						mReadingReplacements = reads.replace("<ReTuRn>", "\n");
					}
				case 46:
					mLastChangeTime = Long.parseLong(treeElems[i++]);
					nChanged = Integer.parseInt(treeElems[i++]);
				case 45:
					mExtrasField = Integer.parseInt(treeElems[i++]);
					mExtrasMode = Integer.parseInt(treeElems[i++]);
				case 44:
					mVersionSteps = (int) Math.floor(Double.parseDouble(treeElems[i++]));
				case 43:
					mAuthorEmail = Tools.crypt(treeElems[i++]);
				case 42:
					mCommitOrder = Integer.parseInt(treeElems[i++]);
				case 41:
					mLearningLevel = Integer.parseInt(treeElems[i++]);
					if (treeVers < 49 && mLearningLevel >= 0) {
						// Older versions stored single bits 1, 2 and 4; these map to the newer
						// layout, e.g. 5 gives highestOneBit 4, which picks 64.
						if (treeVers < 48 && mLearningLevel < 8) mLearningLevel = new int[]{0, 1, 8, 9, 64, 65, 72, 73, 512}[Integer.highestOneBit(mLearningLevel)];
						// Keeps only the highest set bit, capped at 1024, e.g. 72 becomes 64.
						mLearningLevel = Math.min(1024, Integer.highestOneBit(mLearningLevel));
					}
					// Applies to every version; negative levels pass through unchanged.
					mLearningLevel = Math.min((1<<Constants.LEARNING_LEVEL_BITS), mLearningLevel);
				case 40:
					mLastUpDownloadDate = Integer.parseInt(treeElems[i++]);
				case 39:
					mRating = Integer.parseInt(treeElems[i++]);
					mReview = treeElems[i++];
				case 38:
					versionLibrary = Integer.parseInt(treeElems[i++]);
				case 37:
					nSuspended = Integer.parseInt(treeElems[i++]);
				case 36:
	            	// The first two characters are a prefix and are dropped before the number is
	            	// parsed.
	            	String elem = treeElems[i++].substring(2);
	            	mStackId=Long.parseLong(elem);
					elem = treeElems[i++].substring(2);
					// Parsed as a long, then narrowed to int, so any higher bits are dropped.
					mUploadId = (int) Long.parseLong(elem);
				case 35:
				case 34:
					mFirstIntervals = Integer.parseInt(treeElems[i++]);
				case 33:
				case 32:
					{
						String wizString = treeElems[i++];
				        if (wizString.equals("null")) mIsWizOn=null; else mIsWizOn=Boolean.parseBoolean(wizString);
					}
				case 31:
					mFeatures = treeElems[i++];
				case 30:
					// "nUlL" takes a single entry; otherwise exactly NUM_STICKY_FIELDS entries
					// follow.
					if (treeElems[i].equals("nUlL")) {
						mStickyFields = null;
						i++;
					}else{
						mStickyFields = new String[NUM_STICKY_FIELDS];
						for (int j=0; j<NUM_STICKY_FIELDS; j++) {
							mStickyFields[j]	= treeElems[i++].replace("<ReTuRn>", "\n");
						}
					}
				case 29:
					{
						String empty = treeElems[i++];
	   					// An empty entry means no custom theme, and the theme name is then left as
	   					// it was.
	   					mCustomTheme = empty.equals("") ? null : new ThemeElem(empty);
						if (mCustomTheme!=null) mThemeName=mCustomTheme.name;
					}
				case 28:
					{
						String empty = treeElems[i++];
	   					mCustomMapping = empty.equals("") ? null : new MappingElem(empty);
						if (mCustomMapping!=null) mMappingName=mCustomMapping.name;
					}
				case 27:
					mHintMode = Integer.parseInt(treeElems[i++]);
				case 26:
	           		{
			           	// This is a count, with -1 meaning no map; a count of n is followed by n
			           	// integers.
			           	int t_lev = Integer.parseInt(treeElems[i++]);
			           	if (t_lev==-1) {
			           		mAudioMap = null;
			           	}else{
			           		mAudioMap = new int[t_lev];
			           		for (int j=0; j<t_lev; j++) mAudioMap[j] = Integer.parseInt(treeElems[i++]);
			           	} 
	           		}
				case 25:
					mCreationDate = Integer.parseInt(treeElems[i++]);
				case 24:
					mAuthor = treeElems[i++];
					mSource = treeElems[i++];
				case 23:
					setKeywords(treeElems[i++].replace("<ReTuRn>", "\n"));
				case 22:
					mHintField = Integer.parseInt(treeElems[i++]);
				case 21:
					// Before version 35 the id could be written in exponent form, e.g. "1.5E3"
					// becomes 1500; later versions store it with a two-character prefix.
					if (treeVers < 35) {
						String longString = treeElems[i++];
						if (longString.toLowerCase(Locale.getDefault()).indexOf('e') >= 0) {
							mFamilyStackId = Math.round(Double.parseDouble(longString));
						} else {
							mFamilyStackId = Long.parseLong(longString);
						}
					} else {
						mFamilyStackId = Long.parseLong(treeElems[i++].substring(2));
					}
				case 20:
					mMergedNames = treeElems[i++].replace("[reT}", "\n");
				case 19:
					mNotCompleted = Boolean.parseBoolean(treeElems[i++]);
				case 18:
					// From version 26 the audio map is read under case 26, so this slot is only
					// skipped. Older records hold one value, e.g. 3 becomes {8, 3, 8}.
					if (treeVers< 26) {
	           	        int t_lev = Integer.parseInt(treeElems[i++]);
	                	if (t_lev==-1) {
	                	    mAudioMap = null;
	                	}else{
							int[] newMap;
							if (t_lev==8) {
			                	newMap = new int[]{8, 8, 8};
			                }else{
		    		            newMap = new int[]{8, t_lev, 8};
			                }
		                	mAudioMap = newMap;
		                }
	                }else{
				           	i++;
	                }
				case 17:
	                mEasyBonus = Integer.parseInt(treeElems[i++]);
	                mIntervalMod = Integer.parseInt(treeElems[i++]);
				case 16:
	                mDefaultDiff = Integer.parseInt(treeElems[i++]);
				case 15:
				case 14:
	                setPrefix(treeElems[i++]);
				case 13:
					String extNames = treeElems[i++];
					if (extNames.equals("null")) {
						setDescription(null);
					}else {
						setDescription(extNames.replace("<ReTuRn>", "\n"));
					}
				case 12:
					mLanguage3 = treeElems[i++];
				case 11:
	                mAnswerMode = Integer.parseInt(treeElems[i++]);
				case 10:
					nStars=Integer.parseInt(treeElems[i++]);
				case 9:
		        	mWizMod=Integer.parseInt(treeElems[i++]);
				case 8:
					// i is already advanced here, so i-1 below refers to this same entry.
					if (treeElems[i++].equals("nUlL")) {
						mFieldStyles = null;
					}else{
						// The limit of -1 keeps trailing empty styles.
						mFieldStyles = treeElems[i-1].split(",", -1);
					}
				case 7:
	                nToAwake = Integer.parseInt(treeElems[i++]);
				case 6:
				case 5:
				case 4:
				case 3:
	        		mLanguage1 = treeElems[i++];
					mLanguage2 = treeElems[i++];
				case 2:
				case 1:
					setThemeName( treeElems[i++]);
					mThemeColor = treeElems[i++];
					mThemeScaling = Integer.parseInt(treeElems[i++]);
					setMappingName(treeElems[i++]);
					mNumFieldsToShow = Integer.parseInt(treeElems[i++]);
	                if (treeElems[i].equals("nUlL")) {
						mFieldNames = null;
						i++;
	                }else{
		    			mFieldNames = new String[NUM_FIELD_COLUMNS];
						for (int j=0; j<NUM_FIELD_COLUMNS; j++)	mFieldNames[j]=treeElems[i++].replace("<ReTuRn>", "\n");
	                }
					mSortConfig = treeElems[i++];
					mOrderBy = treeElems[i++];
	                mAuto = Integer.parseInt(treeElems[i++]);
	                if (mAuto<0) setAuto(0);
					mImageSize = treeElems[i++];
					String dataFolder= treeElems[i++];
					try {
						// Version 33 and later mark a missing folder with the text "null". Older
						// versions use an empty entry and store absolute paths, which are cut to
						// be relative to Settings.mSdPath, e.g. "/sdcard/Cards" with "/sdcard"
						// gives "/Cards".
						if (treeVers>32) {
							mDataFolder = dataFolder.equals("null") ? null : dataFolder;
						}else{
							mDataFolder = dataFolder.isEmpty() ? null : dataFolder;
							if (mDataFolder!=null && Settings.mSdPath!=null && mDataFolder.startsWith(Settings.mSdPath)) {
								mDataFolder = mDataFolder.substring(Settings.mSdPath.length());
							}
							setDataFolder(mDataFolder);
						}
					}catch(Exception e) {
						// fall back to the default data folder
						Tools.logProg(mainNodeStr.replace("\t", "|t_").replace("\n", "|n_"));
						Tools.handleException(e);
						setDataFolder("/Files");
					}
	                nTotal = Integer.parseInt(treeElems[i++]);
	                nToReview = Integer.parseInt(treeElems[i++]);
	                nToStudy = Integer.parseInt(treeElems[i++]);
	                nCommitted = Integer.parseInt(treeElems[i++]);
	                mSelected = Boolean.parseBoolean(treeElems[i++]);
	                // Versions up to 14 keep this slot, but its value is ignored.
	                if (treeVers>14) {
                        nDelayed = Integer.parseInt(treeElems[i++]);
	                }else{
	                    i++;
	                }
	                lastListTopPos = Integer.parseInt(treeElems[i++]);
 					i++; // this entry is skipped
 					// A count is followed by that many node names.
 					int nodeNum = Integer.parseInt(treeElems[i++]);
		            mNodeNames = new String[nodeNum];
	            	for(int j=0; j<nodeNum; j++) {
	            		mNodeNames[j]=treeElems[i++];
	            	}
				case 0:
					break;
				default:
					// An unknown version parses no fields and only records an error message.
					CardTopNode.sTransactionResult = "\n" + CardTopNode.mContext.getString(R.string.err_unknown_node_version);
			}
			// Versions before 4 stored each pair as value=key, so they are swapped, e.g. "a=1;b=2"
			// becomes "1=a;2=b". A pair without "=" throws, and the method returns false.
			if (treeVers<4 && !mSortConfig.equals("")) {
   				String[] fields = mSortConfig.split(";", -1);
   				for(int j=0; j<fields.length; j++) {
   					String[] fieldPartString = fields[j].split("=", -1);
   					fields[j]=fieldPartString[1]+"="+fieldPartString[0];
   				}
   				mSortConfig = Tools.concatStrings(fields, ";");
   			}
			// Versions before 9 did not store the wizard mode, so it is derived from the mapping
			// name. Names not listed leave mWizMod unchanged.
			if (treeVers<9) {
				String mapping = getMappingName();
				if (mapping.equals("Basic 1»2") || mapping.equals("Basic 2»1")|| mapping.equals("Basic 3»1"))
					mWizMod=0;
				else if (mapping.equals("Extended 1,3»2") || mapping.equals("Extended 2,3»1"))
					mWizMod=(getLanguage1().equals("") && getLanguage2().equals("")) ? 1 : 2;
				else if (mapping.equals("Language 1»3+2") || mapping.equals("Language 3+2»1"))
					mWizMod=3;
				else if (mapping.equals("Language 1»2,3") || mapping.equals("Language 2»1,3") || mapping.equals("Language 3»1,2"))
					mWizMod=4;
				else if (mapping.equals("Verb 1»7+2") || mapping.equals("Verb 7+2»1") || mapping.equals("Verb 4»1,2") || mapping.equals("Verb 1,2»4") || mapping.equals("Verb Table"))
					mWizMod=6;
			}

            resetIsSaved(null);
        }catch(Exception ex) {
            // Tabs and newlines are replaced so the whole record fits on one log line.
            Tools.logProg(mainNodeStr.replace("\t", "|t_").replace("\n", "|n_"));
            Tools.logProg(ex.getMessage());
            Tools.handleException(ex);
            return false;
        }
        return true;
    }
}

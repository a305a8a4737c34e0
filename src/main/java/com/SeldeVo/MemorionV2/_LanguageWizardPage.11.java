package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class _LanguageWizardPage extends MemoListActivity
		implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener,
		View.OnFocusChangeListener {
	private TextNode mTextNode;
	private int mDirection;
	private int mWizMod;
	private boolean mModeAddLanguage;
	private boolean mIsStartingUpAfterInstall;
	
	private boolean mBasicConfig;
	private String mTopic;
	
	private boolean mUseTopics;
	private TextView mNativeLabel;
	private TextView mForeignLabel;
	private TextView mStacksView;
	private TextView mThirdLangLabel;
	private boolean mEnableThirdLanguage;
	private String mNative;
	private String mForeign;
	private String mThirdLang;
	private boolean mLanguageExists;
	
	private CardTopNode mTopNode;
	private CardNode mParentNode;
	private String mDescription;
	CardNode[] mNodes;
	private String mStacksToGen;
	
	private int mAutoCommit;
	private String mAcValue;
	private CardDatabase mDatabase;
	private EditText[] mNameEdits;
	private boolean mOkValid;
	private String mThemeColor;
	private boolean mEdit2ndName;
	
	/**
	 * Rebuilds the labels, the stack preview and the candidate nodes in mNodes from the current
	 * wizard state, and sets mOkValid. It runs again on each change, so every derived field is
	 * recomputed here and not kept from the last run.
	 */
	private void setStacksLanguage() {
		// Reset first so that modes other than -2 always get an empty topic. The chapters extra
		// and the family id both read it later.
		mTopic = "";
		String mPrefixOrCode;
		// wizard mode -2: stacks are built from the selected topic node
		if (mWizMod == -2) {
			// With nothing selected this returns before the labels and the OK button are updated,
			// so the previous state stays on screen.
			if (!mTextNode.getSelected())
				return;
			mTopic = TextNode.sNode.getText();
			mPrefixOrCode = TextNode.sNode.getCode();
		} else
			mPrefixOrCode = "";
		String srcLangShrt = Tools.getLangShort(mNative);
		String dstLangShrt = Tools.getLangShort(mForeign);
		String extraLangShrt = Tools.getLangShort(mThirdLang);
		
		if (mWizMod == -2)
			mDirection = TextNode.sNode.mActiveStat == TextNode.NS_SELECTED ? 1 : TextNode.sNode.mPassiveStat == TextNode.NS_SELECTED ? 2 : 3;

		// Without topics, the short codes are wrapped in braces for the titles, for example "{en}
		// » {de} (Food)". The braces are stripped again from mStacksToGen further down.
		if (!mUseTopics && mWizMod == -2) {
			srcLangShrt = "{" + srcLangShrt + "}";
			dstLangShrt = "{" + dstLangShrt + "}";
		}
		
		if (mWizMod == 2) {
			mNativeLabel.setText(R.string.simple_language1_field1);
			mForeignLabel.setText(R.string.simple_language2_field2);
		} else {
			mNativeLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_native_label : mWizMod == -2 ? R.string.native_label : R.string.native_label_field1);
			mForeignLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_foreign_label : mWizMod == -2 ? R.string.foreign_label : R.string.foreign_label_field2);
			mThirdLangLabel.setText(mIsStartingUpAfterInstall || mModeAddLanguage ? R.string.pick_third_label : mWizMod == -2 ? R.string.third_label : R.string.third_label_field3);
		}
		String srcLangLong = Tools.getLangLong(mNative);
		String dstLangLong = Tools.getLangLong(mForeign);
		String thrdLangLong = Tools.get3rdFieldName(mContext, mWizMod, mEnableThirdLanguage, mForeign, mThirdLang);
		// The third-language group is offered only in expert mode, even when a third language is
		// enabled.
		boolean enable3rd = (mEnableThirdLanguage || mWizMod == 4 || mWizMod == 6) && Settings.isExpertMode;
		
		boolean largeChars = Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mForeign) >= 0;
		boolean largerChars = Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mForeign) >= 0;
		// A language in the largest-characters list gets "gG", one in the larger list gets "G",
		// and RTL appends "r". A foreign language in both the largest and RTL lists therefore gets
		// "gGr".
		String mFieldStyle = largeChars ? "gG" : largerChars ? "G" : "";
		boolean mFHasRtl = Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mForeign) >= 0;
		if (mFHasRtl)
			mFieldStyle += "r";
		boolean largeChars3rd = Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mThirdLang) >= 0;
		boolean largerChars3rd = Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mThirdLang) >= 0;
		String mFieldStyle3 = largeChars3rd ? "gG" : largerChars3rd ? "G" : "";
		boolean mFHasRtl3 = Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mThirdLang) >= 0;
		if (mFHasRtl3)
			mFieldStyle3 += "r";
		
		String mPrefixLang = "{" + Tools.getLangShort(mForeign) + "} " + dstLangLong;
		// Only checked when adding a language. If the stack already exists, the block below is
		// skipped and OK stays disabled.
		mLanguageExists = mModeAddLanguage && mTopNode.getNode(mPrefixLang) != null;

		enable3rdLangGroup(enable3rd, dstLangLong);
		
		// Both languages must be set and a direction chosen. Otherwise the hint is shown and OK is
		// disabled.
		if (isLanguageSet(mNative) && isLanguageSet(mForeign) && mDirection >= 0 && !mLanguageExists) {
			int[] mHintField = { 8, 8, 8, 8 };
			String[] mConfig;
			String[] mQryCmd;
			String[] mFields;
			int mFieldCount;
			// Three field layouts, each indexed by mDirection 0..3. The plain two-language layout
			// has 4 fields. The three-language layout has 7 fields with per-direction hint fields.
			// The article layout is used for mode 3, or mode -2 without a third language.
			if (mWizMod != 3 && (mWizMod != -2 || mEnableThirdLanguage)) {
				if (mWizMod != 4 && !mEnableThirdLanguage) {
					String mFieldNames = "Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6";
					mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
					mConfig = new String[] { "Undefined", "Basic 1»2", "Basic 2»1", "Basic 1»2" };
					mQryCmd = new String[] { "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC" };
					mFieldCount = 4;
				} else {
					String mFieldNames = "Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound";
					mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
					mConfig = new String[] { "Undefined", "Language 1»2,3", "Language 2»1,3", "Language 3»1,2" };
					mHintField = new int[] { 8, 2, 2, 1 };
					mQryCmd = new String[] { "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
							"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
							"ASC=Field3;NONE=Field1\tField3 COLLATE NOCASE ASC" };
					mFieldCount = 7;
				}
			} else {
				String mFieldNames = "Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound";
				mFields = new String[] { mFieldNames, mFieldNames, mFieldNames, mFieldNames };
				mConfig = new String[] { "Undefined", "Language 1»3+2", "Language 3+2»1", "Language 1»3+2" };
				mQryCmd = new String[] { "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
						"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
						"ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
						"ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC" };
				mFieldCount = 7;
			}
			
			String mDirectionTitle = "";
			String mRevName = "";
			mStacksToGen = "";
			if (!mUseTopics && mWizMod == -2) {
				String mCategory = mWizMod == -2 ? " (" + mTopic + ")" : "";
				
				if (mDirection == 0 || mDirection == 1) {
					mDirectionTitle = srcLangShrt + " » " + dstLangShrt + mCategory;
					mRevName = "";
					mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
				} else if (mDirection == 2) {
					mDirectionTitle = dstLangShrt + " » " + srcLangShrt + mCategory;
					mRevName = "";
					mStacksToGen =  srcLangShrt + " « " + dstLangShrt + mCategory; 
				} else if (mDirection == 3) {
					if (!mEnableThirdLanguage && mWizMod != 4) {
						mDirectionTitle = srcLangShrt + " » " + dstLangShrt + mCategory;
						mRevName = dstLangShrt + " » " + srcLangShrt +  mCategory;
						mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
						mStacksToGen = mStacksToGen + "\n" + srcLangShrt + " « " + dstLangShrt + mCategory;
					} else {
						mDirectionTitle = extraLangShrt + " » " + srcLangShrt + mCategory;
						mRevName = "";
						mStacksToGen = extraLangShrt + " « " + dstLangShrt + mCategory;
					}
				}
				
				// The preview list shows plain codes, for example "en » de (Food)".
				mStacksToGen = mStacksToGen.replace("{", "");
				mStacksToGen = mStacksToGen.replace("}", "");
			} else {
				String mCategory = mWizMod == -2 ? " " + mTopic : "";
				String mPrefill = mWizMod == -2 ? (mPrefixOrCode + ">") : "";
				
				if (mDirection == 0) {
					mDirectionTitle = "{" + dstLangShrt + "} " + dstLangLong;
					mRevName = "";
					mStacksToGen = dstLangShrt + " " + dstLangLong;
				} else if (mDirection == 1) {
					mDirectionTitle = "{" + mPrefill + srcLangShrt + ">" + dstLangShrt + "}" + mCategory;
					mRevName = "";
					mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
				} else if (mDirection == 2) {
					mDirectionTitle = "{" + mPrefill + dstLangShrt + ">" + srcLangShrt + "}" + mCategory;
					mRevName = "";
					mStacksToGen =  dstLangShrt + " « " + srcLangShrt + mCategory;
				} else if (mDirection == 3) {
					if (!mEnableThirdLanguage && mWizMod != 4) {
						mDirectionTitle = "{" + mPrefill + srcLangShrt + ">" + dstLangShrt + "}" + mCategory;
						mRevName = "{" + mPrefill + dstLangShrt + ">" + srcLangShrt +  "}" + mCategory;
						mStacksToGen = srcLangShrt + " » " + dstLangShrt + mCategory;
						mStacksToGen = mStacksToGen + "\n" + srcLangShrt + " « " + dstLangShrt + mCategory;
					} else {
						mDirectionTitle = "{" + mPrefill + extraLangShrt + ">" + srcLangShrt + "}" + mCategory;
						mRevName = "";
						mStacksToGen = extraLangShrt + " « " + srcLangShrt + mCategory;
					}
				}
			}
			
			if (mBasicConfig) {
				mDirectionTitle = mNameEdits[0].getText().toString();
				mRevName = mNameEdits[1].getText().toString();
			} else {
				// A user-edited title is kept only if it still carries the generated code. For
				// "{en>de} Food" the pattern is \{.?\d.?en>de\}.*, so a digit must follow the
				// brace.
				if (mDirectionTitle.length() > 2) {
					int pos = mDirectionTitle.indexOf("}");
					if (pos > 0) {
						String mCheckString = "\\{" + ".?" + "\\d" + ".?" + mDirectionTitle.substring(1, pos) + "\\}.*";
						if (mNameEdits[0].getText().toString().matches(mCheckString))
							mDirectionTitle = mNameEdits[0].getText().toString();
					}						
				}
			}
			if (mRevName.length() > 2) {
				int pos = mRevName.indexOf("}");
				if (pos > 0) {
					// Unlike the title check, the digit here is optional.
					String mCheckString = "\\{" + ".?" + "\\d?" + ".?" + mRevName.substring(1, pos) + "\\}.*";
					if (mNameEdits[1].getText().toString().matches(mCheckString))
						mRevName = mNameEdits[1].getText().toString();
				}						
			}
			
			// In mode -2 the id is a hash of codes and topic, so the same combination always
			// yields the same id. Directions up to 2 use 1. Direction 3 draws one random id, which
			// is then shared by both nodes of the pair.
			long mFamilyId = mWizMod == -2 ? (srcLangShrt + dstLangShrt + mTopic).hashCode() : mDirection <= 2 ? 1 : Card.randomLongNumber();
			// In basic config the existing mNodes array is reused.
			if (!mBasicConfig)
				mNodes = new CardNode[3];
			
			// Mode -2 stores 4 when the third language is enabled, otherwise 3. Other modes are
			// stored as is.
			int mMod = mWizMod == -2 ? enable3rd ? 4 : 3 : mWizMod;
			String[] mArray = getResources().getStringArray(R.array.auto_awake_values);
			// Clamped to the array bounds. With 5 values, 7 becomes 4 and -1 becomes 0.
			mAutoCommit = Math.max(0, Math.min(mAutoCommit, mArray.length - 1));
			mAcValue = mArray[mAutoCommit];
			String mAuthor = mWizMod == -2 ? (FileIo.sWizardSource == 1 ? "© Decaleon" : FileIo.sWizardSource == 2 ? "© Verbix" : "© ExampleSoft") : mBasicConfig ? "": Settings.sAuthor.length() > 0 ? Settings.sAuthor : "me";
			String mSource = mBasicConfig ? "" : mWizMod == -2 ? (FileIo.sWizardSource == 1 ? "DL" : FileIo.sWizardSource == 2 ? "VX" : "LW") : "SF";
			StringBuilder sb = new StringBuilder(mDirectionTitle);
			// The "(Exists)" marker only affects the preview text, not the node name.
			if (mDirection == 3 && mParentNode != null && mParentNode.getNode(mDirectionTitle) != null) {
				sb.append("   (Exists)");
			}
			mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, mDirectionTitle, true, false);
			mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mConfig[mDirection], mFieldCount, mQryCmd[mDirection], mFields[mDirection]));
			mNodes[0].setHintField(mHintField[mDirection]);
			mNodes[0].setLanguage1(mNative);
			mNodes[0].setLanguage2(mForeign);
			// Choosing "none" is stored as an empty third language.
			mNodes[0].setLanguage3(mThirdLang.equals(getString(R.string.none)) ? "" : mThirdLang);
			mNodes[0].setFieldName(0, srcLangLong);
			mNodes[0].setFieldName(1, dstLangLong);
			mNodes[0].setFieldName(2, thrdLangLong);
			mNodes[0].setAuto(Integer.parseInt(mAcValue));
			String mFullName = mNodes[0].getFullName();
			String[] mRescale = getResources().getStringArray(R.array.image_rescale_values);
			mNodes[0].setImageSize(mRescale[6]);
			if (largeChars || largerChars || largeChars3rd || largerChars3rd) {
				// Cloned so that setting styles does not alter the shared constant.
				mNodes[0].setFieldStyles(Constants.EMPTY_FIELDS.clone());
				if (largeChars || largerChars) {
					mNodes[0].setFieldStyle(1, mFieldStyle);
				}
				if (largeChars3rd || largerChars3rd) {
					mNodes[0].setFieldStyle(2, mFieldStyle3);
				}
			}
			mNodes[0].setWizMod(mMod, true);
			if (mThemeColor != null)
				mNodes[0].setThemeColor(mThemeColor);
			mNodes[0].setDescription(mDescription);
			if (mAuthor.length() > 0)
				mNodes[0].setAuthor(mAuthor);
			if (mSource.length() > 0)
				mNodes[0].setSource(mSource);
			mNodes[0].setFamilyStackId(mFamilyId);
			// Only direction 3 with two languages creates a second, reversed node in mNodes[1]. In
			// every other case mRevName becomes the unknown placeholder.
			if (!mEnableThirdLanguage && mWizMod != 4) {
				if (mDirection != 3) {
					setDirectionButton(getDirectionCharSeq());
					mRevName = this.getString(R.string.unknown_rev_name);
				} else {
					mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mConfig[1], mFieldCount, "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC", mFields[mDirection]));
					mNodes[0].setHintField(mHintField[1]);
					mNodes[0].setFieldName(0, srcLangLong);
					mNodes[0].setFieldName(1, dstLangLong);
					mNodes[0].setFieldName(2, thrdLangLong);
					// For a pair, the preview lists both names, each prefixed with "- ".
					sb.insert(0, "- ");
					sb.append("\n- ");
					sb.append(mRevName);
					if (mDirection == 2 && mParentNode != null && mParentNode.getNode(mRevName) != null) {
						sb.append("   (Exists)");
					}
					mNodes[1] = new CardNode(mDatabase, mTopNode, mParentNode, mRevName, true, false);
					mNodes[1].setWizardConfig(_StackConfigPage.makeConfig(mConfig[2], mFieldCount, "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC", mFields[mDirection]));
					mNodes[0].setHintField(mHintField[2]);
					mNodes[1].getFullName();
					mNodes[0].setAuto(0);
					mNodes[1].setAuto(Integer.parseInt(mAcValue));
					mNodes[1].setLanguage1(mNative);
					mNodes[1].setLanguage2(mForeign);
					mNodes[1].setLanguage3(mThirdLang.equals(getString(R.string.none)) ? "" : mThirdLang);
					mNodes[1].setFieldName(0, srcLangLong);
					mNodes[1].setFieldName(1, dstLangLong);
					mNodes[1].setFieldName(2, thrdLangLong);	
					mNodes[1].setAuto(Integer.parseInt(mAcValue));
					mFullName = mNodes[0].getFullName();
					mNodes[1].setImageSize(getResources().getStringArray(R.array.image_rescale_values)[6]);
					if (largeChars || largerChars || largeChars3rd || largerChars3rd) {
						mNodes[1].setFieldStyles(Constants.EMPTY_FIELDS.clone());
						if (largeChars || largerChars) {
							mNodes[1].setFieldStyle(1, mFieldStyle);
						}
						if (largeChars3rd || largerChars3rd) {
							mNodes[1].setFieldStyle(2, mFieldStyle3);
						}
					}
					mNodes[1].setWizMod(mMod, true);
					if (mThemeColor != null)
						mNodes[1].setThemeColor(mThemeColor);
					mNodes[1].setDescription(mDescription);
					if (mAuthor.length() > 0)
						mNodes[1].setAuthor(mAuthor);
					if (mSource.length() > 0)
						mNodes[1].setSource(mSource);
					setDirectionButton(getDirectionCharSeq());
					mNodes[1].setFamilyStackId(mFamilyId);
				}
			} else {
				setDirectionButton(getDirectionCharSeq());
				mRevName = this.getString(R.string.unknown_rev_name);
			}
			Intent intent = getIntent();
			intent.putExtra("awakeNodeName", mFullName);
			intent.putExtra("useImages", true);
			// The "all in one" topic expands to every sub-node, joined with tabs.
			intent.putExtra("chapters", mTopic.equals("00;All in one Stack") ? Tools.concatStrings(mTextNode.getAllSubNodes(), "\t") : mTopic);

			if (!mBasicConfig) {
				String mDirectionTitleFromEdit = mNameEdits[0].getText().toString();
				String mRevNameFromEdit = mNameEdits[1].getText().toString();
				// The generated title overwrites the edit field only while the field still starts
				// with the unknown placeholder, or in mode -2. Otherwise the user's text wins.
				if (mDirectionTitleFromEdit.startsWith(this.getString(R.string.unknown_name)) || mWizMod == -2) {
					setNameEditsNonRecursive(mNameEdits[0], Tools.addIconsCurly(mContext, mDirectionTitle, mBasicConfig ? 0 : 1));
				} else {
					// Text typed after the generated title is carried over to the reverse name.
					// Title "{en>de}" edited to "{en>de} Food" with reverse "{de>en}" gives
					// "{de>en} Food".
					if (mDirection == 3 && (mDirectionTitleFromEdit.startsWith(mDirectionTitle) && !mEdit2ndName)) {
						String mNewRevName = mRevName.substring(0, mRevName.indexOf('}') + 1) + mDirectionTitleFromEdit.substring(mDirectionTitle.length());
						mEdit2ndName = false;
						if (!mRevNameFromEdit.equals(mNewRevName)) {
							setNameEditsNonRecursive(mNameEdits[1], Tools.addIconsCurly(mContext, mNewRevName, 1));
							mRevNameFromEdit = mNewRevName;
						}
					}
					// The edited name replaces the generated one, so the duplicate check below
					// tests what the user typed.
					mDirectionTitle = mDirectionTitleFromEdit; 
					mNodes[0].setName(mDirectionTitle);
				}
				if (mDirection > 2) {
					if (mRevNameFromEdit.startsWith(this.getString(R.string.unknown_name)) || mWizMod == -2) {
						setNameEditsNonRecursive(mNameEdits[1], Tools.addIconsCurly(mContext, mRevName, 1));
					} else {
						if (mNodes[1] != null)
							mNodes[1].setName(mRevNameFromEdit);
					}
				}
			}
			// A name already present under the parent blocks OK and shows the warning in opaque
			// red. Otherwise the preview is shown in opaque white.
			if (mParentNode != null && mParentNode.getNode(mDirectionTitle) != null && !mBasicConfig) {
				mOkValid = false;
				mStacksView.setText("Stack exists. Please pick other category and/or direction.");
				mStacksView.setTextColor(0xFFFF0000);
			} else {	
				Tools.logProg("sb: " + sb.toString());
				mStacksView.setText(Tools.addIconsCurly(mContext, sb.toString(), 0));
				mStacksView.setTextColor(0xFFFFFFFF);
				mOkValid = true;
			}
		} else {
			mStacksView.setText(R.string.hint_configure_wizard_above);
			mOkValid = false;
		}
		
		// Reached on every path except the early return when nothing is selected.
		enableOkButton(mWizMod);
	}
}

package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * This page edits the configuration of one node or of a selection of child nodes. It keeps local
 * copies of the settings, an undo and redo history, and a snapshot of the original save strings,
 * and it carries all of them across recreation.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class _StackConfigPage extends MemoActivity implements View.OnClickListener, View.OnLongClickListener,
		DialogInterface.OnDismissListener, View.OnTouchListener
{
	private String mSource, mAuthor, mDescription, mKeywords;
	private int mCreationDate, mLastUpDownloadDate, mVersion;
	private CharSequence[] mCartoonTexts;

	private CardNode[] mNodes;
	private String mOldNodeName, mNewNodeName, mNodeFullName, mOrderBy;
	private String mNodeName;
	private String[] mNodeNames, mOldConfigs, m2ndScriptItems;

	private int mComCode, mComStage;
	private boolean mFirstEntryAfterCreation, mEditName, mEditNodeNameFirst;
	private long mFamilyStackId;
	private int mSelectionMode, mReconfigureIdx, mCountCheckedItems, mFieldN, mAutoAwake;
	private String mPrefix, mDataFolder, mImageSize, mSortConfig;
	private int mLearningModel;
	private String mReadingReplacements;
	private int mDirection, mCommitOrder;
	private String mPlaySteps, mMappingName;
	private String mFeatures;
	private String mThemeName, mThemeColor;
	private int mThemeScaling;
	private int[] mUseMP3s, mUseMP3sFlag, mAudioMap;
	private String[] mLanguages, mFieldNames, mFieldStyles;
	// defaults from CardNode
	private int mAnswerMode, mExtraButtonFlags, mDefaultDiff, mFirstIntervals, mEasyBonus, mIntervalMod,
			mLearningLevel;
	private int mEnableAutoRead, mExtrasField, mExtrasMode, mHintField, mHintMode;

	// Views
	private ViewGroup mTitlebar;
	private TextView mTitleView;
	private Button mNodeButton;
	private ImageButton mUndoButton, mRedoButton;
	private ViewGroup[] mWizGroup;
	private CardTopNode mTopNode;
	private CardDatabase mDatabase;

	String[] mWizModTexts;

	private boolean mShowFeatures;
	private int nNodesToConfig, mWizMod;
	private boolean mIsWizOn;
	private boolean mEnableContextHelp;

	private String[] mOldSubNodeNames;

	private ArrayList<String> mUndoList, mRedoList;

	private DialogInterface.OnDismissListener mOnDismissListener;

	final Handler mHandler;

	private Profiler mProfiler;

	private boolean mIsSavingToDatabase;
	private long mTimeResumed;
	private String[][] mPreviewCardFields;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tools.configOrientationChange(this);
		setContentView(R.layout.stack_config_page);
		mActivity = this;
		mContext = this;
		mOnDismissListener = this;

		// The page works on the list page's shared database and node tree. When that tree is
		// missing, as after the process was recreated, the page closes at once.
		mDatabase = _ItemListPage.sDatabase;
		mTopNode = _ItemListPage.sTopNode;
		if (mTopNode == null)
		{
			finish();
			return;
		}
		mCartoonTexts = getResources().getTextArray(R.array.expert_config_cartoons);
		Tools.isLargeScreenWidth(mActivity);

		mTopNode.mWidthDivider = 3;
		mTopNode.setIsPortrait(Tools.sIsPortrait);

		mLearningModel = Settings.sLearningModel;

		Intent i = getIntent();
		mNodeFullName = i.getStringExtra("nodeFullName");
		mSelectionMode = i.getIntExtra("selectionMode", 0);
		mEditNodeNameFirst = i.getBooleanExtra("editNodeNameFirst", false);
		// The extra packs the modifier above the low byte, and integer division by 256 drops that
		// byte. For example, 515 (0x0203) gives 2. The default, mWizMod * 256, hands back the
		// current mWizMod when the extra is absent.
		mWizMod = i.getIntExtra("wizardType", mWizMod * 256) / 256;
		mEditName = i.getBooleanExtra("editName", true);

		try
		{
			Tools.logProg("PStackConfig.onCreate");
			Tools.logProg("nodeFullName: " + mNodeFullName + ", wizMod:" + mWizMod);
			Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " + Settings.isStarterMode
					+ ", selectionMode: " + mSelectionMode
					+ ", editNodeNameFirst:" + mEditNodeNameFirst + ", editName:" + mEditName);
		}
		catch (Exception e)
		{
			Tools.handleException(mContext, mHandler, e);
		}

		Tools.initColorScheme(mContext);

		((LinearLayout) findViewById(R.id.page)).setBackgroundColor(Tools.sPageColors[0]);

		// titlebar
		
		ViewStub stub = (ViewStub) findViewById(R.id.titlebar_stub);
		mTitlebar = (ViewGroup) stub.inflate();
		mTitlebar.setBackgroundColor(Tools.sBarColorBg);

		mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
		mTitlebar.findViewById(R.id.title_image).setOnLongClickListener(this);

		mNodeButton = (Button) mTitlebar.findViewById(R.id.node_button);
		((ImageButton) mTitlebar.findViewById(R.id.tip_button)).setVisibility(View.VISIBLE);
		((ImageButton) mTitlebar.findViewById(R.id.faq_button)).setVisibility(View.VISIBLE);

		// Buttons
		if (Tools.sEnableTextButtons && Tools.sIsLandscape)
			((ViewStub) findViewById(R.id.config_group_text_stub)).inflate();
		else
			((ViewStub) findViewById(R.id.config_group_text_v_stub)).inflate();
		stub = (ViewStub) mTitlebar.findViewById(R.id.titlebar_extra_stub);
		ViewGroup group = (ViewGroup) stub.inflate();

		mUndoButton = (ImageButton) group.findViewById(R.id.undo_button);
		mUndoButton.setVisibility(View.VISIBLE);
		mRedoButton = (ImageButton) group.findViewById(R.id.redo_button);

		// read nodes by full names

		if (mNodeFullName == null)
			mNodes = new CardNode[0];
		else
		{
			// The -1 limit keeps trailing empty segments, so "a/b/" splits into three parts. A
			// path that resolves to nothing ends up in the guard below.
			CardNode node = mTopNode.getNode(mNodeFullName.split("/", -1));
			if (mSelectionMode != 0)
			{
				mNodeNames = node.getSelectedNodeNames();
				nNodesToConfig = mNodeNames.length;
				mNodes = new CardNode[nNodesToConfig];

				for (int x = 0; x < mNodeNames.length; x++)
					mNodes[x] = node.getNode(mNodeNames[x]);

				mIsWizOn = false;
				// Copy and swap are hidden while a selection of several nodes is configured.
				findViewById(R.id.copy_button).setVisibility(View.INVISIBLE);
				findViewById(R.id.swap_button).setVisibility(View.INVISIBLE);
			}
			else
			{
				mNodes = new CardNode[1];
				nNodesToConfig = 1;
				mNodes[0] = node;
			}
		}

		// The exception is thrown and caught at once so it goes through handleException like other
		// errors. The page then closes, because every later step reads mNodes[0].
		if (mNodes == null || mNodes.length == 0 || mNodes[0] == null)
		{
			try
			{
				throw new Exception("StackConfig: Nodes[0] undefined");
			}
			catch (Exception e)
			{
				Tools.logProg(mNodes == null
						? "mNodes == null"
						: (mNodes.length == 0 ? "mNodes.length == 0" : "mNodes[0] == null"));
				Tools.handleException(mContext, mHandler, e);
			}
			finish();
			return;
		}

		// The top node has no editable name or wizard, so that group is hidden.
		if (mNodes[0] instanceof CardTopNode)
		{
			mIsWizOn = false;
			findViewById(R.id.name_and_wiz_group).setVisibility(View.GONE);
		}

		if (mNodes.length == 0)
		{
			Alerts.shortToast(mContext, R.string.toast_no_stack_selected_to_be_configured);
			finish();
			return;
		}

		initStubs();
		readNodeVarToLocal();

		mOldConfigs = new String[nNodesToConfig];
		mNewNodeName = mNodeName;

		if (mEditName)
		{
			mNodeButton.setVisibility(View.INVISIBLE);
			mTitleView.setText(R.string.full_config_page);
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else
		{
			mTitleView.setText(getString(R.string.full_config_page).replace(" ", "\n"));
			mNodeButton.setText(Tools.addIconsCurly(mContext, mNodeName, 1));
		}

		mWizModTexts = getResources().getStringArray(R.array.wizard_modifier_entries);

		// This is a snapshot of each node before any edit. hasAnythingChanged compares against it
		// to decide whether to offer saving.
		for (int x = 0; x < nNodesToConfig; x++)
			mOldConfigs[x] = mNodes[x].generateSaveString(true);

		mOldNodeName = mNodeName;

		// The help bubble appears only in cartoon mode, only while context-help flag 94 tests
		// true, and only on screens taller than 2.5 inches.
		if (inCartoonMode() && Settings.testInitialContextHelpFlag(94) && Tools.sScreenHeightInInch > 2.5f) 
			initBubbleGroup();

		// A custom mapping without a defined direction gets a visible hint. The "Undefined"
		// mapping is exempt from this.
		if (!mNodes[0].isMappingDirDefined() && !mNodes[0].getMappingName().equals("Undefined"))
		{
			initBubbleGroup();
			mBubbleTextSwitcher
					.setText("Mapping direction not defined in custom mapping.\n\nPlease edit mapping (bottom left of EditMapping page).");
		}

		// Restoring runs after readNodeVarToLocal and after the mOldConfigs snapshot, so saved
		// values override the node's values. The pre-recreation snapshot also replaces the fresh
		// one, so edits made before a rotation still count as changes.
		if (savedInstanceState != null)
		{
			mComCode = savedInstanceState.getInt("commandCode");
			mComStage = savedInstanceState.getInt("commandStage");
			mOldConfigs = savedInstanceState.getStringArray("oldConfigs");
			mOldNodeName = savedInstanceState.getString("oldNodeName");
			mNewNodeName = savedInstanceState.getString("newNodeName");
			mEditNodeNameFirst = savedInstanceState.getBoolean("editNodeNameFirst");
			mReconfigureIdx = savedInstanceState.getInt("reconfigureIdx");
			mIsWizOn = savedInstanceState.getBoolean("isWizOn");
			mWizMod = savedInstanceState.getInt("wizMod");
			mDirection = savedInstanceState.getInt("direction");
			mFeatures = savedInstanceState.getString("features");
			mLanguages = savedInstanceState.getStringArray("languages");
			mUseMP3s = savedInstanceState.getIntArray("useMP3s");
			mUseMP3sFlag = savedInstanceState.getIntArray("useMP3sFlag");
			m2ndScriptItems = savedInstanceState.getStringArray("2ndScriptItems");
			mFieldN = savedInstanceState.getInt("fieldN");
			mFieldNames = savedInstanceState.getStringArray("fieldNames");
			mSortConfig = savedInstanceState.getString("sortConfig");
			mOrderBy = savedInstanceState.getString("orderBy");
			mFamilyStackId = savedInstanceState.getLong("familyStackId");
			mFieldStyles = savedInstanceState.getStringArray("fieldStyles");

			mAutoAwake = savedInstanceState.getInt("autoAwake");
			mMappingName = savedInstanceState.getString("mappingName");
			mPrefix = savedInstanceState.getString("prefix");
			mThemeName = savedInstanceState.getString("themeName");
			mThemeColor = savedInstanceState.getString("themeColor");
			mThemeScaling = savedInstanceState.getInt("themeScaling");
			mAnswerMode = savedInstanceState.getInt("answerMode");
			mExtraButtonFlags = savedInstanceState.getInt("extraButtonFlags");
			mPlaySteps = savedInstanceState.getString("playSteps");
			mImageSize = savedInstanceState.getString("imageSize");
			mDataFolder = savedInstanceState.getString("dataFolder");

			mCountCheckedItems = savedInstanceState.getInt("countCheckedItems");

			mOldSubNodeNames = savedInstanceState.getStringArray("originalSubNodeNames");

			// defaults from node

			mFirstIntervals = savedInstanceState.getInt("firstIntervals");
			mDefaultDiff = savedInstanceState.getInt("defaultDiff");
			mEasyBonus = savedInstanceState.getInt("easyBonus");
			mIntervalMod = savedInstanceState.getInt("intervalMod");
			mLearningLevel = savedInstanceState.getInt("learningLevel");
			mCommitOrder = savedInstanceState.getInt("commitOrder");

			mAudioMap = savedInstanceState.getIntArray("audioMap");
			mReadingReplacements = savedInstanceState.getString("readingReplacements");

			mEnableAutoRead = savedInstanceState.getInt("enableAutoRead");
			mHintField = savedInstanceState.getInt("hintField");
			mHintMode = savedInstanceState.getInt("hintMode");
			mExtrasField = savedInstanceState.getInt("extrasField");
			mExtrasMode = savedInstanceState.getInt("extrasMode");

			mSource = savedInstanceState.getString("source");
			mAuthor = savedInstanceState.getString("author");
			mDescription = savedInstanceState.getString("description");
			mKeywords = savedInstanceState.getString("keywords");
			mCreationDate = savedInstanceState.getInt("creationDate");
			mLastUpDownloadDate = savedInstanceState.getInt("downloadDate");
			mVersion = savedInstanceState.getInt("version");

			mShowFeatures = savedInstanceState.getBoolean("showFeatures");
			
			// A recreated page does not repeat the first-entry highlight.
			mFirstEntryAfterCreation = false;

			// An empty default means a missing key skips the restore instead of parsing nothing.
			String undoList = savedInstanceState.getString("undoList", "");
			String redoList = savedInstanceState.getString("redoList", "");
			if (!undoList.isEmpty())
				restoreUndoList(undoList);
			if (!redoList.isEmpty())
				restoreRedoList(redoList);
		}

		// The preview query runs 200 ms after creation on the handler. It asks for at most 10 rows
		// through the LIMIT argument; with 3 direct cards the limit is "3". Only the eight Field
		// columns are read.
		if (mNodes[0].getnTotalDirect() > 0)
		{
			// load up to 10 cards of the first stack for preview

			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards",
							new String[] { "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7",
									"Field8" },
							mNodes[0].getSqlFullNameExact(), null, null, null, null,
							String.valueOf(Math.min(10, mNodes[0].getnTotalDirect())));

					int nRows = cursor.getCount();

					// The array is sized from the rows actually returned, which can be fewer than
					// the limit.
					mPreviewCardFields = new String[nRows][8];
					for (int x = 0; x < nRows; x++)
					{
						cursor.moveToPosition(x);
						for (int f = 0; f < 8; f++)
							mPreviewCardFields[x][f] = cursor.getString(f);
					}
					cursor.close();
				}
			}, 200);

		}

		checkIfThemeMissesExtras(mThemeName);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Tools.logProg("PStackConfig.onStart");
		setEnableContextHelp(false, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		mTimeResumed = System.currentTimeMillis();

		Tools.logProg("PStackConfig.onResume");
		setGroupVisibility();

		if (mFirstEntryAfterCreation)
			highLightView(getIntent().getStringExtra("highlightViewByName"));

		mFirstEntryAfterCreation = false;

		// open name editing first when requested by the caller

		if (mEditNodeNameFirst && nNodesToConfig == 1)
			(mWizGroup[0]).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onClick(mWizGroup[14]);
				}
			}, 50);
		else
			mEditNodeNameFirst = false;

		// In context-help mode undo and redo stay available even when their lists are empty, so
		// they can be tapped for help.
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility(mRedoList.size() > 0 || mEnableContextHelp ? View.VISIBLE : View.GONE);

		if (Settings.sShowTimings)
			Toast.makeText(mContext, mProfiler.getTotal(), Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("commandCode", mComCode);
		outState.putInt("commandStage", mComStage);
		outState.putStringArray("oldConfigs", mOldConfigs);
		outState.putString("oldNodeName", mOldNodeName);
		outState.putString("newNodeName", mNewNodeName);
		outState.putBoolean("editNodeNameFirst", mEditNodeNameFirst);
		outState.putInt("reconfigureIdx", mReconfigureIdx);
		outState.putString("source", mSource);
		outState.putString("author", mAuthor);
		outState.putString("description", mDescription);
		outState.putString("keywords", mKeywords);
		outState.putInt("creationDate", mCreationDate);
		outState.putInt("downloadDate", mLastUpDownloadDate);
		outState.putInt("version", mVersion);

		outState.putBoolean("isWizOn", mIsWizOn);
		outState.putInt("wizMod", mWizMod);
		outState.putInt("direction", mDirection);
		outState.putString("features", mFeatures);
		outState.putStringArray("languages", mLanguages);
		outState.putIntArray("useMP3s", mUseMP3s);
		outState.putIntArray("useMP3sFlag", mUseMP3sFlag);
		outState.putStringArray("2ndScriptItems", m2ndScriptItems);

		outState.putInt("fieldN", mFieldN);
		outState.putStringArray("fieldNames", mFieldNames);
		outState.putString("sortConfig", mSortConfig);
		outState.putString("orderBy", mOrderBy);

		outState.putLong("familyStackId", mFamilyStackId);
		outState.putStringArray("fieldStyles", mFieldStyles);

		outState.putInt("autoAwake", mAutoAwake);
		outState.putString("mappingName", mMappingName);

		outState.putString("prefix", mPrefix);
		outState.putString("themeName", mThemeName);
		outState.putString("themeColor", mThemeColor);
		outState.putInt("themeScaling", mThemeScaling);
		outState.putString("imageSize", mImageSize);
		outState.putString("dataFolder", mDataFolder);
		outState.putInt("answerMode", mAnswerMode);
		outState.putInt("extraButtonFlags", mExtraButtonFlags);
		outState.putString("playSteps", mPlaySteps);

		outState.putInt("firstIntervals", mFirstIntervals);
		outState.putInt("defaultDiff", mDefaultDiff);
		outState.putInt("easyBonus", mEasyBonus);
		outState.putInt("intervalMod", mIntervalMod);
		outState.putInt("learningLevel", mLearningLevel);
		outState.putInt("commitOrder", mCommitOrder);
		outState.putIntArray("audioMap", mAudioMap);
		outState.putString("readingReplacements", mReadingReplacements);

		outState.putInt("enableAutoRead", mEnableAutoRead);
		outState.putInt("hintField", mHintField);
		outState.putInt("hintMode", mHintMode);
		outState.putInt("extrasField", mExtrasField);
		outState.putInt("extrasMode", mExtrasMode);

		outState.putInt("countCheckedItems", mCountCheckedItems);
		outState.putStringArray("originalSubNodeNames", mOldSubNodeNames);

		outState.putBoolean("showFeatures", mShowFeatures);

		outState.putString("undoList", getUndoListString());
		outState.putString("redoList", getRedoListString());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The time since onResume is in milliseconds; an int holds roughly 24.8 days of it.
		int duration = (int) (System.currentTimeMillis() - mTimeResumed);
		Settings.incTrackedValue(mContext, 4, duration, true);

		Tools.logProg("PStackConfig.onPause");

		// wait until a running database save has finished
		while (mIsSavingToDatabase)
			;
		// This saves the whole node tree on every pause, not only when the user chose to save. The
		// string names the caller.
		mTopNode.saveToNodeDatabase("StackConfig.onPause");
	}

	@Override
	public void onBackPressed()
	{
		if (mEnableContextHelp)
		{
			Alerts.showContextHelp(this, this, R.string.stack_config_back_button_help);
			return;
		}

		// The result is preset to cancelled, so any exit that does not save reports that to the
		// caller.
		setResult(RESULT_CANCELED, getIntent());

		boolean hasAnythingChanged = hasAnythingChanged();
		// An invalid configuration swallows the back press, and the page stays open.
		if (!isConfigValid())
			return;

		if (hasAnythingChanged)
		{
			mComStage = 0;
			// The rename command applies only to a single node. With a multi-selection the other
			// command is always used, even when the name differs. The dialog's outcome is handled
			// through mComCode and mComStage when it is dismissed.
			if (!mNewNodeName.equals(mOldNodeName) && nNodesToConfig <= 1)
				mComCode = 1;
			else
				mComCode = 141;

			Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_save_changes,
					R.string.save_button, R.string.discard_button, R.string.cancel_button);
		}
		else
			super.onBackPressed();

	}

	/**
	 * A node counts as changed when its current save string differs from the snapshot taken in
	 * onCreate. A changed name alone also counts.
	 */
	private boolean hasAnythingChanged()
	{
		boolean changed = false;

		changed |= !mNewNodeName.equals(mOldNodeName);

		for (int x = 0; x < nNodesToConfig; x++)
		{
			mNodes[x].generateSaveString(true);
			changed |= !(mOldConfigs[x].equals(mNodes[x].generateSaveString(true)));
		}

		return changed;
	}

	/**
	 * Joins the save strings of all configured nodes with the three-character separator "#y§" and
	 * strips the leading one. For nodes "A" and "B", this builds "#y§A#y§B" and returns "A#y§B".
	 * It needs at least one node, because substring(3) of an empty builder throws.
	 */
	private String getCurrentString()
	{
		StringBuilder ret = new StringBuilder();
		for (int x = 0; x < nNodesToConfig; x++)
			ret.append("#y§").append(mNodes[x].generateSaveString(true));
		return ret.substring(3);
	}

}

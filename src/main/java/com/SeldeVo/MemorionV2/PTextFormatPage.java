package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

public class PTextFormatPage extends MemoActivity 
	implements View.OnClickListener, DialogInterface.OnDismissListener {
	private static String TAG = "PTextFormatPage";
	private Activity mActivity;
	private CardTopNode mTopNode;
	private String mFileExt;
	private TextView mFileExtLabel;
	private Button mFileExtButton;
	private ViewGroup mFileExtGroup;
	private TextView mColumnBreakLabel;
	private Button mColumnBreakButton;
	private ViewGroup mColumnBreakGroup;
	private TextView mColumnDividerLabel;
	private Button mColumnDividerButton;
	private ViewGroup mColumnDividerGroup;
	private TextView mLineDividerLabel;
	private Button mLineDividerButton;
	private ViewGroup mLineDividerGroup;
	private TextView mIgnoreLinesLabel;
	private Button mIgnoreLinesButton;
	private ViewGroup mIgnoreLinesGroup;
	private CheckBox mLastFieldIsStackNameCheck;
	private TextView mEncodingLabel;
	private Button mEncodingButton;
	private ViewGroup mEncodingGroup;
	private WebView mPreviewView;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private String mPreviewText;
	private String mPreviewPath;
	private String mPreviewFilename;
	private final int AR_SHARE_STACK = 0;
	private String mColumnBreak;
	private String mColumnDivider;
	private String mLineDivider;
	private String mEncoding;
	private int mFileType;
	private String mFilePath;
	private String mFileName;
	private String mFileTypeExtension;
	private String mSendText;
	private String mSendSubject;
	private int mTextFormatMode;
	private int mIgnoreLines = 0;
	private boolean mLastFieldIsStackName = false;
	private int mComCode;
	private final int COM_FILE_EXT = 0;
	private final int COM_COLUMN_DIVIDER = 1;
	private final int COM_LINE_DIVIDER = 2;
	private final int COM_ENCODING = 3;
	private final int COM_IGNORE_LINES = 4;
	private final int COM_COLUMN_BREAK = 5;
	private InputStream mFileInputStream = null;
	private boolean mFileDirect = false;

	public PTextFormatPage() {
		super();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tools.configOrientationChange(this);
		setContentView(R.layout.text_format_page);
		mActivity = this;
		mContext = this;
		mOnDismissListener = this;
		Intent intentSend = getIntent();
		mSendText = intentSend.getStringExtra(Intent.EXTRA_TEXT);
		mSendSubject = intentSend.getStringExtra(Intent.EXTRA_SUBJECT);
		LinearLayout bottomGroup = (LinearLayout) findViewById(R.id.bottom_group);
		Tools.revertOrderIfNeeded(bottomGroup);

		// Shared text is handed on to _ItemListPage as a stack share. This page closes when that
		// returns, whatever the result.
		if (mSendText != null) {
			Tools.logLineNumber(TAG);
			Intent intent = new Intent(this, _ItemListPage.class);
			intent.putExtra(Intent.EXTRA_SUBJECT, mSendSubject);
			intent.putExtra(Intent.EXTRA_TEXT, mSendText);
			intent.putExtra("shareStack", true);
			startActivityForResult(intent, AR_SHARE_STACK);
		} else if (_ItemListPage.sTopNode == null) {
			finish();
		} else { 
			mColumnBreak = Constants.FILETYPE_EXTENSIONS[2];
			mColumnBreak = intentSend.getStringExtra("columnBreak");
			mColumnDivider = intentSend.getStringExtra("columnDivider");
			mLineDivider = intentSend.getStringExtra("lineDivider");
			mEncoding = intentSend.getStringExtra("encoding");
			mPreviewText = intentSend.getStringExtra("previewText");
			mPreviewPath = intentSend.getStringExtra("previewPath");
			mPreviewFilename = intentSend.getStringExtra("previewFilename");
			mTextFormatMode = intentSend.getIntExtra("textFormatMode", 0);
		
			TextView helpButton = (TextView) findViewById(R.id.help_button);
			helpButton.setText(R.string.text_format_page);
			// If any of the four separators is missing from the intent, all of them are reset
			// together. On this branch mSendText is null, so the preview text is cleared too.
			if (mColumnBreak == null || mColumnDivider == null 
				|| mLineDivider == null || mEncoding == null) {
				mColumnBreak = "///";
				mColumnDivider = "\t";
				mLineDivider = "\n";
				mEncoding = "UTF-8";
				mPreviewText = mSendText;
				mPreviewFilename = "";
				mTextFormatMode = 0;
			}
			final Button okButton = (Button) findViewById(R.id.ok_button);
			okButton.setOnClickListener(this);
			final Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(this);
			// After recreation, the saved selections override the intent values; the preview
			// source still comes from the intent.
			if (savedInstanceState != null) {
				mFileExt = savedInstanceState.getString("fileExt");
				mColumnBreak = savedInstanceState.getString("columnBreak");
				mColumnDivider = savedInstanceState.getString("columnDivider");
				mLineDivider = savedInstanceState.getString("lineDivider");
				mEncoding = savedInstanceState.getString("encoding");
				mIgnoreLines = savedInstanceState.getInt("ignoreLines");
				mLastFieldIsStackName = savedInstanceState.getBoolean("lastFieldIsStackName");
			}
			mFileExtGroup = (ViewGroup) ((ViewStub) findViewById(R.id.file_ext_stub)).inflate();
			mFileExtLabel = (TextView) mFileExtGroup.findViewById(R.id.label);
			mFileExtLabel.setText(R.string.column_break_label);
			mFileExtButton = (Button) mFileExtGroup.findViewById(R.id.button);
			mFileExtButton.setOnClickListener(this);
			mFileExtButton.setText(mFileExt);
			mFileExtButton.setTag(COM_FILE_EXT);
			mColumnBreakGroup = (ViewGroup) ((ViewStub) findViewById(R.id.column_break_stub)).inflate();
			mColumnBreakLabel = (TextView) mColumnBreakGroup.findViewById(R.id.label);
			mColumnBreakLabel.setText(R.string.column_break_label);
			mColumnBreakButton = (Button) mColumnBreakGroup.findViewById(R.id.button);
			mColumnBreakButton.setOnClickListener(this);
			// A negative index, meaning the value is not in the list, falls back to the first
			// entry's label.
			mColumnBreakButton.setText(Constants.COLUMN_BREAK_ENTRIES[Math.max(0, Tools.findInStrings(Constants.COLUMN_BREAK_VALUES, mColumnBreak))]);
			mColumnBreakButton.setTag(COM_COLUMN_BREAK);
			mColumnBreakGroup.setVisibility(View.VISIBLE);
			mColumnDividerGroup = (ViewGroup) ((ViewStub) findViewById(R.id.column_divider_stub)).inflate();
			mColumnDividerLabel = (TextView) mColumnDividerGroup.findViewById(R.id.label);
			mColumnDividerLabel.setText(R.string.column_divider_label);
			mColumnDividerButton = (Button) mColumnDividerGroup.findViewById(R.id.button);
			mColumnDividerButton.setOnClickListener(this);
			mColumnDividerButton.setText(Constants.COLUMN_DIVIDER_ENTRIES[Math.max(0, Tools.findInStrings(Constants.COLUMN_DIVIDER_VALUES, mColumnDivider))]);
			mColumnDividerButton.setTag(COM_COLUMN_DIVIDER);
			mColumnDividerGroup.setVisibility(View.VISIBLE);
			mLineDividerGroup = (ViewGroup) ((ViewStub) findViewById(R.id.line_divider_stub)).inflate();
			mLineDividerLabel = (TextView) mLineDividerGroup.findViewById(R.id.label);
			mLineDividerLabel.setText(R.string.line_divider_label);
			mLineDividerButton = (Button) mLineDividerGroup.findViewById(R.id.button);
			mLineDividerButton.setOnClickListener(this);
			mLineDividerButton.setText(Constants.LINE_DIVIDER_ENTRIES[Math.max(0, Tools.findInStrings(Constants.LINE_DIVIDER_VALUES, mLineDivider))]);
			mLineDividerButton.setTag(COM_LINE_DIVIDER);
			mLineDividerGroup.setVisibility(View.VISIBLE);
			mIgnoreLinesGroup = (ViewGroup) ((ViewStub) findViewById(R.id.ignore_lines_stub)).inflate();
			mIgnoreLinesLabel = (TextView) mIgnoreLinesGroup.findViewById(R.id.label);
			mIgnoreLinesLabel.setText(R.string.ignore_lines_label);
			mIgnoreLinesButton = (Button) mIgnoreLinesGroup.findViewById(R.id.button);
			mIgnoreLinesButton.setOnClickListener(this);
			mIgnoreLinesButton.setText(String.valueOf(mIgnoreLines));
			mIgnoreLinesButton.setTag(COM_IGNORE_LINES);
			mIgnoreLinesGroup.setVisibility(View.VISIBLE);
			mLastFieldIsStackNameCheck = (CheckBox) findViewById(R.id.last_field_is_stack_name);
			mLastFieldIsStackNameCheck.setVisibility(View.GONE);
			mEncodingGroup = (ViewGroup) ((ViewStub) findViewById(R.id.encoding_stub)).inflate();
			mEncodingLabel = (TextView) mEncodingGroup.findViewById(R.id.label);
			mEncodingLabel.setText(R.string.encoding_label);
			mEncodingButton = (Button) mEncodingGroup.findViewById(R.id.button);
			mEncodingButton.setOnClickListener(this);
			mEncodingButton.setText(mEncoding);
			mEncodingButton.setTag(COM_ENCODING);
			// The encoding choice is offered only when the preview reads from a file.
			if (mPreviewFilename != null && mPreviewFilename.equals("") == false) {
				mEncodingGroup.setVisibility(View.VISIBLE);
			}
			mPreviewView = (WebView) findViewById(R.id.preview_view);
			mPreviewView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// mode 1 has no preview
			if (mTextFormatMode == 1) {
				mIgnoreLinesGroup.setVisibility(View.GONE);
				mLastFieldIsStackNameCheck.setVisibility(View.GONE);
				((TextView) findViewById(R.id.preview_label)).setVisibility(View.GONE);
				mPreviewView.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT < 19) {
					mEncodingButton.setEnabled(false);
				}
			} else {
				// The file extension selector is only used in mode 1.
				mFileExtGroup.setVisibility(View.GONE);
			}
		}
	} // onCreate
	
	@Override
	public void onStart() {
		// The preview is rebuilt each time the page becomes visible. It is skipped when sharing
		// text, because that path never sets up the preview views.
		if (mSendText == null) {
			genPreview();
		}
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("fileExt", mFileExt);
		outState.putString("columnBreak", mColumnBreak);
		outState.putString("columnDivider", mColumnDivider);
		outState.putString("lineDivider", mLineDivider);
		outState.putString("encoding", mEncoding);
		outState.putInt("ignoreLines", mIgnoreLines);
		outState.putBoolean("lastFieldIsStackName", mLastFieldIsStackName);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = getIntent();
		switch (view.getId()) {
		case R.id.button:
			// Every inflated stub reuses R.id.button, so the Integer tag set in onCreate is what
			// tells the settings apart.
			mComCode = (Integer) view.getTag();
			switch (mComCode) {
			case COM_FILE_EXT:
				String[] extensions = 
					Constants.FILETYPE_EXTENSIONS[18].split("-", -1);
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, 
					extensions, Tools.findInStrings(extensions, mFileExt));
				break;
			case COM_COLUMN_DIVIDER:
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, 
					Constants.COLUMN_DIVIDER_ENTRIES, 
					Tools.findInStrings(Constants.COLUMN_DIVIDER_VALUES, 
					mColumnDivider));
				break;
			case COM_LINE_DIVIDER:
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, 
					Constants.LINE_DIVIDER_ENTRIES, 
					Tools.findInStrings(Constants.LINE_DIVIDER_VALUES, 
					mLineDivider));
				break;
			case COM_ENCODING:
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, 
					Constants.ENCODINGS, 
					Tools.findInStrings(Constants.ENCODINGS, mEncoding));
				break;
			case COM_IGNORE_LINES:
				Alerts.editInputDialog(mActivity, mOnDismissListener, 
					R.string.title_edit_ignore_lines, 
					String.valueOf(mIgnoreLines), InputType.TYPE_CLASS_NUMBER, 
					true, 0, 0);
				break;
			case COM_COLUMN_BREAK:
				Alerts.selectSingleItemDialog(mContext, mOnDismissListener, 
					Constants.COLUMN_BREAK_ENTRIES, 
					Tools.findInStrings(Constants.COLUMN_BREAK_VALUES, 
					mColumnBreak));
				break;
			} // switch mComCode
			break;
		case R.id.ok_button:
			// The settings are returned on the incoming intent; the caller reads the same keys.
			intent.putExtra("fileExt", mFileExt);
			intent.putExtra("columnBreak", mColumnBreak);
			intent.putExtra("columnDivider", mColumnDivider);
			intent.putExtra("lineDivider", mLineDivider);
			intent.putExtra("encoding", mEncoding);
			intent.putExtra("ignoreLines", mIgnoreLines);
			intent.putExtra("lastFieldIsStackName", mLastFieldIsStackName);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancel_button:
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.last_field_is_stack_name:
			mLastFieldIsStackName = mLastFieldIsStackNameCheck.isChecked();
			break;
		case R.id.help_button:
			Alerts.showContextHelp(this, this, R.string.text_format_page_help);
			break;
		} // switch view.getId()
	} // onClick
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only a confirmed dialog changes a setting. mComCode tells which field the shared dialog
		// was opened for.
		if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
			try {
				switch (mComCode) {
				case COM_COLUMN_BREAK:
					// The dialog reports the display entry, which is mapped back to its value by
					// index. The ENTRIES and VALUES arrays must stay in the same order, and an
					// unmatched entry falls back to index 0.
					mColumnBreak = Constants.COLUMN_BREAK_VALUES[Math.max(0, Tools.findInStrings(Constants.COLUMN_BREAK_ENTRIES, Alerts.sTextResult))];
					mColumnBreakButton.setText(Alerts.sTextResult);
					break;
				case COM_COLUMN_DIVIDER:
					mColumnDivider = Constants.COLUMN_DIVIDER_VALUES[Math.max(0, Tools.findInStrings(Constants.COLUMN_DIVIDER_ENTRIES, Alerts.sTextResult))];
					mColumnDividerButton.setText(Alerts.sTextResult);
					break;
				case COM_LINE_DIVIDER:
					mLineDivider = Constants.LINE_DIVIDER_VALUES[Math.max(0, Tools.findInStrings(Constants.LINE_DIVIDER_ENTRIES, Alerts.sTextResult))];
					mLineDividerButton.setText(Alerts.sTextResult);
					break;
				case COM_ENCODING:
					mEncoding = Alerts.sTextResult;
					mEncodingButton.setText(Alerts.sTextResult);
					break;
				case COM_IGNORE_LINES:
					// Empty or too-large input makes parseInt throw; the catch below reports it
					// and leaves mIgnoreLines unchanged. Negative numbers are raised to 0.
					mIgnoreLines = Integer.parseInt(Alerts.sTextResult);
					if (mIgnoreLines < 0) {
						mIgnoreLines = 0;
					}
					mIgnoreLinesButton.setText(String.valueOf(mIgnoreLines));
					break;
				} // switch comCode
			} catch (Exception e) {
				Tools.handleException(mContext, e, "sTextResult: " + Alerts.sTextResult, false);
			}
			genPreview();
		}
	} // onDismiss
	
	@Override
	protected void onActivityResult(final int reqCode, final int resultCode,
		final Intent data) {
		Tools.logProg(TAG + ".onActivityResult, rc: " + reqCode + "/" + resultCode);
		switch (reqCode) {
		case AR_SHARE_STACK:
			finish();
			break;
		// Only request 207 is passed on to the superclass; other request codes are ignored.
		case 207:
			super.onActivityResult(reqCode, resultCode, data);
		    break;
		}
	}

	private void genPreview() {
		if (mTextFormatMode == 1)
			return;
		// Works on a clone so that writing slots 0, 1, 2 and 4 leaves DEFAULT_FORMAT unchanged;
		// the other slots keep their default values.
		FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
		FileIo.sFormat[0] = mColumnBreak;
		FileIo.sFormat[1] = mColumnDivider;
		FileIo.sFormat[2] = mLineDivider;
		FileIo.sFormat[4] = String.valueOf(mIgnoreLines);
		ArrayList<String> stringList = null;
		if (mPreviewFilename != null && 
			mPreviewFilename.equals("") == false) {
			String text = FileIo.previewCardsFromTextFile(mPreviewFilename, 
				mPreviewPath, mEncoding, 1000);
			// A null text means the file could not be read or had no content; no table rows are
			// built then.
			if (text == null) {
				Alerts.oneButton(mContext, "Error: file is empty or not accessible.");
			} else if (mLineDivider == null) {
				Alerts.oneButton(mContext, "Error: Line divider not properly set.");
			} else {
				stringList = FileIo.importCardsFromStringIntoList(mContext, text, null);
				if (stringList.size() == 0) {
					stringList.add("Nothing to preview, the file is empty.");
				}
			}
		} else {
			try {
				if (mPreviewText == null) {
					Alerts.oneButton(mContext, 
						"No content to preview available.\n\n" +
						"If you where sharing a text file with Memorion, " +
						"try to open it by just tapping it (instead of " +
						"sharing).\n\n" +
						"If this also does not work, please inform the " +
						"developer about it.");
				} else {
					stringList = FileIo.importCardsFromStringIntoList(mContext, mPreviewText, null);
					if (stringList.size() == 0) {
						stringList.add("Nothing to preview, the clipboard is " +
							"empty.");
					}
				}
			} catch (Exception e) {
				Tools.logProg("mPreviewText: " + mPreviewText + ", mLineDivider: " + mLineDivider);
				Tools.logProg(getIntent().getStringExtra("function"));
				Tools.handleException(mContext, e);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<head>\n");
		sb.append("<style type=\"text/css\">\n");
		sb.append("body {background-color:gray}\n");
		sb.append("th {color:white}\n");
		sb.append("td {color:white}\n");
		sb.append("</style>\n");
		sb.append("</head>\n");
		sb.append("\n");
		sb.append("<table align=\"left\">\n");
		if (stringList != null) {
			// Keeps the skip count within 0..size-1 and stores it back into mIgnoreLines, so the
			// saved state and the OK result carry the clamped value. With 5 parsed lines and a
			// request of 9 it becomes 4; with an empty list it becomes 0.
			mIgnoreLines = Math.max(Math.min(mIgnoreLines, stringList.size() - 1), 0);
			try {
				String firstLine[];
				// After the clamp this holds whenever the list is non-empty.
				if (stringList.size() > mIgnoreLines) {
					firstLine = stringList.get(mIgnoreLines).split("\t");
				} else {
					firstLine = new String[] {""};
				}
				String lastField = firstLine[firstLine.length - 1];
				// Ticks the box only when the last tab field of the first shown line looks like a
				// name, then "," or "/", then "Level" and digits, with at most one trailing
				// whitespace. For example, "Deck/Level3" or "Deck,Level12 ".
				mLastFieldIsStackNameCheck.setChecked(lastField.matches("\\w+?[,\\/]Level\\d+\\s?"));
			} catch (Exception e) {
				mLastFieldIsStackNameCheck.setChecked(false);
				Tools.handleException(e);
			}
			// The flag follows the detected state on every preview, replacing any earlier value.
			mLastFieldIsStackName = mLastFieldIsStackNameCheck.isChecked();
			for (int i = mIgnoreLines; i < Math.max(1, stringList.size()); i++) {
				sb.append("<tr>\n");
				String elems[] = new String[] {""};
				try {
					// The -1 limit keeps trailing empty fields, so a card with an empty last
					// column still gets its cell.
					elems = stringList.get(i).split("\t", -1);
				} catch (Exception e) {
					Tools.handleException(mContext, e);
				}
				// Only the first three columns appear in the preview; any further fields are
				// dropped from the table.
				for (int j = 0; j < 3 && j < elems.length; j++) {
					// Card text is HTML-encoded, so "<" or "&" in a card shows as text instead of
					// being read as markup.
					sb.append(String.format("<td>%s</td>\n", TextUtils.htmlEncode(elems[j].trim())));
				}
				sb.append("</tr>\n");
			}
		} else {
			sb.append("<tr>\n");
			sb.append("<td>Nothing to preview.</td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		mPreviewView.loadDataWithBaseURL("fake://fake.de", sb.toString(), "text/html", "UTF-8", null);
	} // genPreview

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false leaves touch events unconsumed.
		return false;
	}
	
} // PTextFormatPage

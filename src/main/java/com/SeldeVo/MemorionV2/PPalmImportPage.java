/*
 * An options page for a Palm import. The user picks a connect mode, a release-long-due choice and
 * a character set, either one for all seven fields or one per field. OK puts these as extras on
 * the launching intent and finishes with RESULT_OK. Each choice opens Alerts.selectionDialog after
 * storing a command code in mComCode, and for charsets a field index in mFieldIdx. onDismiss reads
 * those together with Alerts.sButtonResult and Alerts.sTextResult to decide which button receives
 * the chosen text. The button captions are the page's state, and OK parses them back into values.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.Charset;

public class PPalmImportPage extends MemoActivity
	implements View.OnClickListener, View.OnLongClickListener,
					DialogInterface.OnDismissListener
{
private static String		TAG	=	"PalmImportPage";

private boolean				mEnableContextHelp	=	false;
private CardDatabase	mDatabase;
private CardTopNode				mTopNode;
private int					mComCode;

private Button				mConnectModeButton;
private Button				mReleaseLongDueButton;
private Button				mCharsetButton;
private Button[]			mFieldButtons;
private ViewGroup[]			mFieldGroups;

private String				mForeign;
private String				SELECT;
private String				mNative;
private String				m2ndScript;

/**
 * -1 means the common charset button; 0 to 6 index mFieldButtons and mFieldGroups, and 6 is the
 * category info field.
 */
private int					mFieldIdx	=	-1;

/**
 * These codes tell onDismiss which selection dialog was open.
 */
private final int			COM_SET_CONNECT_MODE	=	200;
private final int			COM_SET_RELEASE_LONG_DUE=	201;
private final int			COM_SET_CHARSET			=	202;

private int					mDirection	=	-1;
private int					mAutoCommit	=	0;
private String[]			mScripts	=	null;
private CardNode		mNode;
private DialogInterface.OnDismissListener	mOnDismissListener;

public PPalmImportPage()
{
	// Seven slots hold six field groups plus the category info group, filled in that order in
	// onCreate.
	mFieldButtons	=	new Button[7];
	mFieldGroups	=	new ViewGroup[7];
}

public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	Tools.configOrientationChange(this);	// as early as possible
	requestWindowFeature(Window.FEATURE_NO_TITLE);	// as early as possible
	setContentView(R.layout.palmos_import_page);
	mContext		=	this;
	mOnDismissListener	=	this;
	mDatabase	=	_ItemListPage.sDatabase;
	mTopNode	=	_ItemListPage.sTopNode;
	if (mTopNode == null)
	{
		finish();
		return;
	}
	if (Settings.sColorDlgs)
	{
		findViewById(R.id.page).setBackgroundResource(Tools.sColorDialogBgId);
	}
	SELECT	=	getString(R.string.select_button);
	// If we used Intent.putExtra function to put the flag in the intent, we have to receive
	// it here by using getExtra() function of the intent.
	Intent	it	=	getIntent();
	// The default result is cancelled, so leaving the page any way other than OK reports
	// RESULT_CANCELED.
	setResult(RESULT_CANCELED, it);
	mFieldGroups[0]		=	(ViewGroup) findViewById(R.id.field1_group);
	mFieldGroups[1]		=	(ViewGroup) findViewById(R.id.field2_group);
	mFieldGroups[2]		=	(ViewGroup) findViewById(R.id.field3_group);
	mFieldGroups[3]		=	(ViewGroup) findViewById(R.id.field4_group);
	mFieldGroups[4]		=	(ViewGroup) findViewById(R.id.field5_group);
	mFieldGroups[5]		=	(ViewGroup) findViewById(R.id.field6_group);
	mFieldGroups[6]		=	(ViewGroup) findViewById(R.id.category_info_group);
	mFieldButtons[0]	=	(Button) findViewById(R.id.field1_button);
	mFieldButtons[1]	=	(Button) findViewById(R.id.field2_button);
	mFieldButtons[2]	=	(Button) findViewById(R.id.field3_button);
	mFieldButtons[3]	=	(Button) findViewById(R.id.field4_button);
	mFieldButtons[4]	=	(Button) findViewById(R.id.field5_button);
	mFieldButtons[5]	=	(Button) findViewById(R.id.field6_button);
	mFieldButtons[6]	=	(Button) findViewById(R.id.category_info_button);
	mConnectModeButton	=	(Button) findViewById(R.id.connect_mode_button);
	mCharsetButton	=	(Button) findViewById(R.id.charset_button);
	mReleaseLongDueButton	=	(Button) findViewById(R.id.release_long_due_button);
	// The start selections are fixed array positions: connect mode item 1, release-long-due item 2
	// and charset item 2. setOneOrAll also shows or hides the per-field groups to match.
	mConnectModeButton.setText(getResources().getStringArray(R.array.connect_mode_items)[1]);
	mReleaseLongDueButton.setText(getResources().getStringArray(R.array.release_long_due_items)[2]);
	setOneOrAll(getResources().getStringArray(R.array.charset_items)[2]);
	for (int i = 0; i < mFieldButtons.length; i++)
	{
		// Every field button starts with charset item 1, the same item used as the fallback when a
		// charset is not available.
		mFieldButtons[i].setText(getResources().getStringArray(R.array.charset_items)[1]);
		mFieldButtons[i].setOnClickListener(this);
	}
	mConnectModeButton.setOnClickListener(this);
	mReleaseLongDueButton.setOnClickListener(this);
	mCharsetButton.setOnClickListener(this);
	Tools.revertOrderIfNeeded((LinearLayout) findViewById(R.id.bottom_group));
	findViewById(R.id.limitations_button).setOnClickListener(this);
	findViewById(R.id.cancel_button).setOnClickListener(this);
	findViewById(R.id.ok_button).setOnClickListener(this);
	findViewById(R.id.category_info_button).setOnClickListener(this);
}

public void onStart()
{
	super.onStart();
}

public void onResume()
{
	super.onResume();
}

@Override
public void onPause()
{
	super.onPause();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{
	super.onSaveInstanceState(savedInstanceState);
}

public void onClick(View v)
{
	String[]			items;
	CharSequence		helpText;
	switch (v.getId())
	{
	case R.id.category_info_button:
		// The category info button is field index 6.
		changeCharset(6);
		return;
	case R.id.charset_button:
		// Index -1 targets the common charset button, and only this dialog offers the
		// individual-per-field entry.
		changeCharset(-1);
		return;
	case R.id.help_button:
		helpText	=	Alerts.prepareHelpTextWithLink(mContext, R.string.palm_import_page_help);
		Alerts.oneButton(mContext, this, Alerts.sHelpCaption, helpText,
						Alerts.sConfigText,
						Alerts.sLinkStart != null,
						R.drawable.ic_action_help,
						getString(R.string.ok_button), null, null);
		return;
	case R.id.connect_mode_button:
		mComCode	=	COM_SET_CONNECT_MODE;
		items		=	getResources().getStringArray(R.array.connect_mode_items);
		Alerts.selectionDialog(mContext, mOnDismissListener, R.string.connect_mode_label, items);
		return;
	case R.id.field1_button:
		changeCharset(0);
		return;
	case R.id.field2_button:
		changeCharset(1);
		return;
	case R.id.field3_button:
		changeCharset(2);
		return;
	case R.id.field4_button:
		changeCharset(3);
		return;
	case R.id.field5_button:
		changeCharset(4);
		return;
	case R.id.field6_button:
		changeCharset(5);
		return;
	case R.id.cancel_button:
		setResult(RESULT_CANCELED, getIntent());
		finish();
		return;
	case R.id.ok_button:
		Intent it	=	getIntent();
		// We assume the button can have only two states and just compare the button text with M(anually)
		it.putExtra("manualConnect", mConnectModeButton.getText().toString().startsWith("M"));
		// The button text is looked up in release_long_due_items, and the entry at the same index
		// in release_long_due_values is parsed as an int. For example, text equal to item 2 yields
		// value 2 of the values array. When the text is not found (-1), no "releaseLongDue" extra
		// is added.
		int 	index	=	Tools.findInStrings(getResources().
												getStringArray(R.array.release_long_due_items),
											mReleaseLongDueButton.getText().toString());
		if (index >= 0)
		{
			it.putExtra("releaseLongDue",
							Integer.parseInt(getResources().
											getStringArray(R.array.release_long_due_values)[index]));
		}
		// Any " (" suffix is stripped from the caption first. A single charset is copied into all
		// seven slots, so "charsets" always has seven entries.
		String		charset	=	removeParentheis(mCharsetButton.getText().toString());
		if (!charset.equals(getString(R.string.individual_per_field)))
		{
			String[]	charsets	=	new String[]{charset, charset, charset, charset,
														charset, charset, charset};
			it.putExtra("charsets", charsets);
		}
		else
		{
			// In per-field mode each of the seven field buttons supplies its own stripped caption,
			// with slot 6 coming from the category info button.
			String[]	charsets	=	new String[7];
			for (int i = 0; i < charsets.length; i++)
			{
				charsets[i]	=	removeParentheis(mFieldButtons[i].getText().toString());
			}
			it.putExtra("charsets", charsets);
		}
		setResult(RESULT_OK, it);
		finish();
		return;
	case R.id.release_long_due_button:
		mComCode	=	COM_SET_RELEASE_LONG_DUE;
		items		=	getResources().getStringArray(R.array.release_long_due_items);
		Alerts.selectionDialog(mContext, mOnDismissListener, R.string.release_long_due_label, items);
		return;
	}
	// Only views not handled by the switch reach this, because every case returns.
	Alerts.oneButton(this, R.string.info_under_construction);
}

public boolean onLongClick(View v)
{
	Alerts.oneButton(this, R.string.info_under_construction);
	return false;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent)
{
	Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	switch (requestCode)
	{
	case 207:
		super.onActivityResult(requestCode, resultCode, intent);
		break;
	default:
		break;
	}
}

// If the Alerts.oneButton will get another parameter as OnDismissListener to register this page as listener
// for the dismiss event then this method will get the result of the dialog(s).
@Override
public void onDismiss(final DialogInterface dialog)
{
	switch (mComCode)
	{
	case 134:
		Alerts.sShowMore	=	false;
		break;
	// Only the positive button copies the chosen text onto the button; any other outcome leaves
	// the caption unchanged.
	case COM_SET_CONNECT_MODE:
		if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
		{
			mConnectModeButton.setText(Alerts.sTextResult);
		}
		break;
		
	case COM_SET_RELEASE_LONG_DUE:
		if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
		{
			mReleaseLongDueButton.setText(Alerts.sTextResult);
		}
		break;
		
	case COM_SET_CHARSET:
		if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE)
		{
			// The individual-per-field entry is not a charset name, so it is not checked. Other
			// choices are tested with Charset.forName on the stripped name. If that throws, a
			// toast appears and the choice is replaced by charset item 1.
			if (!Alerts.sTextResult.equals(getString(R.string.individual_per_field)))
			{
				try
				{
					Charset.forName(removeParentheis(Alerts.sTextResult));
				}
				catch (Exception e)
				{
					Alerts.shortToast(mContext, R.string.charset_not_available_on_this_device);
					Alerts.sTextResult	=	getResources().getStringArray(R.array.charset_items)[1];
				}
			}
			// With index -1 the common button changes and the per-field groups are toggled;
			// otherwise only that one field button gets the text.
			if (mFieldIdx == -1)
			{
				mCharsetButton.setText(Alerts.sTextResult);
				setOneOrAll(Alerts.sTextResult);
			}
			else
			{
				mFieldButtons[mFieldIdx].setText(Alerts.sTextResult);
			}
		}
		break;
	default:
		break;
	}

}

public boolean onTouch(View v, MotionEvent event)
{
	return false;
}			

private void changeCharset(int fldIdx)
{
	mComCode	=	COM_SET_CHARSET;
	String[]	items	=	getResources().getStringArray(R.array.charset_items);
	// A negative index marks the common button, whose list also carries the individual-per-field
	// entry.
	if (fldIdx < 0)	// Per field
	{
		items	=	Tools.appendStrings(getString(R.string.individual_per_field), items);
	}
	// This must be stored before the dialog opens, because onDismiss uses it to pick the target
	// button.
	mFieldIdx	=	fldIdx;
	Alerts.selectionDialog(mContext, mOnDismissListener, R.string.charset_label, items);
}

private void setOneOrAll(String type)
{
	mCharsetButton.setText(type);
	// All seven groups are visible only when individual per field is chosen; for any single
	// charset they are hidden with GONE.
	boolean		oneBox	=	type.equals(getString(R.string.individual_per_field));
	for (int i = 0; i < mFieldGroups.length; i++)
	{
		mFieldGroups[i].setVisibility(oneBox ? View.VISIBLE : View.GONE);
	}
}

private String removeParentheis(String text)
{
	// parIdx > 0 requires text before " (". "UTF-8 (x)" becomes "UTF-8", while text without " ("
	// or starting with it is returned unchanged.
	int		parIdx	=	text.indexOf(" (");
	if (parIdx > 0)
	{
		text	=	text.substring(0, parIdx);
	}
	return text;
}
}
